/*
 * Robolectric tests of MainActivity on a 960x540 landscape television screen: the main rows, how
 * the EPG strip colours an ended entry, search paging, a failing login request and the back key
 * leading to the exit dialog. The server is started once for the class and shared by every test,
 * while each test starts its own activity through TvApp.start. Asynchronous loads are awaited with
 * TvApp.list, or with Backend.idleUntil, which takes a condition and a millisecond limit and
 * returns whether the condition came true. The login test repoints the singleton ApiZvezdatv
 * client and puts the host back in a finally block, so later tests reach the server again.
 */
package ru.pelvitra.zvezdatv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.tv.DataAdapters.MainScreenEPGAdater;
import ru.pelvitra.zvezdatv.tv.DataAdapters.SearchArchiveItemAdapter;

/** The TV main page, search, error overlay and exit dialog, from tv.MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvMainTest {

    @BeforeClass
    public static void server() {
        // Runs once for the whole class, so all tests here share one server and whatever it holds.
        Backend.start();
    }

    @Test
    public void mainPageFillsItsRowsAndTheLiveCardOpensTheLivePlayer() {
        MainActivity activity = TvApp.start(1);
        // Waits on each of the five main-page rows in turn, so the checks below run on a page
        // whose loads have arrived.
        for (int id : new int[]{R.id.lastProgramsList, R.id.epgRecycler, R.id.broadcatsList, R.id.newsList, R.id.filmsList}) {
            TvApp.list(activity.getWindow().getDecorView(), id, 1);
        }
        // logged out: no History heading over an empty row
        assertFalse(activity.findViewById(R.id.historyListLayout).isShown());
        activity.findViewById(R.id.liveButton).performClick();
        // Robolectric records the launch intent rather than opening LiveActivity, so only the
        // target class name can be checked.
        assertEquals(LiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void epgStripColoursAnEndedEntryAlikeAtBindAndInTheOneSecondRefresh() {
        MainActivity activity = TvApp.start(1);
        RecyclerView strip = TvApp.list(activity.getWindow().getDecorView(), R.id.epgRecycler, 2);
        ArchiveItem first = ((MainScreenEPGAdater) strip.getAdapter()).feedItemList.get(0);
        // the first entry as one that has ended (just after midnight nothing of today's guide has)
        first.timestampEnd = System.currentTimeMillis() - 60000;
        first.timestampStart = first.timestampEnd - 3600000;
        first.date_published = new Date(first.timestampStart);
        // Rebinding the changed item makes the bind path see the new times, and scrolling keeps
        // position 0 on screen so a view holder exists to inspect.
        strip.getAdapter().notifyItemChanged(0);
        strip.scrollToPosition(0);
        assertTrue(Backend.idleUntil(() -> strip.findViewHolderForAdapterPosition(0) != null, 5000));
        View entry = strip.findViewHolderForAdapterPosition(0).itemView;
        int grey = activity.getResources().getColor(R.color.bar_grey);
        // Pass 0 checks the colours set at bind, and the 1100 ms idle then lets the one-second
        // refresh run once so pass 1 checks its result; the idle after pass 1 is not checked.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(grey, ((ColorDrawable) entry.findViewById(R.id.bar_container).getBackground()).getColor());
            assertEquals(grey, ((TextView) entry.findViewById(R.id.title)).getCurrentTextColor());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    @Test
    public void searchShowsResultRowsAndFilmResultsPlayAndPage() {
        MainActivity activity = TvApp.start(0);
        ((EditText) activity.findViewById(R.id.search)).setText("ний");
        RecyclerView films = TvApp.list(activity.getWindow().getDecorView(), R.id.filmsResultsList, 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filmsResultsLayout).getVisibility());
        View card = TvApp.focus(films, 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.playIcon).getVisibility());

        // the stand-in has no query with more than one page of results: let the row believe the server holds more
        SearchArchiveItemAdapter adapter = (SearchArchiveItemAdapter) films.getAdapter();
        // A maxLength above the loaded count lets the adapter load more, so focusing the
        // second-to-last card has to request page 2.
        adapter.maxLength = 30;
        TvApp.focus(films, adapter.getItemCount() - 2);
        assertTrue(Backend.idleUntil(() -> adapter.current_page == 2, 10000));
    }

    @Test
    public void loginEmailStepHidesTheSpinnerWhenTheRequestFails() {
        MainActivity activity = TvApp.start(1);
        TvApp.list(activity.getWindow().getDecorView(), R.id.filmsList, 1);
        // Points the shared API client at a local address where no API answers, so the email
        // step's request fails.
        ApiZvezdatv.getInstance(activity).setHost("http://127.0.0.1:9/api/smart-tv/v2");
        try {
            activity.showAuthPopup("viewer@example.com", false, true);
            Dialog auth = ShadowDialog.getLatestDialog();
            auth.findViewById(R.id.email_button).performClick();
            // The spinner is checked right after the click, while the request is still pending.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
            // The failure is seen as the auth dialog no longer being the latest dialog; the
            // spinner must already be gone by then.
            assertTrue(Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != auth, 10000));
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        } finally {
            // Without this restore, later tests would keep sending requests to the failing host
            // through the singleton.
            ApiZvezdatv.getInstance(activity).setHost(System.getProperty("zvezdatv.api.host"));
        }
    }

    @Test
    public void errorOverlayClosesOnBackAndBackOnTheMainPageAsksToExit() {
        MainActivity activity = TvApp.start(1);
        TvApp.list(activity.getWindow().getDecorView(), R.id.filmsList, 1);
        // Focus starts on the live button, so the assertion below shows that the overlay moves
        // focus onto its close button.
        TvApp.focus(activity.findViewById(R.id.liveButton));
        // what a card without a video shows
        activity.showErrorMessage("http://tv-channel.example/news/x");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_error_message).getVisibility());
        assertTrue(activity.findViewById(R.id.closeButton).isFocused());
        // The first BACK only closes the overlay; the second, on the bare main page, opens the
        // exit dialog.
        TvApp.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.video_error_message).getVisibility());

        TvApp.key(activity, KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.ok_button).performClick();
        // Confirming the exit dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
