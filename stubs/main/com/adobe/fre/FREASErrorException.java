package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREASErrorException (com.adobe.fre), which only the AIR runtime ships.
 */
public class FREASErrorException extends Exception {

    public FREASErrorException(String message) {
        super(message);
    }
}
