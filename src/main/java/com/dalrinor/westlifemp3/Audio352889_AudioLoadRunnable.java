/*
 * Shows Audio352889's track-info dialog using only the AudioItem's own title and description. It
 * removes dialog 3 and resets state, then sets artist, album, year and shoutcast to empty strings.
 * It refreshes the fields, marks track info as showing and opens dialog 2.
 */
package com.dalrinor.westlifemp3;

final class Audio352889_AudioLoadRunnable
	implements Runnable
{
	final Audio352889 outer;
	final AudioItem item;
	
	Audio352889_AudioLoadRunnable(Audio352889 audio352889, AudioItem audioItem) {
		this.outer = audio352889;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
            	Audio352889.resetDialogState(outer);
            	// Called here before the fields are set, whereas Audio352889_AudioLoadSuccessCallback calls it
            	// after them.
            	Audio352889.updateTrackInfoButtons(outer);
            	outer.trackInfoTitle = item.title;
            	outer.trackInfoArtist = "";
            	outer.trackInfoAlbum = "";
            	outer.trackInfoYear = "";
            	outer.trackInfoShoutcast = "";
            	outer.trackInfoDescription = item.description;
            	Audio352889.refreshTrackInfoFields(outer);
            	outer.showingTrackInfo = true;
            	outer.showDialog(2);
	}
}
