/*
 * A single static check that defers wholly to CachePreferences.isCacheEnabled, so it follows
 * storage mounting.
 */
package com.ralreria.Michael;

/**
 * Whether files may be downloaded into, or deleted from, the cache: only while it has storage.
 */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isDownloadAllowed() {
        return CachePreferences.isCacheEnabled();
    }
}
