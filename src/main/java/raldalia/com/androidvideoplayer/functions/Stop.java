/*
 * Native handler that stops the shared player and takes its view off the window. A player not yet
 * set up by initPlayer throws, and that message is logged and sent back as a VideoError status
 * event; the function returns null to ActionScript.
 */
package raldalia.com.androidvideoplayer.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import raldalia.com.androidvideoplayer.player.VideoPlayer;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_ERROR_EVENT;

public class Stop implements FREFunction {
    private final static String TAG = Stop.class.getName();

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        LogDebug(TAG, "Stop video function is called", freContext);

        try
        {
            VideoPlayer.getVideoPlayer().stopVideo();
        }
        catch (Exception ex)
        {
            LogDebug(TAG, ex.getMessage(), freContext);
            freContext.dispatchStatusEventAsync(TYPE_VIDEO_ERROR_EVENT, ex.getMessage());
        }

        return null;
    }
}
