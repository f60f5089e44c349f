/*
 * Tests three TrackInfoTask subclasses by running each one the way a caller would and checking
 * what its listener receives. A shared helper builds a task through reflection, executes it, and
 * pumps the Robolectric main looper until a result arrives. The tests check the fields parsed from
 * a page served by TestHttpServer, and the tag text for file paths and asset descriptors taken
 * from ShadowMediaMetadataRetriever. They also check that failure gives back the same
 * TrackMetadata.empty() instance.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Runs the task as the screen does and returns what its listener is handed. */
    private static <P> TrackMetadata run(Class<?> kind, P param)
            throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final TrackMetadata[] result = new TrackMetadata[1];
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onFinished(TrackMetadata metadata) {
                result[0] = metadata;
            }
        };
        // The task class needs a public constructor that takes only a Listener.
        @SuppressWarnings("unchecked")
        TrackInfoTask<P> task = (TrackInfoTask<P>) kind.getConstructor(TrackInfoTask.Listener.class)
                .newInstance(listener);
        task.execute(param);
        // The loop waits at most about 1000 × 10 ms = 10 s. Idling the main looper delivers
        // onFinished. If nothing arrives, null is returned.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result[0];
    }

    private static TrackMetadata bad7(String url) throws Exception {
        return run(Bad7InfoTask.class, url);
    }

    @Test
    public void bad7ReadsTheSevenFields() throws Exception {
        TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html",
                "<html><body>12,1,40,500,9,128,Song, live</body></html>".getBytes());
        // Only /7.html is served, yet the task is given /stream, so the fields must come from a
        // request to /7.html on the same server.
        TrackMetadata m = bad7(server.url("/stream"));
        server.stop();
        // The text after the sixth comma keeps its own comma.
        assertEquals("Song, live", m.getDescription());
        int[] fields = {m.currentListeners, m.streamStatus, m.peakListeners, m.maxListeners,
                m.uniqueListeners, m.bitrate};
        // Joining the six fields into one string shows them all in a single failure message.
        assertEquals("[12, 1, 40, 500, 9, 128]", java.util.Arrays.toString(fields));
    }

    @Test
    public void bad7GivesEmptyForMalformedOrUnreachablePages() throws Exception {
        TestHttpServer server = new TestHttpServer().serve("/7.html", 200, "text/html",
                "<html><body>1,1,nope</body></html>".getBytes());
        // "nope" is not a number, so this malformed page must give the empty result.
        assertSame(TrackMetadata.empty(), bad7(server.url("/")));
        server.stop();
        // Once the server is stopped, the connection fails and the result must still be the same
        // empty instance.
        assertSame(TrackMetadata.empty(), bad7(server.url("/")));
    }

    @Test
    public void fileInfoReportsTagsOrEmpty() throws Exception {
        // Shadow metadata is keyed by path, and /music/b.mp3 gets none.
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Title and artist are joined with ", ".
        assertEquals("Tune, Band", run(FileInfoTask.class, "/music/a.mp3").getDescription());
        assertSame(TrackMetadata.empty(), run(FileInfoTask.class, "/music/b.mp3"));
    }

    @Test
    public void assetInfoReportsTagsOrEmpty() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.ogg");
        // The empty file only has to exist so that it can be opened read-only.
        new FileOutputStream(file).close();
        AssetFileDescriptor tagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The metadata is keyed by the DataSource built from this descriptor at offset 0 and
        // length 0.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                tagged.getFileDescriptor(), 0, 0), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("1999", run(AssetInfoTask.class, tagged).getDescription());
        // A second, fresh descriptor on the same file has no metadata registered, so it is
        // expected to give empty.
        AssetFileDescriptor untagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        assertSame(TrackMetadata.empty(), run(AssetInfoTask.class, untagged));
    }
}
