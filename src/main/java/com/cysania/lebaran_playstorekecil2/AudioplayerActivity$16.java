package com.cysania.lebaran_playstorekecil2;

final class AudioplayerActivity$16 implements ResultCallbacks.ItemCallback {
	final AudioItem item;
	final AudioplayerActivity owner;

	AudioplayerActivity$16(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioLoadResult result) {
		AudioplayerActivity.access$3300(this.owner,
				this.item, result);
	}

	@Override
	public final void onError(String filename, int errorCode) {
		// Only error codes -3 and -1 record the filename; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastErrorFilename = filename;
		}
	}
}
