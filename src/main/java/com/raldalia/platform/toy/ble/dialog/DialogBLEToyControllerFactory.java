/*
 * Picks the Dialog BLE controller class that matches a configuration's "type" string. Any other
 * type throws RaldaliaToyException. All controllers built by one factory take their component ids
 * from the same provider. Most get a single id drawn here. The colour sensor and RFID controllers
 * get the provider itself so they can draw several ids, for example one per RFID reader.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ToyControllerFactory;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.Map;

public class DialogBLEToyControllerFactory implements ToyControllerFactory {

  private static final String PROPERTY_TYPE = "type";
  /**
   * DialogToy creates a new factory for each toy, so each toy has its own id provider.
   */
  private DialogBLEComponentIdProvider mComponentIdProvider = new DialogBLEComponentIdProvider();

  @Override
  public ToyController makeToyController(Map<String, Object> configuration, RaldaliaToy toy) {
    // Matching is exact and case-sensitive. A null type matches no branch and throws with "null"
    // in the message.
    String controllerName = ConfigurationUtil.getString(configuration, PROPERTY_TYPE);

    ToyController toyController;

    if ("button".equals(controllerName)) {
      toyController = new DialogBLEButtonController(configuration, toy, mComponentIdProvider.getNextComponentId());
    }  else if ("led".equals(controllerName)) {
      toyController = new DialogBLELEDController(configuration, toy, mComponentIdProvider.getNextComponentId());
    } else if ("file".equals(controllerName)) {
      toyController = new DialogBLEFileController(configuration, toy, mComponentIdProvider.getNextComponentId());
    }else if ("coloursensor".equals(controllerName)) {
      toyController = new DialogBLEColorSensorController(configuration, toy, mComponentIdProvider);
    } else if ("piezo".equals(controllerName)) {
      toyController = new DialogBLEPiezoController(configuration, toy, mComponentIdProvider.getNextComponentId());
    } else if ("accelerometer".equals(controllerName)) {
      toyController = new DialogBLEAccelerometerController(configuration, toy, mComponentIdProvider.getNextComponentId());
    } else if ("rfid".equals(controllerName)) {
      toyController = new DialogBLERFIDController(configuration, toy, mComponentIdProvider);
    } else if ("preloadedsound".equals(controllerName)) {
      toyController = new DialogBLEPreloadedSoundController(configuration, toy, mComponentIdProvider.getNextComponentId());
    } else {
      throw new RaldaliaToyException("Could not find toy controller of type " + controllerName);
    }

    return toyController;
  }
}
