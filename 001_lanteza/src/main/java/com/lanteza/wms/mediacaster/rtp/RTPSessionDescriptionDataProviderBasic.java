/*
 * getSessionDescriptionData resolves the stream name to a URL or a JSON definition. It then either
 * opens an RTSP worker and polls it for the SDP, or reads an SDP file, and always returns a result
 * object whose text is null on failure. The worker and its connected flag are shared with
 * sessionStart, sessionStop and doIdle under this object's lock, and each new lookup or session
 * stop closes the previous worker. doIdle reports a lost RTSP connection once through the session
 * handler.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Session description of an RTP media caster stream: an rtsp:// source is described and set up over RTSP
 * by an RTSP worker; any other source names an SDP file (absolute, or under the stream storage path).
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	private RTPMediaCaster mediaCaster = null;
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	/**
	 * Kept from the latest lookup so that doIdle can report a disconnect.
	 */
	private IRTPSessionDescriptionSessionHandler sessionHandler = null;
	/**
	 * True only while the current worker has delivered SDP; doIdle compares it with the worker's
	 * live state to detect a drop.
	 */
	private boolean workerConnected = false;

	@Override
	public void init(RTPMediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	// called with each RTSP request before it is sent
	public void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
	}

	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int openIndex, IRTPSessionDescriptionSessionHandler sessionHandler, RTPMediaCaster mediaCaster)
	{
		this.sessionHandler = sessionHandler;
		// Any worker from an earlier lookup is closed first, so an older RTSP connection is not
		// left open alongside the new one.
		closeWorker();

		RTPStreamContext streamContext = new RTPStreamContext();
		// Media caster properties are loaded first; settings from a JSON definition are loaded
		// onto the same context afterwards.
		streamContext.loadSettings(mediaCaster.getProperties());
		RTPSessionDescriptionDataProviderBasicRTSPContext rtspContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		// Assumes the concrete ApplicationInstance. An unresolved alias falls back to the stream
		// name itself.
		String url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
		if (url == null)
			url = streamName;
		url = url.trim();
		try
		{
			// A value that starts with { is a JSON definition: its URI becomes the URL, and its
			// settings feed both contexts.
			if (url.startsWith("{"))
			{
				JSON json = new JSON(url);
				url = MediaCasterStreamContext.getURI(json);
				streamContext.loadSettings(json);
				rtspContext.loadSettings(json);
			}

			if (url != null && url.toLowerCase().startsWith("rtsp://"))
			{
				int timeout = mediaCaster.getMediaCasterDef().getConnectionTimeout();
				RTPSessionDescriptionDataProviderBasicRTSPWorker newWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, rtspContext);
				// The worker is published before connecting, so closeWorker from sessionStop or
				// from another lookup can reach it while the connection or the polling is still
				// under way.
				synchronized(this)
				{
					worker = newWorker;
				}
				String sdp = null;
				if (newWorker.doConnect(url, timeout))
				{
					// Polls every 50 ms until the SDP arrives, the worker disconnects or timeout
					// ms pass. This wait starts after doConnect returns, so with a 12000 ms
					// timeout the lookup can take up to 12 s more after connecting.
					long endTime = System.currentTimeMillis() + timeout;
					while ((sdp = newWorker.getSDPData()) == null && newWorker.isConnected() && System.currentTimeMillis() < endTime)
						Thread.sleep(50);
				}
				synchronized(this)
				{
					// Only a worker that delivered SDP counts as connected, so a failed setup
					// never triggers onDisconnect.
					workerConnected = sdp != null;
				}
				// A null sdp gives an invalid result, but the worker stays set until the next
				// lookup or session stop.
				return new RTPSessionDescriptionData(sdp, streamContext, true);
			}

			if (url != null)
			{
				File file = new File(url);
				// A relative name resolves under the stream storage path, so cam.sdp becomes
				// cam.sdp inside that directory. The whole file is then read as UTF-8.
				if (!file.isAbsolute())
					file = new File(appInstance.getStreamStoragePath(), url);
				if (file.isFile())
					return new RTPSessionDescriptionData(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), streamContext, false);
			}
			// Reached for a null URL, or for a path that is not a regular file.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn("RTPSessionDescriptionDataProviderBasic.getSessionDescriptionData: no session description: " + streamName + ": " + url);
		}
		catch(Exception e)
		{
			// Parse failures, read failures and interrupted sleeps end here and also yield an
			// invalid result.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error("RTPSessionDescriptionDataProviderBasic.getSessionDescriptionData: " + streamName, e);
		}
		return new RTPSessionDescriptionData(null, streamContext, false);
	}

	private final void closeWorker()
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker oldWorker = null;
		// The worker is swapped out under the lock but closed outside it, so close does not hold
		// the lock that the other methods take.
		synchronized(this)
		{
			oldWorker = worker;
			worker = null;
			workerConnected = false;
		}
		if (oldWorker != null)
			oldWorker.close();
	}

	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		// Only an RTSP lookup leaves a worker, so for SDP files this does nothing.
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
		synchronized(this)
		{
			worker = this.worker;
		}
		if (worker != null)
			worker.sessionStart(rtpSession);
	}

	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		// Closing on stop also clears workerConnected, so no disconnect is reported afterwards.
		closeWorker();
	}

	@Override
	public boolean doIdle(RTPMediaCaster mediaCaster)
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
		boolean disconnected = false;
		synchronized(this)
		{
			worker = this.worker;
			// The flag is cleared in the same locked step that detects the drop, so onDisconnect
			// fires once per lost connection.
			if (worker != null && workerConnected && !worker.isConnected())
			{
				workerConnected = false;
				disconnected = true;
			}
		}
		// The handler is called outside the lock. In a pass that reports a drop, the worker is not
		// idled.
		if (disconnected && sessionHandler != null)
			sessionHandler.onDisconnect();
		else if (worker != null)
			worker.doIdle();
		// Never holds the stream timeout off.
		return false;
	}
}
