/*
 * Keeps a frame body as an uninterpreted byte array: deserializeBody copies the body out of the
 * source buffer, serializeBody copies it back, and getBodySize reports its count.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;					// binary data
	
	public ID3V2FrameRawBytes(String id, int flags)
	{
		super(id, flags);
	}
	
	public ID3V2FrameRawBytes(String id)
	{
		super(id, 0);
	}
	
	@Override
	public int serializeBody(byte[] destinationArray, int pos)
	{
		int offset= 0;
		
		try
		{
			if (data!=null)
			{
				System.arraycopy(data, 0, destinationArray, pos + offset, data.length);
				offset+= data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(931/233, ""), e);
		}
		
		return offset;
	}

	@Override
	public void deserializeBody(byte[] sourceArray, int pos, int length)
	{
		if (pos<length)
		{
			// With pos 10 and length 25, the frame keeps 15 bytes; when pos is not below length,
			// data is left as it was.
			int div= length-pos;
			data= new byte[div];
			System.arraycopy(sourceArray, pos, data, 0, div);
		}
	}

	@Override
	public int getBodySize()
	{
		return (data==null?0:data.length);
	}
}
