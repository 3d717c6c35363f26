package com.cysania.lebaran_playstorekecil2;

import android.widget.Toast;

/**
 * Runnable used if we were unable to get the track info
 */
final class Audioplayer_1588808443_abcf10b52a$19 implements Runnable
{
    Audioplayer_1588808443_abcf10b52a$19(final Audioplayer_1588808438_cec2871c1f activity)
    {
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        // Dialog 3 is closed first, so it is not left open behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audioplayer_1588808438_cec2871c1f outer;
}
