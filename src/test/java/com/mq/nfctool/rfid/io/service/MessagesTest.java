/*
 * Unit tests that check the bytes NdefPacket builds for a web address, and the texts that
 * ERROR.format and Fmcos.fm_resp_errmsg return for listed and unlisted codes.
 */
package com.mq.nfctool.rfid.io.service;

import static org.junit.Assert.assertEquals;

import com.mq.nfctool.rfid.io.translate.Fmcos;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void ndefSmartPoster() {
        String uri = Tools.str2HexStr("www.example.com");
        assertEquals("4403" + "27" + "D10222" + "5370"
                        + "91010A" + "54" + "02656E" + Tools.str2HexStr("NfcDemo")
                        + "510110" + "55" + "01" + uri,
                Tools.bytesToHexString(new NdefPacket().getNdefPacket("www.example.com")));
    }

    @Test
    public void errorTexts() {
        assertEquals("CRC校验错误！", ERROR.format(ERROR.TX_CRC_ERROR));
        // A byte ERROR does not list, here -1, gives the same fallback text that fm_resp_errmsg
        // gives below for the unlisted status word 0x1234.
        assertEquals("未知错误", ERROR.format((byte) -1));

        Fmcos fmcos = new Fmcos();
        assertEquals("记录未找到", fmcos.fm_resp_errmsg(0x6A83));
        assertEquals("认证失败", fmcos.fm_resp_errmsg(0x63C2));
        assertEquals("Le错误", fmcos.fm_resp_errmsg(0x6C10));
        assertEquals("未知错误", fmcos.fm_resp_errmsg(0x1234));
    }
}
