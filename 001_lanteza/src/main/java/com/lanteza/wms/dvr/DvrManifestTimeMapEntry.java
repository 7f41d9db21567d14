/*
 * Records a time mapping in the manifest as an entry of type 998, linking a TimeMapRecord to the
 * chunk index it applies from, together with DVR, packet and UTC start times. It writes itself to
 * the binary stream with the mapping as a length-prefixed block. In the text manifest it writes
 * the mapping's DVR time, the chunk index and the mapping's name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * A time map entry (type 998): from its start on, DVR time, packet time and UTC time are related by its record.
 */
public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	protected int chunkIndex = 0;
	protected TimeMapRecord timeMapping = null;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapping)
	{
		// dvrStart fills both start arguments of the base entry.
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			stream.writeByte(SERIALIZE_CURRENT_VERSION);
			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			// chunkIndex sits between dvrStart and packetTime in the record, so a reader must
			// follow this exact order.
			stream.writeInt(chunkIndex);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);

			// A null mapping is written as length 0 with no bytes following.
			if (timeMapping == null)
			{
				stream.writeInt(0);
			}
			else
			{
				// The buffer is sized from getSerializeSize and filled from offset 0, so its
				// length is the block length written before it.
				byte[] buffer = new byte[timeMapping.getSerializeSize()];
				timeMapping.serialize(buffer, 0);
				stream.writeInt(buffer.length);
				stream.write(buffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("serialize", e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String sEntry = "";
		// Without a mapping the line holds only the common attributes; a null name is written as
		// an empty string.
		if (timeMapping != null)
			sEntry = String.format(" %s=\"%d\" %s=\"%d\" %s=\"%s\"", MANIFESTFILE_KEY_DVRTIME, timeMapping.getDvrTime(), MANIFESTFILE_KEY_CHUNKINDEX, chunkIndex,
					MANIFESTFILE_KEY_NAME, timeMapping.getName() == null ? "" : timeMapping.getName());
		return getCommonInitialTextRepString() + sEntry + " />";
	}

	@Override
	public String toString()
	{
		return "{type:" + type + ", index:" + index + ", chunkIndex:" + chunkIndex + ", dvrStart:" + dvrStart + ", packetTime:" + packetTime + ", utcTime:" + utcTime + ", timeMapping:" + timeMapping + "}";
	}
}
