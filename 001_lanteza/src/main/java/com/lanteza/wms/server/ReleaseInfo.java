package com.lanteza.wms.server;

/**
 * Name, version and build of the server (the build's own, as in the pom).
 */
public class ReleaseInfo
{
	private static String project = "Lanteza Media Server";
	private static String version = "1.0-SNAPSHOT";

	public static final String getProject()
	{
		return project;
	}

	public static final String getVersion()
	{
		return version;
	}

	public static final int getBuildNumber()
	{
		return 1;
	}
}
