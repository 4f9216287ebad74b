package com.calrovio.dragonballheroesringtones;

/**
 * Tag values of a track, as shown in the track info dialog.
 */
/* package */final class TrackMetadata {

    /**
     * Each field starts null and stays null until something assigns it.
     */
    String artist;
    String album;
    String year;

}
