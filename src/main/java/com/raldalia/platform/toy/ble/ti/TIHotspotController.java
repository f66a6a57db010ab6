package com.raldalia.platform.toy.ble.ti;

import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.HotspotController;

import java.util.Map;

/**
 * Each console port is a hotspot. Hotspot and element ids are the port and element numbers as
 * text.
 */
class TIHotspotController extends HotspotController {

    /**
     * Element number reported for a port with nothing on it.
     */
    private static final int NO_ELEMENT = 0;

    TIHotspotController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    /**
     * @param portData {"port": Integer, "element": Integer} as decoded by TICommunication
     */
    void onPortDataUpdated(Map<String, Object> portData) {
        int port = (Integer) portData.get(TICommunication.PORT_DATA_PORT);
        int element = (Integer) portData.get(TICommunication.PORT_DATA_ELEMENT);
        String hotspotId = String.valueOf(port);
        if (element == NO_ELEMENT) {
            detachElement(hotspotId);
        } else {
            attachElement(hotspotId, String.valueOf(element));
        }
    }
}
