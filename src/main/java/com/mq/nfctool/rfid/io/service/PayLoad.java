/*
 * Builds a record from the caller's string, with type byte 0x55 and the one httpType byte written
 * before the string's bytes.
 */
package com.mq.nfctool.rfid.io.service;

public class PayLoad {
    static String MB = "0";
    static String ME = "1";
    static String CF = "0";
    static String SR = "1";
    static String IL = "0";
    static String TNF = "001";
    static String endStr = "B";

    private byte[] payLoadContent;
    private byte TYPE_LENGTH;
    private byte TYPE;
    private byte PAYLOAD_LENGTH;
    /**
     * The flag strings join to 01010001, which is 81 or hex 51.
     */
    private byte FirstByte = Tools.hexStringToBytes(Integer.toHexString(Integer.parseInt(MB + ME + CF + SR + IL + TNF, 2)))[0];
    private byte httpType = 0x01;

    public PayLoad(String strUri) {
        payLoadContent = Tools.hexStringToBytes(Tools.str2HexStr(strUri));
        // The +1 counts the httpType byte that comes before the content.
        PAYLOAD_LENGTH = (byte) (payLoadContent.length + 1);
        TYPE = 0x55;
        TYPE_LENGTH = 0x01;
    }

    public byte[] getPayLoad() {
        // Five header bytes (flag, type length, payload length, type and httpType) come before the
        // content.
        byte[] Ndef = new byte[payLoadContent.length + 5];
        //flag
        Ndef[0] = FirstByte;
        //type length
        Ndef[1] = TYPE_LENGTH;
        //payLoad length
        Ndef[2] = PAYLOAD_LENGTH;
        //type
        Ndef[3] = TYPE;
        //http Type
        Ndef[4] = httpType;
        for (int i = 0; i < payLoadContent.length; i++) {
            Ndef[i + 5] = payLoadContent[i];
        }
        return Ndef;
    }
}
