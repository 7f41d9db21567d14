package com.lanteza.wms.httpstreamer.util;

/**
 * Key material of an HTTP streaming encryption.
 */
public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();
}
