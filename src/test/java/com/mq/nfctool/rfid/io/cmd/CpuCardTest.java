/*
 * Robolectric tests of the CPU-card calls of _14443ACommApi on a card placed before each test,
 * with IOManager's serial port opened on /dev/ttyHSL1 and released after. The calls cover binary
 * and record files, MAC-protected and encrypted line modes, key and PIN handling, and purse load,
 * purchase, cash, unload and limit updates. Each call returns 0 on success. On failure it returns
 * either the card's status word, such as 0x6A83 or 0x63C2, or one of the library's own error
 * constants, and the tests assert these exact values. Output lengths come back through RInt
 * arguments, and data through caller-sized arrays.
 */
package com.mq.nfctool.rfid.io.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garnotix.RInt;
import com.garnotix.m10a.reader.Card;
import com.garnotix.m10a.reader.ReaderModule;
import com.mq.nfctool.rfid.io.service.IOManager;
import com.mq.nfctool.rfid.io.service.Tools;
import com.mq.nfctool.rfid.io.translate.ISO1443Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CpuCardTest {
    /**
     * Line modes for the file calls: NONE is passed with a null key, while MAC and the MACDES mode
     * below take a 16-byte key.
     */
    private static final byte NONE = ISO1443Constant.FM_MAC_NONE;
    private static final byte MAC = ISO1443Constant.FM_MAC_16;
    /**
     * KEY is written into the card as a key in keysAndPins and purse and is used for MACs here;
     * OTHER_KEY is a different 16-byte key that the card must refuse.
     */
    private static final byte[] KEY = hex("11223344556677888877665544332211");
    private static final byte[] OTHER_KEY = hex("0102030405060708090A0B0C0D0E0F10");
    /**
     * Fields passed to the purse calls: a 6-byte POS value, a 4-byte serial number, a 4-byte date
     * and a 3-byte time.
     */
    private static final byte[] POS = hex("000000000001");
    private static final byte[] SN = hex("00000001");
    private static final byte[] DATE = hex("20261216");
    private static final byte[] TIME = hex("153000");

    private static byte[] hex(String hex) {
        return Tools.hexStringToBytes(hex);
    }

    @Before
    public void open() {
        ReaderModule.placeCard(Card.mifareClassic1K(hex("5A3C9621")));
        // The port opens with no packet listener, so each command simply writes to the card and
        // reads its answer through IOManager.
        IOManager.INSTANCE.addRfidListener(null, "/dev/ttyHSL1");
    }

    @After
    public void close() {
        IOManager.INSTANCE.removeRfidListener();
    }

    @Test
    public void files() {
        byte[] ats = new byte[16];
        // Init_Cpu fills ats; only its first 8 bytes are checked.
        assertEquals(0, _14443ACommApi.ISO14443A_Init_Cpu(new byte[8], ats));
        assertEquals("0675778102800000", Tools.bytesToHexString(Arrays.copyOf(ats, 8)));
        // Erasing the DF empties it before two files are made: 0005 is used as a binary file and
        // 0006 as a record file.
        assertEquals(0, _14443ACommApi.ISO14443A_EraseDf());
        assertEquals(0, _14443ACommApi.ISO14443A_CreateFile(hex("0005"), hex("2800200000"), (byte) 5));
        assertEquals(0, _14443ACommApi.ISO14443A_CreateFile(hex("0006"), hex("2A0510"), (byte) 3));

        byte[] read = new byte[8];
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBinary((byte) 5, (short) 0, hex("0102030405060708"), (short) 8, NONE, null));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 5, (short) 0, read, (short) 8, NONE, null));
        assertEquals("0102030405060708", Tools.bytesToHexString(read));
        // Writes 4 bytes at offset 8 in MAC mode after the 8 plain bytes; a MAC read of 6 bytes
        // from offset 6 then returns 0708 from the plain write followed by A1A2A3A4, so both modes
        // address the same file contents.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBinary((byte) 5, (short) 8, hex("A1A2A3A4"), (short) 4, MAC, KEY));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 5, (short) 6, read, (short) 6, MAC, KEY));
        assertEquals("0708A1A2A3A4", Tools.bytesToHexString(Arrays.copyOf(read, 6)));

        RInt len = new RInt(0);
        byte[] record = new byte[16];
        assertEquals(0, _14443ACommApi.ISO14443A_AppendRecord((byte) 6, hex("AAAA"), (byte) 2, NONE, null));
        assertEquals(0, _14443ACommApi.ISO14443A_AppendRecord((byte) 6, hex("BBBBBB"), (byte) 3, MAC, KEY));
        // Record 1 held AAAA from the first append; WriteRecord replaces it with CCCCCCCC, while
        // record 2 keeps BBBBBB. len receives the length of each record read.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteRecord((byte) 6, (byte) 1, (byte) 4, hex("CCCCCCCC"), (byte) 4, NONE, null));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadRecord((byte) 6, (byte) 1, (byte) 0, record, len, NONE, null));
        assertEquals("CCCCCCCC", Tools.bytesToHexString(Arrays.copyOf(record, len.value)));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadRecord((byte) 6, (byte) 2, (byte) 0, record, len, MAC, KEY));
        assertEquals("BBBBBB", Tools.bytesToHexString(Arrays.copyOf(record, len.value)));
        // A third record does not exist in this two-record file and gives 0x6A83; file 7 was never
        // created in this test and gives 0x6A82.
        assertEquals(0x6A83, _14443ACommApi.ISO14443A_ReadRecord((byte) 6, (byte) 3, (byte) 0, record, len, NONE, null));
        assertEquals(0x6A82, _14443ACommApi.ISO14443A_ReadBinary((byte) 7, (short) 0, read, (short) 1, NONE, null));
    }

    @Test
    public void filesOfMoreThan127Bytes() {
        // data[i] is the low byte of i, so the bytes run 00..FF and then 00..2B.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertEquals(0, _14443ACommApi.ISO14443A_CreateFile(hex("0007"), hex("2801400000"), (byte) 5));
        // At 300 bytes, a single transfer in either direction is longer than 127 bytes, so the
        // write in MAC mode and the reads in both modes must be split and joined again by the
        // library.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBinary((byte) 7, (short) 0, data, (short) 300, MAC, KEY));
        byte[] read = new byte[300];
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 7, (short) 0, read, (short) 300, NONE, null));
        assertArrayEquals(data, read);
        read = new byte[300];
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 7, (short) 0, read, (short) 300, MAC, KEY));
        assertArrayEquals(data, read);
        // Offset 256 does not fit in one byte; this read must return bytes 256 to 299 of the data.
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 7, (short) 256, read, (short) 44, NONE, null));
        assertArrayEquals(Arrays.copyOfRange(data, 256, 300), Arrays.copyOf(read, 44));

        RInt len = new RInt(0);
        byte[] record = new byte[200];
        assertEquals(0, _14443ACommApi.ISO14443A_CreateFile(hex("0008"), hex("2A05C8"), (byte) 3));
        // A single 200-byte record is appended to the new record file, and ReadRecord reports len
        // 200.
        assertEquals(0, _14443ACommApi.ISO14443A_AppendRecord((byte) 8, Arrays.copyOf(data, 200), (byte) 200, NONE, null));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadRecord((byte) 8, (byte) 1, (byte) 0, record, len, NONE, null));
        assertEquals(200, len.value);
        assertArrayEquals(Arrays.copyOf(data, 200), record);
    }

    @Test
    public void lineEncryptedFiles() {
        // FM_MACDES_16 protects the data with defaultKey; the same key value unlocks PINs in
        // keysAndPins and passes the first step in purseRefusals.
        byte macDes = ISO1443Constant.FM_MACDES_16;
        byte[] defaultKey = hex("00112233445566778899AABBCCDDEEFF");
        // These attributes differ from those in files() only in the first byte, A8 and AA instead
        // of 28 and 2A; the MACDES mode is used on these two files.
        assertEquals(0, _14443ACommApi.ISO14443A_CreateFile(hex("0011"), hex("A800200000"), (byte) 5));
        assertEquals(0, _14443ACommApi.ISO14443A_CreateFile(hex("0012"), hex("AA0510"), (byte) 3));

        byte[] read = new byte[5];
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBinary((byte) 0x11, (short) 0, hex("0102030405"), (short) 5, macDes, defaultKey));
        // the card keeps what it decrypted, and the library decrypts the card's encrypted answer
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 0x11, (short) 0, read, (short) 5, NONE, null));
        assertEquals("0102030405", Tools.bytesToHexString(read));
        // Reading in MACDES mode gives the same five bytes as the plain read above.
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBinary((byte) 0x11, (short) 0, read, (short) 5, macDes, defaultKey));
        assertEquals("0102030405", Tools.bytesToHexString(read));

        RInt len = new RInt(0);
        byte[] record = new byte[16];
        assertEquals(0, _14443ACommApi.ISO14443A_AppendRecord((byte) 0x12, hex("C1C2C3"), (byte) 3, macDes, defaultKey));
        // The 3-byte record written in MACDES mode reads back with len 3 and the same bytes.
        assertEquals(0, _14443ACommApi.ISO14443A_ReadRecord((byte) 0x12, (byte) 1, (byte) 0, record, len, macDes, defaultKey));
        assertEquals(3, len.value);
        assertEquals("C1C2C3", Tools.bytesToHexString(Arrays.copyOf(record, len.value)));
    }

    @Test
    public void keysAndPins() {
        // KEY is stored as key 1 with type byte 0x39; external authentication then passes with KEY
        // and returns 0x63C0 with OTHER_KEY.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteKey((byte) 0x39, (byte) 1, KEY, (byte) 16, NONE, null));
        assertEquals(0, _14443ACommApi.ISO14443A_ExtAuthenticate((byte) 1, KEY, (byte) 16));
        assertEquals(0x63C0, _14443ACommApi.ISO14443A_ExtAuthenticate((byte) 1, OTHER_KEY, (byte) 16));

        byte[] pin = hex("123456");
        byte[] newPin = hex("654321");
        // PIN 0 starts as 123456. A wrong try returns 0x63C2, and ChangePin needs the old PIN
        // before 654321 is accepted.
        assertEquals(0, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, pin, (byte) 3));
        assertEquals(0x63C2, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, newPin, (byte) 3));
        assertEquals(0, _14443ACommApi.ISO14443A_ChangePin((byte) 0, pin, (byte) 3, newPin, (byte) 3));
        // This correct verify resets the try counter, so the three wrong tries that follow report
        // 0x63C2, 0x63C1 and 0x63C0.
        assertEquals(0, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, newPin, (byte) 3));
        // three wrong tries lock the PIN until it is unblocked
        for (int tries = 2; tries >= 0; tries--) {
            assertEquals(0x63C0 | tries, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, pin, (byte) 3));
        }
        // Once the tries are used up, even the right PIN returns 0x6983.
        assertEquals(0x6983, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, newPin, (byte) 3));
        // the PIN is sent encrypted with the unlock key: only the key that the card holds under id 0 unblocks it
        assertEquals(0x6A80, _14443ACommApi.ISO14443A_UnLockPin((byte) 0, newPin, (byte) 3, KEY, (byte) 16));
        assertEquals(0x6983, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, newPin, (byte) 3));
        byte[] defaultKey = hex("00112233445566778899AABBCCDDEEFF");
        // Unblocking with defaultKey succeeds, and newPin verifies again afterwards.
        assertEquals(0, _14443ACommApi.ISO14443A_UnLockPin((byte) 0, newPin, (byte) 3, defaultKey, (byte) 16));
        assertEquals(0, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, newPin, (byte) 3));
        // ReloadPin accepts KEY and sets the PIN back to 123456.
        assertEquals(0, _14443ACommApi.ISO14443A_ReloadPin((byte) 0, pin, (byte) 3, KEY, (byte) 16));
        assertEquals(0, _14443ACommApi.ISO14443A_VerifyPin((byte) 0, pin, (byte) 3));
    }

    /**
     * Reads the balance with the false flag into buf and takes its first 4 bytes as an unsigned
     * big-endian amount; any nonzero return fails the calling test.
     */
    private static int balance() {
        byte[] buf = new byte[8];
        assertEquals(0, _14443ACommApi.ISO14443A_GetBalance(false, buf, (byte) 0));
        return new java.math.BigInteger(1, Arrays.copyOf(buf, 4)).intValue();
    }

    @Test
    public void purse() {
        // KEY is stored as key 2 with type byte 0x3E; the purse calls below use key id 2 with KEY
        // as both keys.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteKey((byte) 0x3E, (byte) 2, KEY, (byte) 16, NONE, null));
        assertEquals(0, _14443ACommApi.ISO14443A_CreditLoadEx(false, (byte) 2, hex("00000064"), POS, DATE, TIME, KEY, (byte) 16, KEY, (byte) 16));
        assertEquals(100, balance());
        // Load 0x64 = 100 gives a balance of 100; a purchase of 0x1E = 30 and a cash withdrawal of
        // 0x0A = 10 leave 60.
        assertEquals(0, _14443ACommApi.ISO14443A_PurchaseEx(false, (byte) 2, hex("0000001E"), POS, SN, DATE, TIME, KEY, (byte) 16, KEY, (byte) 16));
        assertEquals(0, _14443ACommApi.ISO14443A_CashEx((byte) 2, hex("0000000A"), POS, SN, DATE, TIME, KEY, (byte) 16, KEY, (byte) 16));
        assertEquals(60, balance());
        // the load and unload TACs cover the balance after them
        assertEquals(0, _14443ACommApi.ISO14443A_CreditLoadEx(false, (byte) 2, hex("0000000A"), POS, DATE, TIME, KEY, (byte) 16, KEY, (byte) 16));
        // Loading 10 gives 70; unloading 0x14 = 20 gives 50. UpdateLimitEx leaves the balance at
        // 50.
        assertEquals(0, _14443ACommApi.ISO14443A_CreditUnLoadEx(new byte[]{2}, hex("00000014"), POS, DATE, TIME, KEY, (byte) 16));
        assertEquals(0, _14443ACommApi.ISO14443A_UpdateLimitEx((byte) 2, POS, hex("000100"), DATE, TIME, KEY, (byte) 16, KEY, (byte) 16));
        assertEquals(50, balance());
    }

    @Test
    public void purseRefusals() {
        // key id 3 holds the card's default key, not KEY
        assertEquals(_14443ACommApi.ISO14443A_INIT_LOAD_ERROR, _14443ACommApi.ISO14443A_CreditLoadEx(true, (byte) 3, hex("00000064"), POS, DATE, TIME, KEY, (byte) 16, KEY, (byte) 16));
        byte[] defaultKey = hex("00112233445566778899AABBCCDDEEFF");
        // With defaultKey as the first key the init step passes, but KEY as the second key fails
        // the credit step, so both keys must match the card.
        assertEquals(_14443ACommApi.ISO14443A_CREDIT_LOAD_ERROR, _14443ACommApi.ISO14443A_CreditLoadEx(true, (byte) 3, hex("00000064"), POS, DATE, TIME, defaultKey, (byte) 16, KEY, (byte) 16));
        // Expected values are cast to short, so these card refusals come back as negative ints. A
        // purchase of 101 with both keys set to defaultKey gives 0x9401, and a purchase of 1 with
        // KEY as the first key gives 0x9302.
        assertEquals((short) 0x9401, _14443ACommApi.ISO14443A_PurchaseEx(true, (byte) 3, hex("00000065"), POS, SN, DATE, TIME, defaultKey, (byte) 16, defaultKey, (byte) 16));
        assertEquals((short) 0x9302, _14443ACommApi.ISO14443A_PurchaseEx(true, (byte) 3, hex("00000001"), POS, SN, DATE, TIME, KEY, (byte) 16, defaultKey, (byte) 16));
    }
}
