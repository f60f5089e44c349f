package com.vallario.songs;

import android.content.Context;

public class PodcastPreferences {

    /** The player type; streaming is the only one the app has. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, and every caller gets PlayerType.STREAM.
        return PlayerType.STREAM;
    }
}
