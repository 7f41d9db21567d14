package com.lanteza.wms.vhost;

/**
 * One entry of the virtual host list: its name, configuration folder and connection limit
 * (0: no limit); visited marks the entries found by the last read of the list.
 */
public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;
	private boolean visited = false;

	public void reset()
	{
		configDir = null;
		connectionLimit = 0;
		visited = false;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public String toString()
	{
		return "{VHostItem: name:" + name + " configDir:" + configDir + " connectionLimit:" + connectionLimit + "}";
	}
}
