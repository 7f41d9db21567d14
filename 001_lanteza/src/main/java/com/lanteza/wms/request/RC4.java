/*
 * Keeps the RC4 permutation and its two indices between calls, so one instance must process a
 * stream's bytes in order; setKey resets all three.
 */
package com.lanteza.wms.request;

// RC4 stream cipher; encrypting and decrypting are the same step
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat cyclically: with len 16, step i = 20 uses key[offset+4]. len must
			// be above 0.
			j = (j + state[i] + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buf, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			buf[i] ^= (byte) state[(state[x] + state[y]) & 0xFF];
		}
	}
}
