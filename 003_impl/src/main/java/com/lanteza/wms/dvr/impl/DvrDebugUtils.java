/*
 * Writes DVR packet holders to a logger at a chosen level: a summary line per holder, then one
 * line per child for group holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs the packets of DVR chunks for debugging.
 */
public class DvrDebugUtils
{
	/**
	 * Logs the video, audio and data tracks in that order, each duration with its holder.
	 */
	public static void logChunk(WMSLogger logger, Level level, String prefix, int videoDuration, DvrPacketHolder videoPackets, int audioDuration, DvrPacketHolder audioPackets,
			int dataDuration, DvrPacketHolder dataPackets)
	{
		logger.log(level, prefix + " video duration:" + videoDuration + " " + videoPackets);
		logPackets(logger, level, prefix + " video", videoPackets);
		logger.log(level, prefix + " audio duration:" + audioDuration + " " + audioPackets);
		logPackets(logger, level, prefix + " audio", audioPackets);
		logger.log(level, prefix + " data duration:" + dataDuration + " " + dataPackets);
		logPackets(logger, level, prefix + " data", dataPackets);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		logger.log(level, prefix + " " + holder);
		logPackets(logger, level, prefix, holder);
	}

	private static void logPackets(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// Null and non-group holders get only their summary line.
		if (holder == null || !holder.isGroup())
			return;
		int i = 0;
		// Children are numbered from 0: a group of two under prefix "chunk video" logs "chunk
		// video[0] ..." and "chunk video[1] ...".
		for (DvrPacketHolder child : holder.getHolders())
			logger.log(level, prefix + "[" + (i++) + "] " + child);
	}
}
