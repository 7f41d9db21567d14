package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of each log event that the server's loggers write (Server.logNotifier).
 */
public interface ILogNotify
{
	public void onLog(Level level, String msg, IMediaStream stream, String category, String eventName, int index, String fields);
}
