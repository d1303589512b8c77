package com.norneNix.almunchedhamoodalkhder;

/**
 * Told when the cache status of a key changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
