/*
 * Plays a channel's live stream in a VideoView, optionally preceded by an IMA preroll ad, with a
 * bottom bar showing the current programme and how far it has run. onResume fetches the stream
 * description and the programme guide; non-premium users go through playAds, which ends in
 * playLive on completion or error, while premium users go straight to playLive. Once live content
 * is prepared, a once-a-second runnable on mHandler refreshes the programme, moves the progress
 * bar and thumb, and sends a heartbeat every 30 ticks. The playingAds flag tells the player, key
 * and progress-provider callbacks whether the ad or the live phase is active. The is_plus intent
 * extra selects the channel's endpoints and measurement labels.
 */
package ru.pelvitra.zvezdatv.tv;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.common.ZvezdaApplication;

public class LiveActivity extends ZvezdaActivity {
    /**
     * Views from activity_live, assigned in onCreate with findViewById; progress_current and thumb
     * have their layout params rewritten on every progress tick.
     */
    VideoView liveView;
    TextView current_title;
    RelativeLayout bottom_osd;
    ImageView pause_play;
    LinearLayout go_back;
    FrameLayout bar_container;
    View progress_current;
    View thumb;
    TextView currentPosition;
    /**
     * Pending auto-hide task for the bottom bar; startTimer replaces it and hideOSD cancels it.
     */
    private Runnable osdTimer;

    /**
     * Stays null until playAds runs, which is why onDestroy and the completion listener check it
     * before use.
     */
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private MediaSession mSession;


    private ImaSdkFactory mSdkFactory;
    /**
     * Set from broadcast_url in the live reply; playLive parses it, so it must be set before
     * playLive runs.
     */
    private String liveUrl;
    private String apiKey;
    /**
     * Ad tag URL taken from broadcast_preroll and handed to requestAds.
     */
    private String preroll = "";


    private int current_position = 0;

    /**
     * Programme guide, cleared and refilled on every resume; updateCurrent picks the running entry
     * from it.
     */
    ArrayList<ArchiveItem> epg;
    private ArchiveItem current_prog = null;
    /**
     * Starts true so that, until playLive clears it, onPrepared skips heartbeats and the progress
     * loop, and a player error is treated as an ad failure.
     */
    private boolean playingAds = true;
    /**
     * Counts progress ticks during live playback; at one tick per second, a type-2 heartbeat goes
     * out about every 30 seconds, and the counter is reset to 30.
     */
    int heartbeat_countdown = 30;
    Handler mHandler = new Handler();
    /**
     * Reschedules itself before doing any work, so the loop keeps going every second until onPause
     * removes it.
     */
    Runnable progress = new Runnable() {
        @Override
        public void run() {
            updateCurrent();
            mHandler.postDelayed(progress, 1000);

            if (current_prog != null) {
                float dp = getResources().getDisplayMetrics().density;
                // Example: a 60-minute programme spans 3,600,000 ms; 15 minutes in, played is
                // 900,000, and with an 800 px bar position is 800 * 900000 / 3600000 = 200 px; the
                // product is computed in long, so wide bars and long programmes do not overflow
                // int.
                long duration = (current_prog.timestampEnd - current_prog.timestampStart);
                long played = (Calendar.getInstance().getTimeInMillis() - current_prog.timestampStart);
                int position = (int) (bar_container.getWidth() * played / duration);

                FrameLayout.LayoutParams progress_params = (FrameLayout.LayoutParams) progress_current.getLayoutParams();
                progress_params.width = position;
                progress_current.setLayoutParams(progress_params);

                RelativeLayout.LayoutParams thumb_params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
                // Centres the thumb on position, shifted right by 20 dp and 7 dp below the bar;
                // with density 2 and a 30 px thumb, the left margin is 200 - 15 + 40 = 225 px.
                thumb_params.setMargins((int) (position - thumb.getWidth() / 2 + 20 * dp), 0, 0, (int) (-7 * dp));
                thumb.setLayoutParams(thumb_params);

                currentPosition.setText(Garbage.milliSecondsToTimer(played));

                // Heartbeats count only live time, not ad time.
                if (!playingAds) {
                    heartbeat_countdown--;
                    if (heartbeat_countdown == 0) {
                        tnsEventCall(2);
                        heartbeat_countdown = 30;
                    }
                }
            }
        }
    };
    private boolean isPlus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        liveView = (VideoView) findViewById(R.id.liveView);
        // Passing null removes the library's own controls, leaving bottom_osd as the only playback
        // UI.
        liveView.setVideoControls(null);
        current_title = (TextView) findViewById(R.id.current_title);
        bottom_osd = (RelativeLayout) findViewById(R.id.bottom_osd);
        pause_play = (ImageView) findViewById(R.id.pause_play);
        go_back = (LinearLayout) findViewById(R.id.go_back);
        bar_container = (FrameLayout) findViewById(R.id.bar_container);
        progress_current = findViewById(R.id.progress_current);
        thumb = findViewById(R.id.thumb);
        currentPosition = (TextView) findViewById(R.id.current_position);

        current_title.setTypeface(Garbage.fontSemibold);

        // Read once here; it selects the live and guide endpoints, the measurement labels and the
        // extra carried by the session's return intent.
        isPlus = getIntent().getBooleanExtra("is_plus", false);

        // Fires for both the ad and the live stream; only in the live phase does it hide the
        // spinner, send the type-1 start heartbeat, set the title, activate the session once and
        // start the progress loop.
        liveView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                liveView.start();
                if (!playingAds) {
                    tnsEventCall(1);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    updateCurrent();
                    if (!mSession.isActive()) {
                        mSession.setActive(true);

                        // Reopens this activity with the same is_plus value, so returning from the
                        // system media UI shows the same channel.
                        Intent returnIntent = new Intent(getApplicationContext(), LiveActivity.class);
                        returnIntent.putExtra("is_plus", isPlus);
                        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99,
                                returnIntent, PendingIntent.FLAG_IMMUTABLE);
                        mSession.setSessionActivity(pi);
                    }
                    mHandler.postDelayed(progress, 1000);
                }

            }
        });

        // Signals to the ads loader that content has ended; in the premium path no loader exists,
        // so nothing is sent.
        liveView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                if (mAdsLoader != null) {
                    mAdsLoader.contentComplete();
                }
            }
        });
        // In the ad phase a player error ends the ad measurement and falls back to the live
        // stream; in the live phase it sends the type-0 stop heartbeat. Returning false reports
        // the error as not handled to the library.
        liveView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                if (playingAds) {
                    tnsEventCallAds(0);
                    playLive();
                } else {
                    tnsEventCall(0);
                }
                Log.e("ERROR", "player error");
                return false;
            }
        });


        epg = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        // Dims the button to half opacity when it loses focus, so D-pad focus stays visible.
        go_back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    view.setAlpha(1);
                } else {
                    view.setAlpha((float) 0.5);
                }
            }
        });

        pause_play.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    view.setAlpha(1);
                } else {
                    view.setAlpha((float) 0.5);
                }
            }
        });

        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Restarting the auto-hide timer first keeps the bar on screen for 5 s after the press;
        // the new icon shows the action the next press will take.
        pause_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimer();
                if (liveView.isPlaying()) {
                    liveView.pause();
                    pause_play.setImageDrawable(getResources().getDrawable(R.drawable.play));
                } else {
                    liveView.start();
                    pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                }
            }
        });

        // Set up with an empty callback and activated only once live content is prepared, in
        // onPrepared.
        mSession = new MediaSession(this, "ЗВЕЗДА");
        mSession.setCallback(new MediaSession.Callback() {
        });
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);


    }

    @Override
    public void onDestroy() {
        // Either ads object may be null when the preroll was skipped or never loaded.
        if (mAdsManager != null)
            mAdsManager.destroy();
        if (mAdsLoader != null)
            mAdsLoader.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Sends the type-0 stop heartbeat only when something was actually playing, so pausing an
        // already paused stream sends nothing.
        if (liveView.isPlaying()) {
            liveView.pause();

            tnsEventCall(0);
        }
        // Stops the progress loop; onPrepared starts it again after the next live prepare.
        mHandler.removeCallbacks(progress);
        // Publishes now-playing metadata for the session, with the current programme title when
        // the guide has one and empty strings otherwise.
        if (current_prog != null) {
            current_title.setText(current_prog.title);
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, current_prog.title);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, String.valueOf(Garbage.resourceToUri(this, R.drawable.app_icon)));
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, current_prog.title);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.splash));
            mSession.setMetadata(metadataBuilder.build());
        } else {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, String.valueOf(Garbage.resourceToUri(this, R.drawable.app_icon)));
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.splash));
            mSession.setMetadata(metadataBuilder.build());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the application's current one each time it comes to the
        // front.
        ZvezdaApplication.current_activity = this;

        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        // Reads broadcast_url and broadcast_preroll from the result object; non-premium users get
        // the preroll first. If either key is missing, the JSONException is only printed, nothing
        // starts, and the spinner shown below stays visible.
        DisposableSingleObserver<JSONObject> live = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject jResult = response.getJSONObject("result");

                    Log.e("LIVE", jResult.toString());
                    liveUrl = jResult.getString("broadcast_url");
                    preroll = jResult.getString("broadcast_preroll");
                    if (!User.smarttv_active_premium)
                        playAds();
                    else {
                        playLive();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };
        // Cleared before the refetch so that resuming does not append a second copy of the guide.
        epg.clear();
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        if (isPlus) {
            api.getLivePlus().subscribeOn(Schedulers.io()).subscribe(live);
        } else {
            api.getLive().subscribeOn(Schedulers.io()).subscribe(live);
        }
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // Builds one ArchiveItem per array entry, then calls updateCurrent so the title appears
        // without waiting for the progress loop. A JSON or parse error stops the loop but keeps
        // the items added before it.
        DisposableSingleObserver<JSONObject> epg_single = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jResult = response.getJSONArray("result");

                    for (int i = 0; i < jResult.length(); i++) {
                        epg.add(new ArchiveItem(jResult.getJSONObject(i)));
                    }
                    updateCurrent();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };

        if (isPlus) {
            api.getEpgPlus().subscribeOn(Schedulers.io()).subscribe(epg_single);
        } else {
            api.getEpg().subscribeOn(Schedulers.io()).subscribe(epg_single);
        }
        long currentDate = Calendar.getInstance().getTimeInMillis();
    }

    private void requestAds(String requestAds) {
        // Adds a pr parameter unless the tag already has one; its value is the current time in
        // seconds plus a random offset below 214748364, e.g. 1,000 s plus 5,000 gives pr=6000.
        if (!requestAds.contains("&pr=") && !requestAds.contains("?pr="))
            requestAds += "&pr="+String.valueOf((long) ((Calendar.getInstance().getTimeInMillis()/1000) + Math.floor(Math.random() * 214748364)));

        Log.e("ADS", "URL "+requestAds);
        mSdkFactory.createAdsRequest();

        // Create an ad request with our ad tag.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(requestAds);

        Log.e("ADS", "URL "+request.getAdTagUrl());
        // Reports content time to the SDK only in the live phase and once the duration is known;
        // otherwise it reports not ready.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (playingAds || liveView==null || liveView.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(liveView.getCurrentPosition(),
                        liveView.getDuration());
            }
        });
        Log.e("ADS", "request "+request.toString());
        Log.e("ADS", "request.getAdsResponse " + request.getAdsResponse());
        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    private void playAds() {
        // Hides the bar and sets the ad phase before loading, so key presses do not bring the bar
        // back over the ad.
        hideOSD();
        playingAds = true;

        // Create an AdsLoader.
        mSdkFactory = ImaSdkFactory.getInstance();
        final ImaSdkSettings settings = mSdkFactory.createImaSdkSettings();
        settings.setLanguage("ru");
        // Create the container for the ad.
        AdDisplayContainer container = mSdkFactory.createAdDisplayContainer();
        // The ad is rendered in the same VideoView that later shows the live stream.
        container.setAdContainer(liveView);
        mAdsLoader = mSdkFactory.createAdsLoader(this, settings, container);
        mAdsLoader.getSettings().setDebugMode(true);

        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent event) {
                // Log the error and fall back to the live stream.
                Log.e("ADS", "load error: " + event.getError().getMessage());
                Log.e("ADS", "load error: " + event.getError().getErrorCode());
                Log.e("ADS", "load error: " + String.valueOf(event.getError().getErrorCodeNumber()));
                Log.e("ADS", "load error: " + event.getError().getErrorType());
                Log.e("ADS", "load error: " + event.getError().getMessage());
                playLive();

            }
        });


        // Runs once the ad tag has been answered; mAdsManager.init below leads to the LOADED event
        // that starts playback.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
                // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                // events for ad playback and errors.
                mAdsManager = event.getAdsManager();

                // Attach event and error event listeners.
                mAdsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent event) {
                        Log.e("ADS", "user agent: "+ System.getProperty("http.agent"));
                        Log.e("ADS", "play error: " + event.getError().getMessage());
                        Log.e("ADS", "play error: " + event.getError().getErrorCode());
                        Log.e("ADS", "play error: " + String.valueOf(event.getError().getErrorCodeNumber()));
                        Log.e("ADS", "play error: " + event.getError().getErrorType());
                        playLive();
                    }
                });
                mAdsManager.addAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent event) {
                        // LOADED hides the spinner, sends the type-1 ad-start measurement and
                        // starts the ad; adStarted records that the start was sent.
                        if (event.getType() == AdEvent.AdEventType.LOADED) {
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            tnsEventCallAds(1);
                            mAdsManager.start();
                            adStarted = true;
                        }
                        // The ad-stop measurement goes out only if a start was sent before; the
                        // live stream starts in either case.
                        if (event.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                            // When the ad completes, play the live stream.
                            if (adStarted) {
                                tnsEventCallAds(0);
                                adStarted = false;
                            }
                            playLive();
                        }
                    }
                });
                mAdsManager.init();
            }
        });

        requestAds(preroll);
    }

    /**
     * Pairs ad-start and ad-stop measurements: set on LOADED, cleared when ALL_ADS_COMPLETED sends
     * the stop.
     */
    private boolean adStarted = false;

    /**
     * Reached from ad completion, ad errors, a player error during an ad, or directly for premium
     * users; clearing playingAds before setMedia makes the following onPrepared take the live
     * branch.
     */
    private void playLive() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        playingAds = false;
        showOSD();

        // Needs liveUrl from the live reply; a null value makes Uri.parse throw.
        liveView.setMedia(Uri.parse(liveUrl));
        Log.e("PLAY", liveUrl);
        liveView.start();
    }

    /**
     * Takes the running entry's index from Garbage.currentEPGPosition and rewrites the title only
     * when the entry's uid changes, so the per-second call usually changes nothing.
     */
    private void updateCurrent() {
        if (epg != null && epg.size() > 0) {
            int c = Garbage.currentEPGPosition(epg);
            if (current_prog == null || !current_prog.uid.equals(epg.get(c).uid)) {
                current_prog = epg.get(c);
                current_title.setText(current_prog.title);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("key down", String.valueOf(keyCode)+", back code = "+String.valueOf(KeyEvent.KEYCODE_BACK)+"; current focus "+getCurrentFocus());
        // BACK with the bar visible hides it and consumes the key; with the bar hidden it
        // deactivates the session and passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bottom_osd.getVisibility() == View.VISIBLE) {
                hideOSD();
                return true;
            } else {
                mSession.setActive(false);
            }
        } else
            if (!playingAds)
                showOSD();

        return super.onKeyDown(keyCode, event);
    }

    public void hideOSD() {
        // Cancelling the timer keeps an older pending hide from running after the bar is shown
        // again.
        mHandler.removeCallbacks(osdTimer);
        // INVISIBLE keeps the bar's layout space, so showing it again causes no relayout jump.
        bottom_osd.setVisibility(View.INVISIBLE);
    }

    void showOSD() {
        Calendar calendar = Calendar.getInstance();

        bottom_osd.setVisibility(View.VISIBLE);
        // Focus moves to the play/pause button, so the next centre press toggles playback.
        pause_play.requestFocus();
        startTimer();
    }

    public void startTimer() {
        // Removing the previous task first leaves at most one pending hide, so the bar always
        // closes 5 s after the latest call.
        mHandler.removeCallbacks(osdTimer);
        osdTimer = new Runnable() {
            @Override
            public void run() {
                hideOSD();
            }
        };
        mHandler.postDelayed(osdTimer, 5 * 1000);
    }

    /**
     * Sends a live-phase measurement with the channel name, the current time in seconds, the
     * user's email when logged in (otherwise empty), the stream and schedule paths, and the given
     * code; this class sends 1 on live prepare, 2 every 30 ticks, and 0 on pause or player error.
     */
    private void tnsEventCall(int heartbeat) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        String mail = "";
        if (User.logged_in) {
            mail = User.email;
        }
        api.tnsCall(isPlus?"Звезда Плюс ТВ":"Звезда ТВ",
                (int) (Calendar.getInstance().getTimeInMillis()/1000),
                mail,
                isPlus?"/livestream-plus":"/livestream",
                isPlus?"/sp/zvezda-plus/":"/schedule/",
                1,
                heartbeat);
    }

    /**
     * The ad-phase counterpart: the time is 0 and the stream path is prefixed with adv_; this
     * class sends 1 when an ad loads and 0 when the ads end or the player fails during an ad.
     */
    private void tnsEventCallAds(int heartbeat) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        String mail = "";
        if (User.logged_in) {
            mail = User.email;
        }
        api.tnsCall(isPlus?"Звезда Плюс ТВ":"Звезда ТВ", 0,
                mail,
                isPlus?"adv_/livestream-plus":"adv_/livestream",
                isPlus?"/sp/zvezda-plus/":"/schedule/",
                1,
                heartbeat);
    }
}
