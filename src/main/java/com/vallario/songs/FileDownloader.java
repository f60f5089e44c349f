/*
 * Downloads one file per request intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras. startDownload then resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a ProgressReporter
 * that broadcasts PROGRESS. Outcomes go out as DOWNLOADING, DOWNLOADED, ERROR or CANCELLED
 * broadcasts that carry the request's extras. A CANCEL action handled in onStartCommand on the
 * main thread, or onDestroy, sets the volatile cancelled and aborted flags that the worker thread
 * reads.
 */
package com.vallario.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * The source URI and timestamp of the current request are what a CANCEL intent is matched
     * against; volatile because the main thread reads them while the worker thread writes them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast method needs it set.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so cancellation only aborts the transfer in progress.
     */
    ProgressReporter progressReporter;

    /**
     * Listener driven by HttpDownloader: it reports the total size, asks for a buffer size and
     * receives byte counts, and each onProgress call returns the aborted flag back to the
     * downloader.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {

        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand or onDestroy and read on the worker
         * thread, hence volatile.
         */
        volatile boolean aborted;
        private String fromUri;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total, but never below 2097152 bytes. For a 100 MB
            // (104857600-byte) file this gives 5242880 bytes; for a 10 MB file 5% is 524288, so
            // 2097152 is used. It is also 2097152 if setTotalBytes was never called.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024); // No smaller than 2MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once aborted, no further PROGRESS broadcasts are sent.
            if (!aborted) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return aborted;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already existing file. Returns null if an argument is missing or an
     * IOException occurs, in which case ERROR has already been broadcast. Throws
     * IllegalArgumentException when toPath is a directory and no file name can be guessed from the
     * URI.
     */
    private File startDownload(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;
        File file = new File(toPath);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // With overwrite off, an existing file is returned without a DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Continue the download without holding the lock
                    e.printStackTrace();
                }
            }
            String path = file.getAbsolutePath();
            broadcastDownloading(fromUri, path, intent);
            // The progress broadcasts use a copy of the request intent, so they carry the same
            // extras as the other broadcasts.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            // Blocks the worker thread until the transfer ends, fails or is aborted through the
            // reporter.
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, IOException or any unchecked exception, so the lock never outlives
            // the download.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras from the request are copied first, so the FROM_URI and TO_PATH values put below
        // win over any keys with the same names.
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.vallario.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.vallario.songs.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.vallario.songs.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.vallario.songs.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the run as cancelled, so a worker thread still inside startDownload broadcasts
        // CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressReporter != null) progressReporter.aborted = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel
        // request.
        timestamp = intent.getLongExtra("com.vallario.songs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.vallario.songs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.vallario.songs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.vallario.songs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.vallario.songs.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null)
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        else {
            File file = startDownload(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked only after startDownload returns, so a download that finished just as it was
            // cancelled is still reported as CANCELLED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.vallario.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.vallario.songs.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.vallario.songs.extra.TIMESTAMP", 0);
                // The cancel applies unless both timestamps are set and the cancel request is
                // older. For a running timestamp of 100, a cancel stamped 90 is ignored, while
                // 100, 150 or 0 cancel it.
                boolean cancel = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);
                // A cancel with no FROM_URI stops whatever is running, and an empty FROM_URI never
                // matches. Otherwise the URI must equal the current one and pass the timestamp
                // rule.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.aborted = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, is still passed to IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

}
