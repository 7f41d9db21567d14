/*
 * Collects purge ranges keyed by entry type in a TreeMap, keeping at most one range per type;
 * adding a second range of the same type replaces the first. DvrManifestBase.getEntriesToPurge
 * builds a group and DvrManifestBase.purgeEntries walks its ranges. serialize and deserialize
 * carry a group as a versioned list of length-prefixed range blocks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The index ranges of manifest entries to purge, one range per entry type.
 */
public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	private Map<Integer, DvrManifestEntryRange> ranges = new TreeMap<Integer, DvrManifestEntryRange>();

	public DvrManifestEntryRangeGroup()
	{
	}

	public void addRange(DvrManifestEntryRange range)
	{
		// Null and empty ranges are dropped, so isEmpty is true exactly when there is something to
		// purge of no type.
		if (range != null && !range.isEmpty())
			ranges.put(range.getType(), range);
	}

	public DvrManifestEntryRange getRange(int type)
	{
		return ranges.get(type);
	}

	public List<DvrManifestEntryRange> getRanges()
	{
		// The list is a copy in ascending type order, so callers cannot change the group through
		// it.
		return new ArrayList<DvrManifestEntryRange>(ranges.values());
	}

	public boolean isEmpty()
	{
		return ranges.isEmpty();
	}

	// format: version(1), count(4), then per range: length(4), range bytes
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(1);
			dos.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges.values())
			{
				byte[] rangeBytes = range.serialize();
				dos.writeInt(rangeBytes.length);
				dos.write(rangeBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("serialize", e);
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			// The ranges are cleared first, so deserialize replaces rather than merges; empty
			// ranges in the data are dropped by addRange, and on failure the ranges read so far
			// stay.
			ranges.clear();
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.get(); // version
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = buffer.getInt();
				byte[] rangeBytes = new byte[len];
				buffer.get(rangeBytes);
				DvrManifestEntryRange range = new DvrManifestEntryRange();
				range.deserialize(rangeBytes);
				addRange(range);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("deserialize", e);
		}
	}

	@Override
	public String toString()
	{
		return ranges.values().toString();
	}
}
