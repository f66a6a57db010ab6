package com.raldalia.platform.mw.scanner;

import java.util.Set;
import java.util.UUID;

/**
 * The fields of an advertisement that the middleware factories look at.
 */
public class ParsedAdvertisedData {

    private final String mName;
    private final Set<UUID> mServices;
    private final byte[] mManufacturerData;

    ParsedAdvertisedData(String name, Set<UUID> services, byte[] manufacturerData) {
        mName = name;
        mServices = services;
        mManufacturerData = manufacturerData;
    }

    /**
     * @return the local name, or null when none was advertised
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the advertised service UUIDs, empty when there are none
     */
    public Set<UUID> getServices() {
        return mServices;
    }

    /**
     * @return the manufacturer-specific data after the type byte, or null when none was advertised
     */
    public byte[] getManufacturerData() {
        return mManufacturerData;
    }
}
