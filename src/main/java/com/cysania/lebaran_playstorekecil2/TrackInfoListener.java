package com.cysania.lebaran_playstorekecil2;

/**
 * Fills the track info fields from fetched metadata for one item and opens the info dialog.
 */
final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audioplayer_1588808438_cec2871c1f activity;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1588808438_cec2871c1f paramAudioplayer_1588808438_cec2871c1f, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1588808438_cec2871c1f;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens with the new fields.
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoTimer();
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoGenre = "";
    }
    this.activity.trackInfoComment = "";
    this.activity.trackInfoPath = this.item.path;
    this.activity.updateTrackInfoFields();
    this.activity.showTrackInfo = true;
    this.activity.refreshControls();
    this.activity.showDialog(2);
  }
}
