package com.mq.nfctool.rfid.io.translate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mq.nfctool.rfid.io.service.Tools;
import com.mq.nfctool.rfid.io.translate.frame.ApduFrame;

import org.junit.Test;

public class FmcosTest {
    private static final byte[] KEY = Tools.hexStringToBytes("11223344556677888877665544332211");

    @Test
    public void apduFrames() {
        // a reply's data reaches the caller's buffer
        ApduFrame reply = new ApduFrame();
        reply.SW1 = (byte) 0x90;
        reply.Le = 3;
        System.arraycopy(Tools.hexStringToBytes("0A0B0C"), 0, reply.DATA, 0, 3);
        byte[] buf = new byte[3];
        assertEquals(0, new Fmcos().fm_parse_apdu_with_mac(reply, buf, (byte) 3, ISO1443Constant.FM_MAC_NONE, null));
        assertEquals("0A0B0C", Tools.bytesToHexString(buf));
        // a frame with no data (Lc 0xff) encrypts its zero length byte alone, one block
        ApduFrame empty = new ApduFrame();
        empty.Lc = (byte) 0xff;
        Apdu.fm_make_des(empty, KEY, (byte) 16);
        assertEquals(8, empty.Lc);
    }

    @Test
    public void cappPurchaseInitMacCoversItsFields() {
        // balance, offline counter, overdraw limit, key version, algorithm, random
        byte[] initVal = Tools.hexStringToBytes("00000064" + "0001" + "000000" + "01" + "00" + "AABBCCDD");
        byte[] mac1 = new byte[4];
        assertTrue(new Fmcos().fm_valid_init_capp_purchase(KEY, (byte) 16, Tools.hexStringToBytes("0000001E"),
                Tools.hexStringToBytes("000000000001"), initVal, Tools.hexStringToBytes("00000007"),
                Tools.hexStringToBytes("20261216"), Tools.hexStringToBytes("153000"), mac1));

        byte[] sk = new byte[8];
        // the session key: random, offline counter and the low half of the terminal's serial number
        Apdu.fm_des(Tools.hexStringToBytes("AABBCCDD" + "0001" + "0007"), KEY, (byte) 16, sk);
        byte[] expected = new byte[4];
        // money, type 09, terminal, date and time
        Apdu.fm_make_mac_base(Tools.hexStringToBytes("0000001E" + "09" + "000000000001" + "20261216" + "153000"),
                (byte) 18, new byte[4], sk, (byte) 8, expected);
        assertArrayEquals(expected, mac1);
    }
}
