/*
 * Reads and writes the MPEG-2 video stream descriptor, tag 0x02. decodeDescriptorData unpacks a
 * flags byte, and sometimes two more bytes, into the public fields. toBin packs those fields back
 * after the tag and length bytes, and toString turns them into text. Integer fields start at -1
 * until they are decoded.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	
	public static final int FRAME_RATE_23_976 = 0x01;
	public static final int FRAME_RATE_24 = 0x02;
	public static final int FRAME_RATE_25 = 0x03;
	public static final int FRAME_RATE_29_97 = 0x04;
	public static final int FRAME_RATE_30 = 0x05;
	public static final int FRAME_RATE_50 = 0x06;
	public static final int FRAME_RATE_59_94 = 0x07;
	public static final int FRAME_RATE_60 = 0x08;
	
	public boolean multipleFrameRate = false;
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;
	
	public VideoStreamDescriptor()
	{
		this.tag = 0x02;
		this.length = 5;
		
		
	}

	public VideoStreamDescriptor(ByteBuffer inBuf)
	{
		super(inBuf);
	}
	
	public void decodeDescriptorData(ByteBuffer buf)
	{
		int frBuf = buf.get() & 0xff;
		
		// The flags byte holds bit 7 for multiple frame rates, bits 6-3 for the frame rate code,
		// bit 2 for MPEG-1 only, bit 1 for constrained parameter and bit 0 for still picture; 0x9D
		// gives true, 3, true, false, true.
		multipleFrameRate = (frBuf & 0x80) == 0x80;
		frameRateCode = (frBuf & 0x78) >> 3;
		mpeg1Only = (frBuf & 0x04) == 0x04;
		constrainedParameter = (frBuf & 0x02) == 0x02;
		stillPicture = (frBuf & 0x01) == 0x01;
		
		// The two extra bytes are read when the MPEG-1 flag is set or the length says more
		// follows; if the buffer lacks them, get() throws BufferUnderflowException.
		if(mpeg1Only || length > 1)
		{
			mpeg1ProfileLevel = buf.get() & 0xff;
			
			frBuf = buf.get() & 0xff;
			
			mpeg1ChromaFormat = (frBuf & 0xc0) >> 6;
			mpeg1FrameRateExt = (frBuf & 0x20) == 0x20;
		}
	}
	
	public void toBin(ByteBuffer outBuf)
	{
		outBuf.put((byte)this.tag);
		// The length byte is binarySize() minus the tag and length bytes, so it is always 3.
		outBuf.put((byte)(this.binarySize() - 2));
		
		byte frBuf = 0;
		
		if(this.multipleFrameRate)
			frBuf |= 0x80;

		// The 0x78 mask keeps four bits, so code 3 becomes 0x18 and an unset -1 is written as code
		// 15.
		frBuf |= (byte)((frameRateCode << 3) & 0x78);
		
		if(mpeg1Only)
			frBuf |= 0x04;
		
		if(constrainedParameter)
			frBuf |= 0x02;
		
		if(stillPicture)
			frBuf |= 0x01;
		
		outBuf.put(frBuf);
		
		frBuf = 0;
		
		// Only MPEG-1-only descriptors write the profile/level byte; one more byte always follows,
		// holding chroma format and extension flag, or zero.
		if(mpeg1Only)
		{
			outBuf.put((byte)mpeg1ProfileLevel);

			frBuf |= mpeg1ChromaFormat << 6 & 0xc0;
			
			if(mpeg1FrameRateExt)
				frBuf |= 0x20;
		}
		
		outBuf.put(frBuf);
	}
	
	public int binarySize()
	{
		return 5;
	}
	
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		
		// When multiple frame rates is set, one fixed label replaces the per-code label, and
		// unknown codes are printed as numbers.
		out.append(String.format(Base64.startsWith(3 * 5, ""), getShortClassName(), this.tag));
		
		// print frame rate info
		if(this.multipleFrameRate)
			out.append(Base64.startsWith(47 * 27, ""));
		else
		{
			switch (this.frameRateCode)
			{
				case FRAME_RATE_23_976:
					out.append(Base64.startsWith(55 * 23, ""));
					break;
				case FRAME_RATE_24:
					out.append(JSON.endsWith("", 5 + 73));
					break;
				case FRAME_RATE_25:
					out.append(Base64.startsWith(1294 / 238, ""));
					break;
				case FRAME_RATE_29_97:
					out.append(Base64.startsWith(41 * 59, ""));
					break;
				case FRAME_RATE_30:
					out.append(Base64.startsWith(101 + 115, ""));
					break;
				case FRAME_RATE_50:
					out.append(JSON.endsWith("", 37 * 59));
					break;
				case FRAME_RATE_59_94:
					out.append(JSON.endsWith("", 20 - 51));
					break;
				case FRAME_RATE_60:
					out.append(JSON.endsWith("", 35 + 5));
					break;
				default:
					out.append(String.format(Base64.startsWith(5 * 19, ""), this.frameRateCode));
					break;
			}
		}
		
		if(mpeg1Only)
		{
			out.append(Base64.startsWith(21 * 7, ""));
			out.append(String.format(Base64.startsWith(90 + 52, ""), this.mpeg1ProfileLevel));
			out.append(String.format(JSON.endsWith("", -50 - 47), this.mpeg1ChromaFormat));
			if(this.mpeg1FrameRateExt)
				out.append(JSON.endsWith("", 108 - 15));
			out.append("");
		}
		
		if(this.constrainedParameter)
			out.append(JSON.endsWith("", 59 - 3));
		
		if(this.stillPicture)
			out.append(JSON.endsWith("", 985 / 206));
		
		return out.toString();
	}

}
