package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook and,
 * when the screen has one, makes its toolbar the action bar. The other hooks keep plain defaults
 * for the screens to override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the toolbar lookup, so the toolbar is searched for
        // in the content just set.
        setContentView();
        if (isToolbarEnabled()) {
            // Needs a view with the id toolbar in the content; a screen without one gets no
            // support action bar from here.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called with the screen's inflated menu; addCommonItems asks for the base's own items, of
     * which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The menu is passed on unchanged; the inflater and the flag are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Screens that return true have their toolbar made the action bar in onCreate.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int statusBarSwatchColor, int swatchIndex) {
    }

    public static class ThemeHelper {
        /**
         * Only the app's own theme ships: no optional theme is enabled.
         */
        public boolean isThemeEnabled(Context context, String theme) {
            return false;
        }
    }
}
