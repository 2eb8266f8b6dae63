package com.dalrinor.westlifemp3;

/**
 * The tags shown in the track info dialog; a missing tag is null.
 */
final class TrackInfo {
    /**
     * Set once by the constructor; year stays as the tag's text.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
