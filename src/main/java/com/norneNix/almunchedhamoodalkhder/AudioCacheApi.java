package com.norneNix.almunchedhamoodalkhder;

/**
 * What the episode lists read from the audio cache: the saved play position and the cache status
 * of a key (the episode's source URI).
 */
public interface AudioCacheApi {
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
