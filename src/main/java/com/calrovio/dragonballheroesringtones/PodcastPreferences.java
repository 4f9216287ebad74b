package com.calrovio.dragonballheroesringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/* package */final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode; STREAM when none is stored.
     */
    static PodcastPlaybackMode getPlaybackMode(Context context) {
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return PodcastPlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PodcastPlaybackMode.STREAM.name()));
    }
}
