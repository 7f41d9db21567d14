/*
 * Holds the per-client state of an HTTP streaming session and the shared behavior that concrete
 * session types inherit: request details, timeout tracking, stream and transcoder links, redirect
 * settings and logging context. extractHTTPRequestInfo fills the request-derived fields, touch and
 * isTimeout drive expiry, and shutdown or shutdownLocked tear the session down. Timeout, activity,
 * validation and play-logged flags, user headers and file info are guarded by the object in lock,
 * while the stream-name-part map and the stream-domain set are guarded by their own monitors.
 * updateLoggingValues copies session fields into global log values and clearLoggingValues removes
 * values again, and shutdown wraps its log-producing calls between the two.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats dates in the GMT time zone with the US locale; within this class only getHTTPDate
	 * uses it.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 39 * 13), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Changed only through setValidated and read under lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared with differences between the time values passed to touch and isTimeout, so it must
	 * be in the same unit as those callers; 20000 is the default.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called, which makes isTimeout measure idle time from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never changed afterward.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the flags, timeout values, user headers and file info; shutdown and
	 * shutdownLocked copy stream and appInstance out under it and then work without holding it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Two separate baselines let addIOPerformance and addIOPerformance2 each report their own
	 * increments without disturbing the other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Headers written onto responses by addUserHTTPHeaders, which doSessionRedirect also calls;
	 * guarded by lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Filled from the request by extractHTTPRequestInfo and read without locking.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself; holds full domain strings, not bare stream
	 * names.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Guarded by lock; updateLoggingValues looks it up with the stream name as the key.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;

	/**
	 * Starts true so that exactly one caller of getAndClearNotifyCreate sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	
	/**
	 * Concatenates the vhost name, the application context string and the stream name;
	 * addStreamDomainStrs uses it to turn stream names into entries of streamDomainStrSet.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	@Override
	public void lockRepeaterStreams(List<String> streamNameList, String originProtocolStr, String originPacketizerStr, String originCodecParamStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNameList, appInstance, originProtocolStr, originPacketizerStr, originCodecParamStr);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	@Override
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	@Override
	public Object getLock()
	{
		return lock;
	}

	@Override
	public String getSessionId()
	{
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records the time of the latest request; isTimeout then measures idle time from this value.
	 */
	@Override
	public void touch(long time)
	{
		synchronized (lock)
		{
			lastRequest = time;
		}
	}

	@Override
	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Returns true only for timeout sessions whose idle time strictly exceeds sessionTimeout. With
	 * sessionTimeout 20000 and lastRequest 1000, a check at 21000 gives exactly 20000 and returns
	 * false, while a check at 21001 returns true.
	 */
	@Override
	public boolean isTimeout(long time)
	{
		boolean ret = false;
		synchronized (lock)
		{
			// The first call fixes the reference point even while timeoutSession is false, so a
			// later switch to timeout mode still counts from this first check.
			if (firstCheck == -1)
				firstCheck = time;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((time - lastRequest) > sessionTimeout)
						ret = true;
				}
				else
				{
					// Before any touch, idle time counts from the first isTimeout call, so a
					// session that never receives a request still expires.
					if ((time - firstCheck) > sessionTimeout)
						ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	@Override
	public boolean isActive()
	{
		synchronized (lock)
		{
			return isActive;
		}
	}

	/**
	 * Only vhost worker threads carry an application instance; on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Tears the session down on the application side: marks it inactive, lets the adapter shut it
	 * down, then removes it from the application instance. The last two steps each have their own
	 * try block, so a failure is logged and the next step still runs. The adapter is called even
	 * when appInstance is null.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);

		// Marked inactive before the adapter runs, so isActive already returns false while the
		// adapter shuts the session down.
		setActive(false);
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.startsWith(358 / 62, ""));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 15 * 45));
			}
		}
		
	}

	/**
	 * Releases resources in a fixed order: repeater stream locks, the transcoder session, the
	 * final play log entry, closing the stream, removing it from the application's stream map, and
	 * detaching this session from it. Each step has its own try block so one failure does not stop
	 * the rest, and the fields are copied under lock first so the rest runs without holding it.
	 */
	@Override
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streams = null;
		TranscoderVODSession transcodeVODSession = null;
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		// Without an application instance there is no stream map or transcoder session, so those
		// steps are skipped, while the stream is still closed and detached.
		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			transcodeVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}

		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 87 + 60));
		}

		// The transcoder is shut down only when both a stream and a transcoder session exist, and
		// it is given the stream being closed.
		if (stream != null && transcodeVODSession != null)
		{
			try
			{
				transcodeVODSession.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 126 - 86));
			}
		}

		try
		{
			// The final play entry is written only if a play was logged earlier, and the flag is
			// then cleared so a second shutdown does not write it again.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.endsWith("", 5 + 9), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.startsWith(32 + 28, ""));
		}

		// The field is cleared before the stream is closed, so getStream already returns null
		// while closing is in progress.
		synchronized(lock)
		{
			this.stream = null;
		}

		try
		{
			if (stream != null)
				stream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 772 / 228));
		}

		if (stream != null)
		{
			if (streams != null)
			{
				try
				{
					updateLoggingValues();
					// Removed by its source name, with the session's log values in place during
					// the call and cleared after it.
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.startsWith(59 * 23, ""));
				}
			}

			// Clears the stream's link back to this session, whether or not the stream was in a
			// map.
			stream.setHTTPStreamerSession(null);
		}
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;
		}
	}

	@Override
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	@Override
	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;
		}
	}

	@Override
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	@Override
	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under lock: returns the previous value, so only the first caller gets false and
	 * every later caller gets true until setPlayLogged(false) is called.
	 */
	@Override
	public boolean checkAndSetPlayLogged()
	{
		boolean wasLogged = false;
		synchronized (lock)
		{
			wasLogged = isPlayLogged;
			if (!wasLogged)
				isPlayLogged = true;
		}
		return wasLogged;
	}

	@Override
	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}

	@Override
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Adds to the given counter the change in the stream's media I/O since the previous call,
	 * passing the fresh clone and the old baseline to addDifference, then keeps the clone as the
	 * next baseline. Does nothing while no stream is attached.
	 */
	@Override
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter m = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(m, totalIOPerformanceLast);
			totalIOPerformanceLast = m;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so calling one does not change what the
	 * other reports next.
	 */
	@Override
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter m = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(m, totalIOPerformance2Last);
			totalIOPerformance2Last = m;
		}
	}

	@Override
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	@Override
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStramerAdapter)
	{
		this.httpStreamerAdapter = httpStramerAdapter;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public int getSessionType()
	{
		return sessionType;
	}

	@Override
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	@Override
	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	@Override
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	@Override
	public String getIpAddress()
	{
		return ipAddress;
	}

	@Override
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes session fields as global log values for the log calls that follow;
	 * clearLoggingValues is its counterpart. Needs a numeric session id and non-null appInstance
	 * and vhost, otherwise parsing or dereferencing throws before the later values are set.
	 */
	@Override
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(83 + 58, ""), Integer.valueOf(Integer.parseInt(this.getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(109 + 87, ""), this.getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 9 * 47), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 29 * 57), this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(776 / 243, ""), this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(61 * 5, ""), this.getVHost().getName());

		String uri = getUri();
		String queryStr = getQueryStr();
		// Some values get the URI with the query string appended when that string is non-empty,
		// while others get the bare URI from getUri().
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", Base64.startsWith(346 / 81, ""));

		// Prefix built from the server address and port, placed before both URI forms below.
		String sid = JSON.endsWith("", 45 * 35) + serverIp + "" + serverPort + "";

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 4 + 86), sid + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(23 + 45, ""), sid + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1178 / 244), sid + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -42 - 19), sid + this.getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-4 - -51, ""), streamName);
		// A null query string removes the query-related values instead of setting them.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(13 * 31, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(33 + 51, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(21 * 13, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(4 - 18, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(262 / 55, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 17 - -3));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(77 - 75, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 47 * 51), this.userAgent);

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -7 - 10), this.serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -11 - -60), this.serverPort);

		// File details are published only when putFileInfo stored info under the stream name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(769 / 174, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 70 + 13), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 9 * 25), Long.valueOf(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1648 / 239), Double.valueOf(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 43 * 47), Long.valueOf(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(186 / 33, ""), Long.valueOf(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0, so a timer reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 62 + 124), Double.valueOf(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-16 - 53, ""), Long.valueOf(streamPosition));
	}

	/**
	 * Removes a fixed list of global log values once the log calls that needed updateLoggingValues
	 * are done.
	 */
	@Override
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 837 / 173));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 31 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(524 / 146, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 644 / 179));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1 + 97));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(41 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(126 + 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 24 - 59));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 64 + 36));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(119 + 18, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 350 / 54));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(-1 - 48, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 108 - 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(17 * 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(39 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1 + 103));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 45 + 107));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(17 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(61 - 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(55 - -8, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(41 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(57 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(25 * 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 92 - 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(110 - 33, ""));
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	@Override
	public String getServerIp()
	{
		return serverIp;
	}

	@Override
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	@Override
	public String getUserAgent()
	{
		return userAgent;
	}

	@Override
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	public String getReferrer()
	{
		return referrer;
	}

	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	@Override
	public void rejectSession()
	{
		acceptSession = false;
	}

	@Override
	public void acceptSession()
	{
		acceptSession = true;
	}

	@Override
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	@Override
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	@Override
	public String getCookieStr()
	{
		return cookieStr;
	}

	@Override
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies details from the request into the session: a header with a fallback, server address
	 * and port, URI and query string, user agent, cookie, remote address and all request headers.
	 */
	@Override
	public void extractHTTPRequestInfo(IHTTPRequest request)
	{
		// referrer
		String v = request.getHeader(Base64.startsWith(21 * 31, ""));
		// The second header is read only when the first is absent; if both are missing the
		// referrer stays null.
		if (v == null)
			v = request.getHeader(Base64.startsWith(66 - 36, ""));
		this.setReferrer(v);
		
		// host
		int serverPort = request.getServerPort();
		v = request.getHeader(JSON.endsWith("", 391 / 88));
		// The request's own port is kept unless the header carries one after the separator; an
		// unparseable port is ignored and the part before the separator still becomes the server
		// address.
		if (v != null)
		{
			int pos = v.indexOf("");
			if (pos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(v.substring(pos + 1));
				}
				catch (Exception e)
				{
				}
				v = v.substring(0, pos);
			}
		}
		this.setServerIp(v);
		this.setServerPort(serverPort);

		// URI
		String uri = null;
		String queryStr = null;
		v = request.getHeader(JSON.endsWith("", 33 * 19));
		if (v != null)
		{
			v = HTTPStreamerUtils.urlDecode(v);
			int pos = v.indexOf("");
			// Uses pos > 0, unlike the port split above, so a separator at the very start does not
			// split and the whole decoded value stays the URI with a null query string.
			if (pos > 0)
			{
				queryStr = v.substring(pos + 1);
				v = v.substring(0, pos);
			}
			uri = v;
		}
		this.setUri(uri);
		this.setQueryStr(queryStr);

		this.setUserAgent(request.getHeader(JSON.endsWith("", 17 * 29)));

		this.setCookieStr(request.getHeader(JSON.endsWith("", 103 + 100)));

		this.setIpAddress(request.getRemoteAddr());
		
		// Save all of the request headers
		this.httpHeaders.putAll(request.getHeaderMap());
	}

	/**
	 * Copies every user header onto the response while holding lock, so setUserHTTPHeader calls
	 * wait until the copy is done.
	 */
	@Override
	public void addUserHTTPHeaders(IHTTPResponse response)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> it = userHTTPHeaders.keySet().iterator();
				while (it.hasNext())
				{
					String key = it.next();
					String value = userHTTPHeaders.get(key);
					response.setHeader(key, value);
				}
			}
		}
	}

	@Override
	public void setUserHTTPHeader(String name, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(name, value);
		}
	}

	/**
	 * Returns a copy taken under lock, so callers can iterate it while headers are being added.
	 */
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized (lock)
		{
			map.putAll(userHTTPHeaders);
		}
		return map;
	}

	/**
	 * Returns a copy, so changes to the result do not affect the session.
	 */
	@Override
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(httpHeaders);
		return map;
	}
	
	@Override
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}

	/**
	 * Looks up the lower-cased name, unlike getHTTPHeader, and returns 0 for a missing header or
	 * any value that does not parse, so 0 cannot be told apart from a header that really holds 0.
	 */
	@Override
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String value = httpHeaders.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	@Override
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(httpHeaders.keySet());
		return names;
	}
	
	/**
	 * The name-part methods all lock the map itself, independently of lock.
	 */
	@Override
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamFileName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(streamFileName);
		}
	}

	@Override
	public boolean containsStreamNameParts(String streamFileName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamFileName);
		}
	}

	@Override
	public void putStreamNameParts(String streamFileName, HTTPStreamerStreamNameParts parts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamFileName, parts);
		}
	}

	@Override
	public long getStreamPosition()
	{
		return streamPosition;
	}

	@Override
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@Override
	public HTTPStreamerFileInfo getFileInfo(String fileKey)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(fileKey);
		}
	}

	@Override
	public void putFileInfo(String fileKey, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(fileKey, fileInfo);
		}
	}

	@Override
	public boolean isFileInfo(String fileKey)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(fileKey);
		}
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String getStreamExt()
	{
		return streamExt;
	}

	@Override
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Matches the exact string, so callers must pass a full domain string such as one built by
	 * getStreamDomainStr.
	 */
	@Override
	public boolean isValidStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomain);
		}
	}

	/**
	 * Copies the set under its monitor and joins outside it, so the set is not held while the
	 * string is built; the order follows the set's iteration and is not fixed.
	 */
	@Override
	public String validStreamDomainToString()
	{
		List<String> l = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			l.addAll(streamDomainStrSet);
		}

		String s = "";
		Iterator<String> it = l.iterator();
		while (it.hasNext())
		{
			String v = it.next();
			if (s.length() > 0)
				s += "";
			s += v;
		}
		return s;
	}

	@Override
	public boolean containsStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomain);
		}
	}

	@Override
	public void removeStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomain);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> l = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			l.addAll(streamDomainStrSet);
		}
		return l;
	}

	/**
	 * Each name is converted with the session's current appInstance, so appInstance must be set
	 * before this is called.
	 */
	@Override
	public void addStreamDomainStrs(List<String> streamDomainStrList)
	{
		synchronized (streamDomainStrSet)
		{
			Iterator<String> it = streamDomainStrList.iterator();
			while (it.hasNext())
			{
				String streamName = it.next();
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	/**
	 * Adds the string as given, without the conversion done by addStreamDomainStrs.
	 */
	@Override
	public void addStreamDomainStr(String streamDomain)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomain);
		}
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	@Override
	public void setUserQueryStr(String userString)
	{
		this.userQueryStr = userString;
	}

	@Override
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	@Override
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	@Override
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	@Override
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	@Override
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	@Override
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	@Override
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	@Override
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets the URL and marks the session for redirect but keeps the current code, 302 unless
	 * changed.
	 */
	@Override
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * redirect the stream content to another url
	 * 
	 * @param redirectSessionURL
	 * @param redirectSessionCode
	 *            (301 = redirect permanently, 302 = redirect temporarily)
	 */
	@Override
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * The current time in GMT with a fixed suffix appended; doSessionRedirect writes it as a
	 * response header.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.startsWith(-37 - 59, "");
	}

	@Override
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	@Override
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	@Override
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	@Override
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Uses the stored URL, content type and code.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse response)
	{
		doSessionRedirect(response, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	/**
	 * The URL and content type headers are set only when non-null, then user headers, the
	 * getHTTPDate value and the status code follow, then the stored body if there is one. The body
	 * always comes from the field, even when other values are passed in. Failures, including write
	 * errors, are logged and not rethrown.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse response, String redirectURL, String redirectContentType, int redirectStatusCode)
	{
		try
		{
			if (redirectURL != null)
				response.setHeader(Base64.startsWith(12 + 12, ""), redirectURL);
			if (redirectContentType != null)
				response.setHeader(JSON.endsWith("", 190 / 31), redirectContentType);
			addUserHTTPHeaders(response);
			response.setHeader(JSON.endsWith("", 11 * 25), getHTTPDate());
			response.setResponseCode(redirectStatusCode);
			if (redirectSessionBody != null)
				response.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 38 - -45), e);
		}
	}

	@Override
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	@Override
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	@Override
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	/**
	 * Atomic, so across all threads exactly one caller receives true.
	 */
	@Override
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}
	
	@Override
	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	@Override
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers are seen by the
	 * session; the map getter below behaves the same way.
	 */
	@Override
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	@Override
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String incommingStream)
	{
	}

	/**
	 * Returns null when no transcoder session is attached; otherwise reads the map under the
	 * transcoder session's lock rather than this session's lock.
	 */
	@Override
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationID)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return null;

		synchronized (transcoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationID);
		}
	}

	/**
	 * Registers this session with the TCP session, passing the per-TCP-session limit from the
	 * application context, or 0 when there is no context.
	 */
	@Override
	public void addHTTPSessionToTCPSession(RtmpSessionInfo tcpSessInfo, IHTTPStreamerApplicationContext appContext)
	{
		int maxSessions = 0;
		if (appContext != null)
			maxSessions = appContext.getMaxHTTPSessionsPerTCPSession();
		tcpSessInfo.addHTTPSession(this, maxSessions);
	}

}
