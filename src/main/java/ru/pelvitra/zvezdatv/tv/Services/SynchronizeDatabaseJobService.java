/*
 * Fetches archive program items from the API into the shared SampleClipApi.program list, then
 * schedules an immediate job whose AsyncTask brings the TV provider's channels and preview
 * programs in line with the desired playlists. The task reads existing channels and their programs
 * from the provider and deletes channels whose playlist id is no longer listed. It adds channels
 * for desired playlists that have none, and for each remaining channel deletes, retitles or
 * publishes programs to match the playlist's non-removed clips. The static program list is shared
 * state: schedule clears and refills it, while the task constructor only makes sure it is
 * non-null.
 */
package ru.pelvitra.zvezdatv.tv.Services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;
import ru.pelvitra.zvezdatv.HomescreenObjects.Clip;
import ru.pelvitra.zvezdatv.HomescreenObjects.Playlist;
import ru.pelvitra.zvezdatv.HomescreenObjects.SampleClipApi;
import ru.pelvitra.zvezdatv.HomescreenObjects.SampleContentDb;
import ru.pelvitra.zvezdatv.Providers.SampleTvProvider;

/**
 * An {@link JobService} sample that updates the SampleTvProvider contents asynchronously
 * on a worker thread.
 */
public class SynchronizeDatabaseJobService extends JobService {
    /**
     * Task of the running job; set in onStartJob and cleared in onPostExecute or onStopJob, so
     * onStopJob only cancels a task that is still live.
     */
    private SynchronizeDatabaseTask mSynchronizeDatabaseTask;

    /**
     * Loads the archive programs and then schedules a {@link SynchronizeDatabaseJobService}.
     */
    public static void schedule(final Context context) {
        // The program list is emptied before the request starts, so it stays empty until onSuccess
        // refills it. If the request fails, onError logs the error and no job is scheduled.
        final ApiZvezdatv api = ApiZvezdatv.getInstanceSilent(context);
        // The list is created on first use and otherwise cleared, so results from an earlier call
        // never pile up with the new ones.
        if(SampleClipApi.program == null){
            SampleClipApi.program = new ArrayList<>();
        } else {
            SampleClipApi.program.clear();
        }
        DisposableSingleObserver<JSONObject> obs = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject t) {
                try {
                    // Each element of the "result" array becomes an ArchiveItem; if any element
                    // throws, the loop stops with the items added so far left in the list, and the
                    // job is not scheduled.
                    JSONArray js = t.getJSONArray("result");
                    for(int i=0;i<js.length();i++) {
                        SampleClipApi.program.add(new ArchiveItem( js.getJSONObject(i) ));
                    }
                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                    // Job id 0 with an override deadline of 0 makes the job run as soon as
                    // possible; scheduling again with the same id replaces a pending job rather
                    // than adding a second one.
                    JobInfo jobInfo = new JobInfo.Builder(0, new ComponentName(context,
                            SynchronizeDatabaseJobService.class))
                            .setOverrideDeadline(0)
                            .build();
                    jobScheduler.schedule(jobInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(Throwable e) {
                Log.e("SERVICETEST", "Failed to load archive items", e);
            }
        };
        // Subscribed on the io scheduler with no observeOn, so onSuccess and onError run on that
        // background thread.
        api.getArchiveItems("programs", "201412231323-1cpc.htm",0,20).subscribeOn(Schedulers.io()).subscribe(obs);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mSynchronizeDatabaseTask = new SynchronizeDatabaseTask(this, jobParameters);
        mSynchronizeDatabaseTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (mSynchronizeDatabaseTask != null) {
            mSynchronizeDatabaseTask.cancel(true);
            mSynchronizeDatabaseTask = null;
        }
        return true;
    }

    /**
     * Runs the whole reconciliation on a background thread: doInBackground compares the provider
     * with the playlists, and onPostExecute closes the job.
     */
    private class SynchronizeDatabaseTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private List<Playlist> mDesiredPlaylists;
        /**
         * Maps each provider channel id to its playlist id and loaded programs; filled by
         * loadChannels, pruned when channels are deleted, and extended by loadProgramsForChannel.
         */
        private final HashMap<Long, ChannelPlaylistId> mChannelPlaylistIds = new HashMap<>();
        private JobParameters mJobParameters;

        SynchronizeDatabaseTask(Context context, JobParameters jobParameters) {
            Log.e("SERVICETEST", "SynchronizeDatabaseTask");

            mContext = context;
            mJobParameters = jobParameters;
            if(SampleClipApi.program == null){
                SampleClipApi.program = new ArrayList<>();
            }
            // The desired playlist set is taken once here, when the task is created, so later
            // changes to the shared list do not affect this run.
            mDesiredPlaylists = SampleClipApi.getDesiredPublishedChannelSet();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadChannels();
            final SampleContentDb db = SampleContentDb.getInstance(mContext);
            Log.e("CHANNELJOB", "SynchronizeDatabaseTask");
            List<Playlist> desiredlookuplist = new ArrayList<>();
            for (Playlist t: mDesiredPlaylists) desiredlookuplist.add(t);
            List<Playlist> lookuplist = SampleClipApi.getPlaylistBlocking();
            // Holds the ids of every playlist the API still has; any channel whose playlist id is
            // missing from it is deleted below.
            HashSet<String> lookup = new LinkedHashSet<>();
            for (Playlist l : lookuplist) lookup.add(l.getPlaylistId());
            // Compile a list of the channels for desired content that need to be removed.
            List<Long> mChannelToClean = new ArrayList<>();
            for (HashMap.Entry<Long, ChannelPlaylistId> e : mChannelPlaylistIds.entrySet()) {
                ChannelPlaylistId channelPlaylistId = e.getValue();
                if (!lookup.contains(channelPlaylistId.mPlaylistId)) {
                    mChannelToClean.add(channelPlaylistId.mChannelId);
                }
            }
            // Deletion happens in a second loop because removing from the map while iterating its
            // entry set would throw ConcurrentModificationException.
            for (Long mChannelId : mChannelToClean) {
                SampleTvProvider.deleteChannel(mContext, mChannelId);
                mChannelPlaylistIds.remove(mChannelId);
            }
            // entrySet is a live view, so it already excludes the channels removed above and only
            // surviving channels get their programs loaded.
            Set<HashMap.Entry<Long, ChannelPlaylistId>> entries = mChannelPlaylistIds.entrySet();
            for (HashMap.Entry<Long, ChannelPlaylistId> e : entries) {
                ChannelPlaylistId channelPlaylistId = e.getValue();
                loadProgramsForChannel(channelPlaylistId);
            }
            // A desired playlist gets a new channel only if no surviving channel carries its id;
            // channels added here are not in the map, so none of their programs are published in
            // this run.
            HashSet<String> existChannels = new HashSet<>();
            for (HashMap.Entry<Long, ChannelPlaylistId> e : entries) {
                final ChannelPlaylistId channelPlaylistId = e.getValue();
                existChannels.add(channelPlaylistId.mPlaylistId);
            }
            for (Playlist playlist : desiredlookuplist) {
                Log.e("CHANNELJOB", "playlist " + playlist.getPlaylistId());
                Log.e("CHANNELJOB", "condition = " + String.valueOf(existChannels.contains(playlist.getPlaylistId())));
                if(!existChannels.contains(playlist.getPlaylistId())) {
                    SampleTvProvider.addChannel(mContext, playlist);
                }

            }

            Set<HashMap.Entry<Long, ChannelPlaylistId>> set = mChannelPlaylistIds.entrySet();
            for (HashMap.Entry<Long, ChannelPlaylistId> e : set) {
                final ChannelPlaylistId channelPlaylistId = e.getValue();
                // Per-channel reconciliation keyed by program id. Example: non-removed clips A
                // (program 5) and B (program 7), provider programs 7 and 9. The publish map starts
                // as {5:A, 7:B} and loses 7, leaving {5:A}. The unpublish set starts as {7, 9} and
                // then loses 5 and 7, leaving {9}. Program 9 is deleted, 7 is checked for a
                // changed title, and A is published.
                final Playlist playlist = SampleClipApi.getPlaylistById(channelPlaylistId.mPlaylistId);
                HashMap<Long, Clip> mClipToPublish = new HashMap<>();
                Log.e("CHANNELJOB", "playlist clips size = " + String.valueOf(playlist.getClips().size()));
                for (Clip clip : playlist.getClips()) {
                    Log.e("CHANNELJOB", "removed check for " + clip.getClipId() + " = " + String.valueOf(db.isClipRemoved(clip.getClipId())));
                    Log.e("CHANNELJOB", "programId " + String.valueOf(clip.getProgramId()));

                    if (!db.isClipRemoved(clip.getClipId()))
                        mClipToPublish.put(clip.getProgramId(), clip);
                }
                Log.e("CHANNELJOB", "not removed size = " + String.valueOf(mClipToPublish.size()));
                // Compile a list of programs to remove. Remove from the programs to publish if
                // the program already exists in the TvProvider.
                HashSet<Long> mProgramsToUnpublish = new HashSet<>();
                for (ProgramClip programClipId : channelPlaylistId.mProgramClipId) {
                    mClipToPublish.remove(programClipId.programId);
                    mProgramsToUnpublish.add(programClipId.programId);
                }
                Log.e("CHANNELJOB", "after unpublished size = " + String.valueOf(mClipToPublish.size()));
                // Compile a list of programs that don't need to be removed. Make sure to not include
                // any programs that were originally in the mProgramsToUnpublish array that have been
                // removed from the desired set.
                for (Clip clip : playlist.getClips()) {
                    if (!db.isClipRemoved(clip.getClipId()))
                        mProgramsToUnpublish.remove(clip.getProgramId());
                }
                Log.e("CHANNELJOB", "after removed size = " + String.valueOf(mClipToPublish.size()));
                // Compile a list of the programs that need to be updated.
                List<Clip> mProgramsToUpdate = new ArrayList<>();
                for (ProgramClip programId : channelPlaylistId.mProgramClipId) {
                    if (!mProgramsToUnpublish.contains(programId.programId)) {
                        // Programs that are kept are looked up by their stored clip id; only those
                        // whose provider title differs from the clip's current title get
                        // rewritten.
                        final Clip mClip = SampleClipApi.getClipByIdBlocking(programId.clipId);
                        if (!TextUtils.equals(programId.programTitle, mClip.getTitle())) {
                            mProgramsToUpdate.add(mClip);
                        }
                    }
                }
                Log.e("CHANNELJOB", "update size = " + String.valueOf(mProgramsToUpdate.size()));
                // Unpublish any extra programs and update any necessary programs.
                unpublishPrograms(mProgramsToUnpublish);
                updateProgramsClips(mProgramsToUpdate);
                // Publish new programs.
                publishClips(mClipToPublish, channelPlaylistId.mChannelId, channelPlaylistId.mProgramClipId.size());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clearing the field before jobFinished makes a late onStopJob a no-op; passing false
            // means a completed run is not rescheduled.
            mSynchronizeDatabaseTask = null;
            jobFinished(mJobParameters, false);
        }

        private void loadChannels() {
            // Relies on CHANNELS_MAP_PROJECTION putting the channel id in column 0 and the
            // playlist id in column 1.
            try (Cursor cursor = mContext.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
                    SampleTvProvider.CHANNELS_MAP_PROJECTION, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String mPlaylistId = cursor.getString(1);
                        long mChannelId = cursor.getLong(0);
                        mChannelPlaylistIds.put(mChannelId, new ChannelPlaylistId(mPlaylistId, mChannelId));
                    }
                }
            }
        }

        private void loadProgramsForChannel(ChannelPlaylistId e) {
            Uri mProgramsPath = TvContractCompat.buildPreviewProgramsUriForChannel(e.mChannelId);
            try (Cursor cursor = mContext.getContentResolver().query(mProgramsPath,
                    SampleTvProvider.PROGRAMS_MAP_PROJECTION, null, null, null)) {
                if (cursor != null) {
                    // Walk over the cursor and look up the Clip ID
                    while (cursor.moveToNext()) {
                        // Rows with no clip id in column 1 are skipped, so those programs are
                        // never matched, deleted or updated by this task; column 0 is the program
                        // id and column 2 the title.
                        if (!cursor.isNull(1)) {
                            e.addProgram(cursor.getString(1), cursor.getLong(0),
                                    cursor.getString(2));
                        }
                    }
                }
            }
        }

        private void updateProgramsClips(List<Clip> mProgramsToUpdate) {
            for (Clip clip : mProgramsToUpdate) {
                SampleTvProvider.updateProgramClip(mContext, clip);
            }
        }

        private void unpublishPrograms(HashSet<Long> mProgramsToUnpublish) {
            for (Long id : mProgramsToUnpublish) {
                SampleTvProvider.deleteProgram(mContext, id);
            }
        }

        private void publishClips(HashMap<Long, Clip> mClipToPublish, long mChannelId, int
                mOriginalProgramsSize) {
            // Weights count down from existing plus new programs. Example: 2 existing and 3 new
            // clips give weights 5, 4, 3, assigned in HashMap iteration order rather than playlist
            // order.
            int weight = mOriginalProgramsSize + mClipToPublish.size();
            for (Clip clip : mClipToPublish.values()) {
                SampleTvProvider.publishProgram(mContext, clip, mChannelId, weight--);
            }
        }
    }

    /**
     * Helper class to store a program ID, clip ID pair.
     */
    final static class ProgramClipId {
        String mId;
        long mProgramId;
        int mViewCount;

        /**
         * Holds an id string, a program id and a view count; equality and hashing below use all
         * three fields.
         */
        ProgramClipId(String id, long programId, int viewCount) {
            mId = id;
            mProgramId = programId;
            mViewCount = viewCount;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ProgramClipId)) {
                return false;
            }
            ProgramClipId that = (ProgramClipId) o;
            return TextUtils.equals(mId, that.mId) && mProgramId == that.mProgramId && mViewCount
                                                                                       == that
                    .mViewCount;
        }

        @Override
        public int hashCode() {
            // Sums the null-safe id hash, the folded 64-bit program id and the view count, so
            // objects that are equal always hash alike.
            return 101 + (mId != null ? mId.hashCode() : 0) + (int) (mProgramId ^ (mProgramId >>>
                                                                                    32)) + mViewCount;
        }
    }

    /**
     * Pairs one provider channel id with its playlist id and collects the preview programs read
     * from that channel.
     */
    private static final class ChannelPlaylistId {
        String mPlaylistId;
        final ArrayList<ProgramClip> mProgramClipId = new ArrayList<>();
        long mChannelId;
        ChannelPlaylistId(String id, long channelId) {
            mPlaylistId = id;
            mChannelId = channelId;
        }

        /**
         * Adds entries without checking for duplicates, so calling loadProgramsForChannel twice
         * for one channel would list each program twice.
         */
        void addProgram(String clipId, long programId, String title) {
            mProgramClipId.add(new ProgramClip(clipId, programId, title));
        }
    }

    /**
     * One preview program read from the provider: its clip id, provider program id and current
     * title, used to decide deletion and retitling.
     */
    private static final class ProgramClip {
        String clipId;
        long programId;
        String programTitle;

        ProgramClip(String clipId, long programId, String programTitle) {
            this.clipId = clipId;
            this.programId = programId;
            this.programTitle = programTitle;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ProgramClip)) {
                return false;
            }
            ProgramClip that = (ProgramClip) o;
            // TextUtils.equals treats two nulls as equal, so programs with null clip ids or titles
            // still compare consistently with hashCode.
            return TextUtils.equals(clipId, that.clipId) && programId == that.programId && TextUtils.equals(programTitle, that.programTitle);
        }

        @Override
        public int hashCode() {
            // Null strings add 0 and the long id is folded into an int by xor of its halves,
            // matching the fields compared in equals.
            return 101 + (clipId != null ? clipId.hashCode() : 0) + (int) (programId ^ (programId >>> 32)) +
            (programTitle != null ? programTitle.hashCode() : 0);
        }
    }

}
