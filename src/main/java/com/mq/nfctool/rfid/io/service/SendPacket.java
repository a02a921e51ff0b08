/*
 * Holds single-byte LSB, MSB, address and tail fields plus head and data arrays, with a PacketType
 * enum that GetPacket switches on to choose a packet.
 */
package com.mq.nfctool.rfid.io.service;

public class SendPacket {
	private byte LSB;
	private byte MSB;
	private byte Address;
	private byte[ ] Data;
	private byte[ ] Head;
	private byte Tail;
	
	/**
	 * NULL has no case of its own in GetPacket and goes to the default branch.
	 */
	public enum PacketType{ 
		NULL,
		READVERSION,
		READUID,
		READBLOCK,
		WRITEBLOCK,
		READMULTIBLOCK,
		WRITEMULTIBLOCK
	}
	
	public SendPacket GetPacket(PacketType Type)
	{
		switch (Type) {
		case READVERSION:
			return null;
		case READUID:
			return null;
		case READBLOCK:
			return null;
		case WRITEBLOCK:
			return null;
		case READMULTIBLOCK:
			return null;
		case WRITEMULTIBLOCK:
			return null;
		default:
			return null;
		}
	}
	
	
}
