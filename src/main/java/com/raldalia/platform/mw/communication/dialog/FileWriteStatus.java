package com.raldalia.platform.mw.communication.dialog;

/**
 * Statuses the toy notifies on the file-stream write characteristic. The first byte of each
 * notification is the code. CHUNK_RECEIVED_OK is followed by the total number of file bytes the
 * toy has received, 4 bytes big-endian from index 1.
 */
public enum FileWriteStatus {
    CREATED_OK(1),
    CREATION_FAILED(2),
    CHUNK_DATA_MISSING(3),
    CHUNK_RECEIVED_OK(4),
    CLOSED_OK(5),
    CLOSE_FAILED(6),
    DATA_WRITE_FAILED(7),
    FORMAT_COMPLETE(8);

    private final int mCode;

    FileWriteStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * @return the status with this code, or null for an unknown code
     */
    public static FileWriteStatus fromInt(int code) {
        for (FileWriteStatus status : values()) {
            if (status.mCode == code) {
                return status;
            }
        }
        return null;
    }
}
