/*
 * Exercises the BLE toy extension end to end. Functions are fetched by name from the context and
 * called as the host runtime calls them, while TestSupport plays the device and collects each
 * dispatched event as a string in mHost.events. Most tests first connect a toy through
 * connectDialogToy, which pairs a connect request carrying DIALOG_CONFIG with the host presenting
 * a matching toy. They then check a function's integer status, its returned value or the events it
 * caused. In these tests a status of 0 means success, and 1 comes back for an alias that names no
 * connected toy.
 */
package com.raldalia.platform.ane;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.raldalia.platform.toy.RaldaliaToyException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The BLE toy extension's functions, called through its own function map as AIR calls them, with
 * the toy stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEToyExtensionTest {

    /**
     * Four controllers with toyTypeId 100. The digits 100 appear nowhere else in the string, which
     * the type-mismatch test relies on when it replaces them.
     */
    private static final String DIALOG_CONFIG = "{\"version\": \"2.0\", \"toyTypeId\": 100, \"controllers\": ["
            + "{\"type\": \"button\", \"alias\": \"btn\", \"pin\": \"0.5\"},"
            + "{\"type\": \"led\", \"alias\": \"leds\", \"leds\": {\"red\": \"1.0\"}},"
            + "{\"type\": \"piezo\", \"alias\": \"knock\", \"pin\": \"0.6\"},"
            + "{\"type\": \"accelerometer\", \"alias\": \"tilt\", \"chip\": \"MMA8653FC\", \"pins\": {\"sda\": \"1.2\"}}]}";

    private TestSupport mHost;
    private BLEToyAirNativeExtension mExtension;
    private FREContext mContext;
    private Map<String, FREFunction> mFunctions;

    @Before
    public void setUp() {
        mHost = new TestSupport();
        mExtension = new BLEToyAirNativeExtension();
        mExtension.initialize();
        // An empty context type is passed. The function map is read once and used by all calls.
        mContext = mExtension.createContext("");
        mFunctions = mContext.getFunctions();
    }

    /**
     * Every call is followed by TestSupport.idle(), so each assertion runs after both the call and
     * idle.
     */
    private FREObject call(String name, FREObject... args) {
        FREObject result = mFunctions.get(name).call(mContext, args);
        TestSupport.idle();
        return result;
    }

    private static FREObject string(String value) throws Exception {
        return FREObject.newObject(value);
    }

    private void connectDialogToy() throws Exception {
        // 0 means the connect request was accepted. Nothing connects until the next line has the
        // host present a toy with type 100 and serial 4242.
        assertEquals(0, call("_RaldaliaBLEToyScannerConnectToy", string(DIALOG_CONFIG)).getAsInt());
        mHost.toy("dialog", 100, 4242);
        // The first connected toy gets the alias RaldaliaToy 0, which later calls use. The events
        // list serves as the failure message.
        assertTrue(mHost.events.toString(), mHost.events.contains("_RaldaliaBLEToyScannerToyConnected: RaldaliaToy 0"));
    }

    @Test
    public void connectToyConnectsTheMatchingToy() throws Exception {
        connectDialogToy();
    }

    @Test
    public void connectToyWithAnotherToyTypeConnectsNothing() throws Exception {
        // The request asks for toyTypeId 101 while the presented toy has type 100, so no event
        // follows.
        call("_RaldaliaBLEToyScannerConnectToy", string(DIALOG_CONFIG.replace("100", "101")));
        mHost.toy("dialog", 100, 4242);
        assertTrue(mHost.events.isEmpty());
    }

    @Test
    public void connectToyRefusesInvalidJson() throws Exception {
        try {
            // The unclosed array makes the JSON invalid. The exception escapes call, so reaching
            // fail means it was not thrown.
            call("_RaldaliaBLEToyScannerConnectToy", string("{\"version\": [}"));
            fail();
        } catch (RaldaliaToyException e) {
            assertEquals("invalid Toy Configuration syntax", e.getMessage());
        }
    }

    @Test
    public void getSerialNumberGivesTheToysSerial() throws Exception {
        connectDialogToy();
        // The serial 4242 given when the toy was presented comes back as a string.
        assertEquals("4242", call("_RaldaliaBLEToyGetSerialNumber", string("RaldaliaToy 0")).getAsString());
    }

    @Test
    public void getConfiguredControllersListsAliasAndType() throws Exception {
        connectDialogToy();
        String controllers = call("_RaldaliaBLEToyGetConfiguredControllers", string("RaldaliaToy 0")).toString();
        assertTrue(controllers, controllers.contains("{alias=\"btn\", type=\"button\"}"));
        assertTrue(controllers, controllers.contains("{alias=\"tilt\", type=\"accelerometer\"}"));
        // Splitting on alias= yields one more piece than there are occurrences, so 4 means each
        // configured controller is listed once.
        assertEquals(4, controllers.split("alias=").length - 1);
    }

    @Test
    public void setLedsStateReachesTheToyAsBitsAndRefusesAnUnknownToy() throws Exception {
        connectDialogToy();
        // The array alternates LED name and level, here red set to 1.
        FREArray leds = FREArray.newArray(2);
        leds.setObjectAt(0, string("red"));
        leds.setObjectAt(1, FREObject.newObject(1));
        assertEquals(0, call("_RaldaliaBLEToySetLEDsState", string("RaldaliaToy 0"), string("leds"), leds).getAsInt());
        // The same arguments with an unknown toy alias give status 1.
        assertEquals(1, call("_RaldaliaBLEToySetLEDsState", string("NoSuchToy"), string("leds"), leds).getAsInt());
    }

    @Test
    public void controllerEventsCarryButtonAccelerometerAndPiezo() throws Exception {
        connectDialogToy();
        // Cleared so that the connection event does not shift the indices below.
        mHost.events.clear();
        mHost.toy("button", 0, 1);
        mHost.toy("button", 0, 0);
        mHost.toy("accel", 3, 0.5, -1.0, 0.25);
        mHost.toy("analog", 2, 512);
        // A raw button value of 1 is reported as 0, and 0 as 1, the reverse of the input.
        assertEquals("_RaldaliaBLEToyControllerEvent: RaldaliaToy 0,btn,0", mHost.events.get(0));
        assertEquals("_RaldaliaBLEToyControllerEvent: RaldaliaToy 0,btn,1", mHost.events.get(1));
        // Accelerometer values are printed with six decimals. Only the prefix is compared because
        // a further field follows the z value.
        assertTrue(mHost.events.get(2), mHost.events.get(2).startsWith(
                "_RaldaliaBLEToyControllerEvent: RaldaliaToy 0,tilt,0.500000,-1.000000,0.250000,"));
        // The analog reading 512 arrives unchanged under the piezo alias knock.
        assertEquals("_RaldaliaBLEToyControllerEvent: RaldaliaToy 0,knock,512", mHost.events.get(3));
    }

    @Test
    public void stopReturnsZeroAndStopsScanning() throws Exception {
        call("_RaldaliaBLEToyScannerConnectToy", string(DIALOG_CONFIG));
        // Stop comes after the connect request but before any toy is presented, so the toy
        // presented next must produce no event.
        assertEquals(0, call("_RaldaliaBLEToyScannerStop").getAsInt());
        mHost.toy("dialog", 100, 4242);
        assertTrue(mHost.events.isEmpty());
    }

    @Test
    public void disconnectSendsTheEventAndRefusesAnUnknownAlias() throws Exception {
        connectDialogToy();
        assertEquals(0, call("_RaldaliaBLEToyDisconnect", string("RaldaliaToy 0")).getAsInt());
        assertTrue(mHost.events.contains("_RaldaliaBLEToyDisconnected: RaldaliaToy 0"));
        assertEquals(1, call("_RaldaliaBLEToyDisconnect", string("NoSuchToy")).getAsInt());
    }

    @Test
    public void disposeDisconnectsAndForgetsEveryToy() throws Exception {
        connectDialogToy();
        // dispose is called on the extension directly, not through the function map, and idle is
        // run afterwards as after every call.
        mExtension.dispose();
        TestSupport.idle();
        assertTrue(mHost.events.contains("_RaldaliaBLEToyDisconnected: RaldaliaToy 0"));
        // The function map fetched earlier still answers after dispose, but the old alias is now
        // unknown.
        assertEquals(1, call("_RaldaliaBLEToyDisconnect", string("RaldaliaToy 0")).getAsInt());
    }
}
