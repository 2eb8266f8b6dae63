/*
 * Removes dialog 3 from Audio352889 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dalrinor.westlifemp3;

import android.widget.Toast;

final class Audio352889_AudioLoadFailureRunnable
	implements Runnable
{
	final Audio352889 outer;
	
	Audio352889_AudioLoadFailureRunnable(Audio352889 audio352889) {
		this.outer = audio352889;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
