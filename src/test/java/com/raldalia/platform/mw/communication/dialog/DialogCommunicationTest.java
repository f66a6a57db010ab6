/*
 * Drives a DialogCommunication directly, built from a device found by a plain LE scan, and records
 * connection-state and configuration callbacks as strings in mCallbacks. Host commands issued
 * through mHost before a step decide how the toy behaves: away makes the first connection fail and
 * full makes the configuration upload be refused. The last test goes through the scanner instead
 * and expects the refusal as an exception, not a callback.
 */
package com.raldalia.platform.mw.communication.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import com.raldalia.platform.mw.communication.blemessaging.blefilestream.DialogFileSystemDrive;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A Dialog toy's connection, file reads and configuration upload, against the toy stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogCommunicationTest {

    private TestSupport mHost;
    private final List<String> mCallbacks = new ArrayList<>();

    @Before
    public void setUp() {
        mHost = new TestSupport();
    }

    /**
     * A communication for the toy the stand-in advertises, found by a plain LE scan.
     */
    private DialogCommunication communication() {
        final List<BluetoothDevice> found = new ArrayList<>();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The host's toy command on the next line is what gives the scan callback a device.
        // found.get(0) fails if none arrived.
        adapter.startLeScan((device, rssi, scanRecord) -> found.add(device));
        mHost.toy("dialog", 200, 777);
        // Type 200 and serial 777 match what the host advertises.
        DialogCommunication communication = new DialogCommunication(RuntimeEnvironment.getApplication(), found.get(0), 200, 777);
        communication.setCallback(new DialogCommunication.Listener() {
            @Override
            public void onConnectionStateUpdated(DialogCommunication dialogCommunication, int connectionState, int errorCode) {
                mCallbacks.add("state " + connectionState + " error " + errorCode);
            }

            @Override
            public void onDataUpdated(DialogCommunication dialogCommunication, Map<Integer, Object> data) {
            }

            @Override
            public void onConfigurationUpdated(DialogCommunication dialogCommunication, boolean success) {
                mCallbacks.add("configuration " + success);
            }
        });
        return communication;
    }

    @Test
    public void aFailedFirstConnectionIsReportedAsNotConnected() {
        DialogCommunication communication = communication();
        // away is set before connect, so the very first attempt fails.
        mHost.toy("away");
        communication.connect();
        TestSupport.idle();
        // Exactly one callback arrives, state 0 with error code 0, and no configuration result.
        assertEquals(Collections.singletonList("state 0 error 0"), mCallbacks);
    }

    @Test
    public void readingUntilTheFileEndReadsTheWholeFile() throws Exception {
        DialogCommunication communication = communication();
        communication.connect();
        TestSupport.idle();
        byte[] file = new byte[50];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        // The file is written first so the read has known content to compare.
        communication.writeFile(1, "notes.txt", DialogFileSystemDrive.DEFAULT, file);
        TestSupport.idle();

        // A length of -1 must read up to the file end, since the comparison below needs all 50
        // bytes.
        communication.readFile("notes.txt", DialogFileSystemDrive.DEFAULT, -1);
        TestSupport.idle();
        // The read bytes are kept only in a private buffer, so mFileStreamReadData is reached by
        // reflection.
        Field read = DialogCommunication.class.getDeclaredField("mFileStreamReadData");
        read.setAccessible(true);
        assertArrayEquals(file, ((ByteArrayOutputStream) read.get(communication)).toByteArray());
    }

    @Test
    public void aRefusedConfigurationUploadMakesTheToyInvalid() {
        RaldaliaBLEToyScanner scanner = RaldaliaBLEToyScanner.get(RuntimeEnvironment.getApplication());
        scanner.scanForToys();
        mHost.toy("dialog", 200, 777);
        // full makes the toy refuse the configuration upload that connectToy triggers.
        mHost.toy("full");
        scanner.connectToy(777, "{\"version\": \"2.0\", \"controllers\": [{\"type\": \"piezo\", \"alias\": \"knock\", \"pin\": \"0.6\"}]}");
        try {
            // The refusal is raised out of idle, not out of connectToy, so idle sits inside the
            // try and a normal return fails the test.
            TestSupport.idle();
            fail("no configuration result");
        } catch (RaldaliaToyException expected) {
            assertEquals("Dialog config invalid", expected.getMessage());
        }
    }
}
