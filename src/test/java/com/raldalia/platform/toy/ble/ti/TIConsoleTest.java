/*
 * Tests a TI console connected through the AIR bridge with one hotspot controller, where
 * TestSupport plays the console and records the dispatched events as strings. A port reporting an
 * element attaches it to that hotspot and emits an event ending in 1. Reporting 0, or another
 * element, emits a detach event ending in 0 for the element that was there. Disconnect emits a
 * disconnected event, and a configuration with a non-hotspot controller throws when the console
 * appears.
 */
package com.raldalia.platform.toy.ble.ti;

import com.raldalia.platform.ane.BLEToyAIRNativeBridge;
import com.raldalia.platform.ane.BLEToyAirNativeExtension;
import com.raldalia.platform.toy.RaldaliaToyException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * A TI console connected through the AIR bridge with one hotspot controller, the toy stand-in as
 * the console: its ports are the hotspots.
 */
@RunWith(RobolectricTestRunner.class)
public class TIConsoleTest {

    private static final String CONFIG = "{\"version\": \"2.0\", \"toyTypeId\": 7, \"controllers\": ["
            + "{\"type\": \"hotspot\", \"alias\": \"board\"}]}";
    /**
     * Controller events continue with the hotspot, the element and 1 for attached or 0 for
     * detached.
     */
    private static final String EVENT = "_RaldaliaBLEToyControllerEvent: RaldaliaToy 0,board,";

    private TestSupport mHost;
    private BLEToyAIRNativeBridge mBridge;

    @Before
    public void setUp() {
        mHost = new TestSupport();
        // The extension's context and functions are created before the bridge is fetched, as AIR
        // would do.
        new BLEToyAirNativeExtension().createContext("").getFunctions();
        mBridge = BLEToyAIRNativeBridge.getAirNativeBridge();
    }

    private void connect() {
        assertEquals(0, mBridge.connectToy(CONFIG));
        // Type 7 matches the configuration's toyTypeId, so this console is connected.
        mHost.toy("ti", 7, 31);
        assertEquals(Collections.singletonList("_RaldaliaBLEToyScannerToyConnected: RaldaliaToy 0"), mHost.events);
        mHost.events.clear();
    }

    @Test
    public void anElementOnAPortIsAttachedToThatHotspotUntilTakenOff() {
        connect();
        mHost.toy("port", 2, 17);
        assertEquals(Collections.singletonList(EVENT + "2,17,1"), mHost.events);
        assertEquals("17", mBridge.getElementOnHotspot("2", "RaldaliaToy 0", "board"));
        // An element of 0 means the port is empty, so element 17 is detached and the hotspot
        // becomes empty.
        mHost.toy("port", 2, 0);
        assertEquals(Arrays.asList(EVENT + "2,17,1", EVENT + "2,17,0"), mHost.events);
        assertNull(mBridge.getElementOnHotspot("2", "RaldaliaToy 0", "board"));
    }

    @Test
    public void anotherElementDetachesTheFirstAndAnEmptyPortReportsNothing() {
        connect();
        mHost.toy("port", 2, 17);
        // A new element on an occupied port first detaches 17, then attaches 200.
        mHost.toy("port", 2, 200);
        // Port 3 was already empty, so reporting 0 emits nothing.
        mHost.toy("port", 3, 0);
        assertEquals(Arrays.asList(EVENT + "2,17,1", EVENT + "2,17,0", EVENT + "2,200,1"), mHost.events);
    }

    @Test
    public void disconnectReportsTheConsoleDisconnected() {
        connect();
        // disconnect returns 0 at once, and the event arrives after idling.
        assertEquals(0, mBridge.disconnect("RaldaliaToy 0"));
        TestSupport.idle();
        assertEquals(Collections.singletonList("_RaldaliaBLEToyDisconnected: RaldaliaToy 0"), mHost.events);
    }

    @Test
    public void aConfigurationWithAnotherControllerTypeIsRefused() {
        mBridge.connectToy(CONFIG.replace("hotspot", "button"));
        try {
            // The refusal surfaces here, when the console appears and the configuration is
            // applied.
            mHost.toy("ti", 7, 31);
            fail();
        } catch (RaldaliaToyException expected) {
        }
        TestSupport.idle();
        // No connected event was emitted.
        assertEquals(Collections.emptyList(), mHost.events);
    }
}
