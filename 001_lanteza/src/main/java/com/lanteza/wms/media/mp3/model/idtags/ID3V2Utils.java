package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 synchsafe integers: 7 bits in each byte, high bit clear
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] b, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (b[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] b, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			b[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
