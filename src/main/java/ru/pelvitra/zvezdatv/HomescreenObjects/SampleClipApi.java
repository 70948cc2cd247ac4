/*
 * Every call rebuilds the single playlist from the static program list, so clips follow whatever
 * that list holds at that moment, and lookups by playlist or clip id scan a freshly built copy;
 * program must be assigned before any call.
 */
package ru.pelvitra.zvezdatv.HomescreenObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelvitra.zvezdatv.common.Data.ArchiveItem;

/**
 * Builds the home-screen playlist from the archive items SynchronizeDatabaseJobService fetched:
 * one playlist, one clip per item.
 */
public class SampleClipApi {
    private static final String PLAYLIST_ID = "programs";

    public static List<ArchiveItem> program;

    private static Playlist playlist() {
        List<Clip> clips = new ArrayList<>();
        // Clip i gets the unpublished id -1 - i, so the first item gets -1 and the second -2,
        // distinct negatives that getProgramId returns until a real program id is stored.
        for (int i = 0; i < program.size(); i++) {
            clips.add(new Clip(program.get(i), -1 - i));
        }
        return new Playlist(PLAYLIST_ID, clips);
    }

    public static List<Playlist> getDesiredPublishedChannelSet() {
        return Collections.singletonList(playlist());
    }

    public static List<Playlist> getPlaylistBlocking() {
        return Collections.singletonList(playlist());
    }

    public static Playlist getPlaylistById(String playlistId) {
        return PLAYLIST_ID.equals(playlistId) ? playlist() : null;
    }

    public static Clip getClipByIdBlocking(String clipId) {
        // Returns the first clip whose id equals clipId, or null when none match.
        for (Clip clip : playlist().getClips()) {
            if (clip.getClipId().equals(clipId)) {
                return clip;
            }
        }
        return null;
    }
}
