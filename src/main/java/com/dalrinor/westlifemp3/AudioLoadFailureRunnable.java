/*
 * Dismisses dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalrinor.westlifemp3;

import android.widget.Toast;

final class AudioLoadFailureRunnable implements Runnable {
	private final Audio352879 owner;

	AudioLoadFailureRunnable(Audio352879 ctx) {
		owner = ctx;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
