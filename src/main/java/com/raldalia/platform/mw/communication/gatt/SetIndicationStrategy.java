package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Turns indications of a characteristic on or off, locally and in the client characteristic
 * configuration descriptor. Completion is reported through onDescriptorWrite.
 */
public class SetIndicationStrategy extends SetNotificationStrategy {

    public SetIndicationStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        super(gatt, characteristic, enable, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }
}
