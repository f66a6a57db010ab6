/*
 * Base for a device link that reports toy type and unique ids, connects, and takes state updates;
 * two links are equal exactly when they wrap equal Bluetooth devices.
 */
package com.raldalia.platform.mw.communication;

import android.bluetooth.BluetoothDevice;

public abstract class Communication {
	
	protected BluetoothDevice mDevice;
	
	public Communication(BluetoothDevice device){
		mDevice = device;
	}

	public abstract int getUniqueId();
	
	public abstract int getToyTypeId();
	
	public abstract int connect();
	
	public abstract void setConnectionState(int newState);
	
	@Override
	public boolean equals(Object o) {
		return  o instanceof Communication && mDevice.equals(((Communication) o).mDevice);
	}


	@Override
	public int hashCode() {
		return mDevice.hashCode();
	}
}
