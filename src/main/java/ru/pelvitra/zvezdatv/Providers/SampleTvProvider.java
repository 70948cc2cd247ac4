/*
 * Inserts one preview channel per playlist through the ContentResolver, then a preview program for
 * each clip not marked removed, and records each new program row id in SampleContentDb so
 * Clip.getProgramId can later address that row for a title update or deletion. Channel rows carry
 * the playlist id and program rows the clip id in COLUMN_INTERNAL_PROVIDER_ID, which the two
 * projections read back together with the row ids.
 */
package ru.pelvitra.zvezdatv.Providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

import ru.pelvitra.zvezdatv.HomescreenObjects.Clip;
import ru.pelvitra.zvezdatv.HomescreenObjects.Playlist;
import ru.pelvitra.zvezdatv.HomescreenObjects.SampleContentDb;
import ru.pelvitra.zvezdatv.R;

/**
 * Writes the home-screen channel and its preview programs through the TvContract columns. A
 * program's link is tvhomescreenchannels://ru.pelvitra.zvezdatv/playvideo/(clip id), which
 * tv.MainActivity opens in the player.
 */
public class SampleTvProvider {
    /**
     * Row id and internal provider id, the columns that tie channel rows to playlist ids.
     */
    public static final String[] CHANNELS_MAP_PROJECTION = {
            TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID};

    public static final String[] PROGRAMS_MAP_PROJECTION = {
            TvContract.PreviewPrograms._ID, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContract.PreviewPrograms.COLUMN_TITLE};

    /**
     * Adds the channel and publishes the playlist's clips on it at once.
     */
    public static long addChannel(Context context, Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, context.getString(R.string.app_name));
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, playlist.getPlaylistId());
        Uri uri = context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
        // parseId takes the trailing number of the returned row URI as the channel id.
        long channelId = ContentUris.parseId(uri);
        SampleContentDb db = SampleContentDb.getInstance(context);
        // Weights count down from the clip count, so with three clips the first published gets 3,
        // the next 2 and the last 1; a removed clip skips the decrement, so published clips get
        // consecutive weights.
        int weight = playlist.getClips().size();
        for (Clip clip : playlist.getClips()) {
            if (!db.isClipRemoved(clip.getClipId()))
                publishProgram(context, clip, channelId, weight--);
        }
        return channelId;
    }

    public static void deleteChannel(Context context, long channelId) {
        context.getContentResolver().delete(TvContract.buildChannelUri(channelId), null, null);
    }

    public static void publishProgram(Context context, Clip clip, long channelId, int weight) {
        ContentValues values = new ContentValues();
        values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        values.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP);
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, clip.getTitle());
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, clip.getPosterUri());
        values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9);
        values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, "tvhomescreenchannels://ru.pelvitra.zvezdatv/playvideo/" + clip.getClipId());
        values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, clip.getClipId());
        values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
        Uri uri = context.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, values);
        // Storing the new row id makes later getProgramId calls return it instead of the clip's
        // negative unpublished id.
        SampleContentDb.getInstance(context).setProgramId(clip.getClipId(), ContentUris.parseId(uri));
    }

    public static void updateProgramClip(Context context, Clip clip) {
        ContentValues values = new ContentValues();
        values.put(TvContract.PreviewPrograms.COLUMN_TITLE, clip.getTitle());
        // Changes only the title, on the row at the clip's stored program id.
        context.getContentResolver().update(TvContract.buildPreviewProgramUri(clip.getProgramId()), values, null, null);
    }

    public static void deleteProgram(Context context, long programId) {
        context.getContentResolver().delete(TvContract.buildPreviewProgramUri(programId), null, null);
    }
}
