package com.garnotix.m10a.gpio;

/**
 * Stand-in for the M10A terminal's GPIO, a device: it keeps the reader's power and whether the
 * serial port is switched to the 14443A reader.
 */
public class M10A_GPIO {
    public static boolean sPowerOn;
    public static boolean s14443SerialPort;

    public static void PowerOn() {
        sPowerOn = true;
    }

    public static void PowerOff() {
        sPowerOn = false;
    }

    public static void _14443_SwitchSerialPort() {
        s14443SerialPort = true;
    }
}
