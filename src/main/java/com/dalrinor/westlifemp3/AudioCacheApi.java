/*
 * Declares the calls a client makes on the cache service: queue, cancel or delete an entry's
 * download, read its record, path and stored state, set its status, progress or file flag, and
 * change or merge cache files; CacheStatusListener receives status changes.
 */
package com.dalrinor.westlifemp3;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    interface CacheStatusListener {
        void onStatusChanged(String fname, CacheItem.Status status);
    }

    void loadForMerge(String filename);

    void changeCurrentFile(String fname);

    boolean queueDownload(String entry);

    void cancelDownload(String entry);

    boolean deleteCache(String entry);

    boolean isInCache(String entry);

    boolean hasItem(String entry);

    CacheItem getCacheItem(String entry);

    String getCachePath(String entry);

    void setProgress(String entry, int progress);

    void setStatus(String entry, CacheItem.Status status);

    void setFileFlag(String entry, boolean value);
}
