/*
 * Wraps the channel's smart-TV REST API in one shared client. A singleton holds the current
 * Context, a Volley queue built on first use, the base host and an offline dialog. Each public
 * endpoint method only builds a path, query or form body and passes it to one of three private
 * builders. Each builder returns a deferred RxJava Single that queues an HTTP request when
 * subscribed and resolves with a JSON object, JSON array or string. Request headers read the login
 * token from the static User state. Two fire-and-forget methods send measurement hits on their own
 * threads, keeping a guid cookie in step between the application's cookie store and User.
 */
package ru.pelvitra.zvezdatv.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;

public class ApiZvezdatv {
    /**
     * Shared singleton, created by the first getInstance or getInstanceSilent call and reused
     * afterwards with only its context swapped.
     */
    static ApiZvezdatv instance = null;
    /**
     * Null until a call is first subscribed, then created once and kept; every builder adds its
     * requests to this same queue.
     */
    RequestQueue queue;
    /**
     * Replaced by every accessor call, so request callbacks, toasts and dialog buttons act on the
     * most recently supplied Context, which need not be the one that started a request.
     */
    Context context;
    /**
     * Prefix for relative endpoint paths. It is read when a request is subscribed, so a setHost
     * call also affects Singles that were created earlier but are subscribed later.
     */
    String host = "https://services.tvchannel.example/api/smart-tv/v2";
    /**
     * Sent as the api-key header on every request from all three builders.
     */
    String appKey = "YOUR_API_KEY";
    /**
     * Most recent error toast from the JSON-object builder; each failure there overwrites it.
     */
    Toast errorToast;
    /**
     * Last connectivity dialog built by getInstance. The builders show it again when a request
     * starts while offline, and getInstance cancels it on its next call.
     */
    AlertDialog offlineAlert;

    /**
     * Keeps the default host; both singleton accessors construct the shared instance through this
     * constructor.
     */
    public ApiZvezdatv(Context context) {
        this.context = context;
    }

    /**
     * Package-private variant that sets a different host from the start. The accessors never call
     * it, so an object made here is separate from the shared instance.
     */
    ApiZvezdatv(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Returns the shared client bound to the given context and, while offline, builds and shows a
     * non-cancelable dialog. The null check runs both outside and inside the class lock, so only
     * one of several concurrent first callers constructs the instance.
     */
    public static ApiZvezdatv getInstance(Context context) {
        ApiZvezdatv localInstance = instance;
        if (localInstance == null) {
            synchronized (ApiZvezdatv.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApiZvezdatv(context);
                }
            }
        }

        // Compares references, so passing the same Activity again leaves the binding unchanged.
        if (instance.context != context) {
            instance.context = context;
        }

        // Dismisses any dialog from an earlier call before the network is checked again, so an
        // outdated dialog does not stay on screen.
        if (instance.offlineAlert != null && context != null) {
            instance.offlineAlert.cancel();
        }

        // The check uses the context just bound; when online, the method returns without building
        // a dialog.
        if (!instance.isOnline()) {
            Log.e("ISONLINE","NO!");

            if (context != null) {
                // Built with setCancelable(false), so back or an outside tap cannot dismiss it and
                // the user must pick one of the three buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.no_connection))
                        .setMessage(context.getString(R.string.check_connection))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.settings),
                                (dialog, id) -> {
                                    // Opens Wi-Fi settings and then recreates the bound screen.
                                    // The cast requires the context bound at click time to be an
                                    // Activity.
                                    if (dialog != null) dialog.cancel();
                                    if (instance.context != null) {
                                        instance.context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        ((Activity)instance.context).recreate();
                                    }
                                })
                        .setNeutralButton(context.getString(R.string.exit),
                                (dialog, id) -> {
                                    // Exit finishes whichever activity is bound when the button is
                                    // pressed, not necessarily the one that built the dialog.
                                    if (instance.context != null) ((Activity)instance.context).finish();
                                })
                        .setNegativeButton(context.getString(R.string.retry),
                                (dialog, id) -> {
                                    // Retry closes the dialog and recreates the bound activity.
                                    if (dialog != null) dialog.cancel();
                                    if (instance.context != null) {
                                        ((Activity)instance.context).recreate();
                                    }
                                });
                // Stored on the instance so later accessor calls can cancel it and the request
                // builders can show it again.
                instance.offlineAlert = builder.create();
            }

            // Not shown when the context is the application object, because a dialog needs an
            // activity window. The dialog is still stored, so a later request can show it.
            if (instance.offlineAlert != null && context != null && !(context instanceof ZvezdaApplication)) {
                instance.offlineAlert.show();
            }
        }

        return instance;
    }

    /**
     * Same singleton setup and context rebinding as getInstance, but builds and shows no dialog;
     * the result of the online check below is discarded.
     */
    public static ApiZvezdatv getInstanceSilent(Context context) {
        ApiZvezdatv localInstance = instance;
        if (localInstance == null) {
            synchronized (ApiZvezdatv.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApiZvezdatv(context);
                }
            }
        }

        if (instance.context != context) {
            instance.context = context;
        }

        instance.isOnline();

        return instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Cancels every pending and in-flight request by passing a filter that accepts all of them.
     * The queue exists only after a first subscription, so this must not run before one.
     */
    public void stopQueue() {
        queue.cancelAll(request -> true);
    }

    /**
     * Builds a cold Single for one JSON-object request, so nothing is sent until subscription and
     * each subscription sends its own request. method takes lowercase verb names, params and
     * headers may be null, a non-null request_body becomes the raw body, and use_absolute_url
     * skips the host prefix.
     */
    private Single<JSONObject> getJsonObjectCall(String url, String method, @Nullable Map<String, String> params, @Nullable Map<String, String> headers,
                                                 String request_body, boolean use_absolute_url) {
        return Single.create((SingleOnSubscribe<JSONObject>) emitter -> {
            // This only shows the stored dialog again; the request is still built and queued even
            // while offline.
            if (!instance.isOnline() && instance.offlineAlert != null && context != null) {
                instance.offlineAlert.show();
            }

            // Created once, from whatever context is bound at the first subscription; later
            // rebinding keeps using the same queue.
            if (queue == null) {
                queue = Volley.newRequestQueue(context);
            }

            // Example: "/epg/" with use_absolute_url false becomes the host followed by "/epg/".
            // authorize passes a complete URL with true.
            String fullUrl = use_absolute_url ? url : host + url;

            Log.e("NETWORK REQUEST", fullUrl);

            // The mapping is case-sensitive: only "post", "delete", "patch" and "put" change the
            // verb, and anything else, including "POST", falls back to GET.
            int method_number = Request.Method.GET;
            if (method.equals("post")) {
                method_number = Request.Method.POST;
            }
            if (method.equals("delete")) {
                method_number = Request.Method.DELETE;
            }
            if (method.equals("patch")) {
                method_number = Request.Method.PATCH;
            }
            if (method.equals("put")) {
                method_number = Request.Method.PUT;
            }

            // Taken before queuing, so the logged time covers waiting in the queue and every retry
            // attempt.
            long time_before = Calendar.getInstance().getTimeInMillis();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method_number, fullUrl, null,
                    (Response.Listener<JSONObject>) response -> {
                        long time = Calendar.getInstance().getTimeInMillis();
                        Log.e("NETWORK TIME", String.valueOf(time - time_before) + " ms");
                        Log.e("NETWORK RESPONSE", response.toString());
                        // Volley delivers listener callbacks on the main thread, so subscribers
                        // receive the object there unless they switch schedulers.
                        emitter.onSuccess(response);
                    },
                    (Response.ErrorListener) error -> {
                        long time = Calendar.getInstance().getTimeInMillis();
                        Log.e("NETWORK TIME", String.valueOf(time - time_before) + " ms");

                        // When a response exists, the toast shows its HTTP status and message; for
                        // timeouts and connection errors it shows only the message. The Single
                        // then fails with the Volley error.
                        if (error != null) {
                            NetworkResponse networkResponse = error.networkResponse;

                            if (context != null) {
                                if (networkResponse != null) {
                                    errorToast = Toast.makeText(context, "Error " + String.valueOf(networkResponse.statusCode) + "; " + error.getMessage(), Toast.LENGTH_LONG);
                                    if (networkResponse.statusCode == 403) {
                                        // A 403 on any URL containing "profile" while a token is
                                        // stored is handled as a rejected session. The user is
                                        // cleared and, if the context is an Activity, the screen
                                        // is recreated. The return skips both the toast and
                                        // emitter.onError, so the subscriber receives no result on
                                        // this path.
                                        if (fullUrl.contains("profile") && !User.auth_token.equals("")) {
                                            // Rejected token: drop the session and restart the screen
                                            User.clearAndSave(context);
                                            if (context instanceof Activity) ((Activity)context).recreate();
                                            return;
                                        }
                                    }
                                } else {
                                    errorToast = Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG);
                                }

                                errorToast.show();
                            }
                            emitter.onError(error);
                        } else {
                            // Reached only when Volley passes a null error; RxJava replaces a null
                            // error with a NullPointerException before it reaches the subscriber.
                            Toast.makeText(context, "Unknown error", Toast.LENGTH_LONG).show();
                            emitter.onError(error);
                        }
                    }) {
                @Override
                public HashMap<String, String> getParams() {
                    // Builds a fresh map on each call by copying the optional params; the map is
                    // empty when params is null.
                    HashMap<String, String> jsonMap = new HashMap<>();

                    if (params != null) {
                        for (String key : params.keySet()) {
                            jsonMap.put(key, params.get(key));
                        }
                    }

                    Log.v("NETWORK PARAMS", "CREATED");

                    return jsonMap;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    // Logs the raw response headers, including any Set-Cookie, before the
                    // superclass parses the body as JSON.
                    Log.e("COOKIERESPONSE", response.headers.toString());

                    return super.parseNetworkResponse(response);
                }

                @Override
                public byte[] getBody() {
                    // A given request_body takes precedence and is sent as bytes in the platform
                    // default charset; otherwise the superclass supplies the body.
                    if (request_body != null) {
                        // The logged length counts chars, not bytes; a Cyrillic letter counts as
                        // one char but encodes as two UTF-8 bytes.
                        Log.e("BODY", "length " + request_body.length());

                        return request_body.getBytes();
                    } else {
                        return super.getBody();
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    // Rebuilt each time Volley asks for headers, so it reads User's login state at
                    // that moment rather than when the Single was created.
                    Map<String, String> head = new HashMap<>();

                    head.put("api-key", appKey);

                    // Only post and put declare the form content type; get, delete and patch
                    // declare JSON.
                    if (method.equals("post") || method.equals("put")) {
                        head.put("Content-Type", "application/x-www-form-urlencoded");
                    } else {
                        head.put("Content-Type", "application/json");
                    }

                    head.put("Accept", "application/json");

                    // Only this builder attaches the session token; the array and string builders
                    // never send Authorization.
                    if (User.logged_in) {
                        head.put("Authorization", "Token " + User.auth_token);
                    }

                    // Caller headers go in last and replace defaults with the same name;
                    // authorize, for example, replaces the form Content-Type with
                    // application/json.
                    if (headers != null) {
                        for (String key : headers.keySet()) {
                            head.put(key, headers.get(key));
                        }
                    }

                    return head;
                }

                @Override
                public String getBodyContentType() {
                    // Always reports form encoding for the body, whatever Content-Type the
                    // verb-based header above chose.
                    return "application/x-www-form-urlencoded";
                }
            };

            // Volley adds timeout × multiplier after each failed attempt. With a 15 s start, 3
            // retries and multiplier 1, the attempts wait 15, 30, 60 and 120 s: four attempts in
            // all.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    15000,
                    3,
                    1f
            ));

            // Queued inside the subscribe callback with no cancellation hook, so disposing the
            // subscription leaves the request running; in this class, only stopQueue cancels it.
            queue.add(jsonObjectRequest);
        });
    }

    /**
     * Same subscribe-time flow as getJsonObjectCall but parses a JSON array. Failures only reach
     * the subscriber: no toast, no session clearing, and no Authorization header.
     */
    private Single<JSONArray> getJsonArrayCall(String url, String method, @Nullable Map<String, String> params, @Nullable Map<String, String> headers,
                                                 String request_body, boolean use_absolute_url) {
        return Single.create((SingleOnSubscribe<JSONArray>) emitter -> {
            if (!instance.isOnline() && instance.offlineAlert != null && context != null) {
                instance.offlineAlert.show();
            }

            if (queue == null) {
                queue = Volley.newRequestQueue(context);
            }

            // Gives the same URL as the ternary in the object builder: the host prefix is dropped
            // when the URL is absolute.
            String fullUrl = host + url;
            if (use_absolute_url) fullUrl = url;

            Log.e("NETWORK REQUEST", fullUrl);

            int method_number = Request.Method.GET;
            if (method.equals("post")) {
                method_number = Request.Method.POST;
            }
            if (method.equals("delete")) {
                method_number = Request.Method.DELETE;
            }
            if (method.equals("patch")) {
                method_number = Request.Method.PATCH;
            }
            if (method.equals("put")) {
                method_number = Request.Method.PUT;
            }

            long time_before = Calendar.getInstance().getTimeInMillis();

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(method_number, fullUrl, null,
                    (Response.Listener<JSONArray>) response -> {
                        long time = Calendar.getInstance().getTimeInMillis();
                        Log.e("NETWORK TIME", String.valueOf(time - time_before) + " ms");
                        emitter.onSuccess(response);
                    },
                    (Response.ErrorListener) error -> {
                        long time = Calendar.getInstance().getTimeInMillis();
                        Log.e("NETWORK TIME", String.valueOf(time - time_before) + " ms");

                        // Both branches pass the error to the subscriber unchanged and show
                        // nothing to the user.
                        if (error != null) {
                            NetworkResponse networkResponse = error.networkResponse;
                            emitter.onError(error);
                        } else {
                            emitter.onError(error);
                        }
                    }) {
                @Override
                public HashMap<String, String> getParams() {
                    HashMap<String, String> jsonMap = new HashMap<>();

                    if (params != null) {
                        for (String key : params.keySet()) {
                            jsonMap.put(key, params.get(key));
                        }
                    }

                    Log.v("NETWORK PARAMS", "CREATED");

                    return jsonMap;
                }

                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

                    Log.e("COOKIERESPONSE", response.headers.toString());

                    return super.parseNetworkResponse(response);
                }

                @Override
                public byte[] getBody() {
                    if (request_body != null) {
                        Log.e("BODY", "length " + request_body.length());

                        return request_body.getBytes();
                    } else {
                        return super.getBody();
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> head = new HashMap<>();

                    head.put("api-key", appKey);

                    if (method.equals("post") || method.equals("put")) {
                        head.put("Content-Type", "application/x-www-form-urlencoded");
                    } else {
                        head.put("Content-Type", "application/json");
                    }

                    head.put("Accept", "application/json");

                    if (headers != null) {
                        for (String key : headers.keySet()) {
                            head.put(key, headers.get(key));
                        }
                    }

                    return head;
                }
            };

            // Same schedule as the object builder: four attempts waiting 15, 30, 60 and 120 s.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    15000,
                    3,
                    1f
            ));

            queue.add(jsonArrayRequest);
        });
    }

    /**
     * Variant that resolves with the raw response text. With recreate_after, success recreates the
     * bound activity instead of emitting. Its retry policy allows one attempt only.
     */
    private Single<String> getStringCall(String url, String method, @Nullable Map<String, String> params, @Nullable Map<String, String> headers,
                                         String request_body, boolean use_absolute_url, boolean recreate_after) {
        return Single.create((SingleOnSubscribe<String>) emitter -> {
            if (!instance.isOnline() && instance.offlineAlert != null && context != null) {
                instance.offlineAlert.show();
            }

            if (queue == null) {
                queue = Volley.newRequestQueue(context);
            }

            String fullUrl = host + url;
            if (use_absolute_url) fullUrl = url;

            Log.e("NETWORK REQUEST", fullUrl);

            int method_number = Request.Method.GET;
            if (method.equals("post")) {
                method_number = Request.Method.POST;
            }
            if (method.equals("delete")) {
                method_number = Request.Method.DELETE;
            }
            if (method.equals("patch")) {
                method_number = Request.Method.PATCH;
            }
            if (method.equals("put")) {
                method_number = Request.Method.PUT;
            }

            long time_before = Calendar.getInstance().getTimeInMillis();

            StringRequest stringObjectRequest = new StringRequest(
                    method_number,
                    fullUrl,
                    (Response.Listener<String>) response -> {
                        long time = Calendar.getInstance().getTimeInMillis();
                        Log.e("NETWORK TIME", String.valueOf(time - time_before) + " ms");

                        // The cast requires the bound context to be an Activity. On this branch
                        // the Single emits neither a value nor an error.
                        if (recreate_after) {
                            ((Activity)context).recreate();
                        }
                        else {
                            emitter.onSuccess(response.toString());
                        }
                    },
                    (Response.ErrorListener) error -> {
                        long time = Calendar.getInstance().getTimeInMillis();
                        Log.e("NETWORK TIME", String.valueOf(time - time_before) + " ms");

                        if (error != null) {
                            NetworkResponse networkResponse = error.networkResponse;
                            emitter.onError(error);
                        } else {
                            emitter.onError(error);
                        }
                    }) {
                @Override
                public HashMap<String, String> getParams() {
                    HashMap<String, String> jsonMap = new HashMap<>();

                    if (params != null) {
                        for (String key : params.keySet()) {
                            jsonMap.put(key, params.get(key));
                        }
                    }

                    Log.v("NETWORK PARAMS", "CREATED");

                    return jsonMap;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    Log.e("COOKIERESPONSE", response.headers.toString());

                    return super.parseNetworkResponse(response);
                }

                @Override
                public byte[] getBody() {
                    // Without request_body, the superclass encodes getParams() as a form body when
                    // it is non-empty. If building that body throws an auth failure, the request
                    // is sent with an empty body instead of failing.
                    if (request_body != null) {
                        Log.e("BODY", "length " + request_body.length());

                        return request_body.getBytes();
                    } else {
                        try {
                            return super.getBody();
                        } catch (AuthFailureError authFailureError) {
                            authFailureError.printStackTrace();
                            return "".getBytes();
                        }
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> head = new HashMap<>();

                    head.put("api-key", appKey);

                    if (method.equals("post") || method.equals("put")) {
                        head.put("Content-Type", "application/x-www-form-urlencoded");
                    } else {
                        head.put("Content-Type", "application/json");
                    }

                    head.put("Accept", "application/json");

                    if (headers != null) {
                        for (String key : headers.keySet()) {
                            head.put(key, headers.get(key));
                        }
                    }

                    return head;
                }
            };

            // Zero retries: one attempt with a 15 s timeout, and any failure goes straight to the
            // error listener.
            stringObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    15000,
                    0,
                    1f
            ));

            queue.add(stringObjectRequest);
        });
    }

    /**
     * Returns true when the active network is connected or still connecting, so a network that is
     * still coming up counts as online. Returns false when there is no context or no active
     * network.
     */
    public boolean isOnline() {
        boolean result = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        return result;
    }

    /**
     * Form-encodes as UTF-8; "a b@c", for example, becomes "a+b%40c". String.valueOf turns null
     * into the literal text "null". UTF-8 support is guaranteed, so the checked exception is
     * rethrown unchecked.
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts email and password as an encoded form body and passes the server's JSON reply through
     * unchanged.
     */
    public Single<JSONObject> login(String username, String password){
        return getJsonObjectCall("/account/login-v2/", "post", null,
                null, "email=" + formEncode(username) + "&password=" + formEncode(password),false);
    }

    /**
     * Posts only the encoded email as a form body.
     */
    public Single<JSONObject> auth(String email) {
        return getJsonObjectCall("/account/auth/", "post", null,
                null, "email=" + formEncode(email), false);
    }

    /**
     * Same form body shape as auth, sent to the registration path.
     */
    public Single<JSONObject> registration(String email) {
        return getJsonObjectCall("/account/registration-v2/", "post", null,
                null, "email=" + formEncode(email), false);
    }

    /**
     * Posts with no request_body, so the body comes from the superclass; the token header is read
     * from User when the request is sent.
     */
    public Single<JSONObject> logout(){
        return getJsonObjectCall("/account/logout/", "post", null,
                null, null,false);
    }

    /**
     * Arguments are count then page, but the query lists page first; (20, 3) gives
     * "?page=3&page_size=20".
     */
    public Single<JSONObject> getPrograms(int count, int page){
        return getJsonObjectCall("/object-storage/programs/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(count), "get", null,
                null, null,false);
    }

    /**
     * Listing with only the tree=child filter; the overload below adds a page number after it.
     */
    public Single<JSONObject> getLatestPrograms(){
        return getJsonObjectCall("/object-storage/programs/?tree=child", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getLatestPrograms(int page){
        return getJsonObjectCall("/object-storage/programs/?tree=child&page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    /**
     * Unpaged films listing; the overload below adds "?page=" with the number.
     */
    public Single<JSONObject> getLatestFilms(){
        return getJsonObjectCall("/object-storage/films-online/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getLatestFilms(int page){
        return getJsonObjectCall("/object-storage/films-online/?page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    /**
     * Appends the page with "&" when the request already has a query and with "?" otherwise.
     * ("news/?tree=child", 2) gives "/object-storage/news/?tree=child&page=2", and
     * ("films-online/", 2) gives "/object-storage/films-online/?page=2".
     */
    public Single<JSONObject> getArrayByRequest(String request, int page){
        String getRequestString;

        if (request.contains("?")) {
            getRequestString = request + "&page=" + String.valueOf(page);
        }
        else {
            getRequestString = request + "?page=" + String.valueOf(page);
        }

        return getJsonObjectCall("/object-storage/" + getRequestString, "get", null,
                null, null,false);
    }

    /**
     * Same page logic but relative to the API root: ("epg/", 1) gives "/epg/?page=1".
     */
    public Single<JSONObject> getArrayByRequestFromRoot(String request, int page){
        String getRequestString;

        if (request.contains("?")) getRequestString = request + "&page=" + String.valueOf(page);
            else getRequestString = request + "?page=" + String.valueOf(page);

        return getJsonObjectCall("/" + getRequestString, "get", null,
                null, null,false);
    }

    public Single<JSONObject> getNews(){
        return getJsonObjectCall("/object-storage/news/", "get", null,
                null, null,false);
    }

    /**
     * Only the search text is encoded; page is a plain number, so the query stays well formed for
     * any input text.
     */
    public Single<JSONObject> searchNews(String q, int page) {
        return getJsonObjectCall("/object-storage/news/f/?q=" + formEncode(q) + "&page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    public Single<JSONObject> searchFilms(String q, int page) {
        return getJsonObjectCall("/object-storage/films-online/f/?q=" + formEncode(q) + "&page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    public Single<JSONObject> searchPrograms(String q, int page) {
        return getJsonObjectCall("/object-storage/programs/f/?tree=child&q=" + formEncode(q) + "&page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    /**
     * Searches the live-stream listing under news, with the same encoding as the other searches.
     */
    public Single<JSONObject> searchBroadcasts(String q, int page) {
        return getJsonObjectCall("/object-storage/news/live-stream/f/?q=" + formEncode(q) + "&page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    /**
     * Same argument order as getPrograms: count first, while the query lists page first.
     */
    public Single<JSONObject> getFilms(int count, int page){
        return getJsonObjectCall("/object-storage/films-online/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(count), "get", null,
                null, null,false);
    }

    /**
     * section and id are placed in the path without encoding, so they must already be URL-safe.
     * This form ends with a slash; getArchiveItem does not.
     */
    public Single<JSONObject> getArchiveItems(String section, String id){
        return getJsonObjectCall("/object-storage/" + section + "/" + id + "/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getArchiveItems(String section, String id, int page, int count){
        return getJsonObjectCall("/object-storage/" + section + "/" + id + "/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(count), "get", null,
                null, null,false);
    }

    /**
     * Same lookup without the trailing slash.
     */
    public Single<JSONObject> getArchiveItem(String section, String id){
        return getJsonObjectCall("/object-storage/" + section + "/" + id, "get", null,
                null, null,false);
    }

    /**
     * fullPath is appended straight after "/object-storage", so it must start with a slash;
     * "/news/42/" gives "/object-storage/news/42/".
     */
    public Single<JSONObject> getArchiveItem(String fullPath){
        return getJsonObjectCall("/object-storage" + fullPath, "get", null,
                null, null,false);
    }

    /**
     * uid is placed in the query without encoding.
     */
    public Single<JSONObject> getArchiveItemByUid(String section, String uid){
        return getJsonObjectCall("/object-storage/" + section + "/f/?object_uid=" + uid, "get", null,
                null, null,false);
    }

    /**
     * Requests the same path and query as getBroadcast.
     */
    public Single<JSONObject> getArchiveItemEpisodeByUid_broken(String uid){
        return getJsonObjectCall("/object-storage/news/live-stream/f/?object_uid=" + uid, "get", null,
                null, null,false);
    }

    public Single<JSONObject> getNews(int count, int page){
        return getJsonObjectCall("/object-storage/news/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(count), "get", null,
                null, null,false);
    }

    /**
     * Lists the categories of one section under its "r" path.
     */
    public Single<JSONObject> getCategories(String section){
        return getJsonObjectCall("/object-storage/" + section + "/r/", "get", null,
                null, null,false);
    }

    /**
     * One category page; same count-then-page argument order as the other paged listings.
     */
    public Single<JSONObject> getCategory(String section, String id, int count, int page){
        return getJsonObjectCall("/object-storage/" + section + "/r/" + id + "/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(count), "get", null,
                null, null,false);
    }

    public Single<JSONObject> getLive(){
        return getJsonObjectCall("/live-stream/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getLivePlus(){
        return getJsonObjectCall("/live-stream-zvezda-plus/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getEpg(){
        return getJsonObjectCall("/epg/", "get", null,
                null, null,false);
    }

    /**
     * start is inserted into the query verbatim.
     */
    public Single<JSONObject> getEpg(String start){
        return getJsonObjectCall("/epg/?from=" + start,"get", null,
                null, null,false);
    }

    public Single<JSONObject> getEpgPlus(){
        return getJsonObjectCall("/epg-zvezda-plus/", "get", null,
                null, null,false);
    }

    /**
     * Same shape as getEpg(start) against the second channel's guide path.
     */
    public Single<JSONObject> getEpgPlus(String start){
        return getJsonObjectCall("/epg-zvezda-plus/?from=" + start,"get", null,
                null, null,false);
    }

    /**
     * Both bounds go into the query without encoding.
     */
    public Single<JSONObject> getEpg(String start, String finish){
        return getJsonObjectCall("/epg/?from=" + start + "&to=" + finish, "get", null,
                null, null,false);
    }

    /**
     * uid is placed in the query without encoding; page is numeric.
     */
    public Single<JSONObject> getRelated(String uid, int page) {
        return getJsonObjectCall("/related/?uid=" + uid + "&page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    /**
     * Listing, actual, anons and history all share the live-stream base path and take a page
     * number.
     */
    public Single<JSONObject> getBroadcasts(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/?page="+String.valueOf(page), "get", null,
                null, null,false);
    }

    public Single<JSONObject> getCurrentBroadcasts(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/actual/?page="+String.valueOf(page), "get", null,
                null, null,false);
    }

    public Single<JSONObject> getBroadcast(String id){
        return getJsonObjectCall("/object-storage/news/live-stream/f/?object_uid=" + id, "get", null,
                null, null,false);
    }

    public Single<JSONObject> getCurrentBroadcastAnons(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/anons/?page="+String.valueOf(page), "get", null,
                null, null,false);
    }

    public Single<JSONObject> getBroadcastsArchive(int page) {
        return getJsonObjectCall("/object-storage/news/live-stream/history/?page="+String.valueOf(page), "get", null,
                null, null, false);
    }

    public Single<JSONObject> getBackgrounds() {
        return getJsonObjectCall("/wallpapers/", "get", null,
                null, null, false);
    }

    public Single<JSONObject> getHistory(int page){
        return getJsonObjectCall("/browsing-history/?page=" + String.valueOf(page), "get", null,
                null, null,false);
    }

    /**
     * Builds the form body without encoding. uid is inserted raw and time and duration as decimal
     * longs; ("u1", 1500, 3600) gives "uid=u1&time=1500&duration=3600".
     */
    public Single<JSONObject> postHistory(String uid, long time, long duration) {
        return getJsonObjectCall("/browsing-history/", "post", null,
                null, "uid=" + uid + "&time=" + String.valueOf(time) + "&duration=" + String.valueOf(duration),false);
    }

    public Single<JSONObject> getPaymentForm(){
        return getJsonObjectCall("/account/pay/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getPaymentQRCode(){
        return getJsonObjectCall("/account/pay-mobile/", "get", null,
                null, null,false);
    }

    /**
     * order_id is placed in the path without encoding, followed by a slash.
     */
    public Single<JSONObject> getOrder(String order_id){
        return getJsonObjectCall("/account/orders/" + order_id + "/", "get", null,
                null, null,false);
    }

    /**
     * The post and delete notification methods are matched by the same uid and type values. Posts
     * send them in the form body, and the delete variants send them in the query.
     */
    public Single<JSONObject> postNotificationProgram(String programUID) {
        return getJsonObjectCall("/notification/", "post", null,
                null, "uid=" + programUID + "&type=program_guide", false);
    }

    public Single<JSONObject> postNotificationProgramPlus(String programUID) {
        return getJsonObjectCall("/notification/", "post", null,
                null, "uid=" + programUID + "&type=program_guide_zvezda_plus", false);
    }

    public Single<JSONObject> postNotificationBroadcast(String broadcastUID) {
        return getJsonObjectCall("/notification/", "post", null,
                null, "uid=" + broadcastUID + "&type=live_stream", false);
    }

    /**
     * Deletes carry uid and type in the query string, since these requests have no request_body.
     */
    public Single<JSONObject> deleteNotificationProgram(String programUID) {
        return getJsonObjectCall("/notification/?uid=" + programUID + "&type=program_guide", "delete", null,
                null, null,false);
    }

    public Single<JSONObject> deleteNotificationProgramPlus(String programUID) {
        return getJsonObjectCall("/notification/?uid=" + programUID + "&type=program_guide_zvezda_plus", "delete", null,
                null, null,false);
    }

    public Single<JSONObject> deleteNotificationBroadcast(String broadcastUID) {
        return getJsonObjectCall("/notification/?uid=" + broadcastUID + "&type=live_stream", "delete", null,
                null, null,false);
    }

    /**
     * Lists every notification; the two overloads below filter by type, and the last two also by
     * uid.
     */
    public Single<JSONObject> getNotificationsAll() {
        return getJsonObjectCall("/notification/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getNotificationsAllPrograms() {
        return getJsonObjectCall("/notification/?type=program_guide", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getNotificationsAllBroadcasts() {
        return getJsonObjectCall("/notification/?type=live_stream", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getNotificationProgram(String programUID) {
        return getJsonObjectCall("/notification/?type=program_guide&uid=" + programUID, "get", null,
                null, null,false);
    }

    public Single<JSONObject> getNotificationBroadcast(String broadcastUID) {
        return getJsonObjectCall("/notification/?type=live_stream&uid=" + broadcastUID, "get", null,
                null, null,false);
    }

    /**
     * Besides the token header, this URL is subject to the profile-403 session reset in the object
     * builder.
     */
    public Single<JSONObject> getProfile() {
        return getJsonObjectCall("/account/profile/", "get", null,
                null, null, false);
    }

    /**
     * body is sent as given with a form content type, so callers must encode it themselves.
     */
    public Single<JSONObject> putProfile(String body) {
        return getJsonObjectCall("/account/profile/", "put", null,
                null, body, false);
    }

    public Single<JSONObject> getPremiumStatus() {
        return getJsonObjectCall("/account/premium-status/", "get", null,
                null, null, false);
    }

    /**
     * code is placed in the query without encoding.
     */
    public Single<JSONObject> getPromocode(String code) {
        return getJsonObjectCall("/account/promo-code/?code="+code, "get", null,
                null, null, false);
    }

    public Single<JSONObject> getRadioStream(){
        return getJsonObjectCall("/radio-live-stream/", "get", null,
                null, null,false);
    }

    public Single<JSONObject> getRadioEPG(){
        return getJsonObjectCall("/radio-epg/", "get", null,
                null, null,false);
    }

    /**
     * Registers the device with a separate endpoint by absolute URL, sending a JSON body whose
     * serial comes from deviceId. Since deviceId produces a new random UUID each time, every call
     * reports a different serial.
     */
    public Single<JSONObject> authorize() {

        Map<String, String> head = new HashMap<>();

        // Replaces the form Content-Type the builder would otherwise set for a post.
        head.put("Content-Type", "application/json");

        return getJsonObjectCall("http://app1.devices.example/api/partner/mediadevice/", "post", null,
                head, "{\"serial\":\"" + deviceId() + "\",\"model\":\"unknown\",\"vendor\":\"android\",\"year\":1970}",true);
    }

    /**
     * Sends one measurement hit on a new background thread and returns immediately; exceptions are
     * only printed. Optional fields are added when their strings are non-empty, and view when it
     * is zero or more, so passing -1 leaves it out.
     */
    public void tnsCall(String object, int duration, String uid, String epgUid, String itemUrl, int type, int view) {
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Falls back to an empty versionName if the lookup fails. The second lookup
                    // below, for versionCode, has no such fallback, so its failure ends the whole
                    // call in the outer catch.
                    String versionName = "";

                    try{
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    // The hit URL below encodes manufacturer and model. Its version field joins
                    // versionName and versionCode, so "2.1" and 15 give "2.1.15". Device
                    // identifiers are sent as MD5 hex, which is empty when the source value is
                    // null.
                    String name = Build.MODEL;

                    //Нужна уникальная инфа об устройстве для этого uid
                    String resultUrl = "https://tns-counter.ru/e/ec01&cid=zvezda_tv&typ=2&tms=zvezda_tv&dvn=" + URLEncoder.encode(Build.MANUFACTURER,"utf-8") + "&dvm=" + URLEncoder.encode(name,"utf-8") + "&idc=166&ver=0&uidc=2&uidt=3&uid=" + md5(Garbage.deviceId) + "&appn=ru.pelvitra.zvezdatv&appv=" + URLEncoder.encode(versionName + "." + String.valueOf(pi.versionCode),"utf-8") + "&os=" + URLEncoder.encode("android " + Build.VERSION.RELEASE,"utf-8") + "&dvid=3&dvi=3&dvt=" + md5(ZvezdaApplication.gaid) + "&idlc=" + URLEncoder.encode(epgUid,"utf-8") + "&type=" + String.valueOf(type) + "&fts=" + String.valueOf(duration);

                    // itemUrl is appended to the site root before encoding, so it must begin with
                    // a slash.
                    if (!itemUrl.isEmpty()) {
                        resultUrl += "&urlc=" + URLEncoder.encode("https://tvchannel.example" + itemUrl,"utf-8");
                    }

                    if (!object.isEmpty()) {
                        resultUrl += "&media=" + URLEncoder.encode(object,"utf-8");
                    }

                    if (!uid.isEmpty()) {
                        resultUrl += "&hid=" + md5(uid);
                    }

                    if (view >= 0) {
                        resultUrl += "&view=" + String.valueOf(view);
                    }

                    URL url = new URL(resultUrl);

                    Log.e("TNSCALL",url.toString());

                    boolean guidExist = false;

                    // Uses the cookie manager held by the application object, the same store
                    // tnsCallAudit uses.
                    List<HttpCookie> cookies = ((ZvezdaApplication) ZvezdaApplication.get()).manager.getCookieStore().getCookies();
                    for (int i = 0; i < cookies.size(); i++) {
                        if (cookies.get(i).getName().equals("guid")) {
                            guidExist = true;
                            break;
                        }
                    }

                    // Puts the guid saved in User back into the store when the store has none, but
                    // only if User holds a non-empty value.
                    if (!guidExist && !User.cookie_guid.isEmpty()) {
                        HttpCookie httpCookie = new HttpCookie("guid", User.cookie_guid);
                        httpCookie.setPath("/");
                        httpCookie.setVersion(0);
                        httpCookie.setDomain("www.tns-counter.ru");

                        ((ZvezdaApplication) ZvezdaApplication.get()).manager.getCookieStore().add(new URI("http://www.tns-counter.ru"), httpCookie);
                    }

                    // Walks the list fetched before the add, so it rewrites the domain only on
                    // guid cookies that were already there; a just-restored cookie already has it.
                    for (int i = 0; i < cookies.size(); i++) {
                        if (cookies.get(i).getName().equals("guid")) {
                            cookies.get(i).setDomain("www.tns-counter.ru");
                        }
                    }

                    // The response body is read to the end and discarded; the finally block
                    // disconnects even if reading fails.
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();

                        try (BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                            StringBuilder sb = new StringBuilder();

                            String line;
                            while ((line = rd.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        }
                    } finally {
                        urlConnection.disconnect();
                    }

                    //Тут типа сохранение пользователя в наш проект
                    for (int i = 0; i < ((ZvezdaApplication) ZvezdaApplication.get()).manager.getCookieStore().getCookies().size(); i++) {
                        // After the hit, any guid now in the store is copied into User and saved,
                        // so the latest value is available to restore next time.
                        if (((ZvezdaApplication) ZvezdaApplication.get()).manager.getCookieStore().getCookies().get(i).getName().equals("guid")) {
                            User.cookie_guid = ((ZvezdaApplication) ZvezdaApplication.get()).manager.getCookieStore().getCookies().get(i).getValue();
                            User.saveUser(context);
                        }
                    }

                } catch (IOException | URISyntaxException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        updateThread.start();
    }

    /**
     * Channel-level variant of tnsCall with the same device fields, threading and cookie handling.
     * idlc and type are fixed here, and only the hashed channel name is optional.
     */
    public void tnsCallAudit(String tv_channel) {
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String versionName = "";

                    try{
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    String name = Build.MODEL;

                    //Нужна уникальная инфа об устройстве для этого uid
                    String resultUrl = "https://tns-counter.ru/e/ec01&cid=zvezda_tv&typ=2&tms=zvezda_tv&dvn=" + URLEncoder.encode(Build.MANUFACTURER,"utf-8") + "&dvm=" + URLEncoder.encode(name,"utf-8") + "&idc=166&ver=0&uidc=2&uidt=3&uid=" + md5(Garbage.deviceId) + "&appn=ru.pelvitra.zvezdatv&appv=" + URLEncoder.encode(versionName + "." + String.valueOf(pi.versionCode),"utf-8") + "&os=" + URLEncoder.encode("android " + Build.VERSION.RELEASE,"utf-8") + "&dvid=3&dvi=3&dvt=" + md5(ZvezdaApplication.gaid) + "&idlc=" + URLEncoder.encode("zvezda_tv","utf-8") + "&type=" + String.valueOf(4);

                    if (!tv_channel.isEmpty()) {
                        resultUrl += "&hid=" + md5(tv_channel);
                    }

                    URL url = new URL(resultUrl);

                    Log.e("TNSCALLAUDIT", url.toString());

                    boolean guidExist = false;

                    // Same guid restore and domain rewrite as in tnsCall.
                    List<HttpCookie> cookies = ((ZvezdaApplication)ZvezdaApplication.get()).manager.getCookieStore().getCookies();
                    for (int i = 0; i < cookies.size(); i++) {
                        if (cookies.get(i).getName().equals("guid")) {
                            guidExist = true;
                            break;
                        }
                    }

                    if (!guidExist && !User.cookie_guid.isEmpty()) {
                        HttpCookie httpCookie = new HttpCookie("guid", User.cookie_guid);
                        httpCookie.setPath("/");
                        httpCookie.setVersion(0);
                        httpCookie.setDomain("www.tns-counter.ru");

                        ((ZvezdaApplication)ZvezdaApplication.get()).manager.getCookieStore().add(new URI("http://www.tns-counter.ru"), httpCookie);
                    }

                    for (int i = 0; i < cookies.size(); i++) {
                        if (cookies.get(i).getName().equals("guid")) {
                            cookies.get(i).setDomain("www.tns-counter.ru");
                        }
                    }

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();

                        try (BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                            StringBuilder sb = new StringBuilder();

                            String line;
                            while ((line = rd.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        }
                    } finally {
                        urlConnection.disconnect();
                    }

                    //Тут типа сохранение пользователя в наш проект
                    for (int i = 0; i < ((ZvezdaApplication)ZvezdaApplication.get()).manager.getCookieStore().getCookies().size(); i++) {
                        if (((ZvezdaApplication)ZvezdaApplication.get()).manager.getCookieStore().getCookies().get(i).getName().equals("guid")) {
                            User.cookie_guid = ((ZvezdaApplication)ZvezdaApplication.get()).manager.getCookieStore().getCookies().get(i).getValue();
                            User.saveUser(context);
                        }
                    }

                } catch (IOException | URISyntaxException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        updateThread.start();
    }

    /**
     * Returns a new random UUID on every call and logs it at warn level; the value is not stable
     * across calls or launches.
     */
    @SuppressLint("HardwareIds") public String deviceId() {
        final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        UUID deviceUuid = UUID.randomUUID();

        Log.w("DEVICE UUID", deviceUuid.toString());

        return deviceUuid.toString();
    }

    /**
     * Returns the hex MD5 of the string's default-charset bytes, two lowercase digits per byte. A
     * null input throws inside the try, so the method returns the empty string.
     */
    public String md5(String s) {
        String md5 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());

            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF makes bytes unsigned: -5 becomes 251, giving "fb".
                String hl = Integer.toHexString(b & 0xFF);
                // toHexString drops leading zeros, so values under 16 need one pad digit: 10 gives
                // "a" and is padded to "0a".
                while (hl.length() < 2) {
                    hl = "0" + hl;
                }
                sb.append(hl);
            }

            md5 = sb.toString();

        } catch (NoSuchAlgorithmException | NullPointerException e) {
            e.printStackTrace();
        }

        return md5;
    }
}
