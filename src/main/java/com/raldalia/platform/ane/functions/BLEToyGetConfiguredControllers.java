/*
 * Answers an AIR request for the controllers configured on one toy. The toy alias from the first
 * argument is passed to the shared bridge. Each returned controller becomes a plain AIR Object
 * with alias and type properties, placed in an AIR array in list order. FRE failures are logged
 * and not rethrown.
 */
package com.raldalia.platform.ane.functions;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.raldalia.platform.ane.BLEToyAIRNativeBridge;
import com.raldalia.platform.toy.controller.ToyController;

import java.util.List;

public class BLEToyGetConfiguredControllers implements FREFunction{

    private static final String TAG = BLEToyGetConfiguredControllers.class.getSimpleName();

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // Stays null if a failure occurs before the array is created, so the caller then gets null
        // instead of an array.
        FREArray returnArray = null;
        try {
            String toyAlias = freObjects[0].getAsString();
            List<ToyController> configuredToyControllers = BLEToyAIRNativeBridge.getAirNativeBridge()
                    .getConfiguredControllers(toyAlias);
            // Sized to the list up front; an empty list yields an empty array.
            returnArray = FREArray.newArray(configuredToyControllers.size());
            for(int i = 0; i < configuredToyControllers.size(); i++) {
                ToyController toyController = configuredToyControllers.get(i);
                // A bare ActionScript Object built with no constructor arguments and filled in
                // below.
                FREObject controllerObject = FREObject.newObject("Object", null);
                FREObject controllerAlias = FREObject.newObject(toyController.getAlias());
                FREObject controllerType = FREObject.newObject(toyController.getControllerType());
                controllerObject.setProperty("alias", controllerAlias);
                controllerObject.setProperty("type", controllerType);
                returnArray.setObjectAt(i, controllerObject);
            }
        } catch (FREWrongThreadException e) {
            Log.d(TAG, e.getMessage());
        } catch (FREInvalidObjectException e) {
            Log.d(TAG, e.getMessage());
        } catch (FRETypeMismatchException e) {
            Log.d(TAG, e.getMessage());
        } catch (FREASErrorException e) {
            Log.d(TAG, e.getMessage());
        } catch (FRENoSuchNameException e) {
            Log.d(TAG, e.getMessage());
        } catch (FREReadOnlyException e) {
            Log.d(TAG, e.getMessage());
        }
        // If a failure happens inside the loop, the partly filled array is returned with the
        // remaining slots unset.
        return returnArray;
    }
}
