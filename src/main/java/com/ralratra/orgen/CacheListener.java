package com.ralratra.orgen;

/**
 * Marks a party that follows an audio cache.
 */
interface CacheListener {

    /**
     * Told each time the cache status of a url changes.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
