/*
 * Wraps the channel's REST service for the app's screens. A shared instance holds the current
 * Context, the base host, the key and a lazily created Volley queue. Each endpoint method builds a
 * path and an optional form body and hands them to a private builder that returns a cold RxJava
 * Single. Nothing is sent until that Single is subscribed; subscribing checks connectivity,
 * creates the queue if needed, maps the verb name, attaches headers and enqueues the request, and
 * Volley's listener completes the Single. getInstance also shows a blocking dialog when no network
 * is active. Two further methods send measurement hits on background threads with
 * HttpURLConnection, keeping a guid cookie in step between the application's cookie store and the
 * saved User.
 */
package ru.pelvitra.zvezdatv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.Data.Garbage;
import ru.pelvitra.zvezdatv.Data.User;

/**
 * One object serves every screen: the Context is swapped on each getInstance call, while the
 * queue, host and dialog stay with the object across screens.
 */
public class ApiZvezdatv{

    /**
     * Set once by getInstance or getInstanceSilent. The request builders read isOnline() and
     * offlineAlert from this shared object rather than from the object they belong to.
     */
    static ApiZvezdatv instance = null;

    /**
     * Leaves host at its default value; the Context given here is replaced whenever getInstance
     * receives a different one.
     */
    public ApiZvezdatv(Context context){
        this.context = context;
    }

    /**
     * Package-private variant that also replaces the base address that every relative request path
     * is appended to.
     */
    ApiZvezdatv(Context context, String host){
        this.context = context;
        this.host = host;
    }

    /**
     * Replaced on every getInstance or getInstanceSilent call that passes a different object, so
     * toasts, dialogs and recreate() act on the most recently supplied screen. It must be an
     * Activity wherever the code casts it.
     */
    Context context;
    /**
     * Relative paths are joined by plain concatenation, so "/epg/" becomes this value followed by
     * "/epg/". Paths therefore start with a slash and the host must not end with one.
     */
    String host = "https://services.tvchannel.example/api/smart-tv/v2";
    /**
     * Sent as the api-key header by all three request builders.
     */
    String appKey = "YOUR_API_KEY";
    /**
     * Null until the first subscription to any built Single, then created from the context current
     * at that moment and reused afterwards.
     */
    RequestQueue queue;
    /**
     * Holds the most recent toast built by the JSON object error listener.
     */
    Toast errorToast;
    /**
     * Built by getInstance when offline; the builders show it again when a subscription finds no
     * network, and the next getInstance call cancels it.
     */
    AlertDialog offlineAlert;


    /**
     * Returns the shared instance, creating it inside a class lock with a second null check so
     * threads that race past the first check create only one object. It then rebinds the context,
     * cancels any earlier offline dialog and, when isOnline() is false, builds and shows a dialog
     * offering Wi-Fi settings, exit or retry. The context must be a non-null Activity whenever the
     * device is offline, because the builder and every button handler use it directly.
     */
    public static ApiZvezdatv getInstance(Context context){
        if (instance == null){
            synchronized (ApiZvezdatv.class) {
                if (instance == null) {
                    instance = new ApiZvezdatv(context);
                }
            }
        }
        // Compares references: passing the same Activity again keeps the field as it is, while any
        // other object, null included, replaces it.
        if (instance.context != context){
            instance.context = context;
        }
        // Dismisses the dialog left over from an earlier call, so a dialog from an old screen does
        // not stay open while connectivity is checked again.
        if (instance.offlineAlert != null && context != null){
            instance.offlineAlert.cancel();
        }

        // Online: the instance is returned straight away with no dialog. Offline: a fresh dialog
        // is attached to the caller's screen before returning.
        if (!instance.isOnline()) {

            android.util.Log.e("ISONLINE", "NO!");
            // Bound to the context just passed in, so the dialog appears on the calling screen
            // rather than on an earlier one.
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            // setCancelable(false) stops back presses and taps outside from dismissing the dialog;
            // only the three buttons close it.
            builderSingle.setTitle(context.getString(R.string.no_connection))
                 .setMessage(context.getString(R.string.check_connection))
                 .setCancelable(false)
                 .setPositiveButton(context.getString(R.string.settings),
                                                   new DialogInterface.OnClickListener() {
                                                       // Opens the system Wi-Fi settings and then recreates
                                                       // the Activity, so the screen runs its setup again
                                                       // and the connectivity check repeats when the user
                                                       // comes back.
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           if (dialog !=null) dialog.cancel();
                                                            // Reads instance.context at click time, which may be
                                                            // a later screen than the one that built the dialog
                                                            // if getInstance ran again in between.
                                                            instance.context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                           ((Activity) instance.context).recreate();
                                                       }
                                                   })
                    .setNeutralButton(context.getString(R.string.exit),
                                                      new DialogInterface.OnClickListener() {
                                                          // Exit closes whichever screen instance.context
                                                          // holds when the button is pressed.
                                                          public void onClick(DialogInterface dialog, int which) {
                                                             ((Activity)instance.context).finish();
                                                          }
                                                      })
                 .setNegativeButton(context.getString(R.string.retry),
                                   new DialogInterface.OnClickListener() {
                                       // Retry dismisses the dialog and recreates the Activity,
                                       // whose setup calls getInstance again and rechecks the
                                       // network.
                                       public void onClick(DialogInterface dialog, int which) {
                                           if (dialog !=null) dialog.cancel();
                                           ((Activity)instance.context).recreate();
                                       }
                                   });
            // Kept on the instance so that later getInstance calls can cancel it and the builders
            // can show it again.
            instance.offlineAlert = builderSingle.create();
            // The dialog is shown immediately after it is built.
            if (instance.offlineAlert != null && context != null) instance.offlineAlert.show();
        }
            return instance;
        }

    /**
     * Creates and rebinds exactly as getInstance does but never builds, shows or cancels a dialog,
     * so a caller can obtain the instance without any UI appearing.
     */
    public static ApiZvezdatv getInstanceSilent(Context context){
        if (instance == null){
            synchronized (ApiZvezdatv.class) {
                if (instance == null) {
                    instance = new ApiZvezdatv(context);
                }
            }
        }
        if (instance.context != context){
            instance.context = context;
        }
        // The boolean result is discarded; the call only queries the connectivity service.
        instance.isOnline();
        return instance;
    }


    /**
     * Takes effect for any Single subscribed after this call, because the URL is joined inside
     * subscribe rather than when the Single is built.
     */
    public void setHost (String host){
        this.host = host;
    }


    /**
     * Cancels everything in the queue with a filter that matches every request. Volley does not
     * deliver callbacks for cancelled requests, so Singles waiting on them get neither a value nor
     * an error. The queue is created lazily, so at least one subscription must have happened
     * before this is called.
     */
    public void stopQueue(){
            queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Builds a lazy Single that sends one JSON object request per subscription and emits the
     * parsed JSONObject or the VolleyError. method is a lowercase verb name; params, headers and
     * body may be null; nohost makes url an absolute address. Because all the work happens inside
     * subscribe, every subscriber triggers its own request and reads host, appKey and User state
     * as they stand at that moment.
     */
    private Single<JSONObject> getJsonObjectCall(String url, String method, Map<String, String> params, Map <String, String> headers, String body, boolean nohost){

      Single<JSONObject> call = Single.create(new SingleOnSubscribe<JSONObject>() {
          @Override
          public void subscribe(final SingleEmitter<JSONObject> emitter) {

              // Shows again the dialog stored by getInstance when the network is down; the request
              // is still built and enqueued afterwards.
              if (!instance.isOnline() && instance.offlineAlert != null && context != null) instance.offlineAlert.show();
              android.util.Log.e("TRACKERS", url);
              // Lazy creation from the current context; later subscriptions reuse this queue.
              if (queue == null) {
                  queue = Volley.newRequestQueue(context);
              }
              // Example: url "/epg/" gives host + "/epg/"; with nohost the url is used unchanged,
              // which is how authorize reaches a different server.
              String request_url = host + url;
              if (nohost) request_url = url;
              final String req_url = request_url;
              Log.e("NETWORK REQUEST", req_url);


          // Case-sensitive mapping: "post", "delete", "patch" and "put" pick their verbs, while
          // "get" and any other string, "POST" included, stay GET. method must not be null,
          // because equals is called on it.
          int preq_method = Request.Method.GET;
          if (method.equals("post")) preq_method = Request.Method.POST;
          if (method.equals("delete")) preq_method = Request.Method.DELETE;
          if (method.equals("patch")) preq_method = Request.Method.PATCH;
          if (method.equals("put")) preq_method = Request.Method.PUT;
          final int req_method = preq_method;

          // Taken per subscription and read by both listeners; a start of 1000 and an end of 1350
          // logs "350 ms".
          final long r_time_start = Calendar.getInstance().getTimeInMillis();

          // The payload comes from the getBody override below rather than from a JSON request
          // argument.
          JsonObjectRequest request = new JsonObjectRequest(req_method, req_url,
                  new Response.Listener<JSONObject>() {
                      @Override
                      public void onResponse(JSONObject response) {

                          long r_time_end = Calendar.getInstance().getTimeInMillis();
                          long r_total_time = r_time_end - r_time_start;
                          Log.e("NETWORK TIME", String.valueOf(r_total_time) + " ms");
                          Log.e("NETWORK RESPONSE", response.toString());
                          // Volley's default delivery runs listeners on the main thread, so
                          // subscribers receive the result there unless they switch threads.
                          emitter.onSuccess(response);
                      }
                  },
                  new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {

                          long r_time_end = Calendar.getInstance().getTimeInMillis();
                          long r_total_time = r_time_end - r_time_start;
                          Log.e("NETWORK TIME", String.valueOf(r_total_time) + " ms");

                          // When an HTTP response exists, the toast shows its status and the error
                          // message, for example "Error 404; null" when the message is null.
                          // Without a response, as on timeouts or refused connections, only the
                          // message is shown.
                          if (error != null) {
                              NetworkResponse response = error.networkResponse;
                              // Toasts need a context; when it is null the error still reaches the
                              // subscriber below.
                              if (context != null) {
                                  if (response != null) {
                                      errorToast = Toast.makeText(context, "Error " + String.valueOf(response.statusCode) + "; " + error.getMessage(), Toast.LENGTH_LONG);
                                      // A 403 on any URL containing "profile", such as
                                      // "/account/profile/", while a token is stored is handled as
                                      // a rejected session: User.clearAndSave wipes the saved
                                      // account and the screen is recreated. The return skips the
                                      // toast.
                                      if (response.statusCode == 403 && req_url.contains("profile") && !User.auth_token.equals("") ){
                                          User.clearAndSave(context);
                                          ((Activity)context).recreate();
                                          return;
                                      }
                                  } else {
                                      errorToast = Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG);
                                  }
                                  errorToast.show();
                              }
                              // Every non-null error other than the profile 403 case reaches the
                              // subscriber after its toast.
                              emitter.onError(error);
                          } else {
                              Toast.makeText(context, "Unknown error", Toast.LENGTH_LONG).show();
                              emitter.onError(error);
                          }
                      }
                  }
          ) {

              // Returns a new map with the caller's entries, or an empty one when params is null,
              // so the caller's map is never handed to Volley.
              @Override
              public HashMap<String, String> getParams() {
                  HashMap<String, String> params_map = new HashMap<>();
                  if (params != null) {
                      for (String key : params.keySet()) {
                          params_map.put(key, params.get(key));
                      }
                  }
                  Log.v("NETWORK PARAMS", "CREATED");
                  return params_map;
              }

              @Override
              protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                  Log.e("COOKIERESPONSE", response.headers.toString());
                  return super.parseNetworkResponse(response);
              }

              @Override
              public byte[] getBody() {
                  if (body != null){
                      return body.getBytes();
                  } else {
                      return super.getBody();
                  }
              }

              @Override
              public String getBodyContentType() {
                  return "application/x-www-form-urlencoded";
              }

              @Override
              public Map<String, String> getHeaders() {

                  Map<String, String> headers_map = new HashMap<>();
                  headers_map.put("api-key", appKey);

                  // Only post and put are marked as form data; get, delete and patch declare JSON.
                  if (method.equals("post") || method.equals("put")){
                      headers_map.put("Content-Type", "application/x-www-form-urlencoded");
                  } else {
                      headers_map.put("Content-Type", "application/json");
                  }

                  headers_map.put("Accept", "application/json");

                  // Only this builder adds the token; the array and string builders send no
                  // Authorization header.
                  if (User.logged_in){
                      headers_map.put("Authorization", "Token " + User.auth_token);
                  }

                  if (headers != null) {
                      for (String key : headers.keySet()) {
                          headers_map.put(key, headers.get(key));
                      }
                  }
                  Log.v("NETWORK HEADERS", "CREATED");
                  return headers_map;
              }
          };
          // 15 s initial timeout and up to 3 retries. Volley grows each timeout by itself times
          // the multiplier, so 1.0 doubles it: 15, 30, 60 and 120 s over four attempts.
          request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1.0f) // 15 sec, 3 max
                  );
          // Enqueued only at subscription; Volley runs the exchange on its own worker threads.
          queue.add(request);
      }
  });
        return call;
    }

    /**
     * Follows the same steps as getJsonObjectCall but expects a top-level JSON array, shows no
     * toasts, has no session handling and sends no Authorization header.
     */
    private Single<JSONArray> getJsonArrayCall(String url, String method, Map<String, String> params, Map <String, String> headers, String body, boolean nohost){

        Single<JSONArray> call = Single.create(new SingleOnSubscribe<JSONArray>() {
            @Override
            public void subscribe(final SingleEmitter<JSONArray> emitter) {

                // Shows the stored offline dialog again when the network is down; the request
                // still goes ahead.
                if (!instance.isOnline() && instance.offlineAlert != null && context != null) instance.offlineAlert.show();
                android.util.Log.e("TRACKERS", url);

                // Shares the one lazily created queue with the other builders.
                if (queue == null) {
                    queue = Volley.newRequestQueue(context);
                }
                // Same joining rule as the object builder: host plus path, or the bare url when
                // nohost is set.
                String request_url = host + url;
                if (nohost) request_url = url;
                final String req_url = request_url;
                Log.e("NETWORK REQUEST", req_url);

                final long r_time_start = Calendar.getInstance().getTimeInMillis();

                // Same case-sensitive verb mapping, with GET for anything unrecognised.
                int preq_method = Request.Method.GET;
                if (method.equals("post")) preq_method = Request.Method.POST;
                if (method.equals("delete")) preq_method = Request.Method.DELETE;
                if (method.equals("patch")) preq_method = Request.Method.PATCH;
                if (method.equals("put")) preq_method = Request.Method.PUT;
                final int req_method = preq_method;

                // Parses a JSON array; a top-level object in the response is reported as a parse
                // error.
                JsonArrayRequest request = new JsonArrayRequest(req_method, req_url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                long r_time_end = Calendar.getInstance().getTimeInMillis();
                                long r_total_time = r_time_end - r_time_start;
                                Log.e("NETWORK TIME", String.valueOf(r_total_time) + " ms");

                                // Emits the array without logging its contents.
                                emitter.onSuccess(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                long r_time_end = Calendar.getInstance().getTimeInMillis();
                                long r_total_time = r_time_end - r_time_start;
                                Log.e("NETWORK TIME", String.valueOf(r_total_time) + " ms");

                                // Both branches hand the error straight to the subscriber, with no
                                // toast or session handling.
                                if (error != null) {
                                    NetworkResponse response = error.networkResponse;

                                    emitter.onError(error);
                                } else {
                                    emitter.onError(error);
                                }
                            }
                        }
                ) {


                    // Fresh copy of the caller's params, empty when null.
                    @Override
                    public HashMap<String, String> getParams() {
                        HashMap<String, String> params_map = new HashMap<>();
                        if (params != null) {
                            for (String key : params.keySet()) {
                                params_map.put(key, params.get(key));
                            }
                        }
                        Log.v("NETWORK PARAMS", "CREATED");
                        return params_map;
                    }

                    // Logs headers, then leaves parsing to JsonArrayRequest.
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        Log.e("COOKIERESPONSE", response.headers.toString());
                        return super.parseNetworkResponse(response);
                    }

                    // Verbatim caller body, or the parent's body when none is given.
                    @Override
                    public byte[] getBody() {
                        if (body != null){
                            return body.getBytes();
                        } else {
                            return super.getBody();
                        }
                    }

                    // Same precedence as the object builder, minus the Authorization header:
                    // defaults first, caller entries last so they win.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers_map = new HashMap<String, String>();
                        headers_map.put("api-key", appKey);

                        if (method.equals("post") || method.equals("put")){
                            headers_map.put("Content-Type", "application/x-www-form-urlencoded");
                        } else {
                            headers_map.put("Content-Type", "application/json");
                        }

                        headers_map.put("Accept", "application/json");

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                headers_map.put(key, headers.get(key));
                            }
                        }
                        Log.v("NETWORK HEADERS", "CREATED");
                        return headers_map;
                    }
                };
                // Same 15 s initial timeout, doubling on each of up to 3 retries.
                request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1.0f) // 15 sec, 3 max
                );
                queue.add(request);
            }

        });
        return call;
    }

    /**
     * Builds a lazy Single for a plain-text response. It differs from the JSON builders in two
     * ways: when reauth is set, success recreates the Activity instead of emitting, and it makes a
     * single attempt with no retries.
     */
    private Single<String> getStringCall(String url, String method, Map<String, String> params, Map <String, String> headers, String body, boolean nohost, boolean reauth){

        Single<String> call = Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> emitter) {
                android.util.Log.e("TRACKERS", url);

                // Offline check as in the other builders; the request is still sent.
                if (!instance.isOnline() && instance.offlineAlert != null && context != null) instance.offlineAlert.show();
                if (queue == null) {
                    queue = Volley.newRequestQueue(context);
                }
                // Host plus path unless nohost asks for the url as given.
                String request_url = host + url;
                if (nohost) request_url = url;
                final String req_url = request_url;
                Log.e("NETWORK REQUEST", req_url);
                // Same case-sensitive mapping to Volley verbs, defaulting to GET.
                int preq_method = Request.Method.GET;
                if (method.equals("post")) preq_method = Request.Method.POST;
                if (method.equals("delete")) preq_method = Request.Method.DELETE;
                if (method.equals("patch")) preq_method = Request.Method.PATCH;
                if (method.equals("put")) preq_method = Request.Method.PUT;
                final int req_method = preq_method;

                final long r_time_start = Calendar.getInstance().getTimeInMillis();

                StringRequest request = new StringRequest(req_method, req_url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                long r_time_end = Calendar.getInstance().getTimeInMillis();
                                long r_total_time = r_time_end - r_time_start;
                                Log.e("NETWORK TIME", String.valueOf(r_total_time) + " ms");

                                // With reauth set, a successful response recreates the Activity in
                                // context instead of emitting the body to the subscriber.
                                if (reauth) {
                                    ((Activity)context).recreate();
                                } else {
                                    // toString on a String returns the same text.
                                    emitter.onSuccess(response.toString());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                long r_time_end = Calendar.getInstance().getTimeInMillis();
                                long r_total_time = r_time_end - r_time_start;
                                Log.e("NETWORK TIME", String.valueOf(r_total_time) + " ms");

                                if (error != null) {
                                    NetworkResponse response = error.networkResponse;

                                    // Every failure goes straight to the subscriber.
                                    emitter.onError(error);
                                } else {
                                    emitter.onError(error);
                                }
                            }
                        }
                ) {
                    // The copy is empty when params is null; the getBody fallback below
                    // form-encodes these entries.
                    @Override
                    public HashMap<String, String> getParams() {
                        HashMap<String, String> params_map = new HashMap<>();
                        if (params != null) {
                            for (String key : params.keySet()) {
                                params_map.put(key, params.get(key));
                            }
                        }
                        Log.v("NETWORK PARAMS", "CREATED");
                        return params_map;
                    }
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        Log.e("COOKIERESPONSE", response.headers.toString());
                        return super.parseNetworkResponse(response);
                    }

                    // StringRequest inherits Request.getBody, which declares AuthFailureError and
                    // form-encodes a non-empty getParams map, so {a=1} with no body sends "a=1". A
                    // caller body always takes precedence over params.
                    @Override
                    public byte[] getBody() {
                        if (body != null){
                            return body.getBytes();
                        } else {
                            try {
                                return super.getBody();
                            } catch (AuthFailureError e) {
                                e.printStackTrace();
                                // If the parent body cannot be built, an empty payload is sent
                                // instead of failing the request.
                                return "".getBytes();
                            }
                        }
                    }
                    // Caller headers are applied last and override the defaults; no Authorization
                    // header is added.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers_map = new HashMap<>();
                        headers_map.put("api-key", appKey);

                        if (method.equals("post") || method.equals("put")){
                            headers_map.put("Content-Type", "application/x-www-form-urlencoded");
                        } else {
                            headers_map.put("Content-Type", "application/json");
                        }

                        headers_map.put("Accept", "application/json");

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                headers_map.put(key, headers.get(key));
                            }
                        }
                        Log.e("NETWORK HEADERS", "CREATED");
                        return headers_map;
                    }
                };
                // One 15 s attempt with zero retries.
                request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f) // 15 sec, no retries
                );
                queue.add(request);
            }
        });
        return call;
    }

    /**
     * Returns false when no context is set. Otherwise it returns true when the active network is
     * connected or still connecting, so a network that is still connecting already counts as
     * online.
     */
    public boolean isOnline() {
        boolean is_online = false;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                is_online = true;
            }
        }
        return is_online;
    }

    /**
     * Form body "email=<login>&password=<password>", for example "email=user&password=pw"; the
     * values are inserted exactly as given.
     */
    public Single<JSONObject> login(String login, String password){
        String body = "email=" + login + "&" + "password=" + password;
        return getJsonObjectCall("/account/login-v2/", "post", null, null, body, false);
    }

    /**
     * Posts only the email field to the auth endpoint.
     */
    public Single<JSONObject> auth(String login){
        String body = "email=" + login;
        return getJsonObjectCall("/account/auth/", "post", null, null, body, false);
    }

    /**
     * Posts only the email field to the registration endpoint.
     */
    public Single<JSONObject> registration(String login){
        String body = "email=" + login;
        return getJsonObjectCall("/account/registration-v2/", "post", null, null, body, false);
    }

    /**
     * Post with no body, so the parent class supplies the payload.
     */
    public Single<JSONObject> logout(){
        return getJsonObjectCall("/account/logout/", "post", null, null, null , false);
    }

    /**
     * Page number and size go in the query; page 2 of size 20 gives
     * "/object-storage/programs/?page=2&page_size=20".
     */
    public Single<JSONObject> getPrograms(int page_size, int page){
        return getJsonObjectCall("/object-storage/programs/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(page_size), "get", null, null, null , false);
    }

    /**
     * First page of the child-tree program listing, with the server's default page size.
     */
    public Single<JSONObject> getLatestPrograms(){
        return getJsonObjectCall("/object-storage/programs/?tree=child", "get", null, null, null , false);
    }

    /**
     * Same listing with an explicit page, for example "?tree=child&page=3".
     */
    public Single<JSONObject> getLatestPrograms(int page){
        return getJsonObjectCall("/object-storage/programs/?tree=child&page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * Film listing with server defaults.
     */
    public Single<JSONObject> getLatestFilms() {
        return getJsonObjectCall("/object-storage/films-online/", "get", null, null, null, false);
    }

    /**
     * Film listing for one page.
     */
    public Single<JSONObject> getLatestFilms(int page) {
        return getJsonObjectCall("/object-storage/films-online/?page=" + String.valueOf(page), "get", null, null, null, false);
    }

    /**
     * Appends the page with "&" when the request already has a query and with "?" otherwise:
     * "news/?tree=child" with page 2 gives "/object-storage/news/?tree=child&page=2", and
     * "films-online/" with page 3 gives "/object-storage/films-online/?page=3".
     */
    public Single<JSONObject> getArrayByRequest(String request, int page) {
        if (request.contains("?")){
            request = request + "&page=" + String.valueOf(page);
        } else {
            request = request + "?page=" + String.valueOf(page);
        }
        return getJsonObjectCall("/object-storage/" + request, "get", null, null, null , false);
    }

    /**
     * Same page-appending rule, but the path sits directly under the host instead of under
     * /object-storage/.
     */
    public Single<JSONObject> getArrayByRequestFromRoot(String request, int page) {
        if (request.contains("?")){
            request = request + "&page=" + String.valueOf(page);
        } else {
            request = request + "?page=" + String.valueOf(page);
        }
        return getJsonObjectCall("/" + request, "get", null, null, null , false);
    }

    /**
     * News listing with server defaults.
     */
    public Single<JSONObject> getNews(){
        return getJsonObjectCall("/object-storage/news/", "get", null, null, null , false);
    }


    /**
     * The query is placed into the URL as given, matching the raw form shown below.
     */
    public Single<JSONObject> searchNews(String query, int page){
        //  /object-storage/news/f/?q=%D0%BA%D0%BE%D0%BC%D0%BF%D0%BB%D0%B5%D0%BA%D1%81&page=1
        //  ?q=комплекс&page=1
        return getJsonObjectCall("/object-storage/news/f/?q=" + query + "&page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * Film search: query and page are inserted directly into the query string.
     */
    public Single<JSONObject> searchFilms(String query, int page){
        //  /object-storage/films-online/f/?q=авто&page=1&
        return getJsonObjectCall("/object-storage/films-online/f/?q=" + query + "&page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * Program search within the child tree.
     */
    public Single<JSONObject> searchPrograms(String query, int page){
        //  /object-storage/programs/f/?tree=child&q=без&page=1
        return getJsonObjectCall("/object-storage/programs/f/?tree=child&q=" + query + "&page=" + String.valueOf(page) , "get", null, null, null , false);
    }

    /**
     * Search across live-stream items under news.
     */
    public Single<JSONObject> searchBroadcasts(String query, int page){
        //  /object-storage/news/live-stream/f/?q=речь&page=1
        return getJsonObjectCall("/object-storage/news/live-stream/f/?q=" + query + "&page=" + String.valueOf(page) , "get", null, null, null , false);
    }

    /**
     * Page and page size, in the same form as getPrograms.
     */
    public Single<JSONObject> getFilms(int page_size, int page){
        return getJsonObjectCall("/object-storage/films-online/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(page_size), "get", null, null, null , false);
    }

    /**
     * Path "/object-storage/<request>/<uid>/" with a trailing slash and no paging.
     */
    public Single<JSONObject> getArchiveItems(String request, String uid){
        return getJsonObjectCall("/object-storage/" + request + "/" + uid +"/", "get", null, null, null , false);
    }


    /**
     * Same path with paging; uid "x", page 1, size 10 gives ".../x/?page=1&page_size=10".
     */
    public Single<JSONObject> getArchiveItems(String request, String uid, int page, int page_size){
        return getJsonObjectCall("/object-storage/" + request + "/" + uid +"/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(page_size), "get", null, null, null , false);
    }

    /**
     * Same path as getArchiveItems but without the trailing slash.
     */
    public Single<JSONObject> getArchiveItem(String request, String uid){
        return getJsonObjectCall("/object-storage/" + request + "/" +  uid, "get", null, null, null , false);
    }

    /**
     * Looks an object up by uid through the "f" filter path of the given section.
     */
    public Single<JSONObject> getArchiveItemByUid(String request, String uid){
        return getJsonObjectCall("/object-storage/" + request + "/f/?object_uid=" +  uid, "get", null, null, null , false);
    }

    /**
     * Builds the same URL as getBroadcast.
     */
    public Single<JSONObject> getArchiveItemEpisodeByUid_broken(String uid){
        return getJsonObjectCall("/object-storage/news/live-stream/f/?object_uid=" +  uid, "get", null, null, null , false);
    }

    /**
     * News listing with an explicit page and page size.
     */
    public Single<JSONObject> getNews(int page_size, int page){
        return getJsonObjectCall("/object-storage/news/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(page_size), "get", null, null, null , false);
    }

    /**
     * Path "/object-storage/<section>/r/".
     */
    public Single<JSONObject> getCategories(String section){
        return getJsonObjectCall("/object-storage/" + section + "/r/", "get", null, null, null , false);
    }

    /**
     * Section "films-online" and category "c" with page 1, size 12 give
     * "/object-storage/films-online/r/c/?page=1&page_size=12".
     */
    public Single<JSONObject> getCategory(String section, String category, int page_size, int page){
        return getJsonObjectCall("/object-storage/" + section + "/r/" + category + "/?page=" + String.valueOf(page) + "&page_size=" + String.valueOf(page_size), "get", null, null, null , false);
    }

    /**
     * Live-stream endpoint of the main channel.
     */
    public Single<JSONObject> getLive(){
        return getJsonObjectCall("/live-stream/", "get", null, null, null , false);
    }


    /**
     * Live-stream endpoint of the second channel.
     */
    public Single<JSONObject> getLivePlus(){
        return getJsonObjectCall("/live-stream-zvezda-plus/", "get", null, null, null , false);
    }

    /**
     * Programme guide with the server's default range.
     */
    public Single<JSONObject> getEpg(){
        return getJsonObjectCall("/epg/", "get", null, null, null , false);
    }
    /**
     * The date string is placed in "from" exactly as given.
     */
    public Single<JSONObject> getEpg(String date){
        return getJsonObjectCall("/epg/?from=" + date, "get", null, null, null , false);
    }

    /**
     * Programme guide of the second channel.
     */
    public Single<JSONObject> getEpgPlus(){
        return getJsonObjectCall("/epg-zvezda-plus/", "get", null, null, null , false);
    }

    /**
     * Second channel's guide from the given date, inserted unchanged.
     */
    public Single<JSONObject> getEpgPlus(String date){
        return getJsonObjectCall("/epg-zvezda-plus/?from=" + date, "get", null, null, null , false);
    }

    /**
     * Explicit start and end, both inserted unchanged.
     */
    public Single<JSONObject> getEpg(String start_time, String end_time){
        return getJsonObjectCall("/epg/?from=" + start_time + "&to=" + end_time, "get", null, null, null , false);
    }

    /**
     * Related items for one uid, paged.
     */
    public Single<JSONObject> getRelated(String uid, int page){
        return getJsonObjectCall("/related/?uid=" + uid + "&page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * All live-stream items under news, paged.
     */
    public Single<JSONObject> getBroadcasts(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/?page=" + String.valueOf(page), "get", null, null, null , false);
    }


    /**
     * The "actual" subset of live-stream items.
     */
    public Single<JSONObject> getCurrentBroadcasts(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/actual/?page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * Single live-stream item selected by object_uid.
     */
    public Single<JSONObject> getBroadcast(String uid){
        return getJsonObjectCall("/object-storage/news/live-stream/f/?object_uid=" + uid, "get", null, null, null , false);
    }


    /**
     * The "anons" subset of live-stream items, paged.
     */
    public Single<JSONObject> getCurrentBroadcastAnons(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/anons/?page=" + String.valueOf(page), "get", null, null, null , false);
    }


    /**
     * The "history" subset of live-stream items, paged.
     */
    public Single<JSONObject> getBroadcastsArchive(int page){
        return getJsonObjectCall("/object-storage/news/live-stream/history/?page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * Wallpaper list.
     */
    public Single<JSONObject> getBackgrounds(){
        return getJsonObjectCall("/wallpapers/", "get", null, null, null , false);
    }

    /**
     * The user's browsing history, paged; the token is attached when logged in.
     */
    public Single<JSONObject> getHistory(int page){
        return getJsonObjectCall("/browsing-history/?page=" + String.valueOf(page), "get", null, null, null , false);
    }

    /**
     * uid "abc", time 120 and duration 3600 give the body "uid=abc&time=120&duration=3600".
     */
    public Single<JSONObject> postHistory(String uid, long time, long duration){
        String body = "uid=" + uid + "&time=" + String.valueOf(time) + "&duration=" + String.valueOf(duration);
        return getJsonObjectCall("/browsing-history/", "post", null, null, body , false);
    }

    /**
     * Payment form request.
     */
    public Single<JSONObject> getPaymentForm(){
        return getJsonObjectCall("/account/pay/", "get", null, null, null , false);
    }

    /**
     * Mobile payment endpoint.
     */
    public Single<JSONObject> getPaymentQRCode(){
        return getJsonObjectCall("/account/pay-mobile/", "get", null, null, null , false);
    }

    /**
     * Path "/account/orders/<order_id>/".
     */
    public Single<JSONObject> getOrder(String order_id){
        return getJsonObjectCall("/account/orders/" + order_id + "/", "get", null, null, null , false);
    }

    /**
     * The type value in the body selects which kind of notification the uid refers to.
     */
    public Single<JSONObject> postNotificationProgram(String uid){
        String body = "uid=" + uid + "&type=program_guide";
        return getJsonObjectCall("/notification/", "post", null, null, body , false);
    }

    /**
     * Same post, with the type for the second channel's guide.
     */
    public Single<JSONObject> postNotificationProgramPlus(String uid){
        String body = "uid=" + uid + "&type=program_guide_zvezda_plus";
        return getJsonObjectCall("/notification/", "post", null, null, body , false);
    }

    /**
     * Same post, with the type for live streams.
     */
    public Single<JSONObject> postNotificationBroadcast(String uid){
        String body = "uid=" + uid + "&type=live_stream";
        return getJsonObjectCall("/notification/", "post", null, null, body , false);
    }

    /**
     * Delete carries uid and type in the query because no body is sent.
     */
    public Single<JSONObject> deleteNotificationProgram(String uid){
        return getJsonObjectCall("/notification/?uid=" + uid + "&type=program_guide", "delete", null, null, null , false);
    }

    /**
     * Deletes a second-channel guide notification.
     */
    public Single<JSONObject> deleteNotificationProgramPlus(String uid){
        return getJsonObjectCall("/notification/?uid=" + uid + "&type=program_guide_zvezda_plus", "delete", null, null, null , false);
    }

    /**
     * Deletes a live-stream notification.
     */
    public Single<JSONObject> deleteNotificationBroadcast(String uid){
        return getJsonObjectCall("/notification/?uid=" + uid + "&type=live_stream", "delete", null, null, null, false);
    }

    /**
     * Every notification with no type filter.
     */
    public Single<JSONObject> getNotificationsAll(){
        return getJsonObjectCall("/notification/", "get", null, null, null , false);
    }

    /**
     * Only guide notifications.
     */
    public Single<JSONObject> getNotificationsAllPrograms(){
        return getJsonObjectCall("/notification/?type=program_guide", "get", null, null, null , false);
    }

    /**
     * Only live-stream notifications.
     */
    public Single<JSONObject> getNotificationsAllBroadcasts(){
        return getJsonObjectCall("/notification/?type=live_stream", "get", null, null, null , false);
    }

    /**
     * One guide notification selected by uid.
     */
    public Single<JSONObject> getNotificationProgram(String uid){
        return getJsonObjectCall("/notification/?type=program_guide&uid=" + uid, "get", null, null, null , false);
    }

    /**
     * One live-stream notification selected by uid.
     */
    public Single<JSONObject> getNotificationBroadcast(String uid){
        return getJsonObjectCall("/notification/?type=live_stream&uid=" + uid, "get", null, null, null , false);
    }

    /**
     * A 403 here triggers the session reset in the object builder, because the path contains
     * "profile".
     */
    public Single<JSONObject> getProfile(){
        return getJsonObjectCall("/account/profile/", "get", null, null, null , false);
    }

    /**
     * The caller supplies the complete form body; put requests are marked as form data.
     */
    public Single<JSONObject> putProfile(String body){
        return getJsonObjectCall("/account/profile/", "put", null, null, body , false);
    }

    /**
     * Premium status; it also goes through the profile-independent error path.
     */
    public Single<JSONObject> getPremiumStatus(){
        return getJsonObjectCall("/account/premium-status/", "get", null, null, null , false);
    }

    /**
     * The code is inserted into the query unchanged.
     */
    public Single<JSONObject> getPromocode(String code){
        return getJsonObjectCall("/account/promo-code/?code=" + code, "get", null, null, null , false);
    }

    /**
     * Radio stream endpoint.
     */
    public Single<JSONObject> getRadioStream(){
        return getJsonObjectCall("/radio-live-stream/", "get", null, null, null , false);
    }

    /**
     * Radio programme guide.
     */
    public Single<JSONObject> getRadioEPG(){
        return getJsonObjectCall("/radio-epg/", "get", null, null, null , false);

    }

    /**
     * Registers the device with a partner server: the full address is used because nohost is true,
     * and the caller's Content-Type header replaces the form type chosen for post. Authorization
     * is still added when a user is logged in.
     */
    public Single<JSONObject> authorize(){
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // JSON text built by concatenation; deviceId() supplies a new random UUID on every call,
        // so each call reports a different serial.
        String body = "{\"serial\":\"" + deviceId() + "\",\"model\":\"unknown\",\"vendor\":\"android\",\"year\":1970}";
        return getJsonObjectCall("http://app1.devices.example/api/partner/mediadevice/", "post", null, headers, body , true);
    }

    /**
     * Sends one measurement hit on a new thread and returns at once, with no result to the caller;
     * every failure is only printed. media, hid, idlc and urlc must not be null, because each is
     * encoded or has its length read, and a negative view leaves the view field out.
     */
    public void tnsCall (String media, int timestamp, String hid, String idlc, String urlc, int type, int view){

         new Thread(new Runnable() {
             public void run() {
                 try {
                     // Starts empty so that appv can still be built if the lookup fails: "" with
                     // version code 5 gives ".5".
                     String versionName = "";
                     try {
                         versionName =
                                 context.getPackageManager()
                                         .getPackageInfo(context.getPackageName(), 0)
                                         .versionName;
                     } catch (PackageManager.NameNotFoundException e) {
                         e.printStackTrace();
                     }

                     // A second lookup for the version code; if it throws, the outer catch ends
                     // the hit before any request is made.
                     PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName()
                             , 0);
                     String device_name = android.os.Build.MODEL;

                     // Fixed fields followed by the URL-encoded maker and model. Garbage.deviceId
                     // and ZvezdaApplication.gaid pass through md5, so only their hex digests
                     // appear in the URL; versionName "2.1" with version code 40 gives appv
                     // "2.1.40".
                     String url_addr = "https://tns-counter.ru/e/ec01" +
                             "&cid=zvezda_tv"
                             + "&typ=2"
                             + "&tms=zvezda_tv"
                             + "&dvn=" + URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8")
                             + "&dvm=" + URLEncoder.encode(device_name, "utf-8")
                             + "&idc=166&ver=0&uidc=2&uidt=3"
                             + "&uid=" + md5(Garbage.deviceId)
                             + "&appn=" + "ru.pelvitra.zvezdatv"
                             + "&appv=" + URLEncoder.encode(versionName + "." + String.valueOf(p.versionCode), "utf-8")
                             + "&os=" + URLEncoder.encode("android " + android.os.Build.VERSION.RELEASE, "utf-8")
                             + "&dvid=3&dvi=3&dvt=" + md5(ZvezdaApplication.gaid)
                             + "&idlc=" + URLEncoder.encode(idlc, "utf-8")
                             + "&type=" + String.valueOf(type)
                             + "&fts=" + String.valueOf(timestamp);

                     // urlc is a path prefixed with the site origin before encoding, so "/news/1"
                     // becomes the site address followed by "/news/1".
                     if (urlc.length() > 0) {
                         url_addr = url_addr + "&urlc=" + URLEncoder.encode("https://tvchannel.example" + urlc, "utf-8");
                     }
                     if (media.length() > 0) {
                         url_addr = url_addr + "&media=" + URLEncoder.encode(media, "utf-8");
                     }
                     // The hid value is hashed before sending, like the other identifiers.
                     if (hid.length() > 0) {
                         url_addr = url_addr + "&hid=" + md5(hid);
                     }
                     // A view of 0 is sent; -1 leaves the field out.
                     if (view >= 0) {
                         url_addr = url_addr + "&view=" + String.valueOf(view);
                     }

                     URL url = new URL(url_addr);
                     // посылаем пока только cookie guid с предыдущего запроса
                     Log.e("TNSCALL", url.toString());

                         // The application's cookie store is searched for a cookie named guid.
                         List<HttpCookie> cookies_copy = ZvezdaApplication.get().manager.getCookieStore().getCookies();
                         boolean has_guid = false;
                         for (int i = 0; i < cookies_copy.size(); i++) {
                             if (cookies_copy.get(i).getName().equals("guid")) {
                                 has_guid = true;
                                 break;
                             }
                         }
                         // When the store has no guid but User kept one from an earlier run, the
                         // cookie is recreated for the counter host with path "/" and version 0
                         // and added under that host.
                         if (!has_guid && !User.cookie_guid.equals("")) {
                             HttpCookie copy_guid = new HttpCookie("guid", User.cookie_guid);
                             copy_guid.setPath("/");
                             copy_guid.setVersion(0);
                             copy_guid.setDomain("www.tns-counter.ru");
                             ZvezdaApplication.get().manager.getCookieStore().add(new URI("http://www.tns-counter.ru"), copy_guid);
                         }

                         // Any guid already present gets its domain pinned to the counter host.
                         for (int i = 0; i < cookies_copy.size(); i++) {
                             if (cookies_copy.get(i).getName().equals("guid")) {
                                 cookies_copy.get(i).setDomain("www.tns-counter.ru");
                             }
                         }


                     // connect() opens the exchange; getInputStream throws IOException for HTTP
                     // error statuses, which jumps to the outer catch and skips the guid update
                     // below.
                     HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                     connection.setRequestMethod("GET");
                     connection.connect();

                     // try-with-resources closes the reader, and the finally block disconnects
                     // even when reading fails.
                     try (BufferedReader in = new BufferedReader(
                             new InputStreamReader(
                                     connection.getInputStream()))) {
                         String inputLine;
                         StringBuilder response = new StringBuilder();

                         // The body is read to the end and kept only in this local builder.
                         while ((inputLine = in.readLine()) != null) {
                             response.append(inputLine).append("\n");
                         }
                     } finally {
                         connection.disconnect();
                     }

                     // извлекаем актуальное значение cookie guid и сохраняем для будущих запросов
                         for (int i = 0; i < ZvezdaApplication.get().manager.getCookieStore().getCookies().size(); i++) {
                             if (ZvezdaApplication.get().manager.getCookieStore().getCookies().get(i).getName().equals("guid")) {
                                   User.cookie_guid = ZvezdaApplication.get().manager.getCookieStore().getCookies().get(i).getValue();
                                 User.saveUser(context);
                             }
                         }


                 } catch (PackageManager.NameNotFoundException e) {
                     e.printStackTrace();
                 } catch (MalformedURLException e) {
                     e.printStackTrace();
                 } catch (IOException e) {
                     e.printStackTrace();
                 } catch (URISyntaxException e) {
                     e.printStackTrace();
                 }
             }
         }).start();
    }

    /**
     * Sends the same kind of hit as tnsCall, but with idlc and type fixed and hid as the only
     * optional field; no timestamp, media, urlc or view is sent. Like tnsCall it runs on a new
     * thread, returns nothing and only prints failures.
     */
    public void tnsCallAudit(String hid){
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Empty fallback keeps appv buildable when the name lookup fails.
                    String versionName = "";
                    try {
                        versionName =
                                context.getPackageManager()
                                        .getPackageInfo(context.getPackageName(), 0)
                                        .versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // If this second lookup throws, the outer catch stops the hit before any
                    // request.
                    PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName()
                            , 0);
                    String device_name = android.os.Build.MODEL;

                    // Same fixed fields and hashed identifiers as tnsCall, with the constant idlc
                    // and type values instead of parameters.
                    String url_addr = "https://tns-counter.ru/e/ec01" +
                            "&cid=zvezda_tv"
                            + "&typ=2"
                            + "&tms=zvezda_tv"
                            + "&dvn=" + URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8")
                            + "&dvm=" + URLEncoder.encode(device_name, "utf-8")
                            + "&idc=166&ver=0&uidc=2&uidt=3"
                            + "&uid=" + md5(Garbage.deviceId)
                            + "&appn=" + "ru.pelvitra.zvezdatv"
                            + "&appv=" + URLEncoder.encode(versionName + "." + String.valueOf(p.versionCode), "utf-8")
                            + "&os=" + URLEncoder.encode("android " + android.os.Build.VERSION.RELEASE, "utf-8")
                            + "&dvid=3&dvi=3&dvt=" + md5(ZvezdaApplication.gaid)
                            + "&idlc=" + URLEncoder.encode("zvezda_tv", "utf-8")
                            + "&type=" + String.valueOf(4);

                    // An empty hid leaves the field out; otherwise its md5 digest is sent.
                    if (hid.length() > 0) {
                        url_addr = url_addr + "&hid=" + md5(hid);
                    }
                    URL url = new URL(url_addr);
                    // посылаем пока только cookie guid с предыдущего запроса
                    Log.e("TNSCALL", url.toString());

                    // Searches the shared cookie store for a guid cookie before the request.
                    List<HttpCookie> cookies_copy = ZvezdaApplication.get().manager.getCookieStore().getCookies();
                    boolean has_guid = false;
                    for (int i = 0; i < cookies_copy.size(); i++) {
                        if (cookies_copy.get(i).getName().equals("guid")) {
                            has_guid = true;
                            break;
                        }
                    }
                    // Restores the guid saved in User into the store when the store has none.
                    if (!has_guid && !User.cookie_guid.equals("")) {
                        HttpCookie copy_guid = new HttpCookie("guid", User.cookie_guid);
                        copy_guid.setPath("/");
                        copy_guid.setVersion(0);
                        copy_guid.setDomain("www.tns-counter.ru");
                        ZvezdaApplication.get().manager.getCookieStore().add(new URI("http://www.tns-counter.ru"), copy_guid);
                    }

                    // Pins the domain of any existing guid cookie to the counter host.
                    for (int i = 0; i < cookies_copy.size(); i++) {
                        if (cookies_copy.get(i).getName().equals("guid")) {
                            cookies_copy.get(i).setDomain("www.tns-counter.ru");
                        }
                    }


                    // An HTTP error status makes getInputStream throw, and the guid copy below is
                    // skipped.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    // The reader is closed and the connection disconnected whether reading
                    // succeeds or fails.
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()))) {
                        String inputLine;
                        StringBuilder response = new StringBuilder();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine).append("\n");
                        }
                    } finally {
                        connection.disconnect();
                    }

                    // извлекаем актуальное значение cookie guid и сохраняем для будущих запросов
                    for (int i = 0; i < ZvezdaApplication.get().manager.getCookieStore().getCookies().size(); i++) {
                        if (ZvezdaApplication.get().manager.getCookieStore().getCookies().get(i).getName().equals("guid")) {
                            User.cookie_guid = ZvezdaApplication.get().manager.getCookieStore().getCookies().get(i).getValue();
                            User.saveUser(context);
                        }
                    }


                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns a newly generated random UUID string and logs it, so two calls give two different
     * values.
     */
    public String deviceId () {

      TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        String device_id = UUID.randomUUID().toString();

        Log.w("DEVICE UUID", device_id);

        return device_id;
    }

    /**
     * Returns the lowercase hex MD5 digest of the string's default-charset bytes, or "" if MD5 is
     * unavailable. string must not be null.
     */
    public String md5(String string){
        java.security.MessageDigest md = null;
        try {
            md = java.security.MessageDigest.getInstance("MD5");
            md.update(string.getBytes());

            byte[] byteData = md.digest();

            //convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // & 0xff turns the signed byte into 0..255: -16 becomes 240, which is "f0".
                int hh = (byteData[i] & 0xff);
                String h = Integer.toHexString(hh);
                // Pads single digits: byte 10 gives "a", which becomes "0a", so every byte
                // contributes exactly two characters.
                while (h.length() < 2){
                    h = "0" + h;
                }
                sb.append(h);
            }
            // 16 digest bytes give 32 hex characters.
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }





}
