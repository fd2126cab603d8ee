/*
 * Base activity whose onCreate has the subclass set its layout, then makes the layout's toolbar
 * the support action bar when there is one and isToolbarEnabled() is true, with an up arrow for
 * screens that have a reachable parent or are detail screens. onPostCreate then passes the theme's
 * primary colour to onToolbarSwatchReady, unless the screen handles the window colour itself. The
 * abstract getters are the per-screen settings these steps read; the menu and ad hooks leave the
 * work to subclasses.
 */
package com.ralreria.Michael;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through setContentView() and makes its Toolbar the
 * action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Answers whether a screen feature applies to a context.
     */
    static class ActivityHelper {
        /**
         * "material" is the material navigation style: an up arrow, shown when the screen names a
         * parent screen.
         */
        boolean isEnabled(Context context, String feature) {
            // Any other feature name, or a context that is not one of these screens, answers
            // false.
            return "material".equals(feature) && context instanceof AndromoActivity
                    && ((AndromoActivity) context).getParentClassNamesArray().length > 0;
        }
    }

    /**
     * Must call setContentView with a layout, because onCreate looks up R.id.toolbar right after
     * it.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True skips the onToolbarSwatchReady call in onPostCreate.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A non-empty array is what turns the material feature on in ActivityHelper.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before the toolbar is looked up.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar view no action bar is set, so setToolbarTitle only changes the
        // activity title.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Either getter alone is enough to show the up arrow.
            if (actionBar != null && (isParentReachable() || isDetailActivity())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Once the screen has built its views, it gets the toolbar's colours; -1 asks it to take the
     * accent from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && !getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeHelper.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
    }

    /**
     * Sets the title both on the action bar, when there is one, and on the activity itself.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    /**
     * The screens' menu is inflated by the screen itself.
     *
     * @param addCommonItems true to add the app-wide items too; this app has none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The inflater and the flag are ignored; only the base menu handling runs.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen may load its banner; the banner itself is the screen's.
     */
    public void onDelayedAdLoad() {
    }
}
