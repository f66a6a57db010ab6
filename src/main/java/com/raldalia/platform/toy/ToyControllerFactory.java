package com.raldalia.platform.toy;

import com.raldalia.platform.toy.controller.ToyController;

import java.util.Map;

/**
 * Called once per entry of the configuration's controllers list, only while a RaldaliaToy is being
 * constructed. The returned controller's alias becomes its key.
 */
public interface ToyControllerFactory {

    ToyController makeToyController(Map<String, Object> toyConfig, RaldaliaToy raldaliaToy);

}
