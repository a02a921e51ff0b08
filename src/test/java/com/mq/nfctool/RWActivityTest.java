/*
 * Robolectric tests of the activity that the manifest declares as the launcher, which must be
 * RWActivity or a subclass. Before launch a MIFARE Classic 1K card with UID 5A3C9621 is placed on
 * the reader, and AsyncTasks run inline, so one click followed by idling the main looper completes
 * a whole write or read. The write, read and clear buttons are driven through the UI, and the log
 * text in tv_content and the status line in tv_msg are checked. Some tests first change the card
 * through _14443ACommApi so that the app meets a sector it cannot open or a block holding foreign
 * data. After each test the activity is destroyed, unless the test has already done so.
 */
package com.mq.nfctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garnotix.RInt;
import com.garnotix.m10a.gpio.M10A_GPIO;
import com.garnotix.m10a.reader.Card;
import com.garnotix.m10a.reader.ReaderModule;
import com.mq.nfctool.rfid.io.cmd._14443ACommApi;
import com.mq.nfctool.rfid.io.service.IOManager;
import com.mq.nfctool.rfid.io.service.Noise;
import com.mq.nfctool.rfid.io.service.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RWActivityTest {
    private ActivityController<? extends RWActivity> controller;
    private RWActivity activity;
    /**
     * Set by destroyClosesThePort so that close() does not pause, stop and destroy the activity a
     * second time.
     */
    private boolean destroyed;

    /**
     * Four fields separated by '|'; the read tests expect them back one per line after the field
     * count 4.
     */
    private static final String TEXT = "张三|13800138000|北京市海淀区中关村大街1号|会员卡";

    @Before
    public void launchFromManifest() throws Exception {
        // Runs each AsyncTask body on the calling thread, so only the results posted to the main
        // looper are still pending after a click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Placed before launch, so the activity finds this card with UID 5A3C9621 when it starts.
        ReaderModule.placeCard(Card.mifareClassic1K(new byte[]{0x5A, 0x3C, (byte) 0x96, 0x21}));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mq.nfctool");
        // asSubclass throws if the manifest's launcher is not an RWActivity, which fails the test
        // at setup.
        Class<? extends RWActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(RWActivity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        if (!destroyed) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Clicks the view, drains the main looper so posted results reach the views, and returns what
     * the log box then holds.
     */
    private String click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return content().getText().toString();
    }

    private EditText content() {
        return activity.findViewById(R.id.tv_content);
    }

    private TextView msg() {
        return activity.findViewById(R.id.tv_msg);
    }

    @Test
    public void showsItsViews() {
        assertEquals("写卡", ((TextView) activity.findViewById(R.id.btn_write)).getText().toString());
        assertEquals("读卡", ((TextView) activity.findViewById(R.id.btn_read)).getText().toString());
        assertEquals("清空", ((TextView) activity.findViewById(R.id.btn_clear)).getText().toString());
        assertEquals("", content().getText().toString());
        // Launching alone powers the reader through the GPIO flag and opens IOManager's input
        // stream.
        assertTrue(M10A_GPIO.sPowerOn);
        assertNotNull(IOManager.INSTANCE.mInputStream);
    }

    @Test
    public void clearEmptiesTheTextBox() {
        content().setText("abc");
        // Clear needs no looper idle; it empties the box at once and asks for the card to be
        // placed again.
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", content().getText().toString());
        assertEquals("请重新放卡", msg().getText().toString());
    }

    @Test
    public void writeWithEmptyTextShowsToast() {
        // With empty content, the write is refused with a toast before any card access.
        activity.findViewById(R.id.btn_write).performClick();
        assertEquals("请输入写卡内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writesTheTextAndReadsItBack() {
        content().setText(TEXT);
        String log = click(R.id.btn_write);
        assertEquals("写卡结束", msg().getText().toString());
        // The log shows the UID in hex and successful writes of blocks 1 and 4 and block 62, which
        // lies in the card's last sector.
        assertTrue(log, log.contains("Uid：5A3C9621"));
        assertTrue(log, log.contains("1块写入成功") && log.contains("4块写入成功") && log.contains("62块写入成功"));

        log = click(R.id.btn_read);
        assertEquals("读卡结束", msg().getText().toString());
        // A read decodes the four fields back, one per line, after the field count (字段数) of 4.
        assertTrue(log, log.endsWith("字段数:4\n张三\n13800138000\n北京市海淀区中关村大街1号\n会员卡\n"));
    }

    @Test
    public void sectorWithAnotherKeyIsSkipped() {
        RInt type = new RInt(0);
        byte[] uid = new byte[7];
        assertEquals(0, _14443ACommApi.ISO14443A_InitMifare(type, uid, new RInt(0)));
        assertEquals(0, _14443ACommApi.ISO14443A_Authentication((byte) 0, (byte) 7, uid, Tools.hexStringToBytes("FFFFFFFFFFFF")));
        // Rewrites sector 1's trailer, block 7, with key A set to A0A1A2A3A4A5, so the app's
        // FFFFFFFFFFFF key no longer opens blocks 4 to 7.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBlock((byte) 7,
                Tools.hexStringToBytes("A0A1A2A3A4A5FF078069FFFFFFFFFFFF"), type.value));

        content().setText(TEXT);
        String log = click(R.id.btn_write);
        // The write logs authentication failures for blocks 4 and 6 and carries on in sector 2,
        // from block 8.
        assertTrue(log, log.contains("4块认证失败") && log.contains("6块认证失败") && log.contains("8块写入成功"));
        log = click(R.id.btn_read);
        // The read also meets the locked sector, with block 5 failing authentication, yet still
        // returns all four fields.
        assertTrue(log, log.contains("5块认证失败"));
        assertTrue(log, log.endsWith("字段数:4\n张三\n13800138000\n北京市海淀区中关村大街1号\n会员卡\n"));
    }

    @Test
    public void aChunkWhoseWriteFailsGoesToTheNextSector() {
        // Arms a frame failure on A005; the write of block 5 then fails, and the log goes on to a
        // successful write of block 8 in the next sector.
        Noise.onNextFrameWith("A005");
        content().setText(TEXT);
        String log = click(R.id.btn_write);
        assertTrue(log, log.contains("5块写入失败") && log.contains("8块写入成功"));
        log = click(R.id.btn_read);
        assertTrue(log, log.endsWith("字段数:4\n张三\n13800138000\n北京市海淀区中关村大街1号\n会员卡\n"));
    }

    @Test
    public void blocksThatHoldNoBase64GiveNoFields() {
        RInt type = new RInt(0);
        byte[] uid = new byte[7];
        assertEquals(0, _14443ACommApi.ISO14443A_InitMifare(type, uid, new RInt(0)));
        assertEquals(0, _14443ACommApi.ISO14443A_Authentication((byte) 0, (byte) 1, uid, Tools.hexStringToBytes("FFFFFFFFFFFF")));
        // Block 1 gets 0x41 followed by zeros, and nothing else is written, so no block holds
        // base64 field data.
        assertEquals(0, _14443ACommApi.ISO14443A_WriteBlock((byte) 1, Tools.hexStringToBytes("41000000000000000000000000000000"), type.value));

        String log = click(R.id.btn_read);
        assertEquals("读卡结束", msg().getText().toString());
        // The read logs block 1's bytes, but the field count (字段数) is left empty at the end of the
        // log.
        assertTrue(log, log.contains("1块读取成功，数据：41000000") && log.endsWith("字段数:"));
    }

    @Test
    public void destroyClosesThePort() {
        // Destroying the activity powers the reader off and closes the port.
        controller.pause().stop().destroy();
        destroyed = true;
        assertFalse(M10A_GPIO.sPowerOn);
        assertNull(IOManager.INSTANCE.mInputStream);
        // readCard called directly on the closed port still returns a log instead of throwing: the
        // UID read and block 1 fail, and it reports 0 fields.
        String log = activity.readCard();
        assertTrue(log, log.contains("读Uid失败") && log.contains("1块认证失败"));
        assertTrue(log, log.endsWith("字段数:0\n"));
    }
}
