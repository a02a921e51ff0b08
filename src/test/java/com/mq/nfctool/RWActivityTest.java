package com.mq.nfctool;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RWActivityTest {
    private ActivityController<? extends RWActivity> controller;
    private RWActivity activity;

    @Before
    public void launchFromManifest() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mq.nfctool");
        Class<? extends RWActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(RWActivity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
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
    }

    @Test
    public void clearEmptiesTheTextBox() {
        content().setText("abc");
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", content().getText().toString());
        assertEquals("请重新放卡", msg().getText().toString());
    }

    @Test
    public void writeWithEmptyTextShowsToast() {
        activity.findViewById(R.id.btn_write).performClick();
        assertEquals("请输入写卡内容", ShadowToast.getTextOfLatestToast());
    }
}
