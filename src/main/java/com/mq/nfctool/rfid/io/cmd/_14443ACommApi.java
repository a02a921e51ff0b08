/*
 * Drives an ISO 14443-A reader: it builds request frames, exchanges them with the reader, and
 * turns each exchange into an int status where 0 means success. Each method fills a new TXFRAME,
 * using TXFRAME's builders for Mifare and anticollision commands and Fmcos for card APDUs. It then
 * sends the frame through _14443AComm.ISO14443A_Comm as an APDU frame, a general frame or a HID
 * request. Most card commands go through ISO14443A_WTX, which keeps answering wait-time-extension
 * replies before the response is parsed. Public operations chain these primitives, for example
 * request, UID, select and RATS, or load key and then two authentication steps. Each chain stops
 * at the first nonzero result and returns it.
 */
package com.mq.nfctool.rfid.io.cmd;

import com.garnotix.RInt;
import com.mq.nfctool.rfid.io.service.Tools;
import com.mq.nfctool.rfid.io.translate.Apdu;
import com.mq.nfctool.rfid.io.translate.Fmcos;
import com.mq.nfctool.rfid.io.translate.ISO1443Constant;
import com.mq.nfctool.rfid.io.translate.TxApdu;
import com.mq.nfctool.rfid.io.util.ByteUtils;

import java.io.IOException;

public class _14443ACommApi {

    /**
     * Module error codes count down from TXFRAME.TX_END_ERROR plus the base of -5. They are bytes,
     * so when a method returns one as an int it keeps its negative sign.
     */
    static byte ISO14443A_BASE_ERROR			= -5;	
    /**
     * One below TX_END_ERROR + BASE; the load and credit codes below each step down further from
     * here.
     */
    static byte ISO14443A_NOTOPEN_ERROR         = (byte)(TXFRAME.TX_END_ERROR + ISO14443A_BASE_ERROR - 1);	
    static byte ISO14443A_INIT_LOAD_ERROR       = (byte)(ISO14443A_NOTOPEN_ERROR - 1);	
    static byte ISO14443A_CREDIT_LOAD_ERROR     = (byte)(ISO14443A_INIT_LOAD_ERROR - 1);	
    static byte ISO14443A_INIT_VALUE_ERROR      = (byte)(ISO14443A_INIT_LOAD_ERROR - 2);	

    /**
     * Transport selectors for the second argument of ISO14443A_Comm. Of the two, only
     * ISO14443A_ReadVersion passes one, ISO14443A_USEUSBHID.
     */
    static byte ISO14443A_USEUSBHID				= 0x00;
    static byte ISO14443A_USECOMM				= 0x01;

	/**
	 * Length in bytes of the challenge that ISO14443A_ExtAuthenticate requests before building its
	 * command.
	 */
	static byte ISO14443A_CHALLENGE_LONG	    =          0x08;
	
	/**
	 * Compared with the low byte of the card type from the request step. A match sends
	 * ISO14443A_InitMifare down the two-level UID path, and makes ISO14443A_ReadBlock copy by
	 * buffer length.
	 */
	static byte ISO14443A_MIFARE_ULTRALIGHT		=          0x44;
	
	/**
	 * UID length reported by ISO14443A_InitMifare after the two-level path: 3 bytes from level one
	 * plus 4 from level two.
	 */
	static byte ISO14443A_LONG_UID_LEN			=          0x07;

	/**
	 * Size of the scratch buffer in ISO14443A_ReadMultiBlock. The other methods size their buffers
	 * with TXFRAME.TX_BUF_LEN.
	 */
	static int TX_BUF_LEN = 512;
	
	byte ISO14443A_MIFARE_S50 = 0x04;

	/**
	 * Asks the reader for its version over the USB HID selector and decodes the reply with the
	 * platform default charset. Returns null if the exchange reports a nonzero result or throws
	 * IOException, which is printed and swallowed.
	 */
	public static String ISO14443A_ReadVersion()  
	{
		int nResult = 0;
		String ver = null;
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_version(frame);
		
		try {
			nResult = _14443AComm.ISO14443A_Comm(frame, ISO14443A_USEUSBHID);
			if (nResult == 0)
			{
				// Only the first rx_len bytes are the reply; rx_data can be longer, so it is
				// trimmed before decoding.
				byte[] tmp = new byte[frame.rx_len];
				System.arraycopy(frame.rx_data, 0, tmp, 0, tmp.length);
				ver = new String(tmp);
			}
			else
			{
				ver = null;
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		return ver;
	}
	
	
	
	/**
	 * Wakes a card with RequestEx, reads its level-one UID, selects it, and writes the UID into
	 * uid with its length in len. card_type is filled by the request step and then read here to
	 * choose the UID path. uid must hold at least 7 bytes. Any nonzero step result is returned as
	 * is, and uid and len are then left untouched.
	 */
	public static int ISO14443A_InitMifare(RInt card_type, byte[] uid, RInt len)  
	{
		// One scratch buffer carries each UID answer straight into the matching select call.
		byte buf[] = new byte[256];
		int nResult = ISO14443A_RequestEx(card_type);
			
		if (nResult != 0) {
			return nResult;
		}
		
		nResult = ISO14443A_GetUID(buf);
		if (nResult != 0) {
			return nResult;
		}
		
		nResult = ISO14443A_SelectTag(buf);
		if (nResult != 0) {
			return nResult;
		}
		
		// The card type packs rx[0] into the low byte, so the byte cast compares the first request
		// byte. Example: reply bytes 0x44, 0x00 give value 0x0044, whose low byte matches 0x44, so
		// the double-level path runs.
		if ((byte)card_type.value == ISO14443A_MIFARE_ULTRALIGHT) {
			// Skips byte 0 of the level-one answer (the cascade tag in the ISO 14443-3 double-size
			// case) and keeps the next 3 UID bytes.
			System.arraycopy(buf, 1, uid, 0, 3);
			
			nResult = ISO14443A_GetUID2(buf);
			if (nResult != 0) {
				return nResult;
			}
			
			nResult = ISO14443A_SelectTag2(buf);
			if (nResult != 0) {
				return nResult;
			}
			// The level-two answer supplies UID bytes 3 to 6, so the result is 3 + 4 = 7 bytes.
			System.arraycopy(buf, 0, uid, 3, 4);
			len.value = ISO14443A_LONG_UID_LEN;
		}
		else {
			len.value = TXFRAME.ISO14443A_UID_LEN;
			System.arraycopy(buf, 0, uid, 0, TXFRAME.ISO14443A_UID_LEN);
		}

		
		return 0;
	}

	
	
	/**
	 * Mifare authentication in three ordered steps: load the key into the reader, send
	 * Authentication1 with key type aorb, block and uid, then finish with Authentication2. The
	 * first nonzero result is returned, so a failed key load never reaches the card.
	 */
	public static int ISO14443A_Authentication(byte aorb, byte block, byte[] uid, //uid字节数组
			 byte[] key)
	{	
		
		int nResult = ISO14443A_LoadKey(key);

		
		if (nResult != 0) 
			return nResult;
		nResult = ISO14443A_Authentication1(aorb, block, uid);
	
		
		if (nResult != 0) 
			return nResult;

		nResult = ISO14443A_Authentication2();
	
		
		if (nResult != 0) 
			return nResult;
		return 0;
	}

	
	/**
	 * Reads one block as an APDU frame and copies the reply into buf only on success. card_type is
	 * an int, and the byte constant widens to 68 for the comparison.
	 */
	public static int ISO14443A_ReadBlock(byte block, byte []buf, int card_type)  
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_read_block(frame, block);
		
		int nResult = ISO14443A_WriteReadAPDUFrame(frame);
		if (nResult == 0)
		{
			
			// The Ultralight path copies buf.length bytes whatever rx_len says, so the caller's
			// buffer decides the size. The other path copies rx_len bytes, so buf must be at least
			// that long.
			if(card_type == ISO14443A_MIFARE_ULTRALIGHT)
				System.arraycopy(frame.rx_data, 0, buf, 0, buf.length);
			else
				System.arraycopy(frame.rx_data, 0, buf, 0, frame.rx_len);
		}
		return nResult;
	}

	/**
	 * Writes in two exchanges, first the block address and then the data. If the address step
	 * fails, the data step is not sent.
	 */
	public static int ISO14443A_WriteBlock(byte block, byte[] buf, int card_type)
	{
		int nResult = ISO14443A_WriteBlock1(block);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_WriteBlock2(buf, card_type);
		if (nResult != 0) {
			return nResult;
		}

		return 0;
	}

	/**
	 * 
	 * @param totalBuf 要写入的完整数据
	 */
	public static int ISO14443NFC_WriteMultiBlock(byte[] totalBuf,int card_type)
	{
		int nResult = 0;
		// Only the first 4 bytes are filled per page; the rest of the 16 stays zero and is passed
		// along to the frame builder.
		byte[] buf = new byte[16];
		int i, n = 0;
		// Starting page number for the first write.
		byte block = 0x05;
		n = 0;

		for (i = 0; i < totalBuf.length; i++) {
			buf[n] = totalBuf[i];
			// True once i closes a group of four (i = 3, 7, 11, ...); i != 0 adds nothing, since i
			// + 1 divisible by 4 already means i >= 3.
			if (((i + 1) % 4) == 0 && i != 0) {
				nResult = ISO14443A_WriteBlock1(block);
				if (nResult != 0) {

					return nResult;
				}
				nResult = ISO14443A_WriteBlock2(buf, card_type);
				if (nResult != 0) {

					return nResult;
				}

				n = 0;
				// A short last page gets zeros after its data, not this page's bytes.
				buf = new byte[16];
				block++;
			} else if (i == totalBuf.length - 1 && ((i + 1) % 4) != 0) {
				nResult = ISO14443A_WriteBlock1(block);
				if (nResult != 0) {

					return nResult;
				}
				nResult = ISO14443A_WriteBlock2(buf, card_type);
				if (nResult != 0) {

					return nResult;
				}
				n = 0;

			} else {
				n++;
			}
		}
		
		return 0;
	}
	
	/**
	 * Loads key once, then reads num blocks from block in chunks of up to 16 blocks. Each chunk
	 * starts where CalcNextBlock says the previous one ended, so sector trailer blocks are stepped
	 * over. Each chunk's data is appended to buf, which must hold num * ISO14443A_BLOCK_LEN bytes.
	 * Example: num = 20 gives chunks of 16 and 4 blocks. num is a byte, so at most 127 blocks can
	 * be asked for.
	 */
	public static int ISO14443A_ReadMultiBlock(byte[] uid, byte block, byte num, byte aorb, byte[] key, byte[] buf)
	{
		int nResult;

		byte NUM = 16;

		byte byNum;
		byte byLastNum = 0;

		int nTotal = 0;
		byte byNextBlock = block;
		byte[] byBufTmp = new byte[TX_BUF_LEN];

		nResult = ISO14443A_LoadKey(key);
		if (nResult != 0) {
			System.out.println("出现错误");
		}
		if (nResult != 0) {
			return nResult;
		}
		
		
		while (byLastNum < num) {
			if ((num - byLastNum) > NUM) {
				byNum = NUM;
			}
			else {
				byNum = (byte)(num - byLastNum);
			}
			nResult = ISO14443A_ReadMultiBlockBase(uid, byNextBlock, byNum, aorb, byBufTmp);
			if (nResult != 0) {
				System.out.println("出现错误");
			}
			if (nResult != 0) {
				return nResult;
			}

			byNextBlock = (byte)ISO14443A_CalcNextBlock(byNextBlock, byNum);
			// Copies byNum * ISO14443A_BLOCK_LEN bytes from the scratch buffer regardless of the
			// reply length; the running nTotal is where the next chunk lands.
			System.arraycopy(byBufTmp, 0, buf, nTotal, TXFRAME.ISO14443A_BLOCK_LEN * byNum);
			nTotal += (TXFRAME.ISO14443A_BLOCK_LEN * byNum);

			byLastNum += byNum;
		} ;
		
		return 0;
	}
	
	/**
	 * Reads pages 0 to 15 one by one and appends a line of the form "Page<i>:<hex>" to sbBuffer
	 * for each. Each reply's first 4 bytes overwrite byBuf[0..3], then the whole of byBuf is
	 * hex-encoded, so its length sets how much is printed. The loop carries on past failed reads,
	 * and only the last read's result is returned.
	 */
	public static int ISO14443NFC_ReadMultiBlock(byte[] byBuf,int card_type,StringBuffer sbBuffer)
	{
		int nResult = -1;
		TXFRAME frame = new TXFRAME();
		for (int i = 0; i < 16; i++) {
			TXFRAME.tx_make_read_block(frame, (byte)i);
			nResult = ISO14443A_WriteReadAPDUFrame(frame);
			System.arraycopy(frame.rx_data, 0, byBuf, 0, 4);
			sbBuffer.append("Page"+i+":"+Tools.bytesToHexString(byBuf));

			sbBuffer.append("\n");
		}
		return nResult;
	}
	
	/**
	 * Same chunking as ISO14443A_ReadMultiBlock, applied to writes after a single key load. A
	 * chunk of up to 16 blocks is written per exchange, and the start block is advanced with
	 * CalcNextBlock.
	 */
	public static int ISO14443A_WriteMultiBlock(byte[] uid, byte block, byte num, byte aorb, byte[] key, byte[] buf)  
	{
		int nResult;

		byte NUM = 16;

		byte byNum;
		byte byLastNum = 0;

		byte byNextBlock = block;
		byte[] tmpBuf;

		nResult = ISO14443A_LoadKey(key);
		if (nResult != 0) {
			return nResult;
		}
		
		while (byLastNum < num) {
			if ((num - byLastNum) > NUM) {
				byNum = NUM;
			}
			else
			{
				byNum = (byte)(num - byLastNum);
			}
			// Each chunk receives everything from its start offset to the end of buf, not just its
			// own blocks. Example: on the second chunk after 16 blocks, the copy starts at 16 *
			// ISO14443A_BLOCK_LEN.
			tmpBuf = new byte[buf.length - TXFRAME.ISO14443A_BLOCK_LEN * byLastNum];
			System.arraycopy(buf, TXFRAME.ISO14443A_BLOCK_LEN * byLastNum, tmpBuf, 0, tmpBuf.length);
			nResult = ISO14443A_WriteMultiBlockBase(uid, byNextBlock, byNum, aorb, tmpBuf);
			if (nResult != 0) {
				return nResult;
			}
			
			byNextBlock = (byte)ISO14443A_CalcNextBlock(byNextBlock, byNum);
			byLastNum += byNum;
		} ;
		
		return 0;
	}
	 
	/**
	 * Loads key into the reader as an APDU frame. ISO14443A_Authentication, ReadMultiBlock and
	 * WriteMultiBlock call this before any block access.
	 */
	public static int ISO14443A_LoadKey(byte []key)  
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_load_key(frame, key);
		return ISO14443A_WriteReadAPDUFrame(frame);
	}

	
	/**
	 * First authentication exchange, naming key type aorb, the target block and the card UID.
	 */
	public static int ISO14443A_Authentication1(byte aorb, byte block, byte []uid)  
	
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_authentication(frame, aorb, block, uid);
		return ISO14443A_WriteReadAPDUFrame(frame);
	}

	/**
	 * Second authentication exchange. It carries no arguments and relies on the preceding
	 * Authentication1.
	 */
	public static int ISO14443A_Authentication2()  
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_authentication2(frame);
		return ISO14443A_WriteReadAPDUFrame(frame);
	}

	/**
	 * Brings up a CPU card: request (card type discarded), level-one UID into uid, select with
	 * that same UID, then RATS into reset_info. Both arrays must hold whatever reply lengths come
	 * back.
	 */
	public static int ISO14443A_Init_Cpu(byte []uid, byte []reset_info)  
	{
		int nResult;

		nResult = ISO14443A_Request();
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_GetUID(uid);
		if (nResult != 0) {
			return nResult;
		}
		
		nResult = ISO14443A_SelectTag(uid);
		if (nResult != 0) {
				return nResult;
		}

		nResult = ISO14443A_RATS(reset_info);
		if (nResult != 0) {
			return nResult;
		}

		return 0;
	}
	
	/**
	 * Sets reader register reg to val as a general frame, sent through _14443AComm's frame sender
	 * rather than this class's own.
	 */
	static int ISO14443A_WriteRegister(byte reg, byte val) 
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_register(frame, reg, val);

		return _14443AComm.ISO14443A_WriteReadFrame(frame);
	}
	
	/**
	 * Sends frame as an APDU frame. An IOException is printed and becomes -1, so callers only ever
	 * see int codes.
	 */
	static int ISO14443A_WriteReadAPDUFrame(TXFRAME frame) 
	{
		try {
			return _14443AComm.ISO14443A_Comm(frame, TXFRAME.TX_APDU_FRAME);
		} catch (IOException e) {

			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Sends frame, and as long as the result equals BASE_ERROR + TXFRAME.TX_WTX_ERROR, answers
	 * with a WTX reply built from the latest response and sends again. Any other first result is
	 * returned unchanged with frame as received. After a WTX exchange the final response is copied
	 * back into frame, so callers parse it as if the first send had answered.
	 */
	static int ISO14443A_WTX(TXFRAME frame) 
	{
		int nResult;
		TXFRAME wtx_frame = new TXFRAME();
		nResult = ISO14443A_WriteReadAPDUFrame(frame);
		
		if (nResult != ISO14443A_BASE_ERROR + TXFRAME.TX_WTX_ERROR) {
				return nResult;
		}
		// Seeds the reply frame with the first WTX_ERROR_LEN bytes of the card's request.
		System.arraycopy(frame.rx_data, 0, wtx_frame.rx_data, 0, TXFRAME.WTX_ERROR_LEN);
		
		// answer waiting time extension requests until the card delivers its response
		while (nResult == ISO14443A_BASE_ERROR + TXFRAME.TX_WTX_ERROR) {
				// Each round's reply is rebuilt from the response left in wtx_frame.rx_data by the
				// previous exchange.
				TXFRAME.tx_make_wtx(wtx_frame, wtx_frame.rx_data);
				nResult = ISO14443A_WriteReadAPDUFrame(wtx_frame);
		};

		
		// The copy back happens whatever the final result is, so frame always reflects the last
		// exchange.
		frame.rx_len = wtx_frame.rx_len;
		System.arraycopy(wtx_frame.rx_data, 0, frame.rx_data, 0, wtx_frame.rx_len);
		
		return nResult;
	}
	
	/**
	 * Sends a request through the WTX loop and packs a 2-byte reply as rx[0] | rx[1] << 8 into
	 * card_type. Replies of any other length leave card_type as it was, even with result 0. Both
	 * bytes are sign-extended: 0x44, 0x00 gives 0x0044, but a second byte of 0x80 sets all upper
	 * bits.
	 */
	static int ISO14443A_RequestBaseEx(RInt card_type) 
	{
		int nResult;
		TXFRAME frame = new TXFRAME();

		TXFRAME.tx_make_request(frame);

		nResult = ISO14443A_WTX(frame);

		if ((nResult == 0)&&(frame.rx_len == 2)) {
			card_type.value = frame.rx_data[0];
			card_type.value |= (frame.rx_data[1] << 8);
		}

		return nResult;
	}

	/**
	 * Writes 0 to reader register 9 first, then makes a request. One failed request is retried
	 * once, and the retry's result is what comes back.
	 */
	static int ISO14443A_RequestEx(RInt card_type)
	{
		int nResult;

		nResult = ISO14443A_WriteRegister((byte)9, (byte)0);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_RequestBaseEx(card_type);
		if (nResult != 0) {
			nResult = ISO14443A_RequestBaseEx(card_type);
		}

		return nResult;
	}
	
	/**
	 * Anticollision at cascade level 0 or 1. On success it copies rx_len bytes into uid, which
	 * must be large enough.
	 */
	static int ISO14443A_GetUIDBase(byte []uid, int level) 
	{
		int nResult;
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_get_uid(frame, level);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			System.arraycopy(frame.rx_data, 0, uid, 0, frame.rx_len);
		}

		return nResult;
	}
	
	public static int ISO14443A_GetUID(byte []uid) 
	{
		return ISO14443A_GetUIDBase(uid, 0);
	}
	
	public static int ISO14443A_GetUID2(byte []uid) 
	{
		return ISO14443A_GetUIDBase(uid, 1);
	}
	
	/**
	 * Selects the card at cascade level 0 or 1 using the UID bytes in uid, through the WTX loop.
	 */
	static int ISO14443A_SelectTagBase(byte[] uid, int level) 
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_select_tag(frame, uid, level);

		return ISO14443A_WTX(frame);
	}
	
	
	static int ISO14443A_SelectTag(byte[] uid) 
	{
		return ISO14443A_SelectTagBase(uid, 0);
	}
	
	
	static int ISO14443A_SelectTag2(byte[] uid) 
	{
		return ISO14443A_SelectTagBase(uid, 1);
	}
	
	
	/**
	 * Address half of the two-step block write; ISO14443A_WriteBlock2 must follow with the data.
	 */
	static int ISO14443A_WriteBlock1(byte block) 
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_write_block(frame, block);

		return ISO14443A_WriteReadAPDUFrame(frame);
	}
	
	/**
	 * Data half of the two-step block write. card_type is handed to the frame builder.
	 */
	static int ISO14443A_WriteBlock2(byte[] buf, int card_type)  
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_write_block2(frame, buf, card_type);

		return ISO14443A_WriteReadAPDUFrame(frame);
	}
	
	/**
	 * Returns the block that follows num data blocks read from block, skipping the last block of
	 * each sector. num1 is the count of data blocks left before the current sector's last block.
	 * Worked with 4 blocks per sector, block 1 and num 5: num1 = 2, num2 = (3 / 3) * 4 = 4, num3 =
	 * 0, next = 1 + 2 + 1 + 4 + 0 = 8. That matches reading 1, 2, 4, 5, 6. With num 1 the else
	 * branch gives 2.
	 */
	public static int ISO14443A_CalcNextBlock(byte block, byte num) 
	{
		byte num1;
		byte num2;
		byte num3;

		byte next_block;

		num1 = (byte)(TXFRAME.ISO14443A_BLOCKSPERSECTOR - 1 - (block % TXFRAME.ISO14443A_BLOCKSPERSECTOR));
		// num equal to num1 also lands here. Example: block 1 with num 2 gives 4, so block 3 is
		// stepped over.
		if (num >= num1) {
			num2 = (byte)(((num - num1) / (TXFRAME.ISO14443A_BLOCKSPERSECTOR - 1)) * TXFRAME.ISO14443A_BLOCKSPERSECTOR);
			num3 = (byte)((num - num1) % (TXFRAME.ISO14443A_BLOCKSPERSECTOR - 1));
			next_block = (byte)((block + num1 + 1) + num2 + num3);
		}
		else
		{
			next_block = (byte) (block + num);
		}

		return next_block;
	}
	
	
	/**
	 * Multi-block read as a general frame through _14443AComm's sender. On success it copies
	 * rx_len bytes into buf.
	 */
	static int ISO14443A_ReadMultiBlockBase(byte[] uid, byte block, byte num, byte aorb, byte[] buf)  
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_read_multi_block(frame, uid, block, num, aorb);

		
		nResult = _14443AComm.ISO14443A_WriteReadFrame(frame);
		if (nResult != 0) {
			System.out.println("出现错误");
		}
		if (nResult == 0) {
			System.arraycopy(frame.rx_data, 0, buf, 0, frame.rx_len);
		}

		return nResult;
	}
	
	
	/**
	 * Sends frame as a general frame, printing an IOException and mapping it to -1.
	 * ISO14443A_WriteMultiBlockBase uses this one.
	 */
	static int ISO14443A_WriteReadFrame(TXFRAME frame) 
	{
		try {
			return _14443AComm.ISO14443A_Comm(frame, TXFRAME.TX_GENERAL_FRAME);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return -1;
	}
	
	
	/**
	 * Writes num blocks from block in one general-frame exchange, with the data taken from the
	 * start of buf.
	 */
	static int ISO14443A_WriteMultiBlockBase(byte[] uid, byte block, byte num, byte aorb, byte[] buf)  
	{
		TXFRAME frame = new TXFRAME();
		TXFRAME.tx_make_write_multi_block(frame, uid, block, num, aorb, buf);

		return ISO14443A_WriteReadFrame(frame);
	}
	
	/**
	 * Request for callers that do not need the card type; the value goes into a throwaway holder.
	 */
	public static int ISO14443A_Request() 
	{
		RInt nCardType = new RInt(0);

		return ISO14443A_RequestEx(nCardType);
	}

	/**
	 * Sends RATS through the WTX loop and on success copies rx_len bytes of answer into
	 * reset_info.
	 */
	static int ISO14443A_RATS(byte []reset_info) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		
		
		TXFRAME.tx_make_rats(frame);

		
		nResult = ISO14443A_WTX(frame);
		
		if (nResult == 0) {
			System.arraycopy(frame.rx_data, 0, reset_info, 0, frame.rx_len);
		}
		
		return nResult;
	}

	
	/**
	 * Fetches an 8-byte challenge, builds the external authenticate command from keyId, key (len
	 * bytes) and that challenge, sends it through the WTX loop, then checks the status word. A
	 * failed challenge stops before the authenticate command is built.
	 */
	public static int ISO14443A_ExtAuthenticate(byte keyId, byte[] key, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		byte[] byChallenge = new byte[ISO14443A_CHALLENGE_LONG];
		byte byLen = ISO14443A_CHALLENGE_LONG;

		nResult = ISO14443A_GetChallenge(byChallenge, byLen);
		if (nResult != 0) {
			return nResult;
		}
		Fmcos.fm_make_ext_authenticate(frame, keyId, key, len, byChallenge); 

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	
	/**
	 * Asks the card for len random bytes. On success buf gets the reply minus its trailing 2
	 * status bytes.
	 */
	static int ISO14443A_GetChallenge(byte []buf, byte len)
	{
		int ret = 0;	
		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_get_challenge(frame, len);
		ret = ISO14443A_WTX(frame);
		
		if (ret == 0) {
			ret = tx_apdu_parse_frame(frame, buf, len);
		}

		return ret;
	}
	
	
	/**
	 * Checks the response status with Apdu.apdu_parse_status2. On 0 it copies the data without the
	 * trailing 2-byte status word, e.g. a 10-byte reply gives 8 bytes. Any other status is
	 * returned as is and buf is left alone.
	 */
	static int tx_apdu_parse_frame(TXFRAME frame, byte[] buf, byte len){
		
		int result;
		result = Apdu.apdu_parse_status2(frame.rx_data,frame.rx_len);
		if(result == 0){
			System.arraycopy(frame.rx_data, 0, buf, 0, frame.rx_len - 2);
			return 0;
		}else{
			return result;
		}
	}
	
	
	
	/**
	 * Selects a file by file_len bytes of id; the boolean is passed straight to the frame builder.
	 * On success buf receives the reply data without its status word.
	 */
	public static int ISO14443A_Select(boolean fileType, byte []file, byte file_len, byte []buf, byte len) 
	{	
		int nResult;
		int ret = 0;
		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_select(frame, fileType, file, file_len);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			ret = tx_apdu_parse_frame(frame, buf, len);
		} else {
			ret = nResult;
		}

		return ret;
	}
	
	
	/**
	 * Erase command through the WTX loop; only the response status word is checked.
	 */
	public static int ISO14443A_EraseDf() {

		int nResult;

		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_erase_df(frame);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	/**
	 * Creates a file with id file_id and len bytes of attributes from buf, then checks the status
	 * word.
	 */
	public static int ISO14443A_CreateFile(byte []file_id, byte [] buf, byte len) 
	{	
		int nResult;

		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_create_file(frame, file_id, buf, len);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	
	/**
	 * Writes or updates a key. When Apdu.is_mac accepts mac_type, a short challenge is fetched
	 * first so the command can carry a MAC. Otherwise the challenge buffer is passed unfilled. The
	 * result comes from the response status word.
	 */
	public static int ISO14443A_WriteKey(byte type, byte id, byte[] buf, byte len, byte mac_type, byte[] mac_key) 
	{
		int nResult;
		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;
		TXFRAME frame = new TXFRAME();

		
		//mac:计算出MAC值
		//plain:MAC值的输入data部分需要明密文处理
		if (Apdu.is_mac(mac_type)) {
			nResult = ISO14443A_GetChallenge(byChallenge, byLen);
			if (nResult != 0) {
				return nResult;
			}
		}

		Fmcos.fm_make_write_key(frame, type, id, buf, len, mac_type, mac_key, byChallenge);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	
	/**
	 * Reads len bytes from offset. If file is nonzero, it first selects the file by the 2-byte id
	 * {0, file} and then reads the current file as file 0. Data comes in chunks of up to 240
	 * bytes: len = 500 gives reads of 240, 240 and 20 at offsets +0, +240, +480. offset = 0 with
	 * len = 0 makes a single zero-length read and returns -2 once that read succeeds.
	 */
	public static int ISO14443A_ReadBinary(byte file, short offset,
			byte[] buf, short len, byte mac_type, byte[] mac_key) {
		int nResult = 0;

		short NUM = 240;
		byte byLen = 0;
		short sTotal = 0;

		byte[] bufTmp = new byte[TXFRAME.TX_BUF_LEN];

		if (file != 0) 
		{
			byte[] byFileId = {0,0};
			byFileId[1] = file;

			byte[] bySelBuf = new byte[TXFRAME.TX_BUF_LEN];
			byte bySelLen = 0;
			nResult = ISO14443A_Select(true, byFileId, (byte) byFileId.length, bySelBuf, bySelLen);
			if (nResult != 0) {
				return nResult;
			}
		}
		
		// The left clause lets the loop run once when offset and len are both zero; otherwise it
		// runs while bytes remain.
		while (offset == 0 && len == 0 && sTotal == 0 || sTotal < len) {
			if ((sTotal + NUM) > len) {
				byLen = (byte) (len - sTotal);
			} else{
				byLen = (byte) NUM;
			}
			
			int i = 0;
			// Zeroed each round so that bytes past a short reply are zero rather than the previous
			// chunk's.
			for (i = 0; i <= bufTmp.length - 1; i++) {
				bufTmp[i] = 0x00;
			}

			nResult = ISO14443A_ReadBinaryBase((byte) 0, (short) (offset + sTotal), bufTmp, byLen, mac_type, mac_key);
			if (nResult != 0) {
				return nResult;
			}
			// Only the zero-length case reaches here, because inside the loop len - sTotal is
			// positive and at most 240 is asked.
			if (byLen == 0) {
				return -2;
			}

			// byLen is a count of up to NUM (240), unsigned.
			System.arraycopy(bufTmp, 0, buf, sTotal ,byLen & 0xFF);
			sTotal += byLen & 0xFF;
		}

		return 0;
	}
	
	/**
	 * One chunk read. It takes a short challenge when mac_type needs a MAC, builds read-binary,
	 * sends it through the WTX loop, then lets Fmcos.fm_parse_frame_with_mac check the reply and
	 * fill buf.
	 */
	static int ISO14443A_ReadBinaryBase(byte file, short offset,
			byte[] buf, byte len, byte mac_type, byte[] mac_key) {
		int nResult;
		TXFRAME frame = new TXFRAME();
		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;

		//mac:计算出MAC值
		//plain:MAC值的输入data部分需要明密文处理

		if (Apdu.is_mac(mac_type)) {
			nResult = ISO14443A_GetChallenge(byChallenge, byLen);
			if (nResult != 0) {
				return nResult;
			}
		}

		Fmcos.fm_make_read_binary(frame, file, offset, len, mac_type, mac_key, byChallenge);

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = Fmcos.fm_parse_frame_with_mac(frame, buf, len, mac_type, mac_key);
		}

		return nResult;
	}
	
	/**
	 * Chunked writer matching ISO14443A_ReadBinary: optional select of {0, file}, then writes of
	 * up to 240 bytes at offset + sTotal. Each chunk's source is ByteUtils.cutByte(buf, sTotal).
	 * len 0 sends no write, though the select still happens.
	 */
	public static int ISO14443A_WriteBinary(byte file, short offset,byte[] buf, short len, byte mac_type, byte[] mac_key) {
		int nResult = 0;
		short NUM = 240;
		byte byLen = 0;
		short sTotal = 0;

		if (file != 0) {
			byte[] byFileId = {0,0};
			byFileId[1] = file;

			byte[] bySelBuf = new byte[TXFRAME.TX_BUF_LEN];
			byte bySelLen = 0;

			nResult = ISO14443A_Select(true, byFileId, (byte) byFileId.length,bySelBuf, bySelLen);
			if (nResult != 0) {
				return nResult;
			}
		}
		
		while (sTotal < len) {
			if ((sTotal + NUM) > len) {
				byLen = (byte) (len - sTotal);
			} else{
				byLen = (byte) NUM;
			}
			
			nResult = ISO14443A_WriteBinaryBase((byte) 0,(short) (offset + sTotal),ByteUtils.cutByte(buf, sTotal), byLen, mac_type, mac_key);
			if (nResult != 0) {
				return nResult;
			}
			sTotal += byLen & 0xFF;
		}

		return 0;
	}
	
	
	/**
	 * One chunk write. It takes a challenge when a MAC is needed, builds write-binary with len
	 * bytes, sends it through the WTX loop and checks the status word.
	 */
	static int ISO14443A_WriteBinaryBase(byte file, short offset, byte[] buf, byte len, byte mac_type, byte[] mac_key) {
		
		int nResult;

		TXFRAME frame = new TXFRAME();

		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;

		//mac:计算出MAC值
		//plain:MAC值的输入data部分需要明密文处理
		
		if (Apdu.is_mac(mac_type)) {
			nResult = ISO14443A_GetChallenge(byChallenge, byLen);
			if (nResult != 0) {
				return nResult;
			}
		}
		
		Fmcos.fm_make_write_binary(frame, file, offset, buf, len, mac_type, mac_key, byChallenge);

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	/**
	 * Reads one record. It takes a short challenge when a MAC is needed, then hands the response,
	 * buf and the len holder to Fmcos.fm_parse_frame_with_mac2.
	 */
	public static int ISO14443A_ReadRecord(byte file, byte record_index, byte record_id,
			byte []buf, RInt len, byte mac_type, byte []mac_key)
	{
		TXFRAME frame = new TXFRAME();
		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;

		int nResult;

		
		//mac:计算出MAC值
		//plain:MAC值的输入data部分需要明密文处理
		
		if (Apdu.is_mac(mac_type)) {
			nResult = ISO14443A_GetChallenge(byChallenge, byLen);
			if (nResult != 0) {
				return nResult;
			}
		}

		Fmcos.fm_make_read_record(frame, file, record_index, record_id, mac_type, mac_key, byChallenge);

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = Fmcos.fm_parse_frame_with_mac2(frame, buf, len, mac_type, mac_key);
		}

		return nResult;
	}
	
	
	/**
	 * Writes len bytes as a record, with the challenge fetched only when mac_type needs a MAC,
	 * then checks the status word.
	 */
	public static int ISO14443A_WriteRecord(byte file, byte record_index, byte record_pos, 
			byte []buf, byte len, byte mac_type, byte []mac_key)
	{
		int nResult;

		
		TXFRAME frame = new TXFRAME();
		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;


		//mac:计算出MAC值
		//plain:MAC值的输入data部分需要明密文处理
		
		if (Apdu.is_mac(mac_type)) {
			nResult = ISO14443A_GetChallenge(byChallenge, byLen);
			if (nResult != 0) {
				return nResult;
			}
		}

		Fmcos.fm_make_write_record(frame, file,	record_index, record_pos, buf, len, mac_type, mac_key, byChallenge);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	/**
	 * Appends a record of len bytes to file, following the same challenge-then-command pattern as
	 * ISO14443A_WriteRecord.
	 */
	public static int ISO14443A_AppendRecord(byte file, byte []buf, byte len, byte mac_type, byte []mac_key) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;

		//mac:计算出MAC值
		//plain:MAC值的输入data部分需要明密文处理
		
		if (Apdu.is_mac(mac_type)) {
			nResult = ISO14443A_GetChallenge(byChallenge, byLen);
			if (nResult != 0) {
				return nResult;
			}
		}

		Fmcos.fm_make_append_record(frame, file, buf, len, mac_type, mac_key, byChallenge);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}

	/**
	 * Presents a PIN of len bytes for key_id and returns the status-word result.
	 */
	public static int ISO14443A_VerifyPin(byte key_id, byte []buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_verify_pin(frame, key_id, buf, len);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	/**
	 * Replaces a PIN by sending old and new values in one command. The result is the response
	 * status word.
	 */
	public static int ISO14443A_ChangePin(byte key_id, byte []old_key, byte old_len, byte []new_key, byte new_len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_change_pin(frame, key_id, old_key, old_len, new_key, new_len);

		nResult = ISO14443A_WTX(frame);
		
		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	/**
	 * Unlike the MAC-optional commands, this always fetches a short challenge before building the
	 * unlock command.
	 */
	public static int ISO14443A_UnLockPin(byte key_id, byte[] key, byte len, byte[] unlock_key, 
			byte unlock_key_len) 
	{
		int nResult;
		TXFRAME frame = new TXFRAME();
		byte[] byChallenge = new byte[ISO1443Constant.ISO14443A_CHALLENGE_SHORT];
		byte byLen = ISO1443Constant.ISO14443A_CHALLENGE_SHORT;
		nResult = ISO14443A_GetChallenge(byChallenge, byLen);
		if (nResult != 0) {
			return nResult;
		}

		Fmcos.fm_make_unlock_pin(frame, key_id, key, len, unlock_key, unlock_key_len, byChallenge);

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	/**
	 * Reloads a PIN using the reload key; no challenge is taken, and the status word decides the
	 * result.
	 */
	public static int ISO14443A_ReloadPin(byte key_id, byte []key, byte len, byte []reload_key, byte reload_key_len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_reload_pin(frame, key_id, key, len, reload_key, reload_key_len);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame_status(frame);
		}

		return nResult;
	}
	
	
	/**
	 * Purse load in four ordered steps. InitLoad puts the card's reply into byBuf. ValidInitLoad
	 * checks it with load_key on the host and is handed byMac2, which CreditLoad then sends as its
	 * MAC. CreditLoad's reply lands in byTac, and ValidCreditLoad checks it with tac_key against
	 * the same byBuf. Host checks that fail return ISO14443A_INIT_LOAD_ERROR or
	 * ISO14443A_CREDIT_LOAD_ERROR.
	 */
	public static int ISO14443A_CreditLoadEx(boolean bank, byte key_id, byte[] money, byte[] pos_id,
			byte[] date, byte[] time, byte[] load_key, byte load_key_len, byte[] tac_key, byte tac_key_len) 
	{
		int nResult;

		byte[] byBuf = new byte[TXFRAME.TX_BUF_LEN];
		byte byLen = 0;
		byte[] byMac2 = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
		byte[] byTac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];

		nResult = ISO14443A_InitLoad(bank, key_id, money, pos_id, byBuf, byLen);
		if (nResult != 0) {
			return nResult;
		}
		nResult = ISO14443A_ValidInitLoad(bank, load_key, load_key_len, money, pos_id, byBuf, date, time, byMac2);
		if (nResult != 0) {
			return nResult;
		}
		nResult = ISO14443A_CreditLoad(date, time, byMac2, byTac, byLen);
		if (nResult != 0) {
			return nResult;
		}
		nResult = ISO14443A_ValidCreditLoad(bank, tac_key, tac_key_len, money, pos_id, byBuf, date, time, byTac);
		if (nResult != 0) {
			return nResult;
		}

		// Every step has passed by here, so this is 0.
		return nResult;
	}
	
	/**
	 * Sends the init-load command and parses the reply with TxApdu.tx_apdu_parse_frame, not this
	 * class's parser.
	 */
	static int ISO14443A_InitLoad(boolean bank, byte key_id, byte[] money, byte []pos_id,
			byte[] buf, byte len) 
	{
		int nResult;
		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_init_load(frame, bank, key_id, money, pos_id);

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	/**
	 * Maps the host-side check of the init-load reply to 0 or ISO14443A_INIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidInitLoad(boolean bank, byte[] key, byte key_len, 
			byte[] money, byte[] pos_id, byte[] init_val, byte[] date, byte[] time, byte[] mac2) 
	{
		boolean isRet = Fmcos.fm_valid_init_load(bank, key, key_len, money, pos_id, init_val, date, time, mac2);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_INIT_LOAD_ERROR;
		}	
	}
	
	/**
	 * Sends the credit command carrying date, time and mac, then parses the reply into buf through
	 * TxApdu.
	 */
	static int ISO14443A_CreditLoad(byte[] date, byte[] time, byte[] mac, byte []buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();
		Fmcos.fm_make_credit_load(frame, date, time, mac);

		nResult = ISO14443A_WTX(frame);
		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	
	/**
	 * Maps the host-side check of the card's final reply to 0 or ISO14443A_CREDIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidCreditLoad(boolean bank, byte[] key, byte key_len,
			byte[] money, byte[] pos_id, byte[] init_val, byte[] date, byte[] time, byte[] tac) 
	{
		boolean isRet = Fmcos.fm_valid_credit_load(bank, key, key_len, money, pos_id, init_val, date, time, tac);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_CREDIT_LOAD_ERROR;
		}		
	}
	
	/**
	 * Purchase in the same four-step order as the load, adding the serial sn to the validation and
	 * debit steps. byMac1 from the first host check is sent with the debit. The debit reply goes
	 * into byTac for the final check, and both checks reuse the load error codes.
	 */
	public static int ISO14443A_PurchaseEx(boolean bank, byte key_id, byte[] money, byte[] pos_id,
			byte[] sn, byte[] date, byte[] time, byte[] load_key, byte load_key_len,
			byte[] tac_key, byte tac_key_len) 
	{
		int nResult;

		byte[] byBuf = new byte[TXFRAME.TX_BUF_LEN];
		byte byLen = 0;
		byte[] byMac1 = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
		byte[] byTac = new byte[8];

		nResult = ISO14443A_InitPurchase(bank, key_id, money, pos_id, byBuf, byLen);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidInitPurchase(bank, load_key, load_key_len, money, pos_id, byBuf, 
					sn, date, time, byMac1);
		
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_DebitPurchase(sn, date, time, byMac1, byTac, byLen);

		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidDebitPurchase(bank, tac_key, tac_key_len, money, pos_id, byBuf, sn, date, time, byTac);

		if (nResult != 0) {
			return nResult;
		}

		return nResult;
	}
	
	/**
	 * Init-purchase whose reply is parsed by this class's tx_apdu_parse_frame, which drops the 2
	 * status bytes.
	 */
	static int ISO14443A_InitPurchase(boolean bank, byte key_id, byte[] money, byte []pos_id, byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_init_purchase(frame, bank, key_id, money, pos_id);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	/**
	 * A failed purchase init check returns the same code as a failed load init check.
	 */
	static int ISO14443A_ValidInitPurchase(boolean bank, byte[] key, byte key_len, 
			byte[] money, byte[] pos_id, byte[] init_val, byte[] sn, byte[] date, byte[] time, byte[] mac1) 
	{
		boolean isRet = Fmcos.fm_valid_init_purchase(bank, key, key_len, money, pos_id, init_val, 
				sn, date, time, mac1);
		if (isRet == true) {
			return 0;
		} else {

			return ISO14443A_INIT_LOAD_ERROR;
		}	
	}
	
	/**
	 * Sends the debit with sn, date, time and mac, then copies the reply data into buf.
	 */
	static int ISO14443A_DebitPurchase(byte[] sn, byte[] date, byte[] time, byte[] mac, byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_debit_purchase(frame, sn, date, time, mac);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	/**
	 * A failed final purchase check reports ISO14443A_CREDIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidDebitPurchase(boolean bank, byte[] key, byte key_len, 
			byte[] money, byte[] pos_id, byte[] init_val, byte[] sn, byte[] date, byte[] time, byte[] tac) 
	{
		boolean isRet = Fmcos.fm_valid_debit_purchase(bank, key, key_len, money, pos_id, init_val, 
				sn, date, time, tac);

		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_CREDIT_LOAD_ERROR;
		}	
	}
	
	/**
	 * Unload in four steps. The first host check gets both byMac2, sent with the unload command,
	 * and bySk. bySk is later the only key material passed to the final check, so the two checks
	 * are tied through it.
	 */
	public static int ISO14443A_CreditUnLoadEx(byte[] key_id, byte[] money, byte[] pos_id, 
			byte[] date, byte[] time, byte[] key, byte key_len) 
	{
		int nResult;

		byte[] byBuf = new byte[TXFRAME.TX_BUF_LEN];
		byte byLen = 0;
		byte[] byMac2 = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
		byte[] bySk = new byte[ISO1443Constant.ISO14443A_KEY_SHORT];
		byte[] byTac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];

		nResult = ISO14443A_InitUnLoad(key_id, money, pos_id, byBuf, byLen);
		if (nResult != 0) {
			return nResult;
		}
		
		nResult = ISO14443A_ValidInitUnLoad(key, key_len, money, pos_id, byBuf, date, time, byMac2, bySk);
		if (nResult != 0) {
			return nResult;
		}
		
		nResult = ISO14443A_CreditUnLoad(date, time, byMac2, byTac, byLen);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidCreditUnLoad(money, pos_id, byBuf, date, time, bySk, byTac);
		if (nResult != 0) {
			return nResult;
		}

		return nResult;
	}
	
	
	/**
	 * Init-unload with a key_id array, parsed by the local parser into buf.
	 */
	static int ISO14443A_InitUnLoad(byte[] key_id, byte[] money, byte[] pos_id, 
			byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_init_unload(frame, key_id, money, pos_id);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	/**
	 * Host check of the init-unload reply; it takes key and is passed the mac2 and sk buffers that
	 * later steps read.
	 */
	static int ISO14443A_ValidInitUnLoad(byte[] key, byte key_len, byte[] money,
			byte[] pos_id, byte[] init_val, byte[] date, byte[] time, byte[] mac2, byte[]sk) 
	{
		boolean isRet = Fmcos.fm_valid_init_unload(key, key_len, money, pos_id, init_val, date, time, mac2, sk);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_INIT_LOAD_ERROR;
		}	
	}
	
	/**
	 * Unload command carrying date, time and mac, with reply data copied into buf.
	 */
	static int ISO14443A_CreditUnLoad(byte[] date, byte[] time, byte[] mac, byte []buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_credit_unload(frame, date, time, mac);

		nResult = ISO14443A_WTX(frame);
		
		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	/**
	 * Final unload check using sk instead of a separate TAC key.
	 */
	static int ISO14443A_ValidCreditUnLoad(byte[] money, 
			byte[] pos_id, byte[] init_val, byte[] date, byte[] time, byte[] sk, byte[] tac) 
	{
		boolean isRet = Fmcos.fm_valid_credit_unload(money, pos_id, init_val, date, 
				time, sk, tac);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_CREDIT_LOAD_ERROR;
		}	
	}

	/**
	 * Cash withdrawal in the same order as the purchase, with no bank flag. byMac1 from the init
	 * check is sent with the debit, and the debit reply is checked with tac_key.
	 */
	public static int ISO14443A_CashEx(byte key_id, byte[] money, byte[] pos_id, byte[] sn, 
			byte[] date, byte[] time, byte[] load_key, byte load_key_len, byte[] tac_key, byte tac_key_len) 
	{
		int nResult;

		byte[] byBuf = new byte[TXFRAME.TX_BUF_LEN];
		byte byLen = 0;
		byte[] byMac1 = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
		byte[] byTac = new byte[8];

		nResult = ISO14443A_InitCashWithdraw(key_id, money, pos_id, byBuf, byLen);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidInitCash(load_key, load_key_len, money, pos_id, byBuf, sn, 
				date, time, byMac1);
		
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_DebitCashWithdraw(sn, date, time, byMac1, byTac, byLen);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidCashWithdraw(tac_key, tac_key_len, money, pos_id, byBuf, sn, 
				date, time, byTac);
		
		if (nResult != 0) {
			return nResult;
		}

		return nResult;
	}
	
	
	
	/**
	 * Init-cash-withdraw command, parsed through TxApdu.tx_apdu_parse_frame.
	 */
	static int ISO14443A_InitCashWithdraw(byte key_id, byte[] money, byte[] pos_id, 
			byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_init_cash_withdraw(frame, key_id, money, pos_id);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = TxApdu.tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	/**
	 * Maps the init-cash check to 0 or ISO14443A_INIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidInitCash(byte[] key, byte key_len, byte[] money,
			byte[] pos_id, byte[] init_val, byte[] sn, byte[] date, byte[] time, byte[] mac1) 
	{
		boolean isRet = Fmcos.fm_valid_init_cash(key, key_len, money, pos_id, init_val, sn, date, time, mac1);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_INIT_LOAD_ERROR;
		}	
	}
	
	/**
	 * The debit is built with Fmcos.fm_make_debit_capp_purchase, and reply data goes to buf.
	 */
	static int ISO14443A_DebitCashWithdraw(byte[] sn, byte[] date, byte[] time, byte[] mac, byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_debit_capp_purchase(frame, sn, date, time, mac);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	/**
	 * Maps the final cash check to 0 or ISO14443A_CREDIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidCashWithdraw(byte[] key, byte key_len,
			byte[] money, byte[] pos_id, byte[] init_val, byte[] sn, byte[] date, byte[] time, byte[] tac) 
	{
		boolean isRet = Fmcos.fm_valid_cash_withdraw(key, key_len, money, pos_id, init_val, sn, date, time, tac);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_CREDIT_LOAD_ERROR;
		}	
	}
	
	
	/**
	 * Reads the balance and copies the reply data, minus its status word, into buf.
	 */
	public static int ISO14443A_GetBalance(boolean bank, byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_get_balance(frame, bank);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	/**
	 * Overdraw-limit update in four steps. The init reply in byBuf is checked with load_key, which
	 * is passed byMac2. byMac2 goes out with the update command, and the card's reply in byTac is
	 * checked with tac_key.
	 */
	public static int ISO14443A_UpdateLimitEx(byte key_id, byte[] pos_id, byte[] money, byte[] date, byte[] time,
			byte[] load_key, byte load_key_len, byte[] tac_key, byte tac_key_len) 
	{
		int nResult;

		byte[] byBuf = new byte[TXFRAME.TX_BUF_LEN];
		byte byLen = 0;
		byte[] byMac2 = new byte[ISO1443Constant.ISO14443A_MAC_LEN];
		byte[] byTac = new byte[ISO1443Constant.ISO14443A_MAC_LEN];

		nResult = ISO14443A_InitUpdateLimit(key_id, pos_id, byBuf, byLen);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidInitUpdatelimit(load_key, load_key_len, pos_id, byBuf, money, date, 
				time, byMac2);
		
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_UpdateOverdrawLimit(money, date, time, byMac2, byTac, byLen);
		if (nResult != 0) {
			return nResult;
		}

		nResult = ISO14443A_ValidUpdateLimit(tac_key, tac_key_len, pos_id, byBuf, money, date, time, byTac);
		if (nResult != 0) {
			return nResult;
		}

		return nResult;
	}
	
	
	
	/**
	 * Init-update-limit; the local parser puts the reply data into buf.
	 */
	static int ISO14443A_InitUpdateLimit(byte key_id, byte []pos_id, byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_init_update_limit(frame, key_id, pos_id);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {

			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	/**
	 * Maps the init-update-limit check to 0 or ISO14443A_INIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidInitUpdatelimit(byte[] key, byte key_len,	byte[] pos_id, byte[] init_val,
					byte[] money, byte[] date, byte[] time, byte[] mac2) 
	{
		boolean isRet = Fmcos.fm_valid_init_update_limit(key, key_len, pos_id, init_val, money, date, time, mac2);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_INIT_LOAD_ERROR;
		}	
	}
	
	/**
	 * Sends the new limit money with date, time and mac, then copies the reply data into buf.
	 */
	static int ISO14443A_UpdateOverdrawLimit(byte[] money, byte[] date, byte[] time, byte [] mac,
													byte[] buf, byte len) 
	{
		int nResult;

		TXFRAME frame = new TXFRAME();

		Fmcos.fm_make_update_overdraw_limit(frame, money, date, time, mac);

		nResult = ISO14443A_WTX(frame);

		if (nResult == 0) {
			nResult = tx_apdu_parse_frame(frame, buf, len);
		}

		return nResult;
	}
	
	
	/**
	 * Maps the final limit check to 0 or ISO14443A_CREDIT_LOAD_ERROR.
	 */
	static int ISO14443A_ValidUpdateLimit(byte[] key, byte key_len,
			byte[] pos_id, byte[] init_val, byte[] money, byte[] date, byte[] time, byte[] tac) 
	{
		boolean isRet = Fmcos.fm_valid_update_limit(key, key_len, pos_id, init_val, money, date, time, tac);
		if (isRet == true) {
			return 0;
		} else {
			return ISO14443A_CREDIT_LOAD_ERROR;
		}	
	}


	
}
