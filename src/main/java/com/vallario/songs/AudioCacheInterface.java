package com.vallario.songs;

/** The audio cache as a session of the player sees it. */
public interface AudioCacheInterface {
}
