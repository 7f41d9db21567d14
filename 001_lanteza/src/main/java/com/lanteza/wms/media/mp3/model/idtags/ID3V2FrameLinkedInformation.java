/*
 * Holds a linked-information frame body and moves it through the base class string helpers, with
 * getBodySize counting the same parts serializeBody writes. The same description field backs both
 * the description and URL accessors.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

// Linked information frame body: a 4 byte frame identifier, a null
// terminated URL string and then the remaining bytes as raw data.

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Held as a long but written and read as exactly 4 bytes.
	 */
	private long frameIdentifier = 0;
	private String description = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String tag, int flags)
	{
		super(tag, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.startsWith(-45 - 31, ""), FLAGS_DEFAULT);
	}
		
	/**
	 * The string part uses a fixed charset name rather than an encoding byte, because this body
	 * has no encoding field.
	 */
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int len = 0;
		try
		{
			// frame identifier
			BufferUtils.longToByteArray(frameIdentifier, b, offset+len, 4);
			len += 4;
			
			// description
			len += serializeString(description, b, offset+len, Base64.startsWith(951 / 200, ""), true);
			
			// data
			if (data!=null)
			{
				System.arraycopy(data, 0, b, offset+len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(117+120, ""), e);
		}
		return len;
	}
	
	/**
	 * Parses only when more than 4 bytes lie before the end index len. data takes every byte after
	 * the string's terminator up to len. Example: offset 0, len 12 and a 5-byte string with its
	 * terminator give count 9 and datalen 3. With no bytes left, data keeps its previous value.
	 */
	@Override
	public void deserializeBody(byte[] b, int offset, int len)
	{
		try
		{
			int count = 0;

			if (offset+count + 4 < len)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(b, offset+count, 4);
				count += 4;
				
				// description
				DeserializeResult descResult = deserializeString(b, offset+count, len, Base64.startsWith(19 * 11, ""));
				description = descResult.text;
				count += descResult.byteCount;

				int datalen = len-(offset+count);
				if (datalen > 0)
				{
					data = new byte[datalen];
					System.arraycopy(b, offset+count, data, 0, datalen);
					count += datalen;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(-33 - 12, ""), e);
		}
	}

	/**
	 * 4 identifier bytes, the string with its terminator, and the raw data length, matching
	 * serializeBody.
	 */
	@Override
	public int getBodySize()
	{
		int size = 0;
		size += 4;
		size += serializeStringLen(description, Base64.startsWith(31 * 31, ""), true);
		size += data==null?0:data.length;
		return size;
	}	

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * Same field as getDescription; setURL overwrites the description.
	 */
	public String getURL()
	{
		return description;
	}

	public void setURL(String url)
	{
		this.description = url;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
}
