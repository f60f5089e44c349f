package com.vallario.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under a file name to that file in the app's private
 * files, as a foreground service, and reports the result by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.vallario.songs.extra.";
    private static final String BROADCAST = "com.vallario.songs.AudioCacheSaver.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the notification of a cache file being written, as a foreground service must. */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .build());
    }

    /** Writes the map to the file. */
    static void write(Context context, AudioCacheMap cache, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file's old contents.
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            cache.save(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first thing, because a service started in the foreground must soon show its
        // notification.
        startForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Only a registered map is saved; with none the result stays ERROR.
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        // Cancellation is checked only before writing; a write that has begun runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                write(this, cache, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true also removes the notification.
        stopForeground(true);
        // The file name goes back so receivers can match the result to their request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName));
    }
}
