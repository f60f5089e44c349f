package com.vallario.songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL or a path. */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata lookUp(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Anything with a scheme is read as a URL with no extra headers. Everything else is read
        // as a local path.
        if (url.contains("://")) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else {
            retriever.setDataSource(url);
        }
        return readTags(retriever);
    }
}
