/*
 * Callback holding one audio item that forwards each load result, paired with that item, to the
 * owner's onAudioItemLoaded.
 */
package com.cysania.lebaran_playstorekecil2;

final class AudioplayerActivity$16 implements ResultCallbacks.ItemCallback {
	final AudioItem item;
	final Audioplayer_1588808438_cec2871c1f owner;

	AudioplayerActivity$16(Audioplayer_1588808438_cec2871c1f owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioLoadResult result) {
		this.owner.onAudioItemLoaded(this.item, result);
	}

	@Override
	public final void onMessage(String filename, int errorCode) {
		// Only codes -1 and -3 record the filename as lastErrorMessage; every other message code
		// is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastErrorMessage = filename;
		}
	}
}
