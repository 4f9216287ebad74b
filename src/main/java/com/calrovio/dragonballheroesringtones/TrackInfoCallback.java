/*
 * Receives track metadata for an audio item and copies it, together with the item's title and
 * description, into the activity's track-info fields before showing the track-info dialog.
 */
package com.calrovio.dragonballheroesringtones;

/* package */final class TrackInfoCallback implements TrackMetadataListener {

    final Audio424154 activity;
    final AudioItem audioItem;

    /* package */TrackInfoCallback(final Audio424154 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackMetadata(TrackMetadata item) {
        // The progress dialog is dismissed before the track-info dialog shows, so the two are not
        // shown at once.
        activity.removeDialog(Audio424154.DIALOG_PROGRESS);
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = audioItem.title;
        // Null metadata leaves artist, album and year blank, so values from an earlier track are
        // not shown.
        if (item != null) {
            activity.trackInfoArtist = item.artist;
            activity.trackInfoAlbum = item.album;
            activity.trackInfoYear = item.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path, because this callback provides no stream data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateListAdapter();
        activity.showingTrackInfo = true;
        activity.getEventKey();
        activity.showDialog(Audio424154.DIALOG_TRACK_INFO);
    }

}
