/*
 * Runs Bluetooth LE discovery and turns each matching advertisement into a Communication handed to
 * a listener. getScanner provides one process-wide instance, a JellyBeanLECommunicationScanner,
 * which supplies scan and stopScan. onBluetoothDiscovered takes each discovered device with its
 * raw scan record: it parses the record once, offers it to each middleware factory in turn (the
 * console factory first), filters the result by the criteria given to scan(criteria, listener),
 * records the built Communication by toy type and notifies the listener. Every call to scan
 * replaces the shared criteria and listener.
 */
package com.raldalia.platform.mw.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.communication.dialog.DialogMiddlewareFactory;
import com.raldalia.platform.mw.communication.ti.TIMiddlewareFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("deprecation")
public abstract class LECommunicationScanner {

	private static final String TAG = LECommunicationScanner.class.getSimpleName();
	
	// A singleton instance.
	private static LECommunicationScanner sBLECommunicationScanner;
	
	/**
	 * These match the service UUIDs that the two factories scan for.
	 */
	public final UUID TI_RALDALIA_SERVICE_UUID = UUID.fromString("00FFAFB2-C919-E493-E74B-A26912E081FA") ; 
	public final UUID DIALOG_RALDALIA_SERVICE_UUID = UUID.fromString("0000AFB2-C919-E493-E74B-A26912E081FA") ;
	
	protected BluetoothAdapter mBluetoothAdapter;

	private List<MiddlewareFactory> mMiddlewareFactories;
	private Context mContext;

    /**
     * Keys read from the criteria map; when a key is absent, nothing is filtered on that field.
     */
    public static final String CRITERIA_TOY_TYPE_ID = "CriteriaToyTypeID";
    public static final String CRITERIA_TOY_UNIQUE_ID = "CriteriaUniqueID";
    // Map that contains criteria for scanning, for example: filter only toy type 100.
    private Map<String, Integer> mScanCriteria;
	
	// Maps of scanned communication, the key of the map is the toy type ID
	private Map<Integer, Communication> mScannedCommunications;
	
    private Listener mListener;
	
	public interface Listener{
		void onCommunicationFound(Communication communication,  ToyInfo toyInfo);
	}

    /**
     * False both when no adapter exists and when the adapter is off or changing state.
     */
    protected static boolean isBluetoothAdapterOn(BluetoothAdapter bluetoothAdapter) {
        return bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
	
	protected LECommunicationScanner(Context context){
		// Keeping the application context means the singleton does not hold on to the caller's
		// activity.
		mContext = context.getApplicationContext();

		BluetoothManager bluetoothManager =(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null on hardware without Bluetooth, a case isBluetoothAdapterOn tolerates.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
        mScanCriteria = new HashMap<String, Integer>();
        mScannedCommunications = new HashMap<Integer, Communication>();
        mMiddlewareFactories = new ArrayList<MiddlewareFactory>() ;
        // Order matters, because each advertisement is offered to the factories in this order.
        mMiddlewareFactories.add(new TIMiddlewareFactory()) ;
        mMiddlewareFactories.add(new DialogMiddlewareFactory()) ;
	}
	
	/**
	 * The instance is created lazily on the first call; later calls ignore their context and
	 * return the same instance.
	 */
	public static LECommunicationScanner getScanner(Context context) {
	    if(sBLECommunicationScanner == null) {
	        sBLECommunicationScanner = new JellyBeanLECommunicationScanner(context);
	    }
	    return sBLECommunicationScanner;
	}
	
	/**
	 * An empty criteria map is allowed and accepts every toy.
	 */
	public void scan(Map<String, Integer> criteria, Listener listener) {
	    if(   criteria == null
	       || listener == null) {
	        throw new IllegalArgumentException("Listener and criteria can't be null");
	    }
	    
	    mListener = listener ;
	    mScanCriteria = criteria ;
	    scan();
	}
	
	protected abstract void scan();
	
    public abstract void stopScan();
	

    /**
	 * @param device the Bluetooth device discovered
	 * @param scanRecord the advertisement of the device
	 */
	protected void onBluetoothDiscovered(BluetoothDevice device, byte[] scanRecord){
		ParsedAdvertisedData parsedAdvertisedData = GenericAccessProfileParser.parse(scanRecord);

        // Every factory is tried, and a null ToyInfo simply moves on to the next one.
        for(MiddlewareFactory mwFactory : mMiddlewareFactories) {
            ToyInfo toyInfo = mwFactory.parseAdvertisement(parsedAdvertisedData);
            if(toyInfo != null){
                if(filterToyType(toyInfo)){ // check if toy is valid
                    Communication communication = mwFactory.buildCommunication(mContext, device, toyInfo);
                    if (communication == null){
                        // A factory that recognises a toy must build a Communication; null is
                        // treated as a programming error and stops the handling of this record.
                        throw new RuntimeException("The middleware factory return null communication");
                    }
                    
                    // The map is keyed by toy type, so a later toy of the same type replaces the
                    // earlier entry.
                    mScannedCommunications.put(toyInfo.getToyTypeId(), communication);
                    
                    // mListener is still null if this runs before any call to scan(criteria,
                    // listener).
                    if(mListener != null){
                        mListener.onCommunicationFound(communication, toyInfo);
                    }
                }
            }
        }
	}

    /**
     * Returns true when the toy passes: each criterion present must equal the toy's value. For
     * example, criteria {type 100} reject a toy of type 101 but accept type 100 with any unique
     * id.
     */
    private boolean filterToyType(ToyInfo toyInfo){
        boolean isFiltered = true ;
        if (mScanCriteria != null) {
            Integer criteriaToyTypeSerialNumber = mScanCriteria.get(CRITERIA_TOY_TYPE_ID);
            if (criteriaToyTypeSerialNumber != null && criteriaToyTypeSerialNumber != toyInfo.getToyTypeId()) {
                isFiltered = false ;
            }
            
            Integer criteriaToyTypeUniqueId = mScanCriteria.get(CRITERIA_TOY_UNIQUE_ID);
            if (criteriaToyTypeUniqueId != null && (criteriaToyTypeUniqueId != toyInfo.getUniqueId())) {
                isFiltered=false;
            }
        }
    	return isFiltered;
    }
}
