package com.vallario.songs;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current track, and the modes that pick the next one. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String iconUri;
    public String description;
    public Bundle extras;
    /** The asset folder that the local tracks' urls are relative to, if any. */
    public String folder;
    public Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceReason advanceReason = AdvanceReason.MANUAL;
    /** When the tracks were built, in milliseconds. */
    public long timestamp;
    public List<AudioItem> items;
    /** The playing order in SHUFFLE mode: indexes of items. */
    public List<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track; currentItem() then gives null.
     */
    private int currentIndex = -1;

    Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        subtitle = builder.subtitle;
        iconUri = builder.iconUri;
        description = builder.description;
        extras = builder.extras;
        folder = builder.folder;
        source = builder.source;
        // Modes left null in the builder keep the defaults SEQUENTIAL and OFF.
        if (builder.shuffleMode != null) shuffleMode = builder.shuffleMode;
        if (builder.repeatMode != null) repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        // The builder's list is used as is, so later changes to it show here.
        items = builder.items;
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Valid only once load has ended in DONE; before that the loader holds no builder.
        this(loader.builder);
    }

    /**
     * Whether this app keeps its playlist in a saved file, which it does where it has its private
     * files folder.
     */
    public static boolean hasSaved(Context context) {
        File dir = context.getFilesDir();
        return dir != null && dir.isDirectory();
    }

    /** Checks the class's rules before playlists are compared; there are none to check. */
    public static void validate() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against size. With an index outside the list, currentItem() gives null and
        // next() starts at the first track in the playing order.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** True when the other playlist is the same list, by its id. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** Draws a new random playing order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The playing order: the shuffle order in SHUFFLE mode, else the list's own. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Redrawn only when the size changes. Replacing tracks without changing their count
            // keeps the old order.
            if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the track after the current one in the playing order. A track that ends in
     * ONE_TRACK mode is played again; after the last track the order starts over only in
     * ALL_TRACKS mode.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        // Recorded even when there is no next track.
        advanceReason = reason;
        if (size() == 0) return false;
        // Only a track that came to its end repeats. A manual next still moves on, and the index
        // stays unchanged here.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // With order [2, 0, 1] and current 0, the position is 2, so index 1 plays next. A current
        // index not in the order gives position 0, the first track.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the playing order; before the first track
     * only in ALL_TRACKS mode, to the last.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        advanceReason = AdvanceReason.MANUAL;
        if (size() == 0) return false;
        List<Integer> order = order();
        // With order [2, 0, 1] and current 2, the position is -1. That wraps to index 1 only in
        // ALL_TRACKS mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    public static class Builder {
        public enum LoadState { LOADING, LOADED, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String subtitle;
        public String iconUri;
        public String description;
        public Bundle extras;
        public String folder;
        public List<AudioItem> items;
        public LoadState loadState;
        public long timestamp;
        public Source source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;

        /**
         * The context is not used; the expander passes null.
         */
        public Builder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /** Reads a playlist from, or writes one to, a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a state set on another thread is seen between the reads of the file.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        Builder builder;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved in the file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked between blocks. A cancelled load returns with no builder
                // and the state left CANCELLED.
                for (int read; (read = in.read(buffer)) != -1 && !isCancelled(); ) {
                    text.write(buffer, 0, read);
                }
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Builder loaded = new Builder(context);
                // Absent keys give null. Save omits null fields, so they come back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.iconUri = json.optString("iconUri", null);
                loaded.description = json.optString("description", null);
                loaded.folder = json.optString("folder", null);
                if (json.has("source")) loaded.source = Source.valueOf(json.getString("source"));
                // shuffleMode, repeatMode, timestamp, items, savedAt and each item's type are
                // required. A missing key or an unknown enum name sets FAILED and throws
                // IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.timestamp = json.getLong("timestamp");
                JSONArray items = json.getJSONArray("items");
                loaded.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("url", null),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("artist", null), item.optString("album", null),
                            item.optString("year", null), AudioItem.Type.valueOf(item.getString("type"))));
                }
                loaded.loadState = Builder.LoadState.LOADED;
                builder = loaded;
                timestamp = json.getLong("savedAt");
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /** Writes the playlist to the file, stamped with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // savedAt is when the file was written; timestamp is when the tracks were built.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("iconUri", playlist.iconUri);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                // Written only when set, matching the has() check in load.
                if (playlist.source != null) json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.itemAt(i);
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", items);
                // Opened only after the JSON is built, so an error while building leaves the
                // previous file whole. MODE_PRIVATE replaces any existing file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's tracks from the string arrays that describe them. */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that cancel() from another thread is seen by the loop in expand.
         */
        public volatile State state = State.PENDING;
        public String subtitle;
        public String iconUri;
        public String description;
        public Bundle extras;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * One track for each index of the arrays, whose type names are AudioItem.Type names.
         * Arrays of different lengths give no tracks.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                              String[] trackTypes) {
            state = State.RUNNING;
            Builder builder = new Builder(null);
            builder.id = id;
            builder.title = title;
            builder.subtitle = subtitle;
            builder.iconUri = iconUri;
            builder.description = description;
            builder.extras = extras;
            builder.source = Source.AUTOMATIC;
            builder.loadState = Builder.LoadState.LOADING;
            // Arrays of different lengths leave items null. The playlist then has size 0 but is
            // still marked LOADED.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                builder.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track. The returned builder holds the tracks made so far
                    // and is marked CANCELLED.
                    if (isCancelled()) {
                        builder.loadState = Builder.LoadState.CANCELLED;
                        return builder;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.url = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand.
                    item.type = AudioItem.Type.valueOf(trackTypes[i]);
                    builder.items.add(item.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            builder.loadState = Builder.LoadState.LOADED;
            // A cancel after the loop keeps the expander CANCELLED even though the builder says
            // LOADED.
            if (!isCancelled()) state = State.DONE;
            return builder;
        }
    }
}
