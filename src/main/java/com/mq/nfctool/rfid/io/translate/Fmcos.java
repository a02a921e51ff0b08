/*
 * Builds smart-card command APDUs and checks the MACs and TACs that come back during electronic
 * purse transactions. Most commands have an fm_init_* method that fills an ApduFrame's CLA, INS,
 * P1, P2, Lc, DATA and Le, and an fm_make_* method that creates a fresh ApduFrame, fills it and
 * serializes it into a TXFRAME through TxApdu.tx_apdu_to_frame. Secured commands set bit 0x04 in
 * CLA and then pass the frame through Apdu.fm_make_des and Apdu.fm_make_mac. Purse flows come in
 * pairs: an INS 0x50 init command whose response, init_val, goes to an fm_valid_init_* method that
 * derives a session key and produces the MAC for the second command, then a matching fm_valid_*
 * method that checks that command's TAC. Responses go back through the fm_parse_* methods, and
 * fm_resp_errmsg turns a status word into a message.
 */
package com.mq.nfctool.rfid.io.translate;

import com.garnotix.RInt;
import com.mq.nfctool.rfid.io.cmd.TXFRAME;
import com.mq.nfctool.rfid.io.translate.frame.ApduFrame;
import com.mq.nfctool.rfid.io.util.ByteUtils;

public class Fmcos {
    /* 标准应答 */
    private final int APDU_RESP_OK = 0x9000;//正确执行
    // 函数返回码
    private final int FMRESP_ERROR = 0x6281;//回送的数据可能有错误
    // 非易失性存储器中的文件有错
    private final int FMRESP_FILE_ERROR = 0x6283;//所选文件无效，文件或密钥效验错误
    // 密钥效验错误
    private final int FMRESP_KEY_ERROR0 = 0x63C0;//认证失败范围下限
    /**
     * fm_resp_errmsg matches the whole span from the lower bound to this one, not just the two
     * ends, so a word such as 0x63C3 also gets the authentication-failure message.
     */
    private final int FMRESP_KEY_ERROR1 = 0x63CF;//认证失败范围上限
    // 状态标志未改变
    private final int FMRESP_STATUS_FLAG = 0x6400;//状态标志未改变
    // 写 E2 PROM 不成功
    private final int FMRESP_EEPROM_ERROR = 0x6581;//写EEPROM不成功
    // 长度错误
    private static final int FMRESP_LEN_ERROR = 0x6700;//错误的长度
    // CLA 与通道保护要求不匹配
    private final int FMRESP_CLA_ERROR = 0x6900;//CLA与线路保护要求不匹配
    // 无效的状态，不能接受命令
    private final int FMRESP_STATUS_ERROR = 0x6901;//无效的状态
    // 命令不支持或命令与文件结构不相容
    private final int FMRESP_CMD_ERROR = 0x6981;//命令与文件结构不相容
    // 不满足安全状态
    private final int FMRESP_SECURITY_ERROR = 0x6982;//不满足安全状态
    // 密钥被锁死
    private final int FMRESP_KEYLOCK_ERROR = 0x6983;//密钥被锁死
    // 使用条件不满足
    private final int FMRESP_CONDITION_ERROR = 0x6985;//使用条件不满足
    // 无安全报文
    private final int FMRESP_NOSECURITYMSG_ERROR = 0x6987;//无安全报文
    // 安全报文数据项不正确
    private final int FMRESP_SECURITYMSG_ERROR = 0x6988;//安全报文数据项不正确
    // 数据域参数错误，功能不支持或卡无 MF 或卡片已锁定
    private final int FMRESP_DATAPARAM_ERROR = 0x6A80;//数据域参数错误
    private final int FMRESP_FUNC_ERROR = 0x6A81;//功能不支持或卡无MF或卡片已锁定
    // 文件未找到
    private final int FMRESP_FILENOTFIND_ERROR = 0x6A82;//文件未找到
    // 记录未找到
    private final int FMRESP_RECORDNOTFIND_ERROR = 0x6A83;//记录未找到
    // 文件无足够空间
    private final int FMRESP_FILENOSPACE_ERROR = 0x6A84;//文件无足够空间
    // 参数 P1P2 错误
    private final int FMRESP_P1P2PARAM_ERROR = 0x6A86;//参数P1P2错误
    // 密钥未找到
    private final int FMRESP_KEYNOTFIND_ERROR = 0x6A88;//密钥未找到
    // 在达到 Le/Lc 字节数之前文件结束，偏移量错误
    private final int FMRESP_OFFSET_ERROR = 0x6B00;//在达到Le/Lc字节之前文件结束，偏移量错误
    // Le错误
    private final int FMRESP_LE_ERROR0 = 0x6C00;//Le错误范围下限
    /**
     * Together with the lower bound this forms a range check in fm_resp_errmsg, so any 0x6CXX
     * word, for example 0x6C10, maps to the Le message.
     */
    private final int FMRESP_LE_ERROR1 = 0x6CFF;//Le错误范围上限
    // 无效的CLA
    private final int FMRESP_CLA_INVALID = 0x6E00;//无效的CLA
    // 数据无效
    private final int FMRESP_DATA_INVALID = 0x6F00;//数据无效
    // MAC错误
    private final int FMRESP_MAC_ERROR = 0x9302;//MAC错误
    // 应用已被锁定
    private final int FMRESP_APPLOCK_ERROR = 0x9303;//应用已被锁定
    // 金额不足
    private final int FMRESP_NOMONEY_ERROR = 0x9401;//金额不足
    // 密钥未找到
    private final int FMRESP_NOKEY_ERROR = 0x9403;//密钥未找到
    // 所需的MAC不可用
    private final int FMRESP_NOUSEMAC_ERROR = 0x9406;//所需的MAC不可用

    /**
     * Record-position codes 0 to 4. fm_init_write_record keeps only the low three bits of its
     * record_pos argument, and three bits are enough for all five codes.
     */
    private byte FM_RECORD_CUR = 0x04;
    private byte FM_RECORD_FIRST = 0x00;
    private byte FM_RECORD_LAST = 0x01;
    private byte FM_RECORD_NEXT = 0x02;
    private byte FM_RECORD_PREV = 0x03;

    /**
     * Message texts returned by fm_resp_errmsg, one per status constant above. The key-error and
     * Le-error texts each stand for a whole range of codes.
     */
    private String FMRESP_OK_MSG = "正确执行";
    private String FMRESP_ERROR_MSG = "回送的数据可能有错误";
    private String FMRESP_FILE_ERROR_MSG = "选择文件无效，文件或密钥校验错误";
    private String FMRESP_KEY_ERROR_MSG = "认证失败";
    private String FMRESP_STATUS_FLAG_MSG = "状态标志未改变";
    private String FMRESP_EEPROM_ERROR_MSG = "写EEPROM不成功";
    private String FMRESP_LEN_ERROR_MSG = "错误的长度";
    private String FMRESP_CLA_ERROR_MSG = "CLA与线路保护要求不匹配";
    private String FMRESP_STATUS_ERROR_MSG = "无效的状态";
    private String FMRESP_CMD_ERROR_MSG = "命令与文件结构不相容";
    private String FMRESP_SECURITY_ERROR_MSG = "不满足安全状态";
    private String FMRESP_KEYLOCK_ERROR_MSG = "密钥被锁死";
    private String FMRESP_CONDITION_ERROR_MSG = "使用条件不满足";
    private String FMRESP_NOSECURITYMSG_ERROR_MSG = "无安全报文";
    private String FMRESP_SECURITYMSG_ERROR_MSG = "安全报文数据项不正确";
    private String FMRESP_DATAPARAM_ERROR_MSG = "数据域参数错误";
    private String FMRESP_FUNC_ERROR_MSG = "功能不支持或卡无MF或卡片已锁定";
    private String FMRESP_FILENOTFIND_ERROR_MSG = "文件未找到";
    private String FMRESP_RECORDNOTFIND_ERROR_MSG = "记录未找到";
    private String FMRESP_FILENOSPACE_ERROR_MSG = "文件无足够空间";
    private String FMRESP_P1P2PARAM_ERROR_MSG = "参数P1P2错误";
    private String FMRESP_KEYNOTFIND_ERROR_MSG = "密钥未找到";
    private String FMRESP_OFFSET_ERROR_MSG = "在达到Le/Lc字节之前文件结束，偏移量错误";
    private String FMRESP_LE_ERROR_MSG = "Le错误";
    private String FMRESP_CLA_INVALID_MSG = "无效的CLA";
    private String FMRESP_DATA_INVALID_MSG = "数据无效";
    private String FMRESP_MAC_ERROR_MSG = "MAC错误";
    private String FMRESP_APPLOCK_ERROR_MSG = "应用已被锁定";
    private String FMRESP_NOMONEY_ERROR_MSG = "金额不足";
    private String FMRESP_NOKEY_ERROR_MSG = "密钥未找到";
    private String FMRESP_NOUSEMAC_ERROR_MSG = "所需的MAC不可用";
    /**
     * Fallback text for any status word that matches neither a switch case nor one of the two
     * ranges.
     */
    private String FMRESP_UNKNOWN_ERROR_MSG = "未知错误";

    /**
     * Looks only at the high nibble of sw1: 0x6X and 0x9X count as status words, so 0x90, 0x61 and
     * 0x6A pass while 0x00 and 0xA0 do not. sw2 is never examined.
     */
    public boolean is_status_word(byte sw1, byte sw2) {
        return (0x60 == (sw1 & 0xf0))
                || (0x90 == (sw1 & 0xf0));
    }

    /**
     * Guards the arraycopy calls in the parse methods. len must be non-negative, src must hold len
     * bytes starting at src_off, and dst must hold len bytes from index 0. Example: len 5 with
     * src_off 1 and a 6-byte src passes, since 1 + 5 = 6, but a 5-byte src fails.
     */
    private static boolean is_valid_len(int len, int src_off, byte[] src, byte[] dst) {
        return len >= 0 && src_off + len <= src.length && len <= dst.length;
    }

    /**
     * True only for the four ISO1443Constant DES codes. The parse methods decrypt, and the write
     * builders call fm_make_des, only when this returns true; whether a MAC is handled is decided
     * separately by Apdu.is_mac.
     */
    public static boolean is_des(byte mac_type) {
        return mac_type == ISO1443Constant.FM_DES_8
                || mac_type == ISO1443Constant.FM_DES_16
                || mac_type == ISO1443Constant.FM_MACDES_8
                || mac_type == ISO1443Constant.FM_MACDES_16;
    }

    /**
     * Takes a 16-bit status word with SW1 in the high byte. Exact codes are matched by the switch;
     * in default the two ranges are tested next, and only then does the unknown text come back.
     * Example: 0x6A82 hits its own case, while 0x63C2 and 0x6C10 fall to default and match a
     * range.
     */
    public String fm_resp_errmsg(int error) {
        switch (error) {
            case APDU_RESP_OK:
                return FMRESP_OK_MSG;
            case FMRESP_ERROR:
                return FMRESP_ERROR_MSG;
            case FMRESP_FILE_ERROR:
                return FMRESP_FILE_ERROR_MSG;
            case FMRESP_STATUS_FLAG:
                return FMRESP_STATUS_FLAG_MSG;
            case FMRESP_EEPROM_ERROR:
                return FMRESP_EEPROM_ERROR_MSG;
            case FMRESP_LEN_ERROR:
                return FMRESP_LEN_ERROR_MSG;
            case FMRESP_CLA_ERROR:
                return FMRESP_CLA_ERROR_MSG;
            case FMRESP_STATUS_ERROR:
                return FMRESP_STATUS_ERROR_MSG;
            case FMRESP_CMD_ERROR:
                return FMRESP_CMD_ERROR_MSG;
            case FMRESP_SECURITY_ERROR:
                return FMRESP_SECURITY_ERROR_MSG;
            case FMRESP_KEYLOCK_ERROR:
                return FMRESP_KEYLOCK_ERROR_MSG;
            case FMRESP_CONDITION_ERROR:
                return FMRESP_CONDITION_ERROR_MSG;
            case FMRESP_NOSECURITYMSG_ERROR:
                return FMRESP_NOSECURITYMSG_ERROR_MSG;
            case FMRESP_SECURITYMSG_ERROR:
                return FMRESP_SECURITYMSG_ERROR_MSG;
            case FMRESP_DATAPARAM_ERROR:
                return FMRESP_DATAPARAM_ERROR_MSG;
            case FMRESP_FUNC_ERROR:
                return FMRESP_FUNC_ERROR_MSG;
            case FMRESP_FILENOTFIND_ERROR:
                return FMRESP_FILENOTFIND_ERROR_MSG;
            case FMRESP_RECORDNOTFIND_ERROR:
                return FMRESP_RECORDNOTFIND_ERROR_MSG;
            case FMRESP_FILENOSPACE_ERROR:
                return FMRESP_FILENOSPACE_ERROR_MSG;
            case FMRESP_P1P2PARAM_ERROR:
                return FMRESP_P1P2PARAM_ERROR_MSG;
            case FMRESP_KEYNOTFIND_ERROR:
                return FMRESP_KEYNOTFIND_ERROR_MSG;
            case FMRESP_OFFSET_ERROR:
                return FMRESP_OFFSET_ERROR_MSG;
            case FMRESP_CLA_INVALID:
                return FMRESP_CLA_INVALID_MSG;
            case FMRESP_DATA_INVALID:
                return FMRESP_DATA_INVALID_MSG;
            case FMRESP_MAC_ERROR:
                return FMRESP_MAC_ERROR_MSG;
            case FMRESP_APPLOCK_ERROR:
                return FMRESP_APPLOCK_ERROR_MSG;
            case FMRESP_NOMONEY_ERROR:
                return FMRESP_NOMONEY_ERROR_MSG;
            case FMRESP_NOKEY_ERROR:
                return FMRESP_NOKEY_ERROR_MSG;
            case FMRESP_NOUSEMAC_ERROR:
                return FMRESP_NOUSEMAC_ERROR_MSG;
            default:
                // 认证失败与Le错误按范围匹配
                if (error <= FMRESP_KEY_ERROR1 && error >= FMRESP_KEY_ERROR0) {
                    return FMRESP_KEY_ERROR_MSG;
                }
                if (error <= FMRESP_LE_ERROR1 && error >= FMRESP_LE_ERROR0) {
                    return FMRESP_LE_ERROR_MSG;
                }
                // Reached for words outside every case and both ranges, for example 0x6D00 or
                // 0x0000.
                return FMRESP_UNKNOWN_ERROR_MSG;
        }
    }

    /**
     * @param frame    收到的数据帧
     * @param buf      存放分析后的数据
     * @param len      数据长度
     * @param mac_type 加密方式
     * @param mac_key  密钥
     * @return 0 表示成功，否则为状态码
     */
    public static int fm_parse_frame_with_mac(TXFRAME frame, byte[] buf,
                                              byte len,
                                              byte mac_type,
                                              byte[] mac_key) {
        // data collects the decrypted blocks and block receives one 8-byte block per fm_undes
        // call. Both are local scratch arrays, so the caller's buf is written only after the
        // length check passes.
        int rc;
        byte i;
        byte[] data = new byte[TXFRAME.TX_BUF_LEN];
        byte[] block = new byte[8];
        // 如果没有加密，则直接作基本解析处理
        if (Apdu.is_mac_none(mac_type)) {
            // With no MAC and no encryption, the status check and the use of len are both left to
            // TxApdu.tx_apdu_parse_frame. len is not read on any other path of this method.
            return TxApdu.tx_apdu_parse_frame(frame, buf, len);
        }
        // 解析apdu状态码
        rc = TxApdu.tx_apdu_parse_frame_status(frame);
        // A non-zero status result is returned unchanged, and buf is left untouched when the card
        // reports an error.
        if (rc != 0) {
            return rc;
        }
        // 除去两字节的状态码，真实的数据剩余长度
        int real_len = frame.rx_len - 2;
        // rx_len counts the two status bytes, so real_len starts at rx_len - 2 (22 received bytes
        // leave 20). In MAC modes the trailing ISO14443A_MAC_LEN bytes are dropped too.
        if (Apdu.is_mac(mac_type)) {
            real_len -= ISO1443Constant.ISO14443A_MAC_LEN;
        }

        if (is_des(mac_type)) { // 根据解析加密方式进行解密
            // Decrypts real_len / 8 whole blocks, and a partial block at the end is not decrypted.
            // Example: real_len 20 gives two blocks, filling data[0..15], and the last 4 bytes are
            // skipped.
            for (i = 0; i < real_len / 8; i++) {
                // The key length comes from mac_type through Apdu.get_key_len, not from the size
                // of mac_key.
                Apdu.fm_undes(ByteUtils.cutByte(frame.rx_data, i * 8), mac_key, (byte) Apdu.get_key_len(mac_type), block);//解密每一段数据
                System.arraycopy(block, 0, data, i * 8, 8);
            }
            // After decryption, data[0] holds the plaintext length and the payload starts at
            // data[1]. For example, data[0] = 5 copies data[1..5] into buf[0..4]. The length byte
            // is unsigned.
            if (!is_valid_len(data[0] & 0xff, 1, data, buf)) {
                return FMRESP_LEN_ERROR;
            }
            System.arraycopy(data, 1, buf, 0, data[0] & 0xff);//消息内的数据是带着它的长度值index=0的
        } else {
            // This branch also covers MAC-only modes, whose data is not encrypted. real_len
            // already excludes the status bytes and the MAC, so the payload is copied raw from
            // rx_data index 0 with no length byte in front.
            if (!is_valid_len(real_len, 0, frame.rx_data, buf)) {
                return FMRESP_LEN_ERROR;
            }
            System.arraycopy(frame.rx_data, 0, buf, 0, real_len);   // 不需要解密，没有加密
        }

        // 0 means success; anything else is a status word or FMRESP_LEN_ERROR.
        return 0;
    }

/**
 * @param frame    收到的数据帧
 * @param len      用于记录处理后的数据长度
 * @param mac_type 加密方式
 * @param mac_key  密钥
 */
public static int fm_parse_frame_with_mac2(TXFRAME frame, byte[] buf, RInt len, byte mac_type, byte[] mac_key) {
    // Same parsing as fm_parse_frame_with_mac, but the number of bytes written to buf is returned
    // through len.value. On the paths in this method, len.value is set only after the length check
    // passes.
    int rc;
    // Uses the same scratch arrays and the same decrypt-then-check order as
    // fm_parse_frame_with_mac, so the two methods fill buf in the same way for the same frame.
    byte i;
    byte[] data = new byte[TXFRAME.TX_BUF_LEN];
    byte[] block = new byte[8];
    // 如果没有加密，则直接作基本解析处理
    if (Apdu.is_mac_none(mac_type)) {
        // tx_apdu_parse_frame2 also receives len, so on this path setting len.value is left to
        // TxApdu.
        return TxApdu.tx_apdu_parse_frame2(frame, buf, len);
    }
    // 解析apdu状态码
    rc = TxApdu.tx_apdu_parse_frame_status(frame);

    // On an error status, len.value keeps whatever value the caller put there.
    if (rc != 0) {
        return rc;
    }
    // 除去两字节的状态码，真实的数据剩余长度
    int real_len = frame.rx_len - 2;
    if (Apdu.is_mac(mac_type)) {
        real_len -= ISO1443Constant.ISO14443A_MAC_LEN;//长度减去倒数后面的认证码部分
    }

    if (is_des(mac_type)) {
        // Same block loop as the other parser: real_len / 8 blocks, with any partial block at the
        // end left encrypted and unused.
        for (i = 0; i < real_len / 8; i++) {
            Apdu.fm_undes(ByteUtils.cutByte(frame.rx_data, i * 8), mac_key,
                    (byte) Apdu.get_key_len(mac_type),
                    block);//解密每一段数据
            System.arraycopy(block, 0, data, i * 8, 8);
        }
        if (!is_valid_len(data[0] & 0xff, 1, data, buf)) {
            return FMRESP_LEN_ERROR;
        }
        // len.value takes the decrypted length byte, so it always equals the count copied on the
        // next line.
        len.value = data[0] & 0xff;
        System.arraycopy(data, 1, buf, 0, len.value);//消息内的数据是带着它的长度值index=0的
    } else {
        // MAC-only modes land here too. len.value becomes the received count less the two status
        // bytes and, in MAC modes, less the MAC length.
        if (!is_valid_len(real_len, 0, frame.rx_data, buf)) {
            return FMRESP_LEN_ERROR;
        }
        len.value = real_len;
        System.arraycopy(frame.rx_data, 0, buf, 0, len.value);   // 不需要解密，没有加密
    }

    return 0;
}

    /**
     * Same steps as fm_parse_frame_with_mac, but over an ApduFrame. The data length comes from the
     * frame's Le instead of a received byte count, and the status check and plain path go through
     * Apdu.apdu_parse_status and Apdu.apdu_parse_data.
     */
    public int fm_parse_apdu_with_mac(ApduFrame aFrame, byte[] buf,
                                      byte len, byte mac_type,
                                      byte[] mac_key) {
        int rc;
        byte i;
        byte[] data = new byte[TXFRAME.TX_BUF_LEN];
        byte[] block = new byte[8];
        if (Apdu.is_mac_none(mac_type)) {
            return Apdu.apdu_parse_data(aFrame, buf, len);
        }
        rc = Apdu.apdu_parse_status(aFrame);
        if (rc != 0) {
            return rc;
        }
        // Le is a signed byte, so values above 127 are negative here.
        byte real_len = aFrame.Le;
        // Example: Le 0x18 (24) in a MAC mode leaves 24 minus ISO14443A_MAC_LEN bytes, and with
        // DES that number divided by 8 sets the block count.
        if (Apdu.is_mac(mac_type)) {
            real_len -= ISO1443Constant.ISO14443A_MAC_LEN;
        }

        if (is_des(mac_type)) {
            for (i = 0; i < real_len / 8; i++) {
                Apdu.fm_undes(ByteUtils.cutByte(aFrame.DATA, i * 8), mac_key, (byte) Apdu.get_key_len(mac_type), block);//解密每一段数据
                System.arraycopy(block, 0, data, i * 8, 8);
            }
            // data[0] is passed signed, so a length byte of 0x80 or more fails the len >= 0 test
            // and the method returns FMRESP_LEN_ERROR.
            if (!is_valid_len(data[0], 1, data, buf)) {
                return FMRESP_LEN_ERROR;
            }
            System.arraycopy(data, 1, buf, 0, data[0]);//消息内的数据是带着它的长度值index=0的
        } else {
            if (!is_valid_len(real_len, 0, aFrame.DATA, buf)) {
                return FMRESP_LEN_ERROR;
            }
            System.arraycopy(aFrame.DATA, 0, buf, 0, real_len);
        }

        return 0;
    }

    /**
     * Parses a raw command APDU in buf into aFrame. Bytes 0 to 3 are always the header, and what
     * follows depends on INS. Example: 00 B0 81 00 10 gives Lc -1 and Le 0x10, and 00 A4 00 00 02
     * 3F 00 gives Lc 2, DATA 3F 00 and Le 0.
     */
    public void fm_init_trans_cmd(ApduFrame aFrame, byte[] buf) {
        aFrame.CLA = buf[0];
        aFrame.INS = buf[1];
        aFrame.P1 = buf[2];
        aFrame.P2 = buf[3];
        switch (aFrame.INS) {
            // Commands in this group carry no data. buf[4] is taken as Le and DATA is not written.
            case (byte) 0x84: // 取随机数
            case (byte) 0xB0: // 读二进制
            case (byte) 0xB2: // 读记录
            case (byte) 0xC0: // 取响应
                aFrame.Lc = -1;
                aFrame.Le = buf[4];
                break;
            // Gives the same Lc 0 and Le -1 as fm_init_erase_df, and no bytes are copied.
            case 0x0E:
                aFrame.Lc = 0x0;
                aFrame.Le = -1;
                break;
            // Header-only command: nothing past buf[3] is read, so a 4-byte buf is enough here.
            case 0x18:
                aFrame.Lc = -1;
                aFrame.Le = -1;
                break;
            // These two INS values take data and also expect a response. Lc bytes are copied from
            // buf[5], and Le is set to 0.
            case (byte) 0xA4: // 选择文件
            case 0x70:
                aFrame.Lc = buf[4];
                System.arraycopy(buf, 5, aFrame.DATA, 0, aFrame.Lc);
                aFrame.Le = 0;
                break;
            // Every other INS is treated as data in with no response: buf[4] is Lc, buf[5] onward
            // is DATA, and Le stays -1.
            default:
                aFrame.Lc = buf[4];
                System.arraycopy(buf, 5, aFrame.DATA, 0, aFrame.Lc);
                aFrame.Le = -1;
                break;
        }
    }

    /**
     * INS 0xC0 with no data (Lc -1), and len becomes Le.
     */
    public void fm_init_get_reponse(ApduFrame aFrame, byte len) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xC0;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = -1;
        aFrame.Le = len;
    }

    /**
     * A fixed frame with no parameters: CLA 0x80, INS 0x0E, an empty data field (Lc 0) and no Le.
     */
    public static void fm_init_erase_df(ApduFrame aFrame)
    {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x0E;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = 0;
        aFrame.Le = -1;
    }

    /**
     * Most fm_make_* methods have this shape: a fresh ApduFrame, filled here or by the matching
     * fm_init_* method, then serialized into frame by TxApdu.tx_apdu_to_frame.
     */
    public static void fm_make_erase_df(TXFRAME frame) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_erase_df(aFrame);
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * The two bytes of file_id become P1 and P2 in order, so {0x3F, 0x01} gives P1 0x3F and P2
     * 0x01. The first len bytes of buf are sent as data, with no MAC.
     */
    public static void fm_init_create_file(ApduFrame aFrame, byte[] file_id, byte[] buf, byte len) {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = (byte) 0xE0;
        aFrame.P1 = file_id[0];
        aFrame.P2 = file_id[1];
        aFrame.Lc = len;
        System.arraycopy(buf, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
    }

    public static void fm_make_create_file(TXFRAME frame, byte[] file_id, byte[] buf, byte len) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_create_file(aFrame, file_id, buf, len);
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0xD4 with the key type in P1 and the key id in P2. mac_type decides whether the data is
     * encrypted with mac_key and whether a MAC built from mac_key and challenge is added.
     */
    public static void fm_init_write_key(ApduFrame aFrame, byte type, byte id, byte[] buf,
                                         byte len, byte mac_type, byte[] mac_key,
                                         byte[] challenge) {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = (byte) 0xD4;
        aFrame.P1 = type;
        aFrame.P2 = id;
        aFrame.Lc = len;
        System.arraycopy(buf, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;

        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            // Setting 0x04 in CLA marks a secured command, so CLA 0x80 becomes 0x84, the value
            // that the lock and unlock builders below set directly.
            aFrame.CLA |= 4;
        }

        // A single key length, looked up from mac_type, serves both the DES step and the MAC step.
        byte mac_key_len = (byte) Apdu.get_key_len(mac_type);//根据加密方式获取密钥长度
        // DES runs before the MAC, the same order kept by every builder in this class that does
        // both, so fm_make_mac works on the frame after fm_make_des has run on it.
        if (is_des(mac_type)) { // mac接口/互联互通支持
            Apdu.fm_make_des(aFrame, mac_key, mac_key_len);
        }

        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            Apdu.fm_make_mac(aFrame, challenge, mac_key, mac_key_len);//生成mac值
        }
    }

    public static void fm_make_write_key(TXFRAME frame, byte type, byte id, byte[] buf,
                                         byte len, byte mac_type, byte[] mac_key,
                                         byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();

        fm_init_write_key(aFrame, type, id, buf, len, mac_type, mac_key,
                challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * CLA 0, INS 0x84, P1 and P2 0, no data, with len as Le. fm_init_trans_cmd reads a raw 0x84
     * command into the same Lc/Le shape.
     */
    public static void fm_init_get_challenge(ApduFrame aFrame, byte len) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0x84;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = -1;
        aFrame.Le = len;
    }

    public static void fm_make_get_challenge(TXFRAME frame, byte len) {
        ApduFrame aFrame = new ApduFrame();

        fm_init_get_challenge(aFrame, len);
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * Sends the challenge bytes exactly as given, with no encryption here.
     * fm_init_ext_authenticate, by contrast, encrypts the challenge itself.
     */
    public void fm_init_ext_authenticate_single(ApduFrame aFrame, byte key_id,
                                                byte[] challenge, byte len) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0x82;
        aFrame.P1 = 0;
        aFrame.P2 = key_id;
        aFrame.Lc = len;
        System.arraycopy(challenge, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
    }

    public void fm_make_ext_authenticate_single(TXFRAME frame, byte key_id,
                                                byte[] challenge, byte len) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_ext_authenticate_single(aFrame, key_id, challenge, len);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * Encrypts challenge with key through Apdu.fm_des and sends the first 8 bytes of the result.
     * Here len is the key length handed to fm_des, not a data length.
     */
    static void fm_init_ext_authenticate(ApduFrame aFrame, byte key_id,
                                         byte[] key, byte len,
                                         byte[] challenge) {
        // Sized ISO14443A_KEY_LONG to take fm_des's output, although only Lc bytes are copied from
        // it.
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_LONG];

        aFrame.CLA = 0;
        aFrame.INS = (byte) 0x82;
        aFrame.P1 = 0;
        aFrame.P2 = key_id;
        aFrame.Lc = 8;
        aFrame.Le = -1;
        Apdu.fm_des(challenge, key, len, buf);
        // Lc was set to 8 above, before this copy uses it as the byte count.
        System.arraycopy(buf, 0, aFrame.DATA, 0, aFrame.Lc);
    }

    public static void fm_make_ext_authenticate(TXFRAME frame, byte
            key_id, byte[] key, byte len,
                                                byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_ext_authenticate(aFrame, key_id, key, len, challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0x88 with type in P1 and key_id in P2. The len data bytes are sent unchanged, with no
     * MAC.
     */
    public void fm_init_int_authenticate(ApduFrame aFrame, byte type, byte key_id,
                                         byte[] data, byte len) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0x88;
        aFrame.P1 = type;
        aFrame.P2 = key_id;
        aFrame.Lc = len;
        System.arraycopy(data, 0, aFrame.DATA, 0, len);

        aFrame.Le = -1;
    }

    public void fm_make_int_authenticate(TXFRAME frame, byte type, byte key_id,
                                         byte[] data, byte len) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_int_authenticate(aFrame, type, key_id, data, len);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    static void fm_init_select(ApduFrame aFrame, boolean file_id,
                               byte[] file, byte file_len) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xA4;
        // true selects by identifier (P1 0) and false selects by name (P1 0x04). P2 stays 0 either
        // way.
        if (file_id) {
            aFrame.P1 = 0;
        } else {
            aFrame.P1 = 0x04;
        }

        aFrame.P2 = 0;
        aFrame.Lc = file_len;
        System.arraycopy(file, 0, aFrame.DATA, 0, file_len);
        // Le 0 leaves the response length open. fm_init_trans_cmd gives the same Le to a raw 0xA4
        // command.
        aFrame.Le = 0;
    }

    public static void fm_make_select(TXFRAME frame, boolean
            file_id, byte[] file, byte file_len) {
        ApduFrame aFrame = new ApduFrame();

        fm_init_select(aFrame, file_id, file, file_len);
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * Selects identifier 3F00 by id. fm_make_select_mf produces the same frame by going through
     * fm_make_select.
     */
    public void fm_init_select_mf(ApduFrame aFrame) {
        byte[] file = {0x3f, 0x00};
        fm_init_select(aFrame, true, file, (byte) file.length);
    }

    public void fm_make_select_mf(TXFRAME frame) {
        byte[] file = {0x3f, 0x00};
        fm_make_select(frame, true, file, (byte) file.length);
    }

    /**
     * INS 0xB0 with no data and len as Le. How the target is addressed depends on whether file is
     * 0, and a MAC is added only when mac_type asks for one.
     */
    public static void fm_init_read_binary(ApduFrame aFrame, byte file, short offset,
                                           byte len, byte mac_type, byte[] mac_key,
                                           byte[] challenge) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xB0;
        // With file 0, the offset is an address split over P1 (high byte) and P2 (low byte), so
        // offset 0x0123 gives P1 0x01 and P2 0x23.
        if (file == 0) {
            if (offset < 0x8000) {
                aFrame.P1 = (byte) ((offset >> 8) & 0xff);
                aFrame.P2 = (byte) offset;
            }
        } else {
            // Otherwise file is put in P1 with bit 0x80 set and P2 takes the low byte of offset,
            // so file 5 at offset 0x10 gives P1 0x85 and P2 0x10. For file 0x20 and above, this
            // method sets neither P1 nor P2.
            if (file < 0x20) {
                aFrame.P1 = file;
                aFrame.P1 |= 0x80;
                aFrame.P2 = (byte) offset;
            }
        }

        aFrame.Lc = -1;
        aFrame.Le = len;
        // Only a MAC is added, never DES, because this command sends no data.
        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            aFrame.CLA |= 4;
        }
        byte mac_key_len = (byte) Apdu.get_key_len(mac_type);
        if (Apdu.is_mac(mac_type)) {
            Apdu.fm_make_mac(aFrame, challenge, mac_key, mac_key_len);
        }
    }

    public static void fm_make_read_binary(TXFRAME frame, byte file, short
            offset, byte len,
                                           byte mac_type, byte[] mac_key, byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_read_binary(aFrame, file, offset, len, mac_type, mac_key, challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * Uses the same P1/P2 addressing as fm_init_read_binary. The len bytes of buf follow as data,
     * then encryption and a MAC as mac_type requires.
     */
    public static void fm_init_write_binary(ApduFrame aFrame, byte file, short offset,
                                            byte[] buf, byte len, byte mac_type,
                                            byte[] mac_key, byte[] challenge) { // mac接口/互联互通
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xD6;
        if (file == 0) {
            if (offset < 0x8000) {
                aFrame.P1 = (byte) ((offset >> 8) & 0xff);
                aFrame.P2 = (byte) offset;
            }
        } else {
            if (file < 0x20) {
                aFrame.P1 = file;
                aFrame.P1 |= 0x80;
                aFrame.P2 = (byte) offset;
            }
        }

        aFrame.Lc = len;
        // len is masked with 0xff for the copy, so a count of 0x80 to 0xFF copies 128 to 255 bytes
        // even though Lc keeps the signed byte.
        System.arraycopy(buf, 0, aFrame.DATA, 0, len & 0xff);
        aFrame.Le = -1;
        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            aFrame.CLA |= 4;
        }
        byte mac_key_len = (byte) Apdu.get_key_len(mac_type);
        // 根据加密方式确定密钥长度

        if (is_des(mac_type)) { // mac接口/互联互通支持
            Apdu.fm_make_des(aFrame, mac_key, mac_key_len);
        }

        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            Apdu.fm_make_mac(aFrame, challenge, mac_key, mac_key_len);
        }
    }

    public static void fm_make_write_binary(TXFRAME frame, byte file, short offset,
                                            byte[] buf, byte len, byte mac_type,
                                            byte[] mac_key, byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_write_binary(aFrame, file, offset, buf, len, mac_type, mac_key, challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0xB2 with no data and Le 0. The file number is shifted into P2 bits 3 to 7, and the low
     * bits of P2 depend on record_index.
     */
    public static void fm_init_read_record(ApduFrame aFrame, byte file, byte record_index,
                                           byte record_id, byte mac_type, byte[] mac_key,
                                           byte[] challenge) { // mac接口/互联互通
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xB2;
        // With record_index 0, record_id goes to P1 and the low three bits of P2 stay 0. Otherwise
        // record_index is P1 and P2 gets 0x04, so file 3 with record_index 2 gives P1 0x02 and P2
        // 0x1C.
        if (record_index == 0) {
            aFrame.P1 = record_id;//记录号
            aFrame.P2 = (byte) (file << 3);//读取记录的短文件标识符；为0时,表示为当前EF文件
        } else {
            aFrame.P1 = record_index;
            aFrame.P2 = (byte) (file << 3);//读取记录的短文件标识符；为0时,表示为当前EF文件
            aFrame.P2 |= 4;
        }

        aFrame.Lc = -1;
        aFrame.Le = 0;
        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            aFrame.CLA |= 4;
        }
        byte mac_key_len = (byte) Apdu.get_key_len(mac_type);
        if (Apdu.is_mac(mac_type)) {
            Apdu.fm_make_mac(aFrame, challenge, mac_key, mac_key_len);
        }
    }

    public static void fm_make_read_record(TXFRAME frame, byte file,
                                           byte record_index,
                                           byte record_id, byte mac_type,
                                           byte[] mac_key, byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_read_record(aFrame, file, record_index, record_id, mac_type, mac_key, challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0xDC with record_index in P1. The data is followed by the same DES-then-MAC handling as
     * fm_init_write_binary.
     */
    public static void fm_init_write_record(ApduFrame aFrame, byte file, byte record_index,
                                            byte record_pos, byte[] buf, byte len, byte mac_type,
                                            byte[] mac_key, byte[] challenge) { // mac接口/互联互通
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xDC;
        aFrame.P1 = record_index;
        aFrame.P2 = (byte) (file << 3);
        // P2 = file << 3 | record_pos & 7, so file 2 at position 4 gives 0x14. Masking keeps
        // record_pos out of the file bits.
        aFrame.P2 |= (record_pos & 7);

        aFrame.Lc = len;
        System.arraycopy(buf, 0, aFrame.DATA, 0, len & 0xff);
        aFrame.Le = -1;
        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            aFrame.CLA |= 4;
        }
        byte mac_key_len = (byte) Apdu.get_key_len(mac_type);
        if (is_des(mac_type)) { // mac接口/互联互通支持
            Apdu.fm_make_des(aFrame, mac_key, mac_key_len);
        }

        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            Apdu.fm_make_mac(aFrame, challenge, mac_key, mac_key_len);
        }
    }

    public static void fm_make_write_record(TXFRAME frame, byte file, byte
            record_index, byte record_pos, byte[] buf, byte len,
                                            byte mac_type, byte[] mac_key, byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();

        fm_init_write_record(aFrame, file, record_index, record_pos, buf, len, mac_type, mac_key,
                challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0xE2 with P1 0. Data, DES and MAC are handled as in fm_init_write_record.
     */
    public static void fm_init_append_record(ApduFrame aFrame, byte file, byte[] buf, byte
            len, byte mac_type, byte[] mac_key, byte[] challenge) {
        aFrame.CLA = 0;
        aFrame.INS = (byte) 0xE2;
        aFrame.P1 = 0;
        aFrame.P2 = (byte) (file << 3);
        // The low bits of P2 are fixed at 0x04, so file 1 gives P2 0x0C.
        aFrame.P2 |= 4;

        aFrame.Lc = len;
        System.arraycopy(buf, 0, aFrame.DATA, 0, len & 0xff);
        aFrame.Le = -1;
        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            aFrame.CLA |= 4;
        }
        byte mac_key_len = (byte) Apdu.get_key_len(mac_type);
        if (is_des(mac_type)) { // mac接口/互联互通支持
            Apdu.fm_make_des(aFrame, mac_key, mac_key_len);
        }

        if (Apdu.is_mac(mac_type)) { // mac接口/互联互通
            Apdu.fm_make_mac(aFrame, challenge, mac_key, mac_key_len);
        }
    }

    public static void fm_make_append_record(TXFRAME frame, byte file, byte[] buf,
                                             byte len, byte mac_type, byte[] mac_key,
                                             byte[] challenge) { //  mac接口/互联互通
        ApduFrame aFrame = new ApduFrame();
        fm_init_append_record(aFrame, file, buf, len, mac_type, mac_key, challenge);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * The PIN bytes go out as plain data with no MAC or encryption, and key_id goes in P2.
     */
    public static void fm_init_verify_pin(ApduFrame aFrame, byte key_id,
                                          byte[] key, byte len) {
        aFrame.CLA = 0;
        aFrame.INS = 0x20;
        aFrame.P1 = 0;
        aFrame.P2 = key_id;

        aFrame.Lc = len;
        System.arraycopy(key, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
    }

    public static void fm_make_verify_pin(TXFRAME frame, byte key_id,
                                          byte[] key, byte len) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_verify_pin(aFrame, key_id, key, len);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * CLA 0x84 already carries the secured bit. The command has no data (Lc -1), and everything
     * added to the frame comes from fm_make_mac using key, len and challenge.
     */
    public void fm_make_lock_card(TXFRAME frame, byte[] key, byte len,
                                  byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x84;
        aFrame.INS = 0x16;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = -1;
        aFrame.Le = -1;

        Apdu.fm_make_mac(aFrame, challenge, key, len);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0x18 with no data and only a MAC from key and challenge. fm_init_trans_cmd also reads a
     * raw 0x18 command as header-only.
     */
    public void fm_init_app_unlock(ApduFrame aFrame, byte[] key,
                                   byte len, byte[] challenge) {
        aFrame.CLA = (byte) 0x84;
        aFrame.INS = 0x18;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = -1;
        aFrame.Le = -1;

        Apdu.fm_make_mac(aFrame, challenge, key, len);
    }

    public void fm_make_app_unlock(TXFRAME frame, byte[] key,
                                   byte len, byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();

        fm_init_app_unlock(aFrame, key, len, challenge);
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0x1E, built like fm_init_app_unlock. P2 is 1 when forever is true and 0 otherwise.
     */
    void fm_init_app_lock(ApduFrame aFrame, byte[] key, byte len,
                          byte[] challenge, boolean forever) {
        aFrame.CLA = (byte) 0x84;
        aFrame.INS = 0x1E;
        aFrame.P1 = 0;
        if (!forever) {
            aFrame.P2 = 0; // P2: 0 临时锁定 / 1 永久锁定
        } else {
            aFrame.P2 = 1;
        }
        aFrame.Lc = -1;
        aFrame.Le = -1;
        Apdu.fm_make_mac(aFrame, challenge, key, len);
    }

    public void fm_make_app_lock(TXFRAME frame, byte[] key, byte len, byte[] challenge, boolean forever) {
        ApduFrame aFrame = new ApduFrame();
        fm_init_app_lock(aFrame, key, len, challenge, forever);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * key_id goes in P1 here, not P2. The PIN data in key is encrypted and then MACed with
     * unlock_key, in that order.
     */
    public static void fm_make_unlock_pin(TXFRAME frame, byte key_id,
                                          byte[] key, byte len, byte[] unlock_key,
                                          byte unlock_key_len, byte[] challenge) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x84;
        aFrame.INS = 0x24;
        aFrame.P1 = key_id;
        aFrame.P2 = 0;
        aFrame.Lc = len;
        System.arraycopy(key, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
        Apdu.fm_make_des(aFrame, unlock_key, unlock_key_len);
        Apdu.fm_make_mac(aFrame, challenge, unlock_key, unlock_key_len);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * CLA stays 0x80, and instead of calling fm_make_mac the method works out the MAC itself: it
     * folds reload_key, takes a MAC over the len data bytes with fm_make_mac_base, and appends it.
     */
    public static void fm_make_reload_pin(TXFRAME frame, byte key_id, byte[] key,
                                          byte len, byte[] reload_key, byte reload_key_len) {
        ApduFrame aFrame = new ApduFrame();
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_LONG];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x5E;
        aFrame.P1 = 0;
        aFrame.P2 = key_id;
        aFrame.Lc = len;
        System.arraycopy(key, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
        System.arraycopy(reload_key, 0, sk, 0, reload_key_len);
        // Folds the key: each of the first ISO14443A_KEY_SHORT bytes is XORed with the byte that
        // many positions later, so 0x12 and 0x34 give 0x26. The MAC then uses only this first
        // half.
        for (int i = 0; i < ISO1443Constant.ISO14443A_KEY_SHORT; i++) {
            sk[i] ^= sk[i + ISO1443Constant.ISO14443A_KEY_SHORT];
        }
        Apdu.fm_make_mac_base(aFrame.DATA, len, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);
        // Lc grows by the MAC length, so the MAC lands right after the data; with len 6 it starts
        // at DATA[6].
        aFrame.Lc += ISO1443Constant.ISO14443A_MAC_LEN;
        System.arraycopy(mac, 0, aFrame.DATA, aFrame.Lc - ISO1443Constant.ISO14443A_MAC_LEN, ISO1443Constant.ISO14443A_MAC_LEN);

        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * P1 1 and key_id in P2, with no MAC. The data is the old PIN, a 0xFF separator, then the new
     * PIN.
     */
    public static void fm_make_change_pin(TXFRAME frame, byte key_id, byte[] old_key, byte
            old_len, byte[] new_key, byte new_len) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x5E;
        aFrame.P1 = 1;
        aFrame.P2 = key_id;
        // Example: a 3-byte old PIN and a 3-byte new PIN give Lc 7.
        aFrame.Lc = (byte) (old_len + 1 + new_len);
        System.arraycopy(old_key, 0, aFrame.DATA, 0, old_len);
        // The -1 byte is the 0xFF separator, which sits at DATA[old_len], that is DATA[3] in the
        // example above.
        aFrame.DATA[old_len] = -1;
        System.arraycopy(new_key, 0, aFrame.DATA, old_len + 1, new_len);
        aFrame.Le = -1;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * The purse init commands share INS 0x50 and differ in P1: 0 here, 1 for purchase, 2 for cash
     * withdraw, 3 for capp purchase, 4 for the limit update, 5 for unload. P2 is 1 when bank is
     * true and 2 otherwise.
     */
    public static void fm_make_init_load(TXFRAME frame, boolean bank,
                                         byte key_id, byte[] money,
                                         byte[] pos_id) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x50;
        aFrame.P1 = 0;
        if (bank) {
            aFrame.P2 = 1;
        } else {
            aFrame.P2 = 2;
        }
        // 11 bytes: 1 key_id, 4 money, 6 pos_id.
        aFrame.Lc = 11;
        aFrame.DATA[0] = key_id; // 0x<DATA> = KeyID || Money || POSID
        System.arraycopy(money, 0, aFrame.DATA, 1, 4);
        System.arraycopy(pos_id, 0, aFrame.DATA, 5, 6);
        // Asks for a 16-byte response. fm_valid_init_load reads that response as init_val.
        aFrame.Le = 16;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * Derives a session key from init_val and key, then checks the MAC the card placed at
     * init_val[12]. On a match it writes mac2 for fm_make_credit_load and returns true; on a
     * mismatch it returns false without touching mac2.
     */
    public static boolean fm_valid_init_load(boolean bank, byte[] key,
                                             byte key_len, byte[] money,
                                             byte[] pos_id, byte[] init_val,
                                             byte[] date, byte[] time, byte[] mac2) {
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] src = new byte[15];
        byte[] init = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] src2 = new byte[18];

        // get random data for session key
        System.arraycopy(init_val, 8, buf, 0, 4);
        System.arraycopy(init_val, 4, buf, 4, 2);
        // The session-key input is init_val[8..11] || init_val[4..5] || 0x80 0x00, eight bytes
        // encrypted under key into sk.
        buf[6] = (byte) 0x80;
        buf[7] = 0;
        Apdu.fm_des(buf, key, key_len, sk);

        // check with mac
        System.arraycopy(init_val, 0, src, 0, 4);
        // The 15-byte check input is init_val[0..3] || money || type || pos_id, where type is 1
        // for bank and 2 otherwise.
        System.arraycopy(money, 0, src, 4, 4);
        if (bank) {
            src[8] = 1;
        } else {
            src[8] = 2;
        }
        System.arraycopy(pos_id, 0, src, 9, 6);
        Apdu.fm_make_mac_base(src, (byte) 15, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        // Compares ISO14443A_MAC_LEN bytes with init_val from index 12, and the first byte that
        // differs ends the check.
        for (int i = 0; i < ISO1443Constant.ISO14443A_MAC_LEN; i++) {
            if (mac[i] != init_val[i + 12]) {
                return false;
            }
        }
        // 0x<VER> = Money || Bank || POSNO || DATE || TIME
        System.arraycopy(money, 0, src2, 0, 4);
        if (bank) {
            src2[4] = 1;
        } else {
            src2[4] = 2;
        }
        System.arraycopy(pos_id, 0, src2, 5, 6);
        System.arraycopy(date, 0, src2, 11, 4);
        System.arraycopy(time, 0, src2, 15, 3);
        // The 18-byte mac2 input is money || type || pos_id || date (4) || time (3), using the
        // same type byte as the check above and the same session key.
        Apdu.fm_make_mac_base(src2, (byte) 18, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac2);
        return true;
    }

    /**
     * INS 0x52. The data is date (4) || time (3) || mac (4), so Lc is 11, and 4 response bytes are
     * requested.
     */
    public static void fm_make_credit_load(TXFRAME frame, byte[] date, byte[] time, byte[] mac) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x52;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = 0x0b;
        System.arraycopy(date, 0, aFrame.DATA, 0, 4);
        System.arraycopy(time, 0, aFrame.DATA, 4, 3);
        System.arraycopy(mac, 0, aFrame.DATA, 7, 4);
        aFrame.Le = 4;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * Checks the load TAC over 24 bytes: the new balance, init_val[4..5], money, type, pos_id, date
     * and time (4+2+4+1+6+4+3).
     */
    public static boolean fm_valid_credit_load(boolean bank,
                                               byte[] key, byte key_len,
                                               byte[] money, byte[] pos_id,
                                               byte[] init_val, byte[] date,
                                               byte[] time, byte[] tac) {
        // The TAC key is key itself, folded below, not the session key from fm_valid_init_load.
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];

        byte[] init_val_rev = new byte[4];
        byte[] money_rev = new byte[4];

        byte[] src = new byte[24];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_LONG];
        // Both 4-byte values are stored high byte first. Reversing them puts the low byte at index
        // 0 so the add loop can run upward.
        init_val_rev[0] = init_val[3];
        init_val_rev[1] = init_val[2];
        init_val_rev[2] = init_val[1];
        init_val_rev[3] = init_val[0];
        money_rev[0] = money[3];
        money_rev[1] = money[2];
        money_rev[2] = money[1];
        money_rev[3] = money[0];
        // The reversed copies are added from their low bytes up, and the sum goes back into
        // money_rev, so src[0..3] holds the new balance, init_val[0..3] plus money, high byte
        // first.
        for (int i = 0, carry = 0; i < 4; i++) {
            // Example: 00 00 01 F4 (500) plus 00 00 00 64 (100). Index 0 gives 0xF4 + 0x64 =
            // 0x158, stores 0x58 and carries 1; index 1 gives 0x02; the result is 00 00 02 58
            // (600). A carry out of the top byte is dropped.
            carry += (init_val_rev[i] & 0xff) + (money_rev[i] & 0xff);
            money_rev[i] = (byte) carry;
            carry >>= 8;
        }
        src[0] = money_rev[3];
        src[1] = money_rev[2];
        src[2] = money_rev[1];
        src[3] = money_rev[0];
        System.arraycopy(init_val, 4, src, 4, 2);
        System.arraycopy(money, 0, src, 6, 4);
        if (bank) {
            src[10] = 1;
        } else {
            src[10] = 2;
        }
        System.arraycopy(pos_id, 0, src, 11, 6);
        System.arraycopy(date, 0, src, 17, 4);
        System.arraycopy(time, 0, src, 21, 3);

        // Folds the key halves as fm_make_reload_pin does, and the MAC uses only the first
        // ISO14443A_KEY_SHORT bytes.
        System.arraycopy(key, 0, sk, 0, key_len);
        for (int i = 0; i < ISO1443Constant.ISO14443A_KEY_SHORT; i++) {
            sk[i] ^= sk[i + ISO1443Constant.ISO14443A_KEY_SHORT];
        }
        Apdu.fm_make_mac_base(src, (byte) 24, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        // The first ISO14443A_MAC_LEN bytes of the computed MAC must equal tac, and any differing
        // byte returns false.
        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != tac[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * P1 1 marks the purchase variant of INS 0x50. The data layout matches fm_make_init_load, and
     * Le is 15.
     */
    public static void fm_make_init_purchase(TXFRAME frame, boolean bank, byte key_id, byte[] money,
                                             byte[] pos_id) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x50;
        aFrame.P1 = 1;
        if (bank) {
            aFrame.P2 = 1;
        } else {
            aFrame.P2 = 2;
        }
        aFrame.Lc = 11;
        aFrame.DATA[0] = key_id; // 0x<DATA> = KeyID || Money || POSID
        System.arraycopy(money, 0, aFrame.DATA, 1, 4);
        System.arraycopy(pos_id, 0, aFrame.DATA, 5, 6);
        aFrame.Le = 15;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    public static boolean fm_valid_init_purchase(boolean bank,
                                                 byte[] key, byte key_len,
                                                 byte[] money, byte[] pos_id,
                                                 byte[] init_val, byte[] sn,
                                                 byte[] date, byte[] time,
                                                 byte[] mac1) {
        // Computes mac1 for fm_make_debit_purchase and checks nothing in the response, so it
        // returns true on every path.
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] src2 = new byte[18];

        // The session-key input is init_val[11..14] || init_val[4..5] || sn[2..3], eight bytes
        // encrypted under key.
        System.arraycopy(init_val, 11, buf, 0, 4);
        System.arraycopy(init_val, 4, buf, 4, 2);
        System.arraycopy(sn, 2, buf, 6, 2);
        Apdu.fm_des(buf, key, key_len, sk);

        // 0x<VER> = Money || Bank || POSNO || DATE || TIME
        System.arraycopy(money, 0, src2, 0, 4);
        if (bank) {
            // Type byte 5 for bank and 6 otherwise, the same pair that fm_valid_debit_purchase
            // puts in its TAC input.
            src2[4] = 5;
        } else {
            src2[4] = 6;
        }
        System.arraycopy(pos_id, 0, src2, 5, 6);
        System.arraycopy(date, 0, src2, 11, 4);
        System.arraycopy(time, 0, src2, 15, 3);
        // The 18 bytes are money || type || pos_id || date || time, the same layout as the mac2
        // input in fm_valid_init_load.
        Apdu.fm_make_mac_base(src2, (byte) 18, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac1);

        return true;
    }

    /**
     * INS 0x54 with P1 1. The data is sn (4) || date (4) || time (3) || mac (4), so Lc is 15, and
     * Le is 8.
     */
    public static void fm_make_debit_purchase(TXFRAME frame, byte[] sn, byte[] date, byte[] time,
                                              byte[] mac) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x54;
        aFrame.P1 = 1;
        aFrame.P2 = 0;
        aFrame.Lc = 0x0f;
        System.arraycopy(sn, 0, aFrame.DATA, 0, 4);
        System.arraycopy(date, 0, aFrame.DATA, 4, 4);
        System.arraycopy(time, 0, aFrame.DATA, 8, 3);
        System.arraycopy(mac, 0, aFrame.DATA, 11, 4);
        aFrame.Le = 8;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    public static boolean fm_valid_debit_purchase(boolean bank, byte[] key,
                                                  byte key_len, byte[] money, byte[] pos_id,
                                                  byte[] init_val, byte[] sn, byte[] date,
                                                  byte[] time, byte[] tac) {
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] src = new byte[22];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_LONG];

        // The 22-byte TAC input is money || type || pos_id || sn (4) || date || time.
        System.arraycopy(money, 0, src, 0, 4);
        if (bank) {
            src[4] = 5;
        } else {
            src[4] = 6;
        }
        System.arraycopy(pos_id, 0, src, 5, 6);
        System.arraycopy(sn, 0, src, 11, 4);
        System.arraycopy(date, 0, src, 15, 4);
        System.arraycopy(time, 0, src, 19, 3);

        // Same fold of the key halves as fm_valid_credit_load, so here too the TAC comes from key
        // rather than a session key.
        System.arraycopy(key, 0, sk, 0, key_len);
        for (int i = 0; i < ISO1443Constant.ISO14443A_KEY_SHORT; i++) {
            sk[i] ^= sk[i + ISO1443Constant.ISO14443A_KEY_SHORT];
        }
        Apdu.fm_make_mac_base(src, (byte) 22, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);
        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != tac[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * P1 3 with a fixed P2 of 2, so unlike the other init builders there is no bank choice.
     */
    void fm_make_init_capp_purchase(TXFRAME frame, byte key_id, byte[] money,
                                    byte[] pos_id) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x50;
        aFrame.P1 = 3;
        aFrame.P2 = 2;
        aFrame.Lc = 11;
        aFrame.DATA[0] = key_id; // 0x<DATA> = KeyID || Money || POSID

        System.arraycopy(money, 0, aFrame.DATA, 1, 4);
        System.arraycopy(pos_id, 0, aFrame.DATA, 5, 6);
        aFrame.Le = 15;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    boolean fm_valid_init_capp_purchase(byte[] key, byte key_len,
                                        byte[] money, byte[] pos_id, byte[] init_val,
                                        byte[] sn, byte[] date, byte[] time,
                                        byte[] mac1) {
        // Same steps as fm_valid_init_purchase, including the session-key input and returning true
        // on every path, but with no bank argument.
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] src2 = new byte[18];

        System.arraycopy(init_val, 11, buf, 0, 4);
        System.arraycopy(init_val, 4, buf, 4, 2);
        System.arraycopy(sn, 2, buf, 6, 2);

        Apdu.fm_des(buf, key, key_len, sk);

        System.arraycopy(money, 0, src2, 0, 4);
        // Fixed type byte 9, the same value that fm_valid_debit_capp_purchase uses.
        src2[4] = 9;
        System.arraycopy(pos_id, 0, src2, 5, 6);
        System.arraycopy(date, 0, src2, 11, 4);
        System.arraycopy(time, 0, src2, 15, 3);

        Apdu.fm_make_mac_base(src2, (byte) 18, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac1);
        return true;
    }

    /**
     * Builds a frame byte for byte the same as fm_make_debit_purchase.
     */
    public static void fm_make_debit_capp_purchase(TXFRAME frame, byte[] sn, byte[] date,
                                                   byte[] time, byte[] mac) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x54;
        aFrame.P1 = 1;
        aFrame.P2 = 0;
        aFrame.Lc = 0x0f;
        System.arraycopy(sn, 0, aFrame.DATA, 0, 4);
        System.arraycopy(date, 0, aFrame.DATA, 4, 4);
        System.arraycopy(time, 0, aFrame.DATA, 8, 3);
        System.arraycopy(mac, 0, aFrame.DATA, 11, 4);
        aFrame.Le = 8;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    boolean fm_valid_debit_capp_purchase(byte[] key, byte key_len,
                                         byte[] money, byte[] pos_id, byte[] init_val,
                                         byte[] sn, byte[] date, byte[] time,
                                         byte[] tac) {
        // Same as fm_valid_debit_purchase with the fixed type byte 9 and the same folded key.
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] src = new byte[22];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_LONG];

        System.arraycopy(money, 0, src, 0, 4);
        src[4] = 9;
        System.arraycopy(pos_id, 0, src, 5, 6);
        System.arraycopy(sn, 0, src, 11, 4);
        System.arraycopy(date, 0, src, 15, 4);
        System.arraycopy(time, 0, src, 19, 3);
        System.arraycopy(key, 0, sk, 0, key_len);
        for (int i = 0; i < ISO1443Constant.ISO14443A_KEY_SHORT; i++) {
            sk[i] ^= sk[i + ISO1443Constant.ISO14443A_KEY_SHORT];
        }
        Apdu.fm_make_mac_base(src, (byte) 22, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != tac[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * INS 0xDC with CLA 0x80 and the caller's P1, P2 and data. No MAC or encryption is added,
     * unlike fm_init_write_record, which uses CLA 0x00 for the same INS.
     */
    void fm_make_update_capp_data_cache(TXFRAME frame, byte p1, byte p2, byte[] data, byte len) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = (byte) 0xDC;
        aFrame.P1 = p1;
        aFrame.P2 = p2;
        aFrame.Lc = len;
        System.arraycopy(data, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }


    /**
     * P1 5 and P2 1 with the usual 11-byte data and Le 16. key_id is an array here, and only its
     * first byte is sent.
     */
    public static void fm_make_init_unload(TXFRAME frame, byte[] key_id, byte[] money, byte[] pos_id) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x50;
        aFrame.P1 = 5;
        aFrame.P2 = 1;
        // 11 bytes: 1 key_id byte, 4 money, 6 pos_id.
        aFrame.Lc = 11;

        // 0x<Data> = KeyID || Money || POSID
        System.arraycopy(key_id, 0, aFrame.DATA, 0, 1);
        System.arraycopy(money, 0, aFrame.DATA, 1, 4);
        System.arraycopy(pos_id, 0, aFrame.DATA, 5, 6);
        aFrame.Le = 16;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    public static boolean fm_valid_init_unload(byte[] key,
                                               byte key_len, byte[] money,
                                               byte[] pos_id, byte[] init_val,
                                               byte[] date, byte[] time,
                                               byte[] mac2, byte[] sk) {
        // Same steps as fm_valid_init_load with type byte 3. The session key is written into the
        // caller's sk, and fm_valid_credit_unload MACs with its sk argument directly, so passing
        // this sk along ties the two checks together.
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] src = new byte[15];
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] src2 = new byte[18];

        // get random data for session key
        System.arraycopy(init_val, 8, buf, 0, 4);
        System.arraycopy(init_val, 4, buf, 4, 2);
        buf[6] = (byte) 0x80;
        buf[7] = 0;
        // The caller's sk must have room for what fm_des writes, because the key is not kept in a
        // local array here.
        Apdu.fm_des(buf, key, key_len, sk);

        // check with mac
        System.arraycopy(init_val, 0, src, 0, 4);
        System.arraycopy(money, 0, src, 4, 4);
        // Type byte 3 is used both here and in the mac2 input below.
        src[8] = 3;
        System.arraycopy(pos_id, 0, src, 9, 6);
        Apdu.fm_make_mac_base(src, (byte) 15, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        // Compares against init_val from index 12, as in fm_valid_init_load, and returns false
        // before mac2 is written.
        for (int i = 0; i < ISO1443Constant.ISO14443A_MAC_LEN; i++) {
            if (mac[i] != init_val[i + 12]) {
                return false;
            }
        }

        // 0x<VER> = Money || Bank || POSNO || DATE || TIME
        System.arraycopy(money, 0, src2, 0, 4);
        src2[4] = 3;
        System.arraycopy(pos_id, 0, src2, 5, 6);
        System.arraycopy(date, 0, src2, 11, 4);
        System.arraycopy(time, 0, src2, 15, 3);
        Apdu.fm_make_mac_base(src2, (byte) 18, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac2);
        return true;
    }

    /**
     * INS 0x54 with P1 3. The data layout is the same as fm_make_credit_load: date, time, mac, Lc
     * 11 and Le 4.
     */
    public static void fm_make_credit_unload(TXFRAME frame, byte[] date, byte[] time, byte[] mac) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x54;
        aFrame.P1 = 3;
        aFrame.P2 = 0;
        aFrame.Lc = 0x0b;
        System.arraycopy(date, 0, aFrame.DATA, 0, 4);
        System.arraycopy(time, 0, aFrame.DATA, 4, 3);
        System.arraycopy(mac, 0, aFrame.DATA, 7, 4);
        aFrame.Le = 4;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    public static boolean fm_valid_credit_unload(byte[] money,
                                                 byte[] pos_id, byte[] init_val,
                                                 byte[] date, byte[] time,
                                                 byte[] sk, byte[] tac) {
        // Takes the session key sk as given and does no folding, unlike fm_valid_credit_load. The
        // new balance is init_val[0..3] less money.
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] init_val_rev = new byte[4];
        byte[] money_rev = new byte[4];
        byte[] src = new byte[24];

        init_val_rev[0] = init_val[3];
        init_val_rev[1] = init_val[2];
        init_val_rev[2] = init_val[1];
        init_val_rev[3] = init_val[0];

        money_rev[0] = money[3];
        money_rev[1] = money[2];
        money_rev[2] = money[1];
        money_rev[3] = money[0];

        // As in fm_valid_credit_load, but money is taken off: src[0..3] is the new balance,
        // init_val[0..3] less money, high byte first.
        for (int i = 0, carry = 0; i < 4; i++) {
            // Example: 00 00 01 F4 (500) less 00 00 00 FA (250). Index 0 gives 0xF4 - 0xFA = -6,
            // stores 0xFA, and the arithmetic shift leaves carry -1 as a borrow; index 1 gives
            // 0x01 - 1 = 0; the result is 00 00 00 FA (250).
            carry += (init_val_rev[i] & 0xff) - (money_rev[i] & 0xff);
            money_rev[i] = (byte) carry;
            carry >>= 8;
        }
        src[0] = money_rev[3];
        src[1] = money_rev[2];
        src[2] = money_rev[1];
        src[3] = money_rev[0];
        System.arraycopy(init_val, 4, src, 4, 2);
        System.arraycopy(money, 0, src, 6, 4);
        // Type byte 3, matching fm_valid_init_unload.
        src[10] = 3;
        System.arraycopy(pos_id, 0, src, 11, 6);
        System.arraycopy(date, 0, src, 17, 4);
        System.arraycopy(time, 0, src, 21, 3);

        // Same 24-byte layout as fm_valid_credit_load: balance, init_val[4..5], money, type,
        // pos_id, date, time.
        Apdu.fm_make_mac_base(src, (byte) 24, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != tac[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * P1 2 and P2 1 with the usual 11-byte data, and Le is 15.
     */
    public static void fm_make_init_cash_withdraw(TXFRAME frame, byte key_id,
                                                  byte[] money,
                                                  byte[] pos_id) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x50;
        aFrame.P1 = 2;
        aFrame.P2 = 1;
        aFrame.Lc = 0x0b;
        // 0x<DATA> = KeyID || Money || POSID
        aFrame.DATA[0] = key_id;
        System.arraycopy(money, 0, aFrame.DATA, 1, 4);
        System.arraycopy(pos_id, 0, aFrame.DATA, 5, 6);
        aFrame.Le = 15;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    //mac1认证部分
    public static boolean fm_valid_init_cash(byte[] key, byte key_len, byte[] money, byte[] pos_id,
                                             byte[] init_val, byte[] sn, byte[] date, byte[] time,
                                             byte[] mac1) {
        // Same steps as fm_valid_init_purchase but with type byte 4 and no bank choice. It writes
        // mac1 and returns true on every path.
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] src2 = new byte[18];

        // The session-key input is init_val[11..14] || init_val[4..5] || sn[2..3], as in the
        // purchase case.
        System.arraycopy(init_val, 11, buf, 0, 4);
        System.arraycopy(init_val, 4, buf, 4, 2);
        System.arraycopy(sn, 2, buf, 6, 2);

        Apdu.fm_des(buf, key, key_len, sk);

        // 0x<VER> = Money || Bank || POSNO || DATE || TIME
        System.arraycopy(money, 0, src2, 0, 4);
        src2[4] = 4;
        System.arraycopy(pos_id, 0, src2, 5, 6);
        System.arraycopy(date, 0, src2, 11, 4);
        System.arraycopy(time, 0, src2, 15, 3);
        Apdu.fm_make_mac_base(src2, (byte) 18, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac1);

        return true;
    }

    /**
     * Builds the same frame as fm_make_debit_purchase: INS 0x54, P1 1, 15 data bytes, Le 8.
     */
    void fm_make_cash_withdraw(TXFRAME frame, byte[] sn, byte[] date, byte[] time, byte[] mac) {
        ApduFrame aFrame = new ApduFrame();
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x54;
        aFrame.P1 = 1;
        aFrame.P2 = 0;
        aFrame.Lc = 0x0f;
        System.arraycopy(sn, 0, aFrame.DATA, 0, 4);
        System.arraycopy(date, 0, aFrame.DATA, 4, 4);
        System.arraycopy(time, 0, aFrame.DATA, 8, 3);
        System.arraycopy(mac, 0, aFrame.DATA, 11, 4);
        aFrame.Le = 8;
        TxApdu.tx_apdu_to_frame(frame, aFrame);

    }

    //TAC校验部分
    public static boolean fm_valid_cash_withdraw(byte[] key, byte key_len, byte[] money, byte[] pos_id,
                                                 byte[] init_val, byte[] sn, byte[] date, byte[] time,
                                                 byte[] tac) {
        // Same as fm_valid_debit_purchase with type byte 4 and the key folded in the same way.
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] src = new byte[22];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_LONG];

        System.arraycopy(money, 0, src, 0, 4);
        src[4] = 4;
        System.arraycopy(pos_id, 0, src, 5, 6);
        System.arraycopy(sn, 0, src, 11, 4);
        System.arraycopy(date, 0, src, 15, 4);
        System.arraycopy(time, 0, src, 19, 3);
        System.arraycopy(key, 0, sk, 0, key_len);
        for (int i = 0; i < ISO1443Constant.ISO14443A_KEY_SHORT; i++) {
            sk[i] ^= sk[i + ISO1443Constant.ISO14443A_KEY_SHORT];
        }
        Apdu.fm_make_mac_base(src, (byte) 22, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != tac[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * INS 0x50 with P1 4 and P2 1. The data is key_id || pos_id only (Lc 7), and Le is 19.
     */
    public static void fm_make_init_update_limit(TXFRAME frame, byte key_id, byte[] pos_id) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x50;
        aFrame.P1 = 4;
        aFrame.P2 = 1;
        aFrame.Lc = 7;

        // 0x<DATA> = KeyID || POSID
        aFrame.DATA[0] = key_id;
        System.arraycopy(pos_id, 0, aFrame.DATA, 1, 6);
        aFrame.Le = 19;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    public static boolean fm_valid_init_update_limit(byte[] key, byte key_len,
                                                     byte[] pos_id, byte[] init_val,
                                                     byte[] money, byte[] date, byte[] time,
                                                     byte[] mac2) {
        // Derives a session key, checks the card's MAC at init_val[15], and on a match writes mac2
        // for fm_make_update_overdraw_limit. A mismatch returns false before mac2 is written.
        byte[] buf = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
        byte[] src = new byte[14];
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] src2 = new byte[17];

        // get random data for session key
        System.arraycopy(init_val, 11, buf, 0, 4);
        // The session-key input is init_val[11..14] || init_val[4..5] || 0x80 0x00.
        System.arraycopy(init_val, 4, buf, 4, 2);
        buf[6] = (byte) 0x80;
        buf[7] = 0;
        Apdu.fm_des(buf, key, key_len, sk);

        // check with mac
        System.arraycopy(init_val, 0, src, 0, 4);
        // The 14-byte check input is init_val[0..3] || init_val[6..8] || type 7 || pos_id.
        System.arraycopy(init_val, 6, src, 4, 3);
        src[7] = 7;
        System.arraycopy(pos_id, 0, src, 8, 6);
        Apdu.fm_make_mac_base(src, (byte) 14, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        // Compares with init_val from index 15, not index 12 as in the load and unload checks.
        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != init_val[k + 15]) {
                return false;
            }
        }

        // 0x<VER> = Money || Type || POSNO || DATE || TIME
        System.arraycopy(money, 0, src2, 0, 3);
        // The 17-byte mac2 input uses a 3-byte money field: money || 7 || pos_id || date || time.
        src2[3] = 7;
        System.arraycopy(pos_id, 0, src2, 4, 6);
        System.arraycopy(date, 0, src2, 10, 4);
        System.arraycopy(time, 0, src2, 14, 3);
        Apdu.fm_make_mac_base(src2, (byte) 17, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac2);
        return true;
    }

    /**
     * INS 0x58. The data is money (3) || date (4) || time (3) || mac (4), so Lc is 14, and Le is
     * 4.
     */
    public static void fm_make_update_overdraw_limit(TXFRAME frame, byte[] money, byte[] date,
                                                     byte[] time, byte[] mac) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x58;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = 0x0e;
        System.arraycopy(money, 0, aFrame.DATA, 0, 3);
        System.arraycopy(date, 0, aFrame.DATA, 3, 4);
        System.arraycopy(time, 0, aFrame.DATA, 7, 3);
        System.arraycopy(mac, 0, aFrame.DATA, 10, 4);
        aFrame.Le = 4;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    public static boolean fm_valid_update_limit(byte[] key, byte key_len,
                                                byte[] pos_id, byte[] init_val,
                                                byte[] money, byte[] date, byte[] time,
                                                byte[] tac) {
        // Builds a 23-byte TAC input and MACs it with the folded key. A mismatch with tac returns
        // false.
        byte[] init = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
        byte[] mac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
        byte[] init_val_rev = new byte[4];
        byte[] money_rev = new byte[4];
        byte[] limit_rev = new byte[4];
        byte[] src = new byte[23];
        byte[] sk = new byte[ISO1443Constant.ISO14443A_KEY_LONG];

        init_val_rev[0] = init_val[3];
        init_val_rev[1] = init_val[2];
        init_val_rev[2] = init_val[1];
        init_val_rev[3] = init_val[0];

        money_rev[0] = money[2];
        money_rev[1] = money[1];
        money_rev[2] = money[0];

        limit_rev[0] = init_val[8];
        limit_rev[1] = init_val[7];
        limit_rev[2] = init_val[6];

        // money_rev[3] is never set here, so src[0..3] is 0x00 followed by money[0..2] in their
        // original order.
        src[0] = money_rev[3];
        src[1] = money_rev[2];
        src[2] = money_rev[1];
        src[3] = money_rev[0];
        System.arraycopy(init_val, 4, src, 4, 2);
        System.arraycopy(money, 0, src, 6, 3);
        src[9] = 7;
        System.arraycopy(pos_id, 0, src, 10, 6);
        System.arraycopy(date, 0, src, 16, 4);
        System.arraycopy(time, 0, src, 20, 3);
        // Folds the key halves as in fm_valid_credit_load before the MAC is taken over all 23
        // bytes.
        System.arraycopy(key, 0, sk, 0, key_len);
        for (int i = 0; i < ISO1443Constant.ISO14443A_KEY_SHORT; i++) {
            sk[i] ^= sk[i + ISO1443Constant.ISO14443A_KEY_SHORT];
        }
        Apdu.fm_make_mac_base(src, (byte) 23, init, sk, ISO1443Constant.ISO14443A_KEY_SHORT, mac);

        for (int k = 0; k < ISO1443Constant.ISO14443A_MAC_LEN; k++) {
            if (mac[k] != tac[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * INS 0x5A with type in P2. The data is the first 2 bytes of sn, and Le is 8.
     */
    void fm_make_get_transaction_prove(TXFRAME frame, byte type, byte[] sn) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x5A;
        aFrame.P1 = 0;
        aFrame.P2 = type;
        aFrame.Lc = 2;
        System.arraycopy(sn, 0, aFrame.DATA, 0, 2);
        aFrame.Le = 8;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * No data. P2 is 1 for bank or 2 otherwise, the same choice as the init builders, and Le is 4.
     */
    public static void fm_make_get_balance(TXFRAME frame, boolean bank) {
        ApduFrame aFrame = new ApduFrame();

        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x5C;
        aFrame.P1 = 0;

        if (bank) {
            aFrame.P2 = 1;
        } else {
            aFrame.P2 = 2;
        }

        aFrame.Lc = -1;
        aFrame.Le = 4;
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0x1A with use in P1 and id in P2. The data goes out as given, with no MAC or encryption.
     */
    void fm_init_delivery_key(ApduFrame aFrame, byte use, byte id, byte[] data, byte len) {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x1A;
        aFrame.P1 = use;
        aFrame.P2 = id;
        aFrame.Lc = len;
        System.arraycopy(data, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
    }

    void fm_make_delivery_key(TXFRAME frame, byte use, byte id, byte[] data, byte len) {
        ApduFrame aFrame = new ApduFrame();

        fm_init_delivery_key(aFrame, use, id, data, len);
        TxApdu.tx_apdu_to_frame(frame, aFrame);
    }

    /**
     * INS 0xFA with mode in P1 and id in P2. The caller's data is sent unchanged, with no Le.
     */
    void fm_init_cipher_data(ApduFrame aFrame, byte mode, byte id, byte[] data, byte len) {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = (byte) 0xFA;
        aFrame.P1 = mode;
        aFrame.P2 = id;
        aFrame.Lc = len;
        System.arraycopy(data, 0, aFrame.DATA, 0, len);
        aFrame.Le = -1;
    }

    /**
     * INS 0x70 with P1 and P2 0. The caller's len bytes are the data, and Le is 8.
     */
    void fm_init_sam_for_purchase(ApduFrame aFrame, byte[] data, byte len) {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x70;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = len;
        System.arraycopy(data, 0, aFrame.DATA, 0, len);
        aFrame.Le = 8;
    }

    /**
     * INS 0x72. The data is the 4 bytes of mac2 (Lc 4), with no Le.
     */
    void fm_init_credit_sam_for_purchase(ApduFrame aFrame, byte[] mac2) {
        aFrame.CLA = (byte) 0x80;
        aFrame.INS = 0x72;
        aFrame.P1 = 0;
        aFrame.P2 = 0;
        aFrame.Lc = 4;
        System.arraycopy(mac2, 0, aFrame.DATA, 0, aFrame.Lc);
        aFrame.Le = -1;
    }

}
