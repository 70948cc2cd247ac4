/*
 * Keeps the signed-in user's profile and session in static fields that the whole app shares, and
 * persists them in the private SharedPreferences file "UserData". loadUser fills the fields from
 * preferences and sets logged_in from whether a token is present, while saveUser and clearAndSave
 * write them back. requestNotifications asynchronously refills contentNotifications from the API.
 * checkSubscription and removeNotification then search that list by item_uid, so it must have been
 * created by requestNotifications before either is called.
 */
package ru.pelvitra.zvezdatv.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.ApiZvezdatv;

public abstract class User {
    public static final String PREFS_NAME = "UserData";

    /**
     * Returns true only when a non-empty token is in memory after loading. Preferences are read
     * only while the in-memory token is empty, so a session already held in memory is never
     * overwritten by stored values.
     */
    public static boolean loadUser(Context parent){
        boolean read_everything = true;

        SharedPreferences preferences = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (auth_token.equals("") && preferences != null) {
            name = preferences.getString("name", "");
            email = preferences.getString("email", "");
            auth_token = preferences.getString("token", "");
            ageRating = preferences.getInt("ageRating", 0);
            cookie_guid = preferences.getString("cookie_guid", "");
            smarttv_notification = preferences.getBoolean("smarttv_notification", false);

            // A missing name falls back to the text before the first "@" of the email; if the
            // email is also empty, split yields one empty string and name stays "".
            if(name.equals("")){
                name = email.split("@")[0];
            }
        }

        // logged_in depends only on the token, not on name or email being present.
        if(auth_token.equals("")){
            User.logged_in = false;
            read_everything = false;
        }else{
            User.logged_in = true;
        }

        return read_everything;
    }

    /**
     * commit writes synchronously, so the values are stored when this returns; the premium fields
     * and logged_in are not persisted here.
     */
    public static void saveUser(Context parent){
        SharedPreferences preferences = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("name", name);
        editor.putString("token", auth_token);
        editor.putString("email", email);
        editor.putInt("ageRating", ageRating);
        editor.putString("cookie_guid", cookie_guid);
        editor.putBoolean("smarttv_notification", smarttv_notification);
        editor.commit();
    }

    /**
     * Resets every persisted field to the same defaults loadUser uses for missing keys and stores
     * them, so the next loadUser finds an empty token and reports logged out.
     */
    public static void clearAndSave(Context parent) {
        name = "";
        email = "";
        auth_token = "";
        ageRating = 0;
        cookie_guid = "";
        smarttv_notification = false;
        logged_in = false;

        SharedPreferences preferences = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("name", name);
        editor.putString("token", auth_token);
        editor.putString("email", email);
        editor.putInt("ageRating", ageRating);
        editor.putString("cookie_guid", cookie_guid);
        editor.putBoolean("smarttv_notification", smarttv_notification);
        editor.commit();
    }

    public static String name = "";
    public static String email = "";
    public static String auth_token = "";
    public static String cookie_guid = "";
    public static int ageRating = 0;

    /**
     * Only held in memory: loadUser, saveUser and clearAndSave never read or write these.
     */
    public static String premium_type = "";
    public static boolean smarttv_active_premium = false;
    public static boolean smarttv_notification = false;
    public static boolean smarttv_premium_prolongation = false;
    public static boolean access_premium_button = false;


    public static boolean logged_in = false;

    /**
     * Stays null until the first requestNotifications call; checkSubscription and
     * removeNotification index into it directly.
     */
    public static ArrayList<ContentNotification> contentNotifications;

    /**
     * The list is emptied before the request is sent, so it reads as empty until the response
     * arrives. Errors are ignored, and a malformed entry stops parsing at that entry while keeping
     * the ones already added.
     */
    public static void requestNotifications(Context context){
        ApiZvezdatv api = ApiZvezdatv.getInstance(context);

        if(contentNotifications == null){
            contentNotifications = new ArrayList<>();
        }else{
            contentNotifications.clear();
        }

        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.e("SUBSCRIPTION", result.toString());
                try {
                    JSONArray array = result.getJSONArray("result");

                    for (int i = 0; i < array.length(); i++) {
                        contentNotifications.add(new ContentNotification(array.getJSONObject(i)));
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        };

        api.getNotificationsAll()
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * The callback runs only after every entry has been parsed; it is not called on a request
     * error or a parse failure. No observeOn is applied, so the callback runs on whatever thread
     * delivers the result.
     */
    public static void requestNotifications(Context context, NotificationCallback callback){
        ApiZvezdatv api = ApiZvezdatv.getInstance(context);

        if(contentNotifications == null){
            contentNotifications = new ArrayList<>();
        }else{
            contentNotifications.clear();
        }

        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.e("SUBSCRIPTION", result.toString());
                try {
                    JSONArray array = result.getJSONArray("result");

                    for (int i = 0; i < array.length(); i++) {
                        contentNotifications.add(new ContentNotification(array.getJSONObject(i)));
                    }

                    callback.callback();
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        };

        api.getNotificationsAll()
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Returns false when logged out without touching the list; otherwise it stops at the first
     * entry whose item_uid equals itemid.
     */
    public static boolean checkSubscription(String itemid){
        if(!logged_in)
            return false;

        boolean subscribed = false;

        for (int i = 0; i < contentNotifications.size(); i++) {
            Log.e("SUBSCRIPTION", itemid + " ? " + contentNotifications.get(i).item_uid);
            Log.e("SUBSCRIPTION", String.valueOf(itemid.equals(contentNotifications.get(i).item_uid)));
            if(itemid.equals(contentNotifications.get(i).item_uid)) {
                subscribed = true;
                break;
            }
        }
        return subscribed;
    }
    /**
     * Removes only the first matching entry; the break also stops the loop right after removal
     * shifts the later indices down.
     */
    public static void removeNotification(String s) {
        for (int i = 0; i < contentNotifications.size(); i++) {
            if(s.equals(contentNotifications.get(i).item_uid)) {
                contentNotifications.remove(i);
                break;
            }
        }
    }
}
