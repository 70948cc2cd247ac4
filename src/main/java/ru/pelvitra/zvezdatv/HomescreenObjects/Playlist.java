/*
 * Pairs a playlist id with its clip list, kept as given; SampleClipApi builds it and
 * SampleTvProvider stores the id on the channel and publishes each clip.
 */
package ru.pelvitra.zvezdatv.HomescreenObjects;

import java.util.List;

/**
 * The clips of one home-screen channel.
 */
public class Playlist {
    private final String mPlaylistId;
    private final List<Clip> mClips;

    Playlist(String playlistId, List<Clip> clips) {
        mPlaylistId = playlistId;
        mClips = clips;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public List<Clip> getClips() {
        return mClips;
    }
}
