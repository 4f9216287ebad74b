/*
 * Stand-in for the ad service: no ads are fetched or shown here, and the ad area stays empty.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
