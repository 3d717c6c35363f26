/*
 * Shows the track-info dialog for the captured item with only the title and path filled in and
 * every other field blank, the same end state as the callback that gets a null TrackInfo.
 */
package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_b0fce890b7$18 implements Runnable {
    final Audioplayer_1588808438_cec2871c1f activity;
    final AudioItem item;

    Audioplayer_1588808438_b0fce890b7$18(Audioplayer_1588808438_cec2871c1f activity,
			AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoTimer();
		// Unlike that callback, refreshControls runs here before the fields and the showTrackInfo
		// flag are set.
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
