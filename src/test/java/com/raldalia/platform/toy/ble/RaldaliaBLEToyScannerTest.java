/*
 * Tests RaldaliaBLEToyScanner as a Java caller uses it, with TestSupport advertising toys. Every
 * advertised toy is reported to onToyInfoFound as "typeId/uniqueId", and a toy is connected only
 * after connectToy. With a unique id, connectToy connects that previously scanned toy and rejects
 * an unknown id. With only a configuration, connectToy connects the first advertised toy of the
 * configuration's toyTypeId and reports only that type. Listeners may remove themselves from
 * inside the connected callback without stopping the others.
 */
package com.raldalia.platform.toy.ble;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.ti.TIToy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Scanning for toys through the scanner as a Java caller uses it, with the toy stand-in advertising.
 */
@RunWith(RobolectricTestRunner.class)
public class RaldaliaBLEToyScannerTest {

    /**
     * Names toyTypeId 7, so a connectToy call without an id waits for a type-7 toy.
     */
    private static final String TI_CONFIG = "{\"version\": \"2.0\", \"toyTypeId\": 7, \"controllers\": [{\"type\": \"hotspot\", \"alias\": \"board\"}]}";
    /**
     * Has no toyTypeId, so it can only be used with an explicit unique id.
     */
    private static final String DIALOG_CONFIG = "{\"version\": \"2.0\", \"controllers\": [{\"type\": \"file\", \"alias\": \"storage\"}]}";

    private TestSupport mHost;
    private RaldaliaBLEToyScanner mScanner;
    private final List<String> mFound = new ArrayList<>();
    private final List<RaldaliaToy> mConnected = new ArrayList<>();

    @Before
    public void setUp() {
        mHost = new TestSupport();
        // This listener is registered before every test, so mConnected and mFound collect from all
        // scans and connections.
        mScanner = RaldaliaBLEToyScanner.get(RuntimeEnvironment.getApplication());
        mScanner.addOnToyConnectedListener(new RaldaliaBLEToyScanner.Listener() {
            @Override
            public void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy raldaliaToy) {
                mConnected.add(raldaliaToy);
            }

            @Override
            public void onToyInfoFound(RaldaliaBLEToyScanner sender, ToyInfo toyInfo) {
                mFound.add(toyInfo.getToyTypeId() + "/" + toyInfo.getUniqueId());
            }
        });
    }

    @Test
    public void scanForToysReportsDialogAndTiToysAndConnectToyConnectsOneByUniqueId() {
        // Starting the scan lets both following advertisements reach onToyInfoFound, in the order
        // they are advertised.
        mScanner.scanForToys();
        mHost.toy("dialog", 100, 4242);
        mHost.toy("ti", 7, 31);
        assertEquals(Arrays.asList("100/4242", "7/31"), mFound);
        // Being found does not connect a toy.
        assertTrue(mConnected.isEmpty());

        mScanner.connectToy(31, TI_CONFIG);
        // The connection completes only after queued work is run.
        TestSupport.idle();
        assertEquals(1, mConnected.size());
        assertTrue(mConnected.get(0) instanceof TIToy);
        assertEquals(7, mConnected.get(0).getToyTypeId());
        // The secure serial number reported is the advertised unique id as a string.
        assertEquals("31", mConnected.get(0).getSecureSerialNumber());
    }

    @Test
    public void listenersMayRemoveThemselvesWhenTheirToyConnects() {
        final List<String> once = new ArrayList<>();
        for (final String name : new String[]{"first", "second"}) {
            mScanner.addOnToyConnectedListener(new RaldaliaBLEToyScanner.Listener() {
                @Override
                public void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy raldaliaToy) {
                    once.add(name);
                    // The listener removes itself while the scanner is dispatching this very
                    // event.
                    sender.removeOnToyConnectedListener(this);
                }
            });
        }
        mScanner.connectToy(TI_CONFIG);
        mHost.toy("ti", 7, 31);
        assertEquals(1, mConnected.size());
        // Both self-removing listeners ran once and the setUp listener still ran, so removal
        // during dispatch skips no listener.
        assertEquals(2, once.size());
    }

    @Test
    public void connectToyRefusesAUniqueIdNotFoundByTheScan() {
        mScanner.scanForToys();
        mHost.toy("dialog", 100, 4242);
        try {
            // 4243 was never advertised, so the call throws at once instead of connecting later.
            mScanner.connectToy(4243, DIALOG_CONFIG);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        TestSupport.idle();
        assertTrue(mConnected.isEmpty());
    }

    @Test
    public void connectToyWithAToyTypeIdFindsAndConnectsOnlyThatType() {
        mScanner.connectToy(TI_CONFIG);
        mHost.toy("dialog", 100, 4242);
        // Same toy kind but type 8, so it is neither reported nor connected.
        mHost.toy("ti", 8, 30);
        mHost.toy("ti", 7, 31);
        // The Dialog toy and the type-8 toy are also left out of the found list.
        assertEquals(Arrays.asList("7/31"), mFound);
        assertEquals(1, mConnected.size());
        assertEquals("31", mConnected.get(0).getSecureSerialNumber());
    }
}
