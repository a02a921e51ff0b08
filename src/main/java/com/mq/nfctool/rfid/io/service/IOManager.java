/*
 * Owns one serial port that two paths share. A background thread polls the input stream every 100
 * ms and passes the bytes to whichever listener matches mWorkMode. Callers use SendCmd and
 * GetCommData through the static INSTANCE to write a frame and then block until a reply ending in
 * 0x10 0x03 arrives. Both paths read the same mInputStream. Adding a listener opens the port if it
 * is closed and may start the thread; removing a listener stops the thread and closes the port.
 */
package com.mq.nfctool.rfid.io.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import android_serialport_api.SerialPort;

import com.garnotix.Loger;
import com.mq.nfctool.rfid.io.util.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class IOManager extends Service {

	public enum WORKMODE {
		NONE, RFID, BARCODE
	}

	public static final int PSAM_1 = 1;
	public static final int PSAM_2 = 2;
	public static final int PSAM_3 = 3;
	public static final int PSAM_4 = 4;
	public static final int PSAM_MAX = 4;
	public static final int PSAM_MIN = 1;
	public static final int PSAM_MODE_1 = 1;
	public static final int PSAM_MODE_2 = 2;
	public static final int PSAM_MODE_3 = 3;
	public static final int PSAM_MODE_4 = 4;
	public static final int PSAM_MODE_MAX = 4;
	public static final int PSAM_MODE_MIN = 1;

	/**
	 * Single shared instance built with new rather than through the Android service lifecycle;
	 * other classes reach the port through it.
	 */
	public static IOManager INSTANCE = new IOManager();

	public static byte ISOTYPE_14443A = 0x41; // A
	public static byte ISOTYPE_14443B = 0x42; // B
	public static byte ISOTYPE_ICODE = 0x31; // ICODE

	public static byte ANTENNA_ON = 0x01;
	public static byte ANTENNA_OFF = 0x00;

	public static byte CARD_ALL = 0x52;
	public static byte CARD_NOSLEEP = 0x26;
	public static byte AUTH_KEY_A = 0x60;
	public static byte AUTH_KEY_B = 0x61;

	private IRfidListener mRfidListener = null;
	private IBarcodeListener mBarcodeListener = null;

	private WORKMODE mWorkMode = WORKMODE.NONE;

	protected SerialPort mSerialPort = null;
	protected OutputStream mOutputStream = null;
	public InputStream mInputStream = null;

	byte[] mBuffer = null;
	int mBufferLength = 0;
	Thread mCommT = null;
	/**
	 * True while no reader thread runs; the daemon clears it when it starts, and deInitComm sets
	 * it to end the loop.
	 */
	private boolean mCommExitFlag = true;
	String TAG_NAME = "RfidResponse";

	/**
	 * The reader thread starts only when the listener goes from null to non-null, so adding a
	 * listener again does not start a second thread.
	 */
	public void addRfidListener(IRfidListener listener, String device) {
		IRfidListener previous = mRfidListener;
		mRfidListener = listener;
		mWorkMode = WORKMODE.RFID;
		initComm(device);
		if (listener != null && previous == null) {
			startComm();
		}
	}

	/**
	 * Clears the listener and stops the reader and the port; mWorkMode keeps its last value.
	 */
	public void removeRfidListener() {
		mRfidListener = null;
		deInitComm();
	}

	public void addBarcodeListener(IBarcodeListener listener, String device) {
		IBarcodeListener previous = mBarcodeListener;
		mBarcodeListener = listener;
		mWorkMode = WORKMODE.BARCODE;
		initComm(device);
		if (listener != null && previous == null) {
			startComm();
		}
	}

	public void removeBarcodeListener() {
		mBarcodeListener = null;
		deInitComm();
	}

	private RfidPacket mPacket = new RfidPacket();
	private Runnable mCommDaemon = new Runnable() {
		@Override
		public void run() {

			mCommExitFlag = false;
			// An IOException, such as one from a stream closed by deInitComm, ends the loop and
			// the thread.
			try {
				while (true) {
					if (mCommExitFlag) {
						break;
					}
					// Checking available() before reading keeps read from blocking, so the exit
					// flag is rechecked on every 100 ms pass.
					int iAvailable = mInputStream.available();
					if (iAvailable > 0) {
						mBuffer = new byte[iAvailable];
						mBufferLength = mInputStream.read(mBuffer, 0, iAvailable);
						if (mBufferLength > 0) {
							if (mWorkMode == WORKMODE.RFID && mRfidListener != null) {
								pushRfidData(mBuffer, mBufferLength);
							} else if (mWorkMode == WORKMODE.BARCODE && mBarcodeListener != null) {
								parseBarcodeResponse(mBuffer, mBufferLength);
							}
						}

					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void initComm(String device) {
		if (mSerialPort == null) {
			try {
				// Opens the port at 115200 baud; any failure is swallowed and leaves the fields
				// null, so SendCmd and GetCommData then throw comm not open.
				mSerialPort = new SerialPort(new File(device), 115200, 8);
				mOutputStream = mSerialPort.getOutputStream();
				mInputStream = mSerialPort.getInputStream();
			} catch (SecurityException e) {
			} catch (IOException e) {
			} catch (InvalidParameterException e) {
			}

		}
	}

	/**
	 * Runs mCommDaemon on mCommT, for a listener to hear the port.
	 */
	private void startComm() {
		mCommT = new Thread(mCommDaemon);
		mCommT.start();
	}

	private void deInitComm() {
		// Raised first so the reader loop exits at its next check; the streams are then nulled so
		// that a later initComm reopens the port.
		mCommExitFlag = true;
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
			}
			mOutputStream = null;
		}
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
			}
			mInputStream = null;
		}

		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}

	/**
	 * Throws when the port is not open or the write fails.
	 */
	public void SendCmd(byte[] bData, int len) throws FnIOException {
		if (mSerialPort == null || mInputStream == null || mOutputStream == null) {
			throw new FnIOException("comm not open");
		}
		if (mOutputStream != null) {
			try {

				mOutputStream.write(bData, 0, len);
			} catch (IOException e) {
				throw new FnIOException(e.getMessage());
			}
		}
	}

	/**
	 * Reads chunks from the serial port until a frame ending with 0x10 0x03 arrives.
	 */
	public byte[] GetCommData() throws FnIOException, IOException {
		// Returns only after the end mark is seen; each chunk is kept in order and joined at the
		// end.
		int len_total = 0;
		if (mSerialPort == null || mInputStream == null || mOutputStream == null) {
			throw new FnIOException("comm not open");
		}
		byte[] byteReceiver = new byte[1024];

		List<byte[]> list = new ArrayList<>();
		while (true) {
			int iAvailable = mInputStream.available();

			// Reads whatever is buffered, so a last chunk of fewer than 5 bytes, such as the end
			// mark alone, ends the frame too. Such small counts are also logged.
			if (iAvailable != 0) {
				int len = mInputStream.read(byteReceiver);
				Loger.disk_log("read", byteReceiver, len, "M10_H1");
				if (len > 0) {
					len_total += len;
					byte[] by = ArrayUtils.copyArray(byteReceiver, 0, len);
					list.add(by);
					// Only the newest chunk and the one before it are checked, so the mark counts
					// only at the end of a read, not inside one.
					byte[] endb = list.get(list.size() - 1);
					byte[] endb_1 = null;
					if (list.size() > 1) {
						endb_1 = list.get(list.size() - 2);
					}
					// Example: a chunk ending in 0x10 followed by the chunk {0x03} ends the loop
					// through this branch.
					if (endb.length < 2) {// the 0x10 0x03 end mark may be split across two chunks
						if (endb[endb.length - 1] == 0x03 && endb_1 != null
								&& endb_1[endb_1.length - 1] == 0x10) {
							Loger.disk_log("read", "break1111111", "M10_H1");
							break;
						}
					} else {
						if (endb[endb.length - 2] == 0x10 && endb[endb.length - 1] == 0x03) {
							Loger.disk_log("read", "break00000000", "M10_H1");
							break;
						}

					}
				}
			}
			if (iAvailable > 0 && iAvailable < 5) {
				Loger.disk_log("read", "iAvailable>0 and < 5,=" + iAvailable, "M10_H1");
			}
		}
		// Joins the chunks in arrival order into one array of exactly len_total bytes.
		byte[] byteReturn = new byte[len_total];// byte数组长度为读取的总长度

		int pos = 0;
		for (byte[] by2 : list) {
			System.arraycopy(by2, 0, byteReturn, pos, by2.length);
			pos += by2.length;
		}
		Loger.disk_log("read", byteReturn, "M10_H1");

		return byteReturn;
	}

	/**
	 * Runs on the reader thread; each read becomes one BarcodePacket with no framing.
	 */
	private void parseBarcodeResponse(byte[] bBuffer, int iLength) {
		BarcodePacket barcode = new BarcodePacket(bBuffer, iLength);
		mBarcodeListener.onPacketIn(barcode);
	}

	/**
	 * Feeds the bytes one at a time into mPacket; each time it reports complete, a copy goes to
	 * the listener and mPacket is cleared, so one read can yield several packets and a partial
	 * packet carries over into the next call.
	 */
	public void pushRfidData(byte[] bBuffer, int iLength) {
		for (int iIndex = 0; iIndex < iLength; iIndex++) {
			mPacket.putByte(bBuffer[iIndex]);
			if (mPacket.isComplete()) {
				RfidPacket rfid = new RfidPacket(mPacket);
				mRfidListener.onPacketIn(rfid);
				mPacket.clean();
			}
		}
	}

}
