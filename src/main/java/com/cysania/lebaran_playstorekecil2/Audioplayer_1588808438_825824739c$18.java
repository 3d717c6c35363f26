/*
 * Shows the track info dialog for one item with only its title and path; artist, album, genre and
 * comment are left empty.
 */
package com.cysania.lebaran_playstorekecil2;

final class Audioplayer_1588808438_825824739c$18 implements Runnable
{
    final Audioplayer_1588808438_cec2871c1f audioplayer;
    final AudioItem item;
    
    Audioplayer_1588808438_825824739c$18(final Audioplayer_1588808438_cec2871c1f audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Unlike the TrackInfo callback, refreshControls runs here before the fields and
        // showTrackInfo are set, and it runs right after dialog 3 is closed and the timer is
        // stopped.
        this.audioplayer.removeDialog(3);
        this.audioplayer.stopTrackInfoTimer();
        this.audioplayer.refreshControls();
        this.audioplayer.trackInfoTitle = this.item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoGenre = "";
        this.audioplayer.trackInfoComment = "";
        this.audioplayer.trackInfoPath = this.item.path;
        this.audioplayer.updateTrackInfoFields();
        this.audioplayer.showTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
