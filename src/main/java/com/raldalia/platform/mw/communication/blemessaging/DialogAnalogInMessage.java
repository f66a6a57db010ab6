package com.raldalia.platform.mw.communication.blemessaging;

/**
 * The value of one analog input with the toy's timestamp.
 */
public class DialogAnalogInMessage {

    private final int mValue;
    private final int mTimeStamp;

    public DialogAnalogInMessage(int value, int timeStamp) {
        mValue = value;
        mTimeStamp = timeStamp;
    }

    public int getValue() {
        return mValue;
    }
}
