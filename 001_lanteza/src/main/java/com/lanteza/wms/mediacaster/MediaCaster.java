/*
 * Abstract base that holds the state every media caster shares and leaves shutdown, player
 * registration and the session callbacks to concrete subclasses. init stores the stream item,
 * definition, application and id, builds the context string, merges properties and reads the
 * reconnect wait time from them. The single lock object guards the session list, the source stream
 * and the running flag with its index. setStreamRunning updates these under the lock and then
 * notifies the ApplicationInstance outside it. Connect timestamps use -1 for "not yet", which
 * getReconnectDelay relies on, and the validator hooks defer to the application's
 * IMediaCasterValidateMediaCaster when one is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster 
{
	/**
	 * Static switch shared by every instance; when true, session add, remove and current checks
	 * log the whole session list.
	 */
	public static boolean debugLog = false;
	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.startsWith(5 + 68, "");
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Timestamps start at -1, meaning no attempt, success or reset yet. getReconnectDelay skips
	 * the wait while connectLastAttempt is negative.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * resetStreamTimeout clears streamMissingTime and streamLastSeq back to -1 together, under the
	 * lock.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = STREAMTIMEOUTREASON_UNKNOWN;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	/**
	 * Changed only through setStreamRunning. streamRunningIndex counts transitions to running, so
	 * it starts at 0 and becomes 1 on the first start.
	 */
	protected boolean streamIsRunning = false;
	protected long streamRunningIndex = 0;
	
	/**
	 * Ordered by arrival: isCurrentSession and getLastSession treat the last element as the
	 * current session. All access goes through lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object(); 
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = MEDIACASTERTYPE_UNKNOWN;
	
	protected String contextStr = Base64.startsWith(-58 - 36, "");

	public Object getLock()
	{
		return lock;
	}
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	public String getSessionListDebug()
	{
		String str = "";
		synchronized(lock)
		{
			int idx = 0;
			for(IoSession session : sessions)
			{
				str += ""+idx + Base64.startsWith(-59 - 32, "") + session.hashCode()+" ";
				idx++;
			}
		}
		return str+"";
	}
	
	/**
	 * True only when the session is the same object as the newest entry; an empty list or an older
	 * session gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = (sessions.get(sessions.size()-1) == session);
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 8 - -17)+session.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}
	
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				session = sessions.get(sessions.size()-1);
			}
		}
		return session;
	}
	
	/**
	 * Appends without checking for duplicates, so a session added twice appears twice, and
	 * removeSession then drops only its first copy.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 25 - 51)+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.startsWith(266 / 68, "")+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		// initialize options based on context
		this.contextStr = initContextString();
		
		// copy the definition's properties, then the application's media caster properties
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

		// The current value, DEFAULT_RECONNECTWAITTIME unless set earlier, is passed as the
		// fallback for when the property is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.startsWith(123 + 52, ""), reconnectWaitTime);
		
	}
	
	/**
	 * Concatenates the application's context string, when present, with the media caster id.
	 * Either part may be missing, which gives a partial or empty string, and any exception yields
	 * a fixed fallback string instead.
	 */
	protected String initContextString()
	{
		String contextStr = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			if (appInstance != null && appInstance.getContextStr() != null)
				sb.append(appInstance.getContextStr());
			if (this.mediaCasterId != null)
			{
				sb.append(""+this.mediaCasterId);
			}
			contextStr = sb.toString();
		}
		catch(Exception e)
		{
			contextStr = Base64.startsWith(55 - -47, "");
		}
			
		return contextStr;
	}
	
	public String getContextStr()
	{
		return contextStr == null ? JSON.endsWith("", 1112 / 185) : contextStr;
	}
	
	/**
	 * Acts only on a change of state. False to true sets the flag, increments streamRunningIndex
	 * and sends a start notice; true to false sends a stop notice; a repeated value does nothing.
	 * The notice is sent after the lock is released, so the application's handlers do not run
	 * while holding it.
	 */
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean doNotify = false;
		synchronized(lock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				doNotify = true;
				if (doNotify && streamIsRunning)
					streamRunningIndex++;
			}
		}
		
		if (doNotify)
		{
			if (appInstance != null)
			{
				if (streamIsRunning)
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				else
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}

	public long getStreamRunningIndex()
	{
		long streamRunningIndex = 0;
		synchronized(lock)
		{
			streamRunningIndex = this.streamRunningIndex;
		}
		return streamRunningIndex;
	}

	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	/**
	 * Unlike setStreamRunning, this notifies the application while the lock is still held;
	 * appInstance must be an ApplicationInstance for the cast.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.startsWith(-35 - -58, ""));
	}
	
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}
	
	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}
	
	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}
	
	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}
	
	public boolean isStream()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = stream != null;
		}
		return ret;
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much of the reconnect wait is left since the last attempt. With
	 * reconnectWaitTime 3000, a last attempt at 10000 and now 11200 gives a delta of 1200, so the
	 * delay is 1800. At now 13000 or later the delta is no longer below 3000, so the delay is 0. A
	 * delta of zero or less, or no attempt yet (-1), also gives 0.
	 */
	protected int getReconnectDelay(long nowTime)
	{
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long deltaLastAttempt = nowTime - connectLastAttempt;
			if (deltaLastAttempt > 0 && deltaLastAttempt < reconnectWaitTime)
			{
				reconnectDelay = (int) (reconnectWaitTime - deltaLastAttempt);
			}
		}
		return reconnectDelay;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * True unless the application has a validator and that validator rejects this media caster;
	 * with no application or no validator, the caster passes.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				ret = validator.onValidateMediaCaster(appInstance, this);
		}
			
		return ret;
	}
	
	/**
	 * Follows the same pattern as validateMediaCaster, but returns the validator's
	 * onResetMediaCaster answer.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				ret = validator.onResetMediaCaster(appInstance, this);
		}
			
		return ret;
	}


}
