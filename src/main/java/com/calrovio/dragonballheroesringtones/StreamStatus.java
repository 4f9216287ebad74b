package com.calrovio.dragonballheroesringtones;

/**
 * The figures of a stream's status page. The shared default instance stands for "no metadata".
 */
/* package */final class StreamStatus {

    /**
     * Every failure returns this one instance. Its null title is what getDescription turns into
     * "".
     */
    private static final StreamStatus DEFAULT = new StreamStatus(0, 0, 0, 0, 0, 0, null);

    /** Non-zero when the stream is online. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    final String songTitle;

    /* package */StreamStatus(int online, int currentListeners, int uniqueListeners,
                               int peakListeners, int maxListeners, int bitrate, String songTitle) {
        super();
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the shared instance, never a new one.
     */
    static StreamStatus getDefault() {
        return DEFAULT;
    }

    /**
     * The current song title, or "" when there is none.
     */
    String getDescription() {
        // Only the default has a null title; parse always supplies a string.
        return songTitle != null ? songTitle : "";
    }

}
