/*
 * Lets screens look up a cache record by key and be told when a record's status changes.
 */
package com.ralreria.Michael;

/**
 * What the screens ask of the download cache.
 */
interface CacheRequest {
    /**
     * Told of every status change of a cache record.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem getCacheItem(String key);
}
