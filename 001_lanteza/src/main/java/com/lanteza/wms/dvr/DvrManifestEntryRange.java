/*
 * Pairs an entry type code with an IndexRange of entry indexes, and serializes both as a 13-byte
 * record: a version byte, the type, the start index and the end index. The public constructor
 * clamps the stop index up to the start, while deserialize keeps the stored indexes exactly as
 * read. Range queries are delegated to IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange>	logClass	= DvrManifestEntryRange.class;

	/**
	 * Stays -1 until a constructor or deserialize sets it.
	 */
	private int type=-1;
	private IndexRange range= new IndexRange();
	
	DvrManifestEntryRange()
	{
	}
	
	/**
	 * Uses -1 for both the start and stop index.
	 */
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}
	
	public DvrManifestEntryRange(int type, int startIndex, int stopIndex)
	{
		this.type = type;
		// For example, (type, 5, 3) becomes the range 5..5, so the end never comes before the
		// start.
		if(stopIndex<startIndex)
			stopIndex=startIndex;
		this.range = new IndexRange(startIndex, stopIndex);
	}

	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	/**
	 * Stored as given, without the start/stop clamping that the constructor applies.
	 */
	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return this.range.getStartIndex();
	}

	public int getEndIndex()
	{
		return this.range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return this.range.isInRange(index);
	}
	
	/**
	 * Write failures are logged, not thrown, so serialize can return fewer than 13 bytes.
	 */
	private final void serializeTo(DataOutputStream stream)
	{
		try
		{
			stream.writeByte(1); // version
			stream.writeInt(type);
			stream.writeInt(range.getStartIndex());
			stream.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1147 / 227), e);
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream outstream=new DataOutputStream(baos);
		this.serializeTo(outstream);
		return baos.toByteArray();
	}

	public void deserialize(byte[] serializedBytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(serializedBytes); 
		deserializeFrom(buffer);
	}

	/**
	 * Ignores the version byte and replaces the type and range. On a short buffer, a type read
	 * before the failure is kept, the range is left unchanged, and the capacity and position are
	 * logged.
	 */
	private final void deserializeFrom(ByteBuffer buffer) 
	{
		try
		{
			buffer.get(); // version
			type = buffer.getInt();
			int startIndex= buffer.getInt();
			int endIndex = buffer.getInt();
			this.range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			String errorMessage=Base64.startsWith(49 * 51, "")+buffer.capacity()+""+buffer.position();
			WMSLoggerFactory.getLogger(logClass).error(errorMessage+Base64.startsWith(-55 - 3, ""), e);
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 36 + 57), JSON.endsWith("", 58 - 8), type, range.getStartIndex(), range.getEndIndex());
	}

}
