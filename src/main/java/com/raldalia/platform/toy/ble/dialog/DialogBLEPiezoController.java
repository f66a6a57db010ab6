/*
 * Reads a piezo element on a Dialog BLE toy through an analog input. The pad from "pin" becomes an
 * analog pin config. configBuilder adds an ANALOG_IN record and registers this controller. Each
 * incoming DialogAnalogInMessage value is passed straight to onUpdate.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.mw.communication.blemessaging.DialogAnalogInMessage;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.PiezoController;

import java.util.Map;

class DialogBLEPiezoController extends PiezoController implements ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {


    private int mComponentId;
    private DialogPinConfig mPinConfig;

    public DialogBLEPiezoController( Map<String, Object> configuration, RaldaliaToy toy, int componentId ) {
        super (configuration, toy);

        mComponentId = componentId;

        String pad = (String) configuration.get("pin");
        mPinConfig = new DialogPinConfig(pad, "analog");
    }

    @Override
    public void onDataUpdated(int componentId, Object data) {
        // data must be a DialogAnalogInMessage; the componentId argument is not used.
        DialogAnalogInMessage msg = (DialogAnalogInMessage) data;
        onUpdate(msg.getValue());
    }

    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder) {
        configurationBuilder.addAnalogIn(mComponentId, mPinConfig);
        configurationBuilder.assignToyController(this, mComponentId);
    }
}
