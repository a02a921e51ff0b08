/*
 * Sizes and MAC-mode codes for ISO 14443-A cards and the APDU security helpers. The fields are
 * static but not final, so they can be reassigned at run time.
 */
package com.mq.nfctool.rfid.io.translate;

public class ISO1443Constant {
    public static byte ISO14443A_MIFARE_ULTRALIGHT = 0x44;
    public static byte ISO14443A_MIFARE_S50 = 0x04;
    public static int ISO14443A_UID_LEN = 5;
    public static int ISO14443A_NOCHECK_UID_LEN = 4;
    public static int ISO14443A_LONG_UID_LEN = 7;
    public static int ISO14443A_KEYA_LEN = 6;
    public static int ISO14443A_KEYB_LEN = 6;
    public static int ISO14443A_KEY_LEN = 6;
    public static int ISO14443A_BLOCK_LEN = 16;
    public static int ISO14443A_PAGE_LEN = 4;
    public static int ISO14443A_BLOCKSPERSECTOR = 4;
    public static int ISO14443A_SECTOR_COUNT = 128;
    /**
     * 128 sectors × 4 blocks × 16 bytes = 8192, fixed once when the class initialises.
     */
    public static int ISO14443A_TOTALBYTES = (ISO14443A_SECTOR_COUNT
            * ISO14443A_BLOCKSPERSECTOR * ISO14443A_BLOCK_LEN);
    public static int ISO14443A_KEYBLOCK = (3);
    public static int ISO14443A_RESETINFO_LEN = 16;
//	随机数挑战

    public static byte ISO14443A_CHALLENGE_LONG = 8;
    /**
     * Apdu seeds MAC chaining with this many bytes of the initial value, uses KEY_LONG versus
     * KEY_SHORT to choose triple DES or DES, and keeps MAC_LEN bytes of the result.
     */
    public static byte ISO14443A_CHALLENGE_SHORT = 4;
    public static byte ISO14443A_KEY_LONG = 16;
    public static byte ISO14443A_KEY_SHORT = 8;
    public static byte ISO14443A_MAC_LEN = 4;
    public static byte ISO14443A_PIN_LEN = 8;
    public static byte FM_MAC_NONE = 0;
    public static byte FM_MAC_8 = 1;
    public static byte FM_MAC_16 = 2;
    public static byte FM_DES_8 = (byte) 0xff;
    public static byte FM_DES_16 = (byte) 0xff;
    public static byte FM_MACDES_8 = 3;
    public static byte FM_MACDES_16 = 4;

}
