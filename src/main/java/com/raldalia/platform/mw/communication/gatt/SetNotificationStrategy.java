/*
 * Subscribes or unsubscribes a characteristic in two steps. setCharacteristicNotification switches
 * local delivery of value changes to the app's GATT callback. Then the client characteristic
 * configuration descriptor on the peripheral is written so that the peripheral starts or stops
 * sending. SetIndicationStrategy reuses the same steps with the indication value in place of the
 * notification value.
 */
package com.raldalia.platform.mw.communication.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.raldalia.platform.Logger;

import java.util.UUID;

/**
 * Turns notifications of a characteristic on or off, locally and in the client characteristic
 * configuration descriptor. Completion is reported through onDescriptorWrite.
 */
public class SetNotificationStrategy extends BluetoothGattStrategy {

    private static final String TAG = SetNotificationStrategy.class.getSimpleName();

    /**
     * The standard 16-bit descriptor 0x2902 expanded on the Bluetooth base UUID, so the same
     * constant fits every peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final boolean mEnable;
    /**
     * Written only when mEnable is true; disabling always writes DISABLE_NOTIFICATION_VALUE, which
     * turns off notifications and indications alike.
     */
    private final byte[] mEnableValue;

    public SetNotificationStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        this(gatt, characteristic, enable, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * @param enableValue the descriptor value written when enabling
     */
    protected SetNotificationStrategy(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable,
                                      byte[] enableValue) {
        super(gatt, characteristic);
        mEnable = enable;
        mEnableValue = enableValue;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void handleGattAction() {
        mGatt.setCharacteristicNotification(mCharacteristic, mEnable);

        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor == null) {
            Logger.w(TAG, "No client characteristic configuration descriptor on " + mCharacteristic.getUuid());
            return;
        }
        descriptor.setValue(mEnable ? mEnableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(descriptor)) {
            Logger.w(TAG, "Unable to start write of descriptor for " + mCharacteristic.getUuid());
        }
    }
}
