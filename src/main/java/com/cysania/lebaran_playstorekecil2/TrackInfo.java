package com.cysania.lebaran_playstorekecil2;

/**
 * Metadata read from a track; a field is null when the track does not have it.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    /**
     * Fields are final; a TrackInfo never changes once made.
     */
    TrackInfo(final String artist, final String album, final String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
