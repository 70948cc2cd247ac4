/*
 * Plays a live TV stream beside its programme schedule, with a pre-roll ad first for users without
 * premium. Each resume builds a fresh video view and sends two requests: one returns the stream
 * URL and ad tag and leads to playAds or straight to playLive, the other fills epg. After that,
 * updateCurrent picks the running programme, loadFuture fetches tomorrow's schedule once and
 * constructEPG rotates the list to start there. A one-second progress runnable on the shared
 * Handler redraws the programme bar, re-checks the current programme and sends a heartbeat every
 * 30 ticks. Layout moves between portrait, tablet side-by-side and fullscreen through
 * updateOrientation and switchFullscreen, steered by isFullscreen, isTablet, canSwitch and
 * playingAds.
 */
package ru.pelvitra.zvezdatv.mobile.Fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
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
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.Ads.VideoAdPlayerAdapter;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.common.EventFramework.EventsFragment;
import ru.pelvitra.zvezdatv.mobile.DataAdapters.EPGAdapter;
import ru.pelvitra.zvezdatv.mobile.MainActivity;
import ru.pelvitra.zvezdatv.mobile.Utils.GlobalVars;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Extends EventsFragment, whose onEvent delivers the sensor and orientation events handled at the
 * bottom of the class; the constructor calls that base's setUid.
 */
public class LiveFragment extends EventsFragment {
    String TAG = getClass().getSimpleName();

    FrameLayout playerViewContainer;
    FrameLayout currentContainer;
    TextView current_title;
    TextView currentEpisodeStarttime;
    TextView current_subtitle;
    RelativeLayout bottom_osd;
    StickyListHeadersListView epg_view;
    /**
     * The list the adapter shows; it is filled, cleared and rotated in place and never reassigned,
     * because the adapter holds this same reference.
     */
    ArrayList<ArchiveItem> epg;
    /**
     * Tomorrow's programmes waiting to be moved into epg by constructEPG; while it is non-empty,
     * loadFuture skips the network call.
     */
    ArrayList<ArchiveItem> futureEpg;
    EPGAdapter adapterEPG;
    /**
     * The pending auto-hide for the on-screen controls; startTimer replaces it, and hideOSD
     * cancels it.
     */
    private Runnable osdTimer;

    /**
     * True while the player fills the window; switchFullscreen flips it, and updateOrientation,
     * showOSD, hideOSD and onEvent all branch on it.
     */
    private boolean isFullscreen = false;

    FrameLayout bar_container;
    View progress_current;

    RelativeLayout progressContainer;


    /**
     * Set from the stream response in loadData and handed to the video view by playLive.
     */
    private String liveUrl;
    /**
     * Ad tag URL from the same response, passed to requestAds by playAds.
     */
    private String preroll = "";

    LinearLayout epgContainer;
    RelativeLayout playerContainer;


    ImageView fullscreenSwitch;
    View fullScreenFade;

    VideoView liveView;


    /**
     * The factory is fetched in initVideoPlayer; the loader, display container and manager are
     * rebuilt on every playAds call.
     */
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdDisplayContainer adDisplayContainer;
    private AdsManager mAdsManager;
    /**
     * Wraps liveView so ads render in the same view as the stream; initVideoPlayer rebuilds it
     * whenever a new view is made.
     */
    private VideoAdPlayerAdapter videoAdPlayerAdapter;

    private String apiKey;

    private int current_position = 0;

    /**
     * Programme airing now; null means none has been matched yet, which forces updateCurrent to
     * rebuild the header and list.
     */
    private ArchiveItem current_prog = null;
    /**
     * Starts true, so the heartbeat, switchFullscreen's stop and restart, and the content-progress
     * provider leave the stream alone until playLive clears it; playAds sets it again.
     */
    private boolean playingAds = true;
    private MediaSession mSession;

    /**
     * Counts progress ticks while live plays; reaching zero sends tnsEventCall(2) and resets to
     * 30, so about one heartbeat per 30 seconds.
     */
    int heartbeat_countdown = 30;
    /**
     * Shared by the progress loop, the OSD timer, the replay posted by switchFullscreen and the
     * delayed orientation unlocks in onEvent; onPause clears everything queued on it.
     */
    Handler mHandler = new Handler();
    /**
     * Reposts itself before doing the drawing, so one tick per second keeps running until a
     * removeCallbacks stops it.
     */
    Runnable progress = new Runnable() {
        @Override
        public void run() {
            updateCurrent();
            mHandler.postDelayed(progress, 1000);
            if (current_prog!=null){
                float dp = getResources().getDisplayMetrics().density;
                // Timestamps are compared with the current time in milliseconds, so the fraction
                // of the programme already aired is progress over epgTotal.
                long epgTotal = current_prog.timestampEnd - current_prog.timestampStart;
                long progress = Calendar.getInstance().getTimeInMillis() - current_prog.timestampStart;
                // The product is computed in long before dividing, so large millisecond values
                // don't overflow int; a 600 px bar, a 3,600,000 ms programme and 900,000 ms
                // elapsed give 600*900000/3600000 = 150 px.
                int w = (int) (bar_container.getWidth() * progress/epgTotal);


                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progress_current.getLayoutParams();
                lp.width = w;
                progress_current.setLayoutParams(lp);
                
                //heartbeat
                if (!playingAds) {
                    heartbeat_countdown--;
                    if (heartbeat_countdown ==0){
                        tnsEventCall(2);
                        heartbeat_countdown=30;
                    }
                }
            }
        }
    };

    /**
     * Chooses the alternate endpoints in loadData and loadFuture and the alternate labels in the
     * reporting calls; it only affects loading if set before onResume runs.
     */
    public void setIsPlus(boolean isPlus) {
        this.isPlus = isPlus;
    }

    private boolean isPlus = false;
    /**
     * True from an ad's start until ALL_ADS_COMPLETED, so the ad-end report is sent once.
     */
    private boolean adStarted = false;
    private boolean isTablet = false;
    /**
     * On phones, whether a configuration change may toggle fullscreen; every switch clears it, and
     * the fullscreen button or a delayed unlock in onEvent sets it again.
     */
    private boolean canSwitch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public LiveFragment() {
        setUid();
    }

    /**
     * Binds the views, opens rotation to the full sensor, creates the empty schedule lists and the
     * adapter, wires the click handlers and the media session, then lays out for the current
     * screen shape.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_live_mobile, container, false);
        playerViewContainer = v.findViewById(R.id.player_view_container);
        currentContainer = v.findViewById(R.id.currentContainer);
        current_title = v.findViewById(R.id.current_title);
        currentEpisodeStarttime = v.findViewById(R.id.currentEpisodeStarttime);
        current_subtitle = v.findViewById(R.id.current_subtitle);
        bottom_osd = v.findViewById(R.id.bottom_osd);
        epg_view = v.findViewById(R.id.epg_view);
        epgContainer = v.findViewById(R.id.epg_container);
        playerContainer = v.findViewById(R.id.player_container);
        bar_container = v.findViewById(R.id.bar_container);
        progress_current = v.findViewById(R.id.progress_current);

        progressContainer = v.findViewById(R.id.progress_container);
        fullscreenSwitch = v.findViewById(R.id.fullscreen);
        fullScreenFade = v.findViewById(R.id.fullScreenFade);


        Log.e(TAG, "onCreateView");

        // With the full sensor allowed, turning the device raises configuration changes, which
        // onConfigurationChanged turns into layout or fullscreen switches.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        );
        isTablet = GlobalVars.isTablet();

        epg = new ArrayList<>();
        futureEpg = new ArrayList<>();
        adapterEPG = new EPGAdapter(getContext(), R.layout.epg_item, epg);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        epg_view.setAdapter(adapterEPG);

        // Tapping the control bar itself hides it at once rather than waiting for the five-second
        // timer.
        bottom_osd.setOnClickListener(v1 -> {
            hideOSD();
        });


        // Tablets toggle directly. Phones only lock an orientation, and the configuration change
        // that follows calls switchFullscreen; when leaving fullscreen, canSwitch is set first so
        // that change is allowed to switch back.
        fullscreenSwitch.setOnClickListener(v12 -> {
            if (isTablet) {
                switchFullscreen();
            } else {

                if (isFullscreen) {
                    canSwitch = true;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            }

        });


        // The callback is empty, so the media-button and transport events the session claims are
        // taken but do nothing. The session is made active only once live video is prepared, and
        // it is released in onDestroyView.
        mSession = new MediaSession(getContext(), "ЗВЕЗДА");
        mSession.setCallback(new MediaSession.Callback() {
        });
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);


        // Runs before any video exists, so on a landscape phone the first layout already enters
        // fullscreen.
        updateOrientation();

        // Called on the application instance before the live view is returned.
        ZvezdaApplication._instance.killRadio();
        return v;
    }


    /**
     * Releases any earlier video view and adds a new one that fills playerViewContainer with its
     * built-in controls removed. The ad adapter is rebuilt around it because the old view no
     * longer exists. onResume calls this, and playLive does too when onPause has nulled liveView.
     */
    private void initVideoPlayer() {


        playerViewContainer.removeAllViews();
        if (liveView != null) {
            liveView.release();
            liveView = null;
        }

        liveView = new VideoView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        liveView.setLayoutParams(lp);

        playerViewContainer.addView(liveView);
        playerViewContainer.invalidate();
        liveView.setVideoControls(null);


        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        videoAdPlayerAdapter = new VideoAdPlayerAdapter(liveView, audioManager);

        mSdkFactory = ImaSdkFactory.getInstance();
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "CONFIG CHANGE; orientation: " + getActivity().getRequestedOrientation());
        if (isTablet) {
            if (!isFullscreen) {
                updateOrientation();
            } else {
                rotateFSPlayer();
            }
        } else {

            if (canSwitch) {
                switchFullscreen();
            }

        }
    }

    /**
     * Whichever side is longer, the video area gets a 16:9 height from the screen width, for
     * example 1280 px wide gives 720 px, and the outer container fills the parent.
     */
    private void rotateFSPlayer() {
        Point p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        int width = p.x;
        int height = p.y;
        if (width < height) {
            playerViewContainer.getLayoutParams().height = (int) ((float) width * 9 / 16);
            playerContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

        } else {
            playerViewContainer.getLayoutParams().height = (int) ((float) width * 9 / 16);
            playerContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Tall screens stack the player above the schedule, landscape tablets put them side by side at
     * half width each, and landscape phones go to fullscreen unless they are already there. The
     * width given to the schedule is passed to GlobalVars.setEpgWidth.
     */
    private void updateOrientation() {
        Point p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        int width = p.x;
        int height = p.y;
        RelativeLayout.LayoutParams playerContainerLp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        RelativeLayout.LayoutParams epgContainerLp = (RelativeLayout.LayoutParams) epgContainer.getLayoutParams();
        RelativeLayout.LayoutParams currentContainerLP = (RelativeLayout.LayoutParams) currentContainer.getLayoutParams();

        //portrait
        if (width < height) {
            playerContainerLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            playerContainerLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            playerContainer.setLayoutParams(playerContainerLp);

            RelativeLayout.LayoutParams playerViewContainerLp = (RelativeLayout.LayoutParams) playerViewContainer.getLayoutParams();
            // 16:9 height from the full width; for example 1080 px wide gives 607 px after
            // truncating 607.5.
            playerViewContainerLp.height = (int) ((float) width * 9 / 16);
            // Swaps out the centring that tablet fullscreen adds, so the video sits at the top
            // again.
            playerViewContainerLp.removeRule(RelativeLayout.CENTER_IN_PARENT);
            playerViewContainerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            playerViewContainer.setLayoutParams(playerViewContainerLp);

            GlobalVars.setEpgWidth(width);

            epgContainerLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            epgContainerLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;


            // The opposite placement rule is removed before adding the new one, so a schedule that
            // was right of the player doesn't keep that rule while being placed below it.
            epgContainerLp.removeRule(RelativeLayout.RIGHT_OF);
            epgContainerLp.addRule(RelativeLayout.BELOW, R.id.player_container);


            currentContainerLP.removeRule(RelativeLayout.ABOVE);
            currentContainerLP.addRule(RelativeLayout.BELOW, R.id.player_view_container);

            currentContainer.setLayoutParams(currentContainerLP);


            playerViewContainer.getLayoutParams().height = (int) ((float) width * 9 / 16);
        } else {
            if (isTablet){
                //landscape
                int eachWidth = width / 2;
                playerContainerLp.width = eachWidth;
                playerContainerLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                playerContainer.setLayoutParams(playerContainerLp);
                playerContainer.requestLayout();

                GlobalVars.setEpgWidth(eachWidth);

                epgContainerLp.width = eachWidth;
                epgContainerLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                epgContainerLp.removeRule(RelativeLayout.BELOW);
                epgContainerLp.addRule(RelativeLayout.RIGHT_OF, R.id.player_container);


                RelativeLayout.LayoutParams playerViewContainerLp = (RelativeLayout.LayoutParams) playerViewContainer.getLayoutParams();
                playerViewContainerLp.height = (int) ((float) eachWidth * 9 / 16);
                playerViewContainerLp.removeRule(RelativeLayout.CENTER_IN_PARENT);
                playerViewContainerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                playerViewContainer.setLayoutParams(playerViewContainerLp);

                currentContainerLP.removeRule(RelativeLayout.ABOVE);
                currentContainerLP.addRule(RelativeLayout.BELOW, R.id.player_view_container);

                currentContainer.setLayoutParams(currentContainerLP);


                playerViewContainer.requestLayout();
            } else {
                // A landscape phone has no windowed layout here, so it always goes to fullscreen;
                // the isFullscreen check stops this from toggling back out.
                if (!isFullscreen) {
                    switchFullscreen();
                }
            }
            
        }


    }


    /**
     * Stops the live stream, moves the layout and window flags in one direction or the other, and
     * then posts playLive so the stream restarts after the new layout is applied. While an ad
     * plays, the video is neither stopped nor restarted.
     */
    private void switchFullscreen() {
        if (!playingAds) {
            liveView.stop();
        }

        MainActivity main = ((MainActivity) getActivity());
        Point p = new Point();
        main.getWindowManager().getDefaultDisplay().getSize(p);
        int width = p.x;
        int height = p.y;
        float dp = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams progressContainerLp = ((RelativeLayout.LayoutParams) progressContainer.getLayoutParams());
        RelativeLayout.LayoutParams fullscreenSwitchLp = ((RelativeLayout.LayoutParams) fullscreenSwitch.getLayoutParams());
        RelativeLayout.LayoutParams bottomOsdLp = (RelativeLayout.LayoutParams) bottom_osd.getLayoutParams();

        if (isFullscreen) {
            epgContainer.setVisibility(View.VISIBLE);
            main.showUI();
            main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            main.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            main.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // isFullscreen is still true at this point and only cleared further down, so on a
            // landscape phone updateOrientation doesn't call back into switchFullscreen.
            updateOrientation();

            playerContainer.setBackgroundColor(getContext().getResources().getColor(R.color.main_bg));
            fullscreenSwitch.setImageDrawable(getContext().getResources().getDrawable(R.drawable.to_fullscreen));

            fullScreenFade.setVisibility(View.GONE);

            //osd: remove bottom margin
            bottomOsdLp.setMargins(0, 0, 0, 0);

            //osd: place in the corner
            progressContainerLp.removeRule(RelativeLayout.CENTER_VERTICAL); //center_vertical
            progressContainerLp.removeRule(RelativeLayout.LEFT_OF);
            fullscreenSwitchLp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            fullscreenSwitchLp.addRule(RelativeLayout.ABOVE, R.id.progress_container);
            progressContainerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressContainerLp.addRule(RelativeLayout.ALIGN_PARENT_END);

            //currentIndicator: place below the player
            RelativeLayout.LayoutParams currentContainerLp = (RelativeLayout.LayoutParams) currentContainer.getLayoutParams();
            currentContainerLp.removeRule(RelativeLayout.ABOVE);
            currentContainerLp.addRule(RelativeLayout.BELOW, R.id.player_view_container);
            currentContainer.setLayoutParams(currentContainerLp);
            currentContainer.setVisibility(View.VISIBLE);
            currentContainer.setBackgroundColor(getContext().getResources().getColor(R.color.main_bg));
            current_subtitle.setVisibility(View.VISIBLE);
            currentEpisodeStarttime.setVisibility(View.VISIBLE);




            isFullscreen = false;

            // From API level 30 the insets controller also shows the system bars; older releases
            // depend on the flags set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getActivity().getWindow(), getActivity().getWindow().getDecorView());
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
            }

        } else {
            // Immersive sticky flags hide the status and navigation bars, and a swipe only shows
            // them for a moment.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            main.getWindow().getDecorView().setSystemUiVisibility(flags);

            main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            main.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            epgContainer.setVisibility(View.GONE);

            main.hideUI();

            playerContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            playerContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

            playerContainer.requestLayout();

            playerContainer.setBackgroundColor(getContext().getResources().getColor(R.color.Black));

            RelativeLayout.LayoutParams playerViewContainerLp = (RelativeLayout.LayoutParams) playerViewContainer.getLayoutParams();
            // Height again from the screen width at 16:9; for example 1920 px gives 1080 px.
            playerViewContainerLp.height = (int) ((float) p.x * 9 / 16);
            // Only tablets centre the video vertically; phones keep it aligned to the top.
            if (isTablet) {
                playerViewContainerLp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                playerViewContainerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            }


            playerViewContainer.setLayoutParams(playerViewContainerLp);

            //currentIndicator: place above the osd
            RelativeLayout.LayoutParams currentContainerLp = (RelativeLayout.LayoutParams) currentContainer.getLayoutParams();
            currentContainerLp.removeRule(RelativeLayout.BELOW); //below
            currentContainerLp.addRule(RelativeLayout.ABOVE, R.id.bottom_osd);
            currentContainer.setLayoutParams(currentContainerLp);

            main.findViewById(R.id.main_view).setPadding(0, 0, 0, 0);

            fullscreenSwitch.setImageDrawable(getContext().getResources().getDrawable(R.drawable.minimize));

            fullScreenFade.setVisibility(View.VISIBLE);

            //osd: add bottom margin
            bottomOsdLp.setMargins(0, 0, 0, (int) (31 * dp));

            //osd: place next to the fullscreen button
            progressContainerLp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            progressContainerLp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            fullscreenSwitchLp.removeRule(RelativeLayout.ABOVE);
            fullscreenSwitchLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressContainerLp.addRule(RelativeLayout.LEFT_OF, R.id.fullscreen);
            progressContainerLp.addRule(RelativeLayout.CENTER_VERTICAL); //center_vertical

            currentContainer.setBackground(null);
            current_subtitle.setVisibility(View.GONE);
            currentEpisodeStarttime.setVisibility(View.GONE);

            // If the controls are already hidden, the title strip is hidden too, so in fullscreen
            // it only appears together with them.
            if (bottom_osd.getVisibility()==View.GONE){
                currentContainer.setVisibility(View.GONE);
            }


            isFullscreen = true;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getActivity().getWindow(), getActivity().getWindow().getDecorView());
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            }
        }
        // Phones block further switching until onEvent sees the device actually turned, or the
        // button sets the flag again; otherwise the next configuration change would toggle
        // straight back.
        if (!isTablet){
            canSwitch = false;
        }

        // Posted rather than called, so playback restarts on a later pass of the handler, after
        // this layout change.
        mHandler.post(() -> {
            if (!playingAds) {
                playLive();
            }
        });




    }

    /**
     * onPause records whether the stream was playing; playLive pauses straight after starting when
     * it wasn't, then resets this to true.
     */
    private boolean wasPlaying = true;

    /**
     * While set, playLive returns early, so a late ad or network callback can't start playback in
     * the background.
     */
    private boolean isPaused = false;

    /**
     * Releases the video view, so the next onResume builds a new one, destroys any ad manager,
     * stops the tick loop and publishes the current programme as the media session's metadata.
     */
    @Override
    public void onPause() {
        isPaused = true;
        if (liveView != null) {
            if (liveView.isPlaying()) {
                wasPlaying = true;
                liveView.pause();
                // Reported only when a playing stream is stopped; an already paused stream sends
                // nothing.
                tnsEventCall(0);
            } else {
                wasPlaying = false;
            }
            liveView.release();
            liveView = null;
        }

        if (mAdsManager != null) {
            mAdsManager.discardAdBreak();
            mAdsManager.destroy();
        }


        mHandler.removeCallbacks(progress);

        if (current_prog != null) {
            // The header is refreshed here as well, so it shows the programme that was on when the
            // screen was left.
            current_title.setText(current_prog.title);
            current_subtitle.setText(current_prog.progtype);
            currentEpisodeStarttime.setText(Garbage.secondsToTimestrNoSecondsNoZero(current_prog.timestampStart));

            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, current_prog.title);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, String.valueOf(Garbage.resourceToUri(getContext(), R.drawable.app_icon)));

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, current_prog.title);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.splash));

            mSession.setMetadata(metadataBuilder.build());
        } else {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, String.valueOf(Garbage.resourceToUri(getContext(), R.drawable.app_icon)));
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, "");
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.splash));
            mSession.setMetadata(metadataBuilder.build());
        }



        // Clears every runnable queued on the handler, including the OSD timer and any pending
        // orientation unlock, not just the progress loop.
        mHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }


    /**
     * Starts two independent requests that may finish in either order: the stream request decides
     * between ads and live, and the schedule request fills epg. The progress bar shown here is
     * hidden by the playback paths or by the stream request's error.
     */
    private void loadData() {
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        ZvezdaApplication.showProgressBar(getActivity());
        DisposableSingleObserver<JSONObject> observerLiveURL = new DisposableSingleObserver<JSONObject>() {
            @Override
            
            public void onSuccess(@NonNull JSONObject result) {
                try {
                    JSONObject res = result.getJSONObject("result");
                    Log.e("LIVE", res.toString());
                    liveUrl = res.getString("broadcast_url");
                    preroll = res.getString("broadcast_preroll");
                    // Premium users go straight to live. Others get the pre-roll, except for the
                    // first load after an ad was clicked; that load plays live and clears the
                    // flag, so the next one shows ads again.
                    if (!User.smarttv_active_premium) {

                        if (hasClickedAds){
                            playLive();

                            hasClickedAds = false;
                        } else {
                            playAds();
                        }
                    } else {
                        playLive();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failure hides the progress bar and leaves the player idle, with no retry.
            @Override
            public void onError(@NonNull Throwable e) {
                ZvezdaApplication.hideProgressBar(getActivity());
            }
        };
        // Both lists are cleared here, so tomorrow's schedule is fetched again after a reload.
        epg.clear();
        futureEpg.clear();
        if (isPlus){
            api.getLivePlus().subscribeOn(Schedulers.io()).subscribe(observerLiveURL);
        } else {
            api.getLive().subscribeOn(Schedulers.io()).subscribe(observerLiveURL);
        }



        DisposableSingleObserver<JSONObject> observerEPG = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(@NonNull JSONObject result) {
                // Items are appended in response order, and updateCurrent relies on
                // Garbage.currentEPGPosition to find the one airing now.
                try {
                    JSONArray res = result.getJSONArray("result");
                    for (int i=0; i<res.length(); i++){
                        epg.add(new ArchiveItem(res.getJSONObject(i)));
                    }
                    // The schedule request has no error handling, so on failure the list stays
                    // empty and updateCurrent finds nothing to show.
                    current_prog = null;
                    updateCurrent();
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }
        };

        Calendar d = Calendar.getInstance();
        long today = d.getTimeInMillis();

        if (isPlus){
            api.getEpgPlus().subscribeOn(Schedulers.io()).subscribe(observerEPG);
        } else {
            api.getEpg().subscribeOn(Schedulers.io()).subscribe(observerEPG);
        }
    }

    /**
     * isPaused is cleared first so playLive isn't blocked. The player is built before loadData
     * because playAds and playLive both need liveView, mSdkFactory and the ad adapter.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");

        isPaused = false;
        initVideoPlayer();


        loadData();
        updateOrientation();


    }

    @Override
    public void onDestroyView() {
        // Ends the session made in onCreateView; since onResume doesn't create one, a new view is
        // needed before it is used again.
        mSession.release();
        super.onDestroyView();
    }

    /**
     * Set when an ad is clicked and read by the next loadData.
     */
    private boolean hasClickedAds = false;



    private void requestAds(String adTagUrl) {
        // cache-busting "pr" parameter, added only if the tag has none
        if (!adTagUrl.contains("&pr=") && !adTagUrl.contains("?pr=")){
            long now = Calendar.getInstance().getTimeInMillis()/1000;
            // The random term runs from 0 up to 214748363. For example, now = 1000 and a random
            // part of 500 give pr=1500, added as "&pr=1500" when the tag already has a "?".
            long r = (long) (now + Math.floor(Math.random()*214748364));
            adTagUrl = adTagUrl+( adTagUrl.contains("?") ? "&pr=" : "?pr=" )+ String.valueOf(r);
        }
        Log.e("ADS", "URL "+adTagUrl);
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        Log.e("ADS", "URL "+request.getAdTagUrl());

        // Reports no content time while an ad plays, when there is no view, or when the view has
        // no positive duration; otherwise it reports the view's position and duration.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (playingAds || liveView == null || liveView.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(liveView.getCurrentPosition(),
                        liveView.getDuration());
            }
        });

        Log.e("ADS", "request " + request.toString());
        Log.e("ADS", "request.getAdsResponse "+request.getAdsResponse());

        // Uses the loader that playAds builds just before this call, so requestAds can't run on
        // its own.
        mAdsLoader.requestAds(request);
    }


    /**
     * Each call builds a new loader over player_view_container and the ad adapter. A loader error,
     * a playback error or the end of all ads each lead to playLive. The ad only starts if the
     * fragment is still visible when it loads; otherwise it is discarded.
     */
    private void playAds() {
        if (getActivity() == null) {
            return;
        }
        Log.e(TAG, "PLAY ADS");

        hideOSD();

        // Set before any ad loads, so ticks and layout switches in the meantime leave the video
        // view alone.
        playingAds = true;
        ImaSdkSettings settings = mSdkFactory.createImaSdkSettings();
        settings.setLanguage("ru");


        adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(((ViewGroup) getActivity().findViewById(R.id.player_view_container)), videoAdPlayerAdapter);

        mAdsLoader = mSdkFactory.createAdsLoader(getContext(), settings, adDisplayContainer);



        mAdsLoader.getSettings().setDebugMode(true);
        mAdsLoader.addAdErrorListener(event -> {
            Log.e("ADS", "load error: " + event.getError().getMessage());
            Log.e("ADS", "load error: " + event.getError().getErrorCode());
            Log.e("ADS", "load error: " + String.valueOf(event.getError().getErrorCodeNumber()));
            Log.e("ADS", "load error: " + event.getError().getErrorType());
            Log.e("ADS", "load error: " + event.getError().getMessage());

            playLive();
        });
        mAdsLoader.addAdsLoadedListener(event -> {

            mAdsManager = event.getAdsManager();

            // If an ad fails to play, playback falls back to the live stream.
            mAdsManager.addAdErrorListener(event1 -> {
                Log.e("ADS", "user agent: "+System.getProperty("http.agent"));
                Log.e("ADS", "play error: " + event1.getError().getMessage());
                Log.e("ADS", "play error: " + event1.getError().getErrorCode());
                Log.e("ADS", "play error: " + String.valueOf(event1.getError().getErrorCodeNumber()));
                Log.e("ADS", "play error: " + event1.getError().getErrorType());
                playLive();

            });

            mAdsManager.addAdEventListener(event1 -> {

                switch (event1.getType()) {

                    case LOADED:
                        // If the screen was left while the ad loaded, the break is thrown away
                        // instead of started.
                        if (getActivity() != null && isVisible()) {
                            getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                            tnsEventCallAds(1);
                            mAdsManager.start();
                            adStarted = true;
                        } else {
                            mAdsManager.discardAdBreak();
                            mAdsManager.destroy();
                        }
                        break;
                    case ALL_ADS_COMPLETED:
                        // The start report is matched by an end report only when the ad actually
                        // started.
                        if (getActivity() != null && isVisible()) {
                            Log.e(TAG, "ALL_ADS_COMPLETED");

                            if (adStarted) {
                                tnsEventCallAds(0);
                                adStarted = false;
                            }

                            playLive();
                        } else {
                            mAdsManager.discardAdBreak();
                            mAdsManager.destroy();
                        }
                        break;

                    case CLICKED:
                        // Only the flag is set here; loadData reads it on the next load.
                        hasClickedAds = true;
                        break;
                    default:
                        break;
                }
            });
            AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
            mAdsManager.init(adsRenderingSettings);
        });



            // Called after every listener is attached, so load and error events already have
            // handlers.
            requestAds(this.preroll);

    }


    /**
     * Returns when detached or paused and rebuilds the view if onPause released it. It then
     * attaches fresh listeners, clears playingAds and starts the stream URL from liveUrl.
     */
    private void playLive() {
        Log.e(TAG, "PLAY LIVE");
        if (getActivity()==null || isPaused){
            return;
        }
        if (liveView==null){
            initVideoPlayer();
        }

        // When the stream is ready, this reports start (1), hides the spinner, refreshes the
        // programme, activates the media session once and restarts the tick loop. Removing before
        // posting keeps a single loop running.
        liveView.setOnPreparedListener(() -> {
            if (!playingAds) {
                tnsEventCall(1);
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);

                    updateCurrent();

                    if (!mSession.isActive()) {
                        mSession.setActive(true);
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        // Tapping the session opens MainActivity; request code 99 identifies this
                        // PendingIntent, and FLAG_IMMUTABLE keeps others from changing it.
                        PendingIntent pi = PendingIntent.getActivity(getContext(), 99, intent, PendingIntent.FLAG_IMMUTABLE);
                        mSession.setSessionActivity(pi);
                    }
                    mHandler.removeCallbacks(progress);
                    mHandler.postDelayed(progress, 1000);
                }
            }


        });
        // If the view fails while an ad is using it, the ad end is reported and the stream is
        // tried instead; a failure of the live stream only reports 0 and isn't retried.
        liveView.setOnErrorListener(e -> {
            if (playingAds){
                tnsEventCallAds(0);
                playLive();
            } else {
                tnsEventCall(0);
            }

            Log.e("ERROR", "player error");
            return false;
        });
        // Tapping the video toggles the controls.
        liveView.setOnClickListener(view -> {
            if (bottom_osd.getVisibility() == View.VISIBLE) {
                hideOSD();
            } else {
                showOSD();
            }
        });

        liveView.setPlaybackStateListener(state -> {
        });

        liveView.setOnVideoSizedChangedListener((intrinsicWidth, intrinsicHeight, pixelWidthHeightRatio) -> {
            // CENTER_INSIDE is set again on every size change, so the whole frame fits inside the
            // container.
            liveView.setScaleType(ScaleType.CENTER_INSIDE);
            Log.e("VIDEO", "intrinsicWidth=" + intrinsicWidth + "; intrinsicHeight=" + intrinsicHeight + "; pixelWidthHeightRatio=" + pixelWidthHeightRatio);
        });


        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);

        // Cleared before the media is set, so the prepared callback and the progress ticks treat
        // what follows as live.
        playingAds = false;

        if (liveView == null){
            initVideoPlayer();
        }
        showOSD();
        liveView.setMedia(Uri.parse(liveUrl));
        Log.e("PLAY", liveUrl);
        liveView.start();

        // Starting and then pausing at once leaves a stream that was paused before onPause loaded
        // but not playing.
        if (!wasPlaying) {
            liveView.pause();
            wasPlaying = true;
        }

    }

    /**
     * Runs on every tick, after the schedule loads and when the stream is ready. It only rebuilds
     * when the programme at Garbage.currentEPGPosition differs from current_prog: the header texts
     * change, loadFuture fetches or rotates, and the adapter is told to redraw.
     */
    private void updateCurrent() {
        if (epg != null && epg.size() > 0) {
            int currentPosition = Garbage.currentEPGPosition(epg);
            // Items are compared by uid; a reload clears current_prog first, so it always
            // triggers a rebuild.
            if (current_prog == null || !current_prog.uid.equals(epg.get(currentPosition).uid)) {
                current_prog = epg.get(currentPosition);
                current_title.setText(current_prog.title);
                current_subtitle.setText(current_prog.progtype);
                currentEpisodeStarttime.setText(Garbage.secondsToTimestrNoSecondsNoZero(current_prog.timestampStart));
                loadFuture();
                adapterEPG.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels the pending auto-hide; in fullscreen the title strip disappears together with the
     * control bar.
     */
    public void hideOSD() {
        mHandler.removeCallbacks(osdTimer);
        bottom_osd.setVisibility(View.GONE);
        if (isFullscreen) {
            currentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each call restarts the five-second hide timer, so repeated taps keep the controls up.
     */
    void showOSD() {
        Calendar today = Calendar.getInstance();
        bottom_osd.setVisibility(View.VISIBLE);
        if (isFullscreen) {
            currentContainer.setVisibility(View.VISIBLE);
        }
        startTimer();
    }

    /**
     * The old runnable is removed before a new one is made, so only one hide is ever queued, 5000
     * ms from now.
     */
    public void startTimer() {
        mHandler.removeCallbacks(osdTimer);
        osdTimer = () -> {
            hideOSD();
        };
        mHandler.postDelayed(osdTimer, 5000);
    }

    /**
     * Action codes used here are 0 on pause or error, 1 when live is ready and 2 for the
     * heartbeat. Each call sends the channel label, the current time in epoch seconds, the email
     * when logged in or an empty string otherwise, and the page paths chosen by isPlus. Nothing is
     * sent once the fragment is detached.
     */
    private void tnsEventCall(int action){
        if (getContext()==null){
            return;
        }
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        String uid = User.logged_in ? User.email : "";


        Calendar cal = Calendar.getInstance();
        int now = (int) (cal.getTimeInMillis()/1000);



        api.tnsCall(isPlus ? "Звезда Плюс ТВ" : "Звезда ТВ", now, uid, isPlus ? "/livestream-plus" :"/livestream", isPlus ?  "/sp/zvezda-plus/" : "/schedule/", 1, action);



    }

    /**
     * Ad counterpart: 1 when an ad starts and 0 when ads finish or fail, with "adv_" paths and 0
     * in the time argument.
     */
    private void tnsEventCallAds(int action){
        if (getContext()==null){
            return;
        }
        ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
        String uid = User.logged_in ? User.email : "";


        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis()/1000;



        api.tnsCall(isPlus ? "Звезда Плюс ТВ" : "Звезда ТВ", 0, uid, isPlus ? "adv_/livestream-plus" :"adv_/livestream", isPlus ?  "/sp/zvezda-plus/" : "/schedule/", 1, action);



    }


    /**
     * Fetches tomorrow's schedule only while futureEpg is empty, then rotates; otherwise it
     * rotates at once. On a failed fetch nothing happens, and the next programme change tries the
     * fetch again.
     */
    private void loadFuture() {
        if (futureEpg.isEmpty()) {
            // The date sent is today plus one day, converted by Garbage.calendarToEpgDateParam.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            ApiZvezdatv api = ApiZvezdatv.getInstance(getContext());
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(@NonNull JSONObject result) {
                    try {
                        JSONArray res = result.getJSONArray("result");
                        for (int i=0; i<res.length(); i++){
                            futureEpg.add(new ArchiveItem(res.getJSONObject(i)));
                        }
                        constructEPG();
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {

                }
            };
            if (isPlus) {
                api.getEpgPlus(Garbage.calendarToEpgDateParam(tomorrow)).subscribeOn(Schedulers.io()).subscribe(observer);
            } else {
                api.getEpg(Garbage.calendarToEpgDateParam(tomorrow)).subscribeOn(Schedulers.io()).subscribe(observer);
            }
        } else {
            constructEPG();
        }

    }

    private void constructEPG() {
        // Rotates the list so the current programme comes first while keeping its size: each past
        // item dropped is replaced by the next item from tomorrow, while tomorrow's items last.
        // This requires current_prog to be in epg. For example, with
        // the current programme at index 12, twelve items move over.
        adapterEPG.setCurrent(current_prog);

        // shift the list so it starts at the current programme, refilling from tomorrow's schedule
        while (!epg.get(0).uid.equals(current_prog.uid)) {
            epg.remove(0);
            if (!futureEpg.isEmpty()) {
                epg.add(futureEpg.get(0));
                futureEpg.remove(0);
            }
        }
    }


    private float[] mValues;

    /**
     * Sensor events only store their values. The two orientation events unlock rotation after a
     * phone switch: only when canSwitch is false and the screen shape already matches the
     * fullscreen state, the full sensor is allowed again 500 ms later and canSwitch is set. The
     * next turn of the device then toggles again.
     */
    @Override
    public void onEvent(String eventBus, int event, Object data) {
        super.onEvent(eventBus, event, data);

        Point p = new Point();
        if (getActivity()==null){
            return;
        }
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        int width = p.x;
        int height = p.y;


        switch (eventBus) {
            case "sensor":
                mValues = (float[]) data;
                break;
            case "orientation.landscape":
                //land
                if (isFullscreen) {

                    // For example, after entering fullscreen on a phone the screen is wider than
                    // tall, so the landscape event unlocks rotation; in portrait the same event
                    // changes nothing.
                    if (width > height && !canSwitch) {
                        Log.e(TAG, "event: " + eventBus);
                        mHandler.postDelayed(() -> {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            canSwitch = true;
                        }, 500);
                    }
                }
                break;
            case "orientation.portrait":
                //port
                if (!isFullscreen) {
                    if (width < height &&!canSwitch) {
                        Log.e(TAG, "event: " + eventBus);
                        mHandler.postDelayed(() -> {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            canSwitch = true;
                        }, 500);
                    }

                }
                break;
            default:
                break;
        }
    }
}
