/*
 * Connects a Dialog BLE toy and routes its data. The superclass builds the controllers with a
 * Dialog factory, then each controller describes its components to one ConfigurationBuilder, which
 * is handed to the communication layer before connecting. On connect the configuration is pushed
 * to the device. When the device reports it valid, the toy is announced to the scanner. Incoming
 * data is routed by component id to the controller the builder recorded, but only if that
 * controller implements DialogDataReceiver.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.mw.communication.dialog.DialogCommunication;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.Map;

public class DialogToy extends RaldaliaToy implements DialogCommunication.Listener {
  private final String mSecureSerialNumber;
  private RaldaliaBLEToyScanner mToyScanner;
  private DialogCommunication mCommunication;
  private Map<Integer, ToyController> mComponentIdsToToyControllers;

  public DialogToy(Map<String, Object> configuration, DialogCommunication communication, RaldaliaBLEToyScanner toyScanner) {
    super(configuration, new DialogBLEToyControllerFactory());

    ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
    for (ToyController controller : getToyControllers().values()) {
      // Every controller from the factory must implement DialogConfigurator; any other controller
      // causes a ClassCastException here.
      ConfigurationBuilder.DialogConfigurator dialogConfigurator = (ConfigurationBuilder.DialogConfigurator)controller;
      dialogConfigurator.configBuilder(configurationBuilder);
    }
    // The map is read only after every controller has configured, so it holds every id assigned
    // through assignToyController, including each RFID reader.
    mComponentIdsToToyControllers = configurationBuilder.getComponentIdsToToyControllers();

    this.mToyScanner = toyScanner;
    this.mSecureSerialNumber = String.valueOf(communication.getUniqueId());
    this.mCommunication = communication;
    // The builder and the callback are set before connect(), so the communication layer already
    // has both once connecting starts.
    mCommunication.setConfigurationBuilder(configurationBuilder);
    mCommunication.setCallback(this);
    mCommunication.connect();
  }

  @Override
  public String getSecureSerialNumber() {
    return mSecureSerialNumber;
  }

  @Override
  public void disconnect() {
    mCommunication.disconnect();
  }

  @Override
  public int getToyTypeId() {
    return mCommunication.getToyTypeId();
  }

  DialogCommunication getCommunication() {
    return mCommunication;
  }

  private DialogDataReceiver getDataReceiver(int componentId) {
    Object controller = mComponentIdsToToyControllers.get(componentId);
    // An id with no recorded controller, or whose controller does not receive data, gives null,
    // and its data is dropped.
    return controller instanceof DialogDataReceiver ? (DialogDataReceiver)controller : null;
  }

  @Override
  public void onDataUpdated(DialogCommunication communication, Map<Integer, Object> data) {
    for (int componentId : data.keySet()) {
      DialogDataReceiver dataReceiver = getDataReceiver(componentId);
      if (dataReceiver != null) {
        dataReceiver.onDataUpdated(componentId, data.get(componentId));
      }
    }
  }

  @Override
  public void onConnectionStateUpdated(DialogCommunication sender, int connectionState, int connectionError) {
    if (connectionState == DialogCommunication.STATE_CONNECTED) {
      // The result of this push arrives later in onConfigurationUpdated.
      mCommunication.updateConfiguration();
    } else if ((connectionState == DialogCommunication.STATE_NOT_CONNECTED
            && connectionError == DialogCommunication.CONNECTION_ERROR_LOST) ||
            (connectionError == DialogCommunication.CONNECTION_ERROR_INIT_TIMEOUT) ||
            (connectionError == DialogCommunication.CONNECTION_ERROR_OK)) {
      // Reached for a lost connection, or for an initialization timeout or no error in any state
      // other than connected.
      invokeToyDisconnected();
    }
  }

  @Override
  public void onConfigurationUpdated(DialogCommunication sender, boolean isValid) {
    if (!isValid) {
      // An invalid configuration throws from the callback, and the scanner is never told the toy
      // connected.
      throw new RaldaliaToyException("Dialog config invalid");
    }
    mToyScanner.onToyConnected(this);
  }
}
