package com.vallario.songs;

/** What the playlist manager last did with the playlist, kept in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    SAVED,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
