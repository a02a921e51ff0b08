/*
 * Callback that IOManager invokes once for each completed RfidPacket.
 */
package com.mq.nfctool.rfid.io.service;

public interface IRfidListener {
    void onPacketIn(RfidPacket rfid);
}
