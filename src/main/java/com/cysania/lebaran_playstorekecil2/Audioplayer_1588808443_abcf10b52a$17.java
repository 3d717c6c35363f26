package com.cysania.lebaran_playstorekecil2;

/**
 * Callback that fills the track info dialog from the looked-up track info
 */
final class Audioplayer_1588808443_abcf10b52a$17 implements TrackInfoCallback
{
    Audioplayer_1588808443_abcf10b52a$17(final Audioplayer_1588808438_cec2871c1f activity, final AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
        outer.removeDialog(3);
        outer.stopTrackInfoTimer();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the title and URL from the item and the other
        // fields empty.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // The comment is always cleared, since track info supplies none.
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;
        outer.updateTrackInfoFields();
        // Set before refreshControls, so that call already sees the info as loaded.
        outer.showTrackInfo = true;
        outer.refreshControls();
        outer.showDialog(2);
    }
    
    final Audioplayer_1588808438_cec2871c1f outer;
    final AudioItem item;
}
