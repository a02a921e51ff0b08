package com.garnotix.m10a.reader;

/**
 * Stand-in for a card in the reader's field (part of the reader stand-in). A Mifare Classic 1K
 * has 64 blocks of 16 bytes and a CPU part (CpuPart): block 0 holds UID, BCC, SAK 08 and ATQA 04 00, each sector trailer
 * FFFFFFFFFFFF FF078069 FFFFFFFFFFFF, the data blocks zeros. A Mifare Ultralight has a 7-byte UID
 * over two cascade levels and 16 pages of 4 bytes, with no authentication.
 */
public class Card {
    final byte[] uid;
    final boolean ultralight;
    final byte[][] blocks;
    /** The Classic's CPU part, which answers APDUs; an Ultralight has none. */
    final CpuPart cpu;

    private Card(byte[] uid, boolean ultralight, int count, int size) {
        this.uid = uid.clone();
        this.ultralight = ultralight;
        blocks = new byte[count][size];
        cpu = ultralight ? null : new CpuPart();
    }

    public static Card mifareClassic1K(byte[] uid4) {
        Card card = new Card(uid4, false, 64, 16);
        System.arraycopy(uid4, 0, card.blocks[0], 0, 4);
        card.blocks[0][4] = bcc(uid4, 0, 4);
        card.blocks[0][5] = 0x08;
        card.blocks[0][6] = 0x04;
        for (int block = 3; block < 64; block += 4) {
            for (int i = 0; i < 16; i++) {
                card.blocks[block][i] = (byte) 0xFF;
            }
            card.blocks[block][7] = 0x07;
            card.blocks[block][8] = (byte) 0x80;
            card.blocks[block][9] = 0x69;
        }
        return card;
    }

    public static Card ultralight(byte[] uid7) {
        Card card = new Card(uid7, true, 16, 4);
        System.arraycopy(uid7, 0, card.blocks[0], 0, 3);
        card.blocks[0][3] = (byte) (0x88 ^ bcc(uid7, 0, 3));
        System.arraycopy(uid7, 3, card.blocks[1], 0, 4);
        card.blocks[2][0] = bcc(uid7, 3, 4);
        return card;
    }

    static byte bcc(byte[] bytes, int from, int count) {
        byte bcc = 0;
        for (int i = from; i < from + count; i++) {
            bcc ^= bytes[i];
        }
        return bcc;
    }

    /** The answer to anticollision at a cascade level: 4 UID bytes (or CT and 3) and their BCC. */
    byte[] anticollision(int level) {
        byte[] answer = new byte[5];
        if (!ultralight) {
            System.arraycopy(uid, 0, answer, 0, 4);
        } else if (level == 0) {
            answer[0] = (byte) 0x88;
            System.arraycopy(uid, 0, answer, 1, 3);
        } else {
            System.arraycopy(uid, 3, answer, 0, 4);
        }
        answer[4] = bcc(answer, 0, 4);
        return answer;
    }

    byte sak(int level) {
        return (byte) (!ultralight ? 0x08 : level == 0 ? 0x04 : 0x00);
    }

    /** The key of a sector trailer: A in bytes 0-5, B in bytes 10-15. */
    boolean keyMatches(int block, boolean keyB, byte[] key) {
        byte[] trailer = blocks[block | 3];
        for (int i = 0; i < 6; i++) {
            if (trailer[(keyB ? 10 : 0) + i] != key[i]) {
                return false;
            }
        }
        return true;
    }
}
