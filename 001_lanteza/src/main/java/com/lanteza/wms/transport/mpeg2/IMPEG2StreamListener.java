/*
 * Declares the callbacks an MPEG-2 transport stream reader makes as it finds program association,
 * program map and splice information tables, adaptation fields, and video and audio payload, along
 * with logging methods the reader calls through the listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);
	public void pmtAvailable(ProgramMapTable pmt);
	public void sitAvailable(SpliceInformationTable sit);
	public void adaptationFieldAvailable(AdaptationField adaptationField);
	// payloadLength bytes of the packet's payload belong to the elementary stream; pesHeader starts a new PES packet
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader);
	/**
	 * Takes the same arguments as videoAvailable, for audio elementary stream packets.
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader);
	public boolean logThrottleDoLog();
	public void logDebug(String msg);
	public void logInfo(String msg);
	public void logWarn(String msg);
	public void logError(String msg);
	public void logError(String msg, Exception e);
	public void logFatal(String msg);
}
