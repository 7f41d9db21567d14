/*
 * Holds the common state of a push publishing target and fills it from its settings. init stores
 * the source stream, defaults the destination name to the source name, merges the profile and map
 * entry settings, and hands the result to load. load matches each trimmed, lower-cased key to a
 * public one-argument setter named "set" plus the key, and converts the trimmed value for String,
 * int, long or boolean parameters. Subclasses supply resetConnection. createPushPublishSession
 * wraps the target in a Session whose type and context string come from it.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Common state of a push publishing target: the source stream, the destination host, port and stream name,
 * and the settings of its profile and stream map entry. Settings that no subclass takes out of the map in its
 * load() go to the bean setter of the same name (case-insensitive, "set" + name).
 */
public abstract class PushPublishBase implements IPushPublish
{
	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	/**
	 * Stays -1 until a "port" setting or setPort sets it, and the context string then shows -1.
	 */
	protected int port = -1;
	protected InetAddress inetAddr = null;
	protected boolean pushPublishStreamDebug = false;
	protected int pushPublishType = 0;
	protected int reconnectWaitTime = 0;
	protected long originalTimecodeThreshold = 0;
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();

	/** the session that the module keeps for a push publishing target */
	public static class Session implements IPushPublishSession
	{
		private IPushPublish pushPublishImpl = null;
		private IMediaStream stream = null;
		private String profile = null;

		public IPushPublish getPushPublishImpl()
		{
			return pushPublishImpl;
		}

		public void setPushPublishImpl(IPushPublish pushPublishImpl)
		{
			this.pushPublishImpl = pushPublishImpl;
		}

		public IMediaStream getStream()
		{
			return stream;
		}

		public void setStream(IMediaStream stream)
		{
			this.stream = stream;
		}

		public void setProfile(String profile)
		{
			this.profile = profile;
		}

		public int getType()
		{
			// Returns 0 while no implementation is set; createPushPublishSession sets one right
			// away.
			return pushPublishImpl == null ? 0 : pushPublishImpl.getPushPublishType();
		}

		public String getContextStr()
		{
			// Other IPushPublish implementations yield null here, e.g. "{profile:p1 null}".
			String implStr = (pushPublishImpl instanceof PushPublishBase) ? ((PushPublishBase)pushPublishImpl).getContextStr() : null;
			return "{profile:" + profile + " " + implStr + "}";
		}
	}

	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> profileData, HashMap<String, String> allData, boolean debugLogging)
	{
		this.appInstance = appInstance;
		this.srcStreamName = streamName;
		this.srcStream = stream;
		this.pushPublishStreamDebug = debugLogging;
		// A destination name set before init is kept; otherwise a source "cam1" is pushed as
		// "cam1".
		if (getDstStreamName() == null)
			setDstStreamName(streamName);

		// the settings of the stream map entry override the ones of its profile
		HashMap<String, String> map = new HashMap<String, String>();
		if (profileData != null)
			map.putAll(profileData);
		if (allData != null)
			map.putAll(allData);
		// This is how keys such as "hostname" or "port" reach setHostname and setPort.
		load(map);
	}

	public void load(HashMap<String, String> map)
	{
		// Built from public methods, including inherited ones, so setDstStreamName is found under
		// "dststreamname".
		Map<String, Method> setters = new HashMap<String, Method>();
		for (Method method : getClass().getMethods())
		{
			String name = method.getName();
			// A bare "set" is excluded. Overloads that share a name keep only one entry, whichever
			// getMethods lists last.
			if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1)
				setters.put(name.substring(3).toLowerCase(), method);
		}

		for (Map.Entry<String, String> entry : map.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			// Null keys or values, and keys with no matching setter, are skipped without a log
			// line.
			if (key == null || value == null)
				continue;
			Method setter = setters.get(key.trim().toLowerCase());
			if (setter == null)
				continue;
			try
			{
				Class<?> type = setter.getParameterTypes()[0];
				value = value.trim();
				// Setters of other parameter types are matched but never called.
				// Boolean.parseBoolean gives false for anything but "true" in any case, so a value
				// of "yes" turns a flag off.
				if (type == String.class)
					setter.invoke(this, value);
				else if (type == int.class)
					setter.invoke(this, Integer.parseInt(value));
				else if (type == long.class)
					setter.invoke(this, Long.parseLong(value));
				else if (type == boolean.class)
					setter.invoke(this, Boolean.parseBoolean(value));
			}
			catch (Exception e)
			{
				// For example, port=abc throws NumberFormatException; it is logged and the
				// remaining settings still load.
				WMSLoggerFactory.getLogger(PushPublishBase.class).warn("PushPublishBase.load[" + getContextStr() + "]: " + key + "=" + value + ": " + e.toString());
			}
		}
	}

	public abstract void resetConnection();

	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new Session();
		// The session points back to this target, so its type and context string follow this
		// target's current state.
		session.setPushPublishImpl(this);
		return session;
	}

	public String getContextStr()
	{
		// With app context "ctx", source "cam1", host "h", port 1935 and destination "cam1", this
		// gives "ctx/cam1>h:1935/cam1". A null appInstance leaves the prefix empty.
		return (appInstance == null ? "" : appInstance.getContextStr()) + "/" + srcStreamName + ">" + hostname + ":" + port + "/" + getDstStreamName();
	}

	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	/**
	 * Reachable from the settings under the key "debugLog" through load.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	public int getPushPublishType()
	{
		// Stays 0 unless a subclass assigns pushPublishType.
		return pushPublishType;
	}
}
