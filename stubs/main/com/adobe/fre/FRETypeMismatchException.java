package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FRETypeMismatchException (com.adobe.fre), which only the AIR runtime ships.
 */
public class FRETypeMismatchException extends Exception {

    public FRETypeMismatchException(String message) {
        super(message);
    }
}
