package com.mq.nfctool.rfid.io.cmd;

import com.mq.nfctool.rfid.io.service.FnIOException;
import com.mq.nfctool.rfid.io.service.IOManager;

import java.io.IOException;

public class _14443AComm {
	static int TX_GENERAL_FRAME = 0;
	static int TX_APDU_FRAME = 1;

	/**
	 * Returns 0 on success and -1 when no reply arrives, the port is closed or the write fails; any
	 * other value is ISO14443A_BASE_ERROR plus the check code.
	 */
	public static int ISO14443A_Comm(TXFRAME pTxFrame, int nType)
			throws IOException {
		byte[] cmd = new byte[TXFRAME.TX_BUF_LEN];
		int cmdLen;
		byte[] recv;
		cmdLen = TXFRAME.tx_make_frame_with_type(cmd, pTxFrame, nType);
		int ret = -1;
		pTxFrame.timeout_count += 28;
		try {
			IOManager.INSTANCE.SendCmd(cmd, cmdLen);
			try {
				// Gives the reader 20 ms before GetCommData starts polling for the reply.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Keeps the interrupt for the caller to see.
				Thread.currentThread().interrupt();
			}
			recv = IOManager.INSTANCE.GetCommData();
			if (recv == null) {
				return -1;
			}
			ret = TXFRAME.tx_check_ack_nack(recv, recv.length, pTxFrame);
			if (ret != 0) {
				return _14443ACommApi.ISO14443A_BASE_ERROR + ret;
			}
		} catch (FnIOException e) {
			System.out.print("aaa:" + e.getMessage());
			e.printStackTrace();

		}
		return ret;
	}

	/**
	 * Never throws, because an IOException becomes -1.
	 */
	public static int ISO14443A_WriteReadFrame(TXFRAME pTxFrame) {
		try {
			return ISO14443A_Comm(pTxFrame, TX_GENERAL_FRAME);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
}
