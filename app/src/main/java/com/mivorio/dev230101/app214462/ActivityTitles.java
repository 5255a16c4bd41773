package com.mivorio.dev230101.app214462;

import android.content.Context;

/**
 * The screens' titles, in the order of R.array.activity_000_classes.
 */
public class ActivityTitles {

    /**
     * An index of -1 or outside the array gives the app's label.
     */
    public static String get(Context context, int index) {
        // Titles are read from activity_000_titles, so that array must keep the same order as
        // activity_000_classes for an index to name the right screen.
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }

        return context.getString(R.string.app_name);
    }
}
