/*
 * Fills the activity's track-info fields for the captured item from a TrackInfo result, then shows
 * dialog 2 after it removes dialog 3 and stops the track-info timer.
 */
package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_b0fce890b7$17 implements TrackInfoCallback {
    final Audioplayer_1588808438_cec2871c1f activity;
    final AudioItem item;

    Audioplayer_1588808438_b0fce890b7$17(Audioplayer_1588808438_cec2871c1f activity,
			AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoTimer();
		this.activity.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and genre empty; the comment is always cleared, and
		// the title and path always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		} else {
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
