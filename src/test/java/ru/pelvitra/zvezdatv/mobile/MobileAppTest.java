/*
 * Exercises the phone app's MainActivity tabs and the screens they open, using Robolectric against
 * the local test server started once per class. Helpers start the activity on a bottom-bar tab,
 * collect the shown texts by walking the view tree, and wait for the rows of the category lists to
 * be laid out. Assertions read adapters, started-activity intents and result intents that
 * Robolectric's shadows record. Paging is checked by scrolling a list past its end and waiting for
 * the adapter count to grow. The tests also cover tab results coming back from item screens,
 * binding and unbinding the radio service, the fullscreen switch, and the offline dialog's three
 * buttons.
 */
package ru.pelvitra.zvezdatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.mobile.Fragments.NewsFragment;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The phone app's jobs, each started from mobile.MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MobileAppTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    /**
     * Selects the tab with this item id, then runs the looper for 200 ms with a condition that
     * never holds. This only lets the fragment swap and its first requests settle, so the wait's
     * false result is ignored.
     */
    private static MainActivity start(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        Backend.idleUntil(() -> false, 200);
        return activity;
    }

    /**
     * Depth-first walk that appends the text of every shown TextView, so assertions can find a
     * heading anywhere on screen; views that are not shown are skipped.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The horizontal row of the category list at this position, once its items are laid out. */
    private static RecyclerView row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.verticalScroll);
        // Waits until the vertical list has a child at this position and that child's horizontal
        // RecyclerView has laid out a card. Asking the list before then would give null or an
        // empty row.
        assertTrue(Backend.idleUntil(() -> list.getChildCount() > position && ((RecyclerView) list.getChildAt(position)
                .findViewById(R.id.horizontalScroll)).getChildCount() > 0, 10000));
        return list.getChildAt(position).findViewById(R.id.horizontalScroll);
    }

    /**
     * Asks the sticky list's adapter to build the header for this row and reads its date label,
     * which is the heading the guide groups entries under.
     */
    private static String header(StickyListHeadersListView list, int position) {
        View header = list.getAdapter().getHeaderView(position, null, list);
        return ((TextView) header.findViewById(R.id.date)).getText().toString();
    }

    /**
     * Item screens receive the tapped item serialized in the "item" extra.
     */
    private static ArchiveItem tapped(Intent intent) {
        return (ArchiveItem) intent.getSerializableExtra("item");
    }

    @Test
    public void liveShowsTodaysGuideAndTheButtonTurnsToFullscreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StickyListHeadersListView guide = activity.findViewById(R.id.epg_view);
        // The extra second of looper time lets any follow-up work on the guide finish before its
        // headers are read.
        assertTrue(Backend.idleUntil(() -> guide.getCount() > 0, 10000));
        Backend.idleUntil(() -> false, 1000);
        assertEquals("Далее в эфире", header(guide, 0));
        // tomorrow's entries take the places of today's that have passed (none in today's first programme)
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < guide.getCount(); i++) {
            day.setTimeInMillis(((ArchiveItem) guide.getAdapter().getItem(i)).timestampStart);
            // Entries are grouped by day of year compared with tomorrow's: an entry dated tomorrow
            // must sit under "Завтра" and every other entry under "Далее в эфире".
            boolean isTomorrow = day.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
            assertEquals(isTomorrow ? "Завтра" : "Далее в эфире", header(guide, i));
        }

        // The fullscreen button only requests landscape. The layout change comes with the
        // configuration change that the test sends next.
        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The land qualifier plus configurationChange delivers the landscape configuration, after
        // which the bottom bar and the guide container must be gone.
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange();
        Backend.idleUntil(() -> false, 200);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.epg_container).getVisibility());
        // coming back to the app held in landscape keeps the live screen fullscreen
        controller.pause().resume();
        // Pausing and resuming while still in landscape must not bring the bottom bar back.
        Backend.idleUntil(() -> false, 200);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
    }

    @Test
    public void programsPageTheirRowsAndOpenAProgramOrAnEpisode() {
        MainActivity activity = start(1);
        // Row 0 is the latest-episodes row, and its first page holds 20 items.
        RecyclerView latest = row(activity, 0);
        assertTrue(texts(activity).contains("Последние выпуски программ"));
        assertEquals(20, latest.getAdapter().getItemCount());
        // A card click starts an activity for result. Robolectric records the intent instead of
        // launching anything, so the recorded entry shows the target and the request code: 0 for
        // an episode, 1 for a program.
        latest.getChildAt(0).findViewById(R.id.container).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, opened.requestCode);
        Intent episode = opened.intent;
        assertEquals(ArchiveItemActivity.class.getName(), episode.getComponent().getClassName());
        assertEquals("Первый паровоз", tapped(episode).title);
        // Scrolling far past the end loads the next page, and the count going from 20 to 40 shows
        // that this row's second page also holds 20 items.
        latest.scrollBy(100000, 0);
        assertTrue(Backend.idleUntil(() -> latest.getAdapter().getItemCount() == 40, 10000));

        // Row 1 holds programs. A card there opens the program's episode list rather than an item
        // screen, passing request, key and title.
        row(activity, 1).getChildAt(0).findViewById(R.id.container).performClick();
        ShadowActivity.IntentForResult program = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ArchiveListActivity.class.getName(), program.intent.getComponent().getClassName());
        assertEquals(1, program.requestCode);
        assertEquals("programs", program.intent.getStringExtra("request"));
        assertFalse(program.intent.getStringExtra("key").isEmpty());
        assertFalse(program.intent.getStringExtra("title").isEmpty());
    }

    @Test
    public void filmsOpenTheItemScreenAndARowKeepsPagingAfterScrollingBack() {
        MainActivity activity = start(2);
        row(activity, 0);
        assertTrue(texts(activity).contains("Фильмы онлайн"));
        ListView list = activity.findViewById(R.id.verticalScroll);
        // Jumping to the last category and back makes the first row get rebound, and that row must
        // still load its next page afterwards, reaching 28 items.
        list.setSelection(list.getCount() - 1);
        // This wait's result is not asserted; it only gives the list time to scroll away.
        Backend.idleUntil(() -> list.getFirstVisiblePosition() > 0, 1000);
        list.setSelection(0);
        assertTrue(Backend.idleUntil(() -> list.getFirstVisiblePosition() == 0, 1000));
        RecyclerView latest = row(activity, 0);
        latest.scrollBy(100000, 0);
        assertTrue(Backend.idleUntil(() -> latest.getAdapter().getItemCount() == 28, 10000));

        latest.getChildAt(0).findViewById(R.id.container).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, opened.requestCode);
        Intent film = opened.intent;
        assertEquals(ArchiveItemActivity.class.getName(), film.getComponent().getClassName());
        // A film opens the item screen with the section's request name and header title, and the
        // item carries its own video path.
        assertEquals("films-online", film.getStringExtra("request"));
        assertEquals("Фильмы", film.getStringExtra("title"));
        assertFalse(tapped(film).video_path.isEmpty());
    }

    @Test
    public void newsPagesByDayAndAnItemsTabResultSwitchesTabs() {
        MainActivity activity = start(4);
        StickyListHeadersListView list = activity.findViewById(R.id.verticalScroll);
        // News loads 20 entries on its first page. getListChildCount counts the laid-out rows of
        // the wrapped list, while getCount gives the adapter total.
        assertTrue(Backend.idleUntil(() -> list.getCount() == 20 && list.getListChildCount() > 0, 10000));
        assertTrue(texts(activity).contains("Сегодня"));
        // Selecting the last loaded row, index 19, loads the next page and brings the total to 28.
        list.setSelection(19);
        assertTrue(Backend.idleUntil(() -> list.getCount() == 28, 10000));

        list.getListChildAt(0).findViewById(R.id.container).performClick();
        ShadowActivity.IntentForResult item = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ArchiveItemActivity.class.getName(), item.intent.getComponent().getClassName());
        assertEquals("news", item.intent.getStringExtra("request"));
        // A canceled result that carries "page" 2 still switches the bottom bar to tab 2, so the
        // page extra is acted on whatever the result code.
        shadowOf(activity).receiveResult(item.intent, Activity.RESULT_CANCELED, new Intent().putExtra("page", 2));
        assertEquals(2, ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void radioPlaysTheStreamPausesOnASecondTapAndStopsWhenLiveOpens() {
        ZvezdaApplication app = (ZvezdaApplication) RuntimeEnvironment.getApplication();
        // The service is created directly and registered with the shadow application, so the app's
        // bindService connects to this instance.
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
        MainActivity activity = start(5);
        ImageView button = activity.findViewById(R.id.pause_play);
        // The click is repeated each round until Robolectric records a started service; clicks
        // before that start nothing.
        assertTrue(Backend.idleUntil(() -> {
            button.performClick();
            return shadowOf(app).peekNextStartedService() != null;
        }, 10000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("https://127.0.0.1/streams/radio.mp3", started.getStringExtra("media"));
        // Robolectric only records startService, so the recorded intent is handed to
        // onStartCommand by hand. After that, the app's serviceBound flag turns true once the
        // binding is made.
        service.onStartCommand(started, 0, 1);
        Backend.idleUntil(() -> app.serviceBound, 1000);
        // The button's drawable is identified by the resource it was created from: pause while
        // playing, and play after the second tap unbinds.
        assertEquals(R.drawable.radio_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertFalse(app.serviceBound);
        assertEquals(R.drawable.radio_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A third tap binds again; opening tab 3 must then unbind and clear the app's player.
        button.performClick();
        assertTrue(Backend.idleUntil(() -> app.serviceBound, 1000));
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(3);
        Backend.idleUntil(() -> false, 200);
        assertFalse(app.serviceBound);
        assertNull(app.player);
    }

    @Test
    public void programEpisodesPageAndTheirTabsReturnAPage() {
        // Opens ArchiveListActivity directly with a program's key, section and title, the same
        // extras a program card passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArchiveListActivity.class)
                .putExtra("key", "201412231323-1cpc.htm").putExtra("request", "programs").putExtra("title", "Легенды техники");
        ArchiveListActivity activity = Robolectric.buildActivity(ArchiveListActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.content_list);
        // The grid's first page holds 20 episodes and the second just one, so scrolling to the
        // bottom must reach 21.
        assertTrue(Backend.idleUntil(() -> grid.getAdapter().getItemCount() == 20, 10000));
        assertTrue(texts(activity).contains("Легенды техники"));
        grid.scrollBy(0, 100000);
        assertTrue(Backend.idleUntil(() -> grid.getAdapter().getItemCount() == 21, 10000));

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(4);
        // Choosing tab 4 finishes the grid with "page" 4 in its result; the activity object stays
        // in place, so its grid can still be clicked below.
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("page", -1));

        // a tab chosen on an episode's item screen finishes the grid with that page
        grid.getChildAt(0).findViewById(R.id.container).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The page from the item screen's result is copied into this screen's own result,
        // replacing the earlier 4 with 5.
        shadowOf(activity).receiveResult(episode, Activity.RESULT_CANCELED, new Intent().putExtra("page", 5));
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("page", -1));
    }

    @Test
    public void offlineDialogOffersSettingsExitAndRetry() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the activity shows the offline dialog during setup.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Нет подключения", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Проверьте подключение к интернету", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Выход", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // The positive button opens Wi-Fi settings and, as the check on controller.get shows, the
        // activity is recreated.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        MainActivity retried = controller.get();
        assertTrue(retried != activity);
        // Each recreation shows a new dialog, so the dialog is looked up again before its buttons
        // are used.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Повторить", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ((BottomNavigationView) retried.findViewById(R.id.nav_view)).setSelectedItemId(4);
        // Retry recreates the activity once more, after tab 4 was selected on the previous
        // instance.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get() != retried);
        // the recreated screen shows the tab its bottom bar restores
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.main_view) instanceof NewsFragment);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Настройки", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The neutral button, "Выход", finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
