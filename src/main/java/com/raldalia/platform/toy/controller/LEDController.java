package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.Map;

public abstract class LEDController extends ToyController {

    protected LEDController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    /**
     * @param ledState LED alias to level, where 1.0 is on and 0.0 is off
     */
    public abstract void setLedState(Map<String, Double> ledState);
}
