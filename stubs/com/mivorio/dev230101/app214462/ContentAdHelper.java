// Stands in for the ad service's helper, which is not rebuilt: it shows no ad.
package com.mivorio.dev230101.app214462;

import android.app.Activity;
import android.widget.LinearLayout;

public class ContentAdHelper {

    public static void show(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
