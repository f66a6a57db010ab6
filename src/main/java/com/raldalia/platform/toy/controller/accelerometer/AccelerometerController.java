/*
 * Base for accelerometer controllers. A subclass feeds each sample to onDataChanged, and the
 * single registered listener receives it with this controller as sender.
 */
package com.raldalia.platform.toy.controller.accelerometer;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.Map;

/**
 * Reports raw samples through {@link Listener#onUpdate}. Tilt and shake are not derived here, so
 * those callbacks are never fired.
 */
public abstract class AccelerometerController extends ToyController {

    private Listener mListener;

    protected AccelerometerController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one and null silences
     * delivery.
     */
    public void setAccelerometerControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Passes x, y, z and the timestamp through unchanged. With no listener set, the sample is
     * dropped, not buffered.
     */
    protected void onDataChanged(double x, double y, double z, int timestamp) {
        if (mListener != null) {
            mListener.onUpdate(this, x, y, z, timestamp);
        }
    }

    public interface Listener {

        void onDiscreteTiltUpdated(AccelerometerController accelerometerController, int newH, int newV);

        void onContinuousTiltUpdated(AccelerometerController accelerometerController, double newH, double newV);

        void onUpdate(AccelerometerController accelerometerController, double x, double y, double z, int timestamp);

        void onShake(AccelerometerController accelerometerController);
    }
}
