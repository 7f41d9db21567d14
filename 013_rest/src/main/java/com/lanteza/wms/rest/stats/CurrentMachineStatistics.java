/*
 * Builds a read-only snapshot of host and JVM health for a monitoring REST endpoint. On each
 * loadObject call it reads physical memory and CPU figures through BootstrapOperatingSystemUtils
 * and the platform MBean server, heap figures from the MemoryMXBean, and disk space summed over
 * every file-system root. It also reads the connection count and running time from the Server
 * singleton. CPU load is a delta between two samples kept in static fields, so the first load only
 * starts the sampling. A separate static helper works out machine uptime by running an external
 * command and parsing what it prints.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase {

	/**
	 * Compiled once at class load. getSystemUptime reads the day count from group 1 of
	 * daysPattern, hours and minutes from groups 1 and 2 of hoursMinutesPattern, and minutes from
	 * group 1 of minutesPattern.
	 */
	private static final Pattern minutesPattern = Pattern.compile(Severity.subSequence(14 + 16, ""));
	private static final Pattern hoursMinutesPattern = Pattern.compile(Severity.subSequence(-31 - 37, ""));
	private static final Pattern daysPattern = Pattern.compile(Severity.subSequence(23*51, ""));

	/**
	 * Whole seconds the server has been running, cast to long in loadObject.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;

	/**
	 * cpuUser is a percentage averaged over all processors. cpuSystem is always set to 0, and
	 * cpuIdle is whatever remains of 100.
	 */
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;
	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;
	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;
	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;
	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;
	/**
	 * Heap values come from MemoryUsage and are in bytes.
	 */
	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;
	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;
	/**
	 * Disk values are in bytes, summed over every root returned by File.listRoots.
	 */
	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;
	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;

	private static final Logger logger = WMSRestLogger.getLogger();
	private static int processorCount;
	static {
		processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}
	
	public CurrentMachineStatistics() 
	{
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException 
	{
		// The resource answers only GET, so any attempt to save it fails at once.
		throw new UnsupportedOperationException(Severity.subSequence(826/208, ""));
	}

	@Override
	public boolean loadObject() 
	{
		if (RestProperties.getBoolean(Severity.subSequence(103 + 85, "")))
			logger.info(Severity.subSequence(148/34, ""));
		
		// Stays null if the platform MBean server can't be obtained, and the null is passed on to
		// the BootstrapOperatingSystemUtils calls.
		MBeanServer mBeanServer = null;

		try
		{
			mBeanServer = ManagementFactory.getPlatformMBeanServer();
		}
		catch(Exception e)
		{
			
		}
		
		long totalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mBeanServer, 0l);
		long freeMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mBeanServer, 0l);
		int cpuCount = BootstrapOperatingSystemUtils.getAvailableProcessors(mBeanServer, 1l);
		// perhaps try to get these values as well
		// for now the values are not set
		int cpuSystem = 0;
		// this needs to be returned as a percentage across total CPUs
		int cpuUser = (int) (getCpuUsage(mBeanServer)*100d/cpuCount);
		// Because cpuSystem is 0, idle is simply 100 minus user. For example, cpuUser 37 gives
		// cpuIdle 63.
		int cpuIdle = 100 - cpuSystem - cpuUser;
		long memoryFree = freeMemory;
		// Used memory is derived from the two physical-memory readings, not read directly.
		long memoryUsed = totalMemory - memoryFree;

		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		heapUsed = memoryMXBean.getHeapMemoryUsage().getUsed();
		// Free heap is measured against the maximum heap size, not the committed size. If no
		// maximum is defined, getMax returns -1 and this value goes negative.
		heapFree =memoryMXBean.getHeapMemoryUsage().getMax()  - heapUsed;

		long diskTotal = 0;
		long diskFree = 0;
		// Totals from all roots are added together. A root whose space can't be read reports 0 and
		// adds nothing.
		for (File path : File.listRoots()) {
			diskTotal += path.getTotalSpace();
			diskFree += path.getFreeSpace();
		}
		long diskUsed = diskTotal - diskFree;

		Server vhostMgr = Server.getInstance();
		// Connection count and uptime come from the process-wide Server instance, not from any
		// single vhost.
		connectionCount = vhostMgr.getConnectionCounter().getCurrent();
		serverUptime = (long)vhostMgr.getTimeRunningSeconds();
		
		// Copies the locals into the boxed fields that the JSON and XML mappings serialize.
		setCpuIdle(Integer.valueOf(cpuIdle));
		setCpuSystem(Integer.valueOf(cpuSystem));
		setCpuUser(Integer.valueOf(cpuUser));
		setMemoryFree(Long.valueOf(memoryFree));
		setMemoryUsed(Long.valueOf(memoryUsed));
		setDiskFree(Long.valueOf(diskFree));
		setDiskUsed(Long.valueOf(diskUsed));
		setHeapFree(Long.valueOf(heapFree));  
		setHeapUsed(Long.valueOf(heapUsed));
		

		// When the flag is on, the finished snapshot is logged through toString.
		if (RestProperties.getBoolean(Severity.subSequence(625 / 141, "")))
			logger.info(Utils.substring("", 2 + 54) + toString());
		
		return true;
	}

	/**
	 * Group 1 of this pattern holds the uptime text that the day, hour and minute patterns are
	 * then run against.
	 */
	private static final Pattern uptimePattern = Pattern.compile(Utils.substring("",17*61));
	
	/**
	 * Returns machine uptime in milliseconds, chosen by the lowercased OS name. Unrecognised
	 * systems and any exception, including a failed command or an unparsable number, give 0.
	 */
	public static long getSystemUptime() throws Exception
	{
		long uptimeMsec = 0;
		try
		{
			String osName = System.getProperty(Severity.subSequence(19*57, "")).toLowerCase();
			if (osName.contains(Severity.subSequence(-47-11, "")))
			{
				// In this branch the command's output is scanned line by line for the one that
				// starts with a known prefix.
				Process process = Runtime.getRuntime().exec(Utils.substring("", 95 - 8));
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (line.startsWith(Severity.subSequence(1300/241, "")))
					{
						// The text after the prefix is parsed as a short date with a medium time
						// in the default locale. Uptime is the current time minus that boot time.
						Date bootDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(line.substring(Severity.subSequence(49-23, "").length()));
						return (System.currentTimeMillis()-bootDate.getTime());
					}
				}
				// If no output line has the prefix, the result is 0.
				return uptimeMsec;
			}
			else if (osName.contains(Utils.substring("", 489 / 88))
					|| osName.contains(Utils.substring("", 1085/195))
					|| osName.contains(Severity.subSequence(57 * 55, ""))
					|| osName.contains(Utils.substring("", 124 - 17)))
			{
				// In this branch only the first line of the command's output is read and matched.
				Process process = Runtime.getRuntime().exec(Utils.substring("", -9 - -15));
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String output = reader.readLine();
				if (output != null)
				{
					Matcher uptimeMatcher = uptimePattern.matcher(output);
					if (uptimeMatcher.find())
					{
						String uptime =uptimeMatcher.group(1); 
						
						String days = null;
						String hours = null;
						String minutes = null;
						
						//parse the uptime
						if(uptime.contains(Utils.substring("", 14 + 25))){
							Matcher m = daysPattern.matcher(uptime);
							if(m.find()){
								days = m.group(1);
							}
						}
						if(uptime.contains(""))
						{
							Matcher m = hoursMinutesPattern.matcher(uptime);
							if(m.find()){
								hours = m.group(1);
								minutes = m.group(2);
							}
						}
						
						// This runs after the hours-and-minutes match, so when its marker is
						// present its minute value replaces the one found there.
						if(uptime.contains(Utils.substring("", -41 - 41)))
						{
							Matcher m = minutesPattern.matcher(uptime);
							if(m.find()){
								minutes = m.group(1);
							}
						}
						
						int numDays = days!=null ? Integer.parseInt(days) : 0;
						int numHours = hours!=null ? Integer.parseInt(hours) : 0;
						int numMinutes = minutes!=null ? Integer.parseInt(minutes) : 0;

						// Any missing part counts as 0. For example, 3 days, 4 hours and 5 minutes
						// gives 300000 + 14400000 + 259200000 = 273900000 ms.
						uptimeMsec = numMinutes*60000L+(numHours*60000L*60)+(numDays*60000L*60*24);
					}
				}
				return uptimeMsec;
			}

		}
		catch(Exception e)
		{
			
		}
		
		// Reached only when the OS name matches neither branch or an exception was caught.
		return uptimeMsec;
	}

	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity security)
	{
		Map<String, String> map = new HashMap<String, String>();
		return (CurrentMachineStatistics)getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, security);
	}

    /**
     * The previous sample is static, so every instance shares one sampling timeline.
     */
    private static long lastNanoTime = 0;
    private static long lastProcessCpuTime = 0;

    /**
     * Returns process CPU time used per nanosecond of wall time since the last call, where 1.0
     * means one fully busy processor.
     */
    public synchronized double getCpuUsage(final MBeanServer mBeanServer) 
    {

        // The first call only records a baseline and reports 0, so the first snapshot shows
        // cpuUser 0 and cpuIdle 100.
        if (lastNanoTime == 0) {
            initCpuSample();
            return 0;
        }

        final long now = System.nanoTime();
        long processCpuTime = 0;

        processCpuTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mBeanServer, 0l);

        final long curTime = now - lastNanoTime;

        double value = 0;

        // For example, 2,000,000,000 ns of CPU time over 1,000,000,000 ns of wall time gives 2.0.
        // With 4 processors, loadObject turns that into 2.0 * 100 / 4 = 50 percent.
        value = (double) (processCpuTime - lastProcessCpuTime) / curTime;

        // Storing the current sample makes the next call measure only the time since this one.
        lastNanoTime = now;
        lastProcessCpuTime = processCpuTime;

        return value;
    }

	/**
	 * The baseline CPU time is read straight from the JDK bean here, not through
	 * BootstrapOperatingSystemUtils.
	 */
	private final void initCpuSample() 
	{
        lastNanoTime = System.nanoTime();
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		// Process CPU time is available only on the com.sun.management bean. Otherwise the
		// baseline CPU time is left as it was.
		if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) 
			lastProcessCpuTime  = ((com.sun.management.OperatingSystemMXBean)operatingSystemMXBean).getProcessCpuTime();

	}

	public Integer getCpuIdle() 
	{
		return cpuIdle;
	}
	public Integer getCpuUser() 
	{
		return cpuUser;
	}
	public Integer getCpuSystem() 
	{
		return cpuSystem;
	}
	public Long getMemoryFree() 
	{
		return memoryFree;
	}
	public Long getMemoryUsed() 
	{
		return memoryUsed;
	}
	public Long getDiskFree() 
	{
		return diskFree;
	}
	public Long getDiskUsed() 
	{
		return diskUsed;
	}
	public void setCpuIdle(Integer cpuIdle) 
	{
		this.cpuIdle = cpuIdle;
	}
	public void setCpuUser(Integer cpuUser) 
	{
		this.cpuUser = cpuUser;
	}
	public void setCpuSystem(Integer cpuSystem) 
	{
		this.cpuSystem = cpuSystem;
	}
	public void setMemoryFree(Long memoryFree) 
	{
		this.memoryFree = memoryFree;
	}
	public void setMemoryUsed(Long memoryUsed) 
	{
		this.memoryUsed = memoryUsed;
	}
	public void setDiskFree(Long diskFree) 
	{
		this.diskFree = diskFree;
	}
	public void setDiskUsed(Long diskUsed) 
	{
		this.diskUsed = diskUsed;
	}
	public Long getConnectionCount() 
	{
		return connectionCount;
	}
	public void setConnectionCount(Long connectionCount) 
	{
		this.connectionCount = connectionCount;
	}
	public Long getHeapFree() 
	{
		return heapFree;
	}
	public Long getHeapUsed() 
	{
		return heapUsed;
	}
	public void setHeapFree(Long heapFree) 
	{
		this.heapFree = heapFree;
	}
	public void setHeapUsed(Long heapUsed) 
	{
		this.heapUsed = heapUsed;
	}

	public long getServerUptime() 
	{
		return serverUptime;
	}
	
	public void setServerUptime(long serverUptime) 
	{
		this.serverUptime = serverUptime;
	}
	
	@Override
	public String toString() 
	{
		// Joins a label and value for every reported field into one line, which loadObject logs.
		return Severity.subSequence(1234/251, "")+serverUptime+Severity.subSequence(57*55, "")+cpuIdle+Utils.substring("", 25 * 29)+cpuUser+Severity.subSequence(29*61, "")+memoryFree+Utils.substring("", 1 - 23)+memoryUsed+Utils.substring("", 11 * 29)
			+heapFree+Utils.substring("", 632 / 96)+heapUsed+Severity.subSequence(1569/251, "")+diskFree+Severity.subSequence(55*27, "")+diskUsed+Severity.subSequence(7*13, "")+connectionCount+"";
	}
}
