/*
 * Callback that passes the audio load result for one captured item back to the player and records
 * some messages as its last error message.
 */
package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_825824739c$16 implements ResultCallbacks.ItemCallback
{
    final Audioplayer_1588808438_cec2871c1f audioplayer;
    final AudioItem item;
    
    Audioplayer_1588808438_825824739c$16(final Audioplayer_1588808438_cec2871c1f audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioLoadResult audioLoadResult) {
        this.audioplayer.onAudioItemLoaded(this.item, audioLoadResult);
    }
    
    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 are stored; any other message is dropped and the earlier
        // lastErrorMessage is kept.
        if (code == -3 || code == -1) {
            this.audioplayer.lastErrorMessage = message;
        }
    }
}
