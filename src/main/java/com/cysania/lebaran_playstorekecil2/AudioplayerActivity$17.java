/*
 * Track-info callback for one audio item: it removes dialog 3, stops the owner's track-info timer,
 * and copies the item's title and path plus the result's artist, album and genre into the owner's
 * fields. It then refreshes the controls and shows dialog 2.
 */
package com.cysania.lebaran_playstorekecil2;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1588808438_cec2871c1f owner;

	AudioplayerActivity$17(Audioplayer_1588808438_cec2871c1f owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoTimer();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and genre blanked so values
		// left from an earlier track are not shown.
		if (ti != null) {
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoGenre = ti.genre;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoGenre = "";
		}
		this.owner.trackInfoComment = "";
		this.owner.trackInfoPath = this.item.path;

		this.owner.updateTrackInfoFields();
		this.owner.showTrackInfo = true;
		this.owner.refreshControls();
		this.owner.showDialog(2);
	}
}
