/*
 * Builds scan records with TestSupport.scanRecord, parses them with GenericAccessProfileParser and
 * hands the result to a new DialogMiddlewareFactory. Each test checks the ToyInfo it returns, or
 * that it returns null.
 */
package com.raldalia.platform.mw.communication.dialog;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.scanner.GenericAccessProfileParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Which advertisements the Dialog factory takes for a Dialog toy, and the ids it reads from them.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogMiddlewareFactoryTest {

    /**
     * Differs from the Dialog service UUID, so an advertisement carrying it must be refused.
     */
    private static final UUID TI_SERVICE = UUID.fromString("00FFAFB2-C919-E493-E74B-A26912E081FA");
    // manufacturer code, flags, counter 4242 and toy type id 300, big-endian
    private static final byte[] MANUFACTURER = {0x01, 0x00, 0x00, 0x00, 0x10, (byte) 0x92, 0x01, 0x2C};

    private static ToyInfo parse(String name, UUID service, byte[] manufacturerData) {
        return new DialogMiddlewareFactory().parseAdvertisement(GenericAccessProfileParser.parse(
                TestSupport.scanRecord(name, service, manufacturerData)));
    }

    @Test
    public void aDialogAdvertisementGivesTheToyTypeIdAndCounterOfItsSerialNumber() {
        ToyInfo info = parse("RaldaliaToy", DialogCommunication.BLE_RALDALIA_SERVICE_UUID, MANUFACTURER);
        // The type id 300 and counter 4242 come from the manufacturer bytes above, and the counter
        // becomes the unique id.
        assertEquals(300, info.getToyTypeId());
        assertEquals(4242, info.getUniqueId());
    }

    @Test
    public void wrongNameWrongServiceOrTooShortManufacturerDataGiveNull() {
        // Each of the console name, a foreign service and one byte of manufacturer data gives null
        // on its own, with the other inputs left valid.
        assertNull(parse("RaldaliaConsole", DialogCommunication.BLE_RALDALIA_SERVICE_UUID, MANUFACTURER));
        assertNull(parse("RaldaliaToy", TI_SERVICE, MANUFACTURER));
        assertNull(parse("RaldaliaToy", DialogCommunication.BLE_RALDALIA_SERVICE_UUID, new byte[]{0x01}));
    }
}
