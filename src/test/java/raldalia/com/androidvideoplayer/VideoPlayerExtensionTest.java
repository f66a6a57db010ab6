/*
 * Tests VideoPlayerExtension through the function map of its FREContext, with Robolectric's window
 * manager and VideoView shadows standing in for the screen and playback. initPlayer sets the
 * position and size, and play adds one VideoView to the activity's window and starts it; prepared,
 * completion and error reach TestSupport as "Video..." events. Stop and completion remove the
 * view, and another initPlayer also takes it off. Any call before initPlayer, or an initPlayer
 * with missing arguments, gives a VideoError event. Each step also emits a LogEvent line.
 */
package raldalia.com.androidvideoplayer;

import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The video extension's functions, called through its own function map, with Robolectric's
 * VideoView shadow standing in for media playback.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExtensionTest {

    /**
     * The event every function sends when called before initPlayer.
     */
    private static final String NOT_INITIALIZED = "VideoError: Player must be initialized via initPlayer before using it";

    private TestSupport mHost;
    private FREContext mContext;
    private Map<String, FREFunction> mFunctions;

    @Before
    public void setUp() {
        // Provides the activity whose window receives the view, and the list of events the
        // extension dispatches.
        mHost = new TestSupport();
        VideoPlayerExtension extension = new VideoPlayerExtension();
        extension.initialize();
        mContext = extension.createContext("");
        mFunctions = mContext.getFunctions();
    }

    /**
     * Wraps each argument as an FREObject; only String and Integer are handled, and any other type
     * fails the Integer cast.
     */
    private void call(String name, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof String ? FREObject.newObject((String) args[i]) : FREObject.newObject((Integer) args[i]);
        }
        mFunctions.get(name).call(mContext, objects);
    }

    /**
     * Collects only the VideoViews currently added to the activity's window manager, so a removed
     * view no longer appears.
     */
    private List<VideoView> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(mHost.activity.getSystemService(WindowManager.class));
        List<VideoView> videoViews = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (view instanceof VideoView) {
                videoViews.add((VideoView) view);
            }
        }
        return videoViews;
    }

    /**
     * Places the player at x 10, y 20, size 640x360, then plays. This returns the shadow of the
     * single view so a test can fire its listeners.
     */
    private ShadowVideoView playing() throws Exception {
        call("initPlayer", 10, 20, 640, 360);
        call("play", "/sdcard/intro.mp4");
        return Shadow.extract(windowViews().get(0));
    }

    private String lastEvent() {
        return mHost.events.get(mHost.events.size() - 1);
    }

    @Test
    public void playPutsTheVideoOnTheWindowAndStartsWhenPrepared() throws Exception {
        ShadowVideoView video = playing();
        VideoView view = windowViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals("/sdcard/intro.mp4", video.getVideoURIString());
        // Playback starts immediately, but the VideoStarted event waits for onPrepared.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals("VideoStarted: Video loaded and ready to go", lastEvent());
    }

    @Test
    public void completionFinishesAndTakesTheViewOff() throws Exception {
        playing().getOnCompletionListener().onCompletion(null);
        assertEquals("VideoFinished: Video Finished Successfully", lastEvent());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void aMediaErrorIsReported() throws Exception {
        // The what and extra codes do not change the reported message.
        playing().getOnErrorListener().onError(null, 1, 0);
        assertEquals("VideoError: Video Player Error", lastEvent());
    }

    @Test
    public void pausePauses() throws Exception {
        ShadowVideoView video = playing();
        call("pause");
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void stopStopsAndTakesTheViewOff() throws Exception {
        ShadowVideoView video = playing();
        call("stop");
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void initPlayerAgainOrPlayAgainKeepsOneViewOnTheWindow() throws Exception {
        playing();
        // A second initPlayer takes the playing view off the window before any new play.
        call("initPlayer", 0, 0, 320, 180);
        assertTrue(windowViews().isEmpty());
        call("play", "/sdcard/intro.mp4");
        // A second play replaces the view rather than adding another, and it uses the size from
        // the latest initPlayer.
        call("play", "/sdcard/outro.mp4");
        assertEquals(1, windowViews().size());
        ShadowVideoView video = Shadow.extract(windowViews().get(0));
        assertEquals("/sdcard/outro.mp4", video.getVideoURIString());
        assertEquals(320, windowViews().get(0).getLayoutParams().width);
    }

    @Test
    public void callsBeforeInitPlayerGiveVideoError() throws Exception {
        for (String function : new String[]{"play", "pause", "stop"}) {
            mHost.events.clear();
            // The same path argument is given to all three functions, and each reports the
            // not-initialized error without adding a view.
            call(function, "/sdcard/intro.mp4");
            assertEquals(NOT_INITIALIZED, lastEvent());
        }
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void initPlayerWithAMissingArgumentGivesVideoError() throws Exception {
        // Only x and y are given, without width and height.
        call("initPlayer", 10, 20);
        assertTrue(lastEvent(), lastEvent().startsWith("VideoError: "));
    }

    @Test
    public void eachStepForwardsItsLogLine() throws Exception {
        call("initPlayer", 10, 20, 640, 360);
        // Log events carry the class name, two spaces, then the message, and the initPlayer line
        // is the first event sent.
        assertEquals("LogEvent: raldalia.com.androidvideoplayer.functions.InitPlayer  Init player video function is called",
                mHost.events.get(0));
        assertTrue(mHost.events.contains("LogEvent: raldalia.com.androidvideoplayer.player.VideoPlayer  Creating video view"));
    }
}
