/*
 * Drives the TV app's player screens end to end under Robolectric against the local Backend
 * server. Each test starts MainActivity through TvApp and waits for a row or guide list to fill.
 * It then clicks a card and builds the player activity from the intent that the click recorded.
 * Each asynchronous step is checked through Backend.idleUntil, which waits until a condition holds
 * or a timeout in milliseconds passes and returns whether it held. Login state lives in the static
 * User fields: logIn sets them and logOut clears them after every test.
 */
package ru.pelvitra.zvezdatv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.tv.DataAdapters.EpgAdapter;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MainScreenBroadcastAdapter;

/** The TV players, each opened from a card of the running TV app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlayersTest {

    @BeforeClass
    public static void server() {
        // Runs once per class, so the server is up before any activity or ApiZvezdatv call in
        // these tests reaches it.
        Backend.start();
    }

    @After
    public void logOut() {
        // Static fields outlive a test method, so without this reset a premium grant or token from
        // one test would carry into the next.
        User.smarttv_active_premium = false;
        User.logged_in = false;
        User.auth_token = "";
        User.email = "";
    }

    /** Clicks the card at this position of a main-page row and returns the intent it started. */
    private static Intent click(MainActivity tv, RecyclerView row, int position) {
        // Scrolling makes RecyclerView bind a holder for an off-screen position;
        // findViewHolderForAdapterPosition returns null until then, which is what the wait polls
        // for.
        row.scrollToPosition(position);
        assertTrue(Backend.idleUntil(() -> row.findViewHolderForAdapterPosition(position) != null, 5000));
        // The click goes to the card's inner container view rather than to itemView itself.
        row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
        // getNextStartedActivity consumes the recorded intent, so it is returned here and not
        // fetched again.
        return shadowOf(tv).getNextStartedActivity();
    }

    /** Registers a new address and logs in with the password the stand-in issued, through the app's API calls. */
    private static void logIn(Context context) {
        // nanoTime makes each registered address distinct from those of earlier tests in the same
        // server run.
        String email = "viewer" + System.nanoTime() + "@example.ru";
        ApiZvezdatv api = ApiZvezdatv.getInstance(context);
        // The one-element array lets the lambda hand back the reply; the error handler leaves it
        // null, so a failure shows up as a timed-out assertion.
        JSONObject[] reply = new JSONObject[1];
        api.registration(email).subscribe(r -> reply[0] = r, e -> { });
        assertTrue(Backend.idleUntil(() -> reply[0] != null, 10000));
        // Cleared so that the next wait only ends on the login reply, not on the registration
        // reply still held here.
        reply[0] = null;
        api.login(email, Backend.start().passwordFor(email)).subscribe(r -> reply[0] = r, e -> { });
        assertTrue(Backend.idleUntil(() -> reply[0] != null, 10000));
        // The token comes from the "result" object of the login reply; these three fields are the
        // ones logOut clears.
        User.auth_token = reply[0].optJSONObject("result").optString("token");
        User.email = email;
        User.logged_in = true;
    }

    /** The stand-in's viewing history of the logged-in user, as the history page fetches it. */
    private static String history(Context context) {
        String[] reply = new String[1];
        // An error maps to an empty string, not null, so the wait ends at once on failure and the
        // caller's contains check simply fails.
        ApiZvezdatv.getInstance(context).getHistory(1).subscribe(r -> reply[0] = r.toString(), e -> reply[0] = "");
        assertTrue(Backend.idleUntil(() -> reply[0] != null, 10000));
        return reply[0];
    }

    /**
     * Returns an empty string when no media item is set, so callers can compare with equals
     * without a null check.
     */
    private static String video(Activity activity) {
        VideoView view = activity.findViewById(R.id.liveView);
        return view.getMediaItem() == null ? "" : view.getMediaItem().getUri().toString();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.current_title)).getText().toString();
    }

    @Test
    public void archivePlayerPlaysTheCardsItemFillsSeeAlsoMovesToTheNextItemAndPostsHistory() {
        MainActivity tv = TvApp.start(1);
        // At least two cards are required so that position 1 exists to click.
        RecyclerView programs = TvApp.list(tv.getWindow().getDecorView(), R.id.lastProgramsList, 2);
        Intent intent = click(tv, programs, 1);
        assertEquals(ArchivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Logs in after the click but before the player is built, so the history the player posts
        // belongs to this user.
        logIn(tv);

        Activity player = Robolectric.buildActivity(ArchivePlayerActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("item_video"), video(player));
        assertEquals(intent.getStringExtra("item_title"), title(player));
        RecyclerView seeAlso = player.findViewById(R.id.seeAlsoRecycler);
        assertTrue(Backend.idleUntil(() -> seeAlso.getAdapter().getItemCount() > 0, 10000));

        // "next" does nothing until the list it steps through has arrived; it saves the history of the item it leaves
        String first = title(player);
        // The click is retried on every poll until it changes the title, which is why it sits
        // inside the condition rather than before the wait.
        assertTrue(Backend.idleUntil(() -> player.findViewById(R.id.to_next).performClick() && !title(player).equals(first), 10000));
        assertFalse(video(player).equals(intent.getStringExtra("item_video")));
        // The history is fetched again on each poll because posting it is asynchronous; the uid
        // from the card's extras must appear in it.
        assertTrue(Backend.idleUntil(() -> history(tv).contains(intent.getStringExtra("item_uid")), 10000));
    }

    @Test
    public void broadcastPlayerPollsTheStatusAndClosesWhenTheBroadcastHasEnded() {
        MainActivity tv = TvApp.start(1);
        RecyclerView broadcasts = TvApp.list(tv.getWindow().getDecorView(), R.id.broadcatsList, 2);
        MainScreenBroadcastAdapter adapter = (MainScreenBroadcastAdapter) broadcasts.getAdapter();
        // Finds the first card whose broadcast_status is 2, the value this test treats as an ended
        // broadcast.
        int ended = 0;
        while (adapter.feedItemList.get(ended).broadcast_status != 2) ended++;
        Intent intent = click(tv, broadcasts, ended);
        // the row was filled while this broadcast was still on air; it has ended since
        intent.putExtra("item_status", 1);

        ActivityController<ArchivePlayerActivity> controller = Robolectric.buildActivity(ArchivePlayerActivity.class, intent).setup();
        assertEquals(intent.getStringExtra("item_video"), video(controller.get()));
        // The player has to notice the ended status by polling and finish itself, and isFinishing
        // reports that.
        assertTrue(Backend.idleUntil(() -> controller.get().isFinishing(), 10000));
    }

    @Test
    public void livePlayerFallsBackFromThePrerollToTheStreamAndShowsTheCurrentProgramme() {
        MainActivity tv = TvApp.start(1);
        TextView onAir = tv.findViewById(R.id.liveTitle);
        // The on-air title loads asynchronously, so the test waits for it before using it to check
        // the player's title.
        assertTrue(Backend.idleUntil(() -> onAir.getText().length() > 0, 10000));
        tv.findViewById(R.id.liveButton).performClick();
        Intent intent = shadowOf(tv).getNextStartedActivity();
        Activity live = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        // the ad request is answered, but the stand-in has no player for IMA's own display container: the code plays the stream
        assertTrue(Backend.idleUntil(() -> video(live).equals("http://127.0.0.1/streams/live.m3u8"), 15000));
        // The live player must show the same programme title as the main screen's on-air label.
        assertTrue(Backend.idleUntil(() -> title(live).equals(onAir.getText().toString()), 10000));
    }

    @Test
    public void plusGuideEntryOnAirOpensThePlusStream() {
        MainActivity tv = TvApp.start(1);
        logIn(tv);
        // the Plus guide is for premium viewers; the stand-in never sells premium, so the test grants it
        User.smarttv_active_premium = true;
        // Menu index 4 opens the Plus guide.
        tv.selectItem(4);
        // A single timestamp is taken so every poll checks against the same moment.
        long now = System.currentTimeMillis();
        // The arrays let the polling lambda return the found row and position; -1 means nothing on
        // air has been found yet.
        RecyclerView[] row = new RecyclerView[1];
        int[] onAir = {-1};
        assertTrue(Backend.idleUntil(() -> {
            ViewGroup days = tv.findViewById(R.id.epgContainer);
            // Stops at the first day with a programme whose start is before now and whose end is
            // after it; within that day the last matching index wins, and row keeps that day's
            // list.
            for (int d = 0; days != null && d < days.getChildCount() && onAir[0] < 0; d++) {
                row[0] = days.getChildAt(d).findViewById(R.id.epgRecycler);
                EpgAdapter guide = (EpgAdapter) row[0].getAdapter();
                for (int i = 0; guide != null && i < guide.feedItemList.size(); i++) {
                    if (guide.feedItemList.get(i).timestampStart < now && guide.feedItemList.get(i).timestampEnd > now) onAir[0] = i;
                }
            }
            return onAir[0] >= 0;
        }, 10000));
        Intent intent = click(tv, row[0], onAir[0]);
        Activity live = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        // A Plus guide entry must play the Plus stream URL, which differs from the main live
        // stream.
        assertTrue(Backend.idleUntil(() -> video(live).equals("http://127.0.0.1/streams/live-plus.m3u8"), 15000));
        assertTrue(Backend.idleUntil(() -> !title(live).isEmpty(), 10000));
    }
}
