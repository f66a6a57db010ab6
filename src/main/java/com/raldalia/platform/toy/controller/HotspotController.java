package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks which element sits on each hotspot. A hotspot holds at most one element.
 */
public abstract class HotspotController extends ToyController {

    private Map<String, String> mHotspotsToElements = new HashMap<>();
    private Listener mListener;

    protected HotspotController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    public void setHotspotControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Returns null when nothing is on the hotspot.
     */
    public String getElementOnHotspot(String hotspotId) {
        return mHotspotsToElements.get(hotspotId);
    }

    /**
     * A different element already on the hotspot is detached first, then the new one is attached.
     */
    protected void attachElement(String hotspotId, String elementId) {
        String currentElementId = mHotspotsToElements.get(hotspotId);
        if (currentElementId != null && !currentElementId.equals(elementId)) {
            detachElement(hotspotId);
        }
        mHotspotsToElements.put(hotspotId, elementId);
        if (mListener != null) {
            mListener.onElementAttached(this, hotspotId, elementId);
        }
    }

    /**
     * Reports the element that was on the hotspot. An empty hotspot reports nothing.
     */
    protected void detachElement(String hotspotId) {
        String elementId = mHotspotsToElements.remove(hotspotId);
        if (elementId != null && mListener != null) {
            mListener.onElementDetached(this, hotspotId, elementId);
        }
    }

    public interface Listener {

        void onElementAttached(HotspotController hotspotController, String hotspotID, String elementID);

        void onElementDetached(HotspotController hotspotController, String hotspotID, String elementID);
    }
}
