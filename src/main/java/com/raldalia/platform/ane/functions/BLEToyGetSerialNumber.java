/*
 * Exposes the toy's serial number to AIR by asking the shared AIR bridge for the secure serial of
 * the given alias.
 */
package com.raldalia.platform.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.raldalia.platform.ane.BLEToyAIRNativeBridge;

/**
 * Takes the toy alias and returns the toy's serial number as a string.
 */
public class BLEToyGetSerialNumber implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // Stays null when an FRE exception is thrown reading the alias or wrapping the result; the
        // exception is only printed.
        FREObject serialNumber = null;
        try {
            String toyAlias = freObjects[0].getAsString();
            // The bridge's string is wrapped as an AIR String.
            serialNumber = FREObject.newObject(BLEToyAIRNativeBridge.getAirNativeBridge().getSecureSerialNumber(toyAlias));
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
        }
        return serialNumber;
    }
}
