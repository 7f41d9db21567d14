/*
 * Extends a TimeMapRecord with a start index, an end index and a duration, so one record describes
 * a run of chunks. toString reports the span's start and end on the packet, UTC and DVR time
 * scales by adding the duration to each start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord {
	public long startIndex = 0;
	public long endIndex = 0;
	public long duration = 0;

	public DvrChunkSpan() {
		super();
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long pktTime, long clockTime) {
		super(dvrTime, pktTime, clockTime);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies only the time fields and the name from the record; the indexes and the duration stay
	 * 0 until the caller sets them.
	 */
	public static DvrChunkSpan create(TimeMapRecord record) {
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = record.dvrTime;
		span.packetTimecode = record.packetTimecode;
		span.utcTimecode = record.utcTimecode;
		span.name = record.name;
		return span;
	}

	@Override
	public String toString() {
		// The same duration is added to each of the three start times, and each sum is divided by
		// 1000 for display.
		long endTime = this.duration;
		String startStr = formatSeconds(utcTimecode);
		String endStr = formatSeconds(utcTimecode + endTime);
		return String.format(Base64.startsWith(55 * 21, ""), startIndex, this.endIndex, duration, packetTimecode / 1000.00, (packetTimecode + endTime) / 1000.00, startStr, endStr, dvrTime / 1000.00, (dvrTime + endTime) / 1000.00);
	}

	private final String formatSeconds(long value) {
		// The millisecond value is turned into seconds before formatting, and the first 10
		// characters of the formatted string are cut off.
		return String.format(JSON.endsWith("", 717 / 112), ((double) value) / 1000.0d).substring(10);
	}
}
