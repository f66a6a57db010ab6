/*
 * Drives a colour sensor on a Dialog BLE toy. Configuration strings become enum settings during
 * construction. Unlike the other controllers, its component id comes from a shared id provider
 * instead of a constructor argument. onDataUpdated hands each red, green, blue and clear reading
 * to the listener.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.controller.ColourSensorController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Parses pins, chip, exposure and gain, adds a COLOR_SENSOR record and registers itself as the
 * controller for its component id.
 */
class DialogBLEColorSensorController extends ColourSensorController implements ConfigurationBuilder.DialogConfigurator, DialogDataReceiver {

    /**
     * The chip byte sent is the ordinal: NONE is 0 and TCS3472 is 1. Reordering or inserting
     * constants in any of these enums changes the bytes sent.
     */
    private enum EColourSensorChips
    {
        COLOUR_SENSOR_NONE,
        COLOUR_SENSOR_TCS3472
    }

    /**
     * Each setting is sent as its ordinal, so "50ms" becomes COLOUR_SENSOR_EXPOSURE_50MS and is
     * written as 3.
     */
    private enum EColourSensorExposure
    {
        COLOUR_SENSOR_EXPOSURE_DEFAULT,
        COLOUR_SENSOR_EXPOSURE_2_4MS,
        COLOUR_SENSOR_EXPOSURE_24MS,
        COLOUR_SENSOR_EXPOSURE_50MS,
        COLOUR_SENSOR_EXPOSURE_101MS,
        COLOUR_SENSOR_EXPOSURE_154MS,
        COLOUR_SENSOR_EXPOSURE_700MS
    }

    /**
     * For example, "16" becomes COLOUR_SENSOR_GAIN_16X and is written as ordinal 3.
     */
    private enum EColourSensorGain
    {
        COLOUR_SENSOR_GAIN_DEFAULT,
        COLOUR_SENSOR_GAIN_1X,
        COLOUR_SENSOR_GAIN_4X,
        COLOUR_SENSOR_GAIN_16X,
        COLOUR_SENSOR_GAIN_60X
    }

    /**
     * Marker bytes 0 to 3, written before each pin, the chip, the gain and the exposure
     * respectively.
     */
    private enum EColourSensorConfigTypes
    {
        COLOUR_SENSOR_CONFIG_PIN_TYPE,
        COLOUR_SENSOR_CONFIG_CHIP_TYPE,
        COLOUR_SENSOR_CONFIG_GAIN,
        COLOUR_SENSOR_CONFIG_EXPOSURE
    }

    /**
     * Component id for this sensor, taken from the provider during construction and used both in
     * the record and when registering.
     */
    private int mControllerNum;
    private ArrayList<DialogPinConfig> mPinConfigs;
    private EColourSensorChips mChip;
    /**
     * Both exposure and gain are null when not configured or not recognised.
     */
    private EColourSensorExposure mExposure;
    private EColourSensorGain mGain;

    public DialogBLEColorSensorController(Map<String, Object> configuration, RaldaliaToy toy, DialogBLEComponentIdProvider componentIdProvider)
    {
        super(configuration, toy);

        mPinConfigs = new ArrayList<>();
        // "pins" maps a pin alias to a pad string, one DialogPinConfig per entry.
        Map<String, Object> pinConfiguration = ConfigurationUtil.getMap(configuration, "pins");

        for (String portAlias: pinConfiguration.keySet()) {
            String pad = (String) pinConfiguration.get(portAlias);
            DialogPinConfig pinConfig = new DialogPinConfig(pad, portAlias);
            mPinConfigs.add(pinConfig);
        }

        String chip = (String)configuration.get("chip");
        mChip = getChipFromString(chip);
        // Only a recognised chip passes this check, so configBuilder never writes chip 0.
        if (mChip == EColourSensorChips.COLOUR_SENSOR_NONE) {
            throw new RaldaliaToyException("Unrecognized or invalid colour sensor chip type");
        }

        String exposure = (String)configuration.get("exposure");
        mExposure = getExposureFromString(exposure);

        String gain = (String)configuration.get("gain");
        mGain = getGainFromString(gain);

        // Get controller id for current colour sensor
        mControllerNum = componentIdProvider.getNextComponentId();
    }

    @Override
    public void onDataUpdated(int componentId, Object data)
    {
        // data must be a map with Integer values under red, green, blue and clear; they go to the
        // listener in that order, together with this controller.
        Map<String, Object> colourMap = (Map<String, Object>) data;
        mListener.onColourUpdated(this, (Integer)colourMap.get("red"), (Integer)colourMap.get("green"), (Integer)colourMap.get("blue"), (Integer)colourMap.get("clear"));
    }

    /**
     * Each pin adds four bytes (PIN_TYPE marker, pin type, port, pin), then the CHIP_TYPE marker
     * and chip. Gain and exposure follow with their markers only when they were given. Markers and
     * settings are written as their enum ordinals.
     */
    @Override
    public void configBuilder(ConfigurationBuilder configurationBuilder)
    {
        // For example, one pin, TCS3472, gain "4" and no exposure give [0, type, port, pin, 1, 1,
        // 2, 2].
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (DialogPinConfig pinConfig : mPinConfigs) {
            data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_PIN_TYPE.ordinal());
            configurationBuilder.appendPinConfig(pinConfig, data);
        }
        data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_CHIP_TYPE.ordinal());
        data.write(mChip.ordinal());
        if (mGain != null) {
            data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_GAIN.ordinal());
            data.write(mGain.ordinal());
        }
        if (mExposure != null) {
            data.write(EColourSensorConfigTypes.COLOUR_SENSOR_CONFIG_EXPOSURE.ordinal());
            data.write(mExposure.ordinal());
        }
        configurationBuilder.addConfiguration(new DialogConfiguration(DialogConfiguration.ControllerType.COLOR_SENSOR,
                mControllerNum, data.toByteArray()));
        // Registers under the same id that was written into the record.
        configurationBuilder.assignToyController(this, mControllerNum);
    }

    /**
     * Only "TCS3472" is recognised; any other string gives NONE, which the constructor rejects.
     */
    private static EColourSensorChips getChipFromString(String strChip) {
        EColourSensorChips chip;

        switch (strChip) {
            case "TCS3472":
                chip = EColourSensorChips.COLOUR_SENSOR_TCS3472;
                break;
            default:
                chip = EColourSensorChips.COLOUR_SENSOR_NONE;
                break;
        }

        return chip;
    }

    /**
     * Null, and any string not in the list (including empty), return null. "default" is still a
     * real setting, written as ordinal 0.
     */
    private static EColourSensorExposure getExposureFromString(String strExposure) {
        EColourSensorExposure exposure = null;

        if (strExposure != null && strExposure != "") {
            switch (strExposure) {
                case "default":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_DEFAULT;
                    break;
                case "2.4ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_2_4MS;
                    break;
                case "24ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_24MS;
                    break;
                case "50ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_50MS;
                    break;
                case "101ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_101MS;
                    break;
                case "154ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_154MS;
                    break;
                case "700ms":
                    exposure = EColourSensorExposure.COLOUR_SENSOR_EXPOSURE_700MS;
                    break;
            }
        }

        return exposure;
    }

    /**
     * The gain strings are bare multipliers ("1", "4", "16", "60") plus "default"; anything else
     * gives null and the gain is left out of the payload.
     */
    private static EColourSensorGain getGainFromString(String strGain) {
        EColourSensorGain gain = null;

        if (strGain != null && strGain != "") {
            switch (strGain) {
                case "default":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_DEFAULT;
                    break;
                case "1":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_1X;
                    break;
                case "4":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_4X;
                    break;
                case "16":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_16X;
                    break;
                case "60":
                    gain = EColourSensorGain.COLOUR_SENSOR_GAIN_60X;
                    break;
            }
        }

        return gain;
    }
}
