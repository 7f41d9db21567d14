package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

// The logger of the REST interface.
public class WMSRestLogger
{
	private static final Logger logger = Logger.getLogger(WMSRestLogger.class);

	public static Logger getLogger()
	{
		return logger;
	}
}
