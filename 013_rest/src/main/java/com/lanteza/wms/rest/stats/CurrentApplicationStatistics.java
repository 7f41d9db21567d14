/*
 * Builds a read-only snapshot of live statistics for one application in a virtual host, served by
 * GET and as XML. The two-argument constructor records the vhost and application keys and then
 * calls initUrl. loadObject re-reads both names from the request variables, finds the vhost
 * through VHostSingleton, and fills eight per-type connection counts, their total, uptime, byte
 * totals and byte rates. If the application is not loaded, every figure is zero instead.
 * saveObject always throws, and getObjectFromREST fetches a remote copy by filling the URL
 * placeholders.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/current" , restVerbs="GET", xmlFilename="Application.xml")
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
	/**
	 * Left out of JSON output; loadObject overwrites it from the request variable.
	 */
	@JsonIgnore
	private String appName;
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;

	/**
	 * The rates are primitive longs, so they read 0 before loading, while the boxed Long fields
	 * stay null until loadObject or a setter assigns them.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;
	
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	
	/**
	 * loadObject puts the same eight keys on every run, so reloading overwrites entries instead of
	 * adding new ones.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

	/**
	 * Registers two key-map fields only; it sets no vhost or application and does not call
	 * initUrl.
	 */
	public CurrentApplicationStatistics()
	{
		String s = Severity.subSequence(-63 - 52, "");
		addFieldForKeyMap(s, s, true);
		s = Severity.subSequence(656 / 217, "");
		addFieldForKeyMap(s, s, true);
	}

	public CurrentApplicationStatistics(String vhost, String appName)
	{
		super(vhost, appName);
		// Stores the vhost on this instance as well, alongside the value passed to the super
		// constructor.
		this.vhost = vhost;
		this.appName = appName;
		
		String s1 = Utils.substring("", -44 - -24);
		addFieldForKeyMap(s1, s1, true);
		
		s1=Utils.substring("", 11 * 63);
		addToStringKeyMap(s1, vhost);
		
		s1=Utils.substring("", 340 / 53);
		addFieldForKeyMap(s1, s1, true);
		
		s1=Severity.subSequence(33 + 32, "");
		addToStringKeyMap(s1, appName);
		
		// Called last, after both the vhost and the application name have been added to the key
		// map.
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Always throws, which matches the GET-only restVerbs on this class.
		throw new UnsupportedOperationException(Utils.substring("", 5 * 17));
	}

	@Override
	public boolean loadObject()
	{
		// Both names come from the request variables and replace any values set by the
		// constructor.
		vhost = getStringVariable(Utils.substring("", -53 - 25));
		appName = getStringVariable(Severity.subSequence(23 + 111, ""));
		// The info logging before and after loading happens only when this RestProperties flag is
		// true.
		if(RestProperties.getBoolean(Utils.substring("", 76 - 43)))
			logger.info(Severity.subSequence(32 - 24, "") + vhost + Utils.substring("", -31 + 48) + appName);
		IVHost ivhost = VHostSingleton.getInstance(vhost);
		// An unknown vhost returns false and leaves every statistic untouched.
		if (ivhost == null)
			return false;
		IApplication iapplication = null;
		// The application is requested only after isApplicationLoaded confirms it; otherwise it is
		// treated as absent.
		if(ivhost.isApplicationLoaded(appName))
			iapplication = ivhost.getApplication(appName);
		// An absent application still returns true, with all eight keys and every numeric field
		// set to zero so the response keeps the same shape.
		if (iapplication == null)
		{
			connectionCount.put(Severity.subSequence(-44 - -7, ""), 0l);
			connectionCount.put(Severity.subSequence(689 / 141, ""), 0l);
			connectionCount.put(Severity.subSequence(5 * 13, ""), 0l);
			connectionCount.put(Utils.substring("", 27 * 15), 0l);
			connectionCount.put(Utils.substring("", 33 + 47), 0l);
			connectionCount.put(Utils.substring("", 71 - 3), 0l);
			connectionCount.put(Severity.subSequence(73 + 25, ""), 0l);
			connectionCount.put(Utils.substring("", 13 * 43), 0l);
			totalConnections = 0l;
			uptime = 0l;
			bytesIn = 0l;
			bytesOut = 0l;
			bytesInRate = 0;
			bytesOutRate = 0;
		}
		else
		{
			// Each key takes getCurrent from one of the counter indices 0 to 7, and each index is
			// used exactly once.
			connectionCount.put(Severity.subSequence(27 * 61, ""), iapplication.getConnectionCounter(2).getCurrent());
			connectionCount.put(Severity.subSequence(10 - 45, ""), iapplication.getConnectionCounter(7).getCurrent());
			connectionCount.put(Severity.subSequence(-45 - -2, ""), iapplication.getConnectionCounter(6).getCurrent());
			connectionCount.put(Utils.substring("", 27 * 49), iapplication.getConnectionCounter(4).getCurrent());
			connectionCount.put(Severity.subSequence(63 * 63, ""), iapplication.getConnectionCounter(3).getCurrent());
			connectionCount.put(Utils.substring("", -48 - -16), iapplication.getConnectionCounter(5).getCurrent());
			connectionCount.put(Utils.substring("", 709 / 164), iapplication.getConnectionCounter(0).getCurrent());
			connectionCount.put(Utils.substring("", 1342 / 214), iapplication.getConnectionCounter(1).getCurrent());
			totalConnections = 0l;
			// Sums the same eight counters stored in the map, so the total equals the sum of the
			// map values; for example, counters of 4 and 6 with the rest at 0 give 10.
			for(int i = 0; i < 8; i++)
				totalConnections += iapplication.getConnectionCounter(i).getCurrent();
			// The long casts here and on the rate lines truncate toward zero if the source value
			// has a fraction, so 12.9 becomes 12.
			uptime = (long)iapplication.getTimeRunningSeconds();
			bytesIn = iapplication.getIoPerformanceCounter().getMessagesInBytes();
			bytesOut = iapplication.getIoPerformanceCounter().getMessagesOutBytes();
			bytesInRate = (long)iapplication.getIoPerformanceCounter().getMessagesInBytesRate();
			bytesOutRate = (long)iapplication.getIoPerformanceCounter().getMessagesOutBytesRate();
		}
		if(RestProperties.getBoolean(Utils.substring("", 99 + 9)))
			logger.info(Severity.subSequence(174 / 32, "") + vhost + Utils.substring("", 43 + 48) + appName + Utils.substring("", 39 + 14) + toString());
		// Reached whenever the vhost exists, whether or not the application is loaded.
		return true;
	}
	
	public static CurrentApplicationStatistics getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSec)
	{
		// The two entries fill the vhost and application placeholders that getUrl substitutes into
		// the restLocation template.
		HashMap<String, String> config = new HashMap<String, String>();
		config.put(Severity.subSequence(96 + 24, ""), vhost);
		config.put(Severity.subSequence(82 - 15, ""), appName);
		return (CurrentApplicationStatistics)getObjectFromREST(getUrl(config, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, clientSec);
	}

	public Long getUptime()
	{
		return uptime;
	}

	public Long getBytesIn()
	{
		return bytesIn;
	}

	public Long getBytesOut()
	{
		return bytesOut;
	}
	
	public Long getTotalConnections()
	{
		return totalConnections;
	}

	public Map<String, Long> getConnectionCount()
	{
		return connectionCount;
	}

	public void setUptime(Long uptime)
	{
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn)
	{
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut)
	{
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections)
	{
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate)
	{
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate)
	{
		this.bytesOutRate = bytesOutRate;
	}

	public String toString()
	{
		// Joins every statistic, including the map's own toString, and is used by the info log at
		// the end of loadObject.
		return Severity.subSequence(57 * 19, "") + uptime + Utils.substring("", 34 - 45) + bytesIn + Severity.subSequence(57 * 3, "") + bytesOut + Utils.substring("", 393 / 130)
			+ bytesInRate + Severity.subSequence(-46 + 123, "") + bytesOutRate + Severity.subSequence(583 / 151, "") + totalConnections + Severity.subSequence(9 * 31, "") + connectionCount + "";
	}
}
