/*
 * Drives AudioCacheService under Robolectric against a local HTTP test server that serves a
 * 1000-byte audio file and a path answering 500. Each test sends start commands to the service,
 * lets AppHost deliver the services those commands start, waits for the cache's local broadcasts
 * through Broadcasts, and then checks cache state and files. Every service built is kept so that
 * the teardown can destroy them all and stop the server.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's broadcast actions; EXTRA is the prefix of the extra names they carry.
     */
    static final String B = "com.vallario.songs.AudioCache.broadcast.";
    static final String EXTRA = "com.vallario.songs.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final TestHttpServer server = new TestHttpServer()
            .serve("/a.ogg", 200, "audio/ogg", new byte[1000])
            .serve("/gone.ogg", 500, "text/plain", new byte[1]);
    /**
     * Registered when the test object is built, before any command runs, so no broadcast is
     * missed.
     */
    private final Broadcasts broadcasts = new Broadcasts(app, B + "DOWNLOADED",
            B + "ALREADY_IN_CACHE", B + "DELETED", B + "SAVED", B + "LOADED", B + "ERROR");
    /**
     * Services replaced during a test stay in this list so the teardown destroys them too.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Declared after services because newService adds to that list and field initializers run in
     * declaration order.
     */
    private AudioCacheService service = newService();

    /**
     * An explicit constructor declaring Exception is needed so the field initializers may throw
     * checked exceptions.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
    }

    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /**
     * Starts a download of the path, runs the services the command started and returns the
     * DOWNLOADED broadcast, whose TO_PATH extra names the cached file.
     */
    private Intent download(String path) throws Exception {
        service.onStartCommand(new Intent("com.vallario.songs.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", server.url(path)), 0, 1);
        // The download itself runs in the started services, so nothing arrives until they are
        // delivered.
        host.deliverStartedServices();
        return broadcasts.await(B + "DOWNLOADED");
    }

    @Test
    public void downloadCachesThenRepeatIsAlreadyCachedThenDeleteRemoves() throws Exception {
        String url = server.url("/a.ogg");
        File file = new File(download("/a.ogg").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1000, file.length());
        assertTrue(service.isCached(url));

        // A second request for the same URL with a new start id; with the server counting one
        // request, the answer comes from the cache.
        service.onStartCommand(new Intent("com.vallario.songs.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        broadcasts.await(B + "ALREADY_IN_CACHE");
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped()); // no download notification left

        service.onStartCommand(new Intent("com.vallario.songs.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", url), 0, 3);
        // DELETE must both remove the file and clear the entry.
        broadcasts.await(B + "DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        // Opening a cache file that does not exist yet.
        service.openCache("saved.dat", false);
        host.deliverStartedServices();
        broadcasts.await(B + "ERROR"); // no such file yet; a later answer would pass for the new load
        download("/a.ogg");
        service.onStartCommand(new Intent("com.vallario.songs.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 2);
        host.deliverStartedServices();
        broadcasts.await(B + "SAVED");
        AudioCacheService.registerCache("saved.dat", null); // a new process holds no maps

        // A fresh service knows the download only by loading saved.dat.
        service = newService();
        service.openCache("saved.dat", false);
        host.deliverStartedServices();
        broadcasts.await(B + "LOADED");
        assertTrue(service.isCached(server.url("/a.ogg")));
    }

    @Test
    public void serverErrorLeavesTheItemInError() throws Exception {
        service.onStartCommand(new Intent("com.vallario.songs.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", server.url("/gone.ogg")), 0, 1);
        host.deliverStartedServices();
        broadcasts.await(B + "ERROR");
        assertEquals(CacheItem.State.ERROR, service.cache.getState(server.url("/gone.ogg")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        File to = new File(app.getFilesDir(), "b.ogg");
        // FileDownloader is started directly and told to record the result in other.dat, not in
        // the service's own cache file.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("/a.ogg"))
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.deliverStartedServices();
        new Broadcasts(app, "com.vallario.songs.FileDownloader.broadcast.DOWNLOADED")
                .await("com.vallario.songs.FileDownloader.broadcast.DOWNLOADED");
        host.deliverStartedServices(); // the updater
        assertEquals(to.getPath(), broadcasts.await(B + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // A separate map loaded from other.dat shows the entry landed there while the service's
        // own cache stays without it.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(app.openFileInput("other.dat"));
        assertTrue(other.isCached(server.url("/a.ogg")));
        assertFalse(service.isCached(server.url("/a.ogg")));
    }

    @Test
    public void itemPushedOutOfAFullMapIsDeleted() throws Exception {
        File file = new File(download("/a.ogg").getStringExtra(EXTRA + "TO_PATH"));
        // Adds defaultCacheSize queued entries after the downloaded one, so the map would need one
        // more slot than it has and the oldest item, the download, is pushed out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/" + i, CacheItem.State.QUEUED);
        }
        // The DELETED broadcast must name the pushed-out URL, and its file must be gone.
        assertEquals(server.url("/a.ogg"), broadcasts.await(B + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }
}
