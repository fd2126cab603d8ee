/*
 * Holds the state of one cached file: its local name, whether it is pinned, its CacheStatus and a
 * playback position; getDefault hands out a new blank record.
 */
package com.ralreria.Michael;

/**
 * The cache record of one remote file, keyed by its URL.
 */
public class CacheItem {
    enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** Name of the local copy inside the cache directory; empty while there is none. */
    String fileName = "";
    /** The local copy is complete and kept. */
    boolean pinned;
    /**
     * Starts at NONE, so a default record reports no activity.
     */
    CacheStatus status = CacheStatus.NONE;
    /** Playback position in milliseconds. */
    int progress;

    /**
     * A fresh record, for keys the cache does not hold.
     */
    static CacheItem getDefault() {
        return new CacheItem();
    }
}
