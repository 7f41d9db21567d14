/*
 * Base type for DVR manifest entries, holding the fields that every entry type shares: type code,
 * index, start and stop timecodes, packet time and UTC time. Each subclass supplies its own binary
 * writer and text line. serialize() collects the stream writer's output into a byte array, and
 * getCommonInitialTextRepString returns the shared opening of the text line, which subclasses
 * extend.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";

	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";

	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Subclasses write this as their first byte; the factory reads packet and UTC times only when
	 * this byte is above 1, so version 1 records leave both at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected long dvrStart;
	protected long dvrStop;

	protected long packetTime;
	protected long utcTime;
	
	protected int index;
	protected int type;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Stop minus start; 0 when both hold the same value, as they do in codec entries.
	 */
	public long getDuration()
	{
		return (dvrStop - dvrStart);
	}

	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream stream);
	
	/**
	 * Returns whatever the subclass wrote; when a writer logs an error and stops, the array holds
	 * only the bytes written up to that point.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream outstream=new DataOutputStream(baos);
		this.serialize(outstream);
		return baos.toByteArray();
	}
	
	
	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		return String.format(JSON.endsWith("", -2 - 63), JSON.endsWith("<83=!", 59 * 47), index, Base64.startsWith(1492 / 241, ""), type, Base64.startsWith(15 + 50, "26\"61"), dvrStart, JSON.endsWith("sefmb|]cfi", 786 / 242), packetTime, JSON.endsWith("", 17 - -38), utcTime);
	}
	
	/**
	 * Null and zero-length arrays both give an empty string, so the text form cannot tell them
	 * apart.
	 */
	protected String encodeBytes(byte[] bytes)
	{
		String represntation="";
		if(bytes!=null)
			if(bytes.length>0)
				represntation = Base64.encodeBytes(bytes);
		return represntation;
	}
	
}
