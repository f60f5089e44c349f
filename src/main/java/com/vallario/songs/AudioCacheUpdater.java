package com.vallario.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the open one: the map
 * registered under that name, or the one in the file, gets KEY as downloaded at PATH and is
 * written back. Reports by local broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.vallario.songs.extra.";
    private static final String BROADCAST = "com.vallario.songs.AudioCacheUpdater.broadcast.";
    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            // A map not registered is read from the file into a map of its own, which is written
            // back but never registered.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    AudioCacheLoader.read(this, cache, fileName);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty.
                }
            }
            // The path and downloaded flag are set before setStatus tells the status listener, so
            // the listener sees a complete item.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.State.DOWNLOADED);
            // When cancelled, a registered map keeps the change in memory, but the file is not
            // written.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, cache, fileName);
                result = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        // All the request's extras go back, so receivers get the file name, key and path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
