package com.cysania.lebaran_playstorekecil2;

/**
 * Forwards an audio load result for one item to the activity and keeps error messages.
 */
final class PlaybackCallback
  implements AudioLoader.Callback
{
  final Audioplayer_1588808438_3dc5c6a8e5 activity;
  final AudioItem item;

  PlaybackCallback(Audioplayer_1588808438_3dc5c6a8e5 paramAudioplayer_1588808438_3dc5c6a8e5, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1588808438_3dc5c6a8e5;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(AudioLoadResult paramAudioLoadResult)
  {
    this.activity.processPlaybackCallback(this.item, paramAudioLoadResult);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are stored as the error message; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.activity.errorMessage = paramString;
    }
  }
}
