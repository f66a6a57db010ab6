/*
 * Collects the binary setup records that describe each Dialog BLE component, along with the lookup
 * data needed to route later traffic back to controllers. Each controller implementing
 * DialogConfigurator is handed the builder. It calls one of the add methods to encode its pins and
 * settings into a DialogConfiguration (controller type, component id, payload bytes), then
 * registers itself with assignToyController. Alongside the records, the builder tracks which
 * component ids are digital inputs and the initial value of each digital-out alias per component.
 * Callers read all of this back through the getters.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.toy.controller.ToyController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationBuilder {

    /**
     * Records are kept in the order they are added, so the order in which controllers run
     * configBuilder sets the order of the records.
     */
    private List<DialogConfiguration> mConfigurations;
    /**
     * Holds one controller per component id; assigning a second controller to the same id replaces
     * the first.
     */
    private Map<Integer, ToyController> mComponentIdsToToyControllers;
    /**
     * Maps each component id to an inner map of alias to initial output value; addDigitalOut fills
     * it.
     */
    private Map<Integer, Map<String, Integer>> mComponentIdsToDigitalOuts;
    /**
     * Lists digital-in component ids in call order; calling addDigitalIn twice with the same id
     * adds the id twice.
     */
    private List<Integer> mDigitalInComponentIds;

    public ConfigurationBuilder() {
        mConfigurations = new ArrayList<>();
        mComponentIdsToToyControllers = new HashMap<>();
        mComponentIdsToDigitalOuts = new HashMap<>();
        mDigitalInComponentIds = new ArrayList<>();
    }

    /**
     * Returns the builder's own list rather than a copy, so anything the caller changes also
     * changes here.
     */
    public List<DialogConfiguration> getConfigurations() {
        return mConfigurations;
    }

    public void addConfiguration(DialogConfiguration configuration) {
        mConfigurations.add(configuration);
    }

    /**
     * The payload is four bytes: pin type, port, pin, resistor value. For example, port 1, pin 5
     * and PULLUP give [type, 1, 5, 1].
     */
    public void addDigitalIn(int componentId, DialogPinConfig pinConfig, DigitalInResistor resistor) {
        ByteArrayOutputStream data = appendPinConfig(pinConfig, null);
        data.write(resistor.getValue());
        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.DIGITAL_IN, componentId,
                data.toByteArray());
        addConfiguration(config);
        mDigitalInComponentIds.add(componentId);
    }

    /**
     * The payload is only the three pin bytes (type, port, pin), with no resistor or other
     * settings.
     */
    public void addAnalogIn(int componentId, DialogPinConfig pinConfig) {
        ByteArrayOutputStream data = appendPinConfig(pinConfig, null);
        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.ANALOG_IN,
                componentId, data.toByteArray());
        addConfiguration(config);
    }

    /**
     * Each alias gets its own DIGITAL_OUT record, and all of them share componentId. The payload
     * is SET_PIN_COMMAND, port, pin, initial value, with no pin-type byte. For example, alias
     * "red" on port 0, pin 3 with initialValue 1 gives [0, 0, 3, 1]. Records follow the key order
     * of the map passed in.
     */
    public void addDigitalOut(int componentId, Map<String, DialogPinConfig> configuration, int initialValue) {
        for (String alias: configuration.keySet()) {
            DialogDigitalOutConfiguration digitalOutConfig = new DialogDigitalOutConfiguration(componentId,
                    configuration.get(alias));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(SET_PIN_COMMAND);

            DialogPinConfig pinConfig = digitalOutConfig.getPinConfig();
            data.write(pinConfig.getPort());
            data.write(pinConfig.getPin());

            data.write(initialValue);
            DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.DIGITAL_OUT,
                    componentId, data.toByteArray());
            addConfiguration(config);

            // All aliases of one component share one inner map, and a repeated alias overwrites
            // its earlier value.
            Map<String, Integer> digitalOutAliasesWithValues = createDigitalOutAliasesToDigitalOutValuesFromComponentId( componentId );
            digitalOutAliasesWithValues.put(alias, initialValue);
        }
    }

    /**
     * Returns the existing alias map for componentId, or stores a new empty map under that id and
     * returns it.
     */
    private Map<String, Integer> createDigitalOutAliasesToDigitalOutValuesFromComponentId( int componentId ) {
        Map<String, Integer> digitalOutAliasesForValues = mComponentIdsToDigitalOuts.get(componentId);
        if (digitalOutAliasesForValues == null) {
            digitalOutAliasesForValues = new HashMap<>();
            mComponentIdsToDigitalOuts.put(componentId, digitalOutAliasesForValues);
        }

        return digitalOutAliasesForValues;
    }

    /**
     * Each pin is written as the PIN marker (0) followed by type, port and pin, and then come the
     * CHIP marker (1) and the chip type. One pin with MMA8653FC gives [0, type, port, pin, 1, 1].
     * An empty pin list leaves only the two chip bytes.
     */
    public void addAccelerometer(int componentId, List<DialogPinConfig> pinConfigs, DialogBLEAccelerometerController.Chip chip) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (DialogPinConfig pinConfig: pinConfigs) {
            data.write(DialogBLEAccelerometerController.ConfigType.PIN.getValue());
            appendPinConfig(pinConfig, data);
        }

        data.write(DialogBLEAccelerometerController.ConfigType.CHIP.getValue());
        data.write(chip.getType());

        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.ACCELEROMETER,
                componentId, data.toByteArray());
        addConfiguration(config);
    }

    /**
     * Uses the same marker layout as the accelerometer, with the marker numbers taken from
     * DialogBLERFIDController.ConfigType. The pins come first, then the chip pair, then the
     * protocol pair.
     */
    public void addRFIDReader(int componentId, List<DialogPinConfig> pinConfigs,
                              DialogBLERFIDController.Protocol protocol,
                              DialogBLERFIDController.Chip chip) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (DialogPinConfig pinConfig: pinConfigs) {
            data.write(DialogBLERFIDController.ConfigType.PIN.getValue());
            appendPinConfig(pinConfig, data);
        }

        data.write(DialogBLERFIDController.ConfigType.CHIP.getValue());
        data.write(chip.getValue());

        data.write(DialogBLERFIDController.ConfigType.PROTOCOL.getValue());
        data.write(protocol.getValue());

        DialogConfiguration config = new DialogConfiguration(DialogConfiguration.ControllerType.RFID,
                componentId, data.toByteArray());
        addConfiguration(config);
    }

    public void assignToyController(ToyController controller, int toComponentId) {
        mComponentIdsToToyControllers.put(toComponentId, controller);
    }

    /**
     * Writes pin type value, port and pin into toData, creating a new stream when toData is null.
     * It returns the stream it wrote to, so callers can either start a payload or append to one
     * they already hold. ByteArrayOutputStream.write keeps only the low 8 bits of each int, so
     * values above 255 wrap.
     */
    ByteArrayOutputStream appendPinConfig(DialogPinConfig pinConfig, ByteArrayOutputStream toData) {
        if (toData == null) {
            toData = new ByteArrayOutputStream();
        }
        toData.write(pinConfig.getType().getValue());
        toData.write(pinConfig.getPort());
        toData.write(pinConfig.getPin());
        return toData;
    }

    public List<Integer> getConfiguredDigitalInComponentIds() {
        return mDigitalInComponentIds;
    }

    public Map<Integer, Map<String, Integer>> getConfiguredDigitalOuts() {
        return mComponentIdsToDigitalOuts;
    }

    public Map<Integer, ToyController> getComponentIdsToToyControllers() {
        return mComponentIdsToToyControllers;
    }

    /**
     * Controllers implement this interface to add their records, register themselves, or both,
     * when handed the builder.
     */
    public interface DialogConfigurator {
        void configBuilder(ConfigurationBuilder configurationBuilder);
    }

    /**
     * Leading byte of every digital-out payload.
     */
    private static final int SET_PIN_COMMAND = 0;

    /**
     * Its values are written as the fourth byte of a digital-in payload.
     */
    public enum DigitalInResistor {
        NONE(0), PULLUP(1), PULLDOWN(2);

        private final int mValue;
        DigitalInResistor(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
