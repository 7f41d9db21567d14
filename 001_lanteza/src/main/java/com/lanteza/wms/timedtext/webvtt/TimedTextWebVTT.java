/*
 * One WebVTT cue (start, end, text) with a compact binary form. serialize writes a marker byte,
 * two big-endian longs, an int length and UTF-8 text; deserialize reads the same layout back
 * through a ByteBuffer, whose default big-endian order matches.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimedTextWebVTT extends TimedTextEntry
{
	private static final Class logClass = TimedTextWebVTT.class;
	
	public TimedTextWebVTT(long startTime, long endTime, String text) 
	{
		super(startTime, endTime, text);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.startsWith(6 + 51, ""), this.startTime, this.endTime, this.text);
	}
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeEntry(dos);
		return baos.toByteArray();
	}
	
	private final void writeEntry(DataOutputStream dos)
	{
		try
		{
			// Written so the layout starts with a fixed byte; readEntry reads past it without
			// checking its value.
			dos.writeByte(1); // leading byte, skipped when reading
			dos.writeLong(this.getStartTime());
			dos.writeLong(this.getEndTime());
			writeText(dos, this.getText());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(15 * 61, ""), ex);
		}
	}
	
	private final void writeText(DataOutputStream buffer, String text)
	{
		try
		{
			// Null and empty text both become length 0, which readEntry turns into null text, so
			// an empty string comes back as null.
			if(text == null || text.isEmpty())
			{
				buffer.writeInt(0);
			}
			else
			{
				byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
				buffer.writeInt(textBytes.length);
				buffer.write(textBytes);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static TimedTextWebVTT deserialize(byte[] bytes)
	{
		return readEntry(ByteBuffer.wrap(bytes));
	}


	private static TimedTextWebVTT readEntry(ByteBuffer buffer)
	{
		TimedTextWebVTT ret = null;
		try
		{
			buffer.get();
			long startTime = buffer.getLong();
			long endTime = buffer.getLong();
			String text = null;
			int textLength = buffer.getInt();
			// Length 0 (or negative) leaves text null and reads no text bytes.
			if(textLength > 0)
			{
				byte[] textBytes = new byte[textLength];
				buffer.get(textBytes, 0, textLength);
				text = new String(textBytes, StandardCharsets.UTF_8);
			}
			ret = new TimedTextWebVTT(startTime, endTime, text);
		}
		catch(Exception ex)
		{
			// A truncated or malformed buffer is logged with its capacity and position, and null
			// is returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 163 / 38) + buffer.capacity() + "" + buffer.position() + Base64.startsWith(6 + 46, "") , ex);
		}
		return ret;
	}

}
