package com.raldalia.platform.mw.communication.blemessaging;

/**
 * The state of one digital input, 0 or 1, with the toy's timestamp.
 */
public class DigitalInMessage {

    private final int mValue;
    private final int mTimeStamp;

    public DigitalInMessage(int value, int timeStamp) {
        mValue = value;
        mTimeStamp = timeStamp;
    }

    public int getValue() {
        return mValue;
    }
}
