/*
 * Passes a loaded audio item and its result back to the player activity, and stores selected
 * messages as the activity's last error.
 */
package com.cysania.lebaran_playstorekecil2;

/**
 * Callback used after loading audio item
 */
final class Audioplayer_1588808443_abcf10b52a$16 implements ResultCallbacks.ItemCallback
{
    Audioplayer_1588808443_abcf10b52a$16(final Audioplayer_1588808438_cec2871c1f activity, final AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(AudioLoadResult result)
    {
        outer.onAudioItemLoaded(item, result);
    }
    
    @Override
    public final void onMessage(final String message, final int code)
    {
        // Only codes -3 and -1 replace the last error message; messages with any other code are
        // dropped.
        if (code != -3 && code != -1)
        {
            return;
        }
        else
        {
            outer.lastErrorMessage = message;
            return;
        }
    }
    
    final Audioplayer_1588808438_cec2871c1f outer;
    final AudioItem item;
}
