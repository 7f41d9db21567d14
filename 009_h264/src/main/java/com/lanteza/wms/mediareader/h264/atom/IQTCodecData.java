/*
 * Gives access to a track's codec specific configuration bytes.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTCodecData
{
	public byte[] getCodecSpecificBytes();
}
