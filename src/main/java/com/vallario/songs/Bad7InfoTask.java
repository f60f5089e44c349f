/*
 * Implements the lookup step of TrackInfoTask for a stream: it asks the stream's own host for its
 * status page, strips the markup, and turns the comma-separated figures into a TrackMetadata, or
 * null when the page is unavailable or short.
 */
package com.vallario.songs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its Shoutcast v1 server: the page /7.html at the stream's
 * host and port, whose body is currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle.
 */
public class Bad7InfoTask extends TrackInfoTask<String> {

    public Bad7InfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata lookUp(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        // A stream URL without a port gives -1 here, which makes the new URL use the protocol's
        // default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Shoutcast answers browsers with the page, other clients with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
            in.close();
            // The limit of 7 keeps commas inside the title, so "12,1,30,100,9,128,Artist, Song"
            // gives fields[6] = "Artist, Song".
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) return null;
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            // A field that is not a number throws NumberFormatException out of lookUp instead of
            // returning null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } finally {
            // Runs on the null returns and on exceptions alike.
            connection.disconnect();
        }
    }
}
