/*
 * Exercises the audio cache through the player screen's track context menu, using three tracks
 * served by a local test HTTP server. Before each test, a playlist of those tracks is saved where
 * the app looks on start, and then the screen is launched. Tests pick menu entries on a row, then
 * settle the host repeatedly while polling the running AudioCacheService, since the downloads
 * finish asynchronously. The slow track stalls until the shared latch is released; the latch is
 * also released after each test so that the server can stop.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerCacheTest {
    private final AppHost host = new AppHost();
    /**
     * One-shot latch that holds back the /slow.ogg response; once counted down, it stays open for
     * the rest of the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final TestHttpServer server = new TestHttpServer()
            .serve("/a.ogg", 200, "audio/ogg", new byte[1000])
            .serve("/b.ogg", 200, "audio/ogg", new byte[2000])
            .serveStalled("/slow.ogg", release);
    private Activity activity;

    /**
     * Declares IOException for the server initializer, as Java requires for checked exceptions
     * thrown by instance initializers.
     */
    public PlayerCacheTest() throws IOException {
    }

    /** Saves the playlist the app finds on its start: three tracks at URLs on the test's server. */
    @Before
    public void launchWithSavedPlaylist() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        savePlaylist(host, Arrays.asList(track("/a.ogg", "A"), track("/b.ogg", "B"), track("/slow.ogg", "Slow")));
        activity = host.launch();
    }

    /** Saves the screen's playlist with these tracks, where the app looks for it on its start. */
    static void savePlaylist(AppHost host, List<AudioItem> items) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audioplayer_1597754323_094317eec7/playlist_0";
        builder.items = items;
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audioplayer_1597754323_094317eec7_playlist.json");
    }

    @After
    public void quit() {
        release.countDown();
        host.quit();
        server.stop();
    }

    private AudioItem track(String path, String title) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.url = server.url(path);
        item.title = title;
        item.type = AudioItem.Type.FILE;
        return item.build();
    }

    private void pick(int track, int title) throws Exception {
        // The child index matches the track index only while every row is on screen from the top,
        // which the three-track list allows.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track);
        PlayerScreenTest.pickFromContextMenu(host, row, title);
    }

    private AudioCacheService cache() throws Exception {
        return host.running(AudioCacheService.class);
    }

    /**
     * Settles at most 100 times and stops as soon as the URL is cached. It never fails by itself,
     * so a download that never finished shows up in the assertion that follows.
     */
    private void settleUntilCached(String path) throws Exception {
        for (int i = 0; i < 100 && !cache().isCached(server.url(path)); i++) host.settle();
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        pick(0, R.string.audio_context_menu_download);
        settleUntilCached("/a.ogg");
        // a.ogg is served as 1000 zero bytes, so a whole download leaves a 1000-byte file at the
        // cache's path.
        assertEquals(1000, new File(cache().getItemPath(server.url("/a.ogg"))).length());
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        pick(1, R.string.audio_context_menu_download_and_play);
        settleUntilCached("/b.ogg");
        // One more settle after caching lets the play step that follows the download run.
        host.settle();
        AudioService player = host.running(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getPlaybackState());
        assertEquals("B", player.getCurrentItem().title);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        pick(2, R.string.audio_context_menu_download);
        String url = server.url("/slow.ogg");
        // Waits until the cache reports DOWNLOADING, so the cancel hits a download already under
        // way while its response is held by the latch.
        for (int i = 0; i < 100 && cache().cache.getState(url) != CacheItem.State.DOWNLOADING; i++) host.settle();
        pick(2, R.string.audio_context_menu_cancel_download);
        // Releasing the stalled response after the cancel lets the download return and reach its
        // cancelled state.
        release.countDown();
        for (int i = 0; i < 100 && cache().cache.getState(url) != CacheItem.State.CANCELLED; i++) host.settle();
        assertEquals(CacheItem.State.CANCELLED, cache().cache.getState(url));
        assertFalse(cache().isCached(url));
    }

    @Test
    public void deleteFromCacheRemovesTheFile() throws Exception {
        pick(0, R.string.audio_context_menu_download);
        settleUntilCached("/a.ogg");
        File file = new File(cache().getItemPath(server.url("/a.ogg")));
        pick(0, R.string.audio_context_menu_delete_from_cache);
        assertFalse(file.exists());
        assertFalse(cache().isCached(server.url("/a.ogg")));
    }

    @Test
    public void rewindResetsThePosition() throws Exception {
        pick(0, R.string.audio_context_menu_play);
        // Advances the main looper by 1.5 seconds of playback, then stores 1500 ms as the saved
        // progress, so that rewind has a non-zero position to reset.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        cache().setItemProgress(server.url("/a.ogg"), 1500);
        pick(0, R.string.audio_context_menu_rewind);
        // The player's position may be up to a second past the start, while the cache's stored
        // progress must be exactly 0.
        assertTrue(host.running(AudioService.class).getPosition() < 1000);
        assertEquals(0, cache().getItem(server.url("/a.ogg")).progress);
    }

    @Test
    public void afterARestartTheSyncKeepsFilesThereAndDropsRemovedOnes() throws Exception {
        pick(0, R.string.audio_context_menu_download);
        pick(1, R.string.audio_context_menu_download);
        settleUntilCached("/a.ogg");
        settleUntilCached("/b.ogg");
        // Deletes b.ogg's file behind the cache's back; after the restart, the cache must drop
        // that entry and keep a.ogg.
        assertTrue(new File(cache().getItemPath(server.url("/b.ogg"))).delete());
        host.quit();
        activity = host.launch();
        assertTrue(cache().isCached(server.url("/a.ogg")));
        assertFalse(cache().isCached(server.url("/b.ogg")));
    }
}
