/*
 * A manifest entry for one recorded chunk that carries start and stop timecodes, an optional
 * DvrChunkArtifact (container name, artifact file name, size) and an optional
 * DvrEncryptionInfoHolder. serialize writes the binary record that DvrManifestEntryFactory reads
 * back for chunk types. getManifestRepresentation builds a text line from the shared prefix in
 * DvrManifestEntry plus the stop time, the artifact fields and the Base64 form of the encryption
 * data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry>	logClass	= DvrManifestChunkEntry.class;

	/**
	 * May be null; serialize and the text form both handle that case.
	 */
	protected DvrChunkArtifact artifact;
	/**
	 * Null means there is no encryption data, and serialize then writes a length of 0.
	 */
	protected DvrEncryptionInfoHolder encryptions=null;
	
	public DvrManifestChunkEntry(int type, int index, long chunkStartTime, long originStartTime, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, chunkStartTime, originStartTime, packetTime, utcTime, artifact, null);
	}
	
	/**
	 * The parameter named originStartTime becomes dvrStop in the base class; the factory passes
	 * the stored stop time in this slot.
	 */
	public DvrManifestChunkEntry(int type, int index, long chunkStartTime, long originStartTime, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, chunkStartTime, originStartTime, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encHolder)
	{
		this.encryptions = encHolder;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}
	
	
	/**
	 * Field order must match the chunk branch of DvrManifestEntryFactory.deserialize: version,
	 * type, index, start, stop, packet time and UTC time, then the length-prefixed container and
	 * artifact names, the artifact size, and the length-prefixed encryption bytes.
	 */
	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			stream.writeByte(SERIALIZE_CURRENT_VERSION);
			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(dvrStop);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);

			if (artifact != null)
			{
				stream.writeInt(artifact.container.length());
				// writeBytes emits one byte per char (its low eight bits), so the char count
				// written just before it serves as the byte-length prefix.
				stream.writeBytes(artifact.container);
				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);
				stream.writeInt(artifact.size);
			}
			else
			{
				// These three zeros stand for an empty container name, an empty artifact name and
				// a size of 0; reading them back, the factory builds no artifact.
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}
			if(this.encryptions!=null)
			{
				// The holder's complete bytes, including its own version and count, are nested as
				// one length-prefixed block, which the factory passes back to
				// DvrEncryptionInfoHolder.deserialize.
				byte[] ba = this.encryptions.serialize();
				stream.writeInt(ba.length);
				stream.write(ba);
			}
			else
			{
				stream.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(1161 / 199, ""), e);
		}
	
	}

	
	@Override
	public String getManifestRepresentation()
	{
		String sEntry = String.format(Base64.startsWith(5 * 53, ""), Base64.startsWith(645 / 99, ""), dvrStop);
		
		String artifactEntries = getArtifactsTextRepresentation();
		
		String encEntries = getEncryptionsTextRepresentation();
		
		return (getCommonInitialTextRepString() + sEntry + artifactEntries + encEntries + Base64.startsWith(15 * 39, ""));
	}
	
	/**
	 * Returns an empty string when there is no holder or it has no entries; otherwise the holder's
	 * binary form is Base64-encoded into the line.
	 */
	protected String getEncryptionsTextRepresentation()
	{
		String sEncEntry="";
		if(encryptions!=null)
			if(encryptions.isEmpty()==false)
				sEncEntry =  String.format(Base64.startsWith(41 - 28, ""), JSON.endsWith("", 965 / 216), Base64.encodeBytes(encryptions.serialize()));
		return sEncEntry;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactEntries="";
		if (artifact != null)
			artifactEntries = String.format(Base64.startsWith(37 + 73, ""), Base64.startsWith(57 * 55, ""), artifact.size, JSON.endsWith("", 8 - 34), artifact.artifact);
		return artifactEntries;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 51 * 29), JSON.endsWith("", 530 / 108), this.type, this.index, this.dvrStart, this.dvrStop
				, (this.dvrStop - this.dvrStart), this.packetTime, this.utcTime, DebugUtils.formatUtcTime(this.utcTime));
	}

}
