package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.raldalia.platform.Logger;

/**
 * Writes a value to a characteristic. Completion is reported through onCharacteristicWrite.
 */
public class WriteCharacteristicStrategy extends BluetoothGattStrategy {

    private static final String TAG = WriteCharacteristicStrategy.class.getSimpleName();

    private final byte[] mData;

    public WriteCharacteristicStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        super(gatt, characteristic);
        mData = data;
    }

    /**
     * The value is set here and not in the constructor, because the characteristic object is
     * shared and other writes may be queued ahead of this one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void handleGattAction() {
        mCharacteristic.setValue(mData);
        if (!mGatt.writeCharacteristic(mCharacteristic)) {
            Logger.w(TAG, "Unable to start write of characteristic " + mCharacteristic.getUuid());
        }
    }
}
