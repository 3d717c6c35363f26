package com.cysania.lebaran_playstorekecil2;

/**
 * The outcome of loading a track into the player: the source it was loaded from, and whether it
 * is prepared and ready to play.
 */
final class AudioLoadResult
{
    /**
     * The source is what was loaded: the cached path when the track is downloaded, otherwise its
     * URL.
     */
    final String source;
    final boolean prepared;

    AudioLoadResult(final String source, final boolean prepared)
    {
        this.source = source;
        this.prepared = prepared;
    }
}
