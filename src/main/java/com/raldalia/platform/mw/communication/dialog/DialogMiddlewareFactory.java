/*
 * Recognises scan results from one family of Bluetooth LE toys and turns them into a ToyInfo and
 * then a DialogCommunication. parseAdvertisement accepts a result only when it advertises the UUID
 * from getServiceToScanFor and the exact expected name. It then reads the manufacturer data as a
 * manufacturer code byte, a flags byte and serial number bytes, and the serial number's toy type
 * and counter become the ToyInfo. buildCommunication later passes that ToyInfo's two ids to a new
 * DialogCommunication, and the factory keeps no state between calls.
 */
package com.raldalia.platform.mw.communication.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;
import com.raldalia.platform.mw.ssn.DialogSerialNumber;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class DialogMiddlewareFactory implements MiddlewareFactory {

    private static final String DIALOG_SCAN_ADV_NAME = "RaldaliaToy";
    private static final String RALDALIA_DIALOG_SERVICE_UUID = "0000AFB2-C919-E493-E74B-A26912E081FA";
    
    /**
     * Holds the decoded manufacturer data: manufacturerCode and flags are unsigned values from 0
     * to 255, and ssn wraps every byte after the second.
     */
    public static class RaldaliaAdvData {
        public int manufacturerCode ;
        public int flags ;
        public DialogSerialNumber ssn ;
    }

    @Override
    public ToyInfo parseAdvertisement(ParsedAdvertisedData parsedAdvertisedData) {
        // Checking if discovery result is a raldalia dialog device.
        if (isDialogPeripheral(parsedAdvertisedData)) {
            RaldaliaAdvData raldaliaAdvData = parseManufacturerSpecificData(parsedAdvertisedData.getManufacturerData());
            if(raldaliaAdvData!=null){
            	// The counter from the serial number serves as the unique id, so two toys of the
            	// same type are told apart by it.
            	int toyTypeId = raldaliaAdvData.ssn.getToyTypeId();
            	int uniqueId  = raldaliaAdvData.ssn.getCounter();
                return new ToyInfo(toyTypeId, uniqueId);
            }
        }
        // Null means the result is not this factory's device, so the scanner moves on to its next
        // factory.
        return null;
    }

    @Override
    public Communication buildCommunication(Context context, BluetoothDevice device, ToyInfo toyInfo) {
        return new DialogCommunication(context, device, toyInfo.getToyTypeId(), toyInfo.getUniqueId());
    }

    @Override
    public UUID getServiceToScanFor() {
        return UUID.fromString(RALDALIA_DIALOG_SERVICE_UUID);
    }
    
    private boolean isDialogPeripheral(ParsedAdvertisedData parsedAdvertisedData){
    	String peripheralAdvName = parsedAdvertisedData.getName();
        Set<UUID> raldaliaServiceAdvSet = parsedAdvertisedData.getServices();
        // equals is called on the constant, so a device that advertises no name fails the test
        // instead of throwing.
        return raldaliaServiceAdvSet.contains(getServiceToScanFor()) &&
                DIALOG_SCAN_ADV_NAME.equals(peripheralAdvName) ;
    }
    
    private RaldaliaAdvData parseManufacturerSpecificData(byte[] bytes) {
        // Only the two header bytes are required, so a payload of exactly two bytes still builds a
        // serial number from an empty array.
        if (bytes == null || bytes.length < 2) { return null ; }
        RaldaliaAdvData raldaliaAdvData = new RaldaliaAdvData() ;
        int byteCursor = 0 ; 
        // Masking with 0xff turns a signed byte such as -1 into 255.
        raldaliaAdvData.manufacturerCode = (bytes[byteCursor++] & 0xff) ;
        raldaliaAdvData.flags  = (bytes[byteCursor++] & 0xff) ;
        
        byte[] ssnBytes = Arrays.copyOfRange(bytes, byteCursor, bytes.length);
        raldaliaAdvData.ssn = new DialogSerialNumber(ssnBytes);
        return raldaliaAdvData ;
    }

}
