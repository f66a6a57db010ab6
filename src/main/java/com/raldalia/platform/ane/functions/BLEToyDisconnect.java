/*
 * Exposes toy disconnection to AIR: reads the alias and forwards it to the shared AIR bridge.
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
 * Takes the toy alias. Returns 0 when the toy was found and disconnects, 1 for an unknown alias.
 */
public class BLEToyDisconnect implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // Stays null when reading the argument or building the result fails with an FRE exception,
        // which is printed, so AIR then receives null rather than a status.
        FREObject returnStatus = null;
        try {
            String toyAlias = freObjects[0].getAsString();
            // The int status from the bridge is returned unchanged.
            int status = BLEToyAIRNativeBridge.getAirNativeBridge().disconnect(toyAlias);
            returnStatus = FREObject.newObject(status);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
        }
        return returnStatus;
    }
}
