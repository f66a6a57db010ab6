/*
 * Recognises scan results from the console family of Bluetooth LE devices and turns them into a
 * ToyInfo and then a TICommunication. A result passes only when its name is present and equals the
 * console name and its service set contains the UUID from getServiceToScanFor. Its manufacturer
 * data must then hold at least eight bytes. The parsed system id, not the toy serial, becomes the
 * ToyInfo's unique id, which buildCommunication later passes to TICommunication together with the
 * toy type.
 */
package com.raldalia.platform.mw.communication.ti;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.raldalia.platform.mw.communication.Communication;
import com.raldalia.platform.mw.communication.MiddlewareFactory;
import com.raldalia.platform.mw.communication.ToyInfo;
import com.raldalia.platform.mw.scanner.ParsedAdvertisedData;

import java.util.Set;
import java.util.UUID;

public class TIMiddlewareFactory implements MiddlewareFactory {

    private static final String TI_SCAN_ADV_NAME = "RaldaliaConsole";
    private static final String RALDALIA_TI_SERVICE_UUID = "00FFAFB2-C919-E493-E74B-A26912E081FA";
    
    /**
     * Decoded manufacturer data: two unsigned single bytes followed by three big-endian unsigned
     * 16-bit values.
     */
    public static class RaldaliaAdvConsoleData {
        public int manufacturerCode ;
        public int flags ;
        public int systemId ;
        public int toyTypeId ;
        public int toySerial ;
    }

    @Override
    public ToyInfo parseAdvertisement(ParsedAdvertisedData parsedAdvertisedData) {
        // Checking if discovery result is a raldalia ti device.
        if (isTIPeripheral(parsedAdvertisedData)) {
            RaldaliaAdvConsoleData raldaliaAdvConsoleData = parseManufacturerSpecificData(parsedAdvertisedData.getManufacturerData());
            if(raldaliaAdvConsoleData!=null){
                return new ToyInfo(raldaliaAdvConsoleData.toyTypeId, raldaliaAdvConsoleData.systemId);
            }
        }
        return null;
    }

    @Override
    public Communication buildCommunication(Context context, BluetoothDevice device, ToyInfo toyInfo) {
        return new TICommunication(context, device, toyInfo.getToyTypeId(), toyInfo.getUniqueId());
    }

    @Override
    public UUID getServiceToScanFor() {
        return UUID.fromString(RALDALIA_TI_SERVICE_UUID);
    }
    
    private boolean isTIPeripheral(ParsedAdvertisedData parsedAdvertisedData){
    	String peripheralAdvName = parsedAdvertisedData.getName();
        Set<UUID> raldaliaServiceAdvSet = parsedAdvertisedData.getServices();
        return peripheralAdvName != null && raldaliaServiceAdvSet.contains(getServiceToScanFor()) &&
                peripheralAdvName.equals(TI_SCAN_ADV_NAME);
    }
    
    private RaldaliaAdvConsoleData parseManufacturerSpecificData(byte[] bytes) {
        // Eight bytes cover the two header bytes plus three 2-byte fields, and any further bytes
        // are ignored.
        if (bytes == null || bytes.length < 8) { return null ; }
        RaldaliaAdvConsoleData raldaliaAdvConsoleData = new RaldaliaAdvConsoleData() ;
        int byteCursor = 0 ; 
        raldaliaAdvConsoleData.manufacturerCode = (bytes[byteCursor++] & 0xff) ;
        raldaliaAdvConsoleData.flags  = (bytes[byteCursor++] & 0xff) ;
        // Reads bytes 2 and 3 big-endian, so 0x01 0x2C gives 300. The high byte comes from the
        // cursor and the low byte from a fixed index, so the extra increment below keeps the
        // cursor aligned for the next field.
        raldaliaAdvConsoleData.systemId = (((bytes[byteCursor++] & 0xff) << 8) | (bytes[3] & 0xff)) ;
        byteCursor++ ;
        // Same pattern on bytes 4 and 5, giving the toy type.
        raldaliaAdvConsoleData.toyTypeId = (((bytes[byteCursor++] & 0xff) << 8) | (bytes[5] & 0xff)) ;
        byteCursor++ ;
        // Bytes 6 and 7 give toySerial, which parseAdvertisement does not pass on.
        raldaliaAdvConsoleData.toySerial = (((bytes[byteCursor++] & 0xff) << 8) | (bytes[7] & 0xff)) ;
        return raldaliaAdvConsoleData ;
    }

}
