/*
 * Keeps per-clip data in the private "HomescreenClips" preferences behind a lazily created
 * singleton: program ids under "program_" plus the clip id, and removed clip ids in the "removed"
 * string set.
 */
package ru.pelvitra.zvezdatv.HomescreenObjects;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

/**
 * Keeps, across runs, the preview-program id each clip was published under and the clips the
 * user removed from the home screen.
 */
public class SampleContentDb {
    private static SampleContentDb sInstance;
    private final SharedPreferences mPrefs;

    private SampleContentDb(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("HomescreenClips", Context.MODE_PRIVATE);
    }

    public static synchronized SampleContentDb getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SampleContentDb(context);
        }
        return sInstance;
    }

    public boolean isClipRemoved(String clipId) {
        return mPrefs.getStringSet("removed", Collections.<String>emptySet()).contains(clipId);
    }

    /**
     * Static so Clip can call it without a Context; until getInstance has run once, and when no id
     * was stored for the clip, it returns unpublishedId unchanged.
     */
    static long getProgramId(String clipId, long unpublishedId) {
        return sInstance == null ? unpublishedId : sInstance.mPrefs.getLong("program_" + clipId, unpublishedId);
    }

    public void setProgramId(String clipId, long programId) {
        mPrefs.edit().putLong("program_" + clipId, programId).apply();
    }
}
