package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.ConfigurationUtil;

import java.util.Map;

/**
 * Base of every toy controller. Alias and type are read from the controller's configuration entry.
 */
public abstract class ToyController {

    private static final String CONFIGURATION_ALIAS = "alias";
    private static final String CONFIGURATION_TYPE = "type";

    private Map<String, Object> mConfiguration;
    private RaldaliaToy mToy;

    protected ToyController(Map<String, Object> configuration, RaldaliaToy toy) {
        mConfiguration = configuration;
        mToy = toy;
    }

    /**
     * The configuration's "alias", or null when it is missing or not a string.
     */
    public String getAlias() {
        return ConfigurationUtil.getString(mConfiguration, CONFIGURATION_ALIAS);
    }

    /**
     * The configuration's "type", for example "button", or null when it is missing or not a string.
     */
    public String getControllerType() {
        return ConfigurationUtil.getString(mConfiguration, CONFIGURATION_TYPE);
    }

    public RaldaliaToy getToy() {
        return mToy;
    }
}
