/*
 * Declares the DVR store of one stream: it turns per-track packet groups and onMetaData into
 * stored chunks and manifest entries, serves chunks and entries by time or index, and carries the
 * recording flags, time mapper, purge controller, chunker, file system and manifest.
 * DvrPurgeControllerBase reads the storage window from it in init and later purges through
 * getManifest and purgeEntries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void createManifest();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void start();
	public void reset();
	/**
	 * Each track is passed as a duration and a DvrPacketHolder, which may be a group.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoPackets, int audioDuration, DvrPacketHolder audioPackets, int dataDuration, DvrPacketHolder dataPackets);
	public boolean storeOnMetadata(long packetSourceTime, long packetUtcTime, AMFPacket onMetadata);
	/**
	 * getDvrChunkNearTime accepts a tolerance around the DVR time, where getDvrChunkAtTime takes
	 * none.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime);
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance);
	public DvrChunk getDvrChunkByIndex(int type, int chunkIndex);
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index);
	public DvrManifestEntry getRecordedEntryByTime(int channel, long dvrTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channel, long index, int limit);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long index, int limit);
	public long getClosestStartTime(int channel, long sourceTime);
	public void purgeEntries(DvrManifestEntryRangeGroup toPurge);
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	public String getStreamName();
	public String getContextStr();
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	/**
	 * DvrPurgeControllerBase turns the window into milliseconds once, in init, so a later change
	 * does not reach a controller that is already initialized.
	 */
	public void setDvrStorageWindowSeconds(int dvrWindowSeconds);
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public String getCupertinoMediaName();
	public int getVideoPID();
	public int getAudioPID();
	public int getDataPID();
	public String getSmoothRandomString();
	public String getSanJoseRandomString();
}
