/*
 * Reads the tags of the remote track whose URL is the first argument through a
 * MediaMetadataRetriever in doInBackground, then passes the TrackInfo, or null when the retriever
 * threw, from onPostExecute to the callback given at construction.
 */
package com.dalrinor.westlifemp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http) track.
 */
final class UrlMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    UrlMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // In finally, so the retriever is released on the returning and the failing path
            // alike.
            release(retriever);
        }
    }

    // not called once the task is cancelled
    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
