/*
 * Reads MPEG-2 descriptors from a ByteBuffer and writes them back. decodeDescriptor peeks at the
 * tag without moving the position, builds the subclass for that tag, whose constructor reads tag
 * and length, then hands decodeDescriptorData a slice limited to the data and finally moves the
 * buffer past the whole descriptor. The base class keeps the data as raw bytes, and toBin writes
 * tag, a length derived from binarySize, and the data.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;

import java.nio.ByteBuffer;

/**
 * A descriptor of a program or elementary stream (tag, length, data). The known tags decode into their
 * own classes, any other keeps its data bytes.
 */
public class Descriptor
{
	public int tag = 0;
	public int length = 0;
	public byte[] data = null;

	public Descriptor()
	{
	}

	// reads tag and length; decodeDescriptor() hands the data to decodeDescriptorData()
	public Descriptor(ByteBuffer bb)
	{
		tag = bb.get() & 0xff;
		length = bb.get() & 0xff;
	}

	public static Descriptor decodeDescriptor(ByteBuffer bb)
	{
		// With fewer than two bytes there is no complete tag and length, so the rest of the buffer
		// is skipped and null returned.
		if (bb.remaining() < 2)
		{
			bb.position(bb.limit());
			return null;
		}
		int start = bb.position();
		Descriptor descriptor = null;
		// An absolute get, so the position stays on the tag for the constructor to read.
		switch(bb.get(start) & 0xff)
		{
			case 0x02:
				descriptor = new VideoStreamDescriptor(bb);
				break;
			case 0x05:
				descriptor = new RegistrationDescriptor(bb);
				break;
			case 0x0a:
				descriptor = new LanguageDescriptor(bb);
				break;
			case 0x52:
				descriptor = new StreamIdentifierDescriptor(bb);
				break;
			case 0x8a:
				descriptor = new CUEIdentifierDescriptor(bb);
				break;
			default:
				descriptor = new Descriptor(bb);
				break;
		}
		// The data length is capped at what remains, so a length byte claiming more than the
		// buffer holds is not read past its end; e.g. length 10 with 6 bytes left gives 6.
		int dataLength = Math.min(descriptor.length, bb.remaining());
		ByteBuffer dataBuffer = bb.slice();
		dataBuffer.limit(dataLength);
		try
		{
			// Any exception from a decoder turns the result into null, but the buffer is still
			// moved past the descriptor below.
			descriptor.decodeDescriptorData(dataBuffer);
		}
		catch(Exception e)
		{
			descriptor = null;
		}
		// Moves 2 header bytes plus the data length from the tag, however much of the slice the
		// decoder consumed.
		bb.position(start + 2 + dataLength);
		return descriptor;
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		data = new byte[bb.remaining()];
		bb.get(data);
	}

	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)tag);
		// The length byte comes from binarySize rather than the stored length, so it matches the
		// data actually written.
		bb.put((byte)(binarySize() - 2));
		if (data != null)
			bb.put(data);
	}

	public int binarySize()
	{
		return 2 + (data == null ? 0 : data.length);
	}

	public String getShortClassName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public String toString()
	{
		return getShortClassName() + "[tag:" + tag + " length:" + length + "]";
	}
}
