/*
 * Connects to a TI console over GATT and turns its port-data notifications into callbacks. connect
 * starts the connection, and a successful connect makes onConnectionStateChange start service
 * discovery. onServicesDiscovered finds the port-data characteristic and writes its subscription.
 * onDescriptorWrite then marks the link connected and reports whether that write succeeded. After
 * that, each notification is decoded by handlePortDataMessage. mConnectionState is changed both by
 * connect and by the GATT callback methods through setConnectionState.
 */
package com.raldalia.platform.mw.communication.ti;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.raldalia.platform.Logger;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.gatt.SetNotificationStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * GATT link to a TI console. After connecting it subscribes to the port-data characteristic; each
 * notification reports which element sits on which port. Every callback is posted to the main
 * looper.
 */
public class TICommunication extends Communication {

    private static final String TAG = "TICommunication";

    /**
     * Only this state is public; TIToy compares against it to detect a disconnect.
     */
    public static final int STATE_NOT_CONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ALREADY_CONNECTED = 1;

    /**
     * Always passed as the error argument of onConnectionStateUpdated; no other error value is
     * produced here.
     */
    private static final int CONNECTION_ERROR_OK = 0;

    /**
     * A port-data notification is two bytes: port, then element. Element 0 means the port is
     * empty.
     */
    private static final int PORT_DATA_SIZE = 2;
    /**
     * Keys of the map handed to onPortDataUpdated; TIHotspotController reads them back through
     * these same constants.
     */
    public static final String PORT_DATA_PORT = "port";
    public static final String PORT_DATA_ELEMENT = "element";

    public static final UUID BLE_TI_SERVICE_UUID = UUID.fromString("00FFAFB2-C919-E493-E74B-A26912E081FA");
    public static final UUID BLE_TI_PORT_DATA_UUID = UUID.fromString("01FFAFB2-C919-E493-E74B-A26912E081FA");

    private Context mContext;
    /**
     * Bound to the main looper, so the delayed close in disconnect runs there as well as every
     * callback.
     */
    private final Handler mHandler;
    private TICommunicationCallback mCallback;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to STATE_CONNECTING by connect and otherwise changed by setConnectionState; connect
     * reads it to refuse a second attempt.
     */
    private int mConnectionState = STATE_NOT_CONNECTED;
    private int mUniqueId;
    private int mToyTypeId;

    public TICommunication(Context context, BluetoothDevice device, int toyTypeId, int uniqueId) {
        super(device);
        mContext = context;
        mToyTypeId = toyTypeId;
        mUniqueId = uniqueId;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setCallback(TICommunicationCallback callback) {
        mCallback = callback;
    }

    //region GATT callbacks
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect stores the gatt and starts discovery. A failed status is
            // only logged, and a disconnect, with or without an error, falls through to the state
            // change below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "onConnectionStateChange(): " + status);
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d(TAG, "onConnectionStateChange(): disconnected");
                setConnectionState(STATE_NOT_CONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "Service discovery was unsuccessful!");
                return;
            }
            BluetoothGattService service = gatt.getService(BLE_TI_SERVICE_UUID);
            // A missing service and a missing characteristic both end as a null characteristic, so
            // one error covers both.
            BluetoothGattCharacteristic characteristic = service == null ? null
                    : service.getCharacteristic(BLE_TI_PORT_DATA_UUID);
            if (characteristic == null) {
                Logger.e(TAG, "Port data characteristic not found");
                return;
            }
            // The connection is reported once this subscription is written, in onDescriptorWrite.
            new SetNotificationStrategy(gatt, characteristic, true).handleGattAction();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            // Fired for the subscription write started in onServicesDiscovered. The state is set
            // to connected whatever the status, and the status reaches the callback only as the
            // valid flag.
            setConnectionState(STATE_CONNECTED);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onPortConfigUpdated(TICommunication.this, status == BluetoothGatt.GATT_SUCCESS);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only port-data changes are decoded; changes of other characteristics are ignored.
            if (BLE_TI_PORT_DATA_UUID.equals(characteristic.getUuid())) {
                handlePortDataMessage(characteristic.getValue());
            }
        }
    };
    //endregion

    /**
     * Decodes [port][element], both unsigned, into {"port": Integer, "element": Integer}.
     */
    private void handlePortDataMessage(byte[] value) {
        // A value shorter than two bytes is dropped; any bytes after the second are ignored.
        if (value == null || value.length < PORT_DATA_SIZE) {
            Logger.w(TAG, "Invalid port data message");
            return;
        }
        final Map<String, Object> portData = new HashMap<>();
        // Masking keeps both values in 0 to 255, so a byte 0x85 gives 133 and not -123.
        portData.put(PORT_DATA_PORT, value[0] & 0xFF);
        portData.put(PORT_DATA_ELEMENT, value[1] & 0xFF);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onPortDataUpdated(TICommunication.this, portData);
                }
            }
        });
    }

    /**
     * Returns 1 without reconnecting while connecting or connected. autoConnect is false, so the
     * connection is attempted once.
     */
    @Override
    public int connect() {
        if (mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED) {
            return STATUS_ALREADY_CONNECTED;
        }
        // The state moves to CONNECTING before connectGatt, so a second connect made meanwhile
        // returns 1 instead of opening another client.
        mConnectionState = STATE_CONNECTING;
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        return STATUS_SUCCESS;
    }

    public void disconnect() {
        // Copied to a final local so that the delayed Runnable closes this same gatt.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        // The close is delayed 100 ms so the disconnect request goes out before the GATT client is
        // released.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gatt.close();
            }
        }, 100);
    }

    /**
     * Reports the new state with error 0. A repeated disconnect is reported only once.
     */
    @Override
    public void setConnectionState(final int newState) {
        // Only the NOT_CONNECTED to NOT_CONNECTED case is suppressed; other repeated states, such
        // as connected twice, are reported each time.
        if (newState == STATE_NOT_CONNECTED && mConnectionState == STATE_NOT_CONNECTED) {
            return;
        }
        mConnectionState = newState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onConnectionStateUpdated(TICommunication.this, newState, CONNECTION_ERROR_OK);
                }
            }
        });
    }

    @Override
    public int getUniqueId() {
        return mUniqueId;
    }

    @Override
    public int getToyTypeId() {
        return mToyTypeId;
    }
}
