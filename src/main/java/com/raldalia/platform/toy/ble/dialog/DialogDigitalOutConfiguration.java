/*
 * Pairs a component id with the pin configuration that drives that digital output; only the pin
 * configuration has a getter.
 */
package com.raldalia.platform.toy.ble.dialog;

/**
 * One digital-out pin of a component.
 */
class DialogDigitalOutConfiguration {

    private int mComponentId;
    private DialogPinConfig mPinConfig;

    DialogDigitalOutConfiguration(int componentId, DialogPinConfig pinConfig) {
        mComponentId = componentId;
        mPinConfig = pinConfig;
    }

    DialogPinConfig getPinConfig() {
        return mPinConfig;
    }
}
