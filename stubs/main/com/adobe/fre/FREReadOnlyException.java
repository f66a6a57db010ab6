package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREReadOnlyException (com.adobe.fre), which only the AIR runtime ships.
 */
public class FREReadOnlyException extends Exception {

    public FREReadOnlyException(String message) {
        super(message);
    }
}
