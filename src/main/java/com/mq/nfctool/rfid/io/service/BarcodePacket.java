/*
 * Holds one serial read as text: the first iLength bytes, decoded with the platform default
 * charset.
 */
package com.mq.nfctool.rfid.io.service;

public class BarcodePacket {
    private String mBarcode;

    public BarcodePacket(byte[] bData, int iLength) {
        mBarcode = new String(bData, 0, iLength);
    }

    public String getBarcode() {
        return mBarcode;
    }
}
