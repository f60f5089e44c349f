package com.vallario.songs;

/** How the player handles network tracks. */
public enum PlayerType {
    /**
     * The only mode: network tracks are played as streams.
     */
    STREAM
}
