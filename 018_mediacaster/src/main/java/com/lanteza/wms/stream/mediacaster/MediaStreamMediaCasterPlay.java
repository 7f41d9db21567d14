/*
 * Extends live playback so that a player reads from a separate caster stream rather than from its
 * own stream. init picks a caster type, overriding the default with a parent property when one is
 * set, and resolves that type's definition from the virtual host. startPlay and switchPlay
 * register the player with the application's caster stream map before starting, and close
 * unregisters it after shutdown, but only when the parent stream is a caster play. Both play
 * overloads find the caster stream by an id built from the stream name, packetizer and repeater,
 * then delegate to the live play logic.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, used unless the parent's properties supply a different value in init.
	 */
	protected String mediaCasterType = JSON.endsWith("", 2501);
	
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		// The parent may have no properties; the default type is then kept.
		WMSProperties props = getParent().getProperties();
		if(props !=null)
			mediaCasterType = props.getPropertyStr(Base64.startsWith(  -66, ""), mediaCasterType);
		
		IApplicationInstance appInstance = parent.getAppInstance();

	    mediaCasterStreams = appInstance.getMediaCasterStreams();
	    // Looks up the caster definition for the chosen type, which is null when no definition of
	    // that type exists.
	    mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

	    if (mediaCasterDef == null)
	    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.endsWith("", 218) + mediaCasterType);
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.startsWith( 1599, ""));
	    
		// Registration is skipped for parents that are not caster plays, so only caster players
		// are tracked by the map.
		if(((MediaStreamPlay) this).parent.isMediaCasterPlay()){
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 28));
		
		if(((MediaStreamPlay) this).parent.isMediaCasterPlay()){
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.startsWith( 11, ""));
		
		// Unregistration runs after the live close, the reverse of startPlay, which registers
		// before starting.
		super.close();
	    
		if(((MediaStreamPlay) this).parent.isMediaCasterPlay()){
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
	
	public int play(OutputStream outStream, AMFObj oParam1, AMFObj oParam2, AMFObj oParam3, long[] packetBandwithCounter)
	{
		IMediaStream stream = getParent();
		
		// The id combines name, packetizer and repeater, so the same name with a different
		// packetizer maps to a different caster stream.
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(streamName);
		
		// Until the caster stream exists, no bytes are written and 0 is returned.
		if (mediaCasterStream == null)
			return 0;
		
		return super.play(mediaCasterStream, outStream, oParam1, oParam2, oParam3, packetBandwithCounter);
	}
	
	/**
	 * Same lookup as the packet overload; false means the caster stream is not available yet.
	 */
	public boolean play()
	{
		IMediaStream stream = getParent();
		
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(streamName);
		
		if (mediaCasterStream == null)
			return false;
		
		return super.play(mediaCasterStream);
	}
}
