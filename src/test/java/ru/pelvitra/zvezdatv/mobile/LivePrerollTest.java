package ru.pelvitra.zvezdatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.devbrackets.android.exomedia.core.ListenerMux;
import com.devbrackets.android.exomedia.core.video.ExoVideoPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;

/** The Live tab's preroll: the ad tag's media goes to the VideoView, then, when the ad ends or fails, the live stream. */
@RunWith(RobolectricTestRunner.class)
public class LivePrerollTest {
    // the MediaFile of stubs/data/ads/vast-preroll.xml and the stream of stubs/data/live.json
    private static final String AD = "http://127.0.0.1/ads/preroll-1.mp4";
    private static final String LIVE = "http://127.0.0.1/streams/live.m3u8";

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    private static VideoView videoView(Activity activity) {
        return (VideoView) ((ViewGroup) activity.findViewById(R.id.player_view_container)).getChildAt(0);
    }

    private static String media(VideoView view) {
        return view == null || view.getMediaItem() == null ? null : String.valueOf(view.getMediaItem().getUri());
    }

    /** Starts the app as the launcher does and waits until the preroll's media is on the Live tab's VideoView. */
    private static VideoView adPlaying() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(Backend.idleUntil(() -> AD.equals(media(videoView(activity))), 10000));
        return videoView(activity);
    }

    /**
     * The listener the adapter set on the view; the test calls it as the view's player would at the end
     * or a failure of the media (nothing decodes under Robolectric, and ExoMedia's own error path would
     * clear the surface through EGL, which Robolectric lacks).
     */
    private static <T> T listener(VideoView view, String name) {
        ListenerMux mux = ((ExoVideoPlayer) view.getVideoPlayer()).getMux();
        return ReflectionHelpers.getField(mux, name);
    }

    @Test
    public void liveStreamFollowsTheEndedAd() {
        VideoView view = adPlaying();
        ((OnCompletionListener) listener(view, "completionListener")).onCompletion();
        assertTrue(Backend.idleUntil(() -> LIVE.equals(media(view)), 5000));

        // the stream is prepared anew (as after each fullscreen toggle): one one-second ticker runs
        Fragment live = ((FragmentActivity) view.getContext()).getSupportFragmentManager().findFragmentById(R.id.main_view);
        Runnable ticker = ReflectionHelpers.getField(live, "progress");
        ((OnPreparedListener) listener(view, "preparedListener")).onPrepared();
        ((OnPreparedListener) listener(view, "preparedListener")).onPrepared();
        int queued = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == ticker) queued++;
        }
        assertEquals(1, queued);
    }

    @Test
    public void liveStreamFollowsTheFailedAd() {
        VideoView view = adPlaying();
        ((OnErrorListener) listener(view, "errorListener")).onError(new IOException("no media at " + AD));
        assertTrue(Backend.idleUntil(() -> LIVE.equals(media(view)), 5000));
    }
}
