/*
 * Stops the shared bridge's scan and returns its int status to AIR, or null when the result object
 * cannot be created on the calling thread.
 */
package com.raldalia.platform.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.raldalia.platform.ane.BLEToyAIRNativeBridge;

public class BLEToyScannerStop implements FREFunction{

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        FREObject returnStatus = null;
        try {


            // The status value is passed through unchanged.
            int status = BLEToyAIRNativeBridge.getAirNativeBridge().stopScan();
            returnStatus = FREObject.newObject(status);

        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return returnStatus;
    }
}
