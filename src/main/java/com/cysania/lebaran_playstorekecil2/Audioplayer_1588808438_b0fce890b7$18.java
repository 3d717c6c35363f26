package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_b0fce890b7$18 implements Runnable {
    final Audioplayer_1588808438_b0fce890b7 activity;
    final AudioItem item;

    Audioplayer_1588808438_b0fce890b7$18(Audioplayer_1588808438_b0fce890b7 audioplayer_1588808438_b0fce890b7,
			AudioItem audioItem) {
        this.activity = audioplayer_1588808438_b0fce890b7;
        this.item = audioItem;
    }

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1588808438_b0fce890b7.access$5300(this.activity);
		Audioplayer_1588808438_b0fce890b7.access$5500(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audioplayer_1588808438_b0fce890b7.access$5100(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
