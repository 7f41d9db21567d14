/*
 * Builds a read-only traffic and connection snapshot for one virtual host, served at a
 * vhost-scoped monitoring URL. The vhost name comes either from a constructor argument or, on the
 * server, from the request during doInit. loadObject then looks up that host in VHostSingleton and
 * fills in per-category connection counts, their total, the uptime and the bytes in and out.
 * exists always reports true, so the outcome of a request depends on whether loadObject finds the
 * vhost.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentVHostStatistics extends ConfigBase {

	/**
	 * Names the vhost the snapshot describes. It is excluded from JSON and set from the request
	 * variable in loadObject.
	 */
	@JsonIgnore
	protected String vhost;
	
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	/**
	 * Maps a label to the current count of connection counters 0 to 7. Repeated loads overwrite
	 * the same eight keys.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

	/**
	 * The no-argument form registers a key-field mapping using one name for both sides and sets no
	 * URL.
	 */
	public CurrentVHostStatistics() 
	{
		String vhostName = Utils.substring("",33*3);
		addFieldForKeyMap(vhostName, vhostName);
	}
		
	/**
	 * The client-side form stores the vhost name, marks the key field with the extra true flag,
	 * records the name for toString substitution and then builds the URL.
	 */
	public CurrentVHostStatistics(String vhostName) 
	{
		this.vhost = vhostName;
		String vhostField = Utils.substring("",-32 - -10);
		addFieldForKeyMap(vhostField, vhostField, true);
		addToStringKeyMap(Utils.substring("",37 * 13), vhostName);
		initUrl();
    }

	/**
	 * Must run after the superclass setup so that the request is available when the key is read
	 * from it.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("",22-48));
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException 
	{
		throw new UnsupportedOperationException(Utils.substring("",59*7));
	}

	/**
	 * Always true, so a missing vhost surfaces only when loadObject returns false.
	 */
	@Override
	protected boolean exists()
	{
		return true;
	}
		
	@Override
	public boolean loadObject() 
	{
		vhost = getStringVariable(Utils.substring("",-11 - 19));
		if (RestProperties.getBoolean(Utils.substring("",65 + 126))) 
			logger.info(Utils.substring("",845/134) + vhost);

		IVHost vhostObj = VHostSingleton.getInstance(vhost);
		
		// An unknown vhost name leaves every statistic unset.
		if(vhostObj==null)
			return false;
		
		// Each counter index is stored under its own label. The order of the put calls does not
		// follow the index order.
		connectionCount.put(Severity.subSequence(202/58, ""), vhostObj.getConnectionCounter(2).getCurrent());
		connectionCount.put(Severity.subSequence(61 - 36, ""), vhostObj.getConnectionCounter(7).getCurrent());
		connectionCount.put(Severity.subSequence(1195/177, ""), vhostObj.getConnectionCounter(6).getCurrent());
		connectionCount.put(Utils.substring("",113+105), vhostObj.getConnectionCounter(4).getCurrent());
		connectionCount.put(Utils.substring("",39*9), vhostObj.getConnectionCounter(3).getCurrent());
		connectionCount.put(Utils.substring("",1108/244), vhostObj.getConnectionCounter(5).getCurrent());
		connectionCount.put(Utils.substring("",49*33), vhostObj.getConnectionCounter(0).getCurrent());
		connectionCount.put(Utils.substring("",-59 - 17), vhostObj.getConnectionCounter(1).getCurrent());

		totalConnections = 0L;
		// The total re-reads the same eight counters rather than adding up the map, so it can
		// differ slightly if connections change between the two reads.
		for(int i=0;i<8;i++)
			totalConnections += vhostObj.getConnectionCounter(i).getCurrent();

		// Running time is cast to whole seconds.
		uptime = Long.valueOf((long)vhostObj.getTimeRunningSeconds());
		bytesIn = vhostObj.getIoPerformanceCounter().getMessagesInBytes();
		bytesOut = vhostObj.getIoPerformanceCounter().getMessagesOutBytes();
		
		if (RestProperties.getBoolean(Utils.substring("",83 + 44))) 
			logger.info(Severity.subSequence(9*55, "") + toString());
		
		return true;
	}

	/**
	 * Client-side fetch that fills the vhost placeholder in the URL template with vhostName before
	 * the request.
	 */
	public static CurrentVHostStatistics getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		return (CurrentVHostStatistics)getObjectFromREST(getUrl(Utils.substring("",170/40),vhostName,CurrentVHostStatistics.class), CurrentVHostStatistics.class, security);
	}

	public void setUptime(Long uptime) 
	{
		this.uptime = uptime;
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
	
	public Map<String,Long> getConnectionCount() 
	{
		return connectionCount;
	}

	public Long getTotalConnections() 
	{
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections) 
	{
		this.totalConnections = totalConnections;
	}
	
	public void setBytesIn(Long bytesIn) 
	{
		this.bytesIn = bytesIn;
	}
	
	public void setBytesOut(Long bytesOut) 
	{
		this.bytesOut = bytesOut;
	}
	
	/**
	 * Stores the given map itself, so later changes by the caller show up in this object.
	 */
	public void setConnectionCount(Map<String, Long> connectionCount) 
	{
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString() 
	{
		// Includes the vhost name alongside the serialized figures, for the info log written in
		// loadObject.
		return Utils.substring("",924/188)+vhost+Severity.subSequence(-59 - -48, "")+uptime+Severity.subSequence(51*25, "")+bytesIn+Utils.substring("",53*9)+bytesOut+Utils.substring("",1482/247)+totalConnections+Severity.subSequence(94+17, "")+connectionCount+"";
	}
}
