/*
 * Checks that the sync job writes the programs listed in SampleClipApi.program to the TV provider
 * as preview programs under one channel, and deletes the row of a program that leaves the list. A
 * provider class is registered under TvContract.AUTHORITY, so the job's inserts and deletes land
 * in a store that rows can query back one column at a time. A second test opens MainActivity with
 * a program's deep link and checks which player intent it starts.
 */
package ru.pelvitra.zvezdatv.tv.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.HomescreenObjects.SampleClipApi;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.tv.ArchivePlayerActivity;
import ru.pelvitra.zvezdatv.tv.MainActivity;
import stubs.test.TvProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeDatabaseJobServiceTest {

    /**
     * Returns one column of every row at uri; _id is queried as well, so index 1 is always the
     * requested column.
     */
    private static List<String> rows(Application app, Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id", column}, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(1));
        }
        return values;
    }

    private static void runJob() {
        // The job is started directly with null parameters, so the sync runs without a scheduler
        // firing it.
        SynchronizeDatabaseJobService service = Robolectric.setupService(SynchronizeDatabaseJobService.class);
        service.onStartJob(null);
    }

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    @Test
    public void syncPublishesTheFetchedProgramsAndDropsAGoneOne() {
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        SynchronizeDatabaseJobService.schedule(app);
        // Waits until schedule has left at least one pending job with the scheduler.
        assertTrue(Backend.idleUntil(() -> !scheduler.getAllPendingJobs().isEmpty(), 10000));
        List<String> uids = new ArrayList<>();
        // Copies the uids so the first one can still be checked after it has been removed from the
        // source list.
        for (ArchiveItem item : SampleClipApi.program) uids.add(item.uid);
        assertFalse(uids.isEmpty());

        runJob();
        // A row count equal to the program count means each program became exactly one preview
        // row.
        assertTrue(Backend.idleUntil(() -> rows(app, TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID).size() == uids.size(), 10000));
        List<String> channels = rows(app, TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID);
        assertEquals(1, channels.size());
        List<String> links = rows(app, TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI);
        // Each preview row links to the app through the playvideo path followed by the program
        // uid.
        assertTrue(links.contains("tvhomescreenchannels://ru.pelvitra.zvezdatv/playvideo/" + uids.get(0)));

        // Removing the entry from the static list the job reads makes the program disappear on the
        // next sync.
        SampleClipApi.program.remove(0);
        runJob();
        assertTrue(Backend.idleUntil(() -> rows(app, TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID).size() == uids.size() - 1, 10000));
        assertFalse(rows(app, TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID).contains(uids.get(0)));
        // The channel row stays the same across syncs and is not recreated.
        assertEquals(channels, rows(app, TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID));
    }

    @Test
    public void programLinkOpensThePlayerOnItsItem() {
        String uid = "e-201412231323-1cpc.htm-vypusk-2";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tvhomescreenchannels://ru.pelvitra.zvezdatv/playvideo/" + uid));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity below.
        assertTrue(Backend.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(ArchivePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(uid, player.getStringExtra("item_uid"));
        // The -1 default tells a missing extra apart from a real position.
        assertEquals(1, player.getIntExtra("array_position", -1));
    }
}
