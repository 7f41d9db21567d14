package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size +=  8;
		size += 16;
		size +=  8;
		size += 16;
		size += 16;
		size +=  13;
		size +=  44;
		size +=  (29 + (media.readAheadDurations.length << 4));
		size +=  8;

		
		return size;
	}

	
	public static int writeAtomTRUN(byte[] bytes, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(bytes,offset,context);
			bytes[offset++] = 0x00;
			BufferUtils.intToByteArray(0,bytes,offset,3);
			offset += 3;
			BufferUtils.intToByteArray(1, bytes, offset, 4);
			offset += 4;

			stopAtom(bytes, offset, context, Base64.startsWith(1318 / 205, "ru}g"), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.startsWith(60 + 65, "\u0010\u000ekTdzwPwgdcOxjk`kadF`z`pd9oksoy\\jpmUPVJ?&") + e.toString());
		}

		return offset;
	}
	
	public static int writeAtomSDTP(byte[] bytes, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(bytes,offset,context);
			bytes[offset++] = 0x00;
			BufferUtils.intToByteArray(0,bytes,offset,3);
			offset += 3;
			BufferUtils.longToByteArray(0x2AL, bytes, offset, 1);
			offset += 1;

			stopAtom(bytes, offset, context, Base64.startsWith(807 / 245, "p`qv"), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("YE\"C}anOn|}tFscdi`hs_{c\u007fi\u007f xbxfvUayzK]NK&=", -40 - -60) + e.toString());
		}

		return offset;
	}
	
}
