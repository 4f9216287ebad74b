package com.calrovio.dragonballheroesringtones;

/**
 * The last step of the playlist manager, kept in its preferences.
 */
public enum PlaylistManagerStatus {
    /**
     * Loading, expanding and saving each have in-progress, result and error values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
