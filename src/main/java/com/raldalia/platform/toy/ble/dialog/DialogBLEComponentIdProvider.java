package com.raldalia.platform.toy.ble.dialog;

/**
 * Hands out component ids 0, 1, 2... one per call. Digital inputs are read as bits at their
 * component id, so ids must stay dense and start at 0.
 */
class DialogBLEComponentIdProvider {

    private int mNextComponentId = 0;

    int getNextComponentId() {
        return mNextComponentId++;
    }
}
