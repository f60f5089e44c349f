package com.vallario.songs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's screens: sets up the content and the toolbar, and tells the screen the toolbar's
 * colours once its views are there.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** The class names of the screens of the app's navigation that this one belongs to. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout, which holds the toolbar. */
    protected abstract void setContentView();

    /**
     * The toolbar's background colour, -1 when it has none, and the colour that reads on it.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /** Called when the screen's ads are to be loaded again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            // getSupportActionBar returns the toolbar only after this call.
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow is shown only when a parent screen can be reached.
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has inflated its views by now.
        int toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        // The theme lookups give 0 for an unset attribute, and 0 is passed on as -1. A primary
        // colour of 0, fully transparent black, also reads as none.
        int background = ScreenUtils.getThemeColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(background != 0 ? background : -1, toolbarTheme != 0
                ? ScreenUtils.getContrastColor(ScreenUtils.getThemedContext(this, toolbarTheme)) : -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleId);
    }

    /** Ends the screen's onCreateOptionsMenu: the menu is shown when show is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu is shown only when the superclass agrees and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    public static class NavigationHelper {

        /** True when the screen's navigation holds another screen to go up to. */
        public boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!name.equals(activity.getClass().getName())) return true;
                }
            }
            return false;
        }
    }
}
