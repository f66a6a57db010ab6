/*
 * Sets up one RFID reader component per entry in the "readers" map, and all readers share the chip
 * and protocol named in the configuration. The constructor takes a new component id from the
 * shared provider for each reader and stores the reader's pins and alias under that id.
 * configBuilder registers every reader and assigns this controller to each id. That assignment is
 * how tag data for those ids reaches onDataUpdated, which passes it on by reader alias.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.mw.communication.blemessaging.DialogRFIDMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.controller.RFIDController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DialogBLERFIDController extends RFIDController
    implements ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {

  private Protocol mProtocol;
  private Chip mChip;
  private Map<Integer, List<DialogPinConfig>> mComponentIdToPinConfig;
  private Map<Integer, String> mComponentIdToReaderAlias;

  /**
   * Configuration strings must match these keys exactly, and the protocol keys are not the enum
   * names. A missing or unknown name makes the constructor throw.
   */
  private static Map<String, Chip> sChipStringToChipType = new HashMap<>();
  private static Map<String, Protocol> sProtocolStringToProtocolType = new HashMap<>();

  static {
    sChipStringToChipType.put("PN532", Chip.PN532);
    sChipStringToChipType.put("SIC9XXX", Chip.SIC9XXX);
    sProtocolStringToProtocolType.put("ISO_14333A", Protocol.ISO1433A);
    sProtocolStringToProtocolType.put("ISO_15693", Protocol.ISO15693A);
  }

  enum ConfigType {
    PIN(0),
    CHIP(1),
    PROTOCOL(2);

    private final int mValue;

    private ConfigType(int value) {
      this.mValue = value;
    }

    public int getValue() {
      return mValue;
    }
  }

  enum Protocol {
    ISO1433A(0),
    ISO15693A(1);

    private final int mValue;

    private Protocol(int value) {
      this.mValue = value;
    }

    public int getValue() {
      return mValue;
    }
  }

  enum Chip {
    PN532(1),
    SIC9XXX(2);

    private final int mValue;

    private Chip(int value) {
      this.mValue = value;
    }

    public int getValue() {
      return mValue;
    }
  }

  public DialogBLERFIDController(Map<String, Object> configuration, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider) {
    super(configuration, toy);
    // Chip and protocol are resolved before the readers are checked. A missing "chip" or
    // "protocol" key looks up null, finds nothing and throws with "null" in the message.
    mChip = getChipFromChipName((String)configuration.get("chip"));
    mProtocol = getProtocolFromProtocolName((String)configuration.get("protocol"));
    Map<String, Object> readers = ConfigurationUtil.getMap(configuration.get("readers"));

    // A null or empty readers map is rejected, so every instance owns at least one component id.
    if (readers == null || readers.size() == 0) {
      throw new RuntimeException("No readers define in RFID configuration");
    }

    mComponentIdToPinConfig = new HashMap<>();
    mComponentIdToReaderAlias = new HashMap<>();

    for (String readerName : readers.keySet()) {
      // Readers take ids in the iteration order of the readers map, so that order decides which
      // reader gets which id.
      int componentId = componentIdProvider.getNextComponentId();
      mComponentIdToReaderAlias.put(componentId, readerName);
      Map<String, Object> readerConfig = (Map<String, Object>)readers.get(readerName);
      List<DialogPinConfig> pinConfigs = new ArrayList<>();
      // Keys are pin type names and values are "port.pin" pads. For example, "rst" mapped to "0.5"
      // gives a RST pin on port 0, pin 5.
      Map<String, String> pins = ConfigurationUtil.getMapOfStrings(readerConfig.get("pins"));
      for (Map.Entry<String, String> entry : pins.entrySet()) {
        String pinType = entry.getKey();
        String pad = entry.getValue();
        pinConfigs.add(new DialogPinConfig(pad, pinType));
      }
      mComponentIdToPinConfig.put(componentId, pinConfigs);
    }
  }

  private Chip getChipFromChipName(String chipName) {
    Chip chip = sChipStringToChipType.get(chipName);
    if (chip == null) {
      throw new RuntimeException("Unknown chip type from rfid config " + chipName);
    }
    return chip;
  }

  private Protocol getProtocolFromProtocolName(String protocolName) {
    Protocol protocol = sProtocolStringToProtocolType.get(protocolName);
    if (protocol == null) {
      throw new RuntimeException("Unknown rfid protocol from rfid config " + protocolName);
    }
    return protocol;
  }

  @Override
  public void configBuilder(ConfigurationBuilder configurationBuilder) {
    for (Map.Entry<Integer, List<DialogPinConfig>> entry : mComponentIdToPinConfig.entrySet()) {
      int componentId = entry.getKey();
      List<DialogPinConfig> pinConfigs = entry.getValue();
      configurationBuilder.addRFIDReader(componentId, pinConfigs, mProtocol, mChip);
      configurationBuilder.assignToyController(this, componentId);
    }
  }

  @Override
  public void onDataUpdated(int componentId, Object data) {
    DialogRFIDMessage msg = (DialogRFIDMessage)data;
    // An id this controller did not assign yields a null alias.
    String reader = mComponentIdToReaderAlias.get(componentId);
    onReaderStateUpdated(reader, msg.getTagValues());
  }
}
