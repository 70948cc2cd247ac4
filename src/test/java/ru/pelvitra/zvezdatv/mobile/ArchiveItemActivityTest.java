/*
 * Drives ArchiveItemActivity with the intents other screens send it: a request name and a header
 * title, plus either a whole serialized item or a key that the screen fetches from the local test
 * server. Each test opens the screen through open, which waits until the related list has items,
 * and then reads the title text and the VideoView's media URI. The tests cover a passed film and a
 * tap on a related card, an episode fetched by path, a news item fetched by key, and a bottom-tab
 * choice that finishes the screen with the chosen page in its result.
 */
package ru.pelvitra.zvezdatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;

@RunWith(RobolectricTestRunner.class)
public class ArchiveItemActivityTest {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    /**
     * Builds the activity through its full lifecycle, then runs the main looper for up to ten
     * seconds until the related list's adapter reports an item. The tests take a filled related
     * list as the sign that loading has finished.
     */
    private static Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(ArchiveItemActivity.class, intent).setup().get();
        RecyclerView related = activity.findViewById(R.id.related_list);
        assertTrue(Backend.idleUntil(() -> related.getAdapter().getItemCount() > 0, 10000));
        return activity;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.item_title)).getText().toString();
    }

    private static String video(Activity activity) {
        return ((VideoView) activity.findViewById(R.id.video_view)).getMediaItem().getUri().toString();
    }

    /**
     * The "request" extra names the content section and "title" the header text; callers add
     * either "item" or "key" on top of these.
     */
    private static Intent intent(String request, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), ArchiveItemActivity.class)
                .putExtra("request", request).putExtra("title", title);
    }

    @Test
    public void passedItemPlaysAndATappedRelatedItemReplacesIt() {
        ArchiveItem film = new ArchiveItem();
        film.uid = "f-film-01";
        film.title = "Дорога на север";
        film.video_path = "http://127.0.0.1/video/films-online/film-01.mp4";
        Activity activity = open(intent("films-online", "Фильмы").putExtra("item", film));
        assertEquals("Фильмы", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Дорога на север", title(activity));
        assertEquals(film.video_path, video(activity));

        RecyclerView related = activity.findViewById(R.id.related_list);
        // Robolectric lays nothing out by itself. Measuring the list and laying it out at 2000 by
        // 600 creates its child views, so the first card can be read and clicked.
        related.measure(0, 0);
        related.layout(0, 0, 2000, 600);
        TextView card = related.getChildAt(0).findViewById(R.id.name);
        String tapped = card.getText().toString();
        assertFalse(tapped.isEmpty());
        // A click on the card's container replaces the shown item right away: the title and the
        // .mp4 URI are checked straight after, with no looper wait.
        related.getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals(tapped, title(activity));
        assertTrue(video(activity).endsWith(".mp4"));
        // The related list is loaded again for the new item, and this wait checks that its items
        // arrive.
        assertTrue(Backend.idleUntil(() -> related.getAdapter().getItemCount() > 0, 10000));
    }

    @Test
    public void episodeIsFetchedByItsPath() {
        // Here the key is a path, and the expected media URI is that path under /video/programs
        // with .mp4 appended.
        Activity activity = open(intent("programs", "Легенды техники").putExtra("key", "/programs/201412231323-1cpc.htm/vypusk-1"));
        assertEquals("Первый паровоз", title(activity));
        assertEquals("http://127.0.0.1/video/programs/201412231323-1cpc.htm/vypusk-1.mp4", video(activity));
    }

    @Test
    public void newsIsFetchedByKeyAndATabReturnsItsPage() {
        Activity activity = open(intent("news", "Новости").putExtra("key", "news-01"));
        assertEquals("В городе открылся новый парк", title(activity));
        assertEquals("http://127.0.0.1/video/news/news-01.mp4", video(activity));

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(5);
        // Picking tab 5 in the bottom bar finishes this screen and returns the tab as the "page"
        // extra of the result intent.
        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("page", -1));
    }
}
