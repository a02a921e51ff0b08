package android_serialport_api;

import com.garnotix.m10a.reader.ReaderModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port library, whose real code is native and runs only on Android
 * devices: it opens the device file read-write with plain Java streams and sets no line
 * settings. Where the device file does not exist, as /dev/ttyHSL1 off the terminal, its streams
 * lead to the reader module stand-in instead.
 */
public class SerialPort {
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists()) {
            ReaderModule reader = new ReaderModule();
            mInputStream = reader.input;
            mOutputStream = reader.output;
            return;
        }
        mInputStream = new FileInputStream(device);
        mOutputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException e) {
        }
    }
}
