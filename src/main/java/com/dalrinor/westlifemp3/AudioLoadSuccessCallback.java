/*
 * Fills the owner's track-info fields once a TrackInfo arrives: title and description come from
 * the AudioItem, while artist, album and year come from the TrackInfo, or stay blank when it is
 * null. It then updates the flags, prepares now-playing and shows dialog 2.
 */
package com.dalrinor.westlifemp3;

final class AudioLoadSuccessCallback implements TrackInfoCallback {
	private final Audio352879 owner;
	private final AudioItem item;

	AudioLoadSuccessCallback(Audio352879 ctx, AudioItem item) {
		owner = ctx;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.initializeTrackInfo();

		owner.trackInfoTitle = item.title;

		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFlags();
		owner.showingTrackInfo = true;
		owner.prepareNowPlaying();
		owner.showDialog(2);
	}
}
