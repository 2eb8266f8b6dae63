package com.dalrinor.westlifemp3;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
    /**
     * Called from onPostExecute, so never once the task is cancelled.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
