/*
 * Gives the AIR runtime the table of native functions callable from ActionScript, binding each
 * name to a handler object; the handlers all share one player instance, so the context holds no
 * player state.
 */
package raldalia.com.androidvideoplayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import raldalia.com.androidvideoplayer.functions.InitPlayer;
import raldalia.com.androidvideoplayer.functions.Pause;
import raldalia.com.androidvideoplayer.functions.Play;
import raldalia.com.androidvideoplayer.functions.Stop;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;

public class VideoPlayerExtensionContext extends FREContext {
    private final static String TAG = VideoPlayerExtensionContext.class.getName();

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map with new handler instances is built on every call; the keys must match the
        // names the ActionScript side calls.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

        functions.put("play", new Play());
        functions.put("initPlayer", new InitPlayer());
        functions.put("pause", new Pause());
        functions.put("stop", new Stop());
        return functions;
    }

    @Override
    public void dispose() {
        LogDebug(TAG, "Dispose extension context", null);
    }
}
