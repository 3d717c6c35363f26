/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.cysania.lebaran_playstorekecil2;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final Audioplayer_1588808438_cec2871c1f owner;

	AudioplayerActivity$19(Audioplayer_1588808438_cec2871c1f owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
