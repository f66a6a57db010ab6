/*
 * Holds the one listener that receives colour readings as red, green, blue and clear values. The
 * field starts null until setListener is called, so subclasses calling it must check for null.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.Map;

/**
 * Subclasses report readings by calling {@link #mListener} directly.
 */
public abstract class ColourSensorController extends ToyController {

    protected Listener mListener;

    protected ColourSensorController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {

        void onColourUpdated(ColourSensorController colourSensorController, int red, int green, int blue, int clear);
    }
}
