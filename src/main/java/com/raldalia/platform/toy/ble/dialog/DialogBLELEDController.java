/*
 * Drives a set of LEDs on a Dialog BLE toy as digital outputs. The constructor maps each alias
 * under "leds" to an output pin. configBuilder turns them into DIGITAL_OUT records that start at
 * this level. setLedState converts requested values into inverted digital levels and sends them
 * through the toy's communication layer.
 */
package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.controller.LEDController;

import java.util.HashMap;
import java.util.Map;

class DialogBLELEDController
extends LEDController
implements ConfigurationBuilder.DialogConfigurator
{
    /**
     * Initial level for every LED; because setLedState inverts values, level 1 corresponds to a
     * requested value of 0.
     */
    private final static int DIALOG_LED_DIGITAL_OUT_OFF = 1;

	private Map<String, DialogPinConfig> mLedAliasToPinConfig;
	private DialogToy mDialogToy;
	private int mComponentId;

	public DialogBLELEDController( Map<String, Object> configuration, RaldaliaToy toy, int componentId )
	{
		super(configuration, toy);
		mComponentId = componentId;
		mDialogToy = (DialogToy)toy;


		mLedAliasToPinConfig = new HashMap<>();
        Map<String, String> leds = ConfigurationUtil.getMapOfStrings( ConfigurationUtil.getMap(configuration, "leds") );

		for ( String ledAlias : leds.keySet() ) {

			String pad = leds.get(ledAlias);
			DialogPinConfig pinConfig = new DialogPinConfig(pad, "output");
			mLedAliasToPinConfig.put(ledAlias, pinConfig);
		}
	}

	@Override
	public void configBuilder(ConfigurationBuilder configurationBuilder)
	{
		// There is no assignToyController call here, so this controller is not registered with the
		// builder.
		configurationBuilder.addDigitalOut(mComponentId, mLedAliasToPinConfig, DIALOG_LED_DIGITAL_OUT_OFF);
	}

	@Override
	public void setLedState(Map<String, Double> newLedState)
	{
        Map<String, Integer> ledsStates = new HashMap<>();

        for ( String ledAlias : newLedState.keySet() ) {

            // intValue truncates, and the result is then inverted: 1.0 becomes 1 and then 0, while
            // 0.6 becomes 0 and then 1.
            int flippedValue = flipValue( newLedState.get(ledAlias).intValue() );
            ledsStates.put(ledAlias, flippedValue);
		}

		// Only the aliases present in newLedState are sent.
		mDialogToy.getCommunication().sendDigitalOutData( mComponentId, ledsStates );
	}

    private int flipValue( int value ) {
        return 1 - value;
    }

}
