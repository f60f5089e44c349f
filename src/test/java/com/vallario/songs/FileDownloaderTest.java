/*
 * Drives the FileDownloader intent service directly under Robolectric against a local test HTTP
 * server, then checks the broadcasts it sends and the file it leaves. Each test builds a fresh
 * service, hands it a start intent, and blocks on the Broadcasts helper until a given action
 * arrives before asserting on the recorded sequence. Every test uses the same target path in the
 * app's files directory, so a test expects that file to be either absent or written whole by its
 * own run. The server is stopped after every test.
 */
package com.vallario.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix of the service's broadcast actions; actions() is compared against bare names
     * such as DOWNLOADED, so the prefix is dropped there.
     */
    private static final String P = "com.vallario.songs.FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHttpServer server = new TestHttpServer();
    private final Broadcasts broadcasts = new Broadcasts(app, P + "DOWNLOADING", P + "PROGRESS",
            P + "DOWNLOADED", P + "CANCELLED", P + "ERROR");
    private final File target = new File(app.getFilesDir(), "track.mp3");

    /**
     * Declares IOException because a field initializer may throw it, and Java requires every
     * constructor to declare the checked exceptions of instance initializers.
     */
    public FileDownloaderTest() throws IOException {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates the service through Robolectric, then calls onStartCommand itself with start id 1.
     * The instance is returned so that a later intent, such as a cancel, reaches the same service
     * that is running the download.
     */
    private FileDownloader start(Intent intent) {
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Request to fetch a path on the test server into the target file, refusing text/html
     * responses. The "caller" extra is an arbitrary marker that the first test expects to see
     * echoed back in the DOWNLOADED broadcast.
     */
    private Intent download(String path) {
        return new Intent(app, FileDownloader.class)
                .putExtra("com.vallario.songs.extra.FROM_URI", server.url(path))
                .putExtra("com.vallario.songs.extra.TO_PATH", target.getPath())
                .putStringArrayListExtra("com.vallario.songs.extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList("text/html")))
                .putExtra("caller", "mine");
    }

    @Test
    public void servedFileArrivesWholeWithBroadcastsInOrder() throws Exception {
        // 30000 bytes of value 7: the PROGRESS broadcast is expected to report all 30000, and the
        // file must match byte for byte.
        byte[] body = new byte[30000];
        Arrays.fill(body, (byte) 7);
        server.serve("/a.mp3", 200, "audio/mpeg", body);
        start(download("/a.mp3"));
        Intent done = broadcasts.await(P + "DOWNLOADED");
        // Exactly one PROGRESS broadcast is expected for this body, between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        assertEquals("mine", done.getStringExtra("caller"));
        assertEquals(target.getPath(), done.getStringExtra("com.vallario.songs.extra.TO_PATH"));
        // received holds the raw intents in arrival order, so index 1 is the PROGRESS broadcast.
        assertEquals(30000L, broadcasts.received.get(1)
                .getLongExtra("com.vallario.songs.extra.PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableTypeGivesErrorAndNoFile() throws Exception {
        // The content type carries a charset parameter, yet it must still be matched against the
        // refused "text/html".
        server.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        start(download("/page"));
        broadcasts.await(P + "ERROR");
        assertFalse(target.exists());
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
    }

    @Test
    public void missingTargetGivesInvalidParameters() {
        // Only the source URI is given; without TO_PATH the error message must equal the
        // invalid-parameters string from resources.
        start(new Intent(app, FileDownloader.class)
                .putExtra("com.vallario.songs.extra.FROM_URI", server.url("/a.mp3")));
        Intent error = broadcasts.await(P + "ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters),
                error.getStringExtra("com.vallario.songs.extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelOfTheRunningUrlOrOfWhateverRunsStopsIt() throws Exception {
        // Action-only cancel intent: the first round copies it and adds the URL being fetched,
        // while the second sends it bare.
        Intent cancel = new Intent("com.vallario.songs.FileDownloader.action.CANCEL");
        cancelStopsTheDownload("/big", new Intent(cancel)
                .putExtra("com.vallario.songs.extra.FROM_URI", server.url("/big")));
        // Clears the recorded broadcasts so that actions().get(2) in the second round indexes that
        // round's own sequence.
        broadcasts.received.clear();
        cancelStopsTheDownload("/other", cancel); // no extras: whatever runs
    }

    /**
     * Starts a download whose response stalls until the latch is released, waits for its first
     * PROGRESS, then sends the cancel to that same service instance. The latch is released in
     * finally so the server thread is freed even if the cancel call throws. The expected sequence
     * is DOWNLOADING, PROGRESS, CANCELLED, with no DOWNLOADED and no file left behind.
     */
    private void cancelStopsTheDownload(String path, Intent cancel) throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        server.serveStalled(path, release);
        FileDownloader service = start(download(path));
        broadcasts.await(P + "PROGRESS");
        try {
            service.onStartCommand(cancel, 0, 2);
        } finally {
            release.countDown();
        }
        // Once ERROR has arrived, the download's CANCELLED is already recorded at index 2.
        broadcasts.await(P + "ERROR"); // the queued cancel intent itself, handled after the download
        assertEquals("CANCELLED", broadcasts.actions().get(2));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
    }
}
