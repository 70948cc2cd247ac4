/*
 * Wraps two Android 8.0 (API 26) constructors, notification channels and audio focus request
 * builders, so callers reach them through one class marked with that API level.
 */
package ru.pelvitra.zvezdatv.tv;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
final class ApiHelper {

    static NotificationChannel createNotificationChannel(
        String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
