/*
 * Callback that IOManager invokes from its reader loop once for each barcode read.
 */
package com.mq.nfctool.rfid.io.service;

public interface IBarcodeListener {
    void onPacketIn(BarcodePacket barcode);
}
