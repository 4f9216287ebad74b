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
        // On failure, the progress dialog is closed, the refresh spinner is stopped and a toast is
        // shown.
        activity.removeDialog(Audio424154.DIALOG_PROGRESS);
        activity.stopRefreshSpinner();
        Toast
                .makeText(activity, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }

}
