package com.dalrinor.westlifemp3;

/**
 * Listener for a station info lookup on one item; a success shows its track info, and a failure
 * records the looked-up URL for codes -3 and -1 only.
 */
final class Audio352885_AudioLoadCallback
  implements StationInfoTask.LoadListener
{
  /**
   * The activity that receives the result and the item that was looked up are both fixed when the
   * listener is created.
   */
  final Audio352885 activity;
  final AudioItem item;

  Audio352885_AudioLoadCallback(Audio352885 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Only the most recent failing URL is kept: a later failure with code -3 or -1 overwrites it,
   * and a success never clears it.
   */
  @Override
  public final void onLoaded(LoadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onLoadFailed(String url, int code)
  {
    // Only error codes -3 and -1 are recorded
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadUrl = url;
  }
}
