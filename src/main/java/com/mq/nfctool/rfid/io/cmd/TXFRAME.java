/*
 * Builds command frames for a serial card reader and parses the reader's replies. A tx_make_*
 * builder fills a TXFRAME's payload (tx_data, tx_len) and its control bytes.
 * tx_make_frame_with_type then lays out the wire bytes: DLE STX and the MAC byte, then a CRC over
 * everything after DLE STX, with each 0x10 inside doubled and DLE ETX at the end. On receipt,
 * tx_check_ack_nack undoes the doubling, finds the frame bounds and checks CRC and MAC. It then
 * turns the status byte into 0 or a TX_* code and copies any payload into rx_data. A static
 * counter, reset by tx_make_request, alternates the 0x0a00/0x0b00 word that tx_make_iso14443_cmd
 * writes.
 */
package com.mq.nfctool.rfid.io.cmd;

import com.mq.nfctool.rfid.io.service.Tools;
import com.mq.nfctool.rfid.io.util.ByteUtils;

/**
 * Each instance carries one exchange: builders write the outgoing payload and control bytes, and
 * the check methods write the reply payload into rx_data and its length into rx_len. Builders set
 * only the fields they name, so a field a builder skips keeps the value from the previous command.
 */
public class TXFRAME {

    //***********start tongxin error code**********
    static public byte TX_HEAD_NONE = (byte) 0xfe;//串口通信上层r返回数据没有帧头

    /**
     * Returned only by tx_check_reg; tx_check_ack_nack appends a missing DLE ETX itself instead of
     * failing.
     */
    static public byte TX_TAIL_NONE = (byte) 0xfd;//串口通信上层返回数据没有帧尾

    /**
     * Returned both when the locally computed CRC differs from the two CRC bytes of a reply and
     * when a NACK error byte has bit 0x08 set.
     */
    static public byte TX_CRC_ERROR = (byte) 0xfc;//串口通信上层返回数据CRC错误（底层r返回数据CRC错误）

    /**
     * Returned when the byte right after DLE STX in a reply differs from frame.mac_no.
     */
    static public byte TX_MACNO_ERROR = (byte) 0xfb;//串口通信上层返回数据地址MAC错误

    static public byte TX_COLL_ERROR = (byte) 0xfa;//串口通信上层返回标签碰撞错误，（底层r返回射频标签碰撞错误）

    static public byte TX_MCU_TIMEOUT = (byte) 0xf9;//串口通信上层返回表示WT超时错误

    static public byte TX_PARITY_ERROR = (byte) 0xf8;// 串口通信上层返回数据校验错误

    static public byte TX_FRAMING_ERROR = (byte) 0xf7;//串口通信上层返回数据Framing错误

    static public byte TX_FIFO_VOFL = (byte) 0xf6;//串口通信上层返回内部FIFO溢出错误

    static public byte TX_READ_EE_ERROR = (byte) 0xf5;//串口通信上层返回读内部沟通状态寄存器的错误

    static public byte TX_EE_ERROR = (byte) 0xf4;//串口通信上层返回内部EEPROM读取错误（底层返回data valid错误）

    /**
     * Fallback code: returned for an unknown status byte, for a NACK with no error bit set, or for
     * a reply too short to hold status and CRC.
     */
    static public byte TX_ACK_ERROR = (byte) 0xf3;//串口通信上层返回其他所有未定义的错误

    /**
     * Returned, with the three WTX bytes placed in rx_data, when an ACK reply carries exactly
     * three payload bytes starting with WTX.
     */
    static public byte TX_WTX_ERROR = (byte) 0xf2;//串口通信上层返回读卡器成功返回时，返回算一个错误

    /**
     * Holds the same 0xf2 as TX_WTX_ERROR, so a returned code cannot tell the two apart.
     */
    static public byte TX_END_ERROR = (byte) 0xf2;//串口通信上层返回读卡器成功返回时，返回算一个错误
    //***********end tongxin error code**********

    //***********start EPC552 op cmd**********
    static public byte MACNO = (byte) 0xff;
    /**
     * Framing bytes: DLE STX opens a frame and DLE ETX closes it. Any DLE in between is sent
     * doubled, so it cannot be read as either.
     */
    static byte DLE = 0x10;
    static byte STX = 0x02;
    static byte ETX = 0x03;

    /**
     * Status bytes, read two places after the MAC byte of a reply (recv[head + 2]); both check
     * methods branch on them.
     */
    static byte ACK = 0x06;
    /**
     * Compared in tx_check_ack_nack both with the first reply payload byte and with tx_data[0] of
     * the sent frame.
     */
    static byte WTX = (byte) 0x0fa;
    static byte ACKc = 0x07;
    static byte NACK = 0x15;
    static byte OK = 0x01;
    static byte BLACK = 0x00;



    /**
     * Default timeout_count, sent by tx_make_frame as byte 4; tx_make_request uses 3 instead.
     */
    static public byte TX_COUNT = 100;
    /**
     * Frame type values for tx_make_frame_with_type: 1 selects tx_make_frame, 0 selects
     * tx_make_old_frame.
     */
    static byte TX_APDU_FRAME = 1;
    static byte TX_GENERAL_FRAME = 0;  //接口老帧格式，没有HEAD，没CTRL子命令，CRC校验

    /**
     * Values for crc_enable, which tx_make_frame sends as byte 5; the old frame format does not
     * carry this byte. The authentication builders add 32 or 48 to CRC3, giving 0x23 and 0x33.
     */
    static public byte CRC0 = 0;   // 00--不校验CRC  TX_MAKE_OLD_FRAME
    static public byte CRC1 = 1;   // 01--CRC发送校验
    static public byte CRC2 = 2;   // 10--不发送校验，接收自动校验
    static public byte CRC3 = 3;   // 11--发送接收都校验

    //***********end EPC552 op cmd**********
    //**********start 14443 info**********

    static public short ISO14443_CMDA = 0x0a00;
    static public short ISO14443_CMDB = 0x0b00;

    /**
     * Payload length of a WTX reply, and the number of bytes tx_make_wtx copies from its argument.
     */
    static byte WTX_ERROR_LEN    = 3;
    static byte ISO14443A_KEY_LEN = 6;
    static byte ISO14443A_BLOCK_LEN = 16;
    static byte ISO14443NFC_BLOCK_LEN = 4;
    static byte ISO14443A_BLOCKSPERSECTOR = 4;
    static byte ISO14443A_NOCHECK_UID_LEN = 4;

    /**
     * Size of tx_data, rx_data and the scratch buffer in tx_trans_mean, so a frame must fit in 512
     * bytes after DLE doubling.
     */
    static public int TX_BUF_LEN = 512;

    /**
     * Sent as byte 2 of every frame and matched against byte 2 of the reply by tx_valid_frame.
     */
    public byte mac_no;
    public byte timeout_count;
    public byte crc_enable;
    public byte bit_framing;
    /**
     * Outgoing payload; only the first tx_len bytes are framed. tx_check_ack_nack also reads
     * indexes 0 and 1 back to decide whether to skip two leading reply payload bytes.
     */
    public byte[] tx_data;
    /**
     * Reply payload written by the check methods, starting after the status byte. Some builders
     * preset rx_len, but an ACK reply overwrites it.
     */
    public byte[] rx_data;
    public int tx_len;
    public int rx_len;
    /**
     * Select frames copy five UID bytes; authentication frames copy only the first four.
     */
    static public byte ISO14443A_UID_LEN = 5;

    //***********start 14443 info**********
    public TXFRAME() {
        tx_data = new byte[TX_BUF_LEN];
        rx_data = new byte[TX_BUF_LEN];
    }

    //********************start 14443 info************************
    static short  cmd = 0, cmd_2 = 0;

    /**
     * After this reset, the next tx_iso14443_get_cmd returns ISO14443_CMDA.
     */
    static void tx_iso14443_init_cmd() {
        cmd = 0;
    }

    //***********帧******************************************
    static TXFRAME tx_make_version(TXFRAME frame) {
        // Returns the same frame it was given; timeout, CRC mode and bit framing keep their
        // earlier values.
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = 0x56;//CMD_GET_VERSION_INFO
        frame.tx_data[1] = 0;
        return frame;
    }

    static void tx_make_register(TXFRAME frame, byte addr, byte value) {
        // Payload is the opcode, the register address and the value; the control fields are left
        // as they were.
        frame.mac_no = MACNO;
        frame.tx_len = 3;
        frame.tx_data[0] = 0x57;//CMD_REG_WR
        frame.tx_data[1] = addr;
        frame.tx_data[2] = value;
    }

    static void tx_make_wtx(TXFRAME frame, byte[] value) {
        frame.mac_no = MACNO;
        frame.tx_len = WTX_ERROR_LEN;

        // value must hold at least three bytes or arraycopy throws.
        System.arraycopy(value, 0, frame.tx_data, 0, frame.tx_len);

        frame.rx_len = 0;
        frame.crc_enable = CRC3;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    //****************************************************
    //14443A start
    //****************************************************
    //ReqA
    //不需要CRC校验
    static void tx_make_request(TXFRAME frame) {
        // Sends a single byte with CRC0 and bit_framing 7, which tx_make_frame places in byte 6;
        // ISO 14443-3 sends REQA as a seven-bit short frame. This also restarts the alternation,
        // so the next tx_make_iso14443_cmd writes 0x0a 0x00.
        frame.mac_no = MACNO;
        frame.tx_len = 1;
        frame.tx_data[0] = 0x26;//REQA
        frame.rx_len = 0;
        frame.crc_enable = CRC0;
        frame.bit_framing = 7;
        frame.timeout_count = 3;
        tx_iso14443_init_cmd();
    }

    //Anticoll select
    static void tx_make_get_uid(TXFRAME frame, int level) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        // Level 0 writes 0x93 and level 1 writes 0x95. Any other level leaves tx_data[0] holding
        // whatever the previous command put there.
        if (level == 0)
            frame.tx_data[0] = (byte) 0x93;
        else if (level == 1)
            frame.tx_data[0] = (byte) 0x95;


        frame.tx_data[1] = 0x20;
        frame.rx_len = 0;
        frame.crc_enable = CRC0;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    static void tx_make_select_tag(TXFRAME frame, byte[] UID, int level) {
        frame.mac_no = MACNO;
        // Seven bytes: the select code, 0x70, then ISO14443A_UID_LEN (5) bytes from UID, which
        // must hold at least five.
        frame.tx_len = 7;
        if (level == 0)
            frame.tx_data[0] = (byte) 0x93;
        else if (level == 1)
            frame.tx_data[0] = (byte) 0x95;

        frame.tx_data[1] = 0x70;
        for (int i = 0; i < ISO14443A_UID_LEN; ++i)
            frame.tx_data[2 + i] = UID[i];
        frame.rx_len = 0;
        frame.crc_enable = CRC3;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }


    //Load keys
    static void tx_make_load_key(TXFRAME frame, byte[] key) {
        byte temp, i, n = 0;

        byte[] key_tmp = new byte[ISO14443A_KEY_LEN];

        // Only the first six key bytes are used; a shorter key makes arraycopy throw.
        System.arraycopy(key, 0, key_tmp, 0, key_tmp.length);

        frame.mac_no = MACNO;
        // Each key byte becomes two: one nibble in the low half with its bitwise complement in the
        // high half. Key byte 0x12 gives 0xE1 (nibble 1, complement E) then 0xD2 (nibble 2,
        // complement D), so a 6-byte key yields 12 payload bytes.
        frame.tx_len = ISO14443A_KEY_LEN * 2;//6bytes create 12 bytes
        frame.rx_len = 0;
        frame.crc_enable = DLE;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
        for (i = 0; i < ISO14443A_KEY_LEN; i++) {
            temp = key_tmp[i];
            // The 0x0f and 0xf0 masks drop the sign extension of negative bytes: 0xA5 gives 0x5A
            // then 0xA5.
            frame.tx_data[n++] = (byte) ((temp >> 4 & 0x0f) | (~temp & 0xf0));
            frame.tx_data[n++] = (byte) ((~temp << 4 & 0x0f0) | (temp & 0xf));

        }
    }

    //Authentication
    static void tx_make_authentication(TXFRAME frame, byte a_or_b, byte block, byte[] UID) {
        frame.mac_no = MACNO;
        // 1 + 1 + 5 - 1 = 6 bytes: key selector, block number and the first four UID bytes.
        frame.tx_len = 1 + 1 + ISO14443A_UID_LEN - 1;
        // a_or_b 0 selects 0x60 (key A); any other value selects 0x61 (key B), as in
        // tx_make_write_multi_block.
        frame.tx_data[0] = (byte) ((a_or_b == 0) ? 0x60 : 0x61);
        frame.tx_data[1] = block;

        for (int i = 0; i < ISO14443A_UID_LEN - 1; ++i)
            frame.tx_data[2 + i] = UID[i];
        frame.rx_len = 0;
        // 3 + 32 = 0x23, while tx_make_authentication2 uses 3 + 48 = 0x33 with an empty payload.
        frame.crc_enable = (byte) (CRC3 + 32);
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    static void tx_make_authentication2(TXFRAME frame) {
        frame.mac_no = MACNO;
        // With tx_len 0, tx_make_frame sends only the header, the control bytes, the CRC at 7-8
        // and the tail.
        frame.tx_len = 0;
        frame.rx_len = 0;
        frame.crc_enable = (byte) (CRC3 + 48);
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    //Read
    static void tx_make_read_block(TXFRAME frame, byte block) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = 0x30;
        frame.tx_data[1] = block;
        // Preset to one 16-byte block; an ACK reply replaces it with the length actually received.
        frame.rx_len = ISO14443A_BLOCK_LEN;
        frame.crc_enable = CRC3;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    //Write
    static void tx_make_write_block(TXFRAME frame, byte block) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = (byte) 0xA0;
        frame.tx_data[1] = block;
        frame.rx_len = 0;
        // Uses CRC1 here, where reads use CRC3; the 16 data bytes go in a separate frame built by
        // tx_make_write_block2.
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    //Write
    static void tx_make_write_block2(TXFRAME frame, byte[] value, int card_type) {
        frame.tx_len = ISO14443A_BLOCK_LEN;
        // value must hold at least 16 bytes.
        System.arraycopy(value, 0, frame.tx_data, 0, frame.tx_len);
        frame.mac_no = MACNO;
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    static void tx_make_read_multi_block(TXFRAME frame, byte[] UID, byte block, byte number, byte a_or_b) {
        frame.mac_no = MACNO;
        // 4 + 5 = 9 bytes: five header bytes, then four UID bytes at index 5. Only mac_no, tx_len
        // and tx_data are set, so timeout, CRC mode and bit framing carry over from the previous
        // command.
        frame.tx_len = ISO14443A_NOCHECK_UID_LEN + 0x05;
        frame.tx_data[0] = 0x33;
        frame.tx_data[1] = 0x0a;
        frame.tx_data[2] = number;//Read N blocks
        frame.tx_data[3] = (byte) ((a_or_b == 0) ? 0x60 : 0x61);
        frame.tx_data[4] = block;  //Read block number
        System.arraycopy(UID, 0, frame.tx_data, 5, ISO14443A_NOCHECK_UID_LEN);

    }

    //buf: ISO14443A_BLOCK_LEN*number bytes
    static void tx_make_write_multi_block(TXFRAME frame, byte[] UID, byte block, byte number, byte a_or_b, byte[] buf) {
        frame.mac_no = MACNO;
        // Example: number 2 gives 9 + 32 = 41 bytes, and buf must hold 16 * number bytes. tx_data
        // holds 512 bytes, so number can be at most 31 (9 + 16 * 31 = 505). A number of 128 or
        // more is negative as a byte and makes the copy throw.
        frame.tx_len = ISO14443A_NOCHECK_UID_LEN + 0x05 + ISO14443A_BLOCK_LEN * number;
        frame.tx_data[0] = 0x32;
        frame.tx_data[1] = 0x0a;
        frame.tx_data[2] = number; //Write N blocks
        frame.tx_data[3] = (byte) ((a_or_b == 0) ? 0x60 : 0x61);// 0--key A, other--key B
        frame.tx_data[4] = block;  //Start block number
        System.arraycopy(UID, 0, frame.tx_data, 5, ISO14443A_NOCHECK_UID_LEN);

        System.arraycopy(buf, 0, frame.tx_data, ISO14443A_NOCHECK_UID_LEN + 5, ISO14443A_BLOCK_LEN * number);
    }

    static void tx_make_rats(TXFRAME frame) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = (byte) 0xe0;
        frame.tx_data[1] = (byte) 0x80;
        frame.rx_len = 0;
        frame.crc_enable = CRC3;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;

    }

    //****************************************************
    //14443A end
    //****************************************************


    static void tx_make_crc(byte[] tx_data, int length) {
        // The CRC covers tx_data[2] through tx_data[length - 1], that is from the MAC byte to the
        // end of the payload, leaving out DLE STX. The two CRC bytes go at length and length + 1,
        // so the buffer needs length + 2 bytes.
        byte[] data = new byte[length - 2];

        System.arraycopy(tx_data, 2, data, 0, length - 2);

        // Only the first two bytes of the caluCRC result are used, in the order returned.
        byte[] crc = Tools.caluCRC(data);
        tx_data[length] = crc[0];
        tx_data[length + 1] = crc[1];
    }


    static void tx_make_head(byte[] tx_data) {
        tx_data[0] = DLE;
        tx_data[1] = STX;
    }

    static void tx_make_tail(byte[] tx_data, int length) {
        // This tail is later discarded: tx_trans_mean appends its own DLE ETX after the escaped
        // body.
        tx_data[length] = DLE;
        tx_data[length + 1] = ETX;
    }


    //tx_make_frame用来组装新发送数据帧
    //组装后的帧为DLE,STX,MACNO,0x34,TIMEOUT,CRC_ENABLE,BIT_FRAMING,DATA,CRC16,DLE,ETX
    static int tx_make_frame(byte[] buf, TXFRAME frame) {
        // Layout for tx_len 2: bytes 0-1 DLE STX, 2 MAC, 3 0x34, 4 timeout, 5 CRC mode, 6 bit
        // framing, 7-8 payload, 9-10 CRC, then the tail. Escaping runs from 2 to tx_len + 8 = 10,
        // the last CRC byte, and the returned count includes doubled bytes and tail.
        tx_make_head(buf);
        buf[2] = frame.mac_no;
        buf[3] = 0x34;
        buf[4] = frame.timeout_count;
        buf[5] = frame.crc_enable;
        buf[6] = frame.bit_framing;

        // buf must hold tx_len + 11 bytes before escaping, and more after it.
        System.arraycopy(frame.tx_data, 0, buf, 7, frame.tx_len);

        tx_make_crc(buf, frame.tx_len + 7);
        tx_make_tail(buf, frame.tx_len + 9);
        return tx_trans_mean(buf, 2, frame.tx_len + 5 + 2 + 2 - 1);
    }

    //tx_make_old_frame用来组装老发送数据帧
    //组装后的帧为DLE,STX,MACNO,DATA,CRC16,DLE,ETX
    static int tx_make_old_frame(byte[] buf, TXFRAME frame) {
        // Same as tx_make_frame without bytes 3-6: the payload starts at 3, the CRC sits at tx_len
        // + 3, and escaping ends at tx_len + 4, the last CRC byte.
        tx_make_head(buf);
        buf[2] = frame.mac_no;
        System.arraycopy(frame.tx_data, 0, buf, 3, frame.tx_len);
        tx_make_crc(buf, frame.tx_len + 3);
        tx_make_tail(buf, frame.tx_len + 5);
        return tx_trans_mean(buf, 2, frame.tx_len + 1 + 2 + 2 - 1);
    }

    //tx_trans_mean对表示帧头，帧尾的十六进制0x10进行转义
    //转义方法：在0x10后面再加0x10
    static int tx_trans_mean(byte[] buf, int begin, int end) {
        int j = 0, i = 0;
        byte[] temp_buf = new byte[TX_BUF_LEN];

        j = begin;
        // Bytes before begin are copied unchanged, so the opening DLE is not doubled.
        System.arraycopy(buf, 0, temp_buf, 0, j);
        // Each DLE in begin..end gets a second DLE after it: 0x20 0x10 0x30 becomes 0x20 0x10 0x10
        // 0x30, one byte longer.
        for (i = begin; i <= end; ++i) {
            temp_buf[j] = buf[i];
            if (temp_buf[j] == DLE)
                temp_buf[++j] = DLE;
            ++j;
        }
        // Bytes of buf past end are ignored, and a fresh DLE ETX closes the frame.
        temp_buf[j] = DLE;
        ++j;
        temp_buf[j] = ETX;
        ++j;
        // The result is copied back into buf, so buf must hold j bytes; the return value is the
        // total frame length.
        System.arraycopy(temp_buf, 0, buf, 0, j);
        return j;
    }

    static int tx_make_frame_with_type(byte[] buf, TXFRAME frame, int frame_type) {
        int ret = 0;
        // Any type other than 0 or 1 returns 0 and leaves buf untouched.
        switch (frame_type) {
            case 0:
                ret = tx_make_old_frame(buf, frame);
                break;
            case 1:
                ret = tx_make_frame(buf, frame);
                break;
        }
        return ret;
    }

    //tx_back_mean对表示帧头，帧尾的十六进制0x10进行还原
    //转义方法：遇到0x10时，若下一位也是0x10，则将其删除
    public static int tx_back_mean(byte[] buf, int begin, int end) {
        // Works in place with a read index i and a write index j; j falls one behind for each
        // collapsed pair, and bytes after the returned index are stale.
        int i = begin, j = begin;
        while (i <= end) {
            buf[j] = buf[i];
            // On a DLE the next byte is read. If it is another DLE, j is not advanced, so the pair
            // becomes one byte; otherwise both bytes are kept. So 0x10 0x10 0x20 becomes 0x10
            // 0x20, while DLE STX and DLE ETX pass through unchanged.
            if (buf[i] == DLE && i < end) { //if there is a 0x10 then the next is it.
                ++i;
                if (buf[i] != DLE) ++j;
                buf[j] = buf[i];
            }
            ++i;
            ++j;
        }
        // Returns the index of the last byte written, not a count: 0x10 0x10 0x20 starting at
        // index 0 returns 1.
        return j - 1;
    }

    public static int tx_find_head(byte[] buf, int buf_len, int end) {
        int i = 0;
        // buf_len is the first index searched. The pair may not start at end, so buf[i + 1] stays
        // within end. Returns the index of the first DLE followed by STX, or -1.
        for (i = buf_len; i < end; ++i) {

            if (buf[i] == DLE && buf[i + 1] == STX) {
                break;
            }
        }
        if (i == end) return -1;
        else return i;
    }

    public static int tx_find_tail(byte[] buf, int buf_len, int end) {
        int i = 0;
        // Searches backward, so the last DLE ETX is found; index buf_len itself is never tested as
        // the ETX. Returns the index of that DLE, or -1.
        for (i = end; i > buf_len; --i) {
            if (buf[i] == ETX && (buf[i - 1] == DLE)) {
                break;
            }
        }
        if (i == buf_len) return -1;
        else return i - 1;
    }

    public static int tx_valid_frame(byte[] buf, TXFRAME frame) {
        // Expects buf to start at DLE STX, so index 2 is the MAC byte.
        if (buf[2] != frame.mac_no) return -1;
        return 0;
    }

    //将数据进行了转换之后，再进行错误检测
    //ps：在tx_back_mean中已经将其根据下位机的应用层协议将其进行了转换，也越过了其中的错误检测
    //错误检测是根据下位机中的错误码来确定的
    public static int tx_check_ack_nack(byte[] recv, int recv_len, TXFRAME frame) {
        // Returns 0 on success or a TX_* code. The codes are bytes above 0x7f, widened to negative
        // ints (TX_ACK_ERROR 0xf3 becomes -13), so compare with the constants, not with their hex
        // values as ints. recv is changed in place by the unescaping.
        int head = 0, tail = 0;
        int ret = 0;


        // The whole input is unescaped first, so head and tail are searched in the restored bytes;
        // ret + 1 is the restored length.
        ret = tx_back_mean(recv, 0, recv_len - 1);
        byte[] recv_temp = new byte[ret + 1];
        System.arraycopy(recv, 0, recv_temp, 0, ret + 1);
        recv = recv_temp;

        head = tx_find_head(recv, 0, recv.length - 1);
        if (head == -1)
            return TX_HEAD_NONE;
        // head now indexes the MAC byte. head + 1 is not examined, head + 2 is the status byte,
        // and the payload starts at head + 3.
        head = head + 2;
        tail = tx_find_tail(recv, head, recv.length - 1);
        if (tail == -1) {
            // 没有帧尾时补上DLE,ETX
            byte[] recv_temp1 = new byte[recv.length + 2];
            System.arraycopy(recv, 0, recv_temp1, 0, recv.length);
            recv_temp1[recv.length] = DLE;
            recv_temp1[recv.length + 1] = ETX;
            recv = recv_temp1;
            // tail points at the appended DLE, so after the decrement below it lands on the last
            // received byte, which is then read as the second CRC byte.
            tail = recv.length - 2;
        }
        // tail now indexes the second CRC byte; the first is at tail - 1.
        tail = tail - 1;
        // The first check makes sure the frame holds the status byte, the byte after it and the
        // CRC; the second keeps the payload copy within rx_data.
        if (tail < head + 4 || tail - head - 3 > frame.rx_data.length)
            return TX_ACK_ERROR;


        // The CRC is computed over MACNO up to the byte before the two CRC bytes, as tx_make_crc
        // does on send, and compared with recv[tail-1] and recv[tail], wherever the frame sits.
        byte[] data = new byte[tail - head - 1];

        System.arraycopy(recv, head, data, 0, tail - head - 1);

        byte[] crc = Tools.caluCRC(data);

        if ((crc[0] != recv[tail - 1]) || (crc[1] != recv[tail]))
            return TX_CRC_ERROR;

        // tx_valid_frame reads index 2, so it gets the bytes from the DLE STX on.
        if (tx_valid_frame(ByteUtils.cutByte(recv, head - 2), frame) != 0)
            return TX_MACNO_ERROR;

        // Example ACK: head = 2, status at 4, payload at 5-8, CRC at 9-10. That gives tail = 10
        // and rx_len = 10 - 2 - 4 = 4.
        if (recv[head + 2] == ACK) {
            // WTX 应答
	        if (recv[(head + 3) + 0] == WTX && (tail - head - 4) == WTX_ERROR_LEN) {
                frame.rx_len = WTX_ERROR_LEN;
                System.arraycopy(recv, head + 3, frame.rx_data, 0, frame.rx_len);
                return TX_WTX_ERROR;
            }
			
			// When the sent payload began with 0x0a, with 0x0b 0x00, or with WTX, the first two
			// reply payload bytes are skipped and rx_len is two less. The 0x0a and 0x0b 0x00 cases
			// match the words tx_make_iso14443_cmd writes. With fewer than two payload bytes the
			// loop does not run and rx_len keeps its earlier value.
			if ((frame.tx_data[0] == 0x0a) || (frame.tx_data[0] == 0x0b && frame.tx_data[1] == 0x00) || (frame.tx_data[0] == WTX))
			{
				for (int i = (head + 3+2); i < tail; ++i)
				{
					frame.rx_data[i - head - 3-2] = recv[i];
					frame.rx_len = tail-head-4-2;					
				}
			}

            
            else
            {
                for (int i = head + 3; i < tail; ++i) {
                    frame.rx_data[i - head - 3] = recv[i];
                    frame.rx_len = tail - head - 4;
                }
            }
            return 0;//ACK


        } else if (recv[head + 2] == ACKc) {
            // A collision ACK still hands back its payload in rx_data before reporting
            // TX_COLL_ERROR.
            for (int i = head + 3; i < tail; ++i) {
                frame.rx_data[i - head - 3] = recv[i];
                frame.rx_len = tail - head - 4;
            }
            return TX_COLL_ERROR;//ACK coll error

        } else if (recv[head + 2] == NACK) {

            // Bits are tested in a fixed order and the first set bit decides: 0x81 returns
            // TX_MCU_TIMEOUT, not TX_COLL_ERROR. An error byte of 0 falls through to TX_ACK_ERROR.
            if ((recv[head + 3] & 0x80) == 0x80)
                return TX_MCU_TIMEOUT;//NACK TIMEOUT

            if ((recv[head + 3] & 0x01) == 0x01)
                return TX_COLL_ERROR;//NACK coll error

            if ((recv[head + 3] & 0x02) == 0x02)
                return TX_PARITY_ERROR;//NACK parity error

            if ((recv[head + 3] & 0x04) == 0x04)
                return TX_FRAMING_ERROR;//NACK frame error

            if ((recv[head + 3] & 0x08) == 0x08)
                return TX_CRC_ERROR;//NACK crc error

            if ((recv[head + 3] & 0x10) == 0x10)
                return TX_FIFO_VOFL;//NACK VOFL error

            if ((recv[head + 3] & 0x20) == 0x20)
                return TX_READ_EE_ERROR;//NACK read efprom error

            if ((recv[head + 3] & 0x40) == 0x40)
                return TX_EE_ERROR;//NACK efprom error

        } else if (recv[head + 2] == OK) {
            // OK returns 0 without touching rx_data or rx_len.
            return 0;//OK
        }

        return TX_ACK_ERROR;//other error
    }

    int tx_check_reg(byte[] recv, int recv_len, TXFRAME frame) {
        // Unlike tx_check_ack_nack, this searches head and tail in the raw escaped bytes and
        // returns TX_TAIL_NONE when no DLE ETX is found. It has no WTX or OK branch, so an OK
        // status ends in TX_ACK_ERROR.
        int head = 0, tail = 0;

        // recv_len must be the number of bytes received; bytes from that index on are not
        // searched.
        head = tx_find_head(recv, 0, recv_len - 1);
        if (head == -1)
            return TX_HEAD_NONE;
        head = head + 2;
        tail = tx_find_tail(recv, head, recv_len - 1);
        if (tail == -1)
            return TX_TAIL_NONE;
        tail = tail - 1;
        // Unescapes in place between head and tail; the returned last index becomes the new tail,
        // so the CRC positions below refer to the restored bytes.
        tail = tx_back_mean(recv, head, tail);
        if (tail < head + 4 || tail - head - 3 > frame.rx_data.length)
            return TX_ACK_ERROR;

        byte[] data = new byte[tail - head - 1];

        System.arraycopy(recv, head, data, 0, tail - head - 1);

        byte[] crc = Tools.caluCRC(data);

        if ((crc[0] != recv[tail - 1]) || (crc[1] != recv[tail]))
            return TX_CRC_ERROR;

        if (tx_valid_frame(ByteUtils.cutByte(recv, head - 2), frame) != 0)
            return TX_MACNO_ERROR;


        if (recv[head + 2] == ACK) {
            // Unlike tx_check_ack_nack, a sent payload beginning with WTX does not skip two
            // leading reply bytes.
            if ((frame.tx_data[0] == 0x0a) || (frame.tx_data[0] == 0x0b && frame.tx_data[1] == 0x00))
            {
				for (int i = (head + 3+2); i < tail; ++i)
				{
					frame.rx_data[i - head - 3-2] = recv[i];
					frame.rx_len = tail-head-4-2;					
				}
			}
            else
            {
                for (int i = head + 3; i < tail; ++i) {
                    frame.rx_data[i - head - 3] = recv[i];
                    frame.rx_len = tail - head - 4;
                }
            }
            return 0;//ACK


        } else if (recv[head + 2] == ACKc) {
            for (int i = head + 3; i < tail; ++i) {
                frame.rx_data[i - head - 3] = recv[i];
                frame.rx_len = tail - head - 4;
            }
            return TX_COLL_ERROR;//ACK coll error

        } else if (recv[head + 2] == NACK) {
            // Same bit order as in tx_check_ack_nack: 0x80 first, then 0x01 upward, with the first
            // set bit deciding.
            if ((recv[head + 3] & 0x80) == 0x80)
                return TX_MCU_TIMEOUT;//NACK TIMEOUT

            if ((recv[head + 3] & 0x01) == 0x01)
                return TX_COLL_ERROR;//NACK coll error

            if ((recv[head + 3] & 0x02) == 0x02)
                return TX_PARITY_ERROR;//NACK parity error

            if ((recv[head + 3] & 0x04) == 0x04)
                return TX_FRAMING_ERROR;//NACK frame error

            if ((recv[head + 3] & 0x08) == 0x08)
                return TX_CRC_ERROR;//NACK crc error

            if ((recv[head + 3] & 0x10) == 0x10)
                return TX_FIFO_VOFL;//NACK VOFL error

            if ((recv[head + 3] & 0x20) == 0x20)
                return TX_READ_EE_ERROR;//NACK read efprom error

            if ((recv[head + 3] & 0x40) == 0x40)
                return TX_EE_ERROR;//NACK efprom error

        }

        return TX_ACK_ERROR;//other error
    }

    static void tx_make_increment(TXFRAME frame, byte block) {
        // Increment, decrement, restore and transfer each send opcode plus block with CRC1. The
        // four-byte operand for increment and decrement is built as its own frame by
        // tx_make_increment2 and tx_make_decrement2.
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = (byte) 0xc1;
        frame.tx_data[1] = block;
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;

    }

    static void tx_make_increment2(TXFRAME frame, byte[] value) {
        frame.mac_no = MACNO;
        frame.tx_len = 4;
        // value must hold at least four bytes.
        System.arraycopy(value, 0, frame.tx_data, 0, frame.tx_len);
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;

    }

    void tx_make_write_block3(TXFRAME frame, byte[] value) {
        frame.mac_no = MACNO;
        // Copies one 4-byte block (ISO14443NFC_BLOCK_LEN) rather than the 16-byte ISO14443A block.
        frame.tx_len = ISO14443NFC_BLOCK_LEN;
        System.arraycopy(value, 0, frame.tx_data, 0, frame.tx_len);
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;

    }

    void tx_make_initvalue(byte[] buf, byte block, byte value) {
        int init = 0;
        init = ~init;
        byte value_c;
        value_c = (byte) ~value;
        byte[] value_buf = new byte[ISO14443A_BLOCK_LEN / ISO14443NFC_BLOCK_LEN];
        value_buf[0] = value;
        value_buf[1] = value_c;
        value_buf[2] = value;
        value_buf[3] = value_c;
    }

    void tx_make_decrement(TXFRAME frame, byte block) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = (byte) 0xc0;
        frame.tx_data[1] = block;
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;

    }

    void tx_make_decrement2(TXFRAME frame, byte[] value) {
        frame.mac_no = MACNO;
        frame.tx_len = 4;
        System.arraycopy(value, 0, frame.tx_data, 0, frame.tx_len);
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;

    }

    void tx_make_restore(TXFRAME frame, byte block) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = (byte) 0xc2;
        frame.tx_data[1] = block;
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    void tx_make_transfer(TXFRAME frame, byte block) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = (byte) 0xb0;
        frame.tx_data[1] = block;
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    void tx_make_hlta(TXFRAME frame) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = 0x50;
        frame.tx_data[1] = 0x00;
        frame.rx_len = 0;
        frame.crc_enable = CRC1;
        frame.bit_framing = 0;
        frame.timeout_count = TX_COUNT;
    }

    void tx_make_ctrl(TXFRAME frame, byte ctrl) {
        // Sets only mac_no and the two payload bytes; the control fields carry over from the
        // previous command.
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = 0x4C;
        frame.tx_data[1] = ctrl;
    }

    void tx_make_write_sn(TXFRAME frame, byte[] sn, byte length) {
        frame.mac_no = MACNO;
        // The payload is length + 2 bytes, and sn must hold at least length bytes. length is a
        // byte, so a value above 127 is negative and makes the copy throw.
        frame.tx_len = length + 2;
        frame.tx_data[0] = 0x4A;
        frame.tx_data[1] = length;
        System.arraycopy(sn, 0, frame.tx_data, 2, length);
    }

    //ctrl
    void tx_make_read_sn(TXFRAME frame) {
        frame.mac_no = MACNO;
        frame.tx_len = 2;
        frame.tx_data[0] = 0x4B;
        frame.tx_data[1] = 0x00;
        // timeout_count is the only control field set here.
        frame.timeout_count = TX_COUNT;
    }

    //cmd
    public static short tx_iso14443_get_cmd() {
        // Cycle: 0 gives 0x0a00, then 0x0b00, 0x0a00, 0x0b00 and so on; any other value is
        // returned unchanged. The state is static and unsynchronized, so all callers share one
        // sequence.
        if (cmd == 0)
            cmd = ISO14443_CMDA;
        else if (cmd == ISO14443_CMDA)
            cmd = ISO14443_CMDB;
        else if (cmd == ISO14443_CMDB)
            cmd = ISO14443_CMDA;
        return cmd;
    }

    public static void tx_make_iso14443_cmd(byte[] ctrl) {
        short cmd;
        cmd = tx_iso14443_get_cmd();
        // ctrl[0] gets the high byte, 0x0a or 0x0b. Shifting left by 8 leaves zeros in the low
        // eight bits, so ctrl[1] is always 0x00. ctrl needs at least two bytes.
        ctrl[0] = (byte) (cmd >> 8); //cmd>>8
        ctrl[1] = (byte) (cmd << 8); //cmd<<8

    }
}
