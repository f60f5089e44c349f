package com.vallario.songs;

/** What the audio cache knows of one track: its file, whether it is downloaded, its state. */
public class CacheItem {

    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * One instance is shared by every caller of empty(). Writing its public fields changes it for
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public State state = State.NONE;
    /** The path of the track's file in the cache folder; empty when it has none. */
    public String fileName = "";
    /** Where playback of the track resumes, in milliseconds. */
    public int progress;

    /** The item that stands for a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
