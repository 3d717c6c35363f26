/*
 * Shows the track info dialog for one item using only its title and path, with the artist, album,
 * genre and comment fields cleared. It first removes dialog 3 and stops the track info timer, then
 * fills the fields, sets showTrackInfo and opens dialog 2.
 */
package com.cysania.lebaran_playstorekecil2;

final class ShowTrackRunnable
  implements Runnable
{
  final Audioplayer_1588808438_cec2871c1f activity;
  final AudioItem item;

  ShowTrackRunnable(Audioplayer_1588808438_cec2871c1f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoTimer();
    // Here the controls are refreshed before trackInfoTitle is set, unlike TrackInfoListener, so
    // they reflect the earlier values.
    this.activity.refreshControls();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoPath = this.item.path;
    this.activity.updateTrackInfoFields();
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
