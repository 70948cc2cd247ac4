/*
 * Keeps the signed-in user's session in static fields shared by the whole app, saves part of them
 * in the "UserData" preferences, and caches the user's content notifications fetched from the API.
 * loadUser restores the session and sets logged_in from whether a token is present, while saveUser
 * and clearAndSave write the same six keys. requestNotifications empties the cache at once and
 * refills it only when the response arrives, so checkSubscription and removeNotification see an
 * empty or partial list until then.
 */
package ru.pelvitra.zvezdatv.common.Data;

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

import ru.pelvitra.zvezdatv.common.ApiZvezdatv;

public abstract class User {
    public static final String PREFS_NAME = "UserData";

    public static boolean logged_in = false;

    public static String name = "";
    public static String email = "";
    /**
     * A non-empty token is what loadUser treats as being logged in.
     */
    public static String auth_token = "";
    public static String cookie_guid = "";

    public static int ageRating = 0;

    public static boolean smarttv_notification = false;
    /**
     * The premium flags and premium_type are not written by saveUser or reset by clearAndSave, so
     * they exist only in memory.
     */
    public static boolean smarttv_premium_prolongation = false;
    public static boolean smarttv_active_premium = false;
    public static boolean access_premium_button;

    public static String premium_type = "";

    public static ArrayList<ContentNotification> contentNotifications = new ArrayList<>();



    /**
     * Reads preferences only when no token is in memory, so a session already held in memory is
     * not overwritten; it then stores in logged_in, and returns, whether a token is present.
     */
    public static boolean loadUser(Context context){
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (auth_token.equals("") && prefs != null){
            name = prefs.getString("name", "");
            email = prefs.getString("email", "");
            auth_token = prefs.getString("token", "");
            ageRating = prefs.getInt("ageRating", 0);
            cookie_guid = prefs.getString("cookie_guid", "");
            smarttv_notification = prefs.getBoolean("smarttv_notification", false);
            // With no saved name, the text before the first "@" of the email is used; an empty
            // email leaves the name empty.
            if (name.isEmpty()){
                name = email.split("@")[0];
            }
        }
        if (auth_token.isEmpty()){
            logged_in = false;
            return false;
        }else{
            logged_in = true;
            return true;
        }
    }

    /**
     * commit writes synchronously on the calling thread; contentNotifications are not saved.
     */
    public static void saveUser(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", name);
        editor.putString("token", auth_token);
        editor.putString("email", email);
        editor.putInt("ageRating", ageRating);
        editor.putString("cookie_guid", cookie_guid);
        editor.putBoolean("smarttv_notification", smarttv_notification);
        editor.commit();
    }

    /**
     * Overwrites the six keys with empty values instead of removing them, so a later loadUser
     * finds an empty token and reports the user as logged out.
     */
    public static void clearAndSave(Context context){
        name = "";
        email = "";
        auth_token = "";
        ageRating = 0;
        cookie_guid = "";
        smarttv_notification = false;

        logged_in = false;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", name);
        editor.putString("token", auth_token);
        editor.putString("email", email);
        editor.putInt("ageRating", ageRating);
        editor.putString("cookie_guid", cookie_guid);
        editor.putBoolean("smarttv_notification", smarttv_notification);
        editor.commit();
    }


    /**
     * The cache is cleared before the request is sent, so it stays empty if the request fails or
     * the response cannot be parsed; request errors are ignored.
     */
    public static void requestNotifications(Context context){
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(context);

        if (contentNotifications == null) {
            contentNotifications = new ArrayList<>();
        } else {
            contentNotifications.clear();
        }

        DisposableSingleObserver<JSONObject> getNotificationsAll =
                new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess (JSONObject response) {
                        Log.e("SUBSCRIPTION", response.toString());
                        try {
                            // onSuccess is not switched to the main thread here; if one element
                            // fails to parse, parsing stops and the items added before it remain
                            // in the list.
                            JSONArray result = response.getJSONArray("result");

                            for (int i = 0; i < result.length(); i++) {
                                contentNotifications.add(new ContentNotification(result.getJSONObject(i)));
                            }
                        } catch (JSONException | ParseException e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {

                    }
                };

        apiZvezdatv.getNotificationsAll()
                .subscribeOn(Schedulers.io())
                .subscribe(getNotificationsAll);
    }

    /**
     * Same as the single-argument version, but calls callback once every item is parsed; callback
     * is not called after a parse failure or a request error.
     */
    public static void requestNotifications(Context context, NotificationCallback callback){
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(context);

        if (contentNotifications == null) {
            contentNotifications = new ArrayList<>();
        } else {
            contentNotifications.clear();
        }

        DisposableSingleObserver<JSONObject> getNotificationsAll =
                new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess (JSONObject response) {
                        Log.e("SUBSCRIPTION", response.toString());
                        try {
                            JSONArray result = response.getJSONArray("result");

                            for (int i = 0; i < result.length(); i++) {
                                contentNotifications.add(new ContentNotification(result.getJSONObject(i)));
                            }

                            callback.callback();
                        } catch (JSONException | ParseException e){
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {

                    }
                };

        apiZvezdatv.getNotificationsAll()
                .subscribeOn(Schedulers.io())
                .subscribe(getNotificationsAll);
    }

    /**
     * Returns false whenever logged_in is false.
     */
    public static boolean checkSubscription(String item_uid){
        if (!logged_in){ return false; }

        boolean result = false;
        // Linear scan by item_uid that returns true at the first match; item_uid must be non-null.
        for (int i = 0; i < contentNotifications.size(); i++){
            Log.e("SUBSCRIPTION", item_uid + " ? " + contentNotifications.get(i).item_uid);
            Log.e("SUBSCRIPTION", String.valueOf(item_uid.equals(contentNotifications.get(i).item_uid)));
            if (item_uid.equals(contentNotifications.get(i).item_uid)){
                return true;
            }
        }
        return result;
    }

    /**
     * Removes only the first matching notification, so any duplicates remain, and an unknown uid
     * changes nothing.
     */
    public static void removeNotification(String item_uid){
        for (int i = 0; i < contentNotifications.size(); i++){
            if (item_uid.equals(contentNotifications.get(i).item_uid)){
                contentNotifications.remove(i);
                return;
            }
        }
    }

}
