/*
 * Robolectric tests that open side-menu pages of MainActivity by index, through TvApp.start or
 * clicks on menuArray children, and check that each page fills from the shared server. They cover
 * folder episodes paging, five guide days, the premium gate, per-status broadcast rows, news
 * paging and radio playback. Paging is driven as a viewer would drive it: an item near the end of
 * the loaded page gets focus, then the test waits for the list to grow. The premium test sets
 * static User flags and clears them in finally so that tests run afterwards see a logged-out user.
 */
package ru.pelvitra.zvezdatv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

import com.devbrackets.android.exomedia.AudioPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.tv.DataAdapters.ArchiveItemAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.BroadcastAdapter;
import ru.pelvitra.zvezdatv.tv.Fragments.BroadcastsFragment;

/** The TV side-menu pages (programs, films, live guides, broadcasts, news, radio) from tv.MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvPagesTest {

    @BeforeClass
    public static void server() {
        // Started once for the class; every test here talks to this one server.
        Backend.start();
    }

    /** The category row (horizontal list) at this position of the programs/films page, once filled. */
    private static RecyclerView row(MainActivity activity, int position) {
        ViewGroup rows = activity.findViewById(R.id.mainFragmentScrollLayout);
        // Category rows are added as their data arrives, so asking for row N waits up to 20 s for
        // N+1 rows.
        assertTrue(Backend.idleUntil(() -> rows.getChildCount() > position, 20000));
        return TvApp.list(rows.getChildAt(position), R.id.horizontalScroll, 1);
    }

    @Test
    public void programsPageOpensAProgramFolderAndPagesItsEpisodesAndFilmsPageShowsRows() {
        MainActivity activity = TvApp.start(2);
        RecyclerView programs = null;
        int position = -1;
        // Scans rows from the first until one holds the program's URL; there is no upper bound, so
        // if the URL never appears, row() fails its 20 s wait and the test fails there.
        for (int r = 0; position < 0; r++) {
            programs = row(activity, r);
            ArrayList<ArchiveItem> items = ((ArchiveItemAdapter) programs.getAdapter()).feedItemList;
            for (int i = 0; i < items.size() && position < 0; i++) {
                if (items.get(i).url.equals("/programs/201412231323-1cpc.htm")) position = i;
            }
        }
        TvApp.focus(programs, position).performClick();

        // The first page brings 20 episodes; focusing index 18, next to the end, makes the folder
        // ask for the next page, which adds the 21st.
        RecyclerView episodes = TvApp.list(activity.findViewById(R.id.singleProgLayout), R.id.horizontalScroll, 20);
        TvApp.focus(episodes, 18);
        // the second page of this program's 21 episodes, not of the focused episode's (empty) folder
        TvApp.list(activity.findViewById(R.id.singleProgLayout), R.id.horizontalScroll, 21);
        ArrayList<ArchiveItem> loaded = ((ArchiveItemAdapter) episodes.getAdapter()).feedItemList;
        assertEquals(21, loaded.size());
        assertEquals("Радиола", loaded.get(20).title);
        // the folder's focus step, posted 50 ms after the page arrived, runs before the viewer leaves the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Menu entry 7 is then opened, and its first category row must hold items.
        activity.menuArray.getChildAt(7).performClick();
        assertTrue(row(activity, 0).getAdapter().getItemCount() > 0);
    }

    @Test
    public void liveGuideShowsFiveDays() {
        MainActivity activity = TvApp.start(3);
        ViewGroup days = activity.findViewById(R.id.epgContainer);
        // Exactly five day containers, and each must fill its guide list.
        assertEquals(5, days.getChildCount());
        for (int i = 0; i < 5; i++) TvApp.list(days.getChildAt(i), R.id.epgRecycler, 1);
    }

    @Test
    public void plusGuideIsBehindPremium() {
        MainActivity activity = TvApp.start(1);
        // Logged out and without premium, menu entry 4 shows an upsell dialog with a button to the
        // profile instead of the guide.
        activity.menuArray.getChildAt(4).performClick();
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell.isShowing());
        assertTrue(upsell.findViewById(R.id.to_profile).isShown());
        upsell.cancel();

        // These flags are static, so they outlive this test; the finally block resets them.
        User.logged_in = true;
        User.smarttv_active_premium = true;
        try {
            activity.menuArray.getChildAt(4).performClick();
            // The condition is never true, so this simply runs the main looper for 200 ms and
            // ignores the result.
            Backend.idleUntil(() -> false, 200);
            TvApp.list(((ViewGroup) activity.findViewById(R.id.epgContainer)).getChildAt(0), R.id.epgRecycler, 1);
            assertEquals("Звезда плюс", ((TextView) activity.findViewById(R.id.currentCarouselName)).getText().toString());
        } finally {
            User.logged_in = false;
            User.smarttv_active_premium = false;
        }
    }

    @Test
    public void broadcastsPageShowsThreeRowsEachPagingItsOwnList() {
        MainActivity activity = TvApp.start(5);
        BroadcastsFragment fragment = (BroadcastsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int[] lists = {R.id.anonsBroadcastsList, R.id.actualBroadcastsList, R.id.latestBroadcatsList};
        // The status index is the position in lists: every broadcast in row 0 must carry status 0,
        // in row 1 status 1 and in row 2 status 2.
        for (int status = 0; status < 3; status++) {
            BroadcastAdapter adapter = (BroadcastAdapter) TvApp.list(activity.getWindow().getDecorView(), lists[status], 1).getAdapter();
            int size = adapter.getItemCount();
            // ask the row for its first page once more: it must come from the row's own list
            adapter.current_page = 0;
            fragment.uploadMore(adapter);
            assertTrue(Backend.idleUntil(() -> adapter.getItemCount() == 2 * size, 10000));
            for (Broadcast broadcast : adapter.feedItemList) assertEquals(status, broadcast.broadcast_status);
        }
    }

    @Test
    public void newsPagePagesOnFocus() {
        MainActivity activity = TvApp.start(6);
        RecyclerView news = TvApp.list(activity.getWindow().getDecorView(), R.id.horizontalScroll, 20);
        // 20 items on the first page; focusing index 18 asks for more, and reaching 28 shows that
        // the next page added at least 8.
        TvApp.focus(news, 18);
        TvApp.list(activity.getWindow().getDecorView(), R.id.horizontalScroll, 28);
    }

    @Test
    public void radioPageShowsTheProgrammeAndHandsTheStreamToThePlayer() {
        MainActivity activity = TvApp.start(8);
        TextView title = activity.findViewById(R.id.liveTitle);
        assertTrue(Backend.idleUntil(() -> title.getText().length() > 0, 10000));
        activity.findViewById(R.id.liveButton).performClick();
        // The fragment keeps its player in a private field, read here by reflection.
        AudioPlayer player = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "audioPlayer");
        assertTrue(Backend.idleUntil(() -> player.getMediaItem() != null, 10000));
        // The fragment hands the player the stream URL served by the test server.
        assertEquals("http://127.0.0.1/streams/radio.mp3", player.getMediaItem().getUri().toString());

        // LEFT from the button, with no menu row remembered, goes back to the radio row
        activity.findViewById(R.id.liveButton).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(activity.menuArray.getChildAt(8).isFocused());
    }
}
