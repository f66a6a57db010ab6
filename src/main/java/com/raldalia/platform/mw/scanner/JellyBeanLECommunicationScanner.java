/*
 * Runs LE scans through the adapter's startLeScan and stopLeScan. scan starts a scan only when
 * isBluetoothAdapterOn passes. Each result is handed to onBluetoothDiscovered with its raw scan
 * record.
 */
package com.raldalia.platform.mw.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.Logger;

/**
 * Scans with the BluetoothAdapter LE scan API available since API 18.
 */
@SuppressWarnings("deprecation")
public class JellyBeanLECommunicationScanner extends LECommunicationScanner {

    private static final String TAG = JellyBeanLECommunicationScanner.class.getSimpleName();

    /**
     * The same callback object goes to startLeScan and stopLeScan, because stopLeScan picks the
     * scan to end by that object.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The RSSI is dropped; only the device and the raw advertisement are passed on.
            onBluetoothDiscovered(device, scanRecord);
        }
    };

    public JellyBeanLECommunicationScanner(Context context) {
        super(context);
    }

    /**
     * Does nothing when the adapter is missing or not on.
     */
    @Override
    protected void scan() {
        if (isBluetoothAdapterOn(mBluetoothAdapter)) {
            if (!mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                Logger.w(TAG, "Unable to start LE scan");
            }
        } else {
            Logger.w(TAG, "Bluetooth adapter is not on, not scanning");
        }
    }

    @Override
    public void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
}
