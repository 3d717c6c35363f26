package com.cysania.lebaran_playstorekecil2;

/**
 * Runnable that shows the track info dialog with only the audio item's own details
 */
final class Audioplayer_1588808443_abcf10b52a$18 implements Runnable
{
    Audioplayer_1588808443_abcf10b52a$18(final Audioplayer_1588808443_abcf10b52a activity, final AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Same result as a null lookup in the track info callback, except that playback is
        // refreshed before the fields are filled.
        outer.removeDialog(3);
        Audioplayer_1588808443_abcf10b52a.resetTrackState(outer);
        Audioplayer_1588808443_abcf10b52a.refreshPlayback(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1588808443_abcf10b52a.updateTrackDisplay(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
    
    final Audioplayer_1588808443_abcf10b52a outer;
    final AudioItem item;
}
