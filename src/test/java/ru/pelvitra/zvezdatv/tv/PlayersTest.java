package ru.pelvitra.zvezdatv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.User;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    private static String video(Activity activity) {
        VideoView view = activity.findViewById(R.id.liveView);
        return view.getMediaItem() == null ? "" : view.getMediaItem().getUri().toString();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.current_title)).getText().toString();
    }

    @Test
    public void archivePlayerPlaysTheItemFillsSeeAlsoAndMovesToTheNextItem() {
        String episodes = "http://127.0.0.1/video/programs/201412231323-1cpc.htm/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchivePlayerActivity.class)
                .putExtra("item_title", "Крылья над степью").putExtra("request_url", "programs/201412231323-1cpc.htm/")
                .putExtra("array_position", 1).putExtra("item_video", episodes + "vypusk-2.mp4")
                .putExtra("item_uid", "e-201412231323-1cpc.htm-vypusk-2").putExtra("item_preroll", "");
        Activity player = Robolectric.buildActivity(ArchivePlayerActivity.class, intent).setup().get();
        assertEquals(episodes + "vypusk-2.mp4", video(player));
        assertEquals("Крылья над степью", title(player));
        RecyclerView seeAlso = player.findViewById(R.id.seeAlsoRecycler);
        assertTrue(Backend.idleUntil(() -> seeAlso.getAdapter().getItemCount() > 0, 10000));

        // "next" does nothing until the list it steps through has arrived
        assertTrue(Backend.idleUntil(() -> player.findViewById(R.id.to_next).performClick() && title(player).equals("Ледокол"), 10000));
        assertEquals(episodes + "vypusk-3.mp4", video(player));
    }

    @Test
    public void livePlayerGetsThePlusStreamAndShowsTheCurrentProgramme() {
        // a premium viewer (the Plus channel's audience) gets no preroll; the ad service never answers under Robolectric
        User.smarttv_active_premium = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("is_plus", true);
        Activity live = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        assertTrue(Backend.idleUntil(() -> video(live).equals("http://127.0.0.1/streams/live-plus.m3u8"), 15000));
        assertTrue(Backend.idleUntil(() -> !title(live).isEmpty(), 10000));
        User.smarttv_active_premium = false;
    }
}
