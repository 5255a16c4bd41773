package com.mivorio.dev230101.app214462;

import android.content.Context;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Whether a grid fits its number of columns to its width; true on wide screens.
     */
    static boolean shouldAdaptColumns(Context context) {
        // Read from resources, so the value follows the resource qualifiers of the current
        // configuration.
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    /**
     * The width, in pixels, that a grid's default number of columns is measured against.
     */
    static int getReferenceWidth(Context context) {
        // Rounded to whole pixels for the screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
