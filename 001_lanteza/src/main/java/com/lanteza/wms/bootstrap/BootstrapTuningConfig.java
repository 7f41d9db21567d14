package com.lanteza.wms.bootstrap;

// The tuning settings of conf/Tune.xml (/Root/Tune/HeapSize and /Root/Tune/GarbageCollector); null where not set.
public class BootstrapTuningConfig
{
	private String heapSize = null;
	private String garbageCollector = null;

	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}
}
