package com.cysania.lebaran_playstorekecil2;

/**
 * Shows the track info dialog using only the item's title and location, with other metadata fields
 * empty.
 */
final class ShowTrackRunnable
  implements Runnable
{
  final Audioplayer_1588808438_3dc5c6a8e5 activity;
  final AudioItem item;

  ShowTrackRunnable(Audioplayer_1588808438_3dc5c6a8e5 paramAudioplayer_1588808438_3dc5c6a8e5, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1588808438_3dc5c6a8e5;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.fillTrackInfoVariables();
    // Here the dialog title is updated before trackTitle is set, unlike TrackInfoListener, so it
    // reflects the earlier values.
    this.activity.updateDialogTitle();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.location;
    this.activity.updateTrackInfoChromecast();
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
