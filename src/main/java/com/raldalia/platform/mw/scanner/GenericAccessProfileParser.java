package com.raldalia.platform.mw.scanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Parses a raw advertisement into its AD structures. Each structure is [length][type][length - 1
 * data bytes]. A length of 0, or a structure running past the end of the record, ends the
 * parsing. Types other than names, service UUID lists and manufacturer-specific data are skipped.
 */
public class GenericAccessProfileParser {

    private static final int TYPE_INCOMPLETE_16_BIT_SERVICES = 0x02;
    private static final int TYPE_COMPLETE_16_BIT_SERVICES = 0x03;
    private static final int TYPE_INCOMPLETE_128_BIT_SERVICES = 0x06;
    private static final int TYPE_COMPLETE_128_BIT_SERVICES = 0x07;
    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Most significant half of the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB. A
     * 16-bit UUID goes into bits 32 to 47.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * A null record gives empty data. The complete local name is preferred over the short one.
     */
    public static ParsedAdvertisedData parse(byte[] scanRecord) {
        String shortName = null;
        String completeName = null;
        Set<UUID> services = new HashSet<>();
        byte[] manufacturerData = null;

        if (scanRecord != null) {
            int index = 0;
            while (index < scanRecord.length) {
                int length = scanRecord[index] & 0xFF;
                if (length == 0 || index + 1 + length > scanRecord.length) {
                    break;
                }
                int type = scanRecord[index + 1] & 0xFF;
                byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);

                switch (type) {
                    case TYPE_SHORT_LOCAL_NAME:
                        shortName = new String(data, StandardCharsets.UTF_8);
                        break;
                    case TYPE_COMPLETE_LOCAL_NAME:
                        completeName = new String(data, StandardCharsets.UTF_8);
                        break;
                    case TYPE_INCOMPLETE_16_BIT_SERVICES:
                    case TYPE_COMPLETE_16_BIT_SERVICES:
                        parse16BitServices(data, services);
                        break;
                    case TYPE_INCOMPLETE_128_BIT_SERVICES:
                    case TYPE_COMPLETE_128_BIT_SERVICES:
                        parse128BitServices(data, services);
                        break;
                    case TYPE_MANUFACTURER_SPECIFIC_DATA:
                        manufacturerData = data;
                        break;
                    default:
                        break;
                }
                index += length + 1;
            }
        }

        String name = (completeName != null) ? completeName : shortName;
        return new ParsedAdvertisedData(name, Collections.unmodifiableSet(services), manufacturerData);
    }

    /**
     * Each UUID is 2 bytes little-endian, expanded on the Bluetooth base UUID.
     */
    private static void parse16BitServices(byte[] data, Set<UUID> services) {
        for (int i = 0; i + 2 <= data.length; i += 2) {
            long shortUuid = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
            services.add(new UUID(BASE_UUID_MSB | (shortUuid << 32), BASE_UUID_LSB));
        }
    }

    /**
     * Each UUID is 16 bytes little-endian, so the least significant half comes first.
     */
    private static void parse128BitServices(byte[] data, Set<UUID> services) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 16) {
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            services.add(new UUID(msb, lsb));
        }
    }
}
