/*
 * Fills the owner's track-info fields from the AudioItem alone: title and description come from
 * the item and the other fields are blank; then it refreshes the flags and shows dialog 2.
 */
package com.dalrinor.westlifemp3;

final class AudioLoadRunnable implements Runnable {
	private final Audio352879 owner;
	private final AudioItem item;
	
	AudioLoadRunnable(Audio352879 ctx, AudioItem item) {
		owner = ctx;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.initializeTrackInfo();
		owner.prepareNowPlaying();

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFlags();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
