/*
 * Callback base for a TICommunication: subclasses must handle connection state, port data and port
 * configuration changes, while toy info, battery, button, uptime and firmware download updates
 * default to doing nothing and need overriding only when wanted.
 */
package com.raldalia.platform.mw.communication.ti;

import java.util.Map;

public abstract class TICommunicationCallback {
    public abstract void onConnectionStateUpdated(TICommunication communication, int newConnectionState, int error) ;
    public void onToyInfoUpdated(TICommunication communication , Map<String, Integer> toyInfo) {};
    public void onBatteryStatusUpdated(TICommunication communication , boolean batteryChargeLess) {};
    public void onButtonStateUpdated(TICommunication communication , boolean buttonPressed) {};
    public void onUpTimeUpdated(TICommunication communication , long upTime) {};
    public abstract void onPortDataUpdated(TICommunication communication, Map<String, Object> portData) ;
    public abstract void onPortConfigUpdated(TICommunication communication , boolean valid) ;
    public void onFirmwareDownloadStatusUpdated(TICommunication console, int ready, int percentage) {};
}
