/*
 * Builds a toy for a TI console and drives it from TICommunication events. The constructor gives
 * RaldaliaToy a factory that makes only hotspot controllers, then registers mCommunicationCallback
 * and starts connecting. Once the port-data subscription reports valid, the toy is announced
 * through the scanner's onToyConnected. From then on, each port-data update goes to every
 * TIHotspotController, and a disconnect calls invokeToyDisconnected.
 */
package com.raldalia.platform.toy.ble.ti;

import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.mw.communication.ti.TICommunicationCallback;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ToyControllerFactory;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.Map;

/**
 * A TI console. Its only controllers are hotspots, fed by the console's port data.
 */
public class TIToy extends RaldaliaToy {

    private final String mSecureSerialNumber;
    private RaldaliaBLEToyScanner mToyScanner;
    private TICommunication mCommunication;

    public TIToy(Map<String, Object> configuration, TICommunication communication, RaldaliaBLEToyScanner toyScanner) {
        super(configuration, new TIToyControllerFactory());

        this.mToyScanner = toyScanner;
        // The serial number is the communication's unique id as decimal text; for example, id 42
        // gives "42".
        this.mSecureSerialNumber = String.valueOf(communication.getUniqueId());
        this.mCommunication = communication;
        // The callback is set before connect, so early events are already handled.
        mCommunication.setCallback(mCommunicationCallback);
        mCommunication.connect();
    }

    @Override
    public String getSecureSerialNumber() {
        return mSecureSerialNumber;
    }

    @Override
    public void disconnect() {
        // Only asks the link to disconnect; the toy learns of it later, when
        // onConnectionStateUpdated reports STATE_NOT_CONNECTED.
        mCommunication.disconnect();
    }

    @Override
    public int getToyTypeId() {
        return mCommunication.getToyTypeId();
    }

    private TICommunicationCallback mCommunicationCallback = new TICommunicationCallback() {

        @Override
        public void onConnectionStateUpdated(TICommunication communication, int newConnectionState, int error) {
            // The toy is reported connected only after onPortConfigUpdated sees a valid config.
            if (newConnectionState == TICommunication.STATE_NOT_CONNECTED) {
                // Only the disconnected state acts here; connecting and connected states are
                // ignored.
                invokeToyDisconnected();
            }
        }

        @Override
        public void onPortDataUpdated(TICommunication communication, Map<String, Object> portData) {
            // Every hotspot controller gets the same port data, and each one picks out its hotspot
            // from the port number.
            for (ToyController controller : getToyControllers().values()) {
                if (controller instanceof TIHotspotController) {
                    ((TIHotspotController) controller).onPortDataUpdated(portData);
                }
            }
        }

        @Override
        public void onPortConfigUpdated(TICommunication communication, boolean valid) {
            if (!valid) {
                // Thrown inside the callback, which runs on the main looper from TICommunication's
                // handler.
                throw new RaldaliaToyException("TI config invalid");
            }
            mToyScanner.onToyConnected(TIToy.this);
        }
    };

    /**
     * Static, because it runs from RaldaliaToy's constructor before TIToy's fields exist.
     */
    private static class TIToyControllerFactory implements ToyControllerFactory {

        private static final String PROPERTY_TYPE = "type";

        @Override
        public ToyController makeToyController(Map<String, Object> configuration, RaldaliaToy toy) {
            // The type property selects the controller; only "hotspot" is known, and any other
            // value throws.
            String controllerName = ConfigurationUtil.getString(configuration, PROPERTY_TYPE);

            if ("hotspot".equals(controllerName)) {
                return new TIHotspotController(configuration, toy);
            }
            throw new RaldaliaToyException("Could not find toy controller of type " + controllerName);
        }
    }
}
