/*
 * Connects a toy through the scanner, as an application would, and sends a file through its file
 * controller, recording each listener callback as a string in order. setUp collects connected
 * toys, starts a scan and has the host present a toy with type 200 and serial 777. It then
 * connects by that serial with a configuration holding one file controller aliased storage. The
 * test checks both the bytes the toy stored and the exact callback sequence.
 */
package com.raldalia.platform.mw.communication.dialog;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.controller.FileController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * File transfer to a connected Dialog toy through its file controller, as a Java caller sends a
 * file: create, packets in chunks of 244 × 19 bytes acknowledged by the toy, close.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogCommunicationFileTransferTest {

    private static final String CONFIG = "{\"version\": \"2.0\", \"controllers\": [{\"type\": \"file\", \"alias\": \"storage\"}]}";

    private TestSupport mHost;
    private FileController mFiles;
    private final List<String> mCallbacks = new ArrayList<>();

    @Before
    public void setUp() {
        mHost = new TestSupport();
        RaldaliaBLEToyScanner scanner = RaldaliaBLEToyScanner.get(RuntimeEnvironment.getApplication());
        final List<RaldaliaToy> connected = new ArrayList<>();
        scanner.addOnToyConnectedListener(new RaldaliaBLEToyScanner.Listener() {
            @Override
            public void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy raldaliaToy) {
                connected.add(raldaliaToy);
            }
        });
        scanner.scanForToys();
        mHost.toy("dialog", 200, 777);
        // The toy is chosen by serial 777; this configuration carries no toyTypeId.
        scanner.connectToy(777, CONFIG);
        TestSupport.idle();
        assertEquals(1, connected.size());
        // The alias must match the one in CONFIG, or no controller is found.
        mFiles = connected.get(0).getFileController("storage");
        mFiles.setListener(new FileController.Listener() {
            @Override
            public void onProgressUpdate(FileController fileController, int percent, int bytes, int totalBytes) {
                mCallbacks.add("progress " + percent + " " + bytes + "/" + totalBytes);
            }

            @Override
            public void onTransferComplete(FileController fileController) {
                mCallbacks.add("complete");
            }

            @Override
            public void onTransferFailed(FileController fileController) {
                mCallbacks.add("failed");
            }

            @Override
            public void onDriveFormatComplete(FileController fileController) {
                mCallbacks.add("formatted");
            }
        });
    }

    private static byte[] file(int size) {
        byte[] file = new byte[size];
        for (int i = 0; i < size; i++) {
            // The i / 256 term shifts each 256-byte block. i = 0 gives 0, while i = 256 gives
            // 7937, stored as byte 1. Blocks therefore differ, and a misplaced chunk would fail
            // the comparison.
            file[i] = (byte) (i * 31 + i / 256);
        }
        return file;
    }

    @Test
    public void aFileOfSeveralChunksArrivesWholeWithRisingProgressThenCompletion() {
        byte[] file = file(10000);
        mFiles.sendFile("song.mp3", FileController.Drive.VS1000, file);
        TestSupport.idle();

        // The toy keeps received files keyed by a drive prefix followed by the file name.
        assertArrayEquals(file, mHost.toys.getDialogToy().getFiles().get("3/song.mp3"));
        // Each chunk is 4636 bytes. 4636 of 10000 is 46.36 percent, reported as 46, and 9272 gives
        // 92. The last 728 bytes bring completion with no progress callback of their own.
        assertEquals(Arrays.asList("progress 46 4636/10000", "progress 92 9272/10000", "complete"), mCallbacks);
    }
}
