/*
 * Sets LED brightness on one LED controller of a toy from three AIR arguments: the toy alias, the
 * controller alias and a flat array of pairs. The pairs are collected into a map and passed to the
 * shared bridge, whose int status is returned.
 */
package com.raldalia.platform.ane.functions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.raldalia.platform.ane.BLEToyAIRNativeBridge;

import java.util.HashMap;
import java.util.Map;

public class BLEToySetLEDsState implements FREFunction {


    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        FREObject returnStatus = null;
        try {
            String toyAlias = freObjects[0].getAsString();
            String ledControllerAlias = freObjects[1].getAsString();
            // Keys are LED aliases, and a repeated alias keeps the last brightness; for example,
            // [red, 0.5, blue, 1] gives red=0.5 and blue=1.0.
            Map<String, Double> newLedsState = new HashMap<String, Double>();
            FREArray airArray = (FREArray) freObjects[2];
            // The array holds alternating LED alias / brightness pairs
            for(int i = 0; i < airArray.getLength(); i+=2) {
                FREObject ledAlias = airArray.getObjectAt(i);
                FREObject ledBrightness = airArray.getObjectAt(i+1);
                newLedsState.put(ledAlias.getAsString(), ledBrightness.getAsDouble());
            }
            // Reached only after every pair is read; any FRE failure skips this call, and the
            // method returns null.
            int status = BLEToyAIRNativeBridge.getAirNativeBridge().setLedsState(
                    newLedsState, toyAlias, ledControllerAlias);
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
