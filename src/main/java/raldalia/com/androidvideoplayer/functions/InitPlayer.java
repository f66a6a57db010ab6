/*
 * Native handler that reads the player's position and size from ActionScript and sets up the
 * shared player with them; any failure is logged and sent back as a VideoError status event
 * instead of being thrown.
 */
package raldalia.com.androidvideoplayer.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import raldalia.com.androidvideoplayer.player.VideoPlayer;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_ERROR_EVENT;

public class InitPlayer implements FREFunction {
    private static final String TAG = InitPlayer.class.getName();

    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {
        LogDebug(TAG, "Init player video function is called", freContext);

        try
        {
            // Arguments are read in the order x, y, width, height; fewer than four throws
            // ArrayIndexOutOfBoundsException, which the catch turns into a VideoError.
            int x = freObjects[0].getAsInt();
            int y = freObjects[1].getAsInt();
            int width = freObjects[2].getAsInt();
            int height = freObjects[3].getAsInt();

            VideoPlayer.getVideoPlayer().initPlayer(freContext, x, y, width, height);
        }
        catch (Exception ex)
        {
            LogDebug(TAG, ex.getMessage(), freContext);
            freContext.dispatchStatusEventAsync(TYPE_VIDEO_ERROR_EVENT, ex.getMessage());
        }

        return null;
    }
}
