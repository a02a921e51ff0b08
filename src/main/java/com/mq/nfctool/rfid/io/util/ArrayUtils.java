package com.mq.nfctool.rfid.io.util;

public class ArrayUtils {

    /**
     * The len bytes of src starting at from, as a new array.
     */
    public static byte[] copyArray(byte[] src, int from, int len) {
        byte[] dst = new byte[len];
        System.arraycopy(src, from, dst, 0, len);
        return dst;
    }
}
