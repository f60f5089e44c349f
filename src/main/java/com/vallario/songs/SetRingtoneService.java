/*
 * Handles one request per intent on the IntentService worker thread: reads the track, asset folder
 * and sound type from prefixed extras, picks the public directory for that type, copies the track
 * there from the app's assets or from its URL, inserts a media store row flagged for that type and
 * makes that row the system default. Exactly one local broadcast then goes out, RINGTONE_SET on
 * success or ERROR carrying the exception text, both in the default category so receivers that
 * filter on that category get them.
 */
package com.vallario.songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it to the public
 * folder of that kind of sound, registers it with the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.vallario.songs.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the request counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The success intent is built first and replaced in the catch, so one broadcast is sent
        // whichever way the work ends.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // For example TYPE_ALARM picks the alarms folder and TYPE_NOTIFICATION the
            // notifications folder; any other type lands in the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the folder when absent; if it still cannot be written, opening the output
            // below throws an IOException that becomes the ERROR broadcast.
            dir.mkdirs();
            // Local items keep the file name of their path; remote ones get a name guessed from
            // the URL, e.g. a URL ending in song.ogg gives song.ogg. A file already there with
            // that name is overwritten.
            File file = new File(dir, item.isLocal() ? new File(item.url).getName()
                    : URLUtil.guessFileName(item.url, null, null));
            // copy closes the input stream as well as the file, even when reading fails.
            copy(item.isLocal() ? getAssets().open(item.assetPath(folder))
                    : new URL(item.url).openStream(), file);

            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on the media store places files by their folder and name, not their path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the row points at the file by its absolute path instead.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file's extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types exactly one of these three flags is true, and the file is
            // never listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null row is turned into an IOException so it takes the same error path as a failed
            // copy.
            if (uri == null) throw new IOException("The media store did not take " + file);
            // Only a row that was inserted is made the default for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // toString gives the exception's class name followed by its message.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Streams the input to the file in 8 KB chunks until read returns -1; the output is closed
     * before the input, and both are closed even when a write fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
