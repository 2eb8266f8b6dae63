/*
 * Receives a TrackInfo for an AudioItem and shows it in Audio352889's track-info dialog after
 * removing dialog 3 and resetting state. The title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or become empty strings when it is null. Once
 * the fields are set and refreshed, it marks track info as showing, updates the buttons and opens
 * dialog 2.
 */
package com.dalrinor.westlifemp3;

final class Audio352889_AudioLoadSuccessCallback
	implements TrackInfoCallback
{
	final Audio352889 outer;
	
	final AudioItem item;

	Audio352889_AudioLoadSuccessCallback(Audio352889 audio352889, AudioItem audioItem) {
		this.outer = audio352889;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
            	Audio352889.resetDialogState(outer);
            	outer.trackInfoTitle = item.title;
            	if (trackInfo != null)
            	{
            		outer.trackInfoArtist = trackInfo.artist;
            		outer.trackInfoAlbum = trackInfo.album;
            		outer.trackInfoYear = trackInfo.year;
            	} else
            	{
            		outer.trackInfoArtist = "";
            		outer.trackInfoAlbum = "";
            		outer.trackInfoYear = "";
            	}
            	outer.trackInfoShoutcast = "";
            	outer.trackInfoDescription = item.description;
            	Audio352889.refreshTrackInfoFields(outer);
            	outer.showingTrackInfo = true;
            	Audio352889.updateTrackInfoButtons(outer);
            	outer.showDialog(2);
	}

}
