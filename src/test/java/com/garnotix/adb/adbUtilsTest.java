/*
 * Checks that adbUtils.SendMessageCode("4") leads to an input command "keyevent 4", seen as the
 * first line of the file named by the INPUT_LOG environment variable.
 */
package com.garnotix.adb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class adbUtilsTest {

    @Test
    public void sendMessageCodeRunsInputKeyevent() throws Exception {
        File log = new File(System.getenv("INPUT_LOG"));
        // Deleting the file first means the existence poll below can only succeed on output from
        // this call.
        log.delete();
        adbUtils.SendMessageCode("4");
        // Polls up to 100 times at 50 ms, about 5 s in all, because the file may appear only after
        // the call returns.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(50);
        }
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("keyevent 4", lines.get(0));
    }
}
