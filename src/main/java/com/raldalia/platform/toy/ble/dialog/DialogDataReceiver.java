package com.raldalia.platform.toy.ble.dialog;

/**
 * Implemented by Dialog controllers that take data for the component ids assigned to them.
 */
interface DialogDataReceiver {

    void onDataUpdated(int componentId, Object data);
}
