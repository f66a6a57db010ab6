package com.raldalia.platform.toy.ble;

import android.content.Context;
import android.util.Log;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.ColourSensorController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.platform.toy.controller.ToyController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the listener of each connected toy and of its controllers. Every listener
 * method here throws BLEToyNativeBridgeException. A subclass must therefore override each callback
 * its toys can fire, or that event throws on the thread that delivers it.
 */
public abstract class BLEToyNativeBridge implements RaldaliaToy.Listener, ButtonController.Listener,
        HotspotController.Listener, AccelerometerController.Listener, PiezoController.Listener,
        ColourSensorController.Listener, FileController.Listener, RFIDController.Listener {
    public static final String TAG = BLEToyNativeBridge.class.getSimpleName();

    /**
     * Return codes of the int methods below. FAILURE only ever means the toy alias is unknown.
     */
    protected static final int SUCCESS = 0;
    protected static final int FAILURE = 1;

    /**
     * The process-wide scanner. It is null until setContext runs, so connectToy and stopScan must
     * come after that call.
     */
    private RaldaliaBLEToyScanner mToyScanner;

    /**
     * Connected toys by alias
     */
    private Map<String, RaldaliaToy> mBleToys = new HashMap<>();

    /**
     * The same callback object is added each time and the scanner keeps listeners in a set, so
     * calling this again does not register it twice.
     */
    public void setContext(Context applicationContext) {
        mToyScanner = RaldaliaBLEToyScanner.get(applicationContext);

        mToyScanner.addOnToyConnectedListener(mScannerCallback);
    }

    /**
     * Wires each newly connected toy to this bridge before handing it to the subclass.
     */
    private RaldaliaBLEToyScanner.Listener mScannerCallback = new RaldaliaBLEToyScanner.Listener() {

        @Override
        public void onToyConnected(RaldaliaBLEToyScanner sender, final RaldaliaToy toy) {

            // The toy is stored and its listeners attached before onToyConnected is called. The
            // subclass can then already look it up by alias and receive its events.
            BLEToyNativeBridge.this.addBLEToy(toy);
            // Toys stay in mBleToys after disconnecting. Only removeBLEToy or removeAllToys take
            // them out.
            toy.setOnToyDisconnectedListener(BLEToyNativeBridge.this);

            // Iterates a copy of the toy's controllers. A controller matching several types gets
            // only the first listener in this chain. LED and preloaded-sound controllers get none.
            for (ToyController toyController : toy.getToyControllers().values()) {

                if (toyController instanceof ButtonController) {
                    ((ButtonController) toyController)
                            .setOnButtonControllerListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof AccelerometerController) {
                    ((AccelerometerController) toyController)
                            .setAccelerometerControllerListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof HotspotController) {
                    ((HotspotController) toyController)
                            .setHotspotControllerListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof PiezoController) {
                    ((PiezoController) toyController)
                            .setPiezoControllerListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof ColourSensorController) {
                    ((ColourSensorController) toyController)
                            .setListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof FileController) {
                    ((FileController) toyController)
                            .setListener(BLEToyNativeBridge.this);
                } else if (toyController instanceof RFIDController) {
                    ((RFIDController) toyController)
                            .setRFIDControllerListener(BLEToyNativeBridge.this);
                }
            }

            BLEToyNativeBridge.this.onToyConnected(sender, toy);
        }

        @Override
        public void onToyInfoFound(RaldaliaBLEToyScanner sender, final ToyInfo toyInfo) {
            BLEToyNativeBridge.this.onToyInfoFound(sender, toyInfo);
        }
    };

    /**
     * Called when a Raldalia BLE Toy was connected by toyScanner
     *
     * @param sender   the scanner
     * @param raldaliaToy the connected toy
     */
    public abstract void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy raldaliaToy);

    /**
     * Called when a toy is found.
     *
     * @param sender  the scanner
     * @param toyInfo a toyInfo object
     */
    public abstract void onToyInfoFound(RaldaliaBLEToyScanner sender, ToyInfo toyInfo);

    /**
     * Returns null for an unknown alias.
     */
    public RaldaliaToy getBLEToy(String raldaliaToyAlias) {
        return mBleToys.get(raldaliaToyAlias);
    }

    public void addBLEToy(RaldaliaToy raldaliaToy) {
        // Adding a toy whose alias is already present replaces the earlier entry.
        mBleToys.put(raldaliaToy.getAlias(), raldaliaToy);
    }

    public void removeBLEToy(RaldaliaToy bleToy) {
        mBleToys.remove(bleToy.getAlias());
    }

    public void removeAllToys() {
        mBleToys.clear();
    }

    public void disconnectAllToys() {
        // Disconnecting does not remove toys from the map.
        for (RaldaliaToy raldaliaToy : mBleToys.values())
            raldaliaToy.disconnect();
    }

    /**
     * Scans for and connects a toy with the configuration parameters
     *
     * @param configuration - a specifc configuration
     * @return SUCCESS
     */
    public int connectToy(String configuration) {
        // Always returns SUCCESS. An invalid configuration throws RaldaliaToyException, and the
        // connected toy arrives later through onToyConnected.
        mToyScanner.connectToy(configuration);
        return SUCCESS;
    }

    /**
     * Stops the toy scan process
     *
     * @return SUCCESS
     */
    public int stopScan() {
        mToyScanner.stop();
        return SUCCESS;
    }

    /**
     * Disconnects the specified toy
     *
     * @param bleToyAlias - the alias to disconnect
     * @return SUCCESS | FAILURE
     */
    public int disconnect(String bleToyAlias) {
        // A toy that is found stays in the map after disconnect.
        RaldaliaToy raldaliaToy = mBleToys.get(bleToyAlias);
        if (raldaliaToy != null) {
            raldaliaToy.disconnect();
            return SUCCESS;
        } else {
            return FAILURE;
        }
    }

    /**
     * Sets the state of the LEDs on the toy
     *
     * @param ledsState       a map where the LED alias is the key and the percentage is the value
     * @param bleToyAlias     the alias of the toy
     * @param ledControllerID the controller ID of the LED controller
     * @return SUCCESS | FAILURE
     */
    public int setLedsState(Map<String, Double> ledsState, String bleToyAlias, String ledControllerID) {
        RaldaliaToy raldaliaToy = mBleToys.get(bleToyAlias);
        if (raldaliaToy != null) {
            // An unknown controller ID throws RaldaliaToyException rather than returning FAILURE. An
            // ID naming another controller type throws ClassCastException. The same holds for the
            // other controller calls below.
            raldaliaToy.getLedController(ledControllerID).setLedState(ledsState);
            return SUCCESS;
        } else {
            return FAILURE;
        }
    }

    /**
     * Plays a sound on the toy
     *
     * @param bleToyAlias the alias of the toy
     * @param soundAlias  the sound on the toy
     * @return SUCCESS | FAILURE
     */
    public int playSound(String bleToyAlias, String preloadedSoundControllerID, String soundAlias) {
        RaldaliaToy raldaliaToy = mBleToys.get(bleToyAlias);
        if (raldaliaToy != null) {
            raldaliaToy.getPreloadedSoundController(preloadedSoundControllerID).playSound(soundAlias);
            return SUCCESS;
        } else {
            return FAILURE;
        }
    }

    /**
     * Sends a file to the toy drive
     *
     * @param bleToyAlias       the alias of the toy
     * @param fileControllerID  the file controller ID which handles the action
     * @param filename          - the file name to be sent
     * @param driveType         - the type of the drive
     * @param fileContent       - the file content that will be sent
     * @return SUCCESS | FAILURE
     */
    public int sendFile(String bleToyAlias, String fileControllerID, String filename, FileController.Drive driveType, byte[] fileContent) {
        RaldaliaToy raldaliaToy = mBleToys.get(bleToyAlias);
        if (raldaliaToy != null) {
            raldaliaToy.getFileController(fileControllerID).sendFile(filename, driveType, fileContent);
            return SUCCESS;
        }

        Log.e(TAG, "sendFile failed");
        return FAILURE;
    }

    /**
     * Formats the toy's drive by type
     *
     * @param bleToyAlias      the alias of the toy
     * @param fileControllerID the file controller ID which handles the action
     * @param driveType        the type of the drive
     * @return SUCCESS | FAILURE
     */
    public int formatDrive(String bleToyAlias, String fileControllerID, FileController.Drive driveType) {
        RaldaliaToy raldaliaToy = mBleToys.get(bleToyAlias);
        if (raldaliaToy != null) {
            raldaliaToy.getFileController(fileControllerID).formatDrive(driveType);
            return SUCCESS;
        }

        Log.e(TAG, "format Drive failed");
        return FAILURE;

    }

    /**
     * Retrieves the toy's secure serial number
     *
     * @param bleToyAlias      the alias of the toy
     * @return the secure serial number
     */
    public String getSecureSerialNumber(String bleToyAlias) {
        // Unlike the int-returning methods, this has no alias check, so an unknown toy alias
        // throws NullPointerException.
        return mBleToys.get(bleToyAlias).getSecureSerialNumber();
    }

    /**
     * Retrieves the attached element on a hotspot
     *
     * @param bleToyAlias         the alias of the toy
     * @param hotspotControllerID the hotspot controller ID
     * @return the attached element on the hotspot
     */
    public String getElementOnHotspot(String hotspotID, String bleToyAlias, String hotspotControllerID) {
        // As in getSecureSerialNumber, an unknown toy alias throws NullPointerException.
        return mBleToys.get(bleToyAlias).getHotspotController(hotspotControllerID).getElementOnHotspot(hotspotID);
    }

    /**
     * Get the toy controllers configured for the toy
     *
     * @param bleToyAlias the alias of the toy
     * @return list of configured controllers
     */
    public List<ToyController> getConfiguredControllers(String bleToyAlias) {
        // As in getSecureSerialNumber, an unknown toy alias throws NullPointerException.
        return new ArrayList<>(mBleToys.get(bleToyAlias).getToyControllers().values());
    }

    //region implementation of Accelerometer controller listener
    @Override
    public void onDiscreteTiltUpdated(AccelerometerController accelerometerController, int newH, int newV) {
        // Every callback below throws by default, so subclasses override the ones their toys use.
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onContinuousTiltUpdated(AccelerometerController accelerometerController, double newH, double newV) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onUpdate(AccelerometerController accelerometerController, double x, double y, double z, int timestamp) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onShake(AccelerometerController accelerometerController) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }
    //endregion implementation of Accelerometer controller listener

    //region implementation of Button controller listener
    @Override
    public void onButtonControllerUp(ButtonController buttonController) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onButtonControllerDown(ButtonController buttonController) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }
    //endregion implementation of Button controller listener

    //region implementation of Hotspot controller listener
    @Override
    public void onElementAttached(HotspotController hotspotController, String hotspotID, String elementID) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onElementDetached(HotspotController hotspotController, String hotspotID, String elementID) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }
    //endregion implementation of Hotspot controller listener

    //region implementation of Colour sensor controller listener
    @Override
    public void onColourUpdated(ColourSensorController colourSensorController, int red, int green, int blue, int clear) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }
    //endregion implementation of Colour sensor controller listener

    @Override
    public void onDataUpdated(PiezoController piezoController, int value) {
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onToyDisconnected(RaldaliaToy raldaliaToy) {
        // Registered on every connected toy, so each disconnect lands here. Without an override,
        // the toy's disconnect notification throws.
        throw new BLEToyNativeBridge.BLEToyNativeBridgeException();
    }

    @Override
    public void onProgressUpdate(FileController fileController, int percent, int bytes, int totalBytes) {
        throw new BLEToyNativeBridgeException();

    }

    @Override
    public void onTransferComplete(FileController fileController) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTransferFailed(FileController fileController) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onDriveFormatComplete(FileController fileController) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTagRead(RFIDController rfidController, String tagID, String readerID) {
        throw new BLEToyNativeBridgeException();
    }

    @Override
    public void onTagRemoved(RFIDController rfidController, String tagID, String readerID) {
        throw new BLEToyNativeBridgeException();
    }

    /**
     * Private and without a message, so outside code can only catch it as RuntimeException.
     */
    private class BLEToyNativeBridgeException extends RuntimeException {
        public BLEToyNativeBridgeException() {
        }
    }
}
