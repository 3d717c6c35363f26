package com.cysania.lebaran_playstorekecil2;

/**
 * The status of the playlist service, stored by name in shared preferences and sent in the
 * STATUS extra of its broadcasts.
 */
enum PlaylistStatus
{
    /**
     * Stored by name, so renaming a constant leaves statuses saved under the old name unreadable.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
