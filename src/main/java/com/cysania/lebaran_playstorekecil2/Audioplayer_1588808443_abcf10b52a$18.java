/*
 * Closes the pending dialog and stops the track-info timer, then fills the track-info fields from
 * the audio item alone, leaving artist, album, genre and comment empty, before showing the info
 * dialog.
 */
package com.cysania.lebaran_playstorekecil2;

/**
 * Runnable that shows the track info dialog with only the audio item's own details
 */
final class Audioplayer_1588808443_abcf10b52a$18 implements Runnable
{
    Audioplayer_1588808443_abcf10b52a$18(final Audioplayer_1588808438_cec2871c1f activity, final AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTrackInfoTimer();
        // refreshControls runs here before showTrackInfo is set, so it sees the flag's earlier
        // value.
        outer.refreshControls();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;
        outer.updateTrackInfoFields();
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
    
    final Audioplayer_1588808438_cec2871c1f outer;
    final AudioItem item;
}
