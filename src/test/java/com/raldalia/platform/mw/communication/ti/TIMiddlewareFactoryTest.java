/*
 * Same approach as the Dialog factory test but for TIMiddlewareFactory. A built scan record is
 * parsed and handed to the factory, which returns a ToyInfo or null.
 */
package com.raldalia.platform.mw.communication.ti;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.dialog.DialogCommunication;
import com.raldalia.platform.mw.scanner.GenericAccessProfileParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Which advertisements the TI factory takes for a TI console, and the ids it reads from them.
 */
@RunWith(RobolectricTestRunner.class)
public class TIMiddlewareFactoryTest {

    // manufacturer code, flags, system id 0x1234, toy type id 0x0107, toy serial 1, big-endian
    private static final byte[] MANUFACTURER = {0x01, 0x00, 0x12, 0x34, 0x01, 0x07, 0x00, 0x01};

    private static ToyInfo parse(String name, UUID service, byte[] manufacturerData) {
        return new TIMiddlewareFactory().parseAdvertisement(GenericAccessProfileParser.parse(
                TestSupport.scanRecord(name, service, manufacturerData)));
    }

    @Test
    public void aConsoleAdvertisementGivesTheToyTypeIdAndSystemId() {
        // The toy type id comes from the manufacturer data, and the unique id is the system id,
        // not the toy serial.
        ToyInfo info = parse("RaldaliaConsole", TICommunication.BLE_TI_SERVICE_UUID, MANUFACTURER);
        assertEquals(0x0107, info.getToyTypeId());
        assertEquals(0x1234, info.getUniqueId());
    }

    @Test
    public void wrongOrMissingNameWrongServiceOrTooShortManufacturerDataGiveNull() {
        // The toy name is refused, and so is a missing name on the next line.
        assertNull(parse("RaldaliaToy", TICommunication.BLE_TI_SERVICE_UUID, MANUFACTURER));
        assertNull(parse(null, TICommunication.BLE_TI_SERVICE_UUID, MANUFACTURER));
        assertNull(parse("RaldaliaConsole", DialogCommunication.BLE_RALDALIA_SERVICE_UUID, MANUFACTURER));
        // Seven bytes cut off the last byte of the toy serial, and that alone is enough for a
        // refusal.
        assertNull(parse("RaldaliaConsole", TICommunication.BLE_TI_SERVICE_UUID, Arrays.copyOf(MANUFACTURER, 7)));
    }
}
