package com.raldalia.platform.mw.communication.blemessaging.blefilestream;

/**
 * Dialog file system drive identifiers with their byte codes.
 */
public enum DialogFileSystemDrive
{
    FLASH(0x0),
    EEPROM(0x1),
    INTERNAL(0x2),
    VS1000(0x3),
    CONFIGURATION(0x04),
    DEFAULT(0x09),
    UNSPECIFIED(0x0a);

    private final byte mCode;

    private DialogFileSystemDrive(int code)
    {
        // Codes are narrowed to one byte. Every listed code, 0x00 through 0x0a, fits without
        // change.
        mCode = (byte)code;
    }


    public byte getValue()
    {
        return mCode;
    }
}
