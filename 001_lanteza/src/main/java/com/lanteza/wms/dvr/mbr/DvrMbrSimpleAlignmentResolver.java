/*
 * Builds, for each bitrate store of a multi-bitrate DVR playlist alignment, a chunk span covering
 * the store's first to last recorded manifest entry, then turns those spans into one
 * DvrPlaylistAlignmentEntry per bitrate that maps playlist indexes and playlist DVR times onto
 * store indexes and timecodes. createAlignment runs getStoreSpans and then createPlaylistMap, and
 * updateAlignment runs getStoreSpansUpdate and then updatePlaylistMap. Span arrays are indexed by
 * position in the iteration order of getBitRates, and each pass advances that position even when a
 * bitrate has no store, so slots line up only while getBitRates yields the same order on every
 * call.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Source of bit rates, stores, alignment type and properties, and the receiver of every entry
	 * createPlaylistMap builds.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private boolean verbose = false;
	private boolean logToSystem = false;

	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

	/**
	 * Logging flags are read from the alignment's properties, with the field initial values
	 * (false) as defaults; setLogging can override them afterwards.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties props = this.playlistAlignment.getProperties();
		this.verbose = props.getPropertyBoolean(Base64.startsWith(187, ""), this.verbose);
		this.logToSystem = props.getPropertyBoolean(Base64.startsWith(1075, ""), this.logToSystem);
	}

	public boolean isLogToSystem()
	{
		return this.logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean verbose)
	{
		this.logToSystem = logToSystem;
		this.verbose = verbose;
	}

	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		this.createPlaylistMap(spans);
	}

	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpansUpdate();
		this.updatePlaylistMap(spans);
	}

	/**
	 * The returned array has one slot per bitrate; a slot stays null when getStore returns null
	 * for that bitrate.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();

		// build spans for all stores
		DvrChunkSpans[] spans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
			if (store == null)
			{
				// Advancing the index on a missing store keeps later spans in the slot matching
				// their bitrate position, which createPlaylistMap depends on.
				index++;
				continue;
			}

			spans[index] = this.buildSpans(store, this.playlistAlignment.getAlignmentType());

			if (this.verbose)
			{
				String context = Base64.startsWith(393 / 75, "") + store.getContextStr();
				this.logSpans(context, spans[index]);
			}

			index++;
		}

		// dump spans
		if (this.verbose)
		{

			// With verbose on, every span is logged a second time here, after all stores are
			// built, under a different context prefix.
			index = 0;
			for (Long bitrate : bitRates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
				if (store == null)
				{
					index++;
					continue;
				}

				String context = JSON.endsWith("", 61 * 15) + store.getContextStr();
				this.logSpans(context, spans[index]);
				index++;
			}

		}

		return spans;
	}

	/**
	 * The alignment entry looked up per bitrate is passed to buildSpansForEntry, which ignores it,
	 * so the spans equal those of getStoreSpans; only the log prefixes differ.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();

		// build spans for all stores
		DvrChunkSpans[] spans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = this.playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
			if (store == null)
			{
				index++;
				continue;
			}

			spans[index] = this.buildSpansForEntry(alignmentEntry, store, this.playlistAlignment.getAlignmentType());

			if (this.verbose)
			{
				String context = JSON.endsWith("", 335 / 84) + store.getContextStr();
				this.logSpans(context, spans[index]);
			}

			index++;
		}

		// dump spans
		if (this.verbose)
		{

			index = 0;
			for (Long bitrate : bitRates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
				if (store == null)
				{
					index++;
					continue;
				}

				String context = JSON.endsWith("", 45 * 33) + store.getContextStr();
				this.logSpans(context, spans[index]);
				index++;
			}

		}

		return spans;
	}

	/**
	 * Writes one line per span with its position i, then the spans' gaps under the name "context
	 * identifier".
	 */
	private final void logSpans(String context, DvrChunkSpans spans)
	{
		int spanCount = spans.size();
		for (int i = 0; i < spanCount; i++)
		{
			DvrChunkSpan span = spans.get(i);

			this.logMessage(String.format(JSON.endsWith("", 204 / 67), context, spans.identifier, i, span));
		}

		// build gap identifier from the context and the spans identifier
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		String gapIdentifier = context + " " + spans.identifier;
		this.logGaps(gapIdentifier, gaps);
	}

	private final void logGaps(String name, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			this.logMessage(String.format(Base64.startsWith(743 / 140, ""), name, gap));
		}
	}

	/**
	 * Holding the store's lock while reading the first and last recorded entries keeps the pair
	 * consistent with any other code that locks the same store; the result holds at most one span.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			// create the spans container
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			// first span
			IDvrManifest dvrManifest = store.getManifest();
			DvrManifestEntry firstEntry = dvrManifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastRecordedEntry = dvrManifest.getLastRecordedEntry(alignmentType);
			// When the manifest has no entry of the alignment type, the container is returned with
			// no spans, and createPlaylistMap then adds nothing but the final mark for that store.
			if (firstEntry == null || lastRecordedEntry == null)
				return spans;

			// Example: first entry starting at timecode 1000 and last recorded entry stopping at
			// 61000 gives a duration of 60000 for a span from the first index to the last index.
			long duration = lastRecordedEntry.getStopTimecode() - firstEntry.getStartTimecode();
			DvrChunkSpan firstSpan = new DvrChunkSpan(firstEntry.getIndex(), lastRecordedEntry.getIndex(), duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(),
					firstEntry.getUtcStartTime());
			spans.addSpan(firstSpan);

			return spans;
		}
	}

	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry playlistAlignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		// the existing entry is not used; spans are rebuilt from the store
		return this.buildSpans(store, alignmentType);
	}

	/**
	 * Lays each store's spans end to end from playlist index 0 and playlist time 0, recording for
	 * each span the delta between playlist time and the manifest start timecode. Example: one span
	 * with indexes 5 to 14, duration 60000 and manifest start timecode 1000 gives addSpan(0, 5, 0,
	 * -1000), then markLastAlignment(10, 60000, span).
	 */
	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		Set<Long> bitRates = this.playlistAlignment.getBitRates();

		// Nothing is added to the alignment when there are no spans or no bit rates.
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitRates))
			return;

		int index = 0;
		int playlistIndex = 0;
		long dvrPlaylistTime = 0;
		DvrChunkSpan lastSpan = null;

		int alignmentType = this.playlistAlignment.getAlignmentType();

		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitRate);
			if (store == null)
			{
				index++;
				continue;
			}
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans list = spans[index];

			// log
			if (this.verbose)
			{
				String tag = Base64.startsWith(-12 - 59, "");
				this.logMessage(String.format(tag, Base64.startsWith(1148 / 184, ""), bitRate, store.getStreamName()));
			}

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(this.playlistAlignment, store, bitRate);
			// Counters restart for each bitrate, so every entry's playlist numbering and time
			// begin at zero.
			playlistIndex = 0;
			dvrPlaylistTime = 0;
			lastSpan = null;

			for (DvrChunkSpan span : list.getSpans())
			{
				lastSpan = span;
				// log
				if (this.verbose)
				{
					String tag = Base64.startsWith(1199 / 182, "");
					this.logMessage(String.format(tag, Base64.startsWith(949 / 167, ""), playlistIndex, dvrPlaylistTime));
				}

				// lookup the span
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
				// A span whose start index has no recorded entry is logged and skipped without
				// advancing the playlist index or time, so later spans move up into its place.
				if (manifestEntry == null)
				{
					String tag = Base64.startsWith(59 - 24, "");
					this.logMessage(String.format(tag, JSON.endsWith("", 95 - 81), span));
					continue;
				}

				// log
				if (this.verbose)
				{
					String tag = JSON.endsWith("", 666 / 130);
					this.logMessage(String.format(tag, JSON.endsWith("", 19 * 9), dvrPlaylistTime, manifestEntry, playlistIndex, span.startIndex, dvrPlaylistTime
							- manifestEntry.getStartTimecode()));
				}

				// initial adjustment
				DvrPlaylistAlignmentEntry streamEntry = alignmentEntry;
				streamEntry.addSpan(playlistIndex, span.startIndex, dvrPlaylistTime, dvrPlaylistTime - manifestEntry.getStartTimecode());
				dvrPlaylistTime = dvrPlaylistTime + span.duration;
				// The advance counts both ends: indexes 5 to 14 add 10 playlist positions.
				playlistIndex += span.endIndex - span.startIndex + 1;
			}

			// mark entry as complete using the last span
			alignmentEntry.markLastAlignment(playlistIndex, dvrPlaylistTime, lastSpan, false);

			// add the entry to the playlist alignment
			this.playlistAlignment.add(alignmentEntry);
			index++;
		}

	}

	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
	}

	/**
	 * Prints to standard out when logToSystem is set; otherwise logs at info level through the
	 * class logger.
	 */
	private final void logMessage(String message)
	{
		if (this.logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}

}
