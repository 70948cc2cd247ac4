/*
 * Stand-in for androidx.tvprovider's TvContractCompat, which no registry here serves. It has only
 * the members the app calls, each passed on to the framework's android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }
}
