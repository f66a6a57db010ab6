/*
 * Shows a video in a view laid over the AIR activity and reports its progress to ActionScript. One
 * instance, created on first use, is shared by every native function. initPlayer must run first to
 * store the context, build the view and set its layout; playVideo then attaches the view and
 * starts the media, pause halts it, and stopVideo ends it and detaches the view. Media callbacks
 * send VideoStarted, VideoFinished or VideoError through the stored context.
 */
package raldalia.com.androidvideoplayer.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.VideoView;

import com.adobe.fre.FREContext;

import static raldalia.com.androidvideoplayer.Logger.LogDebug;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_ERROR_EVENT;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_FINISHED_EVENT;
import static raldalia.com.androidvideoplayer.player.EventArguments.TYPE_VIDEO_STARTED_EVENT;
import static raldalia.com.androidvideoplayer.player.EventArguments.VIDEO_ERROR_MESSAGE;
import static raldalia.com.androidvideoplayer.player.EventArguments.VIDEO_FINISHED_MESSAGE;
import static raldalia.com.androidvideoplayer.player.EventArguments.VIDEO_STARTED_MESSAGE;

public class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static VideoPlayer mVideoPlayer = null;
    private static final String TAG = VideoPlayer.class.getName();

    private VideoView mVideoView;
    private WindowManager mWindowManager;
    /**
     * Built by initPlayer and reused on each addView, so the layout changes only through a new
     * initPlayer.
     */
    private WindowManager.LayoutParams mParams;
    private FREContext mFreContext;
    /**
     * True while the view is on the window; WindowManager throws on adding an attached view or
     * removing a detached one, so adds and removes go through this flag.
     */
    private boolean mIsViewAdded;

    public static VideoPlayer getVideoPlayer()
    {
        if (mVideoPlayer == null)
        {
            mVideoPlayer = new VideoPlayer();
        }

        return  mVideoPlayer;
    }

    private void createView(FREContext freContext)
    {
        mFreContext = freContext;
        LogDebug(TAG, "Get activity context", freContext);
        Context androidContext = mFreContext.getActivity();

        LogDebug(TAG, "Create window manager", freContext);
        mWindowManager = (WindowManager) androidContext.getSystemService(Context.WINDOW_SERVICE);

        LogDebug(TAG, "Create layout params", freContext);
        mParams = new WindowManager.LayoutParams();

        LogDebug(TAG, "Creating video view", freContext);
        mVideoView = new VideoView(androidContext);
        // This object receives the view's prepared, completion and error callbacks.
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
    }

    /**
     * Must run before play, pause or stop, since it sets the context that ensureIsInitialized
     * checks. The view joins the window only in playVideo; a view from an earlier call leaves it.
     */
    public void initPlayer(FREContext freContext, int x, int y, int width, int height)
    {
        // Must come before createView replaces mVideoView, so the old attached view is the one
        // removed.
        removeView();
        createView(freContext);

        LogDebug(TAG, "Initializing params", freContext);
        // With bottom gravity, y is an offset up from the bottom edge: y = 100 puts the view's
        // lower edge 100 pixels above it.
        mParams.gravity = Gravity.BOTTOM;
        mParams.width = width;
        mParams.height = height;
        mParams.x = x;
        mParams.y = y;
        mParams.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        mParams.format = PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        LogDebug(TAG, "Video loaded and ready to play", mFreContext);
        // Runs once the media set by playVideo has loaded, so VideoStarted arrives after playVideo
        // returns.
        mFreContext.dispatchStatusEventAsync(TYPE_VIDEO_STARTED_EVENT, VIDEO_STARTED_MESSAGE);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LogDebug(TAG, VIDEO_ERROR_MESSAGE, mFreContext);
        mFreContext.dispatchStatusEventAsync(TYPE_VIDEO_ERROR_EVENT, VIDEO_ERROR_MESSAGE);
        // True reports the error as handled, so the player's default handling does not follow it
        // with a completion. The view leaves the window as it does on completion.
        removeView();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        LogDebug(TAG, "Video Finished", mFreContext);
        removeView();
        mFreContext.dispatchStatusEventAsync(TYPE_VIDEO_FINISHED_EVENT, VIDEO_FINISHED_MESSAGE);
    }

    public void playVideo(String videoFullPath) throws Exception
    {
        // Throws when initPlayer has not run; Play turns this into a VideoError.
        ensureIsInitialized();
        LogDebug(TAG, "Video view created, adding it to window manager", mFreContext);
        // The view is added unless it is still on the window from an earlier play.
        if (!mIsViewAdded) {
            mWindowManager.addView(mVideoView, mParams);
            mIsViewAdded = true;
        }

        LogDebug(TAG, "Starting to play video for path: " + videoFullPath, mFreContext);

        Uri videoURI = getUri(videoFullPath);
        LogDebug(TAG, "URI is: " + videoURI, mFreContext);

        // Media preparation continues after this call and ends in onPrepared or onError.
        mVideoView.setVideoURI(videoURI);
        mVideoView.start();
    }

    public void stopVideo() throws Exception
    {
        ensureIsInitialized();
        LogDebug(TAG, "Stopping player", mFreContext);
        mVideoView.stopPlayback();
        LogDebug(TAG, "Player stopped", mFreContext);

        LogDebug(TAG, "Removing view", mFreContext);
        removeView();
    }

    private void removeView()
    {
        // A no-op when the view is detached, so stop, completion, error and initPlayer may each
        // call it in any order.
        if (mIsViewAdded) {
            mWindowManager.removeView(mVideoView);
            mIsViewAdded = false;
        }
    }

    public void pause() throws Exception
    {
        ensureIsInitialized();
        LogDebug(TAG, "Pausing player", mFreContext);
        // The view stays attached; there is no resume call, and playVideo loads the path again.
        mVideoView.pause();
        LogDebug(TAG, "Player paused", mFreContext);
    }

    private Uri getUri(String videoFullPath)
    {
        return Uri.parse(videoFullPath);
    }

    private void ensureIsInitialized() throws Exception {
        if (mFreContext == null)
        {
            throw new Exception("Player must be initialized via initPlayer before using it");
        }
    }
}
