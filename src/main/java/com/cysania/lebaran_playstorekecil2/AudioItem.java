package com.cysania.lebaran_playstorekecil2;

/**
 * One track of a playlist: where it is (its URL), its title, description and track type.
 */
final class AudioItem
{
    /**
     * The path is the track's URL and also its key in the cache.
     */
    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(final String path, final String title, final String description, final String trackType)
    {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
