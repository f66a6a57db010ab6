/*
 * Exposes the native toy functions to AIR, mapping each name the AIR side calls to the function
 * object that handles it.
 */
package com.raldalia.platform.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.raldalia.platform.ane.functions.BLEToyDisconnect;
import com.raldalia.platform.ane.functions.BLEToyGetConfiguredControllers;
import com.raldalia.platform.ane.functions.BLEToyGetSerialNumber;
import com.raldalia.platform.ane.functions.BLEToyScannerConnectToy;
import com.raldalia.platform.ane.functions.BLEToyScannerStop;
import com.raldalia.platform.ane.functions.BLEToySetLEDsState;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext{

        public ExtensionContext() {

        }

        @Override
        public void dispose() {

        }

        @Override
        public Map<String, FREFunction> getFunctions() {
            // Passes the Android application context to the shared bridge before any function can
            // run, because the runtime requests this map while setting up the context; it runs
            // again on every call.
            BLEToyAIRNativeBridge.getAirNativeBridge().setContext(getActivity().getApplicationContext());
            // Builds a fresh map with new function objects on each call; the keys must match the
            // names used on the AIR side.
            Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
            functions.put("_RaldaliaBLEToyScannerConnectToy" ,new BLEToyScannerConnectToy());
            functions.put("_RaldaliaBLEToyScannerStop"  ,new BLEToyScannerStop());
            functions.put("_RaldaliaBLEToyGetSerialNumber"  ,new BLEToyGetSerialNumber());
            functions.put("_RaldaliaBLEToyDisconnect" ,new BLEToyDisconnect());
            functions.put("_RaldaliaBLEToyGetConfiguredControllers" ,new BLEToyGetConfiguredControllers());
            functions.put("_RaldaliaBLEToySetLEDsState" ,new BLEToySetLEDsState());
            return functions;
        }
    }
