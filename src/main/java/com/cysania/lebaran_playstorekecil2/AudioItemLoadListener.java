/*
 * Passes an audio item's load callbacks to the player: a result goes to onAudioItemLoaded with the
 * item captured at construction, and only messages with code -3 or -1 become the player's last
 * error message.
 */
package com.cysania.lebaran_playstorekecil2;

/**
 * Forwards load results for an audio item to the player.
 */
final class AudioItemLoadListener implements ResultCallbacks.ItemCallback {
    final Audioplayer_1588808438_cec2871c1f player;
    final AudioItem item;

    AudioItemLoadListener(Audioplayer_1588808438_cec2871c1f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(AudioLoadResult result) {
        this.player.onAudioItemLoaded(this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            this.player.lastErrorMessage = message;
        }
    }
}
