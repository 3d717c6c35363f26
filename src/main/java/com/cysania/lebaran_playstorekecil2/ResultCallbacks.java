package com.cysania.lebaran_playstorekecil2;

/**
 * Callbacks through which the playback service reports on a track it loads.
 */
final class ResultCallbacks
{
    /**
     * Only holds the interface; never instantiated.
     */
    private ResultCallbacks()
    {
    }

    /**
     * Both methods report on the same track load.
     */
    interface ItemCallback
    {
        /** The track has been loaded, or has failed to load. */
        void onResult(AudioLoadResult result);

        /** A message about the load; code -1 is an error. */
        void onMessage(String message, int code);
    }
}
