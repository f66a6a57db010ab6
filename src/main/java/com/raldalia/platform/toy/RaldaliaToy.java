/*
 * Builds a toy's controllers from a configuration map during construction, then lets callers fetch
 * them by alias as specific controller types. The constructor hands each entry of the
 * "controllers" list to a ToyControllerFactory, which is used only then. Subclasses supply
 * disconnect, the serial number and the type id, and can report a lost connection through
 * invokeToyDisconnected to the single listener.
 */
package com.raldalia.platform.toy;

import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.ColourSensorController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.LEDController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.PreloadedSoundController;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.platform.toy.controller.ToyController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class RaldaliaToy {

    private static final String TAG = RaldaliaToy.class.getSimpleName();
    private static final int TOY_DEFAULT_SAMPLE_RATE = 100;
    private static final String CONFIGURATION_VERSION = "version";
    private static final String CONFIGURATION_CONTROLLERS = "controllers";
    /**
     * Shared by all instances and never reset. The alias initializer reads and increments it
     * before the constructor body runs, so a toy whose configuration is rejected still uses up a
     * number.
     */
    private static int sToysCounter = 0;
    private Map<String, Object> mConfiguration;
    /**
     * Each instance takes the next value of the shared counter, so the first toy is "RaldaliaToy 0"
     * and the next is "RaldaliaToy 1". The bridge keys its toys by this alias.
     */
    private String mAlias = String.format(Locale.ENGLISH, "RaldaliaToy %d", sToysCounter++);
    private int mSampleRate = TOY_DEFAULT_SAMPLE_RATE;
    /**
     * Keyed by each controller's own alias and filled only through addToyController.
     */
    private Map<String, ToyController> mToyControllers = new HashMap<>();
    private ToyControllerFactory mToyControllerFactory;
    private Listener mToyDisconnectListener;

    /**
     * Controllers are built inside this constructor, so the factory receives this toy before any
     * subclass constructor body has run.
     */
    protected RaldaliaToy(Map<String, Object> configuration, ToyControllerFactory toyControllerFactory) {
        this.mToyControllerFactory = toyControllerFactory;
        setConfiguration(configuration);
        // the factory is only needed while the controllers are being built
        this.mToyControllerFactory = null;
    }

    private void setConfiguration(Map<String, Object> configuration) {

        this.mConfiguration = configuration;
        // This is null when the key is missing or is not a String, and the startsWith check below
        // then throws NullPointerException.
        String toyConfigrationVersion = ConfigurationUtil.getString(mConfiguration, CONFIGURATION_VERSION);


        // Only 2.x passes: "2.0" and "2.13" are accepted, while "1.9" and "20.1" throw.
        if (!toyConfigrationVersion.startsWith("2.")) {
            throw new RaldaliaToyException("support toy config 2.x, received: " + toyConfigrationVersion);
        }

        // A missing or non-list "controllers" value gives null, and the loop then throws
        // NullPointerException. An empty list leaves the toy with no controllers.
        List<Object> configurationItems = ConfigurationUtil.getList(mConfiguration, CONFIGURATION_CONTROLLERS);

        for (Object controllerInfo : configurationItems) {
            // An entry that is not a map becomes null and is still passed on to the factory.
            Map<String, Object> controllerConfig = ConfigurationUtil.getMap(controllerInfo);
            addToyController(controllerConfig);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getAlias() {
        return this.mAlias;
    }

    protected int getSampleRate() {
        return this.mSampleRate;
    }

    public Map<String, ToyController> getToyControllers() {
        // Returns a fresh map, so callers cannot add or remove this toy's controllers, though the
        // controller objects themselves are shared.
        return new HashMap<>(this.mToyControllers);
    }

    /**
     * An unknown alias throws RaldaliaToyException instead of returning null.
     */
    private ToyController getToyController(String alias) {

        ToyController toyController = this.mToyControllers.get(alias);
        if (toyController == null) {
            throw new RaldaliaToyException("Unknown toy controller for alias " + alias);
        } else {
            return toyController;
        }
    }

    /**
     * Works only while the constructor runs: the factory is cleared afterwards, so a later call
     * throws NullPointerException.
     */
    protected void addToyController(Map<String, Object> configuration) {

        ToyController toyController = this.mToyControllerFactory.makeToyController(configuration, this);

        // A second controller with the same alias replaces the first.
        this.mToyControllers.put(toyController.getAlias(), toyController);
    }

    /**
     * Each typed getter casts the looked-up controller, so an alias that names a controller of
     * another type throws ClassCastException.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ButtonController getButtonController(String alias) {
        return (ButtonController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public PiezoController getPiezoController(String alias) {
        return (PiezoController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public AccelerometerController getAccelerometerController(String alias) {
        return (AccelerometerController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public HotspotController getHotspotController(String alias) {
        return (HotspotController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ColourSensorController getColourSensorController(String alias) {
        return (ColourSensorController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public FileController getFileController(String alias) {
        return (FileController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public LEDController getLedController(String alias) {
        return (LEDController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public PreloadedSoundController getPreloadedSoundController(String alias) {
        return (PreloadedSoundController) getToyController(alias);
    }

    @SuppressWarnings("UnusedDeclaration")
    public RFIDController getRFIDController(String alias) {
        return (RFIDController) getToyController(alias);
    }

    @Override
    public String toString() {
        // The first toy prints as "Raldalia Toy - RaldaliaToy 0".
        return "Raldalia Toy - " + this.mAlias;
    }

    @SuppressWarnings("UnusedDeclaration")
    public abstract void disconnect();

    @SuppressWarnings("UnusedDeclaration")
    public abstract String getSecureSerialNumber();

    @SuppressWarnings("UnusedDeclaration")
    public abstract int getToyTypeId();

    protected void invokeToyDisconnected() {
        if (mToyDisconnectListener != null)
            mToyDisconnectListener.onToyDisconnected(this);
    }

    /**
     * Replaces any earlier listener, and passing null stops notifications.
     */
    public void setOnToyDisconnectedListener(Listener callback) {
        this.mToyDisconnectListener = callback;
    }

    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    public interface Listener {

        /**
         * Called when the toy disconnected
         *
         * @param raldaliaToy the toy
         */
        void onToyDisconnected(RaldaliaToy raldaliaToy);
    }
}
