package com.calrovio.dragonballheroesringtones;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, its action-bar title and its up
 * navigation.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Static, so the check also works for any Activity; only AndromoActivity subclasses can return
     * true.
     */
    public static class NavigationHelper {

        /**
         * True when another activity of the app is listed as a parent of this one, so up
         * navigation has somewhere to go.
         */
        public static boolean isParentReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                String own = activity.getClass().getSimpleName();
                // A parent entry naming this activity's own simple name does not count, so an
                // empty array or one listing only itself gives false.
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!own.equals(name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the content view is set before the action bar is read, and before the
        // subclass's onCreate continues.
        super.onCreate(savedInstanceState);
        // The subclass finds its views right after this returns.
        setContentView();
        // Without an action bar, there is no up arrow to set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Finishes the options menu that the subclass has inflated; it shows when it has a visible
     * item, or when showWhenEmpty is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        // False keeps the menu hidden. An inflated menu whose items are all hidden is not shown
        // unless showWhenEmpty is set.
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, returning to whatever lies below it on the back stack. It
        // is handled only when the arrow was enabled for a reachable parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may load after the screen has settled; there are no ads at this level.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int color, int titleColor);
}
