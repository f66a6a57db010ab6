/*
 * Connects the generic file controller to a Dialog BLE toy. sendFile and formatDrive map the drive
 * and call the toy's communication layer. Status messages coming back are dispatched by
 * onDataUpdated to the progress, completion, format and failure callbacks. Unlike the sensor
 * controllers, configBuilder adds no setup record and only registers this controller under its
 * component id.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.Logger;
import com.raldalia.platform.mw.communication.blemessaging.DialogFileMessage;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.DialogFileSystemDrive;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.controller.FileController;

import java.util.Map;

class DialogBLEFileController extends FileController implements DialogDataReceiver, ConfigurationBuilder.DialogConfigurator
{
    private static final String TAG = DialogBLEFileController.class.getSimpleName();

    private int mComponentId;
    private DialogToy mBleToy;

    public DialogBLEFileController(Map<String, Object> configuration, RaldaliaToy toy, int componentId)
    {
        super(configuration, toy);

        // The object returned by getToy must be a DialogToy, or this cast throws
        // ClassCastException.
        mBleToy = (DialogToy)getToy();
        mComponentId = componentId;
    }

    @Override
    public void onDataUpdated(int componentId, Object data)
    {
        DialogFileMessage fileControllerMsg = (DialogFileMessage)data;

        DialogFileMessage.Status status = fileControllerMsg.getStatus();

        // A progress update carries the percentage, bytes written and file size; any other
        // unlisted status is only logged with its code.
        switch (status) {
            case TRANSFER_PROGRESS_UPDATE:
                onProgressUpdate(fileControllerMsg.getPercentageComplete(), fileControllerMsg.getBytesWritten(), fileControllerMsg.getFileSize());
                break;
            case TRANSFER_COMPLETE:
                onTransferComplete();
                break;
            case FORMAT_COMPLETE:
                onFormatComplete();
                break;
            case TRANSFER_FAILED:
                onTransferFailed();
                break;
            default:
                Logger.w(TAG, "Unknown status received in SBDialogBLEFileController " + status.getCode());
                break;
        }
    }

    @Override
    public void sendFile(String fileName, Drive drive, byte[] file) {
        DialogFileSystemDrive dialogDriveLocation = getFileSystemDrive(drive);
        // The component id identifies the target of the write, whereas formatDrive passes only the
        // drive.
        mBleToy.getCommunication().writeFile(mComponentId, fileName, dialogDriveLocation, file);
    }

    @Override
    public void formatDrive(Drive drive) {
        DialogFileSystemDrive dialogDriveLocation = getFileSystemDrive(drive);
        mBleToy.getCommunication().formatDrive(dialogDriveLocation);
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.assignToyController(this, mComponentId);
    }

    /**
     * Only VS1000 is supported. The generic drive is matched by numeric value, and any other value
     * throws RaldaliaToyException before anything is sent.
     */
    private DialogFileSystemDrive getFileSystemDrive(Drive drive) {
        if (drive.getValue() != DialogFileSystemDrive.VS1000.getValue()) {
            throw new RaldaliaToyException("Unsupported drive location");
        }

        return DialogFileSystemDrive.VS1000;
    }
}
