/*
 * Moves APDUs into and out of TXFRAME link frames. Outgoing APDU bytes start at tx_data[2], after
 * tx_make_iso14443_cmd has filled the front of the buffer. Each outgoing frame is marked with
 * CRC3, no bit framing and the TX_COUNT timeout. Replies are read from rx_data, whose last two
 * bytes are the status word.
 */
package com.mq.nfctool.rfid.io.translate;

import com.garnotix.RInt;
import com.mq.nfctool.rfid.io.cmd.TXFRAME;
import com.mq.nfctool.rfid.io.translate.frame.ApduFrame;

public class TxApdu {

    public static void tx_apdu_to_frame(TXFRAME frame, ApduFrame aFrame) {
        frame.mac_no = TXFRAME.MACNO;
        frame.tx_len = 6;
        TXFRAME.tx_make_iso14443_cmd(frame.tx_data);

//向卡片发送APDU
        frame.tx_data[2] = aFrame.CLA;
        frame.tx_data[3] = aFrame.INS;
        frame.tx_data[4] = aFrame.P1;
        frame.tx_data[5] = aFrame.P2;

        // An Lc of -1 (0xff) leaves out both the length byte and the data, while Lc 0 still sends
        // the length byte. For example, Lc 3 with Le 0x10 gives tx_len 6+1+3+1 = 11.
        if (aFrame.Lc != -1) {
            frame.tx_data[frame.tx_len] = aFrame.Lc;
            frame.tx_len++;
            if (aFrame.Lc != 0) {
                // Lc is a count of up to 254, unsigned.
                System.arraycopy(aFrame.DATA, 0, frame.tx_data, frame.tx_len, aFrame.Lc & 0xff);
                frame.tx_len += aFrame.Lc & 0xff;
            }
        }

        if (aFrame.Le != -1) {
            frame.tx_data[frame.tx_len] = aFrame.Le;
            frame.tx_len++;
        }

        frame.crc_enable = TXFRAME.CRC3;
        frame.bit_framing = 0;
        frame.timeout_count = TXFRAME.TX_COUNT;
    }

    public static short apdu_parse_status2(byte[] recv, int len) {
        short status;

        // rx length must be at least 2. Returns 0 for 90 00, the status word for other replies,
        // and -1 for a raw word of 0.
        status = (short) ((recv[len - 1] & 0xff) + ((recv[len - 2] & 0xff) << 8));
        if (status == ApduFrame.APDU_RESP_OK) {
            return 0;
        } else {
            if (status == 0) {
                status = -1;
            }
            return status;
        }
    }

    //可以发送来自各个层次的Apdu指令
    void tx_apdu_buf_to_frame(TXFRAME frame, byte[] req, int len) {
        frame.mac_no = TXFRAME.MACNO;
        // The frame holds len bytes of a ready-built APDU plus the two leading bytes.
        frame.tx_len = len + 2;
        TXFRAME.tx_make_iso14443_cmd(frame.tx_data);

//向卡片发送APDU
        System.arraycopy(req, 0, frame.tx_data, 2, len);
        frame.crc_enable = TXFRAME.CRC3;
        frame.bit_framing = 0;
        frame.timeout_count = TXFRAME.TX_COUNT;
    }

    public static short tx_apdu_parse_frame_status(TXFRAME frame) {
        return apdu_parse_status2(frame.rx_data, frame.rx_len);
    }

    public static int tx_apdu_parse_frame(TXFRAME frame, byte[] buf, byte len) {
        int result;

        result = tx_apdu_parse_frame_status(frame);
        if (result == 0) {
            // On success this copies the reply without its 2 status bytes, so buf must hold rx_len
            // - 2 bytes.
            System.arraycopy(frame.rx_data, 0, buf, 0, frame.rx_len - 2);
            return (0);
        }
        return result;
    }

    //parse Rx data
    public static int tx_apdu_parse_frame2(TXFRAME frame, byte[] buf, RInt len) {
        int result;

        result = tx_apdu_parse_frame_status(frame);
        if (result == 0) {
            // len.value is set only when the status is 0x9000.
            len.value = frame.rx_len - 2;
            System.arraycopy(frame.rx_data, 0, buf, 0, len.value);
            return (0);
        }
        return result;
    }

}
