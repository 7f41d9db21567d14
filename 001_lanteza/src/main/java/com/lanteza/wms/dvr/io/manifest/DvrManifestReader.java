/*
 * Rebuilds an in-memory DVR manifest from stored files. loadManifestFromFileSystem first reads the
 * primary manifest, then fetches each container's entries with DvrManifestContainerParser. It
 * converts each DvrEntryHolder into a typed manifest entry by its type code and adds each
 * container's entries in one batch. Afterwards it may purge entries against the stored begin time.
 * getManifest and getMainManifestInfo return the results of the latest load, and
 * setVerifyArtifactExistenceOnLoad only affects loads made after it is called.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> selfClass = DvrManifestReader.class;
	
	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts as an empty manifest, so getManifest does not return null even before a load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifestHolder = null;
	/**
	 * When true, metadata and chunk entries whose artifact file is missing are dropped. Time-map
	 * and codec entries are built without any check.
	 */
	private boolean verifyArtifactExistence = true;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestHolder;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
	{
		this.verifyArtifactExistence = verifyArtifactExistenceOnLoad;
	}

	/**
	 * Each call first replaces the manifest and the main holder, so a missing primary manifest
	 * leaves an empty manifest and returns false. An exception partway through keeps the
	 * containers already added and also returns false.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean retVal = false;
		manifest = new DvrInternalManifest();
		mainManifestHolder = null;
		
		try
		{
			DvrPrimaryManifestParser manifestReader = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifestHolder = manifestReader.retrieveManifest();
			
			if (mainManifestHolder == null)
				return false;

			DvrManifestContainerParser containerManifestReader = new DvrManifestContainerParser(appInstance, fileSystem);
			
			// load all the container manifest files
			String containers[] = fileSystem.listContainers();
			int e;
			if (containers != null && containers.length > 0)
				for (int s=0; s<containers.length; s++)
				{
					String stream = containers[s];
					DvrManifestChunkEntry chunkEntry = null;
					DvrManifestEntry manifestEntry = null;
					MediaCodecInfoAudio audioCodec = null;
					MediaCodecInfoVideo videoCodec = null;
					
					List<DvrEntryHolder> entries = containerManifestReader.retrieveContainerManifest(stream);
					
					// A container whose manifest cannot be read is skipped, and the remaining
					// containers are still loaded.
					if (entries == null)
					{
						continue;
					}
		
					
					List<DvrManifestEntry> actualEntries = new ArrayList<DvrManifestEntry>();  
					
					for (e = 0; e<entries.size(); e++)
					{
						DvrEntryHolder entry = entries.get(e);

						manifestEntry = null;
						audioCodec = null;
						videoCodec = null;
						TimeMapRecord tmr = null;
						
						switch (entry.type)
						{
							// on_metadata
							case 0:
							{
								// With verification off, the entry is built without asking the
								// file system whether the artifact exists.
								if (!verifyArtifactExistence || doesArtifactExist(stream, entry.path))
								{
									DvrChunkArtifact onMetaArtifact = new DvrChunkArtifact(stream, entry.path, entry.size);
									// The metadata attribute carries Base64 text, which becomes
									// the entry's raw metadata bytes.
									byte[] metabytes = Base64.decode(entry.metadata);
									manifestEntry = new DvrManifestOnMetadataEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, onMetaArtifact, metabytes);
								}
							}
							break;

							case 8:		// audio
							case 9:		// video
							case 18:	// data
							{
								if (verifyArtifactExistence && !doesArtifactExist(stream, entry.path))
									break;
								
								DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(stream, entry.path, entry.size);
								// chunkEntry keeps the chunk-typed reference so that encryption
								// info can be attached after the entry is created.
								manifestEntry = chunkEntry = new DvrManifestChunkEntry(entry.type, entry.index, entry.start, entry.stop, entry.packetTime, entry.utcTime, chunkArtifact);
								
								if (entry.encBase64 != null)
								{
									DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
									encInfo.deserializeBase64(entry.encBase64);
									chunkEntry.setEncryptions(encInfo);
								}
							}
							break;
								
							// time map
							case 998:
							{
								// The time map pairs dvrTime with packetTime and utcTime under the
								// entry's name; chunkIndex links the record to a chunk.
								tmr = new TimeMapRecord(entry.dvrTime, entry.packetTime, entry.utcTime, entry.name);
								manifestEntry = new DvrManifestTimeMapEntry(entry.index, entry.chunkIndex, entry.start, entry.packetTime, entry.utcTime, tmr);
							}
							break;
							
							// codec
							case 999:
							{
								byte[] decoder = Base64.decode(entry.audioCodec);
								// An empty decoded codec leaves that side null, so a codec entry
								// may carry only audio, only video, or neither.
								if (decoder != null && decoder.length > 0)
								{
									audioCodec = new MediaCodecInfoAudio();
									audioCodec.deserialize(decoder, 0, decoder.length);
								}
								
								decoder = Base64.decode(entry.videoCodec);
								if (decoder != null && decoder.length > 0)
								{
									videoCodec = new MediaCodecInfoVideo();
									videoCodec.deserialize(decoder, 0, decoder.length);
								}
								
								manifestEntry = new DvrManifestCodecEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, audioCodec, videoCodec);
							}
							break;
								
							default:
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.endsWith("", 346/111)+entry);
								// continue skips the add below for unknown types.
								continue;
						}

						if (manifestEntry != null)
							actualEntries.add(manifestEntry);
					}
						
					// Each container's entries are added in one call, in the order they appear in
					// its file.
					manifest.addToManifest(actualEntries);
				}	
			
			long dvrStoreBeginTime = mainManifestHolder.getPropertyLong(Base64.startsWith(118+66, ""), 0);
			// Purging needs both properties to be positive and more than 10000 apart. For example,
			// begin 5000 and end 20000 differ by 15000, so entries are purged relative to 5000.
			// Begin 5000 and end 12000 differ by only 7000, so nothing is purged. Math.abs makes
			// the order of the two values irrelevant.
			if (dvrStoreBeginTime > 0)
			{
				long dvrStoreEndTime = mainManifestHolder.getPropertyLong(JSON.endsWith("", 527/136), 0);
				if (dvrStoreEndTime > 0)
				{
					long timeDiff = Math.abs(dvrStoreEndTime - dvrStoreBeginTime);
					// only purge when the skew exceeds 10000
					if (timeDiff > 10000)
					{
						// clean up any entries that may have gone over
						DvrManifestEntryRangeGroup groupToPurge = manifest.getEntriesToPurge(dvrStoreBeginTime);
						manifest.purgeEntries(groupToPurge);
					}
				}
			}				
			
			retVal = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format( JSON.endsWith("", 478/71), Base64.startsWith(43+11, "")),e);
		}
		
		return retVal;
	}
	
	/**
	 * Returns false when no file system is set; otherwise it asks the file system whether the path
	 * exists within the stream.
	 */
	protected boolean doesArtifactExist(String stream, String path)
	{
		boolean retVal = false;
		
		if (fileSystem != null)
		{
			retVal = fileSystem.exists(stream, path);
		}
		
		return retVal;
	}
}
