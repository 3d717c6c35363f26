/*
 * Passes the outcome of one item load back to the activity. onResult hands the result for its item
 * to onAudioItemLoaded, and onMessage keeps the message as lastErrorMessage only for codes -3 and
 * -1.
 */
package com.cysania.lebaran_playstorekecil2;

final class PlaybackCallback
  implements ResultCallbacks.ItemCallback
{
  final Audioplayer_1588808438_cec2871c1f activity;
  final AudioItem item;

  PlaybackCallback(Audioplayer_1588808438_cec2871c1f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(AudioLoadResult result)
  {
    this.activity.onAudioItemLoaded(this.item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.activity.lastErrorMessage = message;
    }
  }
}
