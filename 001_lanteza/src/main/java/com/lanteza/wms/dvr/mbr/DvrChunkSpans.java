/*
 * Holds the chunk spans and gaps of one stream, named by an identifier, and answers time queries
 * over them on a chosen time scale. Spans are kept in a list in the order they were added. The
 * earliest and latest times come from the first and last list entries only, so those results hold
 * only when spans were added in time order. Gaps sit in a TreeSet ordered by DvrSpanGap's own
 * comparison, and getSpansAndGaps merges spans and gaps into one sequence keyed by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrChunkSpans {
	public ArrayList<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	public String identifier = null;
	private long bitrate = 0;

	public DvrChunkSpans(String identifier) {
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span) {
		spans.add(span);
	}

	public int size() {
		return spans.size();
	}

	/**
	 * Returns null instead of throwing when the index is out of range; getFirstSpan and
	 * getLastSpan rely on this for an empty list.
	 */
	public DvrChunkSpan get(int index) {
		DvrChunkSpan span = null;
		try {
			span = (DvrChunkSpan) spans.get(index);
		} catch (Exception e) {
		}
		return span;
	}

	public void addGap(DvrSpanGap gap) {
		gaps.add(gap);
	}

	public TreeSet<DvrSpanGap> getGaps() {
		return gaps;
	}

	public ArrayList<DvrChunkSpan> getSpans() {
		return spans;
	}

	/**
	 * Returns true when spanA does not overlap the range from the first span's start to the last
	 * span's end on the given scale. A span that only touches the range counts as outside: with a
	 * range of 1000 to 5000, a span from 5000 to 6000 gives startA >= endB and returns true, while
	 * 4000 to 6000 overlaps and returns false.
	 */
	public boolean fallsOutside(DvrChunkSpan spanA, DvrTimeScale timeScale) {
		long startA = -1;
		long endA = -1;
		long startB = -1;
		long endB = -1;
		// spanB is the last span and supplies the end of the range; the first span supplies its
		// start.
		DvrChunkSpan spanB = get(size() - 1);
		switch (timeScale) {
			case DVR_TIME :
				startA = spanA.dvrTime;
				endA = startA + spanA.duration;
				startB = get(0).dvrTime;
				endB = spanB.dvrTime + spanB.duration;
				break;
			case PACKET_TIME :
				startA = spanA.packetTimecode;
				endA = startA + spanA.duration;
				startB = get(0).packetTimecode;
				endB = spanB.packetTimecode + spanB.duration;
				break;
			case UTC_TIME :
				startA = spanA.utcTimecode;
				endA = startA + spanA.duration;
				startB = get(0).utcTimecode;
				endB = spanB.utcTimecode + spanB.duration;
				break;
			// For any other time scale all four values stay -1, so both comparisons hold and the
			// method returns true.
			default :
		}
		boolean falls = false;
		if (startA >= endB)
			falls = true;
		if (endA <= startB)
			falls = true;
		return falls;
	}

	/**
	 * Returns -1 when there are no spans or the scale is not one of the three handled.
	 */
	public long getEarliestTime(DvrTimeScale timeScale) {
		DvrChunkSpan span = getFirstSpan();
		if (span == null)
			return -1;
		switch (timeScale) {
			case DVR_TIME :
				return span.dvrTime;
			case PACKET_TIME :
				return span.packetTimecode;
			case UTC_TIME :
				return span.utcTimecode;
			default :
		}
		return -1;
	}

	public DvrChunkSpan getFirstSpan() {
		return get(0);
	}

	public DvrChunkSpan getLastSpan() {
		return get(size() - 1);
	}

	/**
	 * The latest time is the last span's start plus its duration: a UTC start of 60000 with a
	 * duration of 4000 returns 64000. The result is -1 when there are no spans.
	 */
	public long getLatestTime(DvrTimeScale timeScale) {
		DvrChunkSpan span = getLastSpan();
		if (span == null)
			return -1;

		long endTime = span.duration;
		switch (timeScale) {
			case DVR_TIME :
				return span.dvrTime + endTime;
			case PACKET_TIME :
				return span.packetTimecode + endTime;
			case UTC_TIME :
				return span.utcTimecode + endTime;
			default :
		}
		return -1;
	}

	/**
	 * Spans are keyed by packet time for PACKET_TIME and by UTC time for every other scale,
	 * DVR_TIME included, while gaps are keyed by their startTime whatever the scale. Entries with
	 * equal keys replace each other in the TreeMap, so a gap that starts at the same time as a
	 * span replaces that span.
	 */
	public Collection<Object> getSpansAndGaps(DvrTimeScale timeScale) {
		TreeMap<Long, Object> sorter = new TreeMap<Long, Object>();
		DvrChunkSpan span = null;
		for (Iterator<?> iterator = spans.iterator(); iterator.hasNext();) {
			span = (DvrChunkSpan) iterator.next();
			if (timeScale == DvrTimeScale.PACKET_TIME)
				sorter.put(span.packetTimecode, span);
			else
				sorter.put(span.utcTimecode, span);
		}
		for (DvrSpanGap gap : gaps) {
			sorter.put(gap.startTime, gap);
		}
		// values() returns a view in ascending key order that mixes DvrChunkSpan and DvrSpanGap
		// objects.
		return sorter.values();
	}

	/**
	 * The Long is unboxed, so a null argument throws NullPointerException.
	 */
	public void setBitrate(Long bitrate) {
		this.bitrate = bitrate;
	}

	public long getBitrate() {
		return bitrate;
	}
}
