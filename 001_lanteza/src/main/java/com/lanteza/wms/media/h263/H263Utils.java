package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

// H.263 (ITU-T H.263 5.1) picture headers
public class H263Utils
{
	public static final int PSC = 0x20;

	// decodes the picture header at offset; null without a picture start code
	public static H263Frame decodeH263Header(byte[] buffer, int offset, int length)
	{
		if (length < 5)
			return null;
		BitReader bits = new BitReader(buffer, offset, length);
		if (bits.getInt(22) != PSC)
			return null;
		H263Frame frame = new H263Frame();
		frame.temporalReference = bits.getInt(8);
		if (bits.getInt(2) != 2)
			return null;
		bits.skip(3);
		frame.sourceFormat = bits.getInt(3);
		int pictureType = 0;
		if (frame.sourceFormat == 7)
		{
			// PLUSPTYPE: UFEP, the optional part when UFEP is 1, then the picture type code
			if (bits.getInt(3) == 1)
				bits.skip(18);
			pictureType = bits.getInt(3);
		}
		else
			pictureType = bits.getInt(1);
		frame.frameType = pictureType == 0 ? 1 : 2;
		return frame;
	}
}
