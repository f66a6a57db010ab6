package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued GATT operation on a characteristic. Android runs one GATT operation at a time, so the
 * owner starts each action only when the one before it has completed.
 */
public abstract class BluetoothGattStrategy {

    protected final BluetoothGatt mGatt;
    protected final BluetoothGattCharacteristic mCharacteristic;

    protected BluetoothGattStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
    }

    /**
     * Starts the operation. Completion arrives later through the GATT callback.
     */
    public abstract void handleGattAction();
}
