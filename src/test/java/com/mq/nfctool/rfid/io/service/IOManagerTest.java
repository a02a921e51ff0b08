/*
 * Robolectric tests of the IOManager singleton and RfidPacket. A temporary file holding chosen
 * bytes is handed to IOManager as the device path, so the reader thread mCommT sees exactly those
 * bytes and then end of input. Parsed barcode and RFID packets reach the listeners through a
 * blocking queue. Removing a listener must end mCommT and clear mInputStream. GetCommData returns
 * a raw reply on a caller's thread. The last test feeds RfidPacket directly, byte by byte, to
 * check where frames start, end and are dropped.
 */
package com.mq.nfctool.rfid.io.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IOManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String device(String hex) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), Tools.hexStringToBytes(hex));
        return file.getPath();
    }

    @Test
    public void barcodeListenerHearsTheScannedCode() throws Exception {
        BlockingQueue<BarcodePacket> packets = new LinkedBlockingQueue<>();
        // str2HexStr turns the digits into their byte values, as a scanner would send them.
        IOManager.INSTANCE.addBarcodeListener(packets::add, device(Tools.str2HexStr("6901234567892")));
        // A 5 s poll means a missing packet comes back as null and fails the test, instead of
        // hanging it.
        BarcodePacket packet = packets.poll(5, TimeUnit.SECONDS);
        IOManager.INSTANCE.removeBarcodeListener();
        IOManager.INSTANCE.mCommT.join(5000);

        assertEquals("6901234567892", packet.getBarcode());
        assertFalse(IOManager.INSTANCE.mCommT.isAlive());
        assertNull(IOManager.INSTANCE.mInputStream);
    }

    @Test
    public void rfidListenerHearsEachFrame() throws Exception {
        BlockingQueue<RfidPacket> packets = new LinkedBlockingQueue<>();
        IOManager.INSTANCE.addRfidListener(packets::add,
                device("AABB0800010008020011223C" + "AABB07000200010200AA0077"));
        RfidPacket first = packets.poll(5, TimeUnit.SECONDS);
        RfidPacket second = packets.poll(5, TimeUnit.SECONDS);
        IOManager.INSTANCE.removeRfidListener();
        IOManager.INSTANCE.mCommT.join(5000);

        assertEquals(8, first.getLength());
        assertEquals(1, first.getDeviceId());
        assertEquals("COM_M1_READ", first.getCmdName());
        assertEquals(RfidPacket.STATUS_SUCC, first.getStatus());
        assertEquals("11 22 ", first.getActualDataHex());
        assertEquals(7, second.getLength());
        assertEquals(2, second.getDeviceId());
        assertEquals("COM_REQUEST_A", second.getCmdName());
        assertEquals("aa ", second.getActualDataHex());
    }

    @Test
    public void aReplyShorterThanFiveBytesIsRead() throws Exception {
        IOManager.INSTANCE.addRfidListener(null, device("FF1003"));
        // GetCommData runs on its own thread with a 5 s limit, so a read that waits for more than
        // these three bytes fails the test instead of blocking it.
        FutureTask<byte[]> reply = new FutureTask<>(IOManager.INSTANCE::GetCommData);
        new Thread(reply).start();
        try {
            assertEquals("FF1003", Tools.bytesToHexString(reply.get(5, TimeUnit.SECONDS)));
        } finally {
            IOManager.INSTANCE.removeRfidListener();
        }
    }

    /**
     * Returns the packet as soon as isComplete is true, or null if the bytes run out first; the
     * same packet object keeps its state between calls.
     */
    private static RfidPacket feed(RfidPacket packet, String hex) {
        for (byte b : Tools.hexStringToBytes(hex)) {
            packet.putByte(b);
            if (packet.isComplete()) {
                return packet;
            }
        }
        return null;
    }

    @Test
    public void rfidFrameRules() {
        RfidPacket packet = new RfidPacket();
        // a byte other than 0xBB after 0xAA cancels the start
        assertNull(feed(packet, "AA00BB0800010008020011223C"));
        // a frame that fills 256 bytes is dropped with the byte after it; a length of 6 leaves no payload
        StringBuilder big = new StringBuilder("AABBFF00");
        for (int i = 0; i < 254; i++) {
            big.append("01");
        }
        // The same packet that saw the cancelled start parses this frame: length 6, command 0x0208
        // and no payload.
        RfidPacket empty = feed(packet, big + "00" + "AABB06000100080200FF");
        assertEquals(6, empty.getLength());
        assertEquals(0x0208, empty.getCmd());
        assertNull(empty.getActualDataHex());
    }
}
