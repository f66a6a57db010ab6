package com.raldalia.platform.mw.ssn;

import com.raldalia.platform.mw.utils.ByteUtils;

/**
 * The serial number a Dialog toy advertises after its manufacturer code and flags: counter, 4
 * bytes big-endian, then toy type id, 2 bytes big-endian. Bytes missing from a short array read as
 * 0.
 */
public class DialogSerialNumber {

    private static final int COUNTER_OFFSET = 0;
    private static final int TOY_TYPE_ID_OFFSET = 4;
    private static final int SIZE = 6;

    private final byte[] mData = new byte[SIZE];

    public DialogSerialNumber(byte[] data) {
        if (data != null) {
            System.arraycopy(data, 0, mData, 0, Math.min(data.length, SIZE));
        }
    }

    public int getToyTypeId() {
        return ((mData[TOY_TYPE_ID_OFFSET] & 0xFF) << 8) | (mData[TOY_TYPE_ID_OFFSET + 1] & 0xFF);
    }

    public int getCounter() {
        return ByteUtils.bytesToInt(mData, COUNTER_OFFSET);
    }
}
