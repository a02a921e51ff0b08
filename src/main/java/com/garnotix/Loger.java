package com.garnotix;

import android.os.Environment;

import com.mq.nfctool.rfid.io.service.Tools;
import com.mq.nfctool.rfid.io.util.ArrayUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends one line per call to the log file name + ".log" on external storage; a failed write is
 * ignored.
 */
public class Loger {

    public static void disk_log(String tag, byte[] data, int length, String name) {
        disk_log(tag, ArrayUtils.copyArray(data, 0, length), name);
    }

    public static void disk_log(String tag, byte[] data, String name) {
        disk_log(tag, Tools.bytesToHexString(data), name);
    }

    public static void disk_log(String tag, String text, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(tag + ": " + text + "\n");
        } catch (IOException e) {
        }
    }
}
