package com.raldalia.platform.toy;

/**
 * Unchecked, so invalid configurations and unknown controllers surface to the caller without
 * forcing every call site to catch.
 */
public class RaldaliaToyException extends RuntimeException {

    public RaldaliaToyException(String message) {
        super(message);
    }
}
