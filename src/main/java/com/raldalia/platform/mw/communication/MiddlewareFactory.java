package com.raldalia.platform.mw.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;

import java.util.UUID;

/**
 * Recognises one family of toys from their advertisements and builds the matching communication.
 */
public interface MiddlewareFactory {

    /**
     * @return the toy described by the advertisement, or null when it is not one of this
     * factory's toys
     */
    ToyInfo parseAdvertisement(ParsedAdvertisedData parsedAdvertisedData);

    Communication buildCommunication(Context context, BluetoothDevice device, ToyInfo toyInfo);

    UUID getServiceToScanFor();
}
