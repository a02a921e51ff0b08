package com.mq.nfctool.rfid.io.translate;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on one 8-byte block: the first 8 bytes of src go in, 8 bytes come out into dst.
 */
public class D3Des {

    /**
     * Single DES with the first 8 bytes of key; mode 1 encrypts, any other mode decrypts.
     */
    public static void Des(byte[] src, byte[] dst, byte[] key, int mode) {
        crypt("DES", new SecretKeySpec(key, 0, 8, "DES"), mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, src, dst);
    }

    /**
     * Triple DES encryption with the 2-key 16 bytes of key (K1 K2 K1).
     */
    public static void ThreeDES_Encript(byte[] key, byte[] src, byte[] dst) {
        threeDes(key, Cipher.ENCRYPT_MODE, src, dst);
    }

    /**
     * Triple DES decryption with the same 2-key 16 bytes of key (K1 K2 K1).
     */
    public static void ThreeDES_Decript(byte[] key, byte[] src, byte[] dst) {
        threeDes(key, Cipher.DECRYPT_MODE, src, dst);
    }

    private static void threeDes(byte[] key, int mode, byte[] src, byte[] dst) {
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        System.arraycopy(key, 0, key24, 16, 8);
        crypt("DESede", new SecretKeySpec(key24, "DESede"), mode, src, dst);
    }

    private static void crypt(String algorithm, SecretKeySpec key, int mode, byte[] src, byte[] dst) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode, key);
            cipher.doFinal(src, 0, 8, dst, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
