/*
 * Runnable that removes dialog 3 from its activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.dalrinor.westlifemp3;

import android.widget.Toast;

final class Audio352887_AudioLoadFailureRunnable
  implements Runnable
{
  final Audio352887 activity;

  Audio352887_AudioLoadFailureRunnable(Audio352887 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
