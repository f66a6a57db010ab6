/*
 * Native handler that pauses the shared player, leaving its view on screen. If initPlayer has not
 * run, the player throws and the message goes back as a VideoError status event; the call returns
 * null to ActionScript in every case.
 */
package raldalia.com.androidvideoplayer.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import raldalia.com.androidvideoplayer.player.VideoPlayer;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_ERROR_EVENT;

public class Pause implements FREFunction {
    private final static String TAG = Pause.class.getName();

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        LogDebug(TAG, "Pause video function is called", freContext);

        try
        {
            VideoPlayer.getVideoPlayer().pause();
        }
        catch (Exception ex)
        {
            LogDebug(TAG, ex.getMessage(), freContext);
            freContext.dispatchStatusEventAsync(TYPE_VIDEO_ERROR_EVENT, ex.getMessage());
        }

        return null;
    }
}
