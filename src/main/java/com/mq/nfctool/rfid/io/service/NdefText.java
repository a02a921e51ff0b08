/*
 * Builds one record holding the fixed text NfcDemo, which NdefPacket places before its PayLoad
 * record.
 */
package com.mq.nfctool.rfid.io.service;

public class NdefText {
    private byte[] NDEF_TEXT;
    String ndefText = "NfcDemo";

    static String MB = "1";
    static String ME = "0";
    static String CF = "0";
    static String SR = "1";
    static String IL = "0";
    static String TNF = "001";

    /**
     * The six flag strings join to 10010001, which parses in base 2 to 145 and is handed to Tools
     * as hex 91; the first byte of the result becomes the flag.
     */
    private byte FirstByte = Tools.hexStringToBytes(Integer.toHexString(Integer.parseInt(MB + ME + CF + SR + IL + TNF, 2)))[0];
    private byte TYPE_LENGTH = 0x01;
    private byte TYPE = Tools.hexStringToBytes(Tools.str2HexStr("T"))[0];
    private byte[] textSyntax = Tools.hexStringToBytes("02656E");

    private byte PAYLOAD_LENGTH;

    public byte[] getNdefText() {
        NDEF_TEXT = Tools.hexStringToBytes(Tools.str2HexStr(ndefText));
        // The payload length counts the three syntax bytes plus the text bytes.
        PAYLOAD_LENGTH = (byte) (NDEF_TEXT.length + textSyntax.length);
        // Seven header bytes come before the text: the flag, type length, payload length, type and
        // the three textSyntax bytes.
        byte[] Ndef = new byte[NDEF_TEXT.length + 7];

        //flag
        Ndef[0] = FirstByte;
        //type length
        Ndef[1] = TYPE_LENGTH;
        //payLoad length
        Ndef[2] = PAYLOAD_LENGTH;
        //type
        Ndef[3] = TYPE;

        //Text Syntax
        Ndef[4] = textSyntax[0];
        Ndef[5] = textSyntax[1];
        Ndef[6] = textSyntax[2];
        for (int i = 0; i < NDEF_TEXT.length; i++) {
            Ndef[i + 7] = NDEF_TEXT[i];
        }
        return Ndef;
    }
}
