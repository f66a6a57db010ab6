/*
 * Holds one accelerometer sample as an immutable value, set once in the constructor and read
 * through getters.
 */
package com.raldalia.platform.mw.communication.blemessaging;

/**
 * One accelerometer reading, each axis scaled so that 1.0 is 1024 raw units.
 */
public class DialogAccelerometerMessage {

    private final double mX;
    private final double mY;
    private final double mZ;
    /**
     * The timestamp as the toy reported it; it is stored without conversion.
     */
    private final int mTimeStamp;

    public DialogAccelerometerMessage(double x, double y, double z, int timeStamp) {
        mX = x;
        mY = y;
        mZ = z;
        mTimeStamp = timeStamp;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public double getZ() {
        return mZ;
    }

    public int getTimeStamp() {
        return mTimeStamp;
    }
}
