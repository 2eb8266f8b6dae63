/*
 * Runnable that shows dialog 2 for one item without looked-up metadata: it removes dialog 3,
 * resets the dialog state, takes title and description from the item and blanks the artist, album,
 * year and shoutcast fields.
 */
package com.dalrinor.westlifemp3;

final class Audio352887_AudioLoadRunnable
  implements Runnable
{
  final Audio352887 activity;
  final AudioItem item;

  Audio352887_AudioLoadRunnable(Audio352887 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio352887.resetDialogState(this.activity);
    // Buttons are updated here before the fields are set, whereas the success callback updates
    // them after.
    Audio352887.updateTrackInfoButtons(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio352887.refreshTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
