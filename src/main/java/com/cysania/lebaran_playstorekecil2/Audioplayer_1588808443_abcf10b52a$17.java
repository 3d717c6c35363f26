package com.cysania.lebaran_playstorekecil2;

/**
 * Callback that fills the track info dialog from the looked-up track info
 */
final class Audioplayer_1588808443_abcf10b52a$17 implements TrackInfoCallback
{
    Audioplayer_1588808443_abcf10b52a$17(final Audioplayer_1588808443_abcf10b52a activity, final AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
        outer.removeDialog(3);
        Audioplayer_1588808443_abcf10b52a.resetTrackState(outer);
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with the title and URL from the item and the other
        // fields empty.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment is always cleared, since track info supplies none.
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1588808443_abcf10b52a.updateTrackDisplay(outer);
        // Set before refreshPlayback, so that call already sees the info as loaded.
        outer.trackInfoLoaded = true;
        Audioplayer_1588808443_abcf10b52a.refreshPlayback(outer);
        outer.showDialog(2);
    }
    
    final Audioplayer_1588808443_abcf10b52a outer;
    final AudioItem item;
}
