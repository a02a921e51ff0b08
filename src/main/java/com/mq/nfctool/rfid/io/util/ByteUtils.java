package com.mq.nfctool.rfid.io.util;

public class ByteUtils {

    /**
     * The bytes of src from from to the end, as a new array.
     */
    public static byte[] cutByte(byte[] src, int from) {
        byte[] dst = new byte[src.length - from];
        System.arraycopy(src, from, dst, 0, dst.length);
        return dst;
    }
}
