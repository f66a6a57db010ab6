package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREWrongThreadException (com.adobe.fre), which only the AIR runtime ships.
 */
public class FREWrongThreadException extends Exception {

    public FREWrongThreadException(String message) {
        super(message);
    }
}
