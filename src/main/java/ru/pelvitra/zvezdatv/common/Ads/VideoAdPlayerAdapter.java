package ru.pelvitra.zvezdatv.common.Ads;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * IMA's VideoAdPlayer over an ExoMedia VideoView that the content uses too. While an ad plays the
 * adapter owns the view's prepared, completion and error listeners (the player code installs its
 * own for the content after the ad). They act only for the ad that is playing, and leave the view
 * when it ends or fails; a stop from IMA can come after the content took the view, so then only
 * the completion listener is cleared.
 */
public class VideoAdPlayerAdapter implements VideoAdPlayer {

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final VideoView videoView;
    private final AudioManager audioManager;
    private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdMediaInfo loadedAd;
    private boolean adPlaying = false;
    private boolean adPaused = false;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (!adPlaying || loadedAd == null) {
                return;
            }
            VideoProgressUpdate progress = getAdProgress();
            for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onAdProgress(loadedAd, progress);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoAdPlayerAdapter(VideoView videoView, AudioManager audioManager) {
        this.videoView = videoView;
        this.audioManager = audioManager;
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        if (adPlaying) {
            return;
        }
        loadedAd = adMediaInfo;
        adPaused = false;
    }

    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
        if (adPaused && adMediaInfo == loadedAd) {
            adPaused = false;
            videoView.start();
            startTicker();
            for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onResume(adMediaInfo);
            }
            return;
        }
        loadedAd = adMediaInfo;
        adPlaying = true;
        videoView.setOnPreparedListener(() -> {
            if (!isCurrent(adMediaInfo)) {
                return;
            }
            videoView.start();
            for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onLoaded(adMediaInfo);
                callback.onPlay(adMediaInfo);
            }
            startTicker();
        });
        videoView.setOnCompletionListener(() -> {
            if (!isCurrent(adMediaInfo)) {
                return;
            }
            finishAd();
            clearViewListeners();
            for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onEnded(adMediaInfo);
            }
        });
        videoView.setOnErrorListener(e -> {
            if (!isCurrent(adMediaInfo)) {
                return false;
            }
            finishAd();
            clearViewListeners();
            for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
                callback.onError(adMediaInfo);
            }
            return true;
        });
        videoView.setMedia(Uri.parse(adMediaInfo.getUrl()));
        videoView.start();
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
        if (!adPlaying) {
            return;
        }
        adPaused = true;
        handler.removeCallbacks(progressTicker);
        videoView.pause();
        for (VideoAdPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onPause(adMediaInfo);
        }
    }

    /**
     * The view itself is left to its owner, which puts the content on it or releases it (a stop
     * can come after either); only the adapter lets go of it here.
     */
    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
        if (adPlaying) {
            finishAd();
        }
        loadedAd = null;
    }

    @Override
    public void release() {
        stopAd(loadedAd);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        if (!adPlaying || videoView.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(videoView.getCurrentPosition(), videoView.getDuration());
    }

    @Override
    public int getVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }

    private void startTicker() {
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
    }

    private boolean isCurrent(AdMediaInfo adMediaInfo) {
        return adPlaying && adMediaInfo == loadedAd;
    }

    // The ad is off the view: the ticker stops; the completion listener, which content code
    // seldom sets, leaves the view.
    private void finishAd() {
        adPlaying = false;
        adPaused = false;
        handler.removeCallbacks(progressTicker);
        videoView.setOnCompletionListener(null);
    }

    private void clearViewListeners() {
        videoView.setOnPreparedListener(null);
        videoView.setOnErrorListener(null);
    }
}
