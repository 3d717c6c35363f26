/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.cysania.lebaran_playstorekecil2;

import android.widget.Toast;

final class Audioplayer_1588808438_b0fce890b7$19 implements Runnable {
    final Audioplayer_1588808438_cec2871c1f activity;

    Audioplayer_1588808438_b0fce890b7$19(Audioplayer_1588808438_cec2871c1f audioplayer) {
        this.activity = audioplayer;
    }

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The text comes from the unable_to_get_track_info string resource.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
