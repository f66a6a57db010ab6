package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.HashMap;
import java.util.Map;

public abstract class PreloadedSoundController extends ToyController {

    /**
     * Sound outputs are active-low: 0 plays and 1 is off.
     */
    private static final int SOUND_DIGITAL_OUT_PLAY = 0;
    private static final int SOUND_DIGITAL_OUT_STOP = 1;

    protected PreloadedSoundController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    public abstract void playSound(String sound);

    /**
     * The digital-out values for one sound, keyed by the sound's alias.
     */
    protected Map<String, Integer> getConfiguredValueForSound(String sound, SoundConfig config) {
        Map<String, Integer> values = new HashMap<>();
        values.put(sound, config == SoundConfig.PLAY ? SOUND_DIGITAL_OUT_PLAY : SOUND_DIGITAL_OUT_STOP);
        return values;
    }

    public enum SoundConfig {
        PLAY,
        STOP
    }
}
