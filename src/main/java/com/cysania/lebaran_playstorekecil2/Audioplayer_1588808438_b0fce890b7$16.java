package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_b0fce890b7$16 implements AudioItemLoader.ItemCallback {
    final Audioplayer_1588808438_b0fce890b7 activity;
    final AudioItem item;

    Audioplayer_1588808438_b0fce890b7$16(Audioplayer_1588808438_b0fce890b7 audioplayer_1588808438_b0fce890b7,
			AudioItem audioItem) {
        this.activity = audioplayer_1588808438_b0fce890b7;
        this.item = audioItem;
    }

	@Override
	public final void onLoaded(AudioLoadResult audioLoadResult) {
		// Forwards the result to the activity together with the item this callback was created
		// for.
		Audioplayer_1588808438_b0fce890b7.access$3300(this.activity, this.item, audioLoadResult);
	}

	@Override
	public final void onMessage(String str, int i) {
		// Only message codes -3 and -1 are kept as the load error text; other codes are dropped.
		if ((i == -3) || (i == -1)) {
			this.activity.loadErrorMessage = str;
		}
	}
}
