/*
 * Runs a script of toy SDK calls through ScriptRunner, whose built-in commands still apply, and
 * routes the remaining lines either to the scanner obtained for the application or to a
 * PrintingBridge given the application context. Each callback the bridge overrides prints one
 * 'callback NAME args' line. text() stringifies whatever the parser produced, so only the connect
 * unique id must have an exact type. After the script, all toys are disconnected and the main
 * looper is drained so late callbacks print before the test ends.
 */
import android.content.Context;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.BLEToyNativeBridge;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.ColourSensorController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The toy SDK example for Java callers: runs the -Dscript file with the calls that AIR lacks,
 * beside the toy stand-in's lines, and prints every toy and controller callback. Lines: scan;
 * connect UNIQUE_ID CONFIG_FILE; connectToy CONFIG_FILE; sound TOY CONTROLLER SOUND;
 * send TOY CONTROLLER DRIVE NAME TEXT; format TOY CONTROLLER DRIVE; hotspot TOY CONTROLLER HOTSPOT.
 * Runs only when named with -Dtest=ToySdkHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ToySdkHost {

    @Test
    public void run() throws Exception {
        ScriptRunner runner = new ScriptRunner();
        Context context = RuntimeEnvironment.getApplication();
        final RaldaliaBLEToyScanner scanner = RaldaliaBLEToyScanner.get(context);
        final PrintingBridge bridge = new PrintingBridge();
        bridge.setContext(context);

        runner.run(System.getProperty("script"), new ScriptRunner.LineHandler() {
            @Override
            public void handle(List<Object> words) throws Exception {
                String call = (String) words.get(0);
                if ("scan".equals(call)) {
                    scanner.scanForToys();
                } else if ("connect".equals(call)) {
                    // The unique id must be a bare whole number so the parser yields an Integer; a
                    // quoted or decimal id throws ClassCastException, which ScriptRunner prints.
                    // The second word is a path whose file contents are passed as text.
                    scanner.connectToy((Integer) words.get(1), read(words.get(2)));
                } else if ("connectToy".equals(call)) {
                    bridge.connectToy(read(words.get(1)));
                } else if ("sound".equals(call)) {
                    // Numeric words arrive as strings, so a bare 7 reaches the SDK as "7".
                    print(call, bridge.playSound(text(words, 1), text(words, 2), text(words, 3)));
                } else if ("send".equals(call)) {
                    // Script order is TOY CONTROLLER DRIVE NAME TEXT but sendFile takes the name
                    // before the drive, hence index 4 then 3; the file body is TEXT encoded as
                    // UTF-8. The drive word must match a Drive constant exactly or valueOf throws.
                    print(call, bridge.sendFile(text(words, 1), text(words, 2), text(words, 4),
                            FileController.Drive.valueOf(text(words, 3)), text(words, 5).getBytes(StandardCharsets.UTF_8)));
                } else if ("format".equals(call)) {
                    print(call, bridge.formatDrive(text(words, 1), text(words, 2), FileController.Drive.valueOf(text(words, 3))));
                } else if ("hotspot".equals(call)) {
                    // getElementOnHotspot takes the hotspot id first, so the script's third
                    // argument is passed before toy and controller.
                    print(call, bridge.getElementOnHotspot(text(words, 3), text(words, 1), text(words, 2)));
                } else {
                    System.out.println("no call " + call);
                }
            }
        });
        // The looper is drained after disconnecting so callbacks posted by the disconnect run and
        // print before the test returns.
        bridge.disconnectAllToys();
        ScriptRunner.runMainLooper();
    }

    /**
     * The word must be a String path, so a path written as a bare number fails the cast.
     */
    private static String read(Object path) throws Exception {
        return new String(Files.readAllBytes(Paths.get((String) path)), StandardCharsets.UTF_8);
    }

    /**
     * String.valueOf accepts any word: 7 gives "7", 2.5 gives "2.5", a list gives its toString
     * such as "[1, 2]"; a missing word throws IndexOutOfBoundsException.
     */
    private static String text(List<Object> words, int index) {
        return String.valueOf(words.get(index));
    }

    private static void print(String call, Object result) {
        System.out.println(call + " returned " + result);
    }

    /**
     * Prints each callback that the SDK makes.
     */
    static class PrintingBridge extends BLEToyNativeBridge {

        /**
         * Controllers print by alias rather than toString and all other arguments by their string
         * form, e.g. 'callback onDataUpdated piezo1 42' for a controller aliased piezo1.
         */
        private static void callback(String name, Object... args) {
            StringBuilder line = new StringBuilder("callback ").append(name);
            for (Object arg : args) {
                line.append(' ').append(arg instanceof com.raldalia.platform.toy.controller.ToyController
                        ? ((com.raldalia.platform.toy.controller.ToyController) arg).getAlias() : arg);
            }
            System.out.println(line);
        }

        @Override
        public void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy raldaliaToy) {
            callback("onToyConnected", raldaliaToy.getAlias());
        }

        @Override
        public void onToyInfoFound(RaldaliaBLEToyScanner sender, ToyInfo toyInfo) {
            // Labels are added because the two values are otherwise indistinguishable numbers.
            callback("onToyInfoFound", "toyTypeId=" + toyInfo.getToyTypeId(), "uniqueId=" + toyInfo.getUniqueId());
        }

        @Override
        public void onToyDisconnected(RaldaliaToy raldaliaToy) {
            callback("onToyDisconnected", raldaliaToy.getAlias());
        }

        @Override
        public void onUpdate(AccelerometerController controller, double x, double y, double z, int timestamp) {
            // The timestamp is left out; only the three axis values are printed.
            callback("onUpdate", controller, x, y, z);
        }

        @Override
        public void onButtonControllerUp(ButtonController controller) {
            callback("onButtonControllerUp", controller);
        }

        @Override
        public void onButtonControllerDown(ButtonController controller) {
            callback("onButtonControllerDown", controller);
        }

        @Override
        public void onElementAttached(HotspotController controller, String hotspotID, String elementID) {
            callback("onElementAttached", controller, hotspotID, elementID);
        }

        @Override
        public void onElementDetached(HotspotController controller, String hotspotID, String elementID) {
            callback("onElementDetached", controller, hotspotID, elementID);
        }

        @Override
        public void onColourUpdated(ColourSensorController controller, int red, int green, int blue, int clear) {
            callback("onColourUpdated", controller, red, green, blue, clear);
        }

        @Override
        public void onDataUpdated(PiezoController controller, int value) {
            callback("onDataUpdated", controller, value);
        }

        @Override
        public void onProgressUpdate(FileController controller, int percent, int bytes, int totalBytes) {
            callback("onProgressUpdate", controller, percent, bytes, totalBytes);
        }

        @Override
        public void onTransferComplete(FileController controller) {
            callback("onTransferComplete", controller);
        }

        @Override
        public void onTransferFailed(FileController controller) {
            callback("onTransferFailed", controller);
        }

        @Override
        public void onDriveFormatComplete(FileController controller) {
            callback("onDriveFormatComplete", controller);
        }

        @Override
        public void onTagRead(RFIDController controller, String tagID, String readerID) {
            callback("onTagRead", controller, tagID, readerID);
        }

        @Override
        public void onTagRemoved(RFIDController controller, String tagID, String readerID) {
            callback("onTagRemoved", controller, tagID, readerID);
        }
    }
}
