/*
 * Drives a Robolectric activity from a text script for the host examples. The constructor grants
 * Bluetooth and location permissions, builds a set-up activity and registers it with
 * FREContext.setHost. run then parses each line into typed words, handles the built-in commands
 * itself and passes the rest to the caller's LineHandler. Any exception is caught and printed, so
 * one bad line does not end the run. Window and media commands inspect views added through the
 * constructor's activity, while menu commands act on the activity created by the latest open, so
 * open must come first.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.VideoView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.BleToyStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the AIR runtime, shared by the host examples: it runs an activity, prints each
 * status event as it is dispatched, and reads a script a line at a time. Lines for the device
 * stand-ins ("toy ...", "media prepared|completed|error", "window", "open ACTIVITY", "menu ITEM")
 * are handled here; the rest go to the example's own handler. The main looper, delayed tasks too,
 * runs after each line.
 */
public class ScriptRunner {

    /**
     * Takes one script line, already split into words.
     */
    public interface LineHandler {
        void handle(List<Object> words) throws Exception;
    }

    private final Activity mActivity;
    private final BleToyStandIn mToys;
    private Activity mOpenedActivity;

    public ScriptRunner() {
        Application application = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Granted on the Robolectric application up front so runtime permission checks made by the
        // code under test succeed.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through creation to the resumed state; window views are
        // looked up through this activity only.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mToys = new BleToyStandIn(application, System.out);
        FREContext.setHost(new FREContext.Host() {
            @Override
            public Activity getActivity() {
                return mActivity;
            }

            @Override
            public void onStatusEvent(FREContext context, String code, String level) {
                System.out.println("event " + code + ": " + level);
            }
        });
    }

    public void run(String scriptPath, LineHandler handler) throws IOException {
        // The whole file is read up front as UTF-8; lines are trimmed first, so indented '#' lines
        // are skipped too.
        for (String line : Files.readAllLines(Paths.get(scriptPath), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Any exception, such as from a bare 'media' with no second word or a line of only
            // commas that parses to no words, is printed and the script goes on with the next
            // line.
            try {
                List<Object> words = parse(line);
                Object first = words.get(0);
                if ("toy".equals(first)) {
                    mToys.handle(words.subList(1, words.size()));
                } else if ("media".equals(first)) {
                    media((String) words.get(1));
                } else if ("window".equals(first)) {
                    printWindow();
                } else if ("open".equals(first)) {
                    open((String) words.get(1));
                } else if ("menu".equals(first)) {
                    menu((String) words.get(1));
                } else {
                    handler.handle(words);
                }
            } catch (Exception e) {
                System.out.println("exception: " + e);
            }
            // Runs even after an exception, so work posted by one line is drained before the next
            // line starts.
            runMainLooper();
        }
    }

    /**
     * idle() runs tasks due at the current clock time, then runToEndOfTasks() advances the clock
     * through delayed ones, so postDelayed work finishes before this returns.
     */
    public static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /**
     * Words are "quoted strings" (backslash escapes), 'raw strings', numbers (whole ones are ints),
     * [lists of words] and bare words, which stay strings.
     */
    static List<Object> parse(String line) {
        List<Object> words = new ArrayList<>();
        // A one-element array acts as a cursor that skipSpaces and parseWord advance in place.
        // Example: 'play [1, 2.5, "a b"] x' gives "play", then a List holding Integer 1, Double
        // 2.5 and String "a b", then "x".
        int[] position = {0};
        while (skipSpaces(line, position) < line.length()) {
            words.add(parseWord(line, position));
        }
        return words;
    }

    private static int skipSpaces(String line, int[] position) {
        // Commas count as separators like whitespace, so '1,2' and '1 2' parse alike.
        while (position[0] < line.length() && (Character.isWhitespace(line.charAt(position[0])) || line.charAt(position[0]) == ',')) {
            position[0]++;
        }
        return position[0];
    }

    private static Object parseWord(String line, int[] position) {
        char c = line.charAt(position[0]);
        if (c == '[') {
            position[0]++;
            List<Object> list = new ArrayList<>();
            // Stops at ']' or at the end of the line, so an unclosed list takes the rest of the
            // line.
            while (skipSpaces(line, position) < line.length() && line.charAt(position[0]) != ']') {
                list.add(parseWord(line, position));
            }
            // Steps over the ']'; for an unclosed list this passes the end, which every loop
            // tolerates because each checks position against the length.
            position[0]++;
            return list;
        }
        StringBuilder word = new StringBuilder();
        if (c == '"' || c == '\'') {
            position[0]++;
            // Inside double quotes a backslash makes the next character literal, so \" gives a
            // quote and \n gives the letter n; single-quoted words keep backslashes. An
            // unterminated quote takes the rest of the line.
            while (position[0] < line.length() && line.charAt(position[0]) != c) {
                char next = line.charAt(position[0]++);
                word.append(next == '\\' && c == '"' ? line.charAt(position[0]++) : next);
            }
            position[0]++;
            return word.toString();
        }
        // A bare word ends at whitespace, a comma or ']', so '[1,2]' yields two items.
        while (position[0] < line.length() && !Character.isWhitespace(line.charAt(position[0]))
                && ",]".indexOf(line.charAt(position[0])) < 0) {
            word.append(line.charAt(position[0]++));
        }
        String text = word.toString();
        // Only bare words become numbers; a quoted "7" stays a String. Integer is tried first, so
        // '7' is an Integer while '7.0' and '3000000000', which overflows int, become Doubles;
        // parseDouble also accepts words such as 'NaN' and '1e3'.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notInt) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    /**
     * Turns a script word into the FREObject that AIR would pass.
     */
    static FREObject toFREObject(Object word) throws Exception {
        // Lists are converted element by element through this same method, so '[1, [2]]' becomes
        // an FREArray whose second slot is itself an FREArray; any word that is not a number or
        // list is cast to String.
        if (word instanceof Integer) {
            return FREObject.newObject((Integer) word);
        } else if (word instanceof Double) {
            return FREObject.newObject((Double) word);
        } else if (word instanceof List) {
            List<?> list = (List<?>) word;
            FREArray array = FREArray.newArray(list.size());
            for (int i = 0; i < list.size(); i++) {
                array.setObjectAt(i, toFREObject(list.get(i)));
            }
            return array;
        }
        return FREObject.newObject((String) word);
    }

    private List<View> windowViews() {
        // Reads the views Robolectric's shadow recorded for the constructor's activity; an
        // activity from open is not searched.
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWindowManager = Shadow.extract(windowManager);
        return shadowWindowManager.getViews();
    }

    private VideoView videoView() {
        // The first VideoView wins; the exception below is printed by run.
        for (View view : windowViews()) {
            if (view instanceof VideoView) {
                return (VideoView) view;
            }
        }
        throw new IllegalStateException("no VideoView on the window");
    }

    /**
     * Fires the listener that the media player would call on the VideoView that is on the window.
     */
    private void media(String what) {
        VideoView videoView = videoView();
        // The listeners come from the shadow, which keeps those the code under test registered;
        // null stands in for the MediaPlayer argument.
        ShadowVideoView shadowVideoView = Shadow.extract(videoView);
        if ("prepared".equals(what)) {
            shadowVideoView.getOnPreparedListener().onPrepared(null);
        } else if ("completed".equals(what)) {
            shadowVideoView.getOnCompletionListener().onCompletion(null);
        } else if ("error".equals(what)) {
            shadowVideoView.getOnErrorListener().onError(null, 1, 0);
        } else {
            throw new IllegalArgumentException("media prepared|completed|error");
        }
    }

    private void printWindow() {
        // Only VideoViews are described, so a window holding just other view types prints no line.
        if (windowViews().isEmpty()) {
            System.out.println("window: empty");
        }
        for (View view : windowViews()) {
            if (view instanceof VideoView) {
                ShadowVideoView shadowVideoView = Shadow.extract(view);
                // Relies on the view having been added with WindowManager.LayoutParams.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                System.out.println("window: VideoView x=" + params.x + " y=" + params.y + " width=" + params.width
                        + " height=" + params.height + " uri=" + shadowVideoView.getVideoURIString()
                        + " state=" + shadowVideoView.getCurrentVideoState());
            }
        }
    }

    private void open(String activityClass) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the named class is not an Activity; run prints
        // it.
        Class<? extends Activity> type = Class.forName(activityClass).asSubclass(Activity.class);
        // Kept so later 'menu' lines act on this activity; a 'menu' before any 'open' throws and
        // is printed.
        mOpenedActivity = Robolectric.buildActivity(type).setup().get();
        View content = mOpenedActivity.findViewById(android.R.id.content);
        // The first child of the content frame is the root of the activity's own layout.
        String layout = ((android.view.ViewGroup) content).getChildAt(0).getClass().getSimpleName();
        // A title is shown only for an AppCompatActivity with a support action bar; otherwise
        // 'null' is printed.
        CharSequence actionBar = mOpenedActivity instanceof AppCompatActivity
                && ((AppCompatActivity) mOpenedActivity).getSupportActionBar() != null
                ? ((AppCompatActivity) mOpenedActivity).getSupportActionBar().getTitle() : null;
        System.out.println("opened " + type.getSimpleName() + ": content " + layout + ", action bar " + actionBar);
    }

    private void menu(String itemName) {
        // An unknown item name resolves to id 0, so findItem returns null and the 'holds' line
        // prints null.
        int id = mOpenedActivity.getResources().getIdentifier(itemName, "id", mOpenedActivity.getPackageName());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(mOpenedActivity, mOpenedActivity.findViewById(android.R.id.content)).getMenu();
        mOpenedActivity.onCreateOptionsMenu(menu);
        System.out.println("menu holds " + itemName + ": " + (menu.findItem(id) != null ? menu.findItem(id).getTitle() : null));
        // clickMenuItem goes through the Robolectric shadow and prints whether the activity
        // reported the item as handled.
        System.out.println("menu " + itemName + " handled: " + shadowOf(mOpenedActivity).clickMenuItem(id));
    }
}
