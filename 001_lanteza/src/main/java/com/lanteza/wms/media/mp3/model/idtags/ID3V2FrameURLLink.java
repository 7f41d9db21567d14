/*
 * Holds a single URL string as the whole frame body, with no encoding byte. serializeBody and
 * getBodySize both pass a trailing false argument, while deserializeBody reads the string from pos
 * with its own fixed encoding argument.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String URL = null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] destinationArray, int pos)
	{
		int offset = 0;
		
		try
		{
			offset+= serializeString(URL, destinationArray, pos + offset, JSON.endsWith("", 73+100), false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 45*17), e);
		}
		
		return offset;
	}

	@Override
	public void deserializeBody(byte[] sourceArray, int pos, int length)
	{
		try
		{
			// There is no bounds check here, so how a short or empty body is handled depends on
			// deserializeString.
			DeserializeResult res= deserializeString(sourceArray, pos, length, Base64.startsWith(19*39, ""));
			URL= res.text;
			pos+= res.byteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(1163/219, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		return serializeStringLen(URL, JSON.endsWith("", 63*5), false);
	}

	public String getURL()
	{
		return URL;
	}

	public void setURL(String URL)
	{
		this.URL = URL;
	}
}
