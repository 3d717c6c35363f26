/*
 * Receives fetched track info for one item, fills the activity's track info fields from it and
 * opens dialog 2. It follows the same steps as ShowTrackRunnable, but refreshes the controls after
 * the fields are set.
 */
package com.cysania.lebaran_playstorekecil2;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audioplayer_1588808438_cec2871c1f activity;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1588808438_cec2871c1f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoTimer();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with the title and path taken from the item and the
    // artist, album and genre left empty.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoGenre = trackInfo.genre;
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
