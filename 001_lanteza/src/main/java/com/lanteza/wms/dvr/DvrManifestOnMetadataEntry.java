/*
 * Records an onMetaData packet in the manifest as an entry of type 0, carrying the packet's data
 * bytes next to the chunk artifact it was stored in. It passes its DVR start for both start
 * arguments of the chunk entry. The binary record and the text manifest line both include the
 * artifact location and the data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * An onMetaData entry (type 0): the data packet's bytes and the chunk artifact it was stored in.
 */
public class DvrManifestOnMetadataEntry extends DvrManifestChunkEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected byte[] data = null;

	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// dvrStart is passed twice, so the entry's two start values always match.
		super(0, index, dvrStart, dvrStart, packetTime, utcTime, artifact);
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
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
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);

			// The artifact is written as the container's length and characters, the artifact's
			// length and characters, then the size; without an artifact, three zero ints stand in
			// their place. writeBytes keeps only the low byte of each character, so each length
			// matches its byte count only for characters below 256.
			if (artifact != null)
			{
				stream.writeInt(artifact.container.length());
				stream.writeBytes(artifact.container);
				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);
				stream.writeInt(artifact.size);
			}
			else
			{
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}

			// The data is written as a length followed by the bytes; null is written as length 0.
			if (data == null)
			{
				stream.writeInt(0);
			}
			else
			{
				stream.writeInt(data.length);
				stream.write(data);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not thrown, which can leave the stream with a partial record.
			WMSLoggerFactory.getLogger(logClass).error("serialize", e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String sEntry = String.format(" %s=\"%s\"", MANIFESTFILE_KEY_METADATA, encodeBytes(data));
		return getCommonInitialTextRepString() + getArtifactsTextRepresentation() + sEntry + " />";
	}

	@Override
	public String toString()
	{
		return "{type:" + type + ", index:" + index + ", dvrStart:" + dvrStart + ", packetTime:" + packetTime + ", utcTime:" + utcTime + ", artifact:" + artifact
				+ ", dataSize:" + (data == null ? 0 : data.length) + "}";
	}
}
