/*
 * Turns the bytes written to output back into request frames, checks each frame's CRC, answers it
 * from the card's memory and queues the reply frame on input. The reply can be read as soon as the
 * request's closing DLE ETX is written, with none of the delay of a real serial line. Commands
 * that change the card, such as authentication and writes, keep their effect in this object and in
 * the shared card.
 */
package com.garnotix.m10a.reader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the M10A's serial 14443A reader module, a device, with one card in its field. The
 * SerialPort stand-in connects to it when the device file does not exist. Each whole request
 * frame written gets its reply, computed from what was sent, ready to read at once.
 *
 * Frames: DLE STX, body, DLE ETX, with every 0x10 of the body doubled. A request body is FF, data
 * (new frames: 34, timeout, crc_enable, bit_framing, data), CRC-16/CCITT-FALSE high byte first.
 * A reply body is FF, 00, status (06 ACK with the payload, 15 NACK with one error-bits byte),
 * payload, CRC.
 */
public class ReaderModule {
    private static final int ACK = 0x06;
    private static final int NACK = 0x15;
    private static final byte[] SILENT = {(byte) 0x80};
    private static final byte[] CRC_ERROR = {0x08};

    private static Card sCard = Card.mifareClassic1K(new byte[]{0x5A, 0x3C, (byte) 0x96, 0x21});

    /** Places a card in the field, in place of the one there; it stays while the process lives. */
    public static synchronized void placeCard(Card card) {
        sCard = card;
    }

    private final byte[] key = new byte[6];
    private int authBlock = -1;
    private int authenticatedSector = -1;
    private int writeBlock = -1;

    private ByteArrayOutputStream request;
    private boolean dle;
    private byte[] reply = new byte[0];
    private int replyPos;

    public final InputStream input = new InputStream() {
        @Override
        public int available() {
            synchronized (ReaderModule.this) {
                return reply.length - replyPos;
            }
        }

        @Override
        public int read() {
            synchronized (ReaderModule.this) {
                return available() > 0 ? reply[replyPos++] & 0xFF : -1;
            }
        }
    };

    public final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) {
            synchronized (ReaderModule.this) {
                put(b & 0xFF);
            }
        }
    };

    private void put(int b) {
        if (dle) {
            dle = false;
            if (b == 0x02) {
                request = new ByteArrayOutputStream();
            } else if (b == 0x03 && request != null) {
                answer(request.toByteArray());
                request = null;
            } else if (b == 0x10 && request != null) {
                request.write(b);
            }
        } else if (b == 0x10) {
            dle = true;
        } else if (request != null) {
            request.write(b);
        }
    }

    private void answer(byte[] body) {
        int n = body.length - 2;
        if (n < 1 || !Arrays.equals(crc(body, n), new byte[]{body[n], body[n + 1]})) {
            reply(NACK, CRC_ERROR);
            return;
        }
        byte[] data = Arrays.copyOfRange(body, 1, n);
        int pendingWrite = writeBlock;
        writeBlock = -1;
        byte[] payload;
        synchronized (ReaderModule.class) {
            if (data.length >= 4 && data[0] == 0x34) {
                payload = newFrame(data[2] & 0xFF, data[3], Arrays.copyOfRange(data, 4, data.length), pendingWrite);
            } else {
                payload = oldFrame(data);
            }
        }
        if (payload == null) {
            reply(NACK, SILENT);
        } else {
            reply(ACK, payload);
        }
    }

    /** The answer of an old frame (no header), or null when the card or reader refuses it. */
    private byte[] oldFrame(byte[] d) {
        int cmd = d.length > 0 ? d[0] & 0xFF : -1;
        if (cmd == 0x56) {
            return "M10A 14443A reader stand-in 1.0".getBytes();
        }
        if (cmd == 0x57 && d.length == 3) {
            return new byte[0];
        }
        if ((cmd == 0x33 || cmd == 0x32) && d.length >= 9 && d[1] == 0x0A && !sCard.ultralight
                && Arrays.equals(d, 5, 9, sCard.uid, 0, 4)) {
            int count = d[2] & 0xFF;
            boolean keyB = d[3] == 0x61;
            int block = d[4] & 0xFF;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++, block++) {
                if (block % 4 == 3) {
                    block++;
                }
                if (block >= 64 || !sCard.keyMatches(block, keyB, key)) {
                    return null;
                }
                if (cmd == 0x33) {
                    out.write(sCard.blocks[block], 0, 16);
                } else if (block == 0 || d.length < 9 + 16 * count) {
                    return null;
                } else {
                    System.arraycopy(d, 9 + 16 * i, sCard.blocks[block], 0, 16);
                }
            }
            return out.toByteArray();
        }
        return null;
    }

    /** The answer of a new frame, or null when the card or reader refuses it. */
    private byte[] newFrame(int crcEnable, int bitFraming, byte[] d, int pendingWrite) {
        int cmd = d.length > 0 ? d[0] & 0xFF : -1;
        if (bitFraming == 7 && cmd == 0x26) {
            authenticatedSector = -1;
            return sCard.ultralight ? new byte[]{0x44, 0x00} : new byte[]{0x04, 0x00};
        }
        if (crcEnable == 0x10 && d.length == 12) {
            for (int i = 0; i < 6; i++) {
                int hi = d[2 * i] & 0xFF;
                int lo = d[2 * i + 1] & 0xFF;
                if ((hi >> 4) != (~hi & 0x0F) || (lo >> 4) != (~lo & 0x0F)) {
                    return null;
                }
                key[i] = (byte) ((hi & 0x0F) << 4 | (lo & 0x0F));
            }
            return new byte[0];
        }
        if (crcEnable == 0x23 && d.length == 6) {
            authBlock = -1;
            authenticatedSector = -1;
            int block = d[1] & 0xFF;
            if (sCard.ultralight || block >= 64 || !Arrays.equals(d, 2, 6, sCard.uid, 0, 4)
                    || !sCard.keyMatches(block, cmd == 0x61, key)) {
                return null;
            }
            authBlock = block;
            return new byte[0];
        }
        if (crcEnable == 0x33 && d.length == 0) {
            if (authBlock < 0) {
                return null;
            }
            authenticatedSector = authBlock / 4;
            authBlock = -1;
            return new byte[0];
        }
        if (d.length >= 6 && (cmd == 0x0A || cmd == 0x0B) && d[1] == 0 && sCard.cpu != null) {
            byte[] answer = sCard.cpu.answer(Arrays.copyOfRange(d, 2, d.length));
            byte[] payload = Arrays.copyOf(d, 2 + answer.length);
            System.arraycopy(answer, 0, payload, 2, answer.length);
            return payload;
        }
        // A 16-byte write that follows A0 is stored even for block 0 of a Classic card. A genuine
        // MIFARE Classic keeps its manufacturer block read-only.
        if (pendingWrite >= 0 && d.length == 16) {
            System.arraycopy(d, 0, sCard.blocks[pendingWrite], 0, sCard.blocks[pendingWrite].length);
            return new byte[0];
        }
        if ((cmd == 0x93 || cmd == 0x95) && d.length >= 2) {
            int level = cmd == 0x93 ? 0 : 1;
            byte[] uid = sCard.anticollision(level);
            if (d[1] == 0x20) {
                return uid;
            }
            if (d[1] == 0x70 && d.length == 7 && Arrays.equals(uid, Arrays.copyOfRange(d, 2, 7))) {
                return new byte[]{sCard.sak(level)};
            }
            return null;
        }
        if ((cmd == 0x30 || cmd == 0xA0) && d.length == 2 && allowed(d[1] & 0xFF)) {
            int block = d[1] & 0xFF;
            if (cmd == 0xA0) {
                writeBlock = block;
                return new byte[0];
            }
            if (sCard.ultralight) {
                byte[] pages = new byte[16];
                for (int i = 0; i < 4; i++) {
                    System.arraycopy(sCard.blocks[(block + i) % 16], 0, pages, 4 * i, 4);
                }
                return pages;
            }
            byte[] data = sCard.blocks[block].clone();
            if (block % 4 == 3) {
                Arrays.fill(data, 0, 6, (byte) 0);
            }
            return data;
        }
        if (cmd == 0xE0 && d.length == 2) {
            return new byte[]{0x06, 0x75, 0x77, (byte) 0x81, 0x02, (byte) 0x80};
        }
        return null;
    }

    /** Whether block (a page on an Ultralight) may be read or written now. */
    private boolean allowed(int block) {
        return sCard.ultralight ? block < 16 : block < 64 && block / 4 == authenticatedSector;
    }

    private void reply(int status, byte[] payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0xFF);
        body.write(0x00);
        body.write(status);
        body.write(payload, 0, payload.length);
        body.write(crc(body.toByteArray(), body.size()), 0, 2);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(reply, replyPos, reply.length - replyPos);
        frame.write(0x10);
        frame.write(0x02);
        for (byte b : body.toByteArray()) {
            frame.write(b);
            if (b == 0x10) {
                frame.write(b);
            }
        }
        frame.write(0x10);
        frame.write(0x03);
        reply = frame.toByteArray();
        replyPos = 0;
    }

    /** CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF) of the first n bytes, high byte first. */
    private static byte[] crc(byte[] bytes, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
