package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

/**
 * A READ_CALLBACK from the toy, holding the bytes it read.
 */
public class BLEFileStreamReadCallback extends BLEFileStreamReadMsg {

    public byte[] dataRead;

    BLEFileStreamReadCallback(byte[] dataRead) {
        super(READ_CALLBACK);
        this.dataRead = dataRead;
    }
}
