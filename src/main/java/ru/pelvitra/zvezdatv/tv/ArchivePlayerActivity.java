/*
 * Plays one archive video item in a TV activity with its own on-screen bar, and moves on to the
 * next item of a paged list or to a chosen related item. onCreate reads the item from intent
 * extras, wires the focus and key handlers, sets the media and, when request_url is not empty,
 * starts uploadArrayMore to page the item list into episodes. Once the player is prepared,
 * onPrepared seeks to the saved second, activates the MediaSession and starts the once-a-second
 * progress tick, which moves the bar, saves history and sends event calls through ApiZvezdatv.
 * Starting playback goes through playAds or playAdsPause when an ad tag is set and
 * User.smarttv_active_premium is false, and both reach playVideo when the IMA ads finish or fail.
 * Every delayed task is posted on the single mHandler, and onPause removes the progress and status
 * ticks.
 */
package ru.pelvitra.zvezdatv.tv;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.common.ZvezdaApplication;
import ru.pelvitra.zvezdatv.tv.DataAdapters.SeeAlsoAdapter;

/**
 * onResume stores this instance in ZvezdaApplication.current_activity; all player, OSD, ad and
 * list state lives in the fields below and is changed only from the callbacks of this class.
 */
public class ArchivePlayerActivity extends ZvezdaActivity {

    /**
     * ExoMedia player; onCreate passes null to setVideoControls, so the views below are the only
     * controls.
     */
    VideoView liveView;
    /**
     * Dot on the progress bar. Its leftMargin is the seek state: setNewCurrent moves it while a
     * key is held, and seekNewPosition reads it back to compute the seek time.
     */
    View thumb;
    /**
     * Filled part of the bar; updateCurrent sets its width in proportion to position over
     * duration.
     */
    View progress_current;
    /**
     * Focusable bar whose width is the full scale for every pixel-to-time conversion in
     * updateCurrent, setNewCurrent and seekNewPosition.
     */
    public FrameLayout bar_container;
    public LinearLayout go_back;
    TextView current_title;
    TextView current_parent_title;
    TextView current_position;
    RelativeLayout bottom_osd;
    ImageView to_next;
    ImageView pause_play;

    TextView archiveTitle;
    TextView archiveGenre;
    TextView archiveMovieGenre;
    TextView archiveDescription;
    TextView archiveAgeRating;

    View topGradient;
    LinearLayout cardInfo;
    RecyclerView seeAlsoRecycler;
    SeeAlsoAdapter relatedAdapter;
    LinearLayout seeAlsoLayout;

    /**
     * True while a page request from uploadArrayMore is in flight; startNext checks it so it does
     * not request a page twice.
     */
    boolean isUploading = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    Handler mHandler = new Handler();
    /**
     * Runs once a second from onPrepared, or from onResume after prepared playback, and reposts
     * itself. Each start replaces any pending tick, and onPause removes it. History is
     * saved every 10 ticks and event type 2 is sent every 30 ticks. The countdowns are reset only
     * when they reach exactly zero.
     */
    Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Skipped inside updateCurrent while a bar key is held, so the thumb moved by
            // setNewCurrent is not overwritten.
            updateCurrent();
            // Both countdowns are fields that are not reset when startNext or startRelated
            // switches items, so the first save or event 2 after a switch can come sooner than 10
            // or 30 ticks.
            history_countdown--;
            heartbeat_countdown--;
            if (history_countdown == 0) {
                history_countdown = 10;
                saveHistory();
            }
            if (heartbeat_countdown == 0) {
                tnsEventCall(2);
                heartbeat_countdown = 30;
            }
            mHandler.postDelayed(progress, 1000);
        }
    };

    /**
     * Holds the pending hide task so that startTimer, stopTimer and hideOSD can cancel it;
     * startTimer replaces it each time.
     */
    private Runnable osdTimer;

    /**
     * Retry task from uploadMore: it reposts itself every 50 ms until the recycler has a view
     * holder at relatedAdapter.current_position.
     */
    private Runnable regainFocus;

    /**
     * Set by the first setNewCurrent of a seek so event 0 is sent once per seek; rewindFinished
     * clears it 500 ms after the last seekNewPosition and sends event 1.
     */
    boolean isWinding = false;
    Runnable rewindFinished = new Runnable() {
        @Override
        public void run() {
            isWinding = false;
            tnsEventCall(1);
        }
    };

    /**
     * Posted from playVideo only for live-stream items whose status is known and not 2;
     * checkBroadcastStatus closes the activity when the server reports 2, and onPause removes this
     * task.
     */
    Runnable checkStatus = new Runnable() { //an ugly way to implement broadcast status check
        @Override
        public void run() {
            checkBroadcastStatus();
            mHandler.postDelayed(checkStatus,30000);
        }
    };

    private String item_key = "";
    private String request = "";
    private String parent_object = "";
    private boolean keydown = false;
    private String uid = "";
    private String item_title = "";
    private String item_video = "";
    private String item_url = "";
    private String item_icon = "";
    /**
     * Start position in seconds; every seekTo multiplies it by 1000. Taken from the "position"
     * extra, and from history_time when another item is started.
     */
    private long cur_pos = 0;
    private String item_parent_title = "";

    private String request_url = "";
    /**
     * Index of the playing item in episodes; -1, the default when the extra is missing, makes
     * startNext do nothing.
     */
    private int array_position = -1;
    /**
     * Total item count from "options.count" of the last loaded page.
     */
    private int maxLength = -1;
    /**
     * Last requested page, starting at 1; the prefetch checks take 20 items per page.
     */
    private int page = 1;
    private String item_uid = "";
    /**
     * Stays -1 unless request_url contains "news/live-stream", in which case onCreate reads it
     * from the item_status extra.
     */
    private int status = -1;

    int history_countdown = 10;
    int heartbeat_countdown = 30; //seconds interval for additional TNS usage data

    private MediaSession mSession;
    /**
     * Snapshot of the session state taken in onPause and read by onResume.
     */
    private boolean sessionWasActive = false;

    /**
     * Ad tag URLs; an empty string means no ad. takeItemData refreshes both when the item changes.
     */
    private String preroll = "";
    private String pauseroll = "";

    /**
     * Starts true, so onKeyDown and onKeyUp ignore keys until playVideo first runs; requestAds'
     * progress provider also reports not ready while it is set.
     */
    private boolean playingAds = true;
    /**
     * Set only by preroll playback, so ALL_ADS_COMPLETED sends ads event 0 only when LOADED has
     * already sent event 1.
     */
    private boolean adStarted = false;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private ImaSdkFactory mSdkFactory;

    /**
     * Shared with SeeAlsoAdapter: loadNewRelated clears and refills it, and uploadMore appends to
     * it.
     */
    ArrayList<ArchiveItem> related;
    /**
     * Grows by one server page per uploadArrayMore success; startNext indexes into it with
     * array_position.
     */
    private ArrayList<ArchiveItem> episodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_player);
        liveView = (VideoView) findViewById(R.id.liveView);
        liveView.setVideoControls(null);
        thumb = findViewById(R.id.thumb);
        progress_current = findViewById(R.id.progress_current);
        bar_container = (FrameLayout) findViewById(R.id.bar_container);
        go_back = (LinearLayout) findViewById(R.id.go_back);
        current_title = (TextView) findViewById(R.id.current_title);
        current_parent_title = (TextView) findViewById(R.id.current_parent_title);
        current_position = (TextView) findViewById(R.id.current_position);
        bottom_osd = (RelativeLayout) findViewById(R.id.bottom_osd);
        to_next = (ImageView) findViewById(R.id.to_next);
        pause_play = (ImageView) findViewById(R.id.pause_play);
        archiveTitle = (TextView) findViewById(R.id.archiveTitle);
        archiveGenre = (TextView) findViewById(R.id.archiveGenre);
        archiveMovieGenre = (TextView) findViewById(R.id.archiveMovieGenre);
        archiveDescription = (TextView) findViewById(R.id.archiveDescription);
        archiveAgeRating = (TextView) findViewById(R.id.archiveAgeRating);
        topGradient = findViewById(R.id.top_gradient);
        cardInfo = (LinearLayout) findViewById(R.id.cardInfo);
        seeAlsoRecycler = (RecyclerView) findViewById(R.id.seeAlsoRecycler);
        seeAlsoLayout = (LinearLayout) findViewById(R.id.seeAlsoRecyclerLayout);

        // The callback is empty; with these flags the session takes media buttons, and onPrepared
        // and onPause decide when it is active.
        mSession = new MediaSession(this, "ЗВЕЗДА");
        mSession.setCallback(new MediaSession.Callback() {});

        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // All item data comes from intent extras; onPause writes "position" back into this same
        // intent.
        item_title = getIntent().getStringExtra("item_title");

        request_url = getIntent().getStringExtra("request_url");
        array_position = getIntent().getIntExtra("array_position",-1);

        item_parent_title = getIntent().getStringExtra("item_parent_title");
        uid = getIntent().getStringExtra("item_uid");
        item_video =getIntent().getStringExtra("item_video");
        item_url = getIntent().getStringExtra("item_url");
        preroll = getIntent().getStringExtra("item_preroll");
        pauseroll = getIntent().getStringExtra("item_pauseroll");
        item_icon = getIntent().getStringExtra("item_icon");
        // In seconds: onPause stores the current player position divided by 1000 here, so an
        // activity started from the session PendingIntent resumes there.
        cur_pos = getIntent().getLongExtra("position", 0);

        Log.e("SINGLEBS", "url = " + request_url);
        // The status polling in playVideo needs status >= 0, so it can run only for live-stream
        // requests.
        if (request_url.contains("news/live-stream")) {
            status = getIntent().getIntExtra("item_status", -1);
            Log.e("SINGLEBS", "status = " + String.valueOf(status));
        }

        episodes = new ArrayList<>();

        //InitRecycler
        LinearLayoutManager lm2 = new LinearLayoutManager(this);
        lm2.setOrientation(LinearLayoutManager.HORIZONTAL);
        seeAlsoRecycler.setLayoutManager(lm2);

        related = new ArrayList<>();
        // The adapter gets the recycler so it can work with its own views; related is filled later
        // by loadNewRelated.
        relatedAdapter = new SeeAlsoAdapter(this,related,seeAlsoRecycler);
        seeAlsoRecycler.setAdapter(relatedAdapter);

        liveView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Seconds to milliseconds: for cur_pos 95 this seeks to 95000 ms.
                liveView.seekTo((int) cur_pos * 1000);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Log.e("PLAYERBUG","ONPREPARED===================================");
                startTimer();
                // Posts the starting position at once instead of waiting for the first 10-tick
                // save.
                saveHistoryCurPos();
                pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));

                // Only while the session is inactive, which happens on the first prepare after
                // creation or after onPause when the session had not been active; a next or
                // related item that is prepared later skips the metadata and event 1.
                if (!mSession.isActive()) {
                    mSession.setActive(true);
                    Intent sessionIntent = getIntent();
                    // Request code 99 with the launching intent lets the system reopen this
                    // activity with the same extras.
                    PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getActivity(getApplicationContext(), 99, sessionIntent,PendingIntent.FLAG_IMMUTABLE);
                    mSession.setSessionActivity(mediaButtonReceiverPendingIntent);
                    // Glide loads item_icon into cover_place; the listener builds the session
                    // metadata from the same bitmap, and returning false from it still lets Glide
                    // set the image into the view.
                    Glide.with(ArchivePlayerActivity.this).asBitmap().load(item_icon).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Log.e("IMAGELOAD", "EXCEPTION");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            Log.e("IMAGELOAD", "CALLBACK");
                            MediaMetadata.Builder btm = new MediaMetadata.Builder();
                            btm.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, item_title);
                            btm.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,"");
                            // The display icon is the app icon resource turned into a URI by
                            // Garbage.resourceToUri, while the art is the loaded bitmap.
                            btm.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,String.valueOf(Garbage.resourceToUri(ArchivePlayerActivity.this,R.drawable.app_icon)));
                            btm.putString(MediaMetadata.METADATA_KEY_TITLE, item_title);
                            btm.putString(MediaMetadata.METADATA_KEY_ARTIST,"");
                            btm.putBitmap(MediaMetadata.METADATA_KEY_ART,resource);
                            mSession.setMetadata(btm.build());
                            return false;
                        }
                    }).into((ImageView) findViewById(R.id.cover_place));
                    tnsEventCall(1);
                }

                // Removing before posting keeps a single tick chain when the player prepares again
                // for another item.
                mHandler.removeCallbacks(progress);
                mHandler.postDelayed(progress, 1000);
            }
        });
        liveView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // History is saved before startNext because startNext replaces uid, so the final
                // position goes to the finished item.
                saveHistory();
                startNext();
                tnsEventCall(0);
            }
        });
        liveView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(ArchivePlayerActivity.this,"Ошибка воспроизведения",1).show();
                tnsEventCall(0);
                return false;
            }
        });

        final float scale = getResources().getDisplayMetrics().density;

        bar_container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundColor(getResources().getColor(R.color.bar_focused));
                } else {
                    // Losing focus clears keydown, so updateCurrent moves the bar again.
                    keydown = false;
                    v.setBackgroundColor(getResources().getColor(R.color.bar_grey));
                }
            }
        });

        bar_container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On key down, left or right only moves the thumb 10 s with setNewCurrent; the
                // seek happens once on key up. Holding right with auto-repeat gives several downs
                // of +10000 ms each, then one seek.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    Log.e("EVENT","keydown");
                    startTimer();
                    // Up goes to the related row when it is shown, otherwise to the back button.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (seeAlsoLayout.getVisibility() == View.VISIBLE)
                            seeAlsoRecycler.requestFocus();
                            else
                        go_back.requestFocus();
                        keydown = true;
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        pause_play.requestFocus();
                        keydown = true;
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        setNewCurrent(10000);
                        keydown = true;
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        setNewCurrent(-10000);
                        keydown = true;
                        return true;
                    }
                    // Other keys also set keydown but return false, so the activity's onKeyDown
                    // still gets them.
                    keydown = true;
                }
                if (event.getAction() == KeyEvent.ACTION_UP){
                    Log.e("EVENT","keyup");
                    startTimer();
                    keydown = false;
                    // Key up of left or right seeks to wherever the thumb ended and resumes
                    // playback.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        seekNewPosition();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        seekNewPosition();
                        return true;
                    }
                }
                return false;
            }
        });
        go_back.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Down from the back button goes to the related row when shown, otherwise to the
                // bar.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    startTimer();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (seeAlsoLayout.getVisibility() == View.VISIBLE)
                            seeAlsoRecycler.requestFocus();
                            else
                        bar_container.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        go_back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        to_next.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        pause_play.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setAlpha(1f);
                } else {
                    v.setAlpha(0.5f);
                }
            }
        });
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pause_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing shows the related row and stops the OSD hide timer, so the controls stay
                // up; event 3 is sent only from this button.
                if (liveView.isPlaying()) {
                    liveView.pause();
                    showRelated();
                    stopTimer();
                    pause_play.setImageDrawable(getResources().getDrawable(R.drawable.play));
                    tnsEventCall(3);
                }
                else {
                    // Resuming plays the pause ad first when a pauseroll is set and the user is
                    // not premium.
                    if (pauseroll != null && !pauseroll.equals("") && !User.smarttv_active_premium)
                        playAdsPause();
                    else
                        playVideo();
                    hideRelated();
                    startTimer();
                    pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                }
            }
        });
        to_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current position is saved before startNext replaces uid; when there is no
                // next item startNext returns and playback stays paused with the play icon.
                startTimer();
                liveView.pause();
                pause_play.setImageDrawable(getResources().getDrawable(R.drawable.play));
                saveHistory();

                startNext();
            }
        });
        pause_play.setNextFocusUpId(bar_container.getId());
        pause_play.setNextFocusRightId(to_next.getId());
        to_next.setNextFocusUpId(bar_container.getId());
        to_next.setNextFocusLeftId(pause_play.getId());
        // Preparing runs after this call, and onPrepared does the seeking and timers.
        liveView.setMedia(Uri.parse(item_video));
        Log.e("BROADCAST",item_video);
        current_title.setText(item_title);
        current_parent_title.setText(item_parent_title);


        // Places the thumb at the bar's left edge plus one density pixel, with a bottom margin of
        // -7 dp; at density 2 that is offset+2 px and -14 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        params.setMargins((int) ((Garbage.calculateLeftOffset(bar_container)+scale)),0,0,(int) (-7*scale));
        thumb.setLayoutParams(params);

        // The item list is paged in only when the caller passed a list request.
        if (!request_url.equals("")) {
            Log.e("UPLOADBUG", "from laucnh; page = " + String.valueOf(page));
            uploadArrayMore();
        }

    }

    /**
     * Appends one page of items to episodes and chains further pages until the playing index is
     * covered. Live-stream history requests load nothing; other history requests go through
     * getArrayByRequestFromRoot, all others through getArrayByRequest. After each page the check
     * page*20 - array_position < 20 decides on another page: for array_position 25, page 1 gives
     * -5 and page 2 gives 15, so both chain on, and page 3 gives 35 and stops, so 60 items are
     * loaded.
     */
    public void uploadArrayMore() { //upload entire archive or history list to later switch between items

        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        isUploading = true;
        if (request_url.contains("news/live-stream/history")) {
            return;
        }
        if (request_url.contains("history")) {
            DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(@NonNull JSONObject jsonObject) {

                    if (ArchivePlayerActivity.this == null) return;
                    isUploading = false;
                    try {
                        JSONArray ar = jsonObject.getJSONArray("result");
                        for (int i = 0; i < ar.length(); i++) {
                            episodes.add(new ArchiveItem(ar.getJSONObject(i)));
                        }
                        maxLength = jsonObject.getJSONObject("options").getInt("count");
                        if (page * 20 - array_position < 20) { //preload next page if few episodes left to start from bottom
                            page++;
                            uploadArrayMore();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    isUploading = false;
                }
            };
            // Both branches read "result" and "options.count" the same way; they differ only in
            // the API call.
            api.getArrayByRequestFromRoot(request_url, page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(obs);
        } else {
            DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(@NonNull JSONObject jsonObject) {

                    isUploading = false;
                    try {
                        JSONArray ar = jsonObject.getJSONArray("result");
                        for (int i = 0; i < ar.length(); i++) {
                            episodes.add(new ArchiveItem(ar.getJSONObject(i)));
                        }
                        maxLength = jsonObject.getJSONObject("options").getInt("count");
                        if (page * 20 - array_position < 20) { //preload next page if few episodes left to start from bottom
                            page++;
                            Log.e("UPLOADBUG", "from uploadMore; page = " + String.valueOf(page));
                            uploadArrayMore();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    isUploading = false;
                }
            };
            api.getArrayByRequest(request_url, page)
                    .subscribeOn(Schedulers.io())
                    .subscribe(obs);
        }
    }

    private void startNext() {
        // No-op when no list was given (array_position -1) or the playing item is the last loaded
        // one, e.g. index 19 of 20 items.
        if (array_position<0 || array_position + 1>=episodes.size()) return;
        array_position++;
        ArchiveItem selected = episodes.get(array_position);
        cur_pos = selected.history_time;
        // A non-empty broadcast_url takes precedence over video_path; takeItemData picks the
        // preroll by the same test.
        if (!selected.broadcast_url.equals("")) {
            liveView.setMedia(Uri.parse(selected.broadcast_url));
            Log.e("BROADCAST", selected.broadcast_url);
        }
        else
            liveView.setMedia(Uri.parse(selected.video_path));
        uid = selected.uid;
        takeItemData(selected);
        current_title.setText(selected.title);
        current_parent_title.setText(selected.parent_title);

        showOSD();

        // This seek runs before the new media is prepared; onPrepared seeks again to the same
        // cur_pos.
        liveView.seekTo((int) cur_pos * 1000);
        if (!preroll.equals("") && !User.smarttv_active_premium)
            playAds();
        else
        playVideo();
        pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        // The same prefetch rule as uploadArrayMore, skipped while a request is running: at index
        // 15 on page 1, 20-15=5 is below 20, so page 2 is requested.
        if (page * 20 - array_position < 20 && !isUploading) {
            page++;
            Log.e("UPLOADBUG", "from startNext; page = " + String.valueOf(page));
            uploadArrayMore();
        }
    }

    public void startRelated(ArchiveItem selected) {
        // Plays a related item without changing array_position, so a later startNext continues the
        // episodes list from the old index.
        cur_pos = selected.history_time;

        if (!selected.broadcast_url.equals("")) {
            liveView.setMedia(Uri.parse(selected.broadcast_url));
            Log.e("BROADCAST", selected.broadcast_url);
        }
        else
        liveView.setMedia(Uri.parse(selected.video_path));
        // uid must be set before loadNewRelated, which fetches the related list for it, and before
        // any history save.
        uid = selected.uid;
        takeItemData(selected);
        current_title.setText(selected.title);
        current_parent_title.setText(selected.parent_title);
        showOSD();
        hideRelated();
        loadNewRelated();
        pause_play.requestFocus();
        liveView.seekTo((int) cur_pos * 1000);
        if (!preroll.equals("") && !User.smarttv_active_premium)
            playAds();
        else
        playVideo();
        pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
    }

    private void takeItemData(ArchiveItem selected) {
        // The preroll follows the chosen media: broadcast_preroll for a broadcast URL, otherwise
        // preroll.
        preroll = !selected.broadcast_url.equals("") ? selected.broadcast_preroll : selected.preroll;
        pauseroll = selected.pauseroll;
        item_url = selected.url;
        item_title = selected.title;
        item_icon = selected.image_16x9;
    }

    public void showRelated() {
        seeAlsoLayout.setVisibility(View.VISIBLE);
    }

    public void hideRelated() {
        // Hiding the related row also hides the info card; showRelated shows only the row.
        cardInfo.setVisibility(View.GONE);
        seeAlsoLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after onCreate and after every pause. It reloads the related list, starts playback (the
     * preroll is requested on every resume, not only the first) and restores the session ticks.
     */
    @Override
    public void onResume() {
        super.onResume();
        ZvezdaApplication.current_activity = this;
        loadNewRelated();
        if (bottom_osd.getVisibility() == View.VISIBLE)
        bar_container.requestFocus();
        pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));

        // At this point the media set in onCreate may still be preparing; onPrepared runs after it
        // is ready.
        if (!preroll.equals("") && !User.smarttv_active_premium)
            playAds();
        else
        playVideo();



        // Playback that had been prepared before the pause gets its session and ticks back.
        if (sessionWasActive) {
            mSession.setActive(true);
            mHandler.postDelayed(progress, 1000);
        }

        // Shown after playVideo has hidden it; onPrepared or the preroll's LOADED or error
        // handlers hide it again.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    public void playVideo() {
        // Every ad path, whether finished or failed, ends here, so this is where playingAds is
        // cleared and keys work again.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        Log.e("VIDEOURI",String.valueOf(liveView.getMediaItem()));
        liveView.start();
        // Polls only for live items with a known status other than 2; removing first keeps one
        // polling chain across repeated calls.
        if (status >= 0 && status != 2) {
            Log.e("SINGLEBS","initial check");
            mHandler.removeCallbacks(checkStatus);
            mHandler.post(checkStatus);
        }
        playingAds = false;
    }

    private void loadNewRelated() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        // The list is cleared and the adapter's page reset before the request, so a failed request
        // leaves the row empty.
        related.clear();
        relatedAdapter.current_page = 1;
        DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(@NonNull JSONObject jsonObject) {

                try {
                    JSONArray ar = jsonObject.getJSONArray("result");
                    for (int i = 0; i < ar.length(); i++) {
                        related.add(new ArchiveItem(ar.getJSONObject(i)));
                    }
                    // Items are added before notifying, and maxLength is stored after the adapter
                    // redraws.
                    relatedAdapter.notifyDataSetChanged();
                    relatedAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }
        };
        api.getRelated(uid, 1)
                .subscribeOn(Schedulers.io())
                .subscribe(obs);
    }

    @Override
    public void onPause() {
        // Event 0 is sent only when playback was running at pause time.
        if (liveView.isPlaying()) {
            tnsEventCall(0);
            liveView.pause();
        }
        // Saves the position before the player is left for the background.
        saveHistory();

        // The session is deactivated on pause; onResume reactivates it if it was active, otherwise
        // onPrepared activates it and sends event type 1 when the next item is prepared. The view
        // releases its player when its window goes.
        sessionWasActive = mSession.isActive();
        mSession.setActive(false);
        mHandler.removeCallbacks(progress);
        mHandler.removeCallbacks(checkStatus);
        // Puts the current position, in seconds, into the intent, and then into the session
        // activity PendingIntent built from it.
        getIntent().putExtra("position",liveView.getCurrentPosition() / 1000);
        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getActivity(getApplicationContext(), 99, getIntent(), PendingIntent.FLAG_IMMUTABLE);
        mSession.setSessionActivity(mediaButtonReceiverPendingIntent);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ad objects exist only after playAds or playAdsPause ran, hence the null checks; the
        // session is released last.
        if (mAdsManager != null)
            mAdsManager.destroy();
        if (mAdsLoader != null)
            mAdsLoader.release();
        mSession.release();
        super.onDestroy();
    }

    /**
     * Finishes focus moves on key up so they match what onKeyDown did on key down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("key up",String.valueOf(keyCode)+", back code = "+String.valueOf(KeyEvent.KEYCODE_BACK)+"; current focus "+getCurrentFocus());
        // Returning false without calling super skips the Back handling of Activity.onKeyUp, so
        // Back does not close the activity while an ad plays.
        if (playingAds) return false;
        // Left and right on the back or pause button are consumed so focus does not wander.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && getCurrentFocus() != null && (getCurrentFocus().getId() == go_back.getId() || getCurrentFocus().getId() == pause_play.getId())) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && getCurrentFocus() != null && getCurrentFocus().getId() == pause_play.getId()) {
            bar_container.requestFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getCurrentFocus() != null && getCurrentFocus().getId() == go_back.getId()) {
            bar_container.requestFocus();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reached for keys the focused view did not consume. Any key other than Back shows the OSD or,
     * during playback, restarts its hide timer. Back with the OSD visible only hides it and
     * returns, so the next Back reaches super. It then moves focus between the buttons and handles
     * the play, pause and play/pause media keys and the centre key.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        Log.e("key down",String.valueOf(keyCode)+", back code = "+String.valueOf(KeyEvent.KEYCODE_BACK)+"; current focus "+getCurrentFocus());
        // Ignoring keys during ads also keeps Back from reaching super.onKeyDown.
        if (playingAds) return false;
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (bottom_osd.getVisibility()==View.VISIBLE) {
                if (liveView.isPlaying()) {
                    startTimer(); //protection that OSD wont miss just about disappeared
                }
            } else {
                showOSD();
            }
        } else {
            if (bottom_osd.getVisibility() == View.VISIBLE) {
                hideOSD();
                return true;
            }
        }
        // Right from pause goes to next and left from next goes back to pause; left or right on
        // the back button does nothing.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            if (getCurrentFocus() != null && getCurrentFocus().getId() == go_back.getId())
                return true;
            if (getCurrentFocus() != null && getCurrentFocus().getId() == pause_play.getId() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                to_next.requestFocus();
                return true;
            }
            if (getCurrentFocus() != null && getCurrentFocus().getId() == to_next.getId() && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                pause_play.requestFocus();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && getCurrentFocus() != null && (getCurrentFocus().getId() == pause_play.getId() || getCurrentFocus().getId() == to_next.getId())) {
            bar_container.requestFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getCurrentFocus() != null && getCurrentFocus().getId() == go_back.getId()) {
            bar_container.requestFocus();
            return true;
        }
        // A play key plays the pause ad first when one is set and the user is not premium, as the
        // button does.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (pauseroll != null && !pauseroll.equals("") && !User.smarttv_active_premium)
                playAdsPause();
            else
            playVideo();
            pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            liveView.pause();
            pause_play.setImageDrawable(getResources().getDrawable(R.drawable.play));
            showRelated();
            stopTimer();
        }
        // Play/pause and the centre key toggle the same way as the pause button, except that no
        // event 3 is sent.
        if (keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (liveView.isPlaying()) {
                liveView.pause();
                pause_play.setImageDrawable(getResources().getDrawable(R.drawable.play));
                showRelated();
                stopTimer();
            }
            else {
                if (pauseroll != null && !pauseroll.equals("") && !User.smarttv_active_premium)
                    playAdsPause();
                else
                playVideo();
                pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                hideRelated();
            }
        }

        // Keys not consumed above still reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels the pending hide first so a later timer does not run on a hidden OSD; INVISIBLE
     * keeps the layout in place, and focus goes to the video.
     */
    public void hideOSD() {
        mHandler.removeCallbacks(osdTimer);
        bottom_osd.setVisibility(View.INVISIBLE);
        liveView.requestFocus();
    }

    /**
     * Shows the OSD with focus on the bar and schedules hiding after 5 seconds.
     */
    void showOSD() {
        bottom_osd.setVisibility(View.VISIBLE);
        bar_container.requestFocus();
        startTimer();
    }

    /**
     * Every call replaces the pending hide, so the OSD disappears 5000 ms after the last call.
     */
    public void startTimer() {
        mHandler.removeCallbacks(osdTimer);
        osdTimer = new Runnable() {
            @Override
            public void run() {
                hideOSD();
            }
        };
        mHandler.postDelayed(osdTimer,5000);
    }
    public void stopTimer() {
        mHandler.removeCallbacks(osdTimer);
    }

    /**
     * Redraws the bar from the player position unless a bar key is held.
     */
    public void updateCurrent() {
        if (!keydown) {
            final float scale = getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progress_current.getLayoutParams();
            // Width is bar width times position over duration: with a 1000 px bar, 30000 ms played
            // of 120000 ms, the fill is 250 px.
            params.width = (int) ((double)bar_container.getWidth()*(double)liveView.getCurrentPosition()*1f/(double)liveView.getDuration());
            //this adjustment is needed to keep dot thumb inside the progress bar
            if (params.width+thumb.getWidth()>bar_container.getWidth())
                params.width = bar_container.getWidth()-thumb.getWidth();
            // With a 20 px thumb and a 990 px fill in a 1000 px bar, the clamp above sets 980 px
            // so the dot stays inside.
            progress_current.setLayoutParams(params);
            current_position.setText(milliSecondsToTimer(liveView.getCurrentPosition()));
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
            // The thumb sits at the bar's left offset plus the fill width.
            params2.setMargins(Garbage.calculateLeftOffset(bar_container)+params.width,0,0,(int) (0 - 7 * scale));
            thumb.setLayoutParams(params2);
        }
    }

    /**
     * Moves only the thumb by time milliseconds, with playback paused; the seek itself waits for
     * seekNewPosition on key up. The pixel step is bar width times time over duration: 1000 px,
     * 10000 ms and 600000 ms give 16 px, after long division drops the fraction.
     */
    public void setNewCurrent(int time) {
        liveView.pause();
        pause_play.setImageDrawable(getResources().getDrawable(R.drawable.play));
        final float scale = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) progress_current.getLayoutParams();
        long max_width = bar_container.getWidth();
        long cur_width = params.leftMargin;
        // Event 0 is sent once at the start of a seek; rewindFinished resets the flag.
        if (!isWinding) {
            tnsEventCall(0);
            isWinding = true;
        }
        // Converts the thumb's current margin back to milliseconds, using the same formula as
        // seekNewPosition.
        long newTime = (long) ((double) liveView.getDuration() * (double)(cur_width-Garbage.calculateLeftOffset(bar_container)-scale)/(double)max_width);
        // Near the start, a step back larger than the time left pins the thumb at the left edge;
        // near the end, a step forward past the duration pins it at the right edge.
        if (time < 0 && newTime < 0 - time)
            cur_width = (int) (Garbage.calculateLeftOffset(bar_container)+scale);
        else if (time>0 && newTime > (long) liveView.getDuration() - time) {
            cur_width = bar_container.getWidth()-thumb.getWidth()+Garbage.calculateLeftOffset(bar_container);
        }
        else {
            cur_width += (int) ((long) max_width * (long) time / (long) liveView.getDuration());
        }

        // Keeps the whole thumb inside the bar after the step.
        if (cur_width+thumb.getWidth()>bar_container.getWidth()+Garbage.calculateLeftOffset(bar_container))

            cur_width = bar_container.getWidth()-thumb.getWidth()+Garbage.calculateLeftOffset(bar_container);
        // The label shows newTime, the time at the thumb's position before this step.
        current_position.setText(milliSecondsToTimer(newTime));
        params.setMargins((int) cur_width, 0, 0, (int) (0 - 7 * scale));
        thumb.setLayoutParams(params);
    }

    /**
     * Seeks to the thumb's position and resumes. With the margin 250 px past the left offset plus
     * scale, a 1000 px bar and 120000 ms duration, this seeks to 30000 ms. The (long) cast drops
     * the fraction of the pixel difference.
     */
    public void seekNewPosition() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        int max_width = bar_container.getWidth();
        int cur_width = params.leftMargin;
        final float scale = getResources().getDisplayMetrics().density;
        long newTime = (long) ((double) liveView.getDuration() * (long) (cur_width -Garbage.calculateLeftOffset(bar_container)-scale) * 1.0 / (double) max_width);
        liveView.seekTo((int) newTime);
        liveView.start();
        // Removing first means quick repeated seeks send event 1 only 500 ms after the last one.
        mHandler.removeCallbacks(rewindFinished);
        mHandler.postDelayed(rewindFinished, 500);
        pause_play.setImageDrawable(getResources().getDrawable(R.drawable.pause));
    }

    /**
     * Formats milliseconds as [h:]mm:ss with hours unpadded: 3725000 gives "1:02:05" and 65000
     * gives "01:05".
     */
    String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // Minutes and seconds come from the remainder within the hour: for 3725000, 125000 ms is
        // left, giving 2 minutes and 5 seconds.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + (minutes<10 ? "0"+minutes : ""+minutes) + ":"+ secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Sends the current uid with the player position and duration, both in seconds, for logged-in
     * users only; errors are ignored. Callers run it before uid changes.
     */
    private void saveHistory() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        if (User.logged_in) {
            DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(@NonNull JSONObject jsonObject) {
                    Log.e("HISTORY", "saved i guess");
                }

                @Override
                public void onError(@NonNull Throwable e) {

                }
            };
            api.postHistory(uid, (long) (liveView.getCurrentPosition() / 1000), (long) (liveView.getDuration() / 1000))
                    .subscribeOn(Schedulers.io())
                    .subscribe(obs);
        }
    }
    private void saveHistoryCurPos() {//save history right away with the starting position
        if (User.logged_in) {
            ApiZvezdatv api = ApiZvezdatv.getInstance(this);
            DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(@NonNull JSONObject jsonObject) {
                    Log.e("HISTORY", "saved i guess");
                }

                @Override
                public void onError(@NonNull Throwable e) {

                }
            };
            // Unlike saveHistory, the position is cur_pos, the second the item was started from.
            api.postHistory(uid, cur_pos, (long) (liveView.getDuration() / 1000))
                    .subscribeOn(Schedulers.io())
                    .subscribe(obs);
        }
    }

    public void fillArchiveCard(ArchiveItem selected, boolean from_history, String history_time, int bottombar_image) {
        archiveGenre.setText(selected.parent_title);
        archiveTitle.setText(selected.title);
        archiveDescription.setText(selected.anons);
        archiveAgeRating.setText(selected.age);
        if (bottombar_image == R.drawable.news)
            archiveMovieGenre.setText(selected.copyright);
        if (bottombar_image == R.drawable.films) {
            String mData = "";
            if (!selected.genre.equals("")) {
                mData+=selected.genre+", ";
            }
            if (!selected.country.equals("")) {
                mData+=selected.country+", ";
            }
            mData+=selected.year;
            archiveMovieGenre.setText(mData);
        }

        final float scale = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topGradient.getLayoutParams();
        // Moves the gradient to the bottom of its parent whenever the card is filled.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        topGradient.setLayoutParams(params);

    }

    /**
     * Appends the next page of related items and returns focus to the item the adapter had
     * focused.
     */
    public void uploadMore() {

        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        // A local page; the adapter's current_page grows only after a successful response.
        int page = relatedAdapter.current_page+1;
        // Set before the request and cleared only once the focus is restored.
        relatedAdapter.isUploading = true;
        DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(@NonNull JSONObject jsonObject) {

                try {
                    JSONArray ar = jsonObject.getJSONArray("result");
                    for (int i = 0; i < ar.length(); i++) {
                        related.add(new ArchiveItem(ar.getJSONObject(i)));
                    }
                    relatedAdapter.current_page++;
                    relatedAdapter.notifyDataSetChanged();
                    relatedAdapter.maxLength = jsonObject.getJSONObject("options").getInt("count");
                    // The new items' views may not be laid out yet, so focus is retried every 50
                    // ms until the holder at current_position exists.
                    regainFocus = new Runnable() {
                        @Override
                        public void run() {
                            if (seeAlsoRecycler.findViewHolderForAdapterPosition(relatedAdapter.current_position)!=null) {
                                seeAlsoRecycler.findViewHolderForAdapterPosition(relatedAdapter.current_position).itemView.requestFocus();
                                relatedAdapter.isUploading = false;
                            }
                            else
                            mHandler.postDelayed(regainFocus,50);
                        }
                    };
                    mHandler.postDelayed(regainFocus,50);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }
        };
        api.getRelated(uid, page)
                .subscribeOn(Schedulers.io())
                .subscribe(obs);
    }

    public void showCardInfo() {
        cardInfo.setVisibility(View.VISIBLE);
    }


    /*
            PREROLLS AND PAUSEROLLS
     */

    private void requestAds(String adTagUrl) {
        // Adds a "pr" parameter when the tag has none: current epoch seconds plus a random number,
        // so each request URL differs.
        Log.e("ADS", "URL " + adTagUrl);
        if (!adTagUrl.contains("&pr=") && !adTagUrl.contains("?pr="))
            adTagUrl += ("&pr=" + String.valueOf((long) Calendar.getInstance().getTimeInMillis() / 1000 + (long) Math.floor(Math.random() * 2.14748364E8)));
        // The request reads content progress through the provider below; while ads play or the
        // duration is not known it reports not ready.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (playingAds || liveView == null || liveView.getDuration()<=0) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                return new VideoProgressUpdate(liveView.getCurrentPosition(),
                        liveView.getDuration());
            }
        });
        mAdsLoader.requestAds(request);
    }

    /**
     * Plays the preroll and then the content. Each call makes a new factory and loader, with the
     * video view as the ad container. A loader or manager error calls playVideo at once; otherwise
     * LOADED starts the ad and sends ads event 1, and ALL_ADS_COMPLETED sends event 0 and calls
     * playVideo.
     */
    private void playAds() {
        hideOSD();
        // Keys stay ignored from here until playVideo runs.
        playingAds = true;
        mSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings mSdkSettings = mSdkFactory.createImaSdkSettings();
        mSdkSettings.setLanguage("ru");
        AdDisplayContainer container = mSdkFactory.createAdDisplayContainer();
        container.setAdContainer(liveView);
        mAdsLoader = mSdkFactory.createAdsLoader(this, mSdkSettings, container);
        mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                Log.e("ADS", "error load");
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                playVideo();
            }
        });
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        playVideo();
                    }

                });
                mAdsManager.addAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent event) {
                        // The spinner shown by onResume is hidden when the ad is ready.
                        if (event.getType() == AdEvent.AdEventType.LOADED) {
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            tnsEventCallAds(1);
                            adStarted = true;
                            hideOSD();
                            mAdsManager.start();
                        }
                        // playVideo is called whether or not the ad started, so content always
                        // follows the ad break.
                        if (event.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                            if (adStarted) {
                                tnsEventCallAds(0);
                                adStarted = false;
                            }
                            playVideo();
                        }
                    }
                });
                // The manager starts only after LOADED arrives from init.
                mAdsManager.init();
            }
        });
        requestAds(preroll);
    }

    /**
     * Same flow as playAds for the pause ad, with these differences: adStarted is not tracked, so
     * completion always sends ads event 0; a playback error shows a toast; and the loader error
     * path does not hide the spinner.
     */
    private void playAdsPause() {
        hideOSD();
        playingAds = true;
        mSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings mSdkSettings = mSdkFactory.createImaSdkSettings();
        mSdkSettings.setLanguage("ru");
        AdDisplayContainer container = mSdkFactory.createAdDisplayContainer();
        container.setAdContainer(liveView);
        mAdsLoader = mSdkFactory.createAdsLoader(this, mSdkSettings, container);
        mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                Log.e("ADS", "error load");
                playVideo();
            }
        });
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        Log.e("ADS", "error play");
                        Toast.makeText(ArchivePlayerActivity.this, "Ads play error: " + adErrorEvent.getError().getMessage(), Toast.LENGTH_LONG).show();
                        playVideo();
                    }
                });
                mAdsManager.addAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent event) {
                        if (event.getType() == AdEvent.AdEventType.LOADED) {
                            hideOSD();
                            tnsEventCallAds(1);
                            mAdsManager.start();
                        }
                        if (event.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                            tnsEventCallAds(0);
                            playVideo();
                        }
                    }
                });
                mAdsManager.init();
            }
        });
        requestAds(pauseroll);
    }

    /**
     * Walks VAST XML and, for every VASTAdTagURI element, fetches the wrapped tag with
     * showXMLfromUrl, which parses the result again.
     */
    public void parseXml(String data) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(data));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    // Each wrapper found starts its own fetch thread, so nested wrappers are
                    // followed one level per thread.
                    if (xpp.getName().equals("VASTAdTagURI")) {
                        String url = xpp.nextText();
                        showXMLfromUrl(url);
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the URL on a new thread, shows the body in a toast and parses it; exceptions are
     * printed and the thread ends.
     */
    public void showXMLfromUrl(final String urlReq) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(urlReq);
                    // Only the connect timeout is set, to 60 seconds.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(60000);

                    BufferedReader bis = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String str;
                    String data = "";
                    while ((str = bis.readLine()) != null) {
                        data = data + str + "\n";
                    }
                    bis.close();
                    // A Looper is prepared so the Toast can be shown from this worker thread;
                    // Looper.loop then does not return until the looper quits, so the thread stays
                    // alive after parsing.
                    Looper.prepare();
                    Toast.makeText(ArchivePlayerActivity.this, data, Toast.LENGTH_LONG).show();

                    parseXml(data);
                    Looper.loop(); //Loop in the message queue

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Asks the server for the current broadcast of uid and closes the activity when the first
     * result's broadcast_status is 2; an empty result ends in the caught JSONException and changes
     * nothing.
     */
    private void checkBroadcastStatus() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(@NonNull JSONObject jsonObject) {
                try {
                    JSONArray ar = jsonObject.getJSONArray("result");
                    Log.e("SINGLEBS",String.valueOf(ar));
                    int bs = ar.getJSONObject(0).getInt("broadcast_status");
                    if (bs==2)
                        finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }
        };
        api.getBroadcast(uid).subscribeOn(Schedulers.io()).subscribe(obs);
    }

    /**
     * Sends a usage event for the item with the player position in seconds, the email when logged
     * in (otherwise empty) and item_url twice. Event types used here: 1 after the first prepare
     * and after a seek, 0 on pause while playing, completion, error and seek start, 2 every 30
     * ticks, 3 from the pause button.
     */
    private void tnsEventCall(int event_type) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        String email = User.logged_in ? User.email : "";
        api.tnsCall("Новостная статья",(int) liveView.getCurrentPosition() / 1000,email,item_url,item_url,2,event_type);

    }

    /**
     * Ad variant of the event: position 0 and item_url with "adv_" prepended; 1 when an ad is
     * loaded and 0 when all ads are completed.
     */
    private void tnsEventCallAds(int event_type) {
        ApiZvezdatv api = ApiZvezdatv.getInstance(this);
        String email = User.logged_in ? User.email : "";
        api.tnsCall("Новостная статья",0,email,"adv_"+item_url,item_url,2,event_type);
    }
}
