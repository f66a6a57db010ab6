package com.raldalia.platform.mw.communication.blemessaging;

import java.util.List;

/**
 * The tags currently seen by one RFID reader, with the toy's timestamp.
 */
public class DialogRFIDMessage {

    private final int mTimeStamp;
    private final List<Integer> mTagValues;

    public DialogRFIDMessage(int timeStamp, List<Integer> tagValues) {
        mTimeStamp = timeStamp;
        mTagValues = tagValues;
    }

    public List<Integer> getTagValues() {
        return mTagValues;
    }
}
