/*
 * Starts shell commands as child processes without waiting, mainly to send key events with the
 * input tool; start failures are only printed.
 */
package com.garnotix.adb;

import java.io.IOException;

public class adbUtils {

    public static void SendMessageCode(String code) {
        try {
            execCommand("input keyevent " + code);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void execCommand(String command)
            throws IOException {
        // 启动子进程执行命令，不读取其输出
        Runtime runtime = Runtime.getRuntime();
        runtime.exec(command);
    }
}
