package com.cysania.lebaran_playstorekecil2;

/**
 * Forwards an audio load result for one item to the activity and keeps error messages.
 */
final class PlaybackCallback
  implements ResultCallbacks.ItemCallback
{
  final Audioplayer_1588808438_cec2871c1f activity;
  final AudioItem item;

  PlaybackCallback(Audioplayer_1588808438_cec2871c1f paramAudioplayer_1588808438_cec2871c1f, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1588808438_cec2871c1f;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioLoadResult paramAudioLoadResult)
  {
    this.activity.onAudioItemLoaded(this.item, paramAudioLoadResult);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are stored as the error message; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.activity.lastErrorMessage = paramString;
    }
  }
}
