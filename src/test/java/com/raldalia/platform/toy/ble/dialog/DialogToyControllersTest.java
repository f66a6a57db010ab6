package com.raldalia.platform.toy.ble.dialog;

import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.BLEToyNativeBridge;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.ColourSensorController;
import com.raldalia.platform.toy.controller.FileController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.RFIDController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toy controllers of a Dialog toy, connected through the scanner and a BLEToyNativeBridge as
 * Java callers do, with the toy stand-in as the device; and the pin, configuration-record and
 * digital-out rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogToyControllersTest {

    /**
     * The alias the bridge gives the first toy it connects, used as the toy argument of every
     * output call.
     */
    private static final String TOY = "RaldaliaToy 0";
    private static final String CONNECTED = "connected " + TOY;

    /**
     * Component ids follow the controllers' order: btn 0, tilt 1, knock 2, leds 3 (single-letter
     * aliases, which a HashMap keeps in the order a..i), voice 4, storage 5, readers left 6 and
     * right 7, eye 8.
     */
    private static final String CONFIG = "{\"version\": \"2.0\", \"toyTypeId\": 200, \"controllers\": ["
            + "{\"type\": \"button\", \"alias\": \"btn\", \"pin\": \"0.5\"},"
            + "{\"type\": \"accelerometer\", \"alias\": \"tilt\", \"chip\": \"MMA8653FC\", \"pins\": {\"sda\": \"1.2\"}},"
            + "{\"type\": \"piezo\", \"alias\": \"knock\", \"pin\": \"0.6\"},"
            + "{\"type\": \"led\", \"alias\": \"leds\", \"leds\": {\"a\": \"1.0\", \"b\": \"1.1\", \"c\": \"1.2\","
            + " \"d\": \"1.3\", \"e\": \"1.4\", \"f\": \"1.5\", \"g\": \"1.6\", \"h\": \"1.7\", \"i\": \"3.0\"}},"
            + "{\"type\": \"preloadedsound\", \"alias\": \"voice\", \"sounds\": {\"hello\": \"2.0\"}},"
            + "{\"type\": \"file\", \"alias\": \"storage\"},"
            + "{\"type\": \"rfid\", \"alias\": \"reader\", \"chip\": \"PN532\", \"protocol\": \"ISO_14333A\", \"readers\": {"
            + "\"left\": {\"pins\": {\"sda\": \"0.1\"}}, \"right\": {\"pins\": {\"sda\": \"0.3\"}}}},"
            + "{\"type\": \"coloursensor\", \"alias\": \"eye\", \"chip\": \"TCS3472\", \"pins\": {\"sda\": \"2.1\", \"scl\": \"2.2\"},"
            + " \"gain\": \"16\", \"exposure\": \"24ms\"}]}";

    private TestSupport mHost;
    private RecordingBridge mBridge;

    @Before
    public void setUp() {
        mHost = new TestSupport();
        mBridge = new RecordingBridge();
        mBridge.setContext(RuntimeEnvironment.getApplication());
        // connectToy is issued before the toy advertises, and the bridge connects it as soon as
        // the matching type-200 toy appears.
        mBridge.connectToy(CONFIG);
        mHost.toy("dialog", 200, 777);
        assertEquals(Collections.singletonList(CONNECTED), mBridge.calls);
    }

    /**
     * The "connected" entry from setUp is never cleared here, so it is always expected first.
     */
    private void assertCalls(String... calls) {
        List<String> expected = new ArrayList<>();
        expected.add(CONNECTED);
        expected.addAll(Arrays.asList(calls));
        assertEquals(expected, mBridge.calls);
    }

    private List<byte[]> digitalOuts() {
        return mHost.toys.getDialogToy().getDigitalOuts();
    }

    private Map<String, byte[]> files() {
        return mHost.toys.getDialogToy().getFiles();
    }

    private void setLed(String led, double level) {
        assertEquals(0, mBridge.setLedsState(Collections.singletonMap(led, level), TOY, "leds"));
        TestSupport.idle();
    }

    /**
     * Lets values such as 0xFE be written as ints and stored as their byte, here -2.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void buttonPressAndReleaseReachTheListener() {
        // The input state the toy sends when configured is a button's dropped first update.
        mHost.toy("button", 0, 1);
        mHost.toy("button", 0, 0);
        assertCalls("down btn", "up btn");
    }

    @Test
    public void accelerometerUpdateReachesTheListener() {
        // Component 1 is tilt; the timestamp is not recorded, so only x, y and z are compared.
        mHost.toy("accel", 1, 0.5, -1.0, 0.25);
        assertCalls("update tilt 0.5,-1.0,0.25");
    }

    @Test
    public void piezoValueReachesTheListener() {
        // Component 2 is the piezo "knock", whose analog reading passes through unchanged.
        mHost.toy("analog", 2, 512);
        assertCalls("data knock 512");
    }

    @Test
    public void settingAnLedSendsItsActiveLowBit() {
        setLed("a", 1.0);
        assertEquals(1, digitalOuts().size());
        // The LEDs are active low, and the nine bits go low byte first: all off is 0x1FF (FF 01),
        // and turning "a" on clears bit 0, giving FE 01.
        assertArrayEquals(bytes(3, 0, 0xFE, 0x01), digitalOuts().get(0));
    }

    @Test
    public void playSoundSendsPlayThenStopASecondLater() {
        assertEquals(0, mBridge.playSound(TOY, "voice", "hello"));
        // The main looper is driven by hand so the delay before stop can be measured to the
        // millisecond.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, digitalOuts().size());
        // Component 4, the empty byte, then 0: the sound pin is driven low to play.
        assertArrayEquals(bytes(4, 0, 0), digitalOuts().get(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        // At 999 ms no stop has been sent yet.
        assertEquals(1, digitalOuts().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, digitalOuts().size());
        // At exactly 1000 ms the pin is driven high again.
        assertArrayEquals(bytes(4, 0, 1), digitalOuts().get(1));
    }

    @Test
    public void sendFileReportsCompletionOnceAndTheToyHoldsTheFile() {
        assertEquals(0, mBridge.sendFile(TOY, "storage", "song.txt", FileController.Drive.VS1000, "la la la".getBytes()));
        TestSupport.idle();
        assertArrayEquals("la la la".getBytes(), files().get("3/song.txt"));
        // Only completion is recorded, so this transfer reports no progress callback and completes
        // once.
        assertCalls("complete storage");
    }

    @Test
    public void formatDriveReportsCompletionAndEmptiesTheDrive() {
        mBridge.sendFile(TOY, "storage", "song.txt", FileController.Drive.VS1000, "la la la".getBytes());
        TestSupport.idle();
        mBridge.calls.clear();
        assertEquals(0, mBridge.formatDrive(TOY, "storage", FileController.Drive.VS1000));
        TestSupport.idle();
        assertEquals(Collections.singletonList("formatted storage"), mBridge.calls);
        // Formatting removes the sent file, but the configuration file at "4/cnfg.bin" stays.
        assertEquals(Collections.singleton("4/cnfg.bin"), files().keySet());
    }

    @Test
    public void aDriveOtherThanVs1000IsRefused() {
        try {
            // FLASH is rejected synchronously with RaldaliaToyException, before anything is sent.
            mBridge.sendFile(TOY, "storage", "x.txt", FileController.Drive.FLASH, new byte[]{1});
            fail();
        } catch (RaldaliaToyException expected) {
        }
        try {
            mBridge.formatDrive(TOY, "storage", FileController.Drive.FLASH);
            fail();
        } catch (RaldaliaToyException expected) {
        }
        TestSupport.idle();
        // Neither refused call changed the toy's files or produced a callback.
        assertEquals(Collections.singleton("4/cnfg.bin"), files().keySet());
        assertCalls();
    }

    @Test
    public void rfidTagsAreReadAndRemovedPerReader() {
        mHost.toy("rfid", 6, 5, 9);
        // Reader left (component 6) now holds only tag 9, so 5 is removed and 9 is not read again.
        mHost.toy("rfid", 6, 9);
        // Component 7 is the right reader, which tracks its own tags, so tag 5 is read there
        // afresh.
        mHost.toy("rfid", 7, 5);
        assertCalls("read reader 5 left", "read reader 9 left", "removed reader 5 left", "read reader 5 right");
    }

    @Test
    public void colourReadingReachesTheListener() {
        // Component 8 is the colour sensor, whose four channels pass through in the order red,
        // green, blue, clear.
        mHost.toy("colour", 8, 100, 200, 300, 400);
        assertCalls("colour eye 100,200,300,400");
    }

    @Test
    public void digitalOutPacksAliasIAtBitIAfterComponentIdAndEmptyByteKeepingEarlierValues() {
        setLed("b", 1.0);
        setLed("i", 1.0);
        setLed("b", 0.0);
        assertEquals(3, digitalOuts().size());
        // 0x1FF with bit 1 cleared (b on) is 0x1FD, written FD 01.
        assertArrayEquals(bytes(3, 0, 0xFD, 0x01), digitalOuts().get(0));
        // Turning i on clears bit 8 while keeping b's cleared bit: 0x0FD, written FD 00.
        assertArrayEquals(bytes(3, 0, 0xFD, 0x00), digitalOuts().get(1));
        // Turning b off sets bit 1 again and keeps i on: 0x0FF, written FF 00.
        assertArrayEquals(bytes(3, 0, 0xFF, 0x00), digitalOuts().get(2));
    }

    @Test
    public void configurationFileFramesEachRecordAndCarriesTheColourSensor() {
        // Each record: data length (without the 2-byte header), component id, type, data.
        byte[] file = files().get("4/cnfg.bin");
        List<byte[]> records = new ArrayList<>();
        byte[] colour = null;
        int at = 0;
        while (at < file.length) {
            // Keeps id, type and data. With a length byte L, the record spans L + 3 bytes in the
            // file; for example, the colour record has L = 14 and takes 17 bytes.
            records.add(Arrays.copyOfRange(file, at + 1, at + 3 + file[at]));
            at += file[at] + 3;
            // Keeps the record whose component id is 8, the colour sensor's.
            colour = records.get(records.size() - 1)[0] == 8 ? records.get(records.size() - 1) : colour;
        }
        // The file ends exactly at a record boundary, with no trailing bytes.
        assertEquals(file.length, at);
        // btn, tilt, knock, 9 leds, voice, 2 readers, eye; the file controller has no record
        assertEquals(16, records.size());
        // COLOR_SENSOR: pin sda 2.1, pin scl 2.2, chip TCS3472, gain 16x, exposure 24 ms
        assertArrayEquals(bytes(8, 3, 0, 11, 2, 1, 0, 10, 2, 2, 1, 1, 2, 3, 3, 2), colour);
    }

    @Test
    public void configurationBuilderRecordsCarryIdTypeAndPayload() {
        // Each add call appends records carrying the given component id.
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.addDigitalIn(0, new DialogPinConfig("0.5", "input"), ConfigurationBuilder.DigitalInResistor.PULLUP);
        builder.addAnalogIn(2, new DialogPinConfig("0.6", "analog"));
        Map<String, DialogPinConfig> outs = new LinkedHashMap<>();
        outs.put("red", new DialogPinConfig("1.0", "output"));
        outs.put("green", new DialogPinConfig("1.1", "output"));
        // One record per pin, in the LinkedHashMap's order (red, then green), each ending in the
        // default value 1 given here.
        builder.addDigitalOut(3, outs, 1);
        builder.addAccelerometer(1, Collections.singletonList(new DialogPinConfig("1.2", "sda")),
                DialogBLEAccelerometerController.Chip.MMA8653FC);
        builder.addRFIDReader(6, Collections.singletonList(new DialogPinConfig("0.1", "scl")),
                DialogBLERFIDController.Protocol.ISO15693A, DialogBLERFIDController.Chip.SIC9XXX);

        List<DialogConfiguration> records = builder.getConfigurations();
        // Five add calls give six records because the two digital outs get one record each.
        assertEquals(6, records.size());
        assertArrayEquals(bytes(0, 1, 0, 0, 5, 1), records.get(0).configurationData());
        // ANALOG_IN: the "analog" pin is an ADC pin
        assertArrayEquals(bytes(2, 2, 4, 0, 6), records.get(1).configurationData());
        assertArrayEquals(bytes(3, 0, 0, 1, 0, 1), records.get(2).configurationData());
        assertArrayEquals(bytes(3, 0, 0, 1, 1, 1), records.get(3).configurationData());
        assertArrayEquals(bytes(1, 4, 0, 11, 1, 2, 1, 1), records.get(4).configurationData());
        // RFID: pin, then chip, then protocol
        assertArrayEquals(bytes(6, 5, 0, 10, 0, 1, 1, 2, 2, 1), records.get(5).configurationData());

        // Lists only digital-in components; the analog-in component 2 is not included.
        assertEquals(Collections.singletonList(0), builder.getConfiguredDigitalInComponentIds());
        Map<String, Integer> defaults = new HashMap<>();
        defaults.put("red", 1);
        defaults.put("green", 1);
        // Maps each digital-out component id to each alias's default value.
        assertEquals(Collections.singletonMap(3, defaults), builder.getConfiguredDigitalOuts());
    }

    @Test
    public void pinConfigReadsPortDotPinAndRefusesOtherShapesAndUnknownTypes() {
        DialogPinConfig pin = new DialogPinConfig("1.5", "sda");
        assertEquals(1, pin.getPort());
        assertEquals(5, pin.getPin());
        assertEquals(DialogPinConfig.PinConfigType.SDA, pin.getType());
        // Refused shapes: no dot, three parts, and a type name ("adc") that is not recognised even
        // though "analog" is.
        String[][] refused = {{"15", "input"}, {"1.5.2", "input"}, {"1.5", "adc"}};
        for (String[] config : refused) {
            try {
                new DialogPinConfig(config[0], config[1]);
                fail(Arrays.toString(config));
            } catch (RaldaliaToyException expected) {
            }
        }
    }

    /**
     * Records each callback as "what controller values".
     */
    static class RecordingBridge extends BLEToyNativeBridge {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy toy) {
            calls.add("connected " + toy.getAlias());
        }

        @Override
        public void onToyInfoFound(RaldaliaBLEToyScanner sender, ToyInfo toyInfo) {
        }

        @Override
        public void onToyDisconnected(RaldaliaToy toy) {
            calls.add("disconnected " + toy.getAlias());
        }

        @Override
        public void onButtonControllerDown(ButtonController controller) {
            calls.add("down " + controller.getAlias());
        }

        @Override
        public void onButtonControllerUp(ButtonController controller) {
            calls.add("up " + controller.getAlias());
        }

        @Override
        public void onUpdate(AccelerometerController controller, double x, double y, double z, int timestamp) {
            calls.add("update " + controller.getAlias() + " " + x + "," + y + "," + z);
        }

        @Override
        public void onDataUpdated(PiezoController controller, int value) {
            calls.add("data " + controller.getAlias() + " " + value);
        }

        @Override
        public void onColourUpdated(ColourSensorController controller, int red, int green, int blue, int clear) {
            calls.add("colour " + controller.getAlias() + " " + red + "," + green + "," + blue + "," + clear);
        }

        @Override
        public void onProgressUpdate(FileController controller, int percent, int bytes, int totalBytes) {
            calls.add("progress " + controller.getAlias() + " " + percent + "," + bytes + "," + totalBytes);
        }

        @Override
        public void onTransferComplete(FileController controller) {
            calls.add("complete " + controller.getAlias());
        }

        @Override
        public void onTransferFailed(FileController controller) {
            calls.add("failed " + controller.getAlias());
        }

        @Override
        public void onDriveFormatComplete(FileController controller) {
            calls.add("formatted " + controller.getAlias());
        }

        @Override
        public void onTagRead(RFIDController controller, String tag, String reader) {
            calls.add("read " + controller.getAlias() + " " + tag + " " + reader);
        }

        @Override
        public void onTagRemoved(RFIDController controller, String tag, String reader) {
            calls.add("removed " + controller.getAlias() + " " + tag + " " + reader);
        }
    }
}
