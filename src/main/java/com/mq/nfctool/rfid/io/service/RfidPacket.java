package com.mq.nfctool.rfid.io.service;

import android.util.Log;

import java.util.HashMap;

/**
 * Reassembles one response frame from a byte stream fed through putByte, then splits it into
 * length, device id, command, status and payload in isComplete.
 */
public class RfidPacket
{
	/**
	 * Command codes as carried little-endian in frame bytes 4-5 and returned by getCmd.
	 */
	public static final int COM_GET_HARDMODEL	  		 = 0x0104;	/*Get model information*/
	public static final int COM_CONFIG_ISOTYPE	   		 = 0x0108;	/*config iso type*/
	public static final int COM_PCD_ANTENNA	   			 = 0x010c;	/*Open or close PCD antenna*/
	public static final int COM_REQUEST_A	   			 = 0x0201;	/*request A card*/
	public static final int COM_ANTICOLL     			 = 0x0202;	/*anticoll*/
	public static final int COM_SELECT			   		 = 0x0203;	/*select*/
	public static final int COM_HLTA			   		 = 0x0204;	/*protocol halt*/
	public static final int COM_AUTHEN				 	 = 0x0207;	/*Passwordauthentication*/		
	public static final int COM_M1_READ				  	 = 0x0208;	/*read data from M1 card*/
	public static final int COM_M1_WRITE			   	 = 0x0209;	/*Write M1 card*/
	public static final int COM_M1_INIT_VALUE	 	     = 0x020a;	/*M1- Initialize value in a block*/
	public static final int COM_M1_READ_VALUE			 = 0x020b;	/*M1- read value*/
	public static final int COM_M1_DECREMENT			 = 0x020c;	/*M1- subtraction*/
	public static final int COM_M1_INCREMENT		   	 = 0x020d;  /*M1- add*/
	public static final int COM_M1_RESTORE 				 = 0x020e;  /*M1- backup value in a block to buffer area*/
	public static final int COM_M1_TRANSFER				 = 0x020f;  /*M1- write value of buffer area to a block*/
	public static final int COM_TYPEA_RESET 			 = 0x0210;  /*Reset the contactless card*/
	public static final int COM_TYPEA_COS 				 = 0x0211;  
	public static final int COMUL_PCD_ANTICOL			 = 0x0212;  /*Read multiple Type A cards*/
	public static final int COMUL_PCD_WRITE    			 = 0x0213;  /*Write multiple Type A cards*/
	
	public static final int COM_TYPEB_RESET 			 = 0x0301;  //Type B reset
	public static final int COM_HLT_B                    = 0x0302;  //Type B protocol halt
	public static final int COM_CL_DESELECT              = 0x0303;  //Type B deselect
	
	public static final int COM_RF020_CHECK             = 0x0401; //RF020 detection
	public static final int COM_RF020_READ				= 0x0402; //Read RF020 block data
	public static final int COM_RF020_WRITE				= 0x0403; //Write RF020 block data
	public static final int COM_RF020_LOCK				= 0x0404; //RF020 data block lock
	public static final int COM_RF020_COUNT				= 0x0405; //RF020 count
	public static final int COM_RF020_DESELECT			= 0x0406; //RF020 protocol halt
	
	

	public static final int COM_SELECT_SR				= 0x0501;  //select SR card
	public static final int COM_COMPLETION_SR			= 0x0502;  //SR card protocol halt
	public static final int COM_READ_SR176				= 0x0503;  //read SR176 card
	public static final int COM_WRITE_SR176				= 0x0504;  //write SR176 card
	public static final int COM_PROTECT_SR176			= 0x0505; //Lock SR176 card blocks
	public static final int COM_READ_SR4K				= 0x0506;  //read 4k card
	public static final int COM_WRITE_SR4K				= 0x0507;  //write 4k card
	public static final int COM_AUTH_SR4K				= 0x0508;  //4k card authentication password
	public static final int COM_GETUID_SR4K				= 0x0509;  //get 4k card uid
	public static final int COM_PROTECT_SR4K			= 0x050A; //block 4k card lock

	public static final int COM_15693_INVENTORY16		= 0x1000;  //Inquire multiple labels, max label number:16
	public static final int COM_15693_INVENTORY			= 0x1001;  //Inquire multiple labels, max label number:32
	public static final int COM_15693_STAY_QUIET		= 0x1002;  //Enables the label to enter the silent state
	public static final int COM_15693_SELECT          	= 0x1003;  //Selects one card in very high frequency card
	public static final int COM_15693_RESET_TO_READY	= 0x1004;  //Make label enter the ready state
	public static final int COM_15693_READ_SM			= 0x1005;  //Read blocks of very high frequency label
	public static final int COM_15693_WRITE_SM		   	= 0x1006;  //Write blocks of very high frequency label
	public static final int COM_15693_LOCK_BLOCK      	= 0x1007;  //Lock block of very high frequency label
	public static final int COM_15693_WRITE_AFI       	= 0x1008;  //Write the application family code information of very high frequency label
	public static final int COM_15693_LOCK_AFI      	= 0x1009;  //Lock application family code of very high frequency label
	public static final int COM_15693_WRITE_DSFID     	= 0x100A;  //Write very high frequency label DSFID information
	public static final int COM_15693_LOCK_DSFID    	= 0x100B;  //Lock very high frequency label DSFID information
	public static final int COM_15693_GET_SYSTEM_INFO 	= 0x100C;  //Get label system information
	public static final int COM_15693_GET_MULTIBLOCK_SECURITY = 0x100D;  //Get label block safety information


	public static final int PSAM_RESET					= 0x1200; //PSAM card reset
	public static final int PSAM_COS					= 0x1201; //PSAM APDU,command request

    public static final int COM_ALL_ISO14443A_QUERY_UID	= 0x1101;	/*query uid of ISO14443a*/
	public static final int COM_ALL_ISO14443A_READ	 = 0x1102;	/*read card*/
	public static final int COM_ALL_ISO14443A_WRITE 	 = 0x1103;	/*write card*/
	public static final int COM_ALL_ISO14443A_INITVALUE  = 0x1104;	/*set value of sector*/
	public static final int COM_ALL_ISO14443A_READVALUE  =	0x1105;	/*get value of sector*/
	public static final int COM_ALL_ISO14443A_INCREMENT  =  0x1106;	/*increase the value of sector*/
	public static final int COM_ALL_ISO14443A_DECREMENT  =  0x1107;	/*decrease the value of sector*/
	public static final int COM_ALL_ISO14443A_SELECT 	 =  0x1108;	/*select card*/
    public static final int COM_ALL_ISO14443A_AUTHENWRITE = 0x1109;	/*authen and write*/
    public static final int COM_ALL_ISO14443A_READCONTINUOUS = 0x110a; /*read continuous*/

	/**
	 * Compared against getStatus().
	 */
	public static final int STATUS_SUCC				= 0x0000;	/* function succeeded*/

	private boolean mbPrefix1;
	private boolean mbPrefix2;
	private boolean mbDataTrans;
	private int miDataIndex;
	
	private final int DATA_LENGTH = 256;
	
	private int miLength;
	private int miDeviceId;
	private int miCmd;
	private int miStatus;
	
	/**
	 * Holds the frame bytes after the 0xAA 0xBB start marker: two length bytes, then the bytes
	 * that the length counts.
	 */
	private byte[] mbData = new byte[DATA_LENGTH];
	private byte[] mbDataActual;
	/**
	 * Shared by all instances and filled once at class load; maps command codes to their constant
	 * names for getCmdName.
	 */
	private static HashMap<Integer, String> mHashMap = new HashMap<Integer, String>();
	
	static
	{
		mHashMap.put(COM_GET_HARDMODEL, "COM_GET_HARDMODEL");
		mHashMap.put(COM_CONFIG_ISOTYPE, "COM_CONFIG_ISOTYPE");
		mHashMap.put(COM_PCD_ANTENNA, "COM_PCD_ANTENNA");
		mHashMap.put(COM_REQUEST_A, "COM_REQUEST_A");
		mHashMap.put(COM_ANTICOLL, "COM_ANTICOLL");
		mHashMap.put(COM_SELECT, "COM_SELECT");
		mHashMap.put(COM_HLTA, "COM_HLTA");
		mHashMap.put(COM_AUTHEN, "COM_AUTHEN");
		
		mHashMap.put(COM_M1_READ, "COM_M1_READ");
		mHashMap.put(COM_M1_WRITE, "COM_M1_WRITE");
		mHashMap.put(COM_M1_INIT_VALUE, "COM_M1_INIT_VALUE");
		mHashMap.put(COM_M1_READ_VALUE, "COM_M1_READ_VALUE");
		mHashMap.put(COM_M1_DECREMENT, "COM_M1_DECREMENT");
		mHashMap.put(COM_M1_INCREMENT, "COM_M1_INCREMENT");
		mHashMap.put(COM_M1_RESTORE, "COM_M1_RESTORE");
		mHashMap.put(COM_M1_TRANSFER, "COM_M1_TRANSFER");
		mHashMap.put(COM_TYPEA_RESET, "COM_TYPEA_RESET");
		mHashMap.put(COM_TYPEA_COS, "COM_TYPEA_COS");
		mHashMap.put(COMUL_PCD_ANTICOL, "COMUL_PCD_ANTICOL");
		mHashMap.put(COMUL_PCD_WRITE, "COMUL_PCD_WRITE");
		
		mHashMap.put(COM_TYPEB_RESET, "COM_TYPEB_RESET");
		mHashMap.put(COM_HLT_B, "COM_HLT_B");
		mHashMap.put(COM_CL_DESELECT, "COM_CL_DESELECT");
		
		mHashMap.put(COM_RF020_CHECK, "COM_RF020_CHECK");
		mHashMap.put(COM_RF020_READ, "COM_RF020_READ");
		mHashMap.put(COM_RF020_WRITE, "COM_RF020_WRITE");
		mHashMap.put(COM_RF020_LOCK, "COM_RF020_LOCK");
		mHashMap.put(COM_RF020_COUNT, "COM_RF020_COUNT");
		mHashMap.put(COM_RF020_DESELECT, "COM_RF020_DESELECT");
		
		mHashMap.put(COM_SELECT_SR, "COM_SELECT_SR");
		mHashMap.put(COM_COMPLETION_SR, "COM_COMPLETION_SR");
		mHashMap.put(COM_READ_SR176, "COM_READ_SR176");
		mHashMap.put(COM_WRITE_SR176, "COM_WRITE_SR176");
		mHashMap.put(COM_PROTECT_SR176, "COM_PROTECT_SR176");
		mHashMap.put(COM_READ_SR4K, "COM_READ_SR4K");
		mHashMap.put(COM_WRITE_SR4K, "COM_WRITE_SR4K");
		mHashMap.put(COM_AUTH_SR4K, "COM_AUTH_SR4K");
		mHashMap.put(COM_GETUID_SR4K, "COM_GETUID_SR4K");
		mHashMap.put(COM_PROTECT_SR4K, "COM_PROTECT_SR4K");
		
		mHashMap.put(COM_15693_INVENTORY16, "COM_15693_INVENTORY16");
		mHashMap.put(COM_15693_INVENTORY, "COM_15693_INVENTORY");
		mHashMap.put(COM_15693_STAY_QUIET, "COM_15693_STAY_QUIET");
		mHashMap.put(COM_15693_SELECT, "COM_15693_SELECT");
		mHashMap.put(COM_15693_RESET_TO_READY, "COM_15693_RESET_TO_READY");
		mHashMap.put(COM_15693_READ_SM, "COM_15693_READ_SM");
		mHashMap.put(COM_15693_WRITE_SM, "COM_15693_WRITE_SM");
		mHashMap.put(COM_15693_LOCK_BLOCK, "COM_15693_LOCK_BLOCK");
		mHashMap.put(COM_15693_WRITE_AFI, "COM_15693_WRITE_AFI");
		mHashMap.put(COM_15693_LOCK_AFI, "COM_15693_LOCK_AFI");
		mHashMap.put(COM_15693_WRITE_DSFID, "COM_15693_WRITE_DSFID");
		mHashMap.put(COM_15693_LOCK_DSFID, "COM_15693_LOCK_DSFID");
		mHashMap.put(COM_15693_GET_SYSTEM_INFO, "COM_15693_GET_SYSTEM_INFO");
		mHashMap.put(COM_15693_GET_MULTIBLOCK_SECURITY, "COM_15693_GET_MULTIBLOCK_SECURITY");
		
		mHashMap.put(COM_ALL_ISO14443A_QUERY_UID, "COM_ALL_ISO14443A_QUERY_UID");
		mHashMap.put(COM_ALL_ISO14443A_READ, "COM_ALL_ISO14443A_READ");
		mHashMap.put(COM_ALL_ISO14443A_WRITE, "COM_ALL_ISO14443A_WRITE");
		mHashMap.put(COM_ALL_ISO14443A_INITVALUE, "COM_ALL_ISO14443A_INITVALUE");
		mHashMap.put(COM_ALL_ISO14443A_READVALUE, "COM_ALL_ISO14443A_READVALUE");
		mHashMap.put(COM_ALL_ISO14443A_INCREMENT, "COM_ALL_ISO14443A_INCREMENT");
		mHashMap.put(COM_ALL_ISO14443A_DECREMENT, "COM_ALL_ISO14443A_DECREMENT");
		mHashMap.put(COM_ALL_ISO14443A_SELECT, "COM_ALL_ISO14443A_SELECT");
        mHashMap.put(COM_ALL_ISO14443A_AUTHENWRITE, "COM_ALL_ISO14443A_AUTHENWRITE");
        mHashMap.put(COM_ALL_ISO14443A_READCONTINUOUS, "COM_ALL_ISO14443A_READCONTINUOUS");

		mHashMap.put(PSAM_RESET, "PSAM_RESET");
		mHashMap.put(PSAM_COS, "PSAM_COS");
	}
	
	public RfidPacket()
	{
		clean();
	}
	
	/**
	 * Parser flags and index are not copied, so the copy starts idle. The payload array is shared
	 * with the source, not duplicated.
	 */
	public RfidPacket(RfidPacket packet)
	{
		for(int i = 0; i < DATA_LENGTH; i++)
		{
			mbData[i] = packet.getData(i);
		}
		miLength = packet.getLength();
		miDeviceId = packet.getDeviceId();
		miCmd = packet.getCmd();
		miStatus = packet.getStatus();
		mbDataActual = packet.getActualData();
	}
	
	// Frames start with 0xAA 0xBB; a 0xAA inside the frame is followed by an escape byte that is skipped
	public void putByte(byte bData)
	{
		// A frame that fills all 256 slots is dropped: the parser resets and this byte is
		// discarded, even if it is a start marker.
		if(miDataIndex >= DATA_LENGTH)
		{
			clean();
			return;
		}
		
		Log.d("RfidResponse", "putByte:" + Integer.toHexString(bData & 0x00FF));
		
		// Skips the one byte after an in-frame 0xAA, whatever its value.
		if(mbDataTrans)
		{
			mbDataTrans = false;
			return;
		}
		
		// Outside a frame, 0xAA arms the start marker and a second 0xAA disarms it. Inside a
		// frame, 0xAA is stored and also sets the skip.
		if(bData == (byte)0xAA)
		{
			if(!mbPrefix1)
			{
				mbPrefix1 = true;
				mbPrefix2 = false;
				return;
			}
			else
			{
				if(!mbPrefix2)
				{
					mbPrefix1 = false;
					mbPrefix2 = false;
					return;
				}
				else
				{
					mbDataTrans = true;
					mbData[miDataIndex++] = bData;
					return;
				}
			}
		}
		else if(bData == (byte)0xBB)
		{
			if(!mbPrefix1)
			{
				return;
			}
			else
			{
				if(!mbPrefix2)
				{
					// 0xAA 0xBB starts a new frame at index 0. Inside a frame the same pair is
					// stored as data, with the 0xBB skipped, so only clean() or overflow ends a
					// frame.
					mbPrefix2 = true;
					miDataIndex = 0;
					mbDataTrans = false;
					return;
				}
				else
				{
					mbData[miDataIndex++] = bData;
					return;
				}
			}
		}
		else
		{
			if(!mbPrefix1)
			{
				return;
			}
			else
			{
				// Any other byte right after 0xAA cancels the marker.
				if(!mbPrefix2)
				{
					mbPrefix1 = false;
					return;
				}
				else
				{
					mbData[miDataIndex++] = bData;
					return;
				}
			}
		}		
	}
	
	/**
	 * Resets parsing for the next frame. The 256-byte buffer and the parsed fields keep their old
	 * values until they are overwritten.
	 */
	public void clean()
	{
		mbPrefix1 = false;
		mbPrefix2 = false;
		mbDataTrans = false;
		miDataIndex = 0;
		mbDataActual = null;
	}
	
	/**
	 * Needs to be called after each putByte to notice the end of a frame. It updates miLength even
	 * when it returns false.
	 */
	public boolean isComplete()
	{
		// Length is little-endian in bytes 0-1, so 0x08 0x00 gives 8. It counts the bytes after
		// itself, so a whole frame holds miLength + 2 bytes.
		miLength = ((mbData[0] & 0xFF) | ((mbData[1] & 0xFF) << 8)) & 0x0000FFFF;
		if(miLength >= DATA_LENGTH)
			return false;
		
		// At least 6 is needed: device id, command and status take 5 bytes, and the last byte is
		// left out of the payload.
		if(miLength <= 5)
			return false;
		// For example, miLength 8 completes when miDataIndex reaches 10.
		if(miDataIndex != (miLength + 2))
			return false;
		
		miDeviceId = ((mbData[2] & 0xFF) | ((mbData[3] & 0xFF) << 8)) & 0x0000FFFF;
		miCmd = ((mbData[4] & 0xFF) | ((mbData[5] & 0xFF) << 8)) & 0x0000FFFF;
		// Status is sign-extended, so bytes 0x80-0xFF give negative values.
		miStatus = mbData[6];
		
		// Payload is bytes 7 up to miLength, leaving out the final byte at miLength + 1; with
		// miLength 8 that is bytes 7 and 8. With miLength 6 no array is made and mbDataActual
		// keeps its previous value, which is null after clean().
		if(miLength > 6)
		{
			mbDataActual = new byte[miLength - 6];
			for(int i=0; i < miLength - 6; i++)
			{
				mbDataActual[i] = mbData[i + 7];
			}
		}
		
		return true;
	}
	
	public int getLength()
	{
		return miLength;
	}
	
	public int getDeviceId()
	{
		return miDeviceId;
	}
	
	public int getCmd()
	{
		return miCmd;
	}
	
	public int getStatus()
	{
		return miStatus;
	}
	
	public byte[] getActualData()
	{
		return mbDataActual;
	}
	
	/**
	 * Each byte becomes unpadded lowercase hex plus a space, so {0x05, 0xAB} gives "5 ab ".
	 * Returns null when there is no payload.
	 */
	public String getActualDataHex()
	{
		if(null == mbDataActual)
			return null;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<mbDataActual.length; i++)
		{
			sb.append(Integer.toHexString(mbDataActual[i] & 0x000000FF));
			sb.append(" ");
		}
		return sb.toString();
	}
	
	/**
	 * index has to be in 0-255.
	 */
	public byte getData(int index)
	{
		return mbData[index];
	}
	
	/**
	 * Returns null for command codes not in the table.
	 */
	public String getCmdName()
	{
		return mHashMap.get(miCmd);
	}
}
