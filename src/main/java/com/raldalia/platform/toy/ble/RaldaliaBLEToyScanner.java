package com.raldalia.platform.toy.ble;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.dialog.DialogCommunication;
import com.raldalia.platform.mw.communication.ti.TICommunication;
import com.raldalia.platform.mw.scanner.LECommunicationScanner;
import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.RaldaliaToyException;
import com.raldalia.platform.toy.ble.dialog.DialogToy;
import com.raldalia.platform.toy.ble.ti.TIToy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton holding one mode, one configuration and one connection count. Each new
 * scan or connect overwrites them for every listener.
 */
public class RaldaliaBLEToyScanner {

    private static final String TAG = RaldaliaBLEToyScanner.class.getSimpleName();
    private static RaldaliaBLEToyScanner sToyScanner;
    private LECommunicationScanner mScanner;
    private Map<Integer, Communication> mDiscoveredComms;
    private Set<RaldaliaToy> mConnectingToys;
    private int mMaxToys;
    private int mConnectedToys;
    private ScanMode mScanMode;
    private Set<Listener> mToyConnectedListeners;
    private Map<String, Object> mConfig;

    private RaldaliaBLEToyScanner(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        Log.d(TAG, "Initializing Raldalia RaldaliaBLEToyScanner 2.9.0-WIP");
        // Keeps the application context so the singleton does not hold a shorter-lived one.
        mScanner = LECommunicationScanner.getScanner(context.getApplicationContext());
        mDiscoveredComms = new HashMap<>();
        mConnectingToys = new HashSet<>();
        mToyConnectedListeners = new HashSet<>();
    }

    /**
     * Only the first call's context is used. Later calls return the existing scanner.
     */
    public static RaldaliaBLEToyScanner get(Context context) {
        if (sToyScanner == null) {
            sToyScanner = new RaldaliaBLEToyScanner(context);
        }

        return sToyScanner;
    }

    /**
     * Add a {@link Listener} that is notified when a new toy is connected or found
     *
     * @param listener the listener.
     */
    public void addOnToyConnectedListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // Kept in a set, so adding the same listener twice registers it once.
        mToyConnectedListeners.add(listener);
    }

    /**
     * Remove a {@link Listener} that is notified when toy is connected or found.
     *
     * @param listener the listener.
     */
    public void removeOnToyConnectedListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        mToyConnectedListeners.remove(listener);
    }

    /**
     * Scan for toys which are available in range and don't connect.
     * Found toys are reported through {@link Listener#onToyInfoFound(RaldaliaBLEToyScanner, ToyInfo)}.
     */
    public void scanForToys() {
        mScanMode = ScanMode.SCAN_ONLY;
        mConnectedToys = 0;
        // A forced connectToy(int, String) in this mode also counts against this limit. The first
        // such connection therefore stops the scan and clears the discovered toys.
        mMaxToys = 1;
        // An empty configuration has no toyTypeId, so the scan matches any toy type.
        mConfig = new HashMap<>();
        startScan();
    }

    /**
     * Cancels the connection for all toys in the middle of connection proccess.
     */
    private void disconnectConnectingToys() {

        for (RaldaliaToy connectingToy : mConnectingToys) {
            connectingToy.disconnect();
        }
    }

    /**
     * Scans for and connects a single Raldalia toy using the specified Toy Configuration JSON
     *
     * @param toyConfig the Toy Configuration JSON to be used for this toy
     */
    public void connectToy(String toyConfig) {
        connectToys(toyConfig, 1);
    }

    /**
     * Force connection to toy.
     *
     * @param uniqueId the unique id of a previously discovered toy
     * @param toyConfig the Toy Configuration
     * @throws IllegalArgumentException if toy unique Id isn't available for connection.
     */
    public void connectToy(int uniqueId, String toyConfig) {
        // Replaces the shared configuration before the lookup. A parse error throws before any
        // connection starts.
        parseToyConfig(toyConfig);
        // IDs are cached only in scan-only mode and are cleared by stop(). An ID from an earlier
        // scan is gone once a toy has connected or the scan was stopped.
        Communication communication = this.mDiscoveredComms.get(uniqueId);
        if (communication == null) {
            throw new IllegalArgumentException(String.format("Communication with UniqueID %d was not found", uniqueId));
        }
        connectCommunicationToyToCommunication(communication);
    }

    /**
     * Connects Raldalia toys using the specified Toy Configuration JSON, looking for maximum of maxNumOfToys.
     * Each connected toy's info can be found by implementing {@link Listener#onToyConnected(RaldaliaBLEToyScanner, RaldaliaToy)}
     *
     * @param toyConfig        the Toy Configuration JSON to be used for the toys
     * @param maxNumberOfToys maximum number of toys to search for before stopping the scanning process
     */
    private void connectToys(String toyConfig, int maxNumberOfToys) {

        mScanMode = ScanMode.SCAN_AND_CONNECT;
        mConnectedToys = 0;
        mMaxToys = maxNumberOfToys;
        // Must come before startScan, which builds its filter from mConfig.
        parseToyConfig(toyConfig);
        startScan();
    }

    /**
     * Parse and validate Toy Configuration
     *
     * @param toyConfig Toy Configration as JSON string
     */
    private void parseToyConfig(String toyConfig) {
        try {
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            mConfig = new Gson().fromJson(toyConfig, type);
        } catch (JsonSyntaxException e) {
            throw new RaldaliaToyException("invalid Toy Configuration syntax");
        } catch (JsonParseException e) {
            throw new RaldaliaToyException("Could not parse Toy Configuration");
        }
    }

    /**
     * Starts scanning for toys.
     */
    private void startScan() {
        mScanner.scan(getCriteriaMap(), mScanUpdated);
    }

    /**
     * Disconnects toys still connecting and stops scanning
     */
    public void stop() {
        // Connecting toys are disconnected before the set is cleared. Clearing first would leave
        // them connecting and untracked.
        disconnectConnectingToys();
        mScanner.stopScan();
        mDiscoveredComms.clear();
        mConnectingToys.clear();
    }

    /**
     * Builds the scan criteria, filtering on the configured toy type id when one is given.
     *
     * @return map of scan criteria
     */
    private Map<String, Integer> getCriteriaMap() {
        Map<String, Integer> criteria = new HashMap<>();
        // A missing toyTypeId leaves the criteria empty, so no type filter applies. A value of
        // 12.0 becomes 12.
        Integer toyTypeId = ConfigurationUtil.getInt(mConfig, "toyTypeId");
        if (toyTypeId != null) {
            criteria.put(LECommunicationScanner.CRITERIA_TOY_TYPE_ID, toyTypeId);
        }
        return criteria;
    }

    /**
     * Called by the communication scanner when a communication with toy info is found
     */
    private LECommunicationScanner.Listener mScanUpdated = new LECommunicationScanner.Listener() {

        @Override
        public void onCommunicationFound(Communication comm, ToyInfo toyInfo) {
            // In connect mode every found toy starts connecting, even beyond mMaxToys. The extra
            // ones are disconnected by stop() once the limit is reached. Listeners hear about the
            // toy in both modes.
            if (mScanMode == ScanMode.SCAN_AND_CONNECT) {
                connectCommunicationToyToCommunication(comm);
            } else {
                //add to cache, ready to be used when RaldaliaToy is requested via connectToy(int, String)
                mDiscoveredComms.put(comm.getUniqueId(), comm);
            }

            //notify listeners that we found a new toy.
            for (RaldaliaBLEToyScanner.Listener callback : new ArrayList<>(mToyConnectedListeners)) {
                callback.onToyInfoFound(RaldaliaBLEToyScanner.this, toyInfo);
            }
        }
    };

    /**
     * Creates a raldalia toy object from communication class and tracks it until it finishes connecting
     * @param communication the toy's communication class.
     */
    private void connectCommunicationToyToCommunication(Communication communication) {
        // The toy is given this scanner and reports back through onToyConnected when its
        // connection completes.
        RaldaliaToy raldaliaToy = null;
        if (communication instanceof TICommunication) {
            raldaliaToy = new TIToy(mConfig, (TICommunication) communication, this);
        } else if (communication instanceof DialogCommunication) {
            raldaliaToy = new DialogToy(mConfig, (DialogCommunication) communication, this);
        }
        // Only TI and Dialog communications have toy classes. Any other type throws from the scan
        // callback.
        if (raldaliaToy == null) {
            throw new RuntimeException("communication of unknown type was found, no compatible toy class exists");
        }
        // Tracked so stop() can disconnect it if it never finishes connecting.
        mConnectingToys.add(raldaliaToy);
    }

    /**
     * Called when a Raldalia toy successfully connects
     *
     * @param toy the connected Raldalia toy
     */
    public void onToyConnected(RaldaliaToy toy) {
        // Toys reporting after the limit are neither counted nor passed to listeners. With
        // mMaxToys of 1, the first toy brings the count to 1 and is reported, and stop() then
        // disconnects the rest.
        if (mConnectedToys < mMaxToys) {
            mConnectingToys.remove(toy);
            mConnectedToys++;

            // A copy, so a listener may remove itself while it is called.
            for (Listener callback : new ArrayList<>(mToyConnectedListeners)) {
                callback.onToyConnected(this, toy);
            }
        }

        // Also runs when the limit was already reached, so a late toy calls stop() again.
        if (mConnectedToys >= mMaxToys) {
            stop();
        }
    }

    /**
     * Defines the listener of the {@link RaldaliaBLEToyScanner}
     */
    public static abstract class Listener {
        /**
         * Called when a Raldalia toy successfully connects
         *
         * @param sender   the toy scanner
         * @param raldaliaToy the toy connected
         */
        public abstract void onToyConnected(RaldaliaBLEToyScanner sender, RaldaliaToy raldaliaToy);

        /**
         * Called when toy info is found
         *
         * @param sender  the toy scanner
         * @param toyInfo the toy info
         * @see RaldaliaBLEToyScanner#scanForToys()
         */
        public void onToyInfoFound(RaldaliaBLEToyScanner sender, ToyInfo toyInfo) {
            //The default implementation does nothing
        }
    }

    /**
     * enumerator for the mode of scanning for toys, {@link RaldaliaBLEToyScanner#connectToys(String, int)} or {@link RaldaliaBLEToyScanner#scanForToys()}
     */
    private enum ScanMode {
        /**
         * Found toys are only cached, for use by connectToy(int, String).
         */
        SCAN_ONLY,
        /**
         * Every found toy is connected right away.
         */
        SCAN_AND_CONNECT,
    }
}
