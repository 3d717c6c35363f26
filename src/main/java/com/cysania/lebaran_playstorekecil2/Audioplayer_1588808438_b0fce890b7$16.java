/*
 * Passes an audio item load result on to the activity's onAudioItemLoaded, together with the item
 * captured at construction.
 */
package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_b0fce890b7$16 implements ResultCallbacks.ItemCallback {
    final Audioplayer_1588808438_cec2871c1f activity;
    final AudioItem item;

    Audioplayer_1588808438_b0fce890b7$16(Audioplayer_1588808438_cec2871c1f activity,
			AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

	@Override
	public final void onResult(AudioLoadResult audioLoadResult) {
		this.activity.onAudioItemLoaded(this.item, audioLoadResult);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 are stored as the activity's lastErrorMessage; messages with other
		// codes are dropped.
		if ((code == -3) || (code == -1)) {
			this.activity.lastErrorMessage = message;
		}
	}
}
