package com.mq.nfctool.rfid.io.service;

/**
 * Thrown by IOManager when the serial port is not open or a write to it fails.
 */
public class FnIOException extends Exception {
    public FnIOException(String message) {
        super(message);
    }
}
