package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

import com.raldalia.platform.mw.utils.ByteUtils;

import java.nio.charset.StandardCharsets;

/**
 * Commands written by the SDK to the file-stream write characteristic.
 * <p>
 * Create file: [CREATE_FILE_COMMAND][drive][file size, 4 bytes big-endian][name length, 1 byte]
 * [name bytes, US-ASCII]. After a create, the toy takes the following writes as data packets
 * [sequence number, 1 byte][file bytes] until it has received file size bytes.
 * <p>
 * Format drive: [FORMAT_DRIVE_COMMAND][drive].
 * <p>
 * The drive byte is {@link DialogFileSystemDrive#getValue()}. The toy answers on the same
 * characteristic with a status notification whose first byte is a FileWriteStatus code.
 */
public class BLEFileStreamWriteMsg {

    public static final int CREATE_FILE_COMMAND = 1;
    public static final int FORMAT_DRIVE_COMMAND = 2;

    private static final int MAX_FILE_NAME_LENGTH = 255;

    /**
     * @throws IllegalArgumentException when the name is longer than 255 bytes
     */
    public static byte[] makeCreateFileCommand(DialogFileSystemDrive drive, String fileName, int fileSize) {
        byte[] name = fileName.getBytes(StandardCharsets.US_ASCII);
        if (name.length > MAX_FILE_NAME_LENGTH) {
            throw new IllegalArgumentException("File name too long: " + fileName);
        }

        byte[] msg = new byte[7 + name.length];
        msg[0] = (byte) CREATE_FILE_COMMAND;
        msg[1] = drive.getValue();
        ByteUtils.intToByteArray(fileSize, msg, 2);
        msg[6] = (byte) name.length;
        System.arraycopy(name, 0, msg, 7, name.length);
        return msg;
    }

    public static byte[] getFormatDriveMessage(DialogFileSystemDrive drive) {
        return new byte[]{(byte) FORMAT_DRIVE_COMMAND, drive.getValue()};
    }
}
