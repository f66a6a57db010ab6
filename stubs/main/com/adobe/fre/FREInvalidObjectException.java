package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREInvalidObjectException (com.adobe.fre), which only the AIR runtime ships.
 */
public class FREInvalidObjectException extends Exception {

    public FREInvalidObjectException(String message) {
        super(message);
    }
}
