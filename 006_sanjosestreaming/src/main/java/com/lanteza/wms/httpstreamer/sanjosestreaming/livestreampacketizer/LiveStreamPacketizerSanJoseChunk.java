/*
 * Collects the pieces of one output chunk as an ordered list of byte blocks and keeps a running
 * byte total, along with counters and per-chunk settings the packetizer fills in: start timecode,
 * duration, encryption URL and repeater bytes, codec info and a metadata holder. Blocks are
 * appended or inserted at a position, and each one grows size by its length. addRTMPHeader and
 * addRTMPFooter put an 11-byte header before a media payload and a 4-byte length after it.
 * addMDATHeader prepends an 8-byte header whose length field comes from the current size, so it
 * belongs after every payload block has been added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks in output order. size is the sum of the lengths passed to addBlock and insertBlock,
	 * but setBlockList and setSize each replace one value without touching the other.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * -1 until a caller sets it.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePat = true;
	
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	private boolean fillSuccessful = true;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Appends the region bytes[offset, offset+len) as a block and grows size by len.
	 */
	public void addBlock(byte[] bytes, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}
	
	/**
	 * Inserts at a list position under List.add(index, ...) rules, so an index above
	 * getBlockCount() throws; size grows by len just as in addBlock.
	 */
	public void insertBlock(int index, byte[] bytes, int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}
	
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}	
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * dataSize is counted apart from size and changes only through setDataSize and incDataSize,
	 * never through adding blocks.
	 */
	public void incDataSize(int data)
	{
		this.dataSize += data;
	}

	public boolean isWritePAT()
	{
		return writePat;
	}

	public void setWritePAT(boolean writePat)
	{
		this.writePat = writePat;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds an 11-byte header: type byte, dataSize as 3 big-endian bytes, then the low three
	 * timecode bytes with the top byte after them, then three zero bytes. For example, type 9,
	 * dataSize 0x000123 and timecode 0x01020304 give 09 00 01 23 02 03 04 01 00 00 00; dataSize
	 * bits above 24 are dropped.
	 */
	public void addRTMPHeader(int type, int dataSize, long timecode)
	{
		byte[] hdr = new byte[11];
		int pos = 0;
		hdr[pos+0]=(byte)type;
		pos++;
		hdr[pos+0]=(byte) (0xFF & (dataSize >> 16));
		hdr[pos+1]=(byte) (0xFF & (dataSize >> 8));
		hdr[pos+2]=(byte) (0xFF & (dataSize >> 0));
		pos += 3;
		hdr[pos+0]=(byte)(0xFF & (timecode >> 16));
		hdr[pos+1]=(byte)(0xFF & (timecode >> 8));
		hdr[pos+2]=(byte)(0xFF & (timecode >> 0));
		hdr[pos+3]=(byte)(0xFF & (timecode >> 24));
		pos += 4;
		hdr[pos+0] = 0;
		hdr[pos+1] = 0;
		hdr[pos+2] = 0;
		pos += 3;

		addBlock(hdr, 0, hdr.length);
	}

	/**
	 * Writes 11 + dataSize as 4 big-endian bytes, the header plus its payload; dataSize 291 gives
	 * 302, that is 00 00 01 2E.
	 */
	public void addRTMPFooter(int dataSize)
	{
		byte[] ftr = new byte[4];
		int pos = 0;
		int tmpLen = 11 + dataSize;
		ftr[pos+0]=(byte)(0xFF & (tmpLen >> 24));
		ftr[pos+1]=(byte)(0xFF & (tmpLen >> 16));
		ftr[pos+2]=(byte)(0xFF & (tmpLen >> 8));
		ftr[pos+3]=(byte)(0xFF & (tmpLen >> 0));
		
		addBlock(ftr, 0, ftr.length);
	}
	
	/**
	 * Must run after all payload blocks, because the length field is read from size here; the
	 * 8-byte insert then adds to size as well. With size 1000 the field holds 1008, and size
	 * becomes 1008.
	 */
	public void addMDATHeader()
	{
		byte[] mdat_unit = new byte[8]; 

		BufferUtils.intToByteArray(size + 8, mdat_unit, 0, 4);	// Set the mdat size
		
		byte[] magic2b = Base64.startsWith(32 - -27, "").getBytes();
		// Fills bytes 4 to 7 of the header from the first four bytes of a fixed string.
		System.arraycopy(magic2b,0, mdat_unit, 4,4);

		insertBlock(0, mdat_unit, 0, mdat_unit.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
	
}
