/*
 * calculateTuning turns the HeapSize setting, after environment variable expansion, into
 * megabytes, and falls back to an estimate per core when it gives nothing positive. The garbage
 * collector option is taken as set, or G1 when it is empty.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ServerTuningHandler;

// Heap size (megabytes) and garbage collector option worked out from the tuning settings and this machine.
public class BootstrapTuningResult
{
	private static final long MIN_HEAP_SIZE = 1024;
	private static final String DEFAULT_GC = "-XX:+UseG1GC";

	private long heapSize = 0;
	private String gcStr = null;

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo systemInfo, BootstrapTuningConfig config)
	{
		BootstrapTuningResult res = new BootstrapTuningResult();
		long physicalMeg = systemInfo.getPhysicalMemory() / (1024 * 1024);

		String heapSizeStr = SystemUtils.expandEnvironmentVariables(config.getHeapSize());
		long heapSize = 0;
		if (heapSizeStr != null && heapSizeStr.trim().length() > 0)
		{
			heapSizeStr = heapSizeStr.trim().toUpperCase();
			// The last character is the unit: G, K or %, while a digit or any other letter means
			// megabytes. E.g. "4G" gives 4096, "512M" gives 512, and "25%" with 16384 MB physical
			// gives 4096. Text that cannot be parsed leaves 0 and takes the default.
			char unit = heapSizeStr.charAt(heapSizeStr.length() - 1);
			String num = Character.isDigit(unit) ? heapSizeStr : heapSizeStr.substring(0, heapSizeStr.length() - 1).trim();
			try
			{
				long value = Long.parseLong(num);
				if (unit == 'G')
					heapSize = value * 1024;
				else if (unit == 'K')
					heapSize = value / 1024;
				else if (unit == '%')
					heapSize = physicalMeg * value / 100;
				else
					heapSize = value;
			}
			catch (NumberFormatException e)
			{
			}
		}

		// default: ServerTuningHandler.ESTIMATE_MEG_PER_CORE for each core, at most half of the physical memory
		if (heapSize <= 0)
		{
			heapSize = systemInfo.getCores() * ServerTuningHandler.ESTIMATE_MEG_PER_CORE;
			// The cap at half the physical memory applies only when that memory is known. The 1024
			// MB floor still applies even when it exceeds that half.
			if (physicalMeg > 0 && heapSize > physicalMeg / 2)
				heapSize = physicalMeg / 2;
			if (heapSize < MIN_HEAP_SIZE)
				heapSize = MIN_HEAP_SIZE;
		}
		res.heapSize = heapSize;

		String gc = SystemUtils.expandEnvironmentVariables(config.getGarbageCollector());
		res.gcStr = (gc == null || gc.trim().length() == 0) ? DEFAULT_GC : gc.trim();
		return res;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
