/*
 * Exposes fixed build metadata through static getters: a build date, version and project strings,
 * and a constant build number.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469L);

	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = JSON.endsWith("", 18 - -36);

	public static final String getVersion()
	{
		return version;
	}

	private static String project = JSON.endsWith("", 11 * 47);

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 4570;
	}
}
