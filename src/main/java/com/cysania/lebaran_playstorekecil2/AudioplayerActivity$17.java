package com.cysania.lebaran_playstorekecil2;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioItem item;
	final AudioplayerActivity owner;

	AudioplayerActivity$17(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is dismissed before dialog 2 opens with the filled info fields.
		this.owner.removeDialog(3);
		AudioplayerActivity.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		// With no track info, the artist, album and genre fields are cleared so values from an
		// earlier track are not shown.
		if (ti != null) {
			this.owner.infoArtist = ti.artist;
			this.owner.infoAlbum = ti.album;
			this.owner.infoGenre = ti.genre;
		}
		else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoFilename = this.item.filename;

		AudioplayerActivity.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		AudioplayerActivity.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
