/*
 * Callback that fills the activity's track info from a looked-up TrackInfo and shows dialog 2: it
 * removes dialog 3, resets the dialog state, takes title and description from the item and takes
 * artist, album and year from the result.
 */
package com.dalrinor.westlifemp3;

final class Audio352885_AudioLoadSuccessCallback
  implements TrackInfoCallback
{
  final Audio352885 activity;
  final AudioItem item;

  Audio352885_AudioLoadSuccessCallback(Audio352885 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio352885.resetDialogState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null; the shoutcast
    // field is empty in both branches.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio352885.refreshTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    Audio352885.updateTrackInfoButtons(this.activity);
    this.activity.showDialog(2);
  }
}
