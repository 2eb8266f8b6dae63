package com.dalrinor.westlifemp3;

import android.os.Environment;

/**
 * Cache settings. The app has no settings screen for them, so they follow the device state.
 */
public final class AudioCachePreferences {

    private AudioCachePreferences() {
    }

    /**
     * The cache lives in the app's external files folder, so it is usable only while external
     * storage is mounted.
     */
    public static boolean isCacheEnabled() {
        // Only MEDIA_MOUNTED counts, so a read-only mount disables the cache.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are resumed by default whenever the cache is usable.
     */
    public static boolean isAutoQueueEnabled() {
        return isCacheEnabled();
    }
}
