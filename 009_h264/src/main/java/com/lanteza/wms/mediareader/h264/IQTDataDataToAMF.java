package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the payload of a data track sample into the AMF data message that is sent for it (null: send as is).
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long timestamp, QTAtomtrak ddTrak, byte[] data, int offset, int size);
}
