/*
 * Turns an index into the activity_000_classes array into that activity's label: the listed class
 * name is joined to the package name to form the component, and the package manager loads that
 * component's label.
 */
package com.calrovio.dragonballheroesringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/* package */final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at this index of activity_000_classes, or "" when there is none.
     */
    static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Checked before the array is read, so with three class names only indexes 0 to 2 are
        // looked up.
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]), 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
