/*
 * Manages a Bluetooth LE GATT link to a toy peripheral. It connects and discovers services, then
 * subscribes to the known characteristics of a custom service. Incoming sensor data (digital
 * inputs, colour, accelerometer, analog inputs, RFID) is decoded into maps keyed by component id.
 * It also runs a file-stream protocol that reads files in short requests and writes files as
 * sequenced packets grouped into acknowledged chunks. Every GATT operation passes through one
 * queue: enqueueGattOperation starts an operation only when nothing is in flight, and
 * handleGattActionCompleted, called from the write callbacks, removes the finished head and starts
 * the next. Results reach the Listener through IncomingMessageHandler on the looper of the thread
 * that built this object. Transfer progress lives in shared fields, so a second readFile or
 * writeFile started before the first ends overwrites it.
 */
package com.raldalia.platform.mw.communication.dialog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raldalia.platform.Logger;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.blemessaging.DialogAccelerometerMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogAnalogInMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogFileMessage;
import com.raldalia.platform.mw.communication.blemessaging.DialogRFIDMessage;
import com.raldalia.platform.mw.communication.blemessaging.DigitalInMessage;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamReadCallback;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamReadMsg;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamWriteMsg;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.DialogFileSystemDrive;
import com.raldalia.platform.mw.communication.gatt.BluetoothGattStrategy;
import com.raldalia.platform.mw.communication.gatt.SetIndicationStrategy;
import com.raldalia.platform.mw.communication.gatt.SetNotificationStrategy;
import com.raldalia.platform.mw.communication.gatt.WriteCharacteristicStrategy;
import com.raldalia.platform.mw.ssn.SecureSerialNumberManager;
import com.raldalia.platform.mw.utils.ByteUtils;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.ble.dialog.ConfigurationBuilder;
import com.raldalia.platform.toy.ble.dialog.DialogConfiguration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class DialogCommunication extends Communication {

    private static final String TAG = "DialogCommunication";

    /**
     * Marks a configuration upload: onFileClosed and sendFileStatusUpdate compare
     * mFileControllerId with this value to report through MSG_CONFIGURATION_UPDATED rather than as
     * a per-controller file message.
     */
    private static final int CONFIGURATION_FILE_CONTROLLER_ID = -1;
    /**
     * Subtracted from each configuration's data length to form its length prefix in
     * updateConfiguration, so the prefix counts the bytes after a two-byte header; a 10-byte
     * configuration gets prefix 8 followed by all 10 bytes.
     */
    private static final int CONFIGURATION_HEADER_SIZE = 2;
    /**
     * Sentinel for numFileStreamBytesToRead meaning keep reading until the toy answers with an
     * empty chunk.
     */
    private static final int FILE_STREAM_READ_UNTIL_FILE_END = -1;


    /**
     * Sent as arg2 of MSG_CONNECTION_STATE_UPDATED; within this class only CONNECTION_ERROR_OK and
     * CONNECTION_ERROR_SERIAL_NUMBER are ever assigned.
     */
    public static final int CONNECTION_ERROR_OK = 0;
    public static final int CONNECTION_ERROR_TIMEOUT = 1;
    public static final int CONNECTION_ERROR_INIT_TIMEOUT = 2;
    public static final int CONNECTION_ERROR_INIT_FAILED = 3;
    public static final int CONNECTION_ERROR_SERIAL_NUMBER = 4;
    public static final int CONNECTION_ERROR_LOST = 5;

    /**
     * Sent as arg1 of MSG_CONNECTION_STATE_UPDATED; connect() treats INITIALIZING and CONNECTED
     * alike as busy.
     */
    public static final int STATE_NOT_CONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_INITIALIZING = 2;

    /**
     * Payload bytes per file-stream packet, both the largest read request and the data carried by
     * each written packet after its one-byte sequence number, so written packets are at most 20
     * bytes.
     */
    private static final int PACKET_SIZE = 19;
    /**
     * writeNextPacket stops when mPacketSequenceNumber + 1 is a multiple of 245, so a chunk holds
     * sequence numbers 0 to 243 (244 packets, 4636 bytes at 19 each) before the toy's chunk
     * acknowledgement resets the counter.
     */
    private static final int MAX_PACKETS_PER_CHUNK = 245;

    private static final int MAX_NUM_FILE_WRITE_STATUS_READS = 2;

    /**
     * Return values of connect(); connect() returns a literal 1 when a connection is already under
     * way.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR_NOT_CONNECTED = 2;

    /**
     * Error code attached to the next connection-state message, then reset to OK once that message
     * is posted.
     */
    private int mConnectionErrorCode;


    // listener and message handler for returned data values
    private static final int MSG_CONNECTION_STATE_UPDATED = 101;
    /**
     * obj is a map from component or controller id to the decoded message for that component.
     */
    private static final int MSG_CONTROLLER_DATA_UPDATED = 102;
    /**
     * obj is a Boolean telling whether the configuration upload succeeded.
     */
    private static final int MSG_CONFIGURATION_UPDATED = 105;

    private Context mContext;
    /**
     * Set through setCallback; setConnectionState posts state messages only while this is
     * non-null.
     */
    private Listener mDialogCallback;
    /**
     * Created in the constructor, so it runs on that thread's looper; it carries every listener
     * callback and the delayed close in disconnect.
     */
    private final IncomingMessageHandler mHandler;

    private int mConnectionState;
    private BluetoothDevice mDevice;
    /**
     * Assigned by connectGatt in connect() and again in onConnectionStateChange; every write,
     * notification and indication helper dereferences it, so connect() must run first.
     */
    private BluetoothGatt mBluetoothGatt;
    private int mUniqueId;
    private int mToyTypeId;

    /**
     * The head is the GATT operation in progress and stays queued until its write callback
     * arrives; the entries behind it wait their turn.
     */
    private LinkedBlockingQueue<BluetoothGattStrategy> mGattStrategyQueue;


    /**
     * Read by updateConfiguration and handleDigitalInMessage, so setConfigurationBuilder must be
     * called before either runs.
     */
    private ConfigurationBuilder mConfigurationBuilder;

    /**
     * Component id to output alias to current value; seeded with defaults by
     * setConfigurationBuilder and updated by sendDigitalOutData, so outputs left out of a call
     * keep their last value.
     */
    private Map<Integer, Map<String, Integer>> mConfiguredDigitOutsWithDefaultValues;

    /**
     * Filled from the bytes read out of ssn.bin and checked by verifySSN; mSSNRetryCounter counts
     * bad-CRC rereads and is reset by disconnect.
     */
    private SecureSerialNumberManager.SecureSerialNumberBlob mSecureSerialNum;
    private int mSSNRetryCounter;
    private int mSerialNumber;

    /**
     * Bytes still to request, or FILE_STREAM_READ_UNTIL_FILE_END; decreased by each read reply.
     */
    private int numFileStreamBytesToRead;
    /**
     * File offset of the next read request, advanced by the length of each reply.
     */
    private long mFileStreamCurrentAddress;
    private String mFileName;
    private ByteArrayOutputStream mFileStreamReadData;
    /**
     * Key under which file progress messages are sent to the listener;
     * CONFIGURATION_FILE_CONTROLLER_ID for configuration uploads.
     */
    private int mFileControllerId;
    /**
     * Holds one of the FILE_STATUS_* values; only FILE_STATUS_SEND_FILE lets a write completion
     * pull the next packet.
     */
    private int mFileControllerState;
    private int mFileSize;
    /**
     * Counts bytes handed out by writeNextPacket, then overwritten with the toy's reported total
     * in onChunkReceived.
     */
    private int mBytesWritten = 0;
    /**
     * Sequence number of the next packet within the current chunk; reset to 0 when the file is
     * created and after each chunk acknowledgement.
     */
    private int mPacketSequenceNumber = 0;
    private BufferedInputStream mFileStream;
    private DialogFileSystemDrive mFileDriveLocation;
    /**
     * Values of mFileControllerState.
     */
    public static final int FILE_STATUS_FORMAT = 1;
    public static final int FILE_STATUS_CREATE_FILE = 2;
    public static final int FILE_STATUS_SEND_FILE = 3;


    // toy UUIDS
    public static final UUID BLE_DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    /**
     * System ID and software revision characteristics of the standard Device Information service
     * declared above them.
     */
    public static final UUID BLE_DEVINFO_CHRC_SYSTEMID_UUID = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    public static final UUID BLE_DEVINFO_CHRC_SW_REV_UUID = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");

    /**
     * Custom service; the characteristic UUIDs below reuse its base and change only the leading
     * byte.
     */
    public static final UUID BLE_RALDALIA_SERVICE_UUID = UUID.fromString("0000AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_FILE_STREAM_READ_UUID = UUID.fromString("0100AFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_FILE_STREAM_WRITE_UUID = UUID.fromString("0200AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_COLOUR_SENSOR_UUID = UUID.fromString("0300AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_DIGITAL_OUTPUT_UUID = UUID.fromString("0400AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_DIGITAL_INPUT_UUID = UUID.fromString("0500AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_ACCELEROMETER_UUID = UUID.fromString("0600AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_ANALOG_IN_UUID = UUID.fromString("0700AFB2-C919-E493-E74B-A26912E081FA");

    public static final UUID BLE_RFID_UUID = UUID.fromString("0800AFB2-C919-E493-E74B-A26912E081FA");



    /**
     * Only stores its arguments and builds the handler and maps; no link exists until connect() is
     * called.
     */
    public DialogCommunication(Context context, BluetoothDevice device, int toyTypeId, int uniqueId) {
        super(device);
        mContext = context;
        mHandler = new IncomingMessageHandler(this);
        mDevice = device;
        mUniqueId = uniqueId;
        mToyTypeId = toyTypeId;
        mGattStrategyQueue = new LinkedBlockingQueue<>();
        mConfiguredDigitOutsWithDefaultValues = new HashMap<>();
    }

    /**
     * Holds its owner weakly so pending messages do not keep DialogCommunication alive; once the
     * owner is collected, messages are dropped.
     */
    private static class IncomingMessageHandler extends Handler {

        private final WeakReference<DialogCommunication> mDialog;

        public IncomingMessageHandler(DialogCommunication dialogCommunication) {
            mDialog = new WeakReference<>(dialogCommunication);
        }

        // handle callbacks to main thread
        @Override
        public void handleMessage(Message msg) {
            DialogCommunication dialogCommunication = mDialog.get();
            if (dialogCommunication != null) {
                switch (msg.what) {
                    case MSG_CONNECTION_STATE_UPDATED:
                        // arg1 carries the new state and arg2 the error code, as packed by
                        // setConnectionState.
                        dialogCommunication.getCallback().onConnectionStateUpdated(dialogCommunication, msg.arg1, msg.arg2);
                        break;
                    case MSG_CONTROLLER_DATA_UPDATED:
                        Map<Integer, Object> data = ConfigurationUtil.getIntegerMap(msg.obj);
                        dialogCommunication.getCallback().onDataUpdated(dialogCommunication, data);
                        break;
                    case MSG_CONFIGURATION_UPDATED:
                        // Unboxes the Boolean posted by updateConfiguration, onFileClosed or
                        // sendFileStatusUpdate.
                        boolean isValid = (Boolean) msg.obj;
                        dialogCommunication.getCallback().onConfigurationUpdated(dialogCommunication, isValid);
                        break;
                }
            }
        }
    }

    private Listener getCallback() {
        return mDialogCallback;
    }

    //region GATT callbacks
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // A successful connection stores the GATT handle and starts service discovery, whose
        // result arrives in onServicesDiscovered. Any change to disconnected, whatever the status,
        // goes through setConnectionState, which also calls disconnect().
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "onConnectionStateChange(): status=BluetoothProfile.STATE_CONNECTED, newState: " + newState);
                // successfully connected to the GATT Server
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothGatt = gatt;
                    mBluetoothGatt.discoverServices();
                }
            } else {
                // failed to connect...
                Logger.d(TAG, "onConnectionStateChange(): " + status);
            }

            // if disconnected, update the connection state
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d(TAG, "onConnectionStateChange(): disconnected");
                setConnectionState(STATE_NOT_CONNECTED);
            }

        }

        // Subscribes to each characteristic whose UUID matches one of the custom ones, looking it
        // up again in the custom service. The subscriptions are queued, not finished, when
        // STATE_CONNECTED is reported.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                        if (gattCharacteristic.getUuid().equals(BLE_DIGITAL_INPUT_UUID)) {
                            setIndication(BLE_RALDALIA_SERVICE_UUID, gattCharacteristic.getUuid(), true);
                        } else if (gattCharacteristic.getUuid().equals(BLE_COLOUR_SENSOR_UUID)) {
                            setNotification(BLE_RALDALIA_SERVICE_UUID, gattCharacteristic.getUuid(), true);
                        } else if (gattCharacteristic.getUuid().equals(BLE_FILE_STREAM_WRITE_UUID)) {
                            setIndication(BLE_RALDALIA_SERVICE_UUID, gattCharacteristic.getUuid(), true);
                            // Changes only the cached characteristic's write type, not the queue,
                            // so every later file-stream write uses write-without-response.
                            setCharacteristicWriteType(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else if (gattCharacteristic.getUuid().equals(BLE_ACCELEROMETER_UUID)) {
                            setNotification(BLE_RALDALIA_SERVICE_UUID, gattCharacteristic.getUuid(), true);
                        } else if (gattCharacteristic.getUuid().equals(BLE_ANALOG_IN_UUID)) {
                            setNotification(BLE_RALDALIA_SERVICE_UUID, gattCharacteristic.getUuid(), true);
                        } else if (gattCharacteristic.getUuid().equals(BLE_RFID_UUID)) {
                            setIndication(BLE_RALDALIA_SERVICE_UUID, gattCharacteristic.getUuid(), true);
                        }
                    }
                }

                setConnectionState(STATE_CONNECTED);

            } else {
                // The connection state stays at whatever connect() set, STATE_INITIALIZING.
                Logger.d(TAG, "Service discovery was unsuccessful!");
            }

        }

        // Completes the queue head before anything else, so the next packet queued by
        // writeNextPacket starts at once. Each acknowledged file-stream write in
        // FILE_STATUS_SEND_FILE sends the next packet, pumping one packet per write until the
        // chunk limit.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleGattActionCompleted();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BLE_RALDALIA_SERVICE_UUID.equals(characteristic.getService().getUuid())) {
                    if (characteristic.getUuid().equals(BLE_FILE_STREAM_WRITE_UUID)) {
                        if (mFileControllerState == FILE_STATUS_SEND_FILE) {
                            writeNextPacket();
                        }
                    }
                }
            } else {
                Logger.d(TAG, "Problem writing characteristic. Status = " + status);
                // A failed file-stream write ends the transfer, which is reported as failed.
                if (characteristic.getUuid().equals(BLE_FILE_STREAM_WRITE_UUID)) {
                    onFileWriteFailed();
                }
            }
        }

        // Routes each notification or indication from the custom service by characteristic UUID;
        // values from other services are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            if (BLE_RALDALIA_SERVICE_UUID.equals(characteristic.getService().getUuid())) {

                if (BLE_DIGITAL_INPUT_UUID.equals(characteristic.getUuid())) {
                    handleDigitalInMessage(characteristic);
                } else if (BLE_COLOUR_SENSOR_UUID.equals(characteristic.getUuid())) {
                    handleColorSensorMessage(data);
                } else if (BLE_FILE_STREAM_WRITE_UUID.equals(characteristic.getUuid())) {
                    handleFileStreamWriteMessage(data);
                } else if (BLE_FILE_STREAM_READ_UUID.equals(characteristic.getUuid())) {
                    handleFileStreamReadMsg(data);
                } else if (BLE_ANALOG_IN_UUID.equals(characteristic.getUuid())) {
                    handleAnalogInMessage(characteristic);
                } else if (BLE_ACCELEROMETER_UUID.equals(characteristic.getUuid())) {
                    handleAccelerometerMessage(characteristic);
                } else if (BLE_RFID_UUID.equals(characteristic.getUuid())) {
                    handleRFIDMessage(characteristic);
                }
            }
        }

        // Descriptor writes from the notification and indication strategies finish here, and the
        // queue advances whatever the status.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleGattActionCompleted();
        }

        // Assumes the finished operation is the queue head. Sharing the lock with
        // enqueueGattOperation means an operation added while the head completes is started
        // exactly once, here or there.
        private void handleGattActionCompleted(){
            // Locked with enqueueGattOperation, which runs on the caller's thread.
            synchronized (mGattStrategyQueue) {
                mGattStrategyQueue.poll(); // pulls the head of the queue
                if (mGattStrategyQueue.size()>0) {
                    mGattStrategyQueue.peek().handleGattAction();
                }
            }
        }

    };

    /**
     * Packs every configuration as a one-byte length (data length minus 2) followed by its data,
     * then uploads it as cnfg.bin under the configuration controller id; two configurations of 6
     * and 4 bytes become 12 bytes: 4, six bytes, 2, four bytes. The outcome arrives later as
     * MSG_CONFIGURATION_UPDATED, and with no data success is reported at once. It throws when the
     * system reports no GATT connection.
     */
    public void updateConfiguration() {
        if (!isPeripheralConnected()) {
            throw new RuntimeException("Peripheral not connected");
        }

        ByteArrayOutputStream configData = new ByteArrayOutputStream();
        for (DialogConfiguration config : mConfigurationBuilder.getConfigurations()) {
            int length = config.configurationData().length - CONFIGURATION_HEADER_SIZE;
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each prefix must fit
            // in one byte.
            configData.write(length);
            try {
                configData.write(config.configurationData());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (configData.size() > 0) {
            writeFile(CONFIGURATION_FILE_CONTROLLER_ID, "cnfg.bin", DialogFileSystemDrive.CONFIGURATION,
                    configData.toByteArray());
        } else {
            mHandler.sendMessage(Message.obtain(null, MSG_CONFIGURATION_UPDATED, true));
        }
    }

    public void setCallback(Listener callback) {
        mDialogCallback = callback;
    }

    /**
     * Merges the given values into the stored state for componentId, then packs one bit per alias
     * into bytes after a component id and a zero byte. With aliases a, b, c holding 1, 0, 1 the
     * packet is componentId, 0, 5. The component must have been configured, or the lookup returns
     * null.
     */
    public void sendDigitalOutData(int componentId, Map<String, Integer> data) {

        Map<String, Integer> digitalOutAliasesToValues = mConfiguredDigitOutsWithDefaultValues.get(componentId);
        // Captured before merging, so aliases missing from the configured defaults are stored but
        // not sent in this packet.
        List<String> aliases = new ArrayList<>(digitalOutAliasesToValues.keySet());
        // Update default values with new values, overriding if conflicting
        for (Map.Entry<String, Integer> entry : data.entrySet()) {
            String alias = entry.getKey();
            int updatedValue = entry.getValue();
            digitalOutAliasesToValues.put(alias, updatedValue);
        }
        // One byte per 8 aliases plus one, so 8 aliases need two bytes, the second left zero.
        int numOfBytes = aliases.size() / 8 + 1;

        byte[] dataToSend = new byte[2 + numOfBytes];
        dataToSend[0] = (byte) componentId;
        dataToSend[1] = 0; // empty byte
        int currentByteIndex = -1;
        // Bit i belongs to the i-th alias in the map's iteration order; values are expected to be
        // 0 or 1, as larger ones spill into neighbouring bits.
        for (int i = 0; i < aliases.size(); ++i) {
            if (i % 8 == 0) {
                ++currentByteIndex;
                dataToSend[currentByteIndex + 2] = 0;
            }
            // bitIndexInCurrentByte is 0 - 7
            int bitIndexInCurrentByte = i % 8;
            int value = digitalOutAliasesToValues.get(aliases.get(i));
            dataToSend[currentByteIndex + 2] |= (value << bitIndexInCurrentByte);
        }


        writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_DIGITAL_OUTPUT_UUID, dataToSend);

    }
    //endregion

    private void enqueueGattOperation(BluetoothGattStrategy action) {
        // The head stays queued until its callback, so a size of 1 right after adding means
        // nothing was in flight and this action must start now; otherwise
        // handleGattActionCompleted starts it later.
        synchronized (mGattStrategyQueue) {
            mGattStrategyQueue.add(action);
            if (mGattStrategyQueue.size() == 1) {
                action.handleGattAction();
            }
        }
    }

    /**
     * Starts a direct (not auto) connection and returns 0, returns 1 when already initializing or
     * connected, or STATUS_ERROR_NOT_CONNECTED when there is no device. The result arrives in
     * onConnectionStateChange.
     */
    @Override
    public int connect() {
        int connectResult = STATUS_SUCCESS;

        if (mDevice != null) {
            if (mConnectionState == STATE_INITIALIZING ||
                    mConnectionState == STATE_CONNECTED) {
                connectResult = 1;
            } else {
                // Marked before the attempt, so a failed attempt's disconnect is reported.
                mConnectionState = STATE_INITIALIZING;
                mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
            }
        } else {
            connectResult = STATUS_ERROR_NOT_CONNECTED;
        }
        return connectResult;
    }

    /**
     * Asks the system BluetoothManager for the GATT profile state instead of trusting
     * mConnectionState.
     */
    private boolean isPeripheralConnected() {

        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        int connectionState = manager.getConnectionState(mDevice, BluetoothProfile.GATT);

        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Starts a fresh read of 276 bytes of ssn.bin on the default drive; handleFileStreamReadMsg
     * routes the finished data to verifySSN by file name. At 19 bytes per request this takes 15
     * requests, the last for 10 bytes.
     */
    private void initSecureSerialNumberPacketsRead() {
        Logger.d(TAG, "Starting SSN read");
        // create a SSN class
        mSecureSerialNum = new SecureSerialNumberManager.SecureSerialNumberBlob();
        // read the file containing the SSN
        readFile("ssn.bin", DialogFileSystemDrive.DEFAULT, 276);
    }

    /**
     * Resets all read progress and sends the first request; each reply in handleFileStreamReadMsg
     * requests the next until the count is reached. Pass FILE_STREAM_READ_UNTIL_FILE_END to read
     * until an empty reply.
     */
    public void readFile(String fileName, DialogFileSystemDrive drive, int numBytesToRead) {
        mFileName = fileName;
        mFileStreamCurrentAddress = 0L;
        numFileStreamBytesToRead = numBytesToRead;
        mFileStreamReadData = new ByteArrayOutputStream();
        mFileDriveLocation = drive;
        readNextFileBytes();
    }

    /**
     * Only sends the create command; packets flow once the toy reports CREATED_OK and
     * onFileCreated starts the first chunk. mFileSize later decides when a chunk acknowledgement
     * means the transfer is complete.
     */
    public void writeFile(int controllerNumber, String fileName, DialogFileSystemDrive drive, byte[] file) {

        mFileControllerId = controllerNumber;
        mFileSize = file.length;
        mFileStream = new BufferedInputStream(new ByteArrayInputStream(file));
        mBytesWritten = 0;
        Logger.d(TAG, "creating file " + fileName + " in toy");
        mFileControllerState = FILE_STATUS_CREATE_FILE;
        createFile(drive, fileName, mFileSize);
    }

    /**
     * Queued like any other write, so it waits behind operations already in flight.
     */
    private void createFile(DialogFileSystemDrive drive, String fileName, int fileSize) {
        byte[] msgBytes = BLEFileStreamWriteMsg.makeCreateFileCommand(drive, fileName, fileSize);
        writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, msgBytes);
    }

    /**
     * Leaves mFileControllerId unchanged, so FORMAT_COMPLETE is reported under the id of the last
     * written file.
     */
    public void formatDrive(DialogFileSystemDrive drive) {
        byte[] msgBytes = BLEFileStreamWriteMsg.getFormatDriveMessage(drive);
        mFileControllerState = FILE_STATUS_FORMAT;
        Logger.d(TAG, "Formatting drive");
        writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, msgBytes);
    }

    /**
     * Requests min(19, bytes left) from the current address; in read-to-end mode it always asks
     * for 19. With 10 left the request is for 10, which always fits the byte cast. A null message
     * from the builder sends nothing, and the read goes no further.
     */
    private void readNextFileBytes() {
        int length = PACKET_SIZE;
        if (length > numFileStreamBytesToRead && numFileStreamBytesToRead != FILE_STREAM_READ_UNTIL_FILE_END) {
            length = numFileStreamBytesToRead;
        }

        byte[] msgBytes = BLEFileStreamReadMsg.getFileReadMsgBytes(mFileName, mFileDriveLocation, mFileStreamCurrentAddress, (byte) length);
        if (msgBytes != null) {
            writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_READ_UUID, msgBytes);
            Logger.d(TAG, "reading data from toy at address " + mFileStreamCurrentAddress);
        }
    }

    /**
     * Looks the characteristic up on each call and queues the write; the service must have been
     * discovered.
     */
    private void writeValue(UUID service, UUID characteristicUUID, byte[] data) {
        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(service);
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(characteristicUUID);
        enqueueGattOperation(new WriteCharacteristicStrategy(mBluetoothGatt, characteristic, data));
    }

    /**
     * Acts at once on the cached characteristic and queues nothing; a missing characteristic is
     * only logged.
     */
    public void setCharacteristicWriteType(UUID serviceUUID, UUID characteristicUUID, int type) {
        BluetoothGattService raldaliaService = mBluetoothGatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = raldaliaService.getCharacteristic(characteristicUUID);

        if (characteristic != null) {
            characteristic.setWriteType(type);
        } else {
            Logger.d(TAG, "setNotification(): Could not find characteristic with UUID offset " + characteristicUUID.toString());
        }
    }

    /**
     * Queues a strategy whose completion is expected through onDescriptorWrite; the characteristic
     * must exist in the given service.
     */
    public void setNotification(UUID service, UUID characteristicUUID, boolean value) {

        BluetoothGattService raldaliaService = mBluetoothGatt.getService(service);
        BluetoothGattCharacteristic characteristic = raldaliaService.getCharacteristic(characteristicUUID);

        BluetoothGattStrategy bluetoothGattStrategy = new SetNotificationStrategy(mBluetoothGatt, characteristic, value);
        enqueueGattOperation(bluetoothGattStrategy);

    }

    /**
     * Same queueing as setNotification, but enabling indications, which the toy delivers with
     * confirmation.
     */
    public void setIndication(UUID service, UUID characteristicUUID, boolean value) {
        BluetoothGattService raldaliaService = mBluetoothGatt.getService(service);
        BluetoothGattCharacteristic characteristic = raldaliaService.getCharacteristic(characteristicUUID);

        BluetoothGattStrategy bluetoothGattStrategy = new SetIndicationStrategy(mBluetoothGatt, characteristic, value);
        enqueueGattOperation(bluetoothGattStrategy);

    }

    /**
     * Appends each reply, advances the address and lowers the count. For ssn.bin: 276 left, after
     * 14 replies of 19 bytes 10 remain, the next request asks for 10, and reaching 0 hands the 276
     * bytes to verifySSN. Other finished reads just stay in mFileStreamReadData.
     */
    private void handleFileStreamReadMsg(byte[] charData) {
        BLEFileStreamReadMsg msg = BLEFileStreamReadMsg.bytesToMsg(charData);
        if (msg != null) {
            switch (msg.msgType) {
                case BLEFileStreamReadMsg.READ_CALLBACK: {
                    BLEFileStreamReadCallback readCallbackMsg = (BLEFileStreamReadCallback) msg;
                    mFileStreamCurrentAddress = mFileStreamCurrentAddress + readCallbackMsg.dataRead.length;
                    if (numFileStreamBytesToRead != FILE_STREAM_READ_UNTIL_FILE_END) {
                        numFileStreamBytesToRead = numFileStreamBytesToRead - readCallbackMsg.dataRead.length;
                    }
                    mFileStreamReadData.write(readCallbackMsg.dataRead, 0, readCallbackMsg.dataRead.length);
                    Logger.d(TAG, "data read callback - got " + readCallbackMsg.dataRead.length);
                    // continue reading until the requested bytes (or the whole file, up to an empty
                    // reply) are read
                    if ((numFileStreamBytesToRead > 0) || (FILE_STREAM_READ_UNTIL_FILE_END == numFileStreamBytesToRead
                            && readCallbackMsg.dataRead.length > 0)) {
                        readNextFileBytes();
                    } else {
                        if (mFileName.equals("ssn.bin")) {
                            verifySSN(mFileStreamReadData.toByteArray());
                        }
                    }
                    break;
                }

                default:
                    Logger.d(TAG, "Unrecognized file read message: " + msg.msgType);
            }
        } else {
            Logger.d(TAG, "corrupt file stream read message");

        }
    }

    /**
     * Reads the controller number, then four 16-bit little-endian values for red, green, blue and
     * clear; bytes 0x34, 0x12 give 0x1234, which is 4660. The high byte is not masked, so one at
     * 0x80 or above makes the value negative.
     */
    private void handleColorSensorMessage(byte[] charData) {
        int controllerNum = charData[0];
        int red = charData[2] << 8 | charData[1] & 0xFF;
        int green = charData[4] << 8 | charData[3] & 0xFF;
        int blue = charData[6] << 8 | charData[5] & 0xFF;
        int clear = charData[8] << 8 | charData[7] & 0xFF;

        Map<Integer, Object> colourControllerMap = new HashMap<>();
        Map<String, Object> colourMap = new HashMap<>();
        colourControllerMap.put(controllerNum, colourMap);
        colourMap.put("red", red);
        colourMap.put("green", green);
        colourMap.put("blue", blue);
        colourMap.put("clear", clear);

        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, colourControllerMap));
    }

    /**
     * Reads a uint16 little-endian timestamp at offset 0 and a bit field from offset 3, skipping
     * byte 2. copyOfRange pads a shorter value with zeros to 17 bytes. Every configured digital-in
     * component is reported on each update, not only those that changed.
     */
    private void handleDigitalInMessage(BluetoothGattCharacteristic characteristic) {

        int timeStamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        byte[] rawData = Arrays.copyOfRange(characteristic.getValue(), 3, 20);
        List<Integer> componentIds = mConfigurationBuilder.getConfiguredDigitalInComponentIds();

        Map<Integer, DigitalInMessage> data = new HashMap<>();

        for (int componentId : componentIds) {
            DigitalInMessage digitalInMessage = extractDigitalInMessage(componentId, timeStamp, rawData);
            data.put(componentId, digitalInMessage);
        }

        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, data));

    }

    /**
     * Component 10 is bit 2 of byte 1; ids past 135 fall outside the 17-byte field.
     */
    private DigitalInMessage extractDigitalInMessage(int componentId, int timeStamp, byte[] data) {
        int byteLocation = componentId / 8;
        int offsetInByte = componentId % 8;
        int value = (data[byteLocation] >> offsetInByte) & 0x01;
        return new DigitalInMessage(value, timeStamp);
    }

    /**
     * Status 0 stores the counter as the serial number and reports connected. Status 1 (bad CRC)
     * rereads the file: the first and second failures retry, and the third is only logged, leaving
     * the state as it is. Any other status reports STATE_NOT_CONNECTED with
     * CONNECTION_ERROR_SERIAL_NUMBER, which also disconnects.
     */
    private void verifySSN(byte[] data) {
        mSecureSerialNum.copy(data);
        int status = SecureSerialNumberManager.sharedSecureSerialNumberManager().verify(mSecureSerialNum, mContext);
        if (status == 0) {
            mSerialNumber = SecureSerialNumberManager.sharedSecureSerialNumberManager().getCounter();
            Logger.d(TAG, "Toy secure serial number verified OK");
            mConnectionErrorCode = CONNECTION_ERROR_OK;
            setConnectionState(STATE_CONNECTED);
        } else if (status == 1) {
            if (++mSSNRetryCounter == 3) {
                Logger.d(TAG, "Toy secure serial number bad CRC, too many retries, aborting...");
            } else {
                Logger.d(TAG, "Toy secure serial number bad CRC, retrying...");
                initSecureSerialNumberPacketsRead();
            }
        } else {
            Logger.d(TAG, "Toy secure serial number verification failed, aborting...");
            mConnectionErrorCode = CONNECTION_ERROR_SERIAL_NUMBER;
            setConnectionState(STATE_NOT_CONNECTED);
        }
    }

    /**
     * Acts unless both the current and new state are STATE_NOT_CONNECTED, so repeated disconnects
     * neither disconnect again nor re-notify, while any other state, even a repeat, is
     * re-reported. The error code is cleared only when a listener receives it.
     */
    @Override
    public void setConnectionState(int connectionState) {
        if ((mConnectionState != connectionState) ||
                (mConnectionState != STATE_NOT_CONNECTED)) {
            mConnectionState = connectionState;
            if (mConnectionState == STATE_NOT_CONNECTED) {
                disconnect();
            }
            if (mDialogCallback != null) {
                mHandler.sendMessage(Message.obtain(null, MSG_CONNECTION_STATE_UPDATED, mConnectionState, mConnectionErrorCode));
                mConnectionErrorCode = CONNECTION_ERROR_OK;
            }
        }
    }

    @Override
    public int getUniqueId() {
        return mUniqueId;
    }

    @Override
    public int getToyTypeId() {
        return mToyTypeId;
    }

    //region Receive Messages from Toy
    private void handleRFIDMessage(BluetoothGattCharacteristic characteristic) {
        // Layout: uint16 timestamp at 0, component id at 2, tag count at 3, then tag bytes from 4,
        // at most 14 of them.
        int timeStamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int componentId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        int numOfTags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);

        // Padded with zeros if the value is shorter; a count of 20 is clamped to 14 tags, and tag
        // bytes from 0x80 upward become negative ints.
        byte[] tagValuesArray = Arrays.copyOfRange(characteristic.getValue(), 4, 18);
        int tagCount = Math.min(numOfTags, tagValuesArray.length);
        List<Integer> tagValues = new ArrayList<>();
        for (int i = 0; i < tagCount; ++i) {
            tagValues.add((int) tagValuesArray[i]);
        }

        DialogRFIDMessage msg = new DialogRFIDMessage(timeStamp, tagValues);
        Map<Integer, DialogRFIDMessage> data = new HashMap<>();
        data.put(componentId, msg);

        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, data));
    }

    /**
     * Each axis is read as an unsigned little-endian uint16 and reinterpreted as signed by
     * shortValue; 0xFC00 becomes -1024, which scales to -1.0.
     */
    private void handleAccelerometerMessage(BluetoothGattCharacteristic characteristic) {

        int timeStamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int componentId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        int rawX = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3).shortValue();
        int rawY = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5).shortValue();
        int rawZ = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7).shortValue();

        double x = accelerometerRawAxisDataToHost(rawX);
        double y = accelerometerRawAxisDataToHost(rawY);
        double z = accelerometerRawAxisDataToHost(rawZ);

        DialogAccelerometerMessage msg = new DialogAccelerometerMessage(x, y, z, timeStamp);
        Map<Integer, DialogAccelerometerMessage> data = new HashMap<>();
        data.put(componentId, msg);
        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, data));
    }

    /**
     * 1024 raw counts per unit, so 512 gives 0.5.
     */
    private double accelerometerRawAxisDataToHost(int axis) {
        return axis / 1024.0;
    }

    /**
     * After the timestamp come up to four triples of component id and little-endian value; a
     * 20-byte value still yields only four, because data holds 12 bytes.
     */
    private void handleAnalogInMessage(BluetoothGattCharacteristic characteristic) {

        int timestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        byte[] data = Arrays.copyOfRange(characteristic.getValue(), 2, 14);

        // Number of updated analog inputs, each analog input packet size is 1 byte for component ID, 2 bytes for value.
        int numOfUpdates = Math.min((characteristic.getValue().length - 2) / 3, data.length / 3);

        Map<Integer, DialogAnalogInMessage> componentIdsToAnalogInMessage = new HashMap<>();

        for (int i = 0; i < numOfUpdates; ++i) {
            int componentNumber = data[i * 3];
            // Bytes 0x10 and 0x02 give 0x0210, which is 528; a high byte of 0x80 or above makes
            // the value negative.
            int value = (data[(i * 3) + 1] & 0xFF) | (data[(i * 3) + 2] << 8);

            DialogAnalogInMessage msg = new DialogAnalogInMessage(value, timestamp);
            componentIdsToAnalogInMessage.put(componentNumber, msg);
        }

        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, componentIdsToAnalogInMessage));
    }

    /**
     * The first byte is the status code; CHUNK_DATA_MISSING is only logged and nothing is resent.
     */
    private void handleFileStreamWriteMessage(byte[] characteristicValue) {
        int statusInt = characteristicValue[0];
        FileWriteStatus status = FileWriteStatus.fromInt(statusInt);

        if (status == FileWriteStatus.CREATED_OK) {
            onFileCreated();

        } else if (status == FileWriteStatus.CREATION_FAILED) {
            onFileCreationFailed();

        } else if (status == FileWriteStatus.CHUNK_DATA_MISSING) {
            Logger.d(TAG, "wrong packet index");

        } else if (status == FileWriteStatus.CHUNK_RECEIVED_OK) {
            onChunkReceived(characteristicValue);

        } else if (status == FileWriteStatus.CLOSED_OK) {
            onFileClosed();

        } else if (status == FileWriteStatus.FORMAT_COMPLETE) {
            onFormatComplete();

        } else if (status == FileWriteStatus.CLOSE_FAILED) {
            onFileClosedFailed();

        } else if (status == FileWriteStatus.DATA_WRITE_FAILED) {
            onFileWriteFailed();

        } else {
            Logger.w(TAG, "File API - unknown status: " + statusInt);
        }
    }

    /**
     * Starts the first chunk at sequence number 0; later packets are pulled by write completions.
     */
    private void onFileCreated() {
        Logger.d(TAG, "file created ok");
        mFileControllerState = FILE_STATUS_SEND_FILE;
        mPacketSequenceNumber = 0;
        writeNextPacket();
    }

    private void onFileCreationFailed() {
        Logger.d(TAG, "Error creating file");
        sendFileStatusUpdate(DialogFileMessage.Status.TRANSFER_FAILED);
    }

    /**
     * The toy's running byte total at offset 1 replaces the local count. With 4636 of 10000 bytes
     * written the progress is 46 percent, and the next chunk starts before the progress message is
     * sent. At the full size nothing more is sent and TRANSFER_COMPLETE is reported.
     */
    private void onChunkReceived(byte[] characteristicValue) {
        mBytesWritten = ByteUtils.bytesToInt(characteristicValue, 1);
        mPacketSequenceNumber = 0;
        int percentageComplete = (int) (((double) mBytesWritten / mFileSize) * 100.0);
        DialogFileMessage.Status status = (mBytesWritten == mFileSize) ? DialogFileMessage.Status.TRANSFER_COMPLETE
                : DialogFileMessage.Status.TRANSFER_PROGRESS_UPDATE;
        DialogFileMessage fileUpdate = new DialogFileMessage(status, percentageComplete, mBytesWritten, mFileSize);
        if (mBytesWritten != mFileSize) {
            writeNextPacket();
        }
        sendFileMessage(fileUpdate);
    }

    /**
     * Configuration uploads report success through MSG_CONFIGURATION_UPDATED; other files report
     * TRANSFER_COMPLETE under their controller id.
     */
    private void onFileClosed() {
        Logger.d(TAG, "File closed ok.");
        if (mFileControllerId == CONFIGURATION_FILE_CONTROLLER_ID) {
            Logger.d(TAG, "Sent config successfully");
            mHandler.sendMessage(Message.obtain(null, MSG_CONFIGURATION_UPDATED, true));
        } else {
            sendFileStatusUpdate(DialogFileMessage.Status.TRANSFER_COMPLETE);
        }
    }

    /**
     * Reported under whatever controller id the last write set.
     */
    private void onFormatComplete() {
        Logger.d(TAG, "Drive formatted successfully.");
        sendFileStatusUpdate(DialogFileMessage.Status.FORMAT_COMPLETE);
    }

    /**
     * Treated like a data write failure: the transfer is reported as failed.
     */
    private void onFileClosedFailed() {
        Logger.d(TAG, "File write failed.");
        sendFileStatusUpdate(DialogFileMessage.Status.TRANSFER_FAILED);
    }

    private void onFileWriteFailed() {
        Logger.d(TAG, "File write failed.");
        sendFileStatusUpdate(DialogFileMessage.Status.TRANSFER_FAILED);
    }

    private void sendFileStatusUpdate(DialogFileMessage.Status status) {
        // A failed configuration upload is reported as MSG_CONFIGURATION_UPDATED, as its close is.
        if (mFileControllerId == CONFIGURATION_FILE_CONTROLLER_ID && status == DialogFileMessage.Status.TRANSFER_FAILED) {
            mHandler.sendMessage(Message.obtain(null, MSG_CONFIGURATION_UPDATED, false));
            return;
        }
        // Other statuses reach the listener as a DialogFileMessage keyed by the current controller
        // id.
        DialogFileMessage data = new DialogFileMessage(status);
        sendFileMessage(data);
    }

    /**
     * Wraps the update in a single-entry map keyed by mFileControllerId, which is -1 for
     * configuration uploads.
     */
    private void sendFileMessage(DialogFileMessage message) {
        Map<Integer, Object> msg = new HashMap<>();
        msg.put(mFileControllerId, message);
        mHandler.sendMessage(Message.obtain(null, MSG_CONTROLLER_DATA_UPDATED, msg));
    }

    private void writeNextPacket() {
        if ((mPacketSequenceNumber + 1) % MAX_PACKETS_PER_CHUNK == 0) {
            // Chunk full, wait for the chunk acknowledgement
            return;
        }
        // keep sending packets until either an error occurs,
        // or whole file written.

        byte[] payload = new byte[PACKET_SIZE + 1];
        try {
            // Returns up to 19 bytes; at the end of the stream nothing is sent, and the toy's
            // chunk or close status ends the transfer.
            int read = mFileStream.read(payload, 0, PACKET_SIZE);
            if (read > 0) {
                mBytesWritten += read;
                // prefix the packet with its sequence number
                byte[] packet = new byte[read + 1];
                // Data goes after the first byte, which holds the sequence number; 243, the
                // highest used, fits in one byte.
                System.arraycopy(payload, 0, packet, 1, packet.length - 1);
                packet[0] = (byte) mPacketSequenceNumber;
                mPacketSequenceNumber++;

                Logger.d(TAG, "writing packet num " + mPacketSequenceNumber + " of size " + packet.length + " bytes. Total bytes sent = " + mBytesWritten);
                writeValue(BLE_RALDALIA_SERVICE_UUID, BLE_FILE_STREAM_WRITE_UUID, packet);
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // Any IOException is rethrown unchecked and ends the transfer on the calling thread.
            throw new RuntimeException(e);
        }

    }



    /**
     * Resets the SSN retry count, asks the stack to disconnect and closes the GATT handle 100 ms
     * later on the handler's thread; connect() must have set mBluetoothGatt first.
     */
    public void disconnect() {
        mSSNRetryCounter = 0;
        mBluetoothGatt.disconnect();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt.close();
            }
        }, 100);

    }

    /**
     * Replaces the builder and seeds default output values for each configured component,
     * overwriting values sent earlier for those ids; entries for components no longer configured
     * stay in the map.
     */
    public void setConfigurationBuilder(ConfigurationBuilder configurationBuilder) {
        mConfigurationBuilder = configurationBuilder;

        for (int componentId : configurationBuilder.getConfiguredDigitalOuts().keySet()) {
            Map<String, Integer> digitalOutsForComponentIds = configurationBuilder.getConfiguredDigitalOuts().get(componentId);
            setDigitalOutDefaultValues(componentId, digitalOutsForComponentIds);
        }

    }

    /**
     * Copies the defaults into a new map, so later updates from sendDigitalOutData leave the
     * builder's own map unchanged.
     */
    private void setDigitalOutDefaultValues(int componentId, Map<String, Integer> digitalOutsForComponentIds) {
        Map<String, Integer> digitalOutsToDefaultValues = new HashMap<>();
        mConfiguredDigitOutsWithDefaultValues.put(componentId, digitalOutsToDefaultValues);

        for (String digitalOutAlias : digitalOutsForComponentIds.keySet()) {
            int defaultValue = digitalOutsForComponentIds.get(digitalOutAlias);
            digitalOutsToDefaultValues.put(digitalOutAlias, defaultValue);
        }

    }

    //region callbacks
    public interface Listener {

        /**
         * Delivered on the handler's looper with one of the STATE_* values and one of the
         * CONNECTION_ERROR_* codes.
         */
        public void onConnectionStateUpdated(DialogCommunication dialogCommunication, int connectionState, int errorCode);

        /**
         * Keys are component or controller ids; values are the decoded message or map for that
         * component.
         */
        public void onDataUpdated(DialogCommunication dialogCommunication, Map<Integer, Object> data);

        /**
         * Reports whether the configuration upload succeeded; an empty configuration counts as
         * success.
         */
        public void onConfigurationUpdated(DialogCommunication dialogCommunication, boolean success);

    }
    //endregion

}
