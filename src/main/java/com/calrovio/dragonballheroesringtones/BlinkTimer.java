package com.calrovio.dragonballheroesringtones;

/**
 * Holds the tick that blinks the time text. Nothing starts it.
 */
/* package */final class BlinkTimer {

    final Runnable tick;

    /**
     * Only keeps the tick; scheduling and stopping it are left to the caller.
     */
    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
