package com.calrovio.dragonballheroesringtones;

import android.widget.Toast;

/* package */final class TrackInfoErrorTask implements Runnable {

    final Audio424154 activity;

    /* package */TrackInfoErrorTask(final Audio424154 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        // On failure, dialog 3 is closed and a toast is shown, but the refresh spinner is left as
        // it is.
        activity.removeDialog(3);
        Toast
                .makeText(activity, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }

}
