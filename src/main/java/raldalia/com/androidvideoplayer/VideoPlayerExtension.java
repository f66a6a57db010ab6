/*
 * Entry point the AIR runtime uses for the native extension: it hands out contexts and logs its
 * lifecycle. Its logs pass a null context, so they reach only the Android log.
 */
package raldalia.com.androidvideoplayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;

public class VideoPlayerExtension implements FREExtension {
    private final static String TAG = VideoPlayerExtension.class.getName();

    @Override
    public void initialize() {
        LogDebug(TAG, "Initalize extension", null);                  
    }

    @Override
    public FREContext createContext(String contextType) {
        LogDebug(TAG, "Creating extension context", null);
        // contextType is not read; each call builds a fresh context.
        VideoPlayerExtensionContext AIRContext = new VideoPlayerExtensionContext();
        LogDebug(TAG, "Context created", null);
        return AIRContext;
    }

    @Override
    public void dispose() {
        LogDebug(TAG, "Dispose Extension", null);
    }
}
