package com.cysania.lebaran_playstorekecil2;

/**
 * Fills the track-info fields from the item and its metadata, then shows the info dialog.
 */
final class Audioplayer_1588808438_825824739c$17 implements TrackInfoCallback
{
    final Audioplayer_1588808438_825824739c audioplayer;
    final AudioItem item;
    
    Audioplayer_1588808438_825824739c$17(final Audioplayer_1588808438_825824739c audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588808438_825824739c.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoGenre = trackInfo.genre;
        }
        else {
            // Missing metadata clears the fields, so values left over from an earlier track are
            // never shown.
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1588808438_825824739c.access$5100(this.audioplayer);
        // The flag is set before showDialog(2), so the dialog's setup code can already see it.
        this.audioplayer.infoDialogShown = true;
        Audioplayer_1588808438_825824739c.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
