/*
 * Runnable that removes the player's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.cysania.lebaran_playstorekecil2;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audioplayer_1588808438_cec2871c1f player;

    AudioTrackInfoErrorTask(Audioplayer_1588808438_cec2871c1f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
