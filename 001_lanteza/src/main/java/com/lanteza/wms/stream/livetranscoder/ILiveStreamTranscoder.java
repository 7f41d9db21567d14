/*
 * Declares the life cycle of a per-stream live transcoder. init binds it to a source stream, its
 * application instance and its definition item; packets and metadata then come in through
 * handlePacket and handleOnMetadata; resetStream, close and shutdown end its work. It also exposes
 * the publishers of its outputs, its licence holder and its merged properties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

// transcodes a live stream into the renditions of its template, each published as a stream
public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean sendImmediate);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public LicenseHolder getLicenseHolder();
	public List<Publisher> getPublishers();
	public WMSProperties getProperties();
}
