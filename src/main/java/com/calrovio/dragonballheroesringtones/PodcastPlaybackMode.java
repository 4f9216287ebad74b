package com.calrovio.dragonballheroesringtones;

/**
 * Whether remote tracks are streamed or downloaded before they play.
 */
public enum PodcastPlaybackMode {
    /**
     * The names are the stored preference values, so renaming one breaks values already stored.
     */
    STREAM,
    DOWNLOAD
}
