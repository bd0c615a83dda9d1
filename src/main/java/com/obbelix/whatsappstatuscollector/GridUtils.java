/*
 * Divides the screen width in pixels by the thumbnail dimension's pixel size to get the grid's
 * column count.
 */
package com.obbelix.whatsappstatuscollector;

import android.content.Context;

/**
 * Sizes the status grid from the screen width.
 */
public class GridUtils {

    /**
     * As many columns as thumbnails of R.dimen.thumbnail_size fit across the screen, and at least
     * one.
     */
    public static int columnCount(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int thumbnailWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        // Integer division rounds down, so 1080 pixels over 400-pixel thumbnails gives 2; a screen
        // narrower than one thumbnail gives 0, raised to 1.
        return Math.max(1, screenWidth / thumbnailWidth);
    }
}
