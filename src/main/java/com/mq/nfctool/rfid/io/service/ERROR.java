/*
 * Defines the reader's frame error codes as negative byte constants and maps each one to a fixed
 * message for display.
 */
package com.mq.nfctool.rfid.io.service;

public class ERROR {
    /**
     * Values run one by one from -2 down to -14; neither 0 nor -1 is defined here.
     */
    public static final byte TX_HEAD_NONE = -2;
    public static final byte TX_TAIL_NONE = -3;
    public static final byte TX_CRC_ERROR = -4;
    public static final byte TX_MACNO_ERROR = -5;
    public static final byte TX_COLL_ERROR = -6;
    public static final byte TX_MCU_TIMEOUT = -7;
    public static final byte TX_PARITY_ERROR = -8;
    public static final byte TX_FRAMING_ERROR = -9;
    public static final byte TX_FIFO_VOFL = -10;
    public static final byte TX_READ_EE_ERROR = -11;
    public static final byte TX_EE_ERROR = -12;
    public static final byte TX_ACK_ERROR = -13;
    public static final byte TX_WTX_ERROR = -14;

    /**
     * Takes a byte, so a wider int code must be narrowed first; the constants are compile-time
     * byte values, which lets them serve as case labels.
     */
    public static String format(byte nErrorCode) {
        String strErrorMsg;
        switch (nErrorCode) {
            case ERROR.TX_HEAD_NONE:
                strErrorMsg = "数据异常，缺少包头！";
                break;

            case ERROR.TX_TAIL_NONE:
                strErrorMsg = "数据异常，缺少句尾！";
                break;

            case ERROR.TX_CRC_ERROR:
                strErrorMsg = "CRC校验错误！";
                break;

            case ERROR.TX_MACNO_ERROR:
                strErrorMsg = "MAC错误！";
                break;

            case ERROR.TX_COLL_ERROR:
                strErrorMsg = "访问错误！";
                break;

            case ERROR.TX_MCU_TIMEOUT:
                strErrorMsg = "请求数据超时！";
                break;

            case ERROR.TX_PARITY_ERROR:
                strErrorMsg = "执行错误！";
                break;

            case ERROR.TX_FRAMING_ERROR:
                strErrorMsg = "Frame错误！";
                break;

            case ERROR.TX_FIFO_VOFL:
                strErrorMsg = "FIFO错误";
                break;

            case ERROR.TX_READ_EE_ERROR:
                strErrorMsg = "读EEPROM错误！";
                break;

            case ERROR.TX_EE_ERROR:
                strErrorMsg = "异常情况，请正确使用！";
                break;

            case ERROR.TX_ACK_ERROR:
                strErrorMsg = "应答字错误！";
                break;

            case ERROR.TX_WTX_ERROR:
                strErrorMsg = "创建文件错误！";
                break;

            // Any value without a constant, including 0, -1 and every positive value, gets this
            // fallback text.
            default:
                strErrorMsg = "未知错误";
                break;
        }

        return strErrorMsg;
    }
}
