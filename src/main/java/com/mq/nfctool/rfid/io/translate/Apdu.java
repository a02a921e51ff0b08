/*
 * Helpers for smart-card APDU exchange: status-word checks, copying of response data, and the
 * DES/3DES encryption and MAC steps applied to an ApduFrame before it is sent. fm_make_des and
 * fm_make_mac rewrite the frame's DATA and Lc in place, so the frame must be fully built before
 * either is called. Both reach the ciphers through fm_des, which picks triple DES for a 16-byte
 * key and single DES otherwise. The status parsers return 0 for 0x9000 and a nonzero status word
 * otherwise.
 */
package com.mq.nfctool.rfid.io.translate;

import com.mq.nfctool.rfid.io.translate.frame.ApduFrame;
import com.mq.nfctool.rfid.io.util.ByteUtils;

public class Apdu {

    public static boolean apdu_resp_success(short status) {
        if (status == ApduFrame.APDU_RESP_OK) {
            return true;
        }
        return false;
    }

    /**
     * Joins SW1 as the high byte with SW2. For example, 6A 82 gives 0x6A82, which is returned as
     * is, and 90 00 gives 0. A raw word of 0 is turned into -1 so that a failure can never read as
     * success.
     */
    public static short apdu_parse_status(ApduFrame aframe) {
        short status;
        status = (short) (((aframe.SW1 << 8)) | ((aframe.SW2)));

        if (apdu_resp_success(status)) {
            return 0;
        } else {
            if (status == 0) {
                status = -1;
            }
            return status;
        }
    }

    /**
     * Gives the same result as apdu_parse_status, but takes SW1 and SW2 from recv[len-2] and
     * recv[len-1], so len must be at least 2.
     */
    public static int apdu_parse_status2(byte[] recv, int len) {
        short status;
        // SW1 is the high byte, SW2 the low byte
        status = (short) ((recv[len - 1] & 0xff) + ((recv[len - 2] & 0xff) << 8));
        if (apdu_resp_success(status)) {
            return 0;
        } else {
            if (status == 0) {
                status = -1;
            }
            return status;
        }
    }

    /**
     * Copies response data only when the status is 0x9000. The copy length comes from Le, where
     * 0xff means none, not from the len argument, and buf must hold that many bytes. On failure
     * buf is left untouched and the status word is returned.
     */
    public static int apdu_parse_data(ApduFrame aFrame, byte[] buf, byte len) {
        int result;

        result = apdu_parse_status(aFrame);
        if (result == 0) {
            if (aFrame.Le != (byte) 0xff) {
                len = aFrame.Le;
            } else {
                len = 0x00;
            }
            System.arraycopy(aFrame.DATA, 0, buf, 0, len & 0xff);
            return (0);
        }
        return result;
    }

    //返回密钥长度 用于计算mac
    public static int get_key_len(byte mac_type) {


        // The three *_16 types get a 16-byte key; every other type, FM_MAC_NONE included, gets 8.
        if ((mac_type == ISO1443Constant.FM_MAC_16) ||
                (mac_type == ISO1443Constant.FM_DES_16) ||
                (mac_type == ISO1443Constant.FM_MACDES_16)) {
            return ISO1443Constant.ISO14443A_KEY_LONG;
        } else {
            return ISO1443Constant.ISO14443A_KEY_SHORT;
        }
    }

    public static boolean is_mac_none(byte mac_type) {
        if ((mac_type == ISO1443Constant.FM_MAC_NONE)) {
            return true;
        }
        return false;
    }

    public static boolean is_mac(byte mac_type) {
        if ((mac_type == ISO1443Constant.FM_MAC_8) ||
                (mac_type == ISO1443Constant.FM_MAC_16) ||
                (mac_type == ISO1443Constant.FM_MACDES_8) ||
                (mac_type == ISO1443Constant.FM_MACDES_16)) {
            return true;
        }
        return false;
    }

    public static void fm_des(byte[] src, byte[] key, byte key_len, byte[] dst) {


        // A 16-byte key selects triple DES. Any other length runs single DES with mode flag 1,
        // which fm_undes mirrors with flag 0.
        if (key_len == ISO1443Constant.ISO14443A_KEY_LONG) {

            D3Des.ThreeDES_Encript(key, src, dst);
        } else {

            D3Des.Des(src, dst, key, 1);
        }
    }

    public static void fm_undes(byte[] src, byte[] key, byte key_len, byte[] dst) {

        if (key_len == ISO1443Constant.ISO14443A_KEY_LONG) {

            D3Des.ThreeDES_Decript(key, src, dst);
        } else {

            D3Des.Des(src, dst, key, 0);
        }
    }

    //Des加密值保存到DATA域
    static void fm_make_des(ApduFrame aFrame, byte[] mac_key, byte mac_key_len) {

        byte[] buf = new byte[ApduFrame.APDU_BUF_LEN];
        int len = 0;
        int i;

        // 0xff marks a frame with no data; any other Lc is a count of up to 254, unsigned.
        if (aFrame.Lc != (byte) 0xff) {
            buf[0] = aFrame.Lc;
            System.arraycopy(aFrame.DATA, 0, buf, 1, aFrame.Lc & 0xff);
            len = (aFrame.Lc & 0xff) + 1;
        } else {
            buf[0] = 0x00;
            len = 1;
        }

        //补够8个
        if ((len % 8) != 0) {
            buf[len] = (byte) 0x80;
            len++;
        }

        while ((len % 8) != 0) {
            buf[len] = 0;
            len++;
        }

        int n = 8;
        int u = len / 8;
        byte[] block = new byte[n];

        // Each 8-byte block is enciphered on its own and written back over DATA from offset 0. Lc
        // then counts the padded ciphertext with the length byte included, for example 8 for an
        // input Lc of 5.
        for (i = 0; i < u; i++) {

            fm_des(ByteUtils.cutByte(buf, i * n), mac_key, mac_key_len, block);
            System.arraycopy(block, 0, aFrame.DATA, i * n, n);
        }


        aFrame.Lc = (byte) len;
    }

    public static void fm_make_mac_base(byte[] src, byte src_len, byte[] init_value, byte[] mac_key, byte mac_key_len, byte[] mac) {
        int len = 0;
        int i, j;
        byte[] buf = new byte[ApduFrame.APDU_BUF_LEN];
        byte[] temp = new byte[ISO1443Constant.ISO14443A_KEY_LONG];
        byte[] dest = new byte[ISO1443Constant.ISO14443A_KEY_LONG];
        // src_len is a count of up to 255, unsigned.
        len = src_len & 0xff;
        System.arraycopy(src, 0, buf, 0, len);
        //append 0x80
        buf[len] = (byte) 0x80;
        len++;

        //Append 0x0
        while ((len % 8) != 0) {
            buf[len] = 0x00;
            len++;
        }

        // Only the first 4 bytes of init_value seed the chain; the rest of the first XOR input
        // starts at zero.
        System.arraycopy(init_value, 0, dest, 0, ISO1443Constant.ISO14443A_CHALLENGE_SHORT);
        System.arraycopy(init_value, 0, temp, 0, ISO1443Constant.ISO14443A_CHALLENGE_SHORT);
        int n = 8;
        int u = len / 8;

        // Each block is XORed into the previous result and then enciphered. With a 16-byte key
        // only the last block uses triple DES and the others use single DES. The MAC is the first
        // 4 bytes of the final result.
        for (i = 0; i < u; i++) {

            for (j = 0; j < n; j++) {
                dest[j] ^= buf[(i * 8) + j];
            }

            System.arraycopy(dest, 0, temp, 0, 8);


            if ((mac_key_len == ISO1443Constant.ISO14443A_KEY_LONG) && (i == u - 1)) {
                fm_des(temp, mac_key, ISO1443Constant.ISO14443A_KEY_LONG, dest);
            } else {
                fm_des(temp, mac_key, ISO1443Constant.ISO14443A_KEY_SHORT, dest);
            }
        }
        System.arraycopy(dest, 0, mac, 0, ISO1443Constant.ISO14443A_MAC_LEN);
    }

    //mac值保存到原始数据后面
    public static void fm_make_mac(ApduFrame aFrame, byte[] init_value, byte[] mac_key, byte mac_key_len) {
        byte len = 0;
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] buf = new byte[ApduFrame.APDU_BUF_LEN];
        if (aFrame.Lc == (byte) 0xff) {
            aFrame.Lc = 0;
        }
        // An Lc of 0xff, meaning no data, is first treated as 0 and then raised by the 4 MAC
        // bytes, and the header below carries the raised Lc. The original Lc must stay at or below
        // 251, or the raised byte wraps.
        aFrame.Lc += ISO1443Constant.ISO14443A_MAC_LEN;  //加上MAC值所占长度

        buf[0] = aFrame.CLA;
        buf[1] = aFrame.INS;
        buf[2] = aFrame.P1;
        buf[3] = aFrame.P2;
        buf[4] = aFrame.Lc;
        System.arraycopy(aFrame.DATA, 0, buf, 5, (aFrame.Lc & 0xff) - ISO1443Constant.ISO14443A_MAC_LEN);
        // The MAC input is the 5 header bytes plus the original data. For example, original Lc 10
        // becomes Lc 14, giving 15 input bytes padded to 16, and the MAC lands in DATA[10..13].
        len = (byte) (aFrame.Lc + 5 - ISO1443Constant.ISO14443A_MAC_LEN);
        fm_make_mac_base(buf, len, init_value, mac_key, mac_key_len, mac);

        System.arraycopy(mac, 0, aFrame.DATA, (aFrame.Lc & 0xff) - ISO1443Constant.ISO14443A_MAC_LEN, ISO1443Constant.ISO14443A_MAC_LEN);
    }


}
