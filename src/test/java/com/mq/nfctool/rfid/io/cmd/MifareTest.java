/*
 * Robolectric tests of the MIFARE Classic and Ultralight calls of _14443ACommApi, with a card
 * placed before each test and IOManager's port opened on /dev/ttyHSL1 and closed after. InitMifare
 * fills the shared type, len and uid, and later calls take uid for authentication and type.value
 * for block access. A block of a Classic card is readable or writable only after its sector has
 * been authenticated with the matching key; the multi-block calls take the key themselves. The
 * Ultralight test swaps in a different card mid-test.
 */
package com.mq.nfctool.rfid.io.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garnotix.RInt;
import com.garnotix.m10a.reader.Card;
import com.garnotix.m10a.reader.ReaderModule;
import com.mq.nfctool.rfid.io.service.IOManager;
import com.mq.nfctool.rfid.io.service.Noise;
import com.mq.nfctool.rfid.io.service.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MifareTest {
    private static final byte[] KEY = Tools.hexStringToBytes("FFFFFFFFFFFF");
    private final RInt type = new RInt(0);
    private final RInt len = new RInt(0);
    /**
     * Seven bytes holds the longest UID used here, the Ultralight's 7-byte UID.
     */
    private final byte[] uid = new byte[7];

    @Before
    public void open() {
        ReaderModule.placeCard(Card.mifareClassic1K(Tools.hexStringToBytes("5A3C9621")));
        IOManager.INSTANCE.addRfidListener(null, "/dev/ttyHSL1");
    }

    @After
    public void close() {
        IOManager.INSTANCE.removeRfidListener();
    }

    @Test
    public void blocks() {
        assertTrue(_14443ACommApi.ISO14443A_ReadVersion().contains("14443A"));
        assertEquals(0, _14443ACommApi.ISO14443A_InitMifare(type, uid, len));
        // For a 4-byte UID, len is 5 and the fifth byte is the BCC: 5A^3C^96^21 = D1.
        assertEquals(5, len.value);
        assertEquals(4, type.value);
        assertEquals("5A3C9621D1", Tools.bytesToHexString(Arrays.copyOf(uid, 5)));

        byte[] data = Tools.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] read = new byte[16];
        // Authentication in mode 0 with FFFFFFFFFFFF on block 1 opens sector 0 for the write and
        // read that follow.
        assertEquals(0, _14443ACommApi.ISO14443A_Authentication((byte) 0, (byte) 1, uid, KEY));
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBlock((byte) 1, data, type.value));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBlock((byte) 1, read, type.value));
        assertArrayEquals(data, read);
        // another sector is not authenticated, and a wrong key is refused
        assertNotEquals(0, _14443ACommApi.ISO14443A_ReadBlock((byte) 4, read, type.value));
        assertNotEquals(0, _14443ACommApi.ISO14443A_Authentication((byte) 0, (byte) 4, uid, new byte[6]));
    }

    @Test
    public void multiBlockAcrossASectorTrailer() {
        assertEquals(0, _14443ACommApi.ISO14443A_InitMifare(type, uid, len));
        byte[] data = new byte[64];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Counting 3 data blocks from block 1 gives blocks 1 and 2, then block 4 after skipping
        // trailer 3, so the next block is 5.
        assertEquals(5, _14443ACommApi.ISO14443A_CalcNextBlock((byte) 1, (byte) 3));
        // The 64 bytes go into blocks 1, 2, 4 and 5, skipping trailer 3, so block 4 holds data
        // bytes 32 to 47.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteMultiBlock(uid, (byte) 1, (byte) 4, (byte) 0, KEY, data));
        byte[] read = new byte[64];
        assertEquals(0, _14443ACommApi.ISO14443A_ReadMultiBlock(uid, (byte) 1, (byte) 4, (byte) 0, KEY, read));
        assertArrayEquals(data, read);

        byte[] block4 = new byte[16];
        assertEquals(0, _14443ACommApi.ISO14443A_Authentication((byte) 0, (byte) 4, uid, KEY));
        assertEquals(0, _14443ACommApi.ISO14443A_ReadBlock((byte) 4, block4, type.value));
        assertArrayEquals(Arrays.copyOfRange(data, 32, 48), block4);
    }

    @Test
    public void ultralightPages() {
        // Placing an Ultralight with a 7-byte UID replaces the Classic card for the rest of this
        // test.
        ReaderModule.placeCard(Card.ultralight(Tools.hexStringToBytes("04A1B2C3D4E5F6")));
        assertEquals(0, _14443ACommApi.ISO14443A_InitMifare(type, uid, len));
        assertEquals(7, len.value);
        assertEquals("04A1B2C3D4E5F6", Tools.bytesToHexString(uid));

        byte[] ndef = Tools.hexStringToBytes("0311D1010D5501");
        assertEquals(0, _14443ACommApi.ISO14443NFC_WriteMultiBlock(ndef, type.value));
        StringBuffer pages = new StringBuffer();
        // Pages come back as "PageN:hex" lines. Page 0 starts with the UID, and the 7 NDEF bytes
        // sit in pages 5 and 6, zero-padded.
        assertEquals(0, _14443ACommApi.ISO14443NFC_ReadMultiBlock(new byte[4], type.value, pages));
        assertTrue(pages.toString(), pages.toString().startsWith("Page0:04A1B2"));
        assertTrue(pages.toString(), pages.toString().contains("Page5:0311D101\nPage6:0D550100\n"));
        // a page whose data the card does not take fails the write
        Noise.onNextFrameWith("0311D101");
        assertNotEquals(0, _14443ACommApi.ISO14443NFC_WriteMultiBlock(ndef, type.value));
    }
}
