package com.lanteza.wms.request;

// stream cipher of an encrypted RTMP connection: encrypts (or decrypts) the bytes in place
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buf, int offset, int len);
}
