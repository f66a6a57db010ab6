/*
 * Holds one component's configuration and serializes it as the component id byte, then the
 * controller type byte, then the raw payload bytes.
 */
package com.raldalia.platform.toy.ble.dialog;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DialogConfiguration {
  public enum ControllerType {
    DIGITAL_OUT(0),
    DIGITAL_IN(1),
    ANALOG_IN(2),
    COLOR_SENSOR(3),
    ACCELEROMETER(4),
    RFID(5);

    private final int mType;

    ControllerType(int type) {
      this.mType = type;
    }

    public int getType() {
      return mType;
    }
  }

  private int mComponentId;
  private ControllerType mControllerType;
  private byte[] mData;

  private static final String TAG = "DialogConfiguration";

  public DialogConfiguration(ControllerType type, int componentId, byte[] data) {
    this.mControllerType = type;
    this.mComponentId = componentId;
    this.mData = data;
  }

  public byte[] configurationData() {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so an id of 257 is written as 1.
    data.write(mComponentId);
    data.write(mControllerType.getType());
    try {
      // The catch is needed only because OutputStream.write(byte[]) declares IOException.
      data.write(mData);
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
    return data.toByteArray();
  }
}
