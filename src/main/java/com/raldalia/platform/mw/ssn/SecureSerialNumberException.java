package com.raldalia.platform.mw.ssn;

/**
 * Raised when the secure serial number cannot be checked.
 */
public class SecureSerialNumberException extends Exception {

    public SecureSerialNumberException(String message) {
        super(message);
    }

    public SecureSerialNumberException(String message, Throwable cause) {
        super(message, cause);
    }
}
