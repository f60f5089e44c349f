package com.vallario.songs;

/** Told when the state of an item of the audio cache changes. */
public interface StatusListener {
    /**
     * Called once for each change, with the item's uri and its new state.
     */
    void onStatusChanged(String uri, CacheItem.State status);
}
