/*
 * Base for controllers that send files to a toy and format its drives. Subclasses implement
 * sendFile and formatDrive and report the outcome through the protected on methods. Each of those
 * methods forwards to the listener and does nothing while no listener is set.
 */
package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.Map;

public abstract class FileController extends ToyController {

    private Listener mListener;

    protected FileController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public abstract void sendFile(String fileName, Drive drive, byte[] file);

    public abstract void formatDrive(Drive drive);

    /**
     * The values are passed through unchanged, so the subclass works out percent from bytes and
     * totalBytes.
     */
    protected void onProgressUpdate(int percent, int bytes, int totalBytes) {
        if (mListener != null) {
            mListener.onProgressUpdate(this, percent, bytes, totalBytes);
        }
    }

    protected void onTransferComplete() {
        if (mListener != null) {
            mListener.onTransferComplete(this);
        }
    }

    protected void onFormatComplete() {
        if (mListener != null) {
            mListener.onDriveFormatComplete(this);
        }
    }

    protected void onTransferFailed() {
        if (mListener != null) {
            mListener.onTransferFailed(this);
        }
    }

    /**
     * Codes match DialogFileSystemDrive's for the same drives.
     */
    public enum Drive {
        FLASH(0x0),
        VS1000(0x3);

        /**
         * Stored as a single byte; both codes fit in it.
         */
        private final byte mValue;

        Drive(int value) {
            mValue = (byte) value;
        }

        public byte getValue() {
            return mValue;
        }
    }

    public interface Listener {

        void onProgressUpdate(FileController fileController, int percent, int bytes, int totalBytes);

        void onTransferComplete(FileController fileController);

        void onTransferFailed(FileController fileController);

        void onDriveFormatComplete(FileController fileController);
    }
}
