package com.cysania.lebaran_playstorekecil2;

/**
 * What the audio cache knows of one URL: its status, whether its file is cached, the path of that
 * file, the download progress and a name to show.
 */
public final class CacheItem
{
    /**
     * An item is replaced with a new status only through the cache; each value of an item starts
     * at its default below.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item is READY, not cached, with an empty path, zero progress and an empty name.
     */
    Status status = Status.READY;
    boolean cached;
    String path = "";
    int progress;
    String displayName = "";

    /** An item for a URL the cache does not know. */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
