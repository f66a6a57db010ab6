/*
 * Plays BLE toys on Robolectric's Bluetooth shadows. A real peripheral repeats its advertisement;
 * here each "dialog" or "ti" line instead builds a new device with the next address in sequence
 * and delivers a single advertisement to each LE scan registered at that moment. A scan started
 * afterwards therefore never reports the toy unless the line is sent again.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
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
import android.os.Looper;
import android.os.SystemClock;

import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamReadMsg;
import com.raldalia.platform.mw.communication.blemessaging.blefilestream.BLEFileStreamWriteMsg;
import com.raldalia.platform.mw.communication.dialog.DialogCommunication;
import com.raldalia.platform.mw.communication.dialog.FileWriteStatus;
import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.mw.utils.ByteUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the BLE toys, which are devices: plain peripherals on Robolectric's Bluetooth shadows.
 * A Dialog toy or a TI console advertises to the running LE scans, accepts GATT clients, serves its
 * service, answers the file-stream protocol (create, packets, chunk acks, close, format, read), prints what
 * it receives (configuration records, digital-out bits, files) and sends inputs when told. A file's
 * full chunks of 244 packets are acknowledged with the bytes received so far; the file is closed
 * once all its bytes are in. Replies go
 * through the main looper, as a radio's would.
 * <p>
 * Lines (the words after "toy"): dialog TOY_TYPE_ID COUNTER, ti TOY_TYPE_ID SYSTEM_ID, button ID 0|1,
 * accel ID X Y Z, analog ID VALUE, rfid ID TAG..., colour ID R G B C, port PORT ELEMENT, full (the
 * toy refuses new files), away (its connection attempts fail). Input lines go to the toy of that
 * kind that advertised last.
 */
public class BleToyStandIn {

    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int PACKETS_PER_CHUNK = 244;

    private final PrintStream mOut;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter;
    private final ShadowBluetoothManager mShadowManager;
    private DialogToy mDialogToy;
    private Console mConsole;
    private int mDevicesMade;

    public BleToyStandIn(Context context, PrintStream out) {
        mOut = out;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mShadowManager = Shadow.extract(manager);
        mAdapter = manager.getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(mAdapter);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
    }

    public DialogToy getDialogToy() {
        return mDialogToy;
    }

    public void handle(List<Object> words) {
        String what = (String) words.get(0);
        int[] values = new int[words.size() - 1];
        double[] numbers = new double[words.size() - 1];
        for (int i = 1; i < words.size(); i++) {
            numbers[i - 1] = ((Number) words.get(i)).doubleValue();
            values[i - 1] = (int) numbers[i - 1];
        }
        switch (what) {
            case "dialog":
                mDialogToy = new DialogToy(values[0], values[1]);
                mDialogToy.advertise();
                break;
            case "ti":
                mConsole = new Console(values[0], values[1]);
                mConsole.advertise();
                break;
            case "button":
                mDialogToy.setDigitalIn(values[0], values[1]);
                break;
            case "accel":
                mDialogToy.sendAccelerometer(values[0], numbers[1], numbers[2], numbers[3]);
                break;
            case "analog":
                mDialogToy.sendAnalog(values[0], values[1]);
                break;
            case "rfid":
                mDialogToy.sendRfid(values[0], Arrays.copyOfRange(values, 1, values.length));
                break;
            case "colour":
                mDialogToy.sendColour(values[0], values[1], values[2], values[3], values[4]);
                break;
            case "port":
                mConsole.sendPortData(values[0], values[1]);
                break;
            case "full":
                mDialogToy.mFull = true;
                break;
            case "away":
                mDialogToy.mAway = true;
                break;
            default:
                throw new IllegalArgumentException("unknown toy line " + what);
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static void addStructure(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }

    private static byte[] littleEndian(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[15 - i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            bytes[7 - i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return bytes;
    }

    private static int timestamp() {
        return (int) (SystemClock.uptimeMillis() & 0xFFFF);
    }

    /**
     * One peripheral: its advertisement, its GATT service, and the wrapper that sits between the
     * shadow GATT client and the SDK's callback.
     */
    abstract class Peripheral {
        final String mName;
        final BluetoothDevice mDevice;
        final BluetoothGattService mService;
        BluetoothGatt mGatt;
        BluetoothGattCallback mClientCallback;
        boolean mAway;

        Peripheral(String name, UUID serviceUuid) {
            mName = name;
            mDevice = mAdapter.getRemoteDevice(String.format(Locale.ENGLISH, "00:11:22:33:44:%02X", ++mDevicesMade));
            mService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
            shadowDevice.setGattConnectionInterceptor(this::onNewGattClient);
        }

        abstract byte[] manufacturerData();

        abstract void onWrite(UUID characteristic, byte[] value);

        void print(String message) {
            mOut.println("toy " + mName + ": " + message);
        }

        /**
         * Hands the advertisement to each LE scan running now.
         */
        void advertise() {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            addStructure(record, 0x01, new byte[]{0x06});
            addStructure(record, 0x09, mName.getBytes(StandardCharsets.UTF_8));
            addStructure(record, 0x07, littleEndian(mService.getUuid()));
            addStructure(record, 0xFF, manufacturerData());
            final byte[] scanRecord = record.toByteArray();
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(mAdapter);
            for (final BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                // Every report carries an RSSI of -60 and an identical record, whereas a real
                // radio's signal readings vary from one report to the next.
                mMainHandler.post(() -> callback.onLeScan(mDevice, -60, scanRecord));
            }
            print("advertising");
        }

        private void onNewGattClient(BluetoothGatt gatt) {
            mGatt = gatt;
            final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            mClientCallback = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new Radio());
            shadowGatt.addDiscoverableService(mService);
            for (BluetoothGattCharacteristic characteristic : mService.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
            if (mAway) {
                print("connection failed");
                mMainHandler.post(() -> mClientCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                        BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            mMainHandler.post(() -> {
                mShadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
                print("connected");
                shadowGatt.notifyConnection(mDevice.getAddress());
            });
        }

        void notify(UUID uuid, final byte[] value) {
            final BluetoothGattCharacteristic characteristic = mService.getCharacteristic(uuid);
            final BluetoothGatt gatt = mGatt;
            mMainHandler.post(() -> {
                characteristic.setValue(value);
                mClientCallback.onCharacteristicChanged(gatt, characteristic);
            });
        }

        /**
         * Takes each GATT callback from the shadow client; the peripheral reads what was written,
         * and the callback reaches the SDK through the main looper.
         */
        private class Radio extends BluetoothGattCallback {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mShadowManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, mDevice);
                    print("disconnected");
                }
                mMainHandler.post(() -> mClientCallback.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                mMainHandler.post(() -> mClientCallback.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                mMainHandler.post(() -> mClientCallback.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                byte[] value = characteristic.getValue().clone();
                mMainHandler.post(() -> mClientCallback.onCharacteristicWrite(gatt, characteristic, status));
                onWrite(characteristic.getUuid(), value);
            }
        }
    }

    /**
     * A Dialog toy: the configuration arrives as a file on the configuration drive; inputs are
     * digital-in bits, accelerometer, analog, RFID and colour readings by component id.
     */
    public class DialogToy extends Peripheral {
        private final int mToyTypeId;
        private final int mCounter;
        private final Map<String, byte[]> mFiles = new HashMap<>();
        private final List<Integer> mDigitalInIds = new ArrayList<>();
        private final byte[] mDigitalInBits = new byte[17];
        private final List<byte[]> mDigitalOuts = new ArrayList<>();
        private ByteArrayOutputStream mReceiving;
        private String mReceivingName;
        private int mReceivingDrive;
        private int mReceivingSize;
        private int mPacketsInChunk;
        boolean mFull;

        DialogToy(int toyTypeId, int counter) {
            super("RaldaliaToy", DialogCommunication.BLE_RALDALIA_SERVICE_UUID);
            mToyTypeId = toyTypeId;
            mCounter = counter;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            characteristic(mService, DialogCommunication.BLE_FILE_STREAM_READ_UUID, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(mService, DialogCommunication.BLE_FILE_STREAM_WRITE_UUID, write | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            characteristic(mService, DialogCommunication.BLE_COLOUR_SENSOR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(mService, DialogCommunication.BLE_DIGITAL_OUTPUT_UUID, write);
            characteristic(mService, DialogCommunication.BLE_DIGITAL_INPUT_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE);
            characteristic(mService, DialogCommunication.BLE_ACCELEROMETER_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(mService, DialogCommunication.BLE_ANALOG_IN_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(mService, DialogCommunication.BLE_RFID_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        }

        /**
         * Manufacturer code, flags, then the serial number: counter (4 bytes) and toy type id (2
         * bytes), big-endian.
         */
        @Override
        byte[] manufacturerData() {
            byte[] data = new byte[8];
            data[0] = 0x01;
            ByteUtils.intToByteArray(mCounter, data, 2);
            data[6] = (byte) (mToyTypeId >> 8);
            data[7] = (byte) mToyTypeId;
            return data;
        }

        /**
         * The files the toy holds, by drive and name ("3/song.mp3").
         */
        public Map<String, byte[]> getFiles() {
            return mFiles;
        }

        /**
         * The digital-out values the toy received, oldest first.
         */
        public List<byte[]> getDigitalOuts() {
            return mDigitalOuts;
        }

        @Override
        void onWrite(UUID characteristic, byte[] value) {
            if (DialogCommunication.BLE_FILE_STREAM_WRITE_UUID.equals(characteristic)) {
                onFileStreamWrite(value);
            } else if (DialogCommunication.BLE_FILE_STREAM_READ_UUID.equals(characteristic)) {
                onReadRequest(value);
            } else if (DialogCommunication.BLE_DIGITAL_OUTPUT_UUID.equals(characteristic)) {
                mDigitalOuts.add(value);
                StringBuilder bits = new StringBuilder();
                for (int i = 2; i < value.length; i++) {
                    for (int bit = 0; bit < 8; bit++) {
                        bits.append((value[i] >> bit) & 1);
                    }
                }
                print("digital out component " + value[0] + " bits " + bits);
            }
        }

        private void onFileStreamWrite(byte[] value) {
            if (mReceiving != null) {
                mReceiving.write(value, 1, value.length - 1);
                mPacketsInChunk++;
                if (mPacketsInChunk == PACKETS_PER_CHUNK) {
                    mPacketsInChunk = 0;
                    byte[] ack = new byte[5];
                    ack[0] = (byte) FileWriteStatus.CHUNK_RECEIVED_OK.getCode();
                    ByteUtils.intToByteArray(mReceiving.size(), ack, 1);
                    notify(DialogCommunication.BLE_FILE_STREAM_WRITE_UUID, ack);
                }
                if (mReceiving.size() >= mReceivingSize) {
                    closeFile();
                }
            } else if (value[0] == BLEFileStreamWriteMsg.CREATE_FILE_COMMAND) {
                mReceivingDrive = value[1];
                mReceivingSize = ByteUtils.bytesToInt(value, 2);
                mReceivingName = new String(value, 7, value[6], StandardCharsets.US_ASCII);
                if (mFull) {
                    print("refused file " + mReceivingName + ": drive full");
                    notify(DialogCommunication.BLE_FILE_STREAM_WRITE_UUID, new byte[]{(byte) FileWriteStatus.CREATION_FAILED.getCode()});
                    return;
                }
                mReceiving = new ByteArrayOutputStream();
                mPacketsInChunk = 0;
                print("creating file " + mReceivingName + " on drive " + mReceivingDrive + ", " + mReceivingSize + " bytes");
                notify(DialogCommunication.BLE_FILE_STREAM_WRITE_UUID, new byte[]{(byte) FileWriteStatus.CREATED_OK.getCode()});
            } else if (value[0] == BLEFileStreamWriteMsg.FORMAT_DRIVE_COMMAND) {
                mFiles.keySet().removeIf(path -> path.startsWith(value[1] + "/"));
                print("formatted drive " + value[1]);
                notify(DialogCommunication.BLE_FILE_STREAM_WRITE_UUID, new byte[]{(byte) FileWriteStatus.FORMAT_COMPLETE.getCode()});
            }
        }

        /**
         * Sends up to the requested number of bytes from the address; none past the file's end.
         */
        private void onReadRequest(byte[] value) {
            String name = new String(value, 8, value[7], StandardCharsets.US_ASCII);
            byte[] file = mFiles.getOrDefault(value[1] + "/" + name, new byte[0]);
            int address = Math.min(ByteUtils.bytesToInt(value, 2), file.length);
            int length = Math.min(value[6] & 0xFF, file.length - address);
            byte[] reply = new byte[2 + length];
            reply[0] = (byte) BLEFileStreamReadMsg.READ_CALLBACK;
            reply[1] = (byte) length;
            System.arraycopy(file, address, reply, 2, length);
            notify(DialogCommunication.BLE_FILE_STREAM_READ_UUID, reply);
        }

        private void closeFile() {
            byte[] file = mReceiving.toByteArray();
            mReceiving = null;
            mFiles.put(mReceivingDrive + "/" + mReceivingName, file);
            print("closed file " + mReceivingName + " on drive " + mReceivingDrive + ", " + file.length + " bytes");
            notify(DialogCommunication.BLE_FILE_STREAM_WRITE_UUID, new byte[]{(byte) FileWriteStatus.CLOSED_OK.getCode()});
            if ("cnfg.bin".equals(mReceivingName)) {
                configure(file);
            }
        }

        /**
         * Each record: a length that leaves out the 2-byte header, component id, controller type,
         * data. Once configured, the toy reports the state of its digital inputs.
         */
        private void configure(byte[] configuration) {
            String[] types = {"DIGITAL_OUT", "DIGITAL_IN", "ANALOG_IN", "COLOR_SENSOR", "ACCELEROMETER", "RFID"};
            mDigitalInIds.clear();
            for (int i = 0; i < configuration.length; i += configuration[i] + 3) {
                int componentId = configuration[i + 1];
                int type = configuration[i + 2];
                if (type == 1) {
                    mDigitalInIds.add(componentId);
                }
                StringBuilder data = new StringBuilder();
                for (int j = i + 3; j < i + 3 + configuration[i]; j++) {
                    data.append(' ').append(configuration[j]);
                }
                print("configuration record: component " + componentId + " " + types[type] + data);
            }
            if (!mDigitalInIds.isEmpty()) {
                sendDigitalIn();
            }
        }

        void setDigitalIn(int componentId, int value) {
            mDigitalInBits[componentId / 8] = (byte) ((mDigitalInBits[componentId / 8] & ~(1 << (componentId % 8)))
                    | (value << (componentId % 8)));
            sendDigitalIn();
        }

        private void sendDigitalIn() {
            byte[] value = new byte[3 + mDigitalInBits.length];
            int timestamp = timestamp();
            value[0] = (byte) timestamp;
            value[1] = (byte) (timestamp >> 8);
            System.arraycopy(mDigitalInBits, 0, value, 3, mDigitalInBits.length);
            notify(DialogCommunication.BLE_DIGITAL_INPUT_UUID, value);
        }

        /**
         * Axes in g; 1024 raw units to 1 g, 16-bit little-endian.
         */
        void sendAccelerometer(int componentId, double x, double y, double z) {
            byte[] value = {0, 0, (byte) componentId, 0, 0, 0, 0, 0, 0};
            double[] axes = {x, y, z};
            for (int i = 0; i < 3; i++) {
                int raw = (int) Math.round(axes[i] * 1024);
                value[3 + 2 * i] = (byte) raw;
                value[4 + 2 * i] = (byte) (raw >> 8);
            }
            value[0] = (byte) timestamp();
            value[1] = (byte) (timestamp() >> 8);
            notify(DialogCommunication.BLE_ACCELEROMETER_UUID, value);
        }

        void sendAnalog(int componentId, int reading) {
            int timestamp = timestamp();
            notify(DialogCommunication.BLE_ANALOG_IN_UUID, new byte[]{(byte) timestamp, (byte) (timestamp >> 8),
                    (byte) componentId, (byte) reading, (byte) (reading >> 8)});
        }

        void sendRfid(int componentId, int[] tags) {
            byte[] value = new byte[4 + tags.length];
            int timestamp = timestamp();
            value[0] = (byte) timestamp;
            value[1] = (byte) (timestamp >> 8);
            value[2] = (byte) componentId;
            value[3] = (byte) tags.length;
            for (int i = 0; i < tags.length; i++) {
                value[4 + i] = (byte) tags[i];
            }
            notify(DialogCommunication.BLE_RFID_UUID, value);
        }

        void sendColour(int componentId, int red, int green, int blue, int clear) {
            notify(DialogCommunication.BLE_COLOUR_SENSOR_UUID, new byte[]{(byte) componentId, (byte) red, (byte) (red >> 8),
                    (byte) green, (byte) (green >> 8), (byte) blue, (byte) (blue >> 8), (byte) clear, (byte) (clear >> 8)});
        }
    }

    /**
     * A TI console: ports that report the element put on them, 0 for none.
     */
    public class Console extends Peripheral {
        private final int mToyTypeId;
        private final int mSystemId;

        Console(int toyTypeId, int systemId) {
            super("RaldaliaConsole", TICommunication.BLE_TI_SERVICE_UUID);
            mToyTypeId = toyTypeId;
            mSystemId = systemId;
            characteristic(mService, TICommunication.BLE_TI_PORT_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }

        /**
         * Manufacturer code, flags, system id, toy type id and toy serial, each 2 bytes big-endian.
         */
        @Override
        byte[] manufacturerData() {
            return new byte[]{0x01, 0, (byte) (mSystemId >> 8), (byte) mSystemId, (byte) (mToyTypeId >> 8),
                    (byte) mToyTypeId, 0, 1};
        }

        @Override
        void onWrite(UUID characteristic, byte[] value) {
        }

        void sendPortData(int port, int element) {
            notify(TICommunication.BLE_TI_PORT_DATA_UUID, new byte[]{(byte) port, (byte) element});
        }
    }
}
