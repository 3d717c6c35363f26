package com.cysania.lebaran_playstorekecil2;

/**
 * Something that follows the status of cached items.
 */
public interface CacheStatusListener
{
    /** Told of each change in the status of an item. */
    interface CacheStatusCallback
    {
        /**
         * Called with the URL of the item and the status it has now.
         */
        void onStatusChanged(String url, CacheItem.Status newStatus);
    }
}
