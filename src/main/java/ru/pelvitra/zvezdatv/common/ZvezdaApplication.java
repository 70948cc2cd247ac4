/*
 * Sets up the application on creation. It loads fonts into Garbage, ensures a persistent device
 * id, loads the saved user, publishes itself as the singleton and installs a process-wide cookie
 * store, then starts a five-minute broadcast refresh loop. Static helpers read the system bar
 * heights from platform resources.
 */
package ru.pelvitra.zvezdatv.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.UUID;

import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;

public class ZvezdaApplication extends Application
{

    public static ZvezdaApplication _instance;
    public static String gaid;
    public CookieManager manager;


    /**
     * Returns null until onCreate reaches the _instance assignment, which comes after the user is
     * loaded.
     */
    public static ZvezdaApplication get()
    {
        return _instance;
    }

    public static ZvezdaActivity current_activity;

    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when the name is not found,
     * and then 0 pixels is returned.
     */
    public static int getNavbarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getStatusbarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public boolean foregrounded() {
        return false;
    }

    public void updateBroadcasts() {

    }

    Handler handler = new Handler();
    /**
     * Runs updateBroadcasts, then reposts itself after 300000 ms, or five minutes, so it repeats
     * for the life of the process.
     */
    Runnable refreshBroadcasts = new Runnable() {
        @Override
        public void run() {
            updateBroadcasts();
            handler.postDelayed(refreshBroadcasts, 5*60000);
        }
    };

    public void updateBroadcastsDebug()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        getCodeCacheDir().setWritable(true);

        Garbage.fontLight = Typeface.createFromAsset(getAssets(), "Rubik-Light.ttf");
        Garbage.fontRegular = Typeface.createFromAsset(getAssets(), "Rubik-Regular.ttf");
        Garbage.fontSemibold = Typeface.createFromAsset(getAssets(), "Rubik-Medium.ttf");
        Garbage.fontBold = Typeface.createFromAsset(getAssets(), "Rubik-Bold.ttf");

        Garbage.loadDeviceId(getApplicationContext());
        // A missing id is replaced by a random UUID and saved at once, so the same id is loaded on
        // later starts.
        if(Garbage.deviceId.isEmpty())
        {
            Garbage.deviceId = UUID.randomUUID().toString();
            Garbage.saveDeviceId(getApplicationContext());
        }

        User.loadUser(getApplicationContext());

        _instance = this;

        manager = new CookieManager();
        // ACCEPT_ALL together with setDefault makes java.net connections in the process store and
        // send cookies through this manager.
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);

        // post runs the first refresh on the next pass of the loop rather than after a delay.
        handler.post(refreshBroadcasts);
    }
}
