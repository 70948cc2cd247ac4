/*
 * Stand-in for the IMA ad service (com.google.ads.interactivemedia.v3, as of 3.22.0), only the members
 * the app calls. Plays one ad through the VideoAdPlayer of the display container: init loads the
 * media into it (LOADED), start plays it; the player's onPlay is reported as STARTED, its onEnded
 * as ALL_ADS_COMPLETED and its onError as a play error. discardAdBreak and destroy stop it.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdError.AdErrorCode;
import com.google.ads.interactivemedia.v3.api.AdError.AdErrorType;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final VideoAdPlayer player;
    private final AdMediaInfo media;
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean done;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay(AdMediaInfo info) {
            if (info == media) {
                event(AdEventType.STARTED);
            }
        }

        @Override
        public void onEnded(AdMediaInfo info) {
            if (info == media && stop()) {
                event(AdEventType.ALL_ADS_COMPLETED);
            }
        }

        @Override
        public void onError(AdMediaInfo info) {
            if (info == media && stop()) {
                error("the player could not play " + media.getUrl());
            }
        }

        // This stub ignores pause, progress, load and resume, whereas IMA reports pauses and
        // resumes to the event listeners as PAUSED and RESUMED.
        @Override
        public void onPause(AdMediaInfo info) {
        }

        @Override
        public void onAdProgress(AdMediaInfo info, VideoProgressUpdate progress) {
        }

        @Override
        public void onLoaded(AdMediaInfo info) {
        }

        @Override
        public void onResume(AdMediaInfo info) {
        }
    };

    /**
     * Holds only the single media file taken from the tag, while IMA's manager can run several ads
     * in a break.
     */
    AdsManager(VideoAdPlayer player, String mediaUrl) {
        this.player = player;
        this.media = new AdMediaInfo(mediaUrl);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        init(null);
    }

    /**
     * With no VideoAdPlayer, this stub posts a play error; IMA instead plays the ad in its own
     * player when the container was made without one.
     */
    public void init(AdsRenderingSettings settings) {
        if (player == null) {
            done = true;
            main.post(() -> error("no VideoAdPlayer to play " + media.getUrl()));
            return;
        }
        player.addCallback(callback);
        player.loadAd(media, new AdPodInfo() {
        });
        main.post(() -> {
            if (!done) {
                event(AdEventType.LOADED);
            }
        });
    }

    public void start() {
        if (!done) {
            player.playAd(media);
        }
    }

    public void discardAdBreak() {
        stop();
    }

    public void destroy() {
        stop();
        eventListeners.clear();
        errorListeners.clear();
    }

    /** Takes the ad off the player; true if it was still on. */
    private boolean stop() {
        if (done || player == null) {
            return false;
        }
        done = true;
        player.removeCallback(callback);
        player.stopAd(media);
        return true;
    }

    private void event(AdEventType type) {
        for (AdEvent.AdEventListener l : new ArrayList<>(eventListeners)) {
            l.onAdEvent(() -> type);
        }
    }

    private void error(String message) {
        AdError e = new AdError(AdErrorType.PLAY, AdErrorCode.VIDEO_PLAY_ERROR, message);
        for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) {
            l.onAdError(() -> e);
        }
    }
}
