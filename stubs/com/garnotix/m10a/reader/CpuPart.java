package com.garnotix.m10a.reader;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the CPU part of the card in the reader's field (part of the reader stand-in),
 * plain and in memory: it answers the command APDUs that the library sends, no more, each
 * computed from what was sent.
 *
 * Defaults: every key id that WRITE KEY has not written holds the key
 * 00112233445566778899AABBCCDDEEFF; every PIN id holds the PIN 123456 with 3 tries; the purse
 * holds balance 0, both counters 0 and overdraw limit 0. Files are kept by FID, and a file's short
 * id is the low 5 bits of its FID. In MAC mode (CLA bit 04) the last 4 data bytes are the MAC,
 * taken off and not checked. UNBLOCK PIN decrypts its data with the key held under the PIN's id
 * (P1): the PIN's length, then the PIN. When that is the stored PIN it answers 9000 and resets the
 * tries; else 6A80, the tries left as they are.
 *
 * A file created with the top bit of its type byte set (the first byte of the CREATE FILE data,
 * e.g. A8 binary, AA record) is line-encrypted with the key held under id 0. For such a file, in
 * MAC mode only, UPDATE BINARY, UPDATE RECORD and APPEND RECORD decrypt their data block by block
 * and keep the data after its length byte, as UNBLOCK PIN does; READ BINARY and READ RECORD
 * answer the length byte, the data, then 80 and zeros to a whole block (none when it is one
 * already), encrypted block by block, then the MAC. Other files and plain mode keep and answer
 * the data as it is.
 */
class CpuPart {
    private static final byte[] DEFAULT_KEY = hex("00112233445566778899AABBCCDDEEFF");
    private static final byte[] DEFAULT_PIN = hex("123456");

    private static class EF {
        byte[] data = new byte[0];
        final List<byte[]> records = new ArrayList<>();
        final boolean encrypted;

        EF(boolean encrypted) {
            this.encrypted = encrypted;
        }
    }

    private final Map<Integer, EF> files = new HashMap<>();
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> pins = new HashMap<>();
    private final Map<Integer, Integer> pinTries = new HashMap<>();
    private EF selected;
    private final byte[] challenge = new byte[8];
    private final SecureRandom random = new SecureRandom();

    private int balance;
    private int online;
    private int offline;
    private int limit;

    /** The purse transaction that the last INITIALIZE opened. */
    private int txType;
    private byte[] txKey;
    private byte[] txMoney;
    private byte[] txPos;
    private final byte[] txRandom = new byte[4];
    private byte[] txSessionKey;

    /** The answer to one command APDU: response data, then SW1 SW2. */
    byte[] answer(byte[] apdu) {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length == 6 + lc ? apdu[5 + lc] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + Math.max(0, lc - ((cla & 0x04) != 0 ? 4 : 0)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sw = process(cla, ins, p1, p2, data, le, out);
        if (sw == 0x9000 && (cla & 0x04) != 0 && (ins == 0xB0 || ins == 0xB2)) {
            byte[] read = out.toByteArray();
            out.write(mac(keyOf(0), challenge, read), 0, 4);
        }
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }

    private int process(int cla, int ins, int p1, int p2, byte[] data, int le, ByteArrayOutputStream out) {
        switch (ins) {
            case 0x84:
                random.nextBytes(challenge);
                Arrays.fill(challenge, Math.min(le, 8), 8, (byte) 0);
                out.write(challenge, 0, Math.min(le, 8));
                return 0x9000;
            case 0x82:
                return Arrays.equals(encrypt(keyOf(p2), challenge), data) ? 0x9000 : 0x63C0;
            case 0x0E:
                files.clear();
                keys.clear();
                selected = null;
                return 0x9000;
            case 0xE0:
                files.put(p1 << 8 | p2, new EF((data[0] & 0x80) != 0));
                return 0x9000;
            case 0xD4:
                keys.put(p2, data);
                return 0x9000;
            case 0xA4:
                selected = files.get((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
                return selected == null ? 0x6A82 : 0x9000;
            case 0xB0:
            case 0xD6:
                return binary(ins == 0xB0, (cla & 0x04) != 0, p1, p2, data, le, out);
            case 0xB2:
            case 0xDC:
            case 0xE2:
                return record(ins, (cla & 0x04) != 0, p1, p2 >> 3, data, out);
            case 0x20:
                return verifyPin(p2, data);
            case 0x24:
                return unblockPin(p1, data);
            case 0x5E:
                if (p1 == 0x01) {
                    int separator = indexOf(data, (byte) 0xFF);
                    int sw = verifyPin(p2, Arrays.copyOf(data, separator));
                    if (sw == 0x9000) {
                        pins.put(p2, Arrays.copyOfRange(data, separator + 1, data.length));
                    }
                    return sw;
                }
                pins.put(p2, Arrays.copyOf(data, data.length - 4));
                pinTries.remove(p2);
                return 0x9000;
            case 0x50:
                return initialize(p1, p2, data, out);
            case 0x52:
            case 0x54:
            case 0x58:
                return complete(ins, p1, data, out);
            case 0x5C:
                out.write(int4(balance), 0, 4);
                return 0x9000;
            default:
                return 0x6D00;
        }
    }

    /** READ or UPDATE BINARY: P1 with bit 80 names a short file id and P2 the offset, else P1 P2 is the offset in the selected file. */
    private int binary(boolean read, boolean mac, int p1, int p2, byte[] data, int le, ByteArrayOutputStream out) {
        EF file = (p1 & 0x80) != 0 ? byShortId(p1 & 0x1F) : selected;
        int offset = (p1 & 0x80) != 0 ? p2 : (p1 & 0x7F) << 8 | p2;
        if (file == null) {
            return 0x6A82;
        }
        boolean line = mac && file.encrypted;
        if (read) {
            if (offset + le > file.data.length) {
                return 0x6B00;
            }
            answerData(Arrays.copyOfRange(file.data, offset, offset + le), line, out);
        } else {
            data = line ? unwrap(keyOf(0), data) : data;
            file.data = Arrays.copyOf(file.data, Math.max(file.data.length, offset + data.length));
            System.arraycopy(data, 0, file.data, offset, data.length);
        }
        return 0x9000;
    }

    /** READ, UPDATE or APPEND RECORD: short id 0 is the selected file, the record number is in P1. */
    private int record(int ins, boolean mac, int number, int shortId, byte[] data, ByteArrayOutputStream out) {
        EF file = shortId == 0 ? selected : byShortId(shortId);
        if (file == null) {
            return 0x6A82;
        }
        boolean line = mac && file.encrypted;
        data = line && ins != 0xB2 ? unwrap(keyOf(0), data) : data;
        if (ins == 0xE2) {
            file.records.add(data);
            return 0x9000;
        }
        if (number < 1 || number > file.records.size()) {
            return 0x6A83;
        }
        if (ins == 0xDC) {
            file.records.set(number - 1, data);
        } else {
            answerData(file.records.get(number - 1), line, out);
        }
        return 0x9000;
    }

    private int verifyPin(int id, byte[] pin) {
        int tries = pinTries.getOrDefault(id, 3);
        if (tries == 0) {
            return 0x6983;
        }
        if (Arrays.equals(pins.getOrDefault(id, DEFAULT_PIN), pin)) {
            pinTries.remove(id);
            return 0x9000;
        }
        pinTries.put(id, tries - 1);
        return 0x63C0 | (tries - 1);
    }

    private int unblockPin(int id, byte[] data) {
        if (!Arrays.equals(pins.getOrDefault(id, DEFAULT_PIN), unwrap(keyOf(id), data))) {
            return 0x6A80;
        }
        pinTries.remove(id);
        return 0x9000;
    }

    /**
     * INITIALIZE: P1 00 load, 01 purchase, 02 cash, 04 overdraw limit, 05 unload; data key id,
     * money (but for the limit) and terminal id.
     */
    private int initialize(int p1, int p2, byte[] data, ByteArrayOutputStream out) {
        txType = p1 == 0x00 ? p2 : p1 == 0x01 ? (p2 == 1 ? 5 : 6) : p1 == 0x02 ? 4 : p1 == 0x04 ? 7 : 3;
        txKey = keyOf(data[0] & 0xFF);
        txMoney = p1 == 0x04 ? new byte[0] : Arrays.copyOfRange(data, 1, 5);
        txPos = Arrays.copyOfRange(data, data.length - 6, data.length);
        random.nextBytes(txRandom);
        boolean debit = p1 == 0x01 || p1 == 0x02;
        byte[] counter = int2(debit ? offline : online);
        txSessionKey = encrypt(txKey, concat(txRandom, counter, hex("8000")));
        out.write(int4(balance), 0, 4);
        out.write(counter, 0, 2);
        if (debit || p1 == 0x04) {
            out.write(int4(limit), 1, 3);
        }
        out.write(new byte[]{0x01, 0x00}, 0, 2);
        out.write(txRandom, 0, 4);
        if (!debit) {
            byte[] mac1Data = p1 == 0x04
                    ? concat(int4(balance), Arrays.copyOfRange(int4(limit), 1, 4), new byte[]{7}, txPos)
                    : concat(int4(balance), txMoney, new byte[]{(byte) txType}, txPos);
            out.write(mac(txSessionKey, new byte[4], mac1Data), 0, 4);
        }
        return 0x9000;
    }

    /**
     * CREDIT FOR LOAD (52), DEBIT (54: P1 01 purchase or cash, 03 unload) and UPDATE OVERDRAW
     * LIMIT (58): checks the host's MAC, changes the purse and answers the TAC.
     */
    private int complete(int ins, int p1, byte[] data, ByteArrayOutputStream out) {
        if (txKey == null) {
            return 0x6985;
        }
        boolean purchase = ins == 0x54 && p1 == 0x01;
        byte[] sn = purchase ? Arrays.copyOf(data, 4) : new byte[0];
        byte[] money = ins == 0x58 ? Arrays.copyOf(data, 3) : txMoney;
        byte[] dateTime = Arrays.copyOfRange(data, data.length - 11, data.length - 4);
        byte[] hostMac = Arrays.copyOfRange(data, data.length - 4, data.length);
        byte[] sessionKey = purchase
                ? encrypt(txKey, concat(txRandom, int2(offline), Arrays.copyOfRange(sn, 2, 4)))
                : txSessionKey;
        byte[] type = {(byte) txType};
        if (!Arrays.equals(mac(sessionKey, new byte[4], concat(money, type, txPos, dateTime)), hostMac)) {
            return 0x9302;
        }
        int amount = new java.math.BigInteger(1, money).intValue();
        if (ins == 0x54 && balance < amount) {
            return 0x9401;
        }
        byte[] tacKey = Arrays.copyOf(txKey, 16);
        for (int i = 0; i < 8; i++) {
            tacKey[i] ^= tacKey[i + 8];
        }
        tacKey = Arrays.copyOf(tacKey, 8);
        if (purchase) {
            balance -= amount;
            offline++;
            out.write(mac(tacKey, new byte[4], concat(money, type, txPos, sn, dateTime)), 0, 4);
            out.write(mac(sessionKey, new byte[4], money), 0, 4);
            return 0x9000;
        }
        // a load or unload TAC starts with the balance after it
        byte[] head = ins == 0x58 ? concat(new byte[1], money)
                : int4(balance + (ins == 0x52 ? amount : -amount));
        byte[] tacData = concat(head, int2(online), money, type, txPos, dateTime);
        out.write(mac(ins == 0x54 ? sessionKey : tacKey, new byte[4], tacData), 0, 4);
        if (ins == 0x58) {
            limit = amount;
        } else {
            balance += ins == 0x52 ? amount : -amount;
        }
        online++;
        return 0x9000;
    }

    /** Read data goes out as it is, or wrapped with the key held under id 0 for a line-encrypted file. */
    private void answerData(byte[] data, boolean line, ByteArrayOutputStream out) {
        byte[] answer = line ? wrap(keyOf(0), data) : data;
        out.write(answer, 0, answer.length);
    }

    /** The length byte, the data and 80 then zeros to a whole block, encrypted block by block. */
    private static byte[] wrap(byte[] key, byte[] data) {
        byte[] plain = concat(new byte[]{(byte) data.length}, data);
        if (plain.length % 8 != 0) {
            plain = Arrays.copyOf(concat(plain, new byte[]{(byte) 0x80}), (plain.length / 8 + 1) * 8);
        }
        return cryptBlocks(Cipher.ENCRYPT_MODE, key, plain);
    }

    /** Decrypts whole 8-byte blocks and gives the data after their length byte. */
    private static byte[] unwrap(byte[] key, byte[] data) {
        byte[] plain = cryptBlocks(Cipher.DECRYPT_MODE, key, data);
        return Arrays.copyOfRange(plain, 1, 1 + (plain[0] & 0xFF));
    }

    private static byte[] cryptBlocks(int mode, byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i + 8 <= data.length; i += 8) {
            System.arraycopy(crypt(mode, key, Arrays.copyOfRange(data, i, i + 8)), 0, out, i, 8);
        }
        return out;
    }

    private EF byShortId(int shortId) {
        for (Map.Entry<Integer, EF> file : files.entrySet()) {
            if ((file.getKey() & 0x1F) == shortId) {
                return file.getValue();
            }
        }
        return null;
    }

    private byte[] keyOf(int id) {
        return keys.getOrDefault(id, DEFAULT_KEY);
    }

    private static byte[] encrypt(byte[] key, byte[] block) {
        return crypt(Cipher.ENCRYPT_MODE, key, block);
    }

    /** DES of one 8-byte block with an 8-byte key, triple DES (K1 K2 K1) with a 16-byte key. */
    private static byte[] crypt(int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher;
            if (key.length >= 16) {
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(concat(Arrays.copyOf(key, 16), Arrays.copyOf(key, 8)), "DESede"));
            } else {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
            }
            return cipher.doFinal(block, 0, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * DES CBC-MAC, 4 bytes, over data padded with 80 then zeros, from the initial value init (4
     * bytes, then zeros); a 16-byte key encrypts the last block with triple DES.
     */
    private static byte[] mac(byte[] key, byte[] init, byte[] data) {
        byte[] padded = Arrays.copyOf(concat(data, new byte[]{(byte) 0x80}), (data.length / 8 + 1) * 8);
        byte[] block = Arrays.copyOf(Arrays.copyOf(init, 4), 8);
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            block = encrypt(i + 8 < padded.length ? Arrays.copyOf(key, 8) : key, block);
        }
        return Arrays.copyOf(block, 4);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte value) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return data.length;
    }

    private static byte[] int4(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] int2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
