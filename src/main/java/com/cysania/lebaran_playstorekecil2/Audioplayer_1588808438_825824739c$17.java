/*
 * Fills the player's track info fields from a TrackInfo result for one captured item, then closes
 * dialog 3 and shows dialog 2.
 */
package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_825824739c$17 implements TrackInfoCallback
{
    final Audioplayer_1588808438_cec2871c1f audioplayer;
    final AudioItem item;
    
    Audioplayer_1588808438_825824739c$17(final Audioplayer_1588808438_cec2871c1f audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        this.audioplayer.stopTrackInfoTimer();
        this.audioplayer.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre empty. Title and path always come from
        // the item, and the comment is always blank.
        if (trackInfo != null) {
            this.audioplayer.trackInfoArtist = trackInfo.artist;
            this.audioplayer.trackInfoAlbum = trackInfo.album;
            this.audioplayer.trackInfoGenre = trackInfo.genre;
        }
        else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoGenre = "";
        }
        this.audioplayer.trackInfoComment = "";
        this.audioplayer.trackInfoPath = this.item.path;
        // All fields are set before updateTrackInfoFields, refreshControls and showDialog(2) run.
        this.audioplayer.updateTrackInfoFields();
        this.audioplayer.showTrackInfo = true;
        this.audioplayer.refreshControls();
        this.audioplayer.showDialog(2);
    }
}
