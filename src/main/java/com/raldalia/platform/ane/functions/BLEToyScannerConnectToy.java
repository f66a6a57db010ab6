/*
 * Exposes toy connection to AIR: passes the configuration text to the shared AIR bridge and
 * returns its int status at once.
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
 * Takes the toy configuration JSON. The connected toy arrives later as a
 * _RaldaliaBLEToyScannerToyConnected event.
 */
public class BLEToyScannerConnectToy implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // Stays null when an FRE exception occurs, which is printed, so AIR gets null instead of a
        // status.
        FREObject returnStatus = null;
        try {
            String configuration = freObjects[0].getAsString();
            // The status only reports the request; the connection itself is reported later by
            // event.
            int status = BLEToyAIRNativeBridge.getAirNativeBridge().connectToy(configuration);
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
