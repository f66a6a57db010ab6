/*
 * Writes debug messages to Android's log under one shared tag and, when an extension context is
 * given, also sends them to the ActionScript side as LogEvent status events.
 */
package raldalia.com.androidvideoplayer;

import android.util.Log;

import com.adobe.fre.FREContext;

import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_LOG_EVENT;

public class Logger {
    private static String LOG_TAG = "AndroidVideoPlayer";

    public static void LogDebug(String logTag, String logMessage, FREContext freContext)
    {
        String message = logTag + "  " + logMessage;
        Log.d(LOG_TAG, message);
        if (freContext != null)
        {
            // Forward the log to the AIR side too
           freContext.dispatchStatusEventAsync(TYPE_LOG_EVENT, message);
        }
    }
}
