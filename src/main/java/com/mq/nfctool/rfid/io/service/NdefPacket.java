/*
 * Builds a byte message: the two HEAD bytes, a length byte, then a record of type Sp whose payload
 * is the NdefText record followed by a PayLoad record made from the given string.
 */
package com.mq.nfctool.rfid.io.service;

public class NdefPacket {
    static byte TOTAL_LENGTH;
    static String MB = "1";
    static String ME = "1";
    static String CF = "0";
    static String SR = "1";
    static String IL = "0";
    static String TNF = "001";
    static byte[] HEAD = {0x44, 0x03};
    private byte TYPE_LENGTH = 2;
    private byte[] TYPE = Tools.hexStringToBytes(Tools.str2HexStr("Sp"));
    /**
     * The static flag byte comes from 11010001, which is 209 or hex d1.
     */
    private static byte FirstByte = Tools.hexStringToBytes(Integer.toHexString(Integer.parseInt(MB + ME + CF + SR + IL + TNF, 2)))[0];
    private byte PAYLOAD_LENGTH;
    private PayLoad payLoad;

    public byte[] getNdefPacket(String strUrl) {
        payLoad = new PayLoad(strUrl);
        byte[] uriPacket = payLoad.getPayLoad();
        byte[] msgIdPacket = new NdefText().getNdefText();
        byte[] Ndef = new byte[uriPacket.length + msgIdPacket.length + 8];
        PAYLOAD_LENGTH = (byte) (uriPacket.length + msgIdPacket.length);
        Ndef[0] = HEAD[0];
        Ndef[1] = HEAD[1];
        //total_length
        //flag
        Ndef[3] = FirstByte;
        //type length
        Ndef[4] = TYPE_LENGTH;
        //payLoad length
        Ndef[5] = PAYLOAD_LENGTH;
        //type
        Ndef[6] = TYPE[0];
        Ndef[7] = TYPE[1];

        for (int i = 0; i < msgIdPacket.length; i++) {
            Ndef[i + 8] = msgIdPacket[i];
        }
        for (int i = 0; i < uriPacket.length; i++) {
            Ndef[i + msgIdPacket.length + 8] = uriPacket[i];
        }
        // Written last because it needs the final size, and it leaves out HEAD and itself. With a
        // 20-byte uri record and a 14-byte text record, Ndef has 42 bytes, Ndef[5] is 34 and
        // Ndef[2] is 39. Both byte casts wrap once a value passes 127.
        TOTAL_LENGTH = (byte) (Ndef.length - 3);
        Ndef[2] = TOTAL_LENGTH;

        return Ndef;
    }
}
