package com.mq.nfctool.rfid.io.service;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Test helper: noise on the reader's line, as when the card leaves the field for a moment. The
 * next request frame that holds the given bytes reaches the reader with the first of them
 * changed, so the reader refuses it.
 */
public class Noise {
    public static void onNextFrameWith(String hex) {
        byte[] bytes = Tools.hexStringToBytes(hex);
        IOManager.INSTANCE.mOutputStream = new FilterOutputStream(IOManager.INSTANCE.mOutputStream) {
            private boolean done;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] frame = Arrays.copyOfRange(b, off, off + len);
                for (int i = 0; !done && i + bytes.length <= len; i++) {
                    if (Arrays.equals(frame, i, i + bytes.length, bytes, 0, bytes.length)) {
                        frame[i] ^= (byte) 0x80;
                        done = true;
                    }
                }
                out.write(frame, 0, len);
            }
        };
    }
}
