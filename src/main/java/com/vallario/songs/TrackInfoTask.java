package com.vallario.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up a track's information in the background and hands it to a listener:
 * {@link TrackMetadata#empty()} when nothing is found or the lookup fails.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onFinished(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(Params... params) {
        try {
            TrackMetadata metadata = params.length > 0 ? lookUp(params[0]) : null;
            return metadata != null ? metadata : TrackMetadata.empty();
        } catch (Exception e) {
            return TrackMetadata.empty();
        }
    }

    /** The information about one track, or null when there is none. */
    protected abstract TrackMetadata lookUp(Params param) throws Exception;

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread; a cancelled task calls onCancelled instead, so the listener
        // hears nothing.
        listener.onFinished(metadata);
    }

    /**
     * The tags embedded in the audio that the retriever was pointed at, joined into a
     * description; null when it has none.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) throws Exception {
        // The retriever is released on every path, so callers must not use it afterwards.
        try {
            List<String> tags = new ArrayList<>();
            // The order of the keys is the order in the description.
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int key : keys) {
                String tag = retriever.extractMetadata(key);
                // Blank tags are skipped: title "Song", a blank artist and album "Live" give
                // "Song, Live".
                if (tag != null && tag.trim().length() > 0) tags.add(tag.trim());
            }
            return tags.isEmpty() ? null : new TrackMetadata(android.text.TextUtils.join(", ", tags));
        } finally {
            retriever.release();
        }
    }
}
