/*
 * Base for piezo sensor controllers. A subclass passes each reading to onUpdate, which forwards
 * it, with this controller as sender, to the one listener set, or drops it when none is set.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.Map;

public abstract class PiezoController extends ToyController {

    private Listener mListener;

    protected PiezoController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    /**
     * Replaces any earlier listener, and null stops delivery.
     */
    public void setPiezoControllerListener(Listener listener) {
        mListener = listener;
    }

    protected void onUpdate(int value) {
        if (mListener != null) {
            mListener.onDataUpdated(this, value);
        }
    }

    public interface Listener {

        void onDataUpdated(PiezoController piezoController, int value);
    }
}
