package com.dalrinor.westlifemp3;

final class AudioLoadCallback implements StationInfoTask.LoadListener {
	private final Audio352879 owner;
	private final AudioItem item;

	AudioLoadCallback(Audio352879 ctx, AudioItem item) {
		owner = ctx;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult res) {
		// The result is handed to the owner together with the item this load was started for.
		owner.showTrackInfo(item, res);
	}

	@Override
	public final void onLoadFailed(String url, int code) {
		switch (code) {
			// Both -3 and -1 store the URL, -3 by falling through. Other codes are ignored.
			case -3:
			case -1:
				owner.lastBadUrl = url;
			default:
		}
	}
}
