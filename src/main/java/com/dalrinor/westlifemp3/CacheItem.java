package com.dalrinor.westlifemp3;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService and player states set by the screens' cache sync.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    // true when the downloaded copy is on storage
    public boolean hasFile;
    // absolute path of the downloaded copy, or ""
    public String fileName = "";
    // saved resume position in milliseconds
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies all four fields, so changing the copy leaves the other record as it was.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        hasFile = other.hasFile;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * A new record with no status, no file and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
