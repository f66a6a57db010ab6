package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.toy.RaldaliaToyException;

import java.util.HashMap;
import java.util.Map;

/**
 * One device pin, given in config as "port.pin" text plus a pin type name.
 */
class DialogPinConfig {
  public enum PinConfigType {
    INPUT(0x0),                   // Normal input pin
    INPUT_PULLUP(0x1),            // Input pin with internal pull-up resistor
    INPUT_PULLDOWN(0x2),          // Input pin with internal pull-down resistor
    OUTPUT(0x3),                  // Output pin
    ADC(0x4),                     // ADC configuration
    DAC(0x5),                     // DAC configuration

    // SPI configuration:
    SPI_CLK(0x6),
    SPI_MOSI(0x7),
    SPI_MISO(0x8),
    CS(0x9),                      //Chip select

    // I2C, reset and interrupt pins:
    SCL(0xa),
    SDA(0xb),
    RST(0x16),
    IRQ_IN(0x17);

    private int mType;

    private PinConfigType(int type) {
      this.mType = type;
    }

    public int getValue() {
      return mType;
    }
  }

  private int mPort;
  private int mPin;
  private PinConfigType mType;

  public DialogPinConfig(String config, String pinType) {
    // split takes a regex, so the dot is escaped. "1.5" gives port 1, pin 5. "15", "1.5.2" and ""
    // throw, and non-numeric parts throw NumberFormatException.
    String[] pinConfig = config.split("\\.");
    if (pinConfig.length != 2) {
      throw new RaldaliaToyException("Incorrect pin config");
    }
    this.mPort = Integer.parseInt(pinConfig[0]);
    this.mPin = Integer.parseInt(pinConfig[1]);
    this.mType = typeForString(pinType);
  }

  /**
   * Names are lowercase and matched exactly. Types with no name here, such as DAC or the pull-up
   * inputs, cannot be picked from configuration.
   */
  private static Map<String, PinConfigType> sPinStringToPinType = new HashMap<>();
  static {
    sPinStringToPinType.put("output", PinConfigType.OUTPUT);
    sPinStringToPinType.put("input", PinConfigType.INPUT);
    sPinStringToPinType.put("sda", PinConfigType.SDA);
    sPinStringToPinType.put("scl", PinConfigType.SCL);
    sPinStringToPinType.put("analog", PinConfigType.ADC);
    sPinStringToPinType.put("miso", PinConfigType.SPI_MISO);
    sPinStringToPinType.put("mosi", PinConfigType.SPI_MOSI);
    sPinStringToPinType.put("clk", PinConfigType.SPI_CLK);
    sPinStringToPinType.put("cs", PinConfigType.CS);
    sPinStringToPinType.put("rst", PinConfigType.RST);
    sPinStringToPinType.put("irq", PinConfigType.IRQ_IN);
  }

  private PinConfigType typeForString(String type) {
    PinConfigType pinConfigType = sPinStringToPinType.get(type);
    if (pinConfigType == null) {
      throw new RaldaliaToyException("Invalid pin config type " + type);
    }
    return pinConfigType;
  }

  public int getPort() {
    return mPort;
  }

  public int getPin() {
    return mPin;
  }

  public PinConfigType getType() {
    return mType;
  }
}
