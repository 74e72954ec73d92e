/*
 * Static helpers that read the current resources: the configuration's orientation and the display
 * metrics.
 */
package com.syrotra.flashinc;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen: the portrait width that its span was
 * chosen for, and whether the screen is turned so that more columns fit.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True in landscape, where the screen is wider than the width the span was chosen for.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels when held in portrait: the shorter side of the display.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the portrait width in either orientation; a 1080 by 1920 display
        // gives 1080 both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
