package com.vallario.songs;

/**
 * What a track information lookup found: a description, and for a live stream its server's
 * listener and bitrate figures.
 */
public class TrackMetadata {
    /**
     * The description is empty, not null.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * Every figure stays 0 unless a lookup sets it; never set them on empty(), which every caller
     * shares.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    public TrackMetadata(String description) {
        this.description = description;
    }

    /** The one shared instance that stands for "nothing found". */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
