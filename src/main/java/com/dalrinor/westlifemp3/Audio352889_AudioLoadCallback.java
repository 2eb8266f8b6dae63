package com.dalrinor.westlifemp3;

/**
 * Hands the outcome of one item's load to the enclosing Audio352889; a failure only records the
 * URL and shows nothing.
 */
final class Audio352889_AudioLoadCallback
	implements StationInfoTask.LoadListener
{
	final Audio352889 outer;
	final AudioItem item;
	
	Audio352889_AudioLoadCallback(Audio352889 audio352889, AudioItem audioItem) {
		this.outer = audio352889;
		this.item = audioItem;
	}
	
	@Override
	public final void onLoadFailed(String url, int code) {
		switch (code)
		{
		default:
			break;
			
		// Codes -3 and -1 keep the URL as the last bad URL; all other codes are ignored.
		case -3:
		case -1:
			outer.lastBadUrl = url;
			break;
		}
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		// Passes the result and the item to the enclosing activity for handling.
		outer.showTrackInfo(item, loadResult);
	}

}
