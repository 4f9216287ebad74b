package com.calrovio.dragonballheroesringtones;

/**
 * The audio service of the soundboard screens; it differs from AudioService only in its action
 * names.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Actions sent to this service must be built on this prefix.
        return "com.sampledev.dragonballheroesringtones.soundboard.action.";
    }
}
