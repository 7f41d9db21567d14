/*
 * Holds the settings and running state of one track for the MP4 fragment writers. It covers
 * packets, sequence numbering, sample flags, timing, tfhd values, file and track header data,
 * codec configuration, encryption info and read-ahead timing. Every field is public and mutable,
 * so callers set what they need directly; the constructor only fills createTime.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0L;
	
	public boolean writeUUID = true;

	public long timescaleAdjust = 10000L;
	public long timescale = 90000L;
	public long startTimecode = 0L;
	public long duration = 0L;
	
	public int trunFlags = 0xB00;
    
	public int tfhdFlags = 0x0;
	public long tfhdBaseDataOffset = 0L;
	public int tfhdSampleDescriptionIndex = 0;
	public int tfhdSampleBaseDataOffset = 0;
	public int tfhdDefaultSampleDuration = 0;
	public int tfhdDefaultSampleSize = 0;
	public int tfhdDefaultSampleFlags = 0;		
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public String majorBrand = JSON.endsWith(",5(%", 37 + 64);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[] {Base64.startsWith(30 - 3, "rors"),JSON.endsWith("vnz+", 89 + 62),JSON.endsWith("/->&", 33 * 11)};
	
    public String componentName = JSON.endsWith("G~eiuFbe}xwrrz[q'(,&", 82 + 94);
    public long createTime = 0L;
	
    public int mediaSize = 0;
	
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0L;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0L;
	public long trackTimescale = 90000L;
	public byte[] trackAVCCBytes = null;
	public byte[] trackHVCCBytes = null;
	public byte[] trackAudioCodecConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	
	public CencInfo cencInfo = null;
	
	/**
	 * These start as empty arrays rather than null, so code that reads their length works without
	 * a null check. MP4TextTrackFragmentWriter.getFragmentSize is one such reader: it adds 16
	 * bytes per readAheadDurations entry.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;
	
	public MP4FragmentWriterMedia()
	{
		createTime = new Date().getTime();
		// Converts milliseconds since 1970 to whole seconds, then adds the 2082844800 seconds
		// between 1904 and 1970, the epoch MP4 header times count from; e.g. 1000000000000 ms
		// gives 1000000000 + 2082844800 = 3082844800.
		createTime = (int)(createTime/1000l) + 2082844800l;

	}
}
