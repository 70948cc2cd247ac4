package ru.pelvitra.zvezdatv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsFramework;
import ru.pelvitra.zvezdatv.mobile.RadioService;
import ru.pelvitra.zvezdatv.mobile.Utils.GlobalVars;

public class ZvezdaApplication extends ru.pelvitra.zvezdatv.common.ZvezdaApplication
{
    public static ZvezdaApplication _instance;

    // The phone radio: the bound service and whether it is bound.
    public boolean serviceBound = false;
    public RadioService player;

    private final ServiceConnection radioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            player = ((RadioService.LocalBinder) service).getService();
            serviceBound = true;
            EventsFramework.getInstance().fireEvent("service_bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            player = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        _instance = this;
        GlobalVars.tablet = getResources().getBoolean(R.bool.isTablet);

        // The API host can be pointed elsewhere (e.g. the stand-in server in stubs/) by this setting.
        String host = System.getProperty("zvezdatv.api.host");
        if (host != null && !host.isEmpty()) {
            ApiZvezdatv.getInstanceSilent(this).setHost(host);
        }
    }

    /** The current screen (set by the TV activities in onResume) is in front. */
    @Override
    public boolean foregrounded() {
        return current_activity != null && current_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Run every five minutes by refreshBroadcasts: a broadcast announced at the last run that the viewer
     * set a reminder for and that has begun since is offered on the current screen; then the
     * announced broadcasts are fetched again. Away from the screen the list is dropped.
     */
    @Override
    public void updateBroadcasts() {
        if (!foregrounded()) {
            Garbage.futureBroadcasts = null;
            return;
        }
        if (Garbage.futureBroadcasts != null) {
            for (Broadcast broadcast : Garbage.futureBroadcasts) {
                if (broadcast != Garbage.tmp_broadcast && broadcast.broadcastStartTimestamp <= new Date().getTime()
                        && User.checkSubscription(broadcast.uid)) {
                    Garbage.tmp_broadcast = broadcast;
                    current_activity.showBroadcastDialog(broadcast);
                }
            }
        }
        ApiZvezdatv.getInstance(current_activity).getCurrentBroadcastAnons(1).subscribeOn(Schedulers.io())
                .subscribe(new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        ArrayList<Broadcast> broadcasts = new ArrayList<>();
                        try {
                            JSONArray result = response.getJSONArray("result");
                            for (int i = 0; i < result.length(); i++) {
                                broadcasts.add(new Broadcast(result.getJSONObject(i)));
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }
                        Garbage.futureBroadcasts = broadcasts;
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    public static void showProgressBar(Activity activity) {
        setProgressBarVisibility(activity, View.VISIBLE);
    }

    public static void hideProgressBar(Activity activity) {
        setProgressBarVisibility(activity, View.GONE);
    }

    // Callers pass getActivity() from request callbacks: a gone activity or a screen without a
    // progressBar is left alone.
    private static void setProgressBarVisibility(Activity activity, int visibility) {
        View progressBar = activity == null ? null : activity.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Starts the radio service with the stream URL and binds it; "service_bound" is fired once
     * it is connected.
     */
    public void startRadio(String media) {
        Intent intent = new Intent(this, RadioService.class);
        intent.putExtra("media", media);
        startService(intent);
        bindService(intent, radioConnection, BIND_AUTO_CREATE);
    }

    public void killRadio() {
        if (!serviceBound) {
            return;
        }
        unbindService(radioConnection);
        stopService(new Intent(this, RadioService.class));
        serviceBound = false;
        player = null;
    }
}
