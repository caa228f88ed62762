package com.dallarix.remix.mantul;

import android.content.Context;

/**
 * The preferred column width of the app's grids, from its dimension resource.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean hasPreferredWidth(Context context) {
        return getPreferredWidth(context) > 0;
    }

    /** The preferred width in pixels. */
    static int getPreferredWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_width);
    }
}
