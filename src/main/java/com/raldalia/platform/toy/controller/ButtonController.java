package com.raldalia.platform.toy.controller;

import com.raldalia.platform.toy.RaldaliaToy;

import java.util.Map;

public abstract class ButtonController extends ToyController {

    /**
     * Button values as read from the toy: the default pull-down resistor reads 1 while pressed.
     */
    private static final int BUTTON_RELEASED = 0;
    private static final int BUTTON_PRESSED = 1;

    private Listener mListener;

    protected ButtonController(Map<String, Object> configuration, RaldaliaToy toy) {
        super(configuration, toy);
    }

    public void setOnButtonControllerListener(Listener listener) {
        mListener = listener;
    }

    /**
     * 1 reports a press (down) and 0 a release (up). Other values, or no listener, report nothing.
     */
    protected void onButtonStateUpdated(int value) {
        if (mListener == null) {
            return;
        }
        if (value == BUTTON_PRESSED) {
            mListener.onButtonControllerDown(this);
        } else if (value == BUTTON_RELEASED) {
            mListener.onButtonControllerUp(this);
        }
    }

    public interface Listener {

        void onButtonControllerUp(ButtonController buttonController);

        void onButtonControllerDown(ButtonController buttonController);
    }
}
