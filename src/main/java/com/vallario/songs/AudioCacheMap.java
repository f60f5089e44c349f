/*
 * Keeps one cache item per track URL in an access-ordered LinkedHashMap, so every lookup with get
 * or put moves that URL to the newest end, and a put that takes the map past its capacity evicts
 * the eldest entry. Eviction deletes the entry's file and reports to deleteListener. All reads and
 * writes of the items hold the lock on this object; status listeners are called after that lock is
 * released. save and load round-trip the items as tab-separated lines, and entries added by load
 * or mergeFrom go through the same eviction.
 */
package com.vallario.songs;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by track URL, the least recently used first. An item pushed out of a
 * full map has its file deleted. Stored as one line an item: url, path, downloaded, state and
 * progress, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Called after an eviction; deleted is true when the file is gone, either because it never
     * existed or because File.delete succeeded.
     */
    public interface DeleteListener {
        void onItemDeleted(String uri, String path, boolean deleted);
    }

    /** A map that stands for no cache; it holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local in notifyStatus, so a concurrent change between the null check and
     * the call cannot lose the listener.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order, so get counts as a use: with capacity 2,
        // putting a and b, reading a, then putting c evicts b rather than a.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With capacity 0, as in EMPTY, the entry just put is itself
                // the eldest and is removed at once, so that map stays empty.
                if (size() <= capacity) return false;
                String path = eldest.getValue().fileName;
                // An item with an empty path has no file, so it is dropped without a delete or a
                // listener call.
                if (path.length() > 0) {
                    File file = new File(path);
                    boolean deleted = !file.exists() || file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onItemDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Creates the item on first use, so every setter also adds an unknown URL and may evict
     * another; callers hold the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Called outside the synchronized blocks so a listener never runs while holding the map's
     * lock.
     */
    private void notifyStatus(String uri, CacheItem.State state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            item(uri).progress = progress;
        }
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    public void setStatus(String uri, CacheItem.State state) {
        synchronized (this) {
            item(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** The item's file path, or an empty string when it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** Where the item's file is written before it is complete. */
    public String getTempPath(String uri) {
        String path = getPath(uri);
        // For example, a path of /x/a.mp3 gives /x/a.mp3.tmp; with no path the result is empty
        // too.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /** The folder of the downloaded tracks, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getClass().getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A new file path in the cache folder for the track at uri. */
    public String createPath(String uri) {
        // The millisecond prefix keeps paths for the same URL apart when they are made at
        // different times.
        return new File(getDirectory(), System.currentTimeMillis() + "_"
                + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /** Adds the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and then inserted under this one, so
        // the two locks are never held together; the CacheItem objects themselves are shared by
        // both maps.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Existing keys keep their own item; each new key can evict this map's eldest
                // entry.
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items, one line each. */
    public void save(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open; without the
        // flush the buffered lines could be lost.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t"
                        + item.state.name() + "\t" + item.progress + "\n");
            }
        }
        writer.flush();
    }

    /** Reads items written by save into this map. */
    public void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            // The -1 limit keeps trailing empty fields: a line of four tabs yields five fields
            // instead of one, so the count check sees what was written.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) throw new IOException("Malformed cache line: " + line);
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            // parseBoolean returns false for any text but true in any case, so this field cannot
            // fail.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            try {
                // NumberFormatException from parseInt is an IllegalArgumentException, so this one
                // catch covers a bad state name and a bad number.
                item.state = CacheItem.State.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed cache line: " + line, e);
            }
            // The lock is taken per line, so lines read before a malformed one stay in the map
            // when the IOException is thrown.
            synchronized (this) {
                items.put(fields[0], item);
            }
        }
    }
}
