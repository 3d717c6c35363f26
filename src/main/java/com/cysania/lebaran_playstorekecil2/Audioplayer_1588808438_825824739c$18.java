package com.cysania.lebaran_playstorekecil2;

/**
 * Fallback used when no track info is available. It shows the info dialog with only the title and
 * path filled in.
 */
final class Audioplayer_1588808438_825824739c$18 implements Runnable
{
    final Audioplayer_1588808438_825824739c audioplayer;
    final AudioItem item;
    
    Audioplayer_1588808438_825824739c$18(final Audioplayer_1588808438_825824739c audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588808438_825824739c.access$5300(this.audioplayer);
        Audioplayer_1588808438_825824739c.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // Blank fields replace any stale metadata from the track shown before.
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1588808438_825824739c.access$5100(this.audioplayer);
        this.audioplayer.infoDialogShown = true;
        this.audioplayer.showDialog(2);
    }
}
