package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_b0fce890b7$17 implements TrackInfoCallback {
    final Audioplayer_1588808438_b0fce890b7 activity;
    final AudioItem item;

    Audioplayer_1588808438_b0fce890b7$17(Audioplayer_1588808438_b0fce890b7 audioplayer_1588808438_b0fce890b7,
			AudioItem audioItem) {
        this.activity = audioplayer_1588808438_b0fce890b7;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and shows dialog 2 once the info fields are filled, so the dialog builds
		// from complete data.
		this.activity.removeDialog(3);
		Audioplayer_1588808438_b0fce890b7.access$5300(this.activity);
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			// Empty strings instead of null when no track info came back, so the dialog gets text
			// to show for every field.
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audioplayer_1588808438_b0fce890b7.access$5100(this.activity);
		// Set before the last activity call and before showDialog, so both see the info as ready.
		this.activity.trackInfoReady = true;
		Audioplayer_1588808438_b0fce890b7.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
