package com.calrovio.dragonballheroesringtones;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info in the background and report to a listener on the
 * UI thread. The tasks are not given the item, so the listener receives null for it.
 */
/* package */abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamStatus> {

    interface Listener {
        void onTrackInfoCompleted(AudioItem item, StreamStatus status);

        void onTrackInfoCancelled(AudioItem item);
    }

    /**
     * The listener is held until the task finishes or is cancelled.
     */
    private final Listener listener;

    /* package */TrackInfoTask(final Listener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        // Runs on the UI thread. The item is always null because the task never holds one.
        listener.onTrackInfoCompleted(null, status);
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread instead of onPostExecute once the task is cancelled.
        listener.onTrackInfoCancelled(null);
    }

}
