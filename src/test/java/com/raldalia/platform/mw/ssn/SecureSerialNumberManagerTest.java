/*
 * Tests SecureSerialNumberManager.verify against blobs built here: a serial, a 256-byte signature,
 * and a big-endian CRC-32 over both. The CRC is checked even for a serial already paired on the
 * device. A paired serial with a good CRC gives OK. An unpaired serial whose signature does not
 * verify gives FAILED and leaves the "pairedToys" set in the "raldaliaSettings" preferences empty.
 */
package com.raldalia.platform.mw.ssn;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.zip.CRC32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Verifying the 276-byte secure serial number blob a Dialog toy holds: serial (16 bytes), signature
 * (256 bytes), CRC-32 of both (4 bytes, big-endian).
 */
@RunWith(RobolectricTestRunner.class)
public class SecureSerialNumberManagerTest {

    /**
     * Exactly 16 ASCII bytes, so it fills the serial field of the 276-byte blob.
     */
    private static final byte[] SERIAL = "SN-0042-BATCH-07".getBytes();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds a blob with a correct CRC unless crcFlip is nonzero. The flip is XORed into the CRC,
     * so a flip of 1 changes only the lowest bit of the last byte.
     */
    private static SecureSerialNumberManager.SecureSerialNumberBlob blob(byte[] serial, byte[] signature, int crcFlip) {
        CRC32 crc32 = new CRC32();
        crc32.update(serial);
        crc32.update(signature);
        // CRC32.getValue returns a long in 0..2^32-1, and the cast keeps its low 32 bits for
        // shifting.
        int crc = (int) crc32.getValue() ^ crcFlip;
        SecureSerialNumberManager.SecureSerialNumberBlob blob = new SecureSerialNumberManager.SecureSerialNumberBlob();
        blob.copy(serial);
        blob.copy(signature);
        // Writes the CRC big-endian: for example, 0x12345678 is written as 12 34 56 78.
        blob.copy(new byte[]{(byte) (crc >>> 24), (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc});
        return blob;
    }

    private static byte[] signature() {
        byte[] signature = new byte[256];
        for (int i = 0; i < signature.length; i++) {
            // A fixed pattern rather than a real signature. For example, i = 7 gives 270, which
            // truncates to 14.
            signature[i] = (byte) (i * 37 + 11);
        }
        return signature;
    }

    private SharedPreferences settings() {
        return mContext.getSharedPreferences("raldaliaSettings", 0);
    }

    @Test
    public void aSerialAlreadyPairedOnThisDeviceIsOkUnlessItsCrcIsBad() {
        // commit writes the paired set synchronously, so verify sees it.
        settings().edit().putStringSet("pairedToys", Collections.singleton(new String(SERIAL))).commit();
        SecureSerialNumberManager manager = SecureSerialNumberManager.sharedSecureSerialNumberManager();

        assertEquals(SecureSerialNumberManager.SSN_VERIFICATION_STATUS_OK, manager.verify(blob(SERIAL, signature(), 0), mContext));
        // Only the CRC differs from the previous call, so a bad CRC is reported even for a paired
        // serial.
        assertEquals(SecureSerialNumberManager.SSN_VERIFICATION_BAD_CRC, manager.verify(blob(SERIAL, signature(), 1), mContext));
    }

    @Test
    public void aCorrectCrcWithASignatureThatDoesNotVerifyFailsAndPairsNothing() {
        int status = SecureSerialNumberManager.sharedSecureSerialNumberManager().verify(blob(SERIAL, signature(), 0), mContext);

        assertEquals(SecureSerialNumberManager.SSN_VERIFICATION_FAILED, status);
        // A failed verification must not add the serial to the paired set.
        assertTrue(settings().getStringSet("pairedToys", Collections.<String>emptySet()).isEmpty());
    }
}
