/*
 * Holds one file operation status and its progress figures as an immutable value, fixed in the
 * constructor and read through getters.
 */
package com.raldalia.platform.mw.communication.blemessaging;

/**
 * A file transfer or drive format status. The single-argument constructor leaves the progress
 * figures at 0.
 */
public class DialogFileMessage {

    /**
     * Each status has a fixed int code from 0 to 3, returned by getCode; FORMAT_COMPLETE, for
     * example, gives 2.
     */
    public enum Status {
        TRANSFER_PROGRESS_UPDATE(0),
        TRANSFER_COMPLETE(1),
        FORMAT_COMPLETE(2),
        TRANSFER_FAILED(3);

        private final int mCode;

        Status(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Status mStatus;
    private final int mPercentageComplete;
    private final int mBytesWritten;
    private final int mFileSize;

    public DialogFileMessage(Status status) {
        this(status, 0, 0, 0);
    }

    /**
     * No range checks: the percentage and byte counts are stored exactly as given.
     */
    public DialogFileMessage(Status status, int percentageComplete, int bytesWritten, int fileSize) {
        mStatus = status;
        mPercentageComplete = percentageComplete;
        mBytesWritten = bytesWritten;
        mFileSize = fileSize;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getPercentageComplete() {
        return mPercentageComplete;
    }

    public int getBytesWritten() {
        return mBytesWritten;
    }

    public int getFileSize() {
        return mFileSize;
    }
}
