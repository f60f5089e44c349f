package com.vallario.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's private files into the map registered under its name,
 * registering a new map when there is none, and reports the result by local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.vallario.songs.extra.";
    private static final String BROADCAST = "com.vallario.songs.AudioCacheLoader.broadcast.";
    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file of the app's private files into the map.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static void read(Context context, AudioCacheMap cache, String fileName) throws IOException {
        // Throws FileNotFoundException when the file is absent, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        InputStream in = context.openFileInput(fileName);
        try {
            cache.load(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            // A registered map is read into in place, so its holders see the file's items. A new
            // map is registered only after a full read, so a failed read registers nothing.
            AudioCacheMap target = cache != null ? cache
                    : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            read(this, target, fileName);
            if (cache == null) AudioCacheService.registerCache(fileName, target);
            // A cancelled load has still read and registered the map; the result only says it was
            // cancelled.
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE goes back as it came, defaulting to false, so receivers know what the
        // request was for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
