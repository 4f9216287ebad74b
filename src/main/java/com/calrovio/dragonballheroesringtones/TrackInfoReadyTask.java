/*
 * Runnable that shows the track-info dialog for an audio item using only its title and
 * description, after it clears the progress dialog and spinner.
 */
package com.calrovio.dragonballheroesringtones;

/* package */final class TrackInfoReadyTask implements Runnable {

    final Audio424154 activity;
    final AudioItem audioItem;

    /* package */TrackInfoReadyTask(final Audio424154 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        // Removes the progress dialog before the track-info dialog is shown, in the same order as
        // TrackInfoCallback.
        activity.removeDialog(Audio424154.DIALOG_PROGRESS);
        activity.stopRefreshSpinner();
        activity.getEventKey();
        activity.trackInfoTitle = audioItem.title;
        // No metadata exists on this path, so the artist, album, year and stream fields are
        // blanked and values from a previous track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateListAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio424154.DIALOG_TRACK_INFO);
    }

}
