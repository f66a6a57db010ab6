/*
 * Native handler that takes a video path from ActionScript and starts playback on the shared
 * player. Errors, including a missing argument or an uninitialized player, are logged and reported
 * as a VideoError status event rather than thrown.
 */
package raldalia.com.androidvideoplayer.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import raldalia.com.androidvideoplayer.player.VideoPlayer;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_ERROR_EVENT;

public class Play implements FREFunction {
    private static final String TAG = Play.class.getName();

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        LogDebug(TAG, "Play video function is called", freContext);

        try
        {
            // The first argument is used as given; the player turns it into a URI without checking
            // it.
            String videoFilePath = freObjects[0].getAsString();
            LogDebug(TAG, "Start playing video for path: " + videoFilePath, freContext);

            VideoPlayer.getVideoPlayer().playVideo(videoFilePath);
        }
        catch (Exception ex)
        {
            LogDebug(TAG, ex.getMessage(), freContext);
            freContext.dispatchStatusEventAsync(TYPE_VIDEO_ERROR_EVENT, ex.getMessage());
        }

        return null;
    }
}
