package com.vallario.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener.
 */
public class HttpDownloader {

    public interface ProgressListener {
        /** Called once the size of the response is known, or -1 when it is not. */
        void setTotalBytes(long totalBytes);

        /** The size of the blocks read between two progress reports. */
        int getBufferSize();

        /** Called after each block; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Fetches fromUri into file. A response whose content type is in unacceptableMimeTypes is
     * not stored; neither is a download that fails or that the listener stops.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any 2xx is accepted. Other codes throw before the file is opened, so an existing
            // file is left as it was.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". The set must hold lowercase entries.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // -1 also when the length does not fit in an int.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int filled;
                do {
                    filled = 0;
                    int read;
                    // Fills the whole buffer, so every report but the last covers exactly
                    // getBufferSize() more bytes.
                    while (filled < buffer.length
                            && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    progress += filled;
                    // Leaves complete false, so the finally deletes the partial file.
                    if (listener.onProgress(progress)) return;
                } while (filled == buffer.length);
                complete = true;
            } finally {
                out.close();
                in.close();
                // Reached with complete false when the listener stops or a read or write throws.
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
