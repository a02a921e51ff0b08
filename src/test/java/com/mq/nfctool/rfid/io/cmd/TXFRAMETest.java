/*
 * Plain JUnit tests of TXFRAME's reply checking and command builders. reply() builds frames as the
 * reader sends them, with the CRC from Tools.caluCRC and each 0x10 doubled. tx_check_ack_nack and
 * tx_check_reg either return 0 and leave the payload in rx_data and rx_len, or return one of
 * TXFRAME's error constants. Status 0x06 marks an ACK, whose payload is data. Status 0x15 marks a
 * NAK, whose first payload byte selects the error.
 */
package com.mq.nfctool.rfid.io.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mq.nfctool.rfid.io.service.Tools;

import org.junit.Test;

public class TXFRAMETest {

    /** A reply as the reader sends it: DLE STX, mac_no 00 status payload CRC (0x10 doubled), DLE ETX. */
    private static byte[] reply(int macNo, int status, String payload) {
        byte[] body = Tools.hexStringToBytes(String.format("%02X00%02X", macNo, status) + payload);
        StringBuilder hex = new StringBuilder("1002");
        // The \G lookbehind splits the hex into 2-character bytes. The CRC is taken over the
        // unescaped body, and escaping is applied to the body and the CRC together.
        for (String b : (Tools.bytesToHexString(body) + Tools.bytesToHexString(Tools.caluCRC(body))).split("(?<=\\G..)")) {
            hex.append(b.equals("10") ? "1010" : b);
        }
        return Tools.hexStringToBytes(hex.append("1003").toString());
    }

    private static int check(byte[] recv, TXFRAME frame) {
        return TXFRAME.tx_check_ack_nack(recv, recv.length, frame);
    }

    @Test
    public void ackCarriesThePayloadAndApduRepliesDropTheirCommandBytes() {
        TXFRAME frame = new TXFRAME();
        frame.mac_no = TXFRAME.MACNO;
        assertEquals(0, check(reply(0xFF, 0x06, "AB1099"), frame));
        // The escaped 0x10 in AB1099 comes back as a single byte, so rx_len is 3.
        assertEquals(3, frame.rx_len);
        assertArrayEquals(Tools.hexStringToBytes("AB1099"), java.util.Arrays.copyOf(frame.rx_data, 3));

        // When tx_data[0] is 0x0A, the first two reply bytes 0A00 are dropped as the echoed
        // command bytes, leaving 9000 with rx_len 2.
        frame.tx_data[0] = 0x0a;
        assertEquals(0, check(reply(0xFF, 0x06, "0A009000"), frame));
        assertEquals(2, frame.rx_len);
        assertEquals((byte) 0x90, frame.rx_data[0]);
    }

    @Test
    public void badRepliesGiveTheirErrors() {
        TXFRAME frame = new TXFRAME();
        frame.mac_no = TXFRAME.MACNO;
        // Without the 10 02 head the reply gives TX_HEAD_NONE.
        assertEquals(TXFRAME.TX_HEAD_NONE, check(Tools.hexStringToBytes("FF00060000"), frame));
        byte[] corrupt = reply(0xFF, 0x06, "AB");
        // Byte 5 is the payload byte AB, after 1002 and FF 00 06, so flipping it breaks the CRC.
        corrupt[5] ^= 1;
        assertEquals(TXFRAME.TX_CRC_ERROR, check(corrupt, frame));
        assertEquals(TXFRAME.TX_MACNO_ERROR, check(reply(0x01, 0x06, "AB"), frame));
        // Each NAK payload byte maps to one error: 81 gives timeout, 01 collision, 08 CRC error,
        // and 00 a plain ACK error.
        assertEquals(TXFRAME.TX_MCU_TIMEOUT, check(reply(0xFF, 0x15, "81"), frame));
        assertEquals(TXFRAME.TX_COLL_ERROR, check(reply(0xFF, 0x15, "01"), frame));
        assertEquals(TXFRAME.TX_CRC_ERROR, check(reply(0xFF, 0x15, "08"), frame));
        assertEquals(TXFRAME.TX_ACK_ERROR, check(reply(0xFF, 0x15, "00"), frame));
        // An ACK whose payload starts with FA gives TX_WTX_ERROR.
        assertEquals(TXFRAME.TX_WTX_ERROR, check(reply(0xFF, 0x06, "FA0102"), frame));
    }

    @Test
    public void repliesAreCheckedWhereTheFrameSits() {
        TXFRAME frame = new TXFRAME();
        frame.mac_no = TXFRAME.MACNO;
        // noise before the head and after the tail
        byte[] noisy = Tools.hexStringToBytes("00" + Tools.bytesToHexString(reply(0xFF, 0x06, "AB")) + "00");
        // Bytes before the head and after the tail are ignored.
        assertEquals(0, check(noisy, frame));
        // a register reply with an escaped 0x10, in a larger receive buffer
        byte[] recv = java.util.Arrays.copyOf(reply(0xFF, 0x06, "1099"), 64);
        // The length passed is the frame's own, not the 64-byte buffer's; the escaped 1010 comes
        // back as 10, giving 1099.
        assertEquals(0, frame.tx_check_reg(recv, reply(0xFF, 0x06, "1099").length, frame));
        assertEquals("1099", Tools.bytesToHexString(java.util.Arrays.copyOf(frame.rx_data, frame.rx_len)));
    }

    @Test
    public void valueBuildersSendTheirValue() {
        TXFRAME frame = new TXFRAME();
        byte[] value = Tools.hexStringToBytes("01020304");
        TXFRAME.tx_make_increment2(frame, value);
        // The increment, decrement and write_block3 builders each send the value bytes unchanged.
        assertArrayEquals(value, java.util.Arrays.copyOf(frame.tx_data, frame.tx_len));
        frame = new TXFRAME();
        frame.tx_make_decrement2(frame, value);
        assertArrayEquals(value, java.util.Arrays.copyOf(frame.tx_data, frame.tx_len));
        frame = new TXFRAME();
        frame.tx_make_write_block3(frame, value);
        assertArrayEquals(value, java.util.Arrays.copyOf(frame.tx_data, frame.tx_len));
        frame.tx_make_write_sn(frame, value, (byte) 4);
        // tx_make_write_sn puts 4A and the length 04 before the value.
        assertEquals("4A0401020304", Tools.bytesToHexString(java.util.Arrays.copyOf(frame.tx_data, frame.tx_len)));
    }
}
