package com.vallario.songs;

import android.app.IntentService;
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
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
            InputStream in = openFileInput(fileName);
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    AudioCacheService.registerCache(fileName, cache);
                }
                cache.load(in);
            } finally {
                in.close();
            }
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
