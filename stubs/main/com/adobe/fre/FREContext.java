package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the AIR runtime's FREContext (com.adobe.fre). The runtime itself is not to be had,
 * so whoever hosts the extension (the AIR host example, a test) sets a {@link Host}: it gives the
 * activity the extension runs in and receives each status event as it is dispatched.
 */
public abstract class FREContext {

    /**
     * The host's side of the runtime.
     */
    public interface Host {
        Activity getActivity();

        void onStatusEvent(FREContext context, String code, String level);
    }

    private static Host sHost;

    public static void setHost(Host host) {
        sHost = host;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        if (sHost == null) {
            throw new IllegalStateException("No AIR host is running");
        }
        return sHost.getActivity();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (sHost == null) {
            throw new IllegalStateException("No AIR host is running");
        }
        sHost.onStatusEvent(this, code, level);
    }
}
