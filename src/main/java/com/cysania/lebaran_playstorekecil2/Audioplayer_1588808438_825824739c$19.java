/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the player
 * as the Context.
 */
package com.cysania.lebaran_playstorekecil2;

import android.widget.Toast;

final class Audioplayer_1588808438_825824739c$19 implements Runnable
{
    final Audioplayer_1588808438_cec2871c1f audioplayer;
    
    Audioplayer_1588808438_825824739c$19(final Audioplayer_1588808438_cec2871c1f audioplayer) {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
