package com.cysania.lebaran_playstorekecil2;

/**
 * Fills the track info fields from fetched metadata for one item and opens the info dialog.
 */
final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audioplayer_1588808438_3dc5c6a8e5 activity;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1588808438_3dc5c6a8e5 paramAudioplayer_1588808438_3dc5c6a8e5, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1588808438_3dc5c6a8e5;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens with the new fields.
    this.activity.removeDialog(3);
    this.activity.fillTrackInfoVariables();
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.location;
    this.activity.updateTrackInfoChromecast();
    this.activity.trackInfoShown = true;
    this.activity.updateDialogTitle();
    this.activity.showDialog(2);
  }
}
