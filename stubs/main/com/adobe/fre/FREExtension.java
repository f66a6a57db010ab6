package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREExtension (com.adobe.fre): the class that the runtime loads
 * for a native extension, initializes, asks for a context and disposes.
 */
public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
