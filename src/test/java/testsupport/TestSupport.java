package testsupport;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.raldalia.platform.ane.BLEToyAIRNativeBridge;
import com.raldalia.platform.mw.scanner.LECommunicationScanner;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.RaldaliaBLEToyScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import raldalia.com.androidvideoplayer.player.VideoPlayer;
import standin.BleToyStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: a fresh AIR host (activity and recorded status events), the toy stand-in, and
 * the project's process-wide singletons cleared, since Robolectric keeps static state between tests.
 */
public class TestSupport {

    public final Activity activity;
    public final BleToyStandIn toys;
    public final List<String> events = new ArrayList<>();

    /**
     * The statics are reset first, so this test builds new scanner, bridge and player instances
     * instead of reusing ones left by an earlier test.
     */
    public TestSupport() {
        clear(RaldaliaBLEToyScanner.class, "sToyScanner", null);
        clear(LECommunicationScanner.class, "sBLECommunicationScanner", null);
        clear(BLEToyAIRNativeBridge.class, "mSharedController", null);
        clear(VideoPlayer.class, "mVideoPlayer", null);
        // The counter is reset to 0, not null; if the field is a primitive int, Field.set would
        // reject null with an IllegalArgumentException, which clear does not catch.
        clear(RaldaliaToy.class, "sToysCounter", 0);
        Application application = RuntimeEnvironment.getApplication();
        // Both runtime permissions are granted up front, so code that checks BLUETOOTH_SCAN or
        // BLUETOOTH_CONNECT goes ahead instead of stopping at the check.
        shadowOf(application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        toys = new BleToyStandIn(application, System.out);
        FREContext.setHost(new FREContext.Host() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void onStatusEvent(FREContext context, String code, String level) {
                events.add(code + ": " + level);
            }
        });
    }

    /**
     * Runs the main looper, delayed tasks too.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // idle alone runs only tasks already due at the current clock time; this also advances the
        // clock so that delayed tasks run.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /**
     * Hands a line to the toy stand-in ("dialog 100 1", "button 0 1", ...) and runs the looper.
     */
    public void toy(Object... words) {
        // The varargs are copied into a list because handle takes a List; toy("button", 0, 1)
        // becomes ["button", 0, 1].
        List<Object> list = new ArrayList<>();
        for (Object word : words) {
            list.add(word);
        }
        toys.handle(list);
        idle();
    }

    /**
     * An advertisement as a toy sends it: complete local name (left out when null), one 128-bit
     * service UUID and manufacturer data.
     */
    public static byte[] scanRecord(String name, UUID service, byte[] manufacturerData) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        if (name != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            // Each advertising structure starts with a length byte that counts its type byte plus
            // its data, hence the +1.
            record.write(nameBytes.length + 1);
            record.write(0x09);
            record.write(nameBytes, 0, nameBytes.length);
        }
        // 17 is the type byte plus 16 UUID bytes; type 0x07 is the complete list of 128-bit
        // service UUIDs.
        record.write(17);
        record.write(0x07);
        // The 128-bit UUID is sent little-endian: the least significant half goes first, and each
        // half is written low byte first, so the 16 bytes are the reverse of the UUID's written
        // order.
        record.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array(), 0, 16);
        record.write(manufacturerData.length + 1);
        record.write(0xFF);
        record.write(manufacturerData, 0, manufacturerData.length);
        return record.toByteArray();
    }

    /**
     * Reflective failures are rethrown as AssertionError, so a renamed or missing field fails the
     * test instead of leaving stale state behind.
     */
    private static void clear(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
