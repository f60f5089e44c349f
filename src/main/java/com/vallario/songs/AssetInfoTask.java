package com.vallario.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped as an asset of the app. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata lookUp(AssetFileDescriptor fd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset's descriptor is open on the whole app package. The offset and length mark
            // where the track lies within it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            // Closed even when reading the tags fails.
            fd.close();
        }
    }
}
