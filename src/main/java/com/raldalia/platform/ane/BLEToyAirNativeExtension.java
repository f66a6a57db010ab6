/*
 * Serves as the AIR extension entry point: each new context is created and handed to the shared
 * bridge so toy events go to it, and disposal disconnects every toy before removing them from the
 * bridge.
 */
package com.raldalia.platform.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class BLEToyAirNativeExtension implements FREExtension{


        @Override
        public void initialize() {

        }

        @Override
        public FREContext createContext(String contextType) {
            FREContext AIRContext = new ExtensionContext();
            BLEToyAIRNativeBridge.getAirNativeBridge().setFREContext(AIRContext);
            return AIRContext;
        }

        @Override
        public void dispose() {
            BLEToyAIRNativeBridge.getAirNativeBridge().disconnectAllToys();
            BLEToyAIRNativeBridge.getAirNativeBridge().removeAllToys();
        }
    }
