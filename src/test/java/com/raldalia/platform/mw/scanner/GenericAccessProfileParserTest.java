/*
 * Checks GenericAccessProfileParser on hand-built advertisement records. Each structure is written
 * as a length byte, a type byte and the data, where the length counts the type byte plus the data.
 * The first test mixes flags, names, service lists, service data and manufacturer data. The second
 * checks a record cut short and a null record.
 */
package com.raldalia.platform.mw.scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenericAccessProfileParserTest {

    private static final UUID DIALOG_SERVICE = UUID.fromString("0000AFB2-C919-E493-E74B-A26912E081FA");

    /**
     * The length is data.length + 1 because the type byte counts, so a structure of 3 data bytes
     * starts with 4.
     */
    private static void add(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void parseReadsNamesServiceListsAndManufacturerDataAndSkipsOtherTypes() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        add(record, 0x01, new byte[]{0x06});
        // A complete name (0x09) and a shortened one (0x08) are both present, and the complete one
        // is expected to win.
        add(record, 0x09, ascii("Complete"));
        add(record, 0x08, ascii("Short"));
        // 16-bit UUIDs are little-endian, so 0A 18 is 0x180A and B2 AF is 0xAFB2. Each is expanded
        // with the standard Bluetooth base UUID, as the expected set shows.
        add(record, 0x03, new byte[]{0x0A, 0x18, (byte) 0xB2, (byte) 0xAF});
        // Writing the low 64 bits and then the high 64 bits, each little-endian, reverses the 16
        // bytes of the UUID, the byte order a 128-bit list uses.
        add(record, 0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(DIALOG_SERVICE.getLeastSignificantBits()).putLong(DIALOG_SERVICE.getMostSignificantBits()).array());
        // This service data names 0x180A, which adds nothing new to the expected set.
        add(record, 0x16, new byte[]{0x0A, 0x18, 0x01});
        add(record, 0xFF, new byte[]{0x01, 0x00, 0x7F});

        ParsedAdvertisedData data = GenericAccessProfileParser.parse(record.toByteArray());

        assertEquals("Complete", data.getName());
        assertEquals(new HashSet<>(Arrays.asList(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"),
                UUID.fromString("0000AFB2-0000-1000-8000-00805F9B34FB"), DIALOG_SERVICE)), data.getServices());
        assertArrayEquals(new byte[]{0x01, 0x00, 0x7F}, data.getManufacturerData());

        ByteArrayOutputStream shortOnly = new ByteArrayOutputStream();
        add(shortOnly, 0x08, ascii("Short"));
        // With no complete name present the shortened one is used, and an incomplete 16-bit list
        // (0x02) is read too.
        add(shortOnly, 0x02, new byte[]{0x0F, 0x18});
        ParsedAdvertisedData shortData = GenericAccessProfileParser.parse(shortOnly.toByteArray());
        assertEquals("Short", shortData.getName());
        assertEquals(new HashSet<>(Arrays.asList(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"))), shortData.getServices());
    }

    @Test
    public void parseStopsAtATruncatedStructureAndGivesEmptyDataForANullRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        add(record, 0x09, ascii("RaldaliaToy"));
        add(record, 0xFF, new byte[]{0x01, 0x00, 0x00, 0x00, 0x10, (byte) 0x92, 0x00, 0x64});
        // Dropping the last byte leaves the manufacturer structure one byte shorter than its
        // length byte claims.
        byte[] truncated = Arrays.copyOf(record.toByteArray(), record.size() - 1);

        ParsedAdvertisedData data = GenericAccessProfileParser.parse(truncated);
        assertEquals("RaldaliaToy", data.getName());
        // The name before the cut survives, while the cut structure yields no manufacturer data.
        assertNull(data.getManufacturerData());

        // A null record gives empty results, not an exception.
        ParsedAdvertisedData empty = GenericAccessProfileParser.parse(null);
        assertNull(empty.getName());
        assertTrue(empty.getServices().isEmpty());
        assertNull(empty.getManufacturerData());
    }
}
