package com.cysania.lebaran_playstorekecil2;

/**
 * Receives the metadata read from a track.
 */
interface TrackInfoCallback
{
    /**
     * Called once the metadata is read; any field may be null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
