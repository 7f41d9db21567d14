/*
 * Logs DVR manifest contents for debugging through the WMS logger, one info line per manifest
 * entry. dumpManifest walks a fixed set of channels, 0, 999, 998, 9 and 8 in that order, and hands
 * each one to dumpChannelManifest. That method goes through the channel's index map and passes
 * entries to dumpManifestEntry. The overloads without the flag turn abbreviation on.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> loggerClass = DvrManifestDebugUtils.class;
	public DvrManifestDebugUtils()
	{
	}
	
	public static void dumpManifest(String info, IDvrManifest manifest, boolean abbreviateMiddle)
	{
		IDvrChannelManifest channelManifest1 = manifest.getManifestChannel(0);
		dumpChannelManifest(info, channelManifest1, abbreviateMiddle);

		IDvrChannelManifest channelManifest2 = manifest.getManifestChannel(999);
		dumpChannelManifest(info, channelManifest2, abbreviateMiddle);

		IDvrChannelManifest channelManifest3 = manifest.getManifestChannel(998);
		dumpChannelManifest(info, channelManifest3, abbreviateMiddle);

		IDvrChannelManifest channelManifest4 = manifest.getManifestChannel(9);
		dumpChannelManifest(info, channelManifest4, abbreviateMiddle);

		IDvrChannelManifest channelManifest8 = manifest.getManifestChannel(8);
		dumpChannelManifest(info, channelManifest8, abbreviateMiddle);
	}

	public static void dumpManifest(String info, IDvrManifest manifest)
	{
		dumpManifest(info, manifest, true);
	}

	public static void dumpChannelManifest(String info, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(info, channelManifest, true);
	}

	public static void dumpChannelManifest(String info, IDvrChannelManifest channelManifest, boolean abbreviateMiddle)
	{
		// Entries are visited in the index map's own iteration order; channelManifest must be
		// non-null because its map is read at once.
		Set<Map.Entry<Integer, DvrManifestEntry>> indexMap = channelManifest.getIndexMap().entrySet();

		int listeySize = indexMap.size();
		boolean abbreviateMap = false;

		// Abbreviation needs more than two entries; with two or fewer, every entry is logged in
		// full.
		if (abbreviateMiddle && listeySize > 2)
			abbreviateMap = true;

		// x starts at -1 so the increment at the top of the loop gives the first entry index 0.
		int x = -1;
		for (Map.Entry<Integer, DvrManifestEntry> entry : indexMap)
		{
			x++;

			if (abbreviateMap)
			{
				// if x == 1, then we are the second entry
				// x < listeySize - 1 means not the last entry
				if (x == 1)
				{
					// The second entry is replaced by a single placeholder line; with five
					// entries, index 0 is logged, index 1 becomes the placeholder, 2 and 3 are
					// skipped and 4 is logged.
					WMSLoggerFactory.getLogger(loggerClass).info(info + Base64.startsWith(-41 - 18, ""));
					continue;
				}
				else if (x >= 1 && x < listeySize - 1)
				{
					// With exactly three entries the only middle entry is the placeholder one, so
					// no entry reaches this skip.
					continue;
				}
			}
			dumpManifestEntry(info, entry.getValue());
		}
	}

	public static void dumpManifestEntry(String info, DvrManifestEntry manifestEntry)
	{
		// The entry's own string form supplies the content, prefixed with info.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 59 * 21), info, manifestEntry));
	}

}
