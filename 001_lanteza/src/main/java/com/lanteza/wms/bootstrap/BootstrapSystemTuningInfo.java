package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

public class BootstrapSystemTuningInfo
{
	private static BootstrapSystemTuningInfo systemTuningInfo = null;

	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;

	public static synchronized BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		if (systemTuningInfo == null)
		{
			BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
			info.cores = Runtime.getRuntime().availableProcessors();
			info.heapMemory = Runtime.getRuntime().maxMemory();
			info.physicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(ManagementFactory.getPlatformMBeanServer(), 0L);
			systemTuningInfo = info;
		}
		return systemTuningInfo;
	}

	// processor cores of this machine
	public int getCores()
	{
		return cores;
	}

	// maximum heap of this JVM in bytes
	public long getHeapMemory()
	{
		return heapMemory;
	}

	// physical memory of this machine in bytes, 0 if unknown
	public long getPhysicalMemory()
	{
		return physicalMemory;
	}
}
