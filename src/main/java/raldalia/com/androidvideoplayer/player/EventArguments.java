/*
 * Codes and texts for status events sent to ActionScript: each TYPE_ value is the event code, and
 * its matching message is the level text. LogEvent carries the log line itself instead.
 */
package raldalia.com.androidvideoplayer.player;

public class EventArguments {
    public final static String VIDEO_ERROR_MESSAGE = "Video Player Error";
    public final static String TYPE_VIDEO_ERROR_EVENT = "VideoError";

    public final static String VIDEO_STARTED_MESSAGE = "Video loaded and ready to go";
    public final static String TYPE_VIDEO_STARTED_EVENT = "VideoStarted";

    public final static String VIDEO_FINISHED_MESSAGE = "Video Finished Successfully";
    public final static String TYPE_VIDEO_FINISHED_EVENT = "VideoFinished";
    public final static String TYPE_LOG_EVENT = "LogEvent";
}
