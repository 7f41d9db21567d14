package com.lanteza.wms.timedtext.cea608;

/**
 * One CEA-608 byte pair (with parity bits) and the field (0 or 1) it belongs to.
 */
public class CEA608Command
{
	public short field = 0;
	public short command = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	/** Data channel within the field: 0 for CC1/CC3, 1 for CC2/CC4 */
	public short getCCChannel()
	{
		return (short)((command & 0x0800) >> 11);
	}

	public short getCommandNoParity()
	{
		return (short)(command & 0x7F7F);
	}

	public byte getHighByteNoParity()
	{
		return (byte)((command >> 8) & 0x7F);
	}

	public byte getLowByteNoParity()
	{
		return (byte)(command & 0x7F);
	}

	@Override
	public String toString()
	{
		return String.format("{CEA608Command: field:%d command:%04x}", field, command & 0xFFFF);
	}
}
