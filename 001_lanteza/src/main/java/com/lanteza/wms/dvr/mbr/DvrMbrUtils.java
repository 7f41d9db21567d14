/*
 * Static helpers that choose the time scale for multi-bitrate alignment and find the earliest
 * manifest entry among stores. The value -1 marks "no time" throughout: getEntryTime returns it
 * for a null entry or an unhandled scale, and callers skip any entry or store that yields it. Null
 * stores, manifests and time maps are skipped, or treated as increasing, rather than raising
 * errors.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Returns PACKET_TIME for an empty list or a list of only null stores, and UTC_TIME once any
	 * non-null store fails arePacketTimesIncreasing.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> streamStores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

		for (IDvrStreamStore streamStore : streamStores)
		{
			if (streamStore == null)
				continue;
			if (!arePacketTimesIncreasing(streamStore))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}

		return timeScale;
	}

	/**
	 * Picks the store with the smallest earliest time; on a tie the first such store is kept, and
	 * null comes back when no store yields a time.
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		IDvrStreamStore res = null;
		long resTime = -1;

		for (IDvrStreamStore streamStore : streamStores)
		{
			if (streamStore == null)
				continue;

			long earliestTime = getEarliestStartTime(timeScale, streamStore);
			// A real time of -1 cannot be told apart from the missing marker, so such a store is
			// skipped.
			if (earliestTime == -1)
				continue;

			if (res == null || earliestTime < resTime)
			{
				res = streamStore;
				resTime = earliestTime;
			}
		}

		return res;
	}

	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		DvrManifestEntry entry = getEarliestEntry(timeScale, streamStore);
		if (entry == null)
			return -1;

		long res = getEntryTime(timeScale, entry);

		return res;
	}

	/**
	 * Compares the first entry of type 8, read when the manifest has audio, with the first of type
	 * 9, read when it has video; the latter replaces the former only if strictly earlier.
	 */
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		DvrManifestEntry res = null;
		long resTime = -1, entryTime;
		DvrManifestEntry curEntry;

		if (streamStore == null)
			return null;

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return null;

		// audio
		if (manifest.hasAudio())
		{
			curEntry = manifest.getFirstEntry(8);
			if (curEntry != null)
			{
				entryTime = getEntryTime(timeScale, curEntry);
				if (entryTime != -1)
				{
					res = curEntry;
					resTime = entryTime;
				}
			}
		}

		// video
		if (manifest.hasVideo())
		{
			curEntry = manifest.getFirstEntry(9);
			if (curEntry != null)
			{
				entryTime = getEntryTime(timeScale, curEntry);
				if (entryTime != -1)
					if (res == null || entryTime < resTime)
					{
						res = curEntry;
						resTime = entryTime;
					}
			}
		}

		return res;
	}

	private static long getEntryTime(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (entry == null)
			return -1;

		switch (timeScale)
		{
		case DVR_TIME:
			return entry.getStartTimecode();
		case PACKET_TIME:
			return entry.getPacketStartTime();
		case UTC_TIME:
			return entry.getUtcStartTime();
		default:
			return -1;
		}
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore stream)
	{
		if (stream == null)
			return true;

		IDvrManifest manifest = stream.getManifest();
		if (manifest == null)
			return true;

		return isTimeMapIncreasing(manifest.getTimeMap());
	}

	/**
	 * Requires strictly rising packet timecodes: 100, 200, 300 passes, while 100, 200, 200 returns
	 * false. Null, empty or single-record maps count as increasing.
	 */
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMapInterface)
	{
		if (timeMapInterface == null)
			return true;

		List<TimeMapRecord> timeMap = timeMapInterface.getTimeMap();
		if (CollectionUtils.isEmpty(timeMap))
			return true;

		if (timeMap.size() < 2)
			return true;

		long prev = timeMap.get(0).packetTimecode;
		int i = 1;
		for (i = 1; i < timeMap.size(); i++)
		{
			long curr = timeMap.get(i).packetTimecode;

			if (curr <= prev)
				return false;
			prev = curr;
		}

		return true;
	}
}
