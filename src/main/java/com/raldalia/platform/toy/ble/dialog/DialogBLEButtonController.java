/*
 * Reads a button on a Dialog BLE toy as a digital input. The constructor builds an input pin from
 * "pin" and a pull resistor from "resistor". configBuilder adds a DIGITAL_IN record and registers
 * this controller. onDataUpdated forwards each DigitalInMessage value to onButtonStateUpdated,
 * except the first.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.mw.communication.blemessaging.DigitalInMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.ButtonController;

import java.util.HashMap;
import java.util.Map;

class DialogBLEButtonController extends ButtonController implements DialogDataReceiver,
        ConfigurationBuilder.DialogConfigurator {

    private int mComponentId;
    private DialogPinConfig mPinConfig;
    private ConfigurationBuilder.DigitalInResistor mResistor;

    // First update from a Dialog button component is invalid
    private boolean mIsFirstUpdate;

	public DialogBLEButtonController(Map<String, Object> configuration, RaldaliaToy toy, int componentId) {
		super(configuration, toy);
		mComponentId = componentId;

		String pad = (String) configuration.get("pin");
        mResistor = getResistorFromPinConfig((String)configuration.get("resistor"));
		mPinConfig = new DialogPinConfig(pad, "input");

        mIsFirstUpdate = true;
	}

    /**
     * "pullup" and "pulldown" map to their resistor values, and a missing "resistor" entry (null)
     * falls back to PULLDOWN.
     */
    private ConfigurationBuilder.DigitalInResistor getResistorFromPinConfig(String config) {
        Map<String, ConfigurationBuilder.DigitalInResistor> resistors = new HashMap<>();
        resistors.put("pullup", ConfigurationBuilder.DigitalInResistor.PULLUP);
        resistors.put("pulldown", ConfigurationBuilder.DigitalInResistor.PULLDOWN);
        resistors.put(null, ConfigurationBuilder.DigitalInResistor.PULLDOWN);

        return resistors.get(config);
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        // The flag starts true, so the first message is dropped without being cast; from then on,
        // every message reaches onButtonStateUpdated.
        if(!mIsFirstUpdate) {
            DigitalInMessage message = (DigitalInMessage) data;
            onButtonStateUpdated(message.getValue());
        } else {
            mIsFirstUpdate = false;
        }
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.addDigitalIn(mComponentId, mPinConfig, mResistor);
        configurationBuilder.assignToyController(this, mComponentId);
    }

}
