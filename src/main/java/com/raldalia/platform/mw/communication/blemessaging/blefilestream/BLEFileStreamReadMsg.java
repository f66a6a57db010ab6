package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import com.raldalia.platform.mw.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Messages on the file-stream read characteristic.
 * <p>
 * Read request, written by the SDK: [READ_REQUEST][drive][address, 4 bytes big-endian]
 * [length, 1 byte][name length, 1 byte][name bytes, US-ASCII]. The drive byte is
 * {@link DialogFileSystemDrive#getValue()}, the address is the offset in the file and the length
 * is the number of bytes wanted.
 * <p>
 * Read callback, notified by the toy: [READ_CALLBACK][n, 1 byte][n data bytes], the bytes read
 * from the requested address. Bytes after the n data bytes are ignored.
 */
public class BLEFileStreamReadMsg {

    public static final int READ_REQUEST = 1;
    public static final int READ_CALLBACK = 3;

    private static final int MAX_FILE_NAME_LENGTH = 255;

    public int msgType;

    BLEFileStreamReadMsg(int msgType) {
        this.msgType = msgType;
    }

    /**
     * @return the read request, or null when the name is null or longer than 255 bytes
     * bytes
     */
    public static byte[] getFileReadMsgBytes(String fileName, DialogFileSystemDrive drive, long address, byte length) {
        if (fileName == null) {
            return null;
        }
        byte[] name = fileName.getBytes(StandardCharsets.US_ASCII);
        if (name.length > MAX_FILE_NAME_LENGTH) {
            return null;
        }

        byte[] msg = new byte[8 + name.length];
        msg[0] = (byte) READ_REQUEST;
        msg[1] = drive.getValue();
        ByteUtils.intToByteArray((int) address, msg, 2);
        msg[6] = length;
        msg[7] = (byte) name.length;
        System.arraycopy(name, 0, msg, 8, name.length);
        return msg;
    }

    /**
     * @return a BLEFileStreamReadCallback for a READ_CALLBACK, a plain message carrying the type
     * for any other type, or null for a corrupt message: null or empty, or a READ_CALLBACK whose
     * length byte claims more bytes than follow
     */
    public static BLEFileStreamReadMsg bytesToMsg(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        int type = data[0] & 0xFF;
        if (type != READ_CALLBACK) {
            return new BLEFileStreamReadMsg(type);
        }

        if (data.length < 2) {
            return null;
        }
        int length = data[1] & 0xFF;
        if (length > data.length - 2) {
            return null;
        }
        return new BLEFileStreamReadCallback(Arrays.copyOfRange(data, 2, 2 + length));
    }
}
