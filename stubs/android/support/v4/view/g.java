/*
 * Stand-in: the shrunk name of the support library's menu-item helper, which no package serves
 * under this name. b(item) shows the item's progress action view, a(item) hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Starts the spinner: expands the item's action view (a ProgressBar). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Stops the spinner. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
