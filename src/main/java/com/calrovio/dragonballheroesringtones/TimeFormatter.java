package com.calrovio.dragonballheroesringtones;

import java.util.Locale;

/* package */final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a play position as "m:ss", for example 75000 as "1:15".
     */
    static String format(int millis) {
        // Integer division truncates, so 75999 also gives "1:15".
        int seconds = millis / 1000;
        // Locale.US keeps ASCII digits. Minutes grow past 59, so 3661000 gives "61:01".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
