package com.calrovio.dragonballheroesringtones;

import java.util.concurrent.atomic.AtomicInteger;

/* package */final class RequestCodes {

    /**
     * Starts at 1000, so the first code handed out is 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code not handed out before in this process, so PendingIntents never replace
     * each other.
     */
    static int next() {
        // Atomic, so concurrent callers never get the same code.
        return lastCode.incrementAndGet();
    }
}
