/*
 * Runnable that fills the player's track-info fields as the track-info callback does for a null
 * result (item title and path, all else empty) after removing dialog 3 and stopping the timer,
 * then shows dialog 2.
 */
package com.cysania.lebaran_playstorekecil2;

final class AudioTrackInfoTimeoutTask implements Runnable {
    final Audioplayer_1588808438_cec2871c1f player;
    final AudioItem item;

    AudioTrackInfoTimeoutTask(Audioplayer_1588808438_cec2871c1f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackInfoTimer();
        player.refreshControls();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoGenre = "";
        player.trackInfoComment = "";
        player.trackInfoPath = item.path;
        player.updateTrackInfoFields();
        player.showTrackInfo = true;
        player.showDialog(2);
    }
}
