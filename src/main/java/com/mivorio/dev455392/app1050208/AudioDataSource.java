package com.mivorio.dev455392.app1050208;

/**
 * What the episode lists read from the audio cache for each uri.
 */
public interface AudioDataSource {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean hasFile(String uri);

    /** The play position, -1 for none. */
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);
}
