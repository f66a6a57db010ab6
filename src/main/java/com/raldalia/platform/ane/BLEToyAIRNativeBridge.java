/*
 * Turns toy scanner and controller callbacks into asynchronous status events for the AIR runtime.
 * Every event carries a code and a comma-separated string that starts with the toy alias.
 * Controller events then add the controller alias, followed by the reading. One shared instance is
 * created lazily and holds the FREContext that events are sent through, so setFREContext must run
 * before any callback fires.
 */
package com.raldalia.platform.ane;

import com.adobe.fre.FREContext;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.BLEToyNativeBridge;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;
import com.raldalia.platform.toy.controller.ButtonController;
import com.raldalia.platform.toy.controller.HotspotController;
import com.raldalia.platform.toy.controller.PiezoController;
import com.raldalia.platform.toy.controller.ToyController;
import com.raldalia.platform.toy.controller.accelerometer.AccelerometerController;

import java.util.Locale;

public class BLEToyAIRNativeBridge extends BLEToyNativeBridge{

    /**
     * Lazily created shared instance; getAirNativeBridge returns this same object on every call
     * after the first.
     */
    private static BLEToyAIRNativeBridge mSharedController;
    /**
     * Target of every dispatched event; replaced each time a new context is set.
     */
    private FREContext mContext;

    public static BLEToyAIRNativeBridge getAirNativeBridge(){
        if(mSharedController == null){
            mSharedController = new BLEToyAIRNativeBridge();
        }
        return mSharedController;
    }

    public void setFREContext(FREContext mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onToyConnected(RaldaliaBLEToyScanner scanner, RaldaliaToy toy) {
        dispatchEventToFlash("_RaldaliaBLEToyScannerToyConnected", toy , null);
    }

    @Override
    public void onToyInfoFound(RaldaliaBLEToyScanner scanner, ToyInfo toyInfo) {

    }

    /**
     * Prefixes the controller alias to the reading and hands off to dispatchEventToFlash, which
     * then prefixes the owning toy's alias; a null string sends only the aliases.
     */
    public void dispatchEventToFlashForToyController(ToyController toyController, String commaSepartedString) {
        String data = (commaSepartedString == null ?
                    toyController.getAlias() : String.format(Locale.ENGLISH, "%s,%s", toyController.getAlias(), commaSepartedString));
        dispatchEventToFlash("_RaldaliaBLEToyControllerEvent", toyController.getToy(), data);
    }

    public void dispatchEventToFlash(String code ,RaldaliaToy toy, String commaSepartedString) {
        String data = (commaSepartedString == null ?
                toy.getAlias() : String.format(Locale.ENGLISH, "%s,%s", toy.getAlias(), commaSepartedString));
        // The async dispatch returns at once, and the runtime later delivers a status event with
        // this code and data.
        mContext.dispatchStatusEventAsync(code, data);
    }

    @Override
    public void onUpdate(AccelerometerController accelerometerController, double x, double y, double z, int timeStamp) {
        // Locale.ENGLISH keeps the dot as the decimal separator, so commas only split fields; for
        // toy T1, controller acc, x=1.5, y=0, z=-1 and timeStamp=42 the event data is
        // T1,acc,1.500000,0.000000,-1.000000,42.
        String data = String.format(Locale.ENGLISH, "%f,%f,%f,%d", x, y, z, timeStamp);
        dispatchEventToFlashForToyController(accelerometerController, data);
    }

    @Override
    public void onButtonControllerUp(ButtonController buttonController) {
        // A button release is sent as 1 and a press as 0.
        String data = String.valueOf(1);
        dispatchEventToFlashForToyController(buttonController, data);
    }

    @Override
    public void onButtonControllerDown(ButtonController buttonController) {
        String data = String.valueOf(0);
        dispatchEventToFlashForToyController(buttonController, data);
    }

    @Override
    public void onElementAttached(HotspotController hotspotController, String hotspot, String element) {
        String data = String.format(Locale.ENGLISH, "%s,%s,%d", hotspot, element, 1);
        dispatchEventToFlashForToyController(hotspotController, data);
    }

    @Override
    public void onElementDetached(HotspotController hotspotController, String hotspot, String element) {
        String data = String.format(Locale.ENGLISH, "%s,%s,%d", hotspot, element, 0);
        dispatchEventToFlashForToyController(hotspotController, data);
    }

    @Override
    public void onDataUpdated(PiezoController controller, int value) {
        String data = String.valueOf(value) ;
        dispatchEventToFlashForToyController(controller, data);
    }

    @Override
    public void onToyDisconnected(RaldaliaToy toy) {
        dispatchEventToFlash("_RaldaliaBLEToyDisconnected",toy, null);
    }
}
