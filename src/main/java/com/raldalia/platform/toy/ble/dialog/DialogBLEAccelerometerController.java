/*
 * Wraps an accelerometer on a Dialog BLE toy. The constructor reads the chip name and pin map from
 * the configuration and rejects unknown chips. configBuilder turns these into an ACCELEROMETER
 * setup record and registers this controller under its component id. onDataUpdated unpacks each
 * incoming accelerometer message into onDataChanged.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.mw.communication.blemessaging.DialogAccelerometerMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DialogBLEAccelerometerController extends AccelerometerController implements
        ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {

    private int mComponentId;
    private List<DialogPinConfig> mPinConfigs;
    private Chip mChip;
    /**
     * Maps configuration chip names to Chip. The null key maps to NONE, so a missing "chip" entry
     * is rejected the same way as NONE.
     */
    private final static Map<String, Chip> sChipStringToChip;

    static {
        sChipStringToChip = new HashMap<>();
        sChipStringToChip.put(null, Chip.NONE);
        sChipStringToChip.put("MMA8653FC", Chip.MMA8653FC);
    }

    public DialogBLEAccelerometerController(Map<String, Object> configuration, RaldaliaToy toy, int componentId) {
        super(configuration, toy);
        mComponentId = componentId;

        String chipStringFromConfiguration = (String) configuration.get("chip");
        mChip = sChipStringToChip.get(chipStringFromConfiguration);

        // A name not in the table looks up as null, so both unknown and missing chips throw here,
        // before any pins are read.
        if(mChip == null || mChip == Chip.NONE) {
            throw new RuntimeException("UnknownAccelerometerChip: Unknown chip type for accelerometer config: " + configuration.toString());
        }

        mPinConfigs = new ArrayList<>();
        // "pins" maps a pin type name to a pad string. Each entry becomes one DialogPinConfig in
        // the map's key order, which is also the order the pins are encoded in the record.
        Map<String, String> pinTypeToPinConfig = (Map<String, String>)configuration.get("pins");
        for (String portType: pinTypeToPinConfig.keySet()) {
            String pad = pinTypeToPinConfig.get(portType);
            DialogPinConfig pinConfig = new DialogPinConfig(pad, portType);
            mPinConfigs.add(pinConfig);
        }
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        // data must be a DialogAccelerometerMessage; x, y, z and the timestamp pass through
        // unchanged.
        DialogAccelerometerMessage msg = (DialogAccelerometerMessage) data;
        onDataChanged(msg.getX(), msg.getY(), msg.getZ(), msg.getTimeStamp());
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.addAccelerometer(mComponentId, mPinConfigs, mChip);
        configurationBuilder.assignToyController(this, mComponentId);
    }

    /**
     * These are the marker bytes written before each pin and before the chip in the ACCELEROMETER
     * payload.
     */
    enum ConfigType {
        PIN(0),
        CHIP(1);
        private final int mType;

        ConfigType(int type) {
            mType = type;
        }
        public int getValue() {
            return mType;
        }
    }

    /**
     * getType gives the byte written after the CHIP marker; the constructor never accepts NONE.
     */
    enum Chip {
        NONE(0),
        MMA8653FC(1);
        private final int mType;
        Chip(int type) {
            mType = type;
        }
        public int getType() {
            return mType;
        }
    }

}
