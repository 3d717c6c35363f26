package com.cysania.lebaran_playstorekecil2;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen the app shows on.
 */
final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    static boolean isLandscape(final Context context)
    {
        // False for portrait and for an undefined orientation.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The width of the screen in pixels. */
    static int getScreenWidth(final Context context)
    {
        // Taken from the current display metrics, so it follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
