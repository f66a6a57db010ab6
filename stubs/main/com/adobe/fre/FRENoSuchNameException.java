package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FRENoSuchNameException (com.adobe.fre), which only the AIR runtime ships.
 */
public class FRENoSuchNameException extends Exception {

    public FRENoSuchNameException(String message) {
        super(message);
    }
}
