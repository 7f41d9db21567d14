/*
 * Reads memory, CPU time and processor figures from the operating system MBean of a given
 * connection. Each getter returns the caller's default when the connection is null, the attribute
 * is not a number, or the call throws.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class BootstrapOperatingSystemUtils
{
	public static long getTotalPhysicalMemorySize(MBeanServerConnection mbsc, long defaultValue)
	{
		return getLongAttribute(mbsc, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServerConnection mbsc, long defaultValue)
	{
		return getLongAttribute(mbsc, "FreePhysicalMemorySize", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServerConnection mbsc, long defaultValue)
	{
		return getLongAttribute(mbsc, "ProcessCpuTime", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServerConnection mbsc, long defaultValue)
	{
		// The value is fetched as a long and then cut to int.
		return (int)getLongAttribute(mbsc, "AvailableProcessors", defaultValue);
	}

	// reads a number attribute of the operating system MBean, the default if the connection or attribute is missing
	private static long getLongAttribute(MBeanServerConnection mbsc, String attribute, long defaultValue)
	{
		long ret = defaultValue;
		try
		{
			if (mbsc != null)
			{
				Object value = mbsc.getAttribute(new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME), attribute);
				// A value of any other type leaves the default in place.
				if (value instanceof Number)
					ret = ((Number)value).longValue();
			}
		}
		catch (Exception e)
		{
		}
		// Exceptions are swallowed above, so any failure ends here with the default.
		return ret;
	}
}
