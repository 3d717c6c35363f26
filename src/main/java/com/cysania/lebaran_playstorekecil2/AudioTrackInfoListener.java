/*
 * Puts one audio item's track info into the player and shows it: removes dialog 3, stops the
 * track-info timer, copies the item's title and path plus artist, album and genre (empty strings
 * when trackInfo is null), clears the comment, updates the fields and controls, then shows dialog
 * 2.
 */
package com.cysania.lebaran_playstorekecil2;

final class AudioTrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1588808438_cec2871c1f player;
    final AudioItem item;

    AudioTrackInfoListener(Audioplayer_1588808438_cec2871c1f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.stopTrackInfoTimer();
        player.trackInfoTitle = item.title;
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoGenre = trackInfo.genre;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoGenre = "";
        }
        player.trackInfoComment = "";
        player.trackInfoPath = item.path;
        player.updateTrackInfoFields();
        player.showTrackInfo = true;
        player.refreshControls();
        player.showDialog(2);
    }
}
