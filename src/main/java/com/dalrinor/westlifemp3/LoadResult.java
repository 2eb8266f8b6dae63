package com.dalrinor.westlifemp3;

/**
 * The figures of a SHOUTcast status page (/7.html). The screens compare with empty() by
 * reference to tell "no station data".
 */
final class LoadResult {
    /**
     * The one shared instance. Screens test for it by reference, so a separately built result of
     * zeros and "" still counts as station data.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same object, so callers may compare with == instead of checking fields.
     */
    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the station sends no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
