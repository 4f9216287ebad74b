/*
 * Passes stream status results on to the activity's showTrackInfo for its audio item, and records
 * the URL of requests that end with certain failure codes.
 */
package com.calrovio.dragonballheroesringtones;

/* package */final class TrackInfoLoadListener implements ShoutcastMetadataTask.Listener {

    final Audio424154 activity;
    final AudioItem audioItem;

    /* package */TrackInfoLoadListener(final Audio424154 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onStreamStatus(StreamStatus streamStatus) {
        activity.showTrackInfo(audioItem, streamStatus);
    }

    @Override
    public void onRequestStatus(final String url, final int status) {
        // Only codes -3 and -1 record the URL; other codes leave lastFailedUrl unchanged.
        switch (status) {
            case -3:
            case -1:
                activity.lastFailedUrl = url;
                break;
        }
    }

}
