/*
 * Checks a toy's secure serial number blob and remembers which serial numbers have already passed
 * on this device. A blob is 276 bytes, built up by successive SecureSerialNumberBlob.copy calls: a
 * 16-byte serial number, a 256-byte signature and a big-endian CRC32 over the first 272 bytes.
 * verify checks the CRC first and then stores the decoded counter, hardware version, batch number
 * and date. It skips the signature check for serials already stored in shared preferences;
 * otherwise it asks the RSA helper built in the constructor to check the signature and stores the
 * serial on success. The manager is a lazily created singleton whose getters report the last blob
 * that passed the CRC check.
 */
package com.raldalia.platform.mw.ssn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.raldalia.platform.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SecureSerialNumberManager {
    /**
     * The reflected form of the standard CRC-32 polynomial, sign-extended; the cast to int in the
     * CRC loop keeps its low 32 bits.
     */
    private static final long DEFAULT_POLYNOMIAL = 0xffffffffedb88320L;
    /**
     * As an int, -1 is 0xFFFFFFFF, the usual CRC-32 starting register.
     */
    private static final long DEFAULT_SEED = -1L;
    
    /**
     * Fixed-size buffer for one blob; the getters read fixed offsets no matter how much has been
     * copied in.
     */
    public static class SecureSerialNumberBlob {
        private int mCopyOffset = 0;
        public byte[] mData;

        public SecureSerialNumberBlob() {
            mData = new byte[SECURE_SERIALNUM_TOTAL_SIZE];
        }

        /**
         * Appends after the previous copy and never resets the offset, so more than 276 bytes in
         * total makes arraycopy throw IndexOutOfBoundsException.
         */
        public void copy(byte[] src) {
            System.arraycopy(src, 0, mData, mCopyOffset, src.length);
            mCopyOffset += src.length;
        }

        public byte[] getData() {
            return mData;
        }

        public int getCounter() {
            // Bytes 0 to 3 read big-endian, so 00 00 01 02 gives 258, and a set top bit in byte 0
            // yields a negative int.
            return (mData[3] & 0xff) + ((mData[2] & 0xff) << 8) + ((mData[1] & 0xff) << 16) + ((mData[0] & 0xff) << 24);
        }

        public int getNoise() {
            return (mData[5] & 0xff) + ((mData[4] & 0xff) << 8);
        }

        public int getHardwareVersion() {
            return (mData[7] & 0xff) + ((mData[6] & 0xff) << 8);
        }
        
        public int getBatchNumber() {
            return (mData[9] & 0xff) + ((mData[8] & 0xff) << 8);
        }

        /**
         * Bytes 10 to 13 are combined in int arithmetic before widening to long, so a value with
         * the top bit set comes back negative.
         */
        public long getDate() {
            return (mData[13] & 0xff) + ((mData[12] & 0xff) << 8) + ((mData[11] & 0xff) << 16) + ((mData[10] & 0xff) << 24);
        }

        public int getkeyIndex() {
            return (mData[14] & 0xff);
        }

        /**
         * Bytes 272 to 275, the trailing CRC, read big-endian for comparison with the computed
         * value.
         */
        public int getCRC32() {
            return (mData[275] & 0xff) + ((mData[274] & 0xff) << 8) + ((mData[273] & 0xff) << 16) + ((mData[272] & 0xff) << 24);
        }
        
        public byte[] getSerialNumber() {
            return Arrays.copyOfRange(mData, 0, SECURE_SERIALNUM_SIZE);
        }
        
        public byte[] getSignature() {
            return Arrays.copyOfRange(mData, SECURE_SERIALNUM_SIZE, SECURE_SERIALNUM_SIZE + SECURE_SERIALNUM_SIGNATURE_SIZE);
        }
    }

    public static final int SSN_VERIFICATION_STATUS_OK = 0;
    public static final int SSN_VERIFICATION_BAD_CRC = 1;
    public static final int SSN_VERIFICATION_FAILED = 2;
    
    public interface SecureSerialNumberManagerListener {
        public void verificationServerStatusUpdated(int status);
    }
    
    public static final int MAX_SECURE_SERIAL_NUMBER_RETRIES = 3;
    public static final int SECURE_SERIALNUM_PACKET_DATA_SIZE = 16;
    public static final int SECURE_SERIALNUM_SIZE = 16;
    public static final int SECURE_SERIALNUM_SIGNATURE_SIZE = 256;
    // serial number, signature and a trailing CRC32
    public static final int SECURE_SERIALNUM_TOTAL_SIZE = SECURE_SERIALNUM_SIZE + SECURE_SERIALNUM_SIGNATURE_SIZE + 4;
    /**
     * Ceiling division: (276 + 15) / 16 = 18 packets of 16 bytes, with the last one carrying only
     * 4 bytes of data.
     */
    public static final int SECURE_SERIALNUM_TOTAL_PACKETS = ((SECURE_SERIALNUM_TOTAL_SIZE
            + (SECURE_SERIALNUM_PACKET_DATA_SIZE - 1)) / SECURE_SERIALNUM_PACKET_DATA_SIZE);

    public static final String SSN_FILE_NAME = "ssn.bin";
    private static SecureSerialNumberManager mSecureSerialNumberManager;

    private Date mDate;
    private int mCounter;
    private int mHardwareVersion;
    private int mBatchNumber;
    private byte[] mVerifiedSerialNum; // byte array instead of string since
                                       // processing is done at byte level,
                                       // converting to string is trivial
    private final static String TAG = SecureSerialNumberManager.class.getName();
    private SecureSerialNumberManagerListener mCallback;

    /**
     * Base64 text that the constructor decodes into the key bytes passed to XRSA.
     */
    private String m_PublicKey = "MIIEejCCA2KgAwIBAgIJAM2XDqlmu4PjMA0GCSqGSIb3DQEBBQUAMIGEMQswCQYDVQQGEwJJTDEKMAgGA1UECBMBLTERMA8GA1UEBxMIVGVsIEF2aXYxHzAdBgNVBAoTFlNlZWJvIEludGVyYWN0aXZlIGx0ZC4xFTATBgNVBAMTDElkbyBLbGVpbm1hbjEeMBwGCSqGSIb3DQEJARYPaWRvLmtAc2VlYm8uY29tMB4XDTEzMTAwMzE2MzAyN1oXDTEzMTEwMjE2MzAyN1owgYQxCzAJBgNVBAYTAklMMQowCAYDVQQIEwEtMREwDwYDVQQHEwhUZWwgQXZpdjEfMB0GA1UEChMWU2VlYm8gSW50ZXJhY3RpdmUgbHRkLjEVMBMGA1UEAxMMSWRvIEtsZWlubWFuMR4wHAYJKoZIhvcNAQkBFg9pZG8ua0BzZWViby5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDFD8DwSSPqPHrgIOPrCLIZwYjqoKj7aV7vjbwLNhTwJIS+3v/ctnZHRjHN+JlwLeg2CXTD6I/nP6QDgsPJL8pnWX1eOlbfvvqtVPPl2NmpcSO1FLuKRRnEyELcvWcCrX7khs4TTtXZEZ/mxuekpnAXvp1TJI442JlmcibQgwFNSmfvDOe1VaaYAx30QF7HDXHH1JvIUIFhwKw6sXnL/BPdkQQQS+nNulP4hzIcRQCKa5Biz5617xjW9vY/l1V3cg4gnBx9jJpvvPqPo/0TrjqA6gmASK0caz3CjcUeRBlev0GSwdbUqQ4n3oEu3jSntlHutvusPATc0LfRHIdyNkqnAgMBAAGjgewwgekwHQYDVR0OBBYEFNAnqU1Se8Gw7no/Ls/wDYNkZFXaMIG5BgNVHSMEgbEwga6AFNAnqU1Se8Gw7no/Ls/wDYNkZFXaoYGKpIGHMIGEMQswCQYDVQQGEwJJTDEKMAgGA1UECBMBLTERMA8GA1UEBxMIVGVsIEF2aXYxHzAdBgNVBAoTFlNlZWJvIEludGVyYWN0aXZlIGx0ZC4xFTATBgNVBAMTDElkbyBLbGVpbm1hbjEeMBwGCSqGSIb3DQEJARYPaWRvLmtAc2VlYm8uY29tggkAzZcOqWa7g+MwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEAR+dTdjeCHnh+7bNR+LDoKETff+rXJt4j1LMNXK61zw5UfrS9vPZqLNlaZoTFjNfDqZrzfe8wRc/RhEYMiXh7cX5A3/CHhyQhlxsiu0U6HUVVURKI7DMimRu7R4A8ibOnXes9WmeDPe7RaggK4ehQ5ddMU2qowCeb5Iv0wbQhkObMQECmWkDN2+xOmkth0TCGjaLK4FHYtwxGtNDOCgjzkKlre/kGw5zQkBt0EwV/SBPSmnAzxVNeyWH1xSjw4sTli4ZSoVUIVL7z6gS3SOEdYDCBdn9IOgGu5XLtzEcX95AEJgfUbmou/ubYLmYYGrHWm/13BacbLXrff01hEZYkWg==";

    private static final String PAIRED_TOYS_USER_DEFAULTS_KEY_NAME = "pairedToys";
    private static final String RALDALIA_SETTINGS = "raldaliaSettings";

    private XRSA mRSA;

    /**
     * If XRSA rejects the key, the failure is only logged and mRSA stays null.
     */
    private SecureSerialNumberManager() {
        byte[] publicKey = Base64.decode(m_PublicKey, Base64.DEFAULT);
        try {
            mRSA = new XRSA(publicKey);
        } catch (SecureSerialNumberException e) {
            Logger.d(TAG, e.getMessage());
        }
    }

    public static SecureSerialNumberManager sharedSecureSerialNumberManager() {
        if (mSecureSerialNumberManager == null) {
            mSecureSerialNumberManager = new SecureSerialNumberManager();
        }
        return mSecureSerialNumberManager;
    }

    private int calcCRC32forData(byte[] pBytes) {
        return calcCRC32forDataWithSeed(pBytes, DEFAULT_SEED, DEFAULT_POLYNOMIAL);
    }

    // Always runs with the default seed and polynomial.
    private int calcCRC32forDataWithSeed(byte[] pBytes, long seed, long usingPolynomial) {

        int crc = (int) DEFAULT_SEED;
        int temp = 0;

        int reversed_polynomial = (int) DEFAULT_POLYNOMIAL;

        // Table-free reflected CRC. The register's low byte XOR the data byte goes through eight
        // shift rounds, with the polynomial XORed in whenever the bit shifted out is 1, and the
        // result is XORed into the register after it moves down 8 bits. The sign extension of key
        // does not matter, because the mask keeps only 8 bits.
        for (byte key : pBytes) {

            temp = (crc ^ key) & 0xFF;

            for (int i = 0; i < 8; i++) {
                if ((temp & 1) == 1) {
                    temp = (temp >>> 1) ^ (reversed_polynomial);
                } else {
                    temp = (temp >>> 1);
                }
            }
            crc = (crc >>> 8) ^ temp;
        }
        // The final inversion matches standard CRC-32; over an empty array the result is 0.
        return ~crc;
    }

    public int verify(SecureSerialNumberBlob ssn, Context appContext) {
        int status = SSN_VERIFICATION_STATUS_OK;

        // The CRC covers only the serial number and the signature, bytes 0 to 271.
        byte[] data = Arrays.copyOfRange(ssn.getData(), 0, SECURE_SERIALNUM_SIZE + SECURE_SERIALNUM_SIGNATURE_SIZE);

        int calculatedCRC = calcCRC32forData(data);
        int receivedCRC = ssn.getCRC32();
        int counter = ssn.getCounter();
        int noise = ssn.getNoise();
        int hardware_version = ssn.getHardwareVersion();
        int batch_number = ssn.getBatchNumber();
        long date = ssn.getDate();
        int keyIndex = ssn.getkeyIndex();

        byte[] serial = ssn.getSerialNumber();
        byte[] signature = ssn.getSignature();


        // A CRC mismatch ends verification before any stored field is updated.
        if (calculatedCRC != receivedCRC) {
            status = SSN_VERIFICATION_BAD_CRC;
            Logger.d(TAG, "calculated CRC32: " + Integer.toHexString(calculatedCRC));
            Logger.d(TAG, "received CRC32:" + Integer.toHexString(receivedCRC));
        } else if (serial == null || signature == null) {
            status = SSN_VERIFICATION_FAILED;
            Logger.d(TAG, "could not resolve plaintext/signature data");
        } else {
            mCounter = counter;
            mHardwareVersion = hardware_version;
            mBatchNumber = batch_number;
            // The date is stored as seconds and is scaled to milliseconds for Date.
            mDate = new Date(((long) date) * 1000);

            // discover toy serial number and check if it was already verified
            // on the current device
            SharedPreferences pairedToys = appContext.getSharedPreferences(RALDALIA_SETTINGS, 0);
            // The stored set is copied because the set returned by getStringSet must not be
            // modified; the copy is written back on success.
            Set<String> pairedToysSet = new HashSet<String>(pairedToys.getStringSet(PAIRED_TOYS_USER_DEFAULTS_KEY_NAME, new HashSet<String>()));
            for (String toySerial : pairedToysSet) {
                // Serials are compared as text built from the raw bytes with the platform charset,
                // ignoring case.
                if (toySerial.equalsIgnoreCase(new String(serial))) {
                    // device is already paired with toy, no need for actual
                    // process, bail out
                    Logger.d(TAG, "Toy serial was already verified on this device, bypassing process");
                    // Returns before the signature check and leaves mVerifiedSerialNum unchanged.
                    return SSN_VERIFICATION_STATUS_OK;
                }
            }

            // attempt to verify signature on plain text
            boolean verificationResult = false;
            try {
                // An exception from the check is logged and counts as a failed verification.
                verificationResult = mRSA.verifySignForPlaintext(serial, signature);
            } catch (SecureSerialNumberException e) {
                Log.e(TAG, e.getMessage());
            }

            if (!verificationResult) {
                status = SSN_VERIFICATION_FAILED;
            } else {
                mVerifiedSerialNum = serial;

                // success in verification, time to save verification status
                pairedToysSet.add(new String(serial));
                SharedPreferences.Editor pairedToysEditor = pairedToys.edit();
                pairedToysEditor.putStringSet(PAIRED_TOYS_USER_DEFAULTS_KEY_NAME, pairedToysSet);
                // apply writes asynchronously, so verify returns without waiting for the storage
                // write.
                pairedToysEditor.apply();

            }
        }

        return status;
    }

    public int getCounter() {
        return this.mCounter;
    }

    public int getHardwareVersion() {
        return this.mHardwareVersion;
    }

    public int getBatchNumber() {
        return this.mBatchNumber;
    }

    /**
     * Returns the date from the last blob that passed the CRC check, or null before any such blob.
     */
    public Date getData() {
        return this.mDate;
    }

    public void setOnVerificationServerStatusUpdatedListener(SecureSerialNumberManagerListener callback) {
        mCallback = callback;
    }
}
