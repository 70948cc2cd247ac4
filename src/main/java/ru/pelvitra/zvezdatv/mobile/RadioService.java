/*
 * Plays a radio stream as a started and bound service: a start command carrying a "media" extra
 * stores the URL and calls playMedia, which creates the AudioPlayer once, sets the new source on
 * it and starts playback when the player reports prepared. status holds PLAYING or PAUSED for
 * isPlaying, and onDestroy stops and releases the player.
 */
package ru.pelvitra.zvezdatv.mobile;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.devbrackets.android.exomedia.AudioPlayer;

/**
 * Bound radio player: plays the stream it was started with (extra "media") through ExoMedia's
 * AudioPlayer. ZvezdaApplication.startRadio starts and binds it, killRadio stops it.
 */
public class RadioService extends Service {

    private final IBinder binder = new LocalBinder();
    private AudioPlayer audioPlayer;
    private String media = "";
    private PlaybackStatus status = PlaybackStatus.PAUSED;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("media") != null) {
            media = intent.getStringExtra("media");
            playMedia();
        }
        // Not sticky: a start command without the "media" extra plays nothing, and a killed
        // service is not restarted by the system.
        return START_NOT_STICKY;
    }

    public boolean isPlaying() {
        return status == PlaybackStatus.PLAYING;
    }

    /**
     * Plays the stream the service was started with, from the live edge.
     */
    public void playMedia() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this);
            audioPlayer.setOnPreparedListener(() -> audioPlayer.start());
            audioPlayer.setOnErrorListener(e -> {
                // An error marks the stream PAUSED so isPlaying turns false.
                status = PlaybackStatus.PAUSED;
                return false;
            });
        }
        audioPlayer.setMedia(Uri.parse(media));
        // status reads PLAYING as soon as the source is set, before preparation finishes.
        status = PlaybackStatus.PLAYING;
    }

    @Override
    public void onDestroy() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        status = PlaybackStatus.PAUSED;
        super.onDestroy();
    }
}
