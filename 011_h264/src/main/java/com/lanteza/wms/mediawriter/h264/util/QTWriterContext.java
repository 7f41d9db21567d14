/*
 * Holds the state shared by every track while one QuickTime-style movie file is written: brands,
 * movie timescale, creation time, the tracks, and the offsets loaded when appending. Tracks report
 * each packet through addPacket, which measures the gap since the last flush in movie timescale
 * units; once it reaches flushInterval, it asks every track to write its queued samples to the
 * output file. flush(out) does the same but finalizes, so each track closes its sample tables.
 * Tracks spill their table blocks into the temporary file given to setTmpOut. The start-location
 * stack pairs each push with a later pop in last-in, first-out order.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equals 2^32, the first value that no longer fits in 32 unsigned bits.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0x0000000100000000L;
	/**
	 * One array is handed to every caller of getWorkBuffer, so its contents only last until the
	 * next user writes to it.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = JSON.endsWith("", 42 - -14);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[] { Base64.startsWith(91-24, ""), JSON.endsWith("", 418/66), JSON.endsWith("", 780/205) };

	/**
	 * Both collections hold the tracks. The map keeps one track per type, while the list keeps
	 * insertion order; adding a second track of an existing type replaces the map entry but leaves
	 * both in the list.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();

	private Stack<Long> startLocStack = new Stack<Long>();

	/**
	 * Movie ticks per second; flushInterval below copies this value at construction, so a later
	 * setTimescale does not change the flush interval.
	 */
	private long timescale = 90000;
	private long time = 0;
	
	/**
	 * -1 means no location has been set yet.
	 */
	private long mdatLocation = -1;

	/**
	 * -1 means no packet has been seen; the first packet sets it.
	 */
	private long lastPacketTime = -1;
	private long flushInterval = timescale; // 1 second

	private RandomAccessFile tmpOut = null;
	
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * -1 marks both append offsets as not loaded, which isAppendLoaded and isMoovAboveMDat test
	 * for.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	
	private long appendDuration = 0;
	
	private boolean debugLog = false;
	private String outPath = "";
	
	private int highestAtomVersion = 0;

	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		// seconds since 1904-01-01 (QuickTime epoch)
		time = new Date().getTime();
		// Milliseconds are cut to whole seconds before the shift, e.g. 1700000000123 ms becomes
		// 1700000000 s.
		time = ((int)(time / 1000)) + 0x7C25B080L;
	}
	
	public void updateHighestAtomVersion(int atomVersion)
	{
		// Only raises the value, so it ends as the largest version reported.
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers cannot change the track list, though the track objects
		// themselves are shared.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		Integer key = new Integer(track.getTrackType());
		tracksByType.put(key, track);
		tracks.add(track);
	}

	/**
	 * Creates and registers a track on first request, so getVideoTrack, getAudioTrack and
	 * getDataTrack never return null but do add a track that later flushes and getNextTrackId will
	 * count.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer key = new Integer(trackType);
		QTWriterContextTrack track = tracksByType.get(key);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(key, track);
			tracks.add(track);
		}
		return track;
	}

	/**
	 * The timestamp must already be in movie timescale. For example, with flushInterval 90000, a
	 * first packet at 1000 sets the reference; a packet at 91000 gives delta 90000 and triggers a
	 * flush. Only a successful flush moves the reference, so a failed one is retried on the next
	 * packet.
	 */
	public MediaWriterStatus addPacket(RandomAccessFile out, long pktSize, long timestamp)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		
		if (lastPacketTime < 0)
			lastPacketTime = timestamp;
		
		long delta = timestamp - lastPacketTime;

		if (delta >= flushInterval)
		{
			status = flush(out, false);
			if (status.isSuccess())
				lastPacketTime = timestamp;
		}
			
		return status;
	}

	public MediaWriterStatus flush(RandomAccessFile out)
	{
		return flush(out, true);
	}
	
	/**
	 * Tracks are visited in map order, and only the last track's status is returned, so an earlier
	 * track's failure is overwritten.
	 */
	public MediaWriterStatus flush(RandomAccessFile out, boolean isFinalize)
	{
		MediaWriterStatus status = new MediaWriterStatus();

		Collection<QTWriterContextTrack> values = tracksByType.values();
		Iterator<QTWriterContextTrack> valueIter = values.iterator();
		while (valueIter.hasNext())
		{
			QTWriterContextTrack track = valueIter.next();
			status = track.flush(out, isFinalize);
		}

		return status;
	}

	public void pushStartLoc(long location)
	{
		startLocStack.push(location);
	}

	/**
	 * Throws EmptyStackException if called more often than pushStartLoc.
	 */
	public long popStartLoc()
	{
		return startLocStack.pop();
	}

	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Takes the longest track, each converted to the movie timescale.
	 */
	public long getDuration()
	{
		long duration = 0;

		Collection<QTWriterContextTrack> values = tracksByType.values();
		Iterator<QTWriterContextTrack> valueIter = values.iterator();
		while (valueIter.hasNext())
		{
			QTWriterContextTrack track = valueIter.next();
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}

		return duration;
	}
	
	/**
	 * Ids are 1-based and counted from the map, so calling this before adding a track gives that
	 * track's id, e.g. 3 when two tracks exist.
	 */
	public int getNextTrackId()
	{
		return tracksByType.size()+1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long location)
	{
		mdatLocation = location;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem tmpItem)
	{
		moovAtomTmpItem = tmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long offset)
	{
		mdatAppendOffset = offset;
	}
	
	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}
	
	public void setMoovAppendOffset(long offset)
	{
		moovAppendOffset = offset;
	}
	
	public boolean isAppendLoaded()
	{
		// Append data counts as loaded only when both offsets have been set.
		return moovAppendOffset != -1 && mdatAppendOffset != -1;
	}
	
	public boolean isMoovAboveMDat()
	{
		// True when the existing file holds moov at a lower offset than mdat.
		return moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	/**
	 * For example, 180000 ticks at timescale 90000 gives 2000 ms; a zero timescale returns 0
	 * instead of dividing by zero.
	 */
	public long getAppendDurationMillis()
	{
		if (timescale != 0)
			return appendDuration * 1000 / timescale;
		return 0;
	}
	
	public void setAppendDuration(long duration)
	{
		appendDuration = duration;
	}
	
	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom atom)
	{
		mdatAppendAtom = atom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

}
