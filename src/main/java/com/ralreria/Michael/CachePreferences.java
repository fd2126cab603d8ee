/*
 * Answers two static questions from the device alone, keeping no state, so each call reads the
 * current storage state.
 */
package com.ralreria.Michael;

import android.os.Environment;

/**
 * The download cache's settings. The app has no settings screen, so they follow the device: the
 * cache is used while external storage is mounted, and queued downloads resume on their own.
 */
final class CachePreferences {
    private CachePreferences() {
    }

    static boolean isCacheEnabled() {
        // Any state other than MEDIA_MOUNTED, read-only included, turns the cache off.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
