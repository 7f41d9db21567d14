package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveCaptionProviderOnCaption;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.timedtext.live.module.ModuleCEA608ToOnTextData;
import com.lanteza.wms.util.IIdleNotify;

/**
 * Base of the live stream packetizers: the stream and packetizer it stands for, its properties, the
 * packets, stream starts and resets handed on to the packetizer, the timeout that removes it once its
 * stream stops sending (checked by the virtual host's idle workers) and the live caption ingest.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamName = null;
	protected String packetizerName = null;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected int id = -1;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected boolean isActive = true;

	protected int streamTimeout = 60000;
	protected int streamStartupTimeout = 60000;
	protected int checkTimeoutInterval = 250;
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected Object timeoutLock = new Object();

	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	protected boolean captionsEnabled = false;
	protected String captionIngestType = null;
	protected boolean captionUseStreamNameGroups = false;
	protected String captionDefaultLanguages = null;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		if (liveStreamPacketizerItem != null)
		{
			isRepeater = liveStreamPacketizerItem.isRepeater();
			properties.putAll(liveStreamPacketizerItem.getProperties());
		}
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		internalHandlePacket(stream, packet);
	}

	public void startStream(IMediaStream stream)
	{
		synchronized(timeoutLock)
		{
			lastStreamStartTime = System.currentTimeMillis();
		}
		internalStartStream(stream);
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	// the stream started anew (a repeater's origin reset it): the packetizers that hold chunks drop them
	public void resetStream()
	{
	}

	public void touch(long timecode)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = System.currentTimeMillis();
		}
	}

	public void onIdle(long curTC)
	{
		if (lastCheckTime == -1 || curTC - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = curTC;
			checkTimeout(curTC);
		}
	}

	// a stream that sent nothing for longer than the timeout (or never began within the startup timeout) loses its packetizer
	protected void checkTimeout(long nowTime)
	{
		boolean isTimeout = false;
		synchronized(timeoutLock)
		{
			if (!isActive)
				return;
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = nowTime;
				else if (nowTime - lastStreamStartTime > streamStartupTimeout)
					isTimeout = true;
			}
			else if (nowTime - lastStreamUpdate > streamTimeout)
				isTimeout = true;
		}
		if (isTimeout)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info("LiveStreamPacketizerBase.checkTimeout[" + getContextStr() + "]: stream timed out");
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	public String getContextStr()
	{
		String contextStr = "";
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "/";
		return contextStr + streamName + "/" + packetizerName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	// the packet handlers hand on audio, video and data packets to the packetizer when these say so
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	// captions arriving with the stream (of the ingest type) are kept by a live caption provider for the packetizer
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		LiveTimedTextProviderItem item = new LiveTimedTextProviderItem(captionIngestType, captionIngestType, LiveCaptionProviderOnCaption.class.getName());
		ILiveTimedTextProvider provider = new LiveCaptionProviderOnCaption();
		provider.init(captionIngestType, item, new TimedTextLiveContext(appInstance, streamName));
		liveTimedTextProvider = provider;
	}

	// whether the application converts CEA-608 captions of its incoming streams (then they arrive as caption data)
	protected boolean isCEA608IngestModuleInstalled()
	{
		for (ModuleItem moduleItem : appInstance.getModuleList().getModuleItems().values())
		{
			if (moduleItem.getInstance() instanceof ModuleCEA608ToOnTextData)
				return true;
		}
		return false;
	}
}
