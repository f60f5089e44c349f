/*
 * Tests the playlist manager intent service by calling onStartCommand on Robolectric-built
 * instances and waiting for its broadcasts. The current playlist is static state on the manager
 * class and is cleared before each test. Expand fills that playlist from the app's track resource
 * arrays and can save it to a file, while load reads the file back into it. The cases cover the
 * expand-save-load round trip, a load refusing stale or missing files, and the errors for saving
 * with no playlist and for loading after a cancel.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named from this prefix, while extras use the separate EXTRA
     * prefix.
     */
    static final String PREFIX = Audioplayer_1597754323_094317eec7_PlaylistManager.getPackagePrefix();
    static final String EXTRA = "com.vallario.songs.PlaylistManager.extra.";
    static final String FILE = "playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(app, PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    @Before
    public void noPlaylist() {
        Audioplayer_1597754323_094317eec7_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Reuses the given manager when it is not null, so that a later intent reaches the instance
     * that saw an earlier one, as cancel-then-load needs; otherwise it builds a new instance.
     */
    static Audioplayer_1597754323_094317eec7_PlaylistManager start(
            Audioplayer_1597754323_094317eec7_PlaylistManager manager, Intent intent) {
        if (manager == null) {
            manager = Robolectric.buildIntentService(
                    Audioplayer_1597754323_094317eec7_PlaylistManager.class).create().get();
        }
        manager.onStartCommand(intent, 0, 1);
        return manager;
    }

    /**
     * Every action gets the same file name, so load reads back what expand saved.
     */
    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Expands the app's own track arrays with saving on, as the screen does. */
    static void expandAndSave(Application app, Broadcasts broadcasts) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "list";
        // The playlist to expand must be current before the EXPAND intent; its id "list" is
        // checked afterwards.
        Audioplayer_1597754323_094317eec7_PlaylistManager.setCurrentPlaylist(builder.build());
        start(null, new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Returns only after PLAYLIST_SAVED, so callers can load the file straight away.
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    @Test
    public void expandSavesAndLoadBringsThePlaylistBack() {
        expandAndSave(app, broadcasts);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.actions().toString());
        Playlist expanded = Audioplayer_1597754323_094317eec7_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", expanded.id);
        assertEquals("Morning Tone", expanded.itemAt(0).title);
        assertEquals("Night Hum", expanded.itemAt(2).title);

        Audioplayer_1597754323_094317eec7_PlaylistManager.setCurrentPlaylist(null);
        start(null, intent("LOAD"));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1597754323_094317eec7_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        // Asset tracks keep their bare file name as the URL, e.g. evening_chime.ogg for track 1.
        assertEquals("evening_chime.ogg", loaded.urlAt(1));
        // A load straight after a save reads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597754323_094317eec7_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws InterruptedException {
        expandAndSave(app, broadcasts);
        // Sleeping 200 ms and then allowing a maximum age of 100 ms makes the just-saved file
        // stale; any sleep longer than the maximum age would do.
        Thread.sleep(200);
        start(null, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 100L));
        assertEquals("STALE", broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // This FILENAME replaces the one intent() put, because putExtra overwrites the key.
        start(null, intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistAndLoadAfterCancelReportErrors() {
        // With the current playlist cleared in @Before, save has nothing to write and must report
        // ERROR_SAVING.
        start(null, intent("SAVE"));
        broadcasts.await(PREFIX + "broadcast.ERROR", EXTRA + "STATUS", "ERROR_SAVING");

        // The cancel and the load go to one manager instance, so the cancel reaches the later
        // load, which must report CANCELLED_LOADING.
        Audioplayer_1597754323_094317eec7_PlaylistManager manager = start(null, intent("CANCEL"));
        start(manager, intent("LOAD"));
        broadcasts.await(PREFIX + "broadcast.ERROR", EXTRA + "STATUS", "CANCELLED_LOADING");
        // Only the two errors are recorded, so the cancel itself is expected to broadcast nothing.
        assertTrue(broadcasts.actions().size() == 2);
    }
}
