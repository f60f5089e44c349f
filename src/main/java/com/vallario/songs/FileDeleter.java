/*
 * Deletes each given path on a background thread, then passes one combined result to the callback
 * from onPostExecute.
 */
package com.vallario.songs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells whether all of them are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; one failure makes the result false, yet the loop
            // still tries the rest, and no paths at all gives true.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
