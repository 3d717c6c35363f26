package com.cysania.lebaran_playstorekecil2;

final class AudioplayerActivity$18 implements Runnable {
	final AudioItem item;
	final AudioplayerActivity owner;

	AudioplayerActivity$18(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that fills only title and filename. Unlike $17, access$5500 runs before the
		// fields are set.
		this.owner.removeDialog(3);
		AudioplayerActivity.access$5300(this.owner);
		AudioplayerActivity.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoFilename = this.item.filename;

		AudioplayerActivity.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
