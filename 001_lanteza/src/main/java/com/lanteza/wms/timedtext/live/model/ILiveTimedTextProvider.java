/*
 * A provider that gathers captions from a live stream's ingested AV and data packets and purges
 * them up to a timecode.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface ILiveTimedTextProvider
{
	public void init(String providerName, LiveTimedTextProviderItem providerItem, TimedTextLiveContext liveContext);
	public void onIngestAVPacket(AMFPacket amfPacket);
	public void onIngestDataPacket(AMFPacket amfPacket);
	public void purgeCaptions(long timecode);
	public boolean supportsInterface(Class<?> interfaceClass);
	public List<String> getExpectedLanguages();
}
