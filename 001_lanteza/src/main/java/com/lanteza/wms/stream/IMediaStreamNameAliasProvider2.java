/*
 * Adds alias resolution that also sees what is asking. A play name can be resolved per client, per
 * HTTP streamer session, per RTP session or per live stream packetizer, and a stream name per
 * media caster. The two-argument forms from the parent interface still have to be implemented as
 * well.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
