/*
 * Receives a TrackMetadata holding artist, album and year tag values.
 */
package com.calrovio.dragonballheroesringtones;

/* package */interface TrackMetadataListener {

    void onTrackMetadata(TrackMetadata item);

}
