package ru.pelvitra.zvezdatv.HomescreenObjects;

import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;

/**
 * One archive item shown as a preview program on the home-screen channel. The clip id is the
 * item's uid, which the program's link carries back to tv.MainActivity.
 */
public class Clip {
    private final String mClipId;
    private final String mTitle;
    private final String mPosterUri;
    private final long mUnpublishedId;

    Clip(ArchiveItem item, long unpublishedId) {
        mClipId = item.uid;
        mTitle = item.title;
        mPosterUri = item.image_16x9;
        mUnpublishedId = unpublishedId;
    }

    public String getClipId() {
        return mClipId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPosterUri() {
        return mPosterUri;
    }

    /**
     * The preview-program id this clip was published under, or a negative id of its own while it
     * is not published.
     */
    public long getProgramId() {
        return SampleContentDb.getProgramId(mClipId, mUnpublishedId);
    }
}
