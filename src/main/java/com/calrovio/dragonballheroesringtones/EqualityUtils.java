package com.calrovio.dragonballheroesringtones;

/* package */final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean areEqual(Object a, Object b) {
        // Null equals only null; otherwise a's equals method decides.
        return a == null ? b == null : a.equals(b);
    }
}
