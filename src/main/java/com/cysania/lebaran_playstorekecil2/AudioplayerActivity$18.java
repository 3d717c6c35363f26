/*
 * Runnable for one audio item that removes dialog 3, stops the track-info timer and opens dialog 2
 * showing only the item's title and path.
 */
package com.cysania.lebaran_playstorekecil2;

final class AudioplayerActivity$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1588808438_cec2871c1f owner;

	AudioplayerActivity$18(Audioplayer_1588808438_cec2871c1f owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that fills only title and path. Unlike $17, refreshControls runs before the
		// fields are set.
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoTimer();
		this.owner.refreshControls();
		this.owner.trackInfoTitle = this.item.title;
		// Blanks are written rather than skipped, because these owner fields otherwise keep
		// whatever the previous track left in them.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoGenre = "";
		this.owner.trackInfoComment = "";
		this.owner.trackInfoPath = this.item.path;

		this.owner.updateTrackInfoFields();
		this.owner.showTrackInfo = true;
		this.owner.showDialog(2);
	}
}
