/*
 * Collects written bytes as an ordered list of fragments: copied writes fill blocks it allocates
 * itself, while by-reference writes append the caller's range as its own fragment. The size field
 * tracks the total over both kinds. toByteArray and toByteBuffer join the fragments into one copy,
 * and getBuffers wraps each non-empty fragment without copying. encrypt replaces fragments with
 * encrypted copies, so it has to come after the writes and before the bytes are read out. Protocol
 * and session are only carried along for callers.
 */
package com.lanteza.util;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private final int blockSize;
	/**
	 * While current is non-null, the last fragment in this list is the one backing it, and write
	 * grows that fragment's length.
	 */
	private List<IPacketFragment> blocks = new ArrayList<IPacketFragment>();
	private byte[] current = null;
	private int currentPos = 0;
	private int size = 0;
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public FasterByteArrayOutputStream()
	{
		this(4096);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public void write(int b)
	{
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len)
	{
		while (len > 0)
		{
			// A new block opens when none is open or the open one is full; Math.max keeps a zero
			// block size from allocating an empty array and looping forever.
			if (current == null || currentPos >= current.length)
			{
				current = new byte[Math.max(blockSize, 1)];
				currentPos = 0;
				blocks.add(new PacketFragment(current, 0, 0));
			}
			int count = Math.min(len, current.length - currentPos);
			System.arraycopy(buf, offset, current, currentPos, count);
			currentPos += count;
			IPacketFragment block = blocks.get(blocks.size() - 1);
			block.setLen(block.getLen() + count);
			offset += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, offset, len);
			return;
		}
		blocks.add(new PacketFragment(buf, offset, len));
		// Without this, the next copied write would grow the length of the referenced fragment,
		// which is now last, instead of the block's own fragment.
		current = null;
		size += len;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks.clear();
		current = null;
		currentPos = 0;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment block : blocks)
		{
			System.arraycopy(block.getBuffer(), block.getOffset(), ret, pos, block.getLen());
			pos += block.getLen();
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (IPacketFragment block : blocks)
		{
			if (block.getLen() > 0)
				ret.add(ByteBuffer.wrap(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		return ret;
	}

	/**
	 * Encrypts the written bytes in place, all but the first when asked (the tunnel's interval byte).
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		boolean skip = skipFirstByte;
		for (int i = 0; i < blocks.size(); i++)
		{
			IPacketFragment block = blocks.get(i);
			int offset = block.getOffset();
			int len = block.getLen();
			// With skipFirstByte, only the first byte of the first non-empty fragment stays plain;
			// a 10-byte fragment at offset 0 keeps byte 0 and encrypts the other 9.
			if (skip && len > 0)
			{
				offset++;
				len--;
				skip = false;
			}
			if (len <= 0)
				continue;
			byte[] copy = new byte[len];
			System.arraycopy(block.getBuffer(), offset, copy, 0, len);
			encrypt.encrypt(copy, 0, len);
			byte[] head = new byte[offset - block.getOffset()];
			System.arraycopy(block.getBuffer(), block.getOffset(), head, 0, head.length);
			byte[] out = new byte[head.length + len];
			System.arraycopy(head, 0, out, 0, head.length);
			System.arraycopy(copy, 0, out, head.length, len);
			// The encrypted bytes go into a new array, so buffers passed by reference are not
			// changed in place.
			blocks.set(i, new PacketFragment(out, 0, out.length));
		}
		// The last fragment no longer wraps current, so a later write must open a new block.
		current = null;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
}
