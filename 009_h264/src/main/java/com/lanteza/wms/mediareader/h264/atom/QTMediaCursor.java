/*
 * The constructor takes the tables from the track's sample table and places the cursor on sample
 * 0. moveToSample rebuilds the position by walking each table from its start. moveNextSample moves
 * it forward from the current entries. Both keep sttsIndex, the chunk fields, fileLoc and
 * cttsIndex in step with sample, and the getters read only those fields. The sample count comes
 * from the size table, or, when samples share one fixed size, from the sum of the time-to-sample
 * counts. Key frame lookups binary-search the sync table, whose entries count from 1.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample table: time (stts), file position (stsc, stco, stsz),
 * composition offset (ctts), key frames (stss) and sample description. Samples count from 0, timecodes are in
 * the track's timescale.
 */
public class QTMediaCursor
{
	protected QTAtomtrak trak = null;
	protected IFastIntBuffer timeToSample = null;
	protected IFastIntBuffer sampleToChunk = null;
	protected IFastLongBuffer chunkOffsets = null;
	protected IFastIntBuffer sampleSizes = null;
	protected IFastIntBuffer cttsValues = null;
	protected IFastLongBuffer syncSamples = null;
	/**
	 * The size every sample has when there is no per-sample size table.
	 */
	protected long sampleSize = 0;
	/**
	 * Kept when the media header gives no positive timescale.
	 */
	protected long timescale = 1000;
	protected long sampleCount = 0;

	protected long sample = 0;
	protected boolean atEnd = false;

	// where the current sample stands in the tables
	protected int sttsIndex = 0;
	protected long sttsFirstSample = 0;
	protected long sttsFirstTimecode = 0;
	protected int stscIndex = 0;
	protected long chunk = 0;
	protected long chunkFirstSample = 0;
	protected long fileLoc = 0;
	protected int cttsIndex = 0;
	protected long cttsFirstSample = 0;

	protected QTMediaCursor()
	{
	}

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		QTAtomstbl stbl = null;
		if (trak.getMdiaAtom() != null)
		{
			if (trak.getMdiaAtom().getTimescale() > 0)
				timescale = trak.getMdiaAtom().getTimescale();
			if (trak.getMdiaAtom().getMinfAtom() != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			sampleToChunk = stbl.getSampleToChunk();
			chunkOffsets = stbl.getChunkOffsets();
			sampleSizes = stbl.getSampleSizes();
			sampleSize = stbl.getSampleSize();
			cttsValues = stbl.getCttsValues();
			syncSamples = stbl.getSyncSamples();
		}
		// Without these three tables sampleCount stays 0, so moveToSample finds every sample
		// invalid and leaves the table positions as they are.
		if (timeToSample != null && sampleToChunk != null && chunkOffsets != null)
		{
			if (sampleSizes != null)
				sampleCount = sampleSizes.size();
			else
			{
				for (int i = 0; i < timeToSample.size(); i++)
					sampleCount += timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			}
		}
		// With no samples this returns false and only sets sample to 0.
		moveToSample(0);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return atEnd || sample < 0 || sample >= getSampleCount();
	}

	public void setAtEnd()
	{
		atEnd = true;
	}

	public void resetAtEnd()
	{
		atEnd = false;
	}

	public boolean isValidSample(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < getSampleCount();
	}

	public boolean moveToSample(long sampleNum)
	{
		atEnd = false;
		// A step of one from a valid position takes the incremental path; sample 0 and any other
		// jump rescan the tables.
		if (sampleNum == sample + 1 && sampleNum > 0 && sampleNum < sampleCount)
		{
			moveNextSample();
			return true;
		}
		// Set even when the sample is invalid, so isAtEnd reports true afterwards.
		sample = sampleNum;
		if (!isValidSample(sampleNum))
			return false;

		sttsIndex = 0;
		sttsFirstSample = 0;
		sttsFirstTimecode = 0;
		// Skips whole entries and adds count times duration. For example, entries (3,100),(2,50)
		// and sample 4 stop at entry 1 with first sample 3 and first timecode 300.
		while (sttsIndex < timeToSample.size())
		{
			long count = timeToSample.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			if (sampleNum < sttsFirstSample + count)
				break;
			sttsFirstSample += count;
			sttsFirstTimecode += count * timeToSample.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsIndex++;
		}

		stscIndex = 0;
		chunk = 0;
		chunkFirstSample = 0;
		int entries = sampleToChunk.size();
		for (int i = 0; i < entries; i++)
		{
			long firstChunk = sampleToChunk.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1;
			// Chunks count from 0 here. An entry's run ends at the next entry's first chunk, and
			// the last entry's run ends at the chunk count.
			long nextChunk = (i + 1 < entries) ? sampleToChunk.get(i + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 : chunkOffsets.size();
			long perChunk = sampleToChunk.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
			long runSamples = (nextChunk - firstChunk) * perChunk;
			// The last entry takes any sample past the runs. For example, entries {1,4},{3,2} with
			// 5 chunks and sample 9: entry 0 covers 8 samples, so chunk = 2 + (9-8)/2 = 2 and
			// chunkFirstSample = 8.
			if (sampleNum < chunkFirstSample + runSamples || i == entries - 1)
			{
				long chunks = perChunk > 0 ? (sampleNum - chunkFirstSample) / perChunk : 0;
				stscIndex = i;
				chunk = firstChunk + chunks;
				chunkFirstSample += chunks * perChunk;
				break;
			}
			chunkFirstSample += runSamples;
		}
		// The position is the chunk offset plus the sizes of the earlier samples in that chunk.
		fileLoc = getChunkOffset(chunk);
		for (long i = chunkFirstSample; i < sampleNum; i++)
			fileLoc += getSampleSize(i);

		cttsIndex = 0;
		cttsFirstSample = 0;
		if (cttsValues != null)
		{
			while (cttsIndex < cttsValues.size())
			{
				long count = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xFFFFFFFFL;
				if (sampleNum < cttsFirstSample + count)
					break;
				cttsFirstSample += count;
				cttsIndex++;
			}
		}
		return true;
	}

	public void moveNextSample()
	{
		// From an invalid position only the counter moves; the table positions are not rebuilt.
		if (!isValidSample(sample))
		{
			sample++;
			return;
		}
		// Read before the step, because fileLoc moves by the size of the sample being left.
		long size = getSize();
		sample++;
		// Past the last sample only the counter moves; the table positions stay on the last
		// sample.
		if (sample >= getSampleCount())
			return;

		while (sttsIndex < timeToSample.size())
		{
			long count = timeToSample.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			if (sample < sttsFirstSample + count)
				break;
			sttsFirstSample += count;
			sttsFirstTimecode += count * timeToSample.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsIndex++;
		}

		fileLoc += size;
		long perChunk = sampleToChunk.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
		// Entering the next chunk resets fileLoc to that chunk's offset. It moves to the next
		// sample to chunk entry once that entry's first chunk is reached.
		if (sample >= chunkFirstSample + perChunk)
		{
			chunkFirstSample += perChunk;
			chunk++;
			if (stscIndex + 1 < sampleToChunk.size() && chunk >= sampleToChunk.get(stscIndex + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1)
				stscIndex++;
			fileLoc = getChunkOffset(chunk);
		}

		if (cttsValues != null)
		{
			while (cttsIndex < cttsValues.size())
			{
				long count = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xFFFFFFFFL;
				if (sample < cttsFirstSample + count)
					break;
				cttsFirstSample += count;
				cttsIndex++;
			}
		}
	}

	public void movePrevSample()
	{
		// Stepping back from sample 0 marks the end instead of going negative.
		if (sample <= 0)
		{
			atEnd = true;
			return;
		}
		// A full rescan, since the tables are only walked forward.
		moveToSample(sample - 1);
	}

	protected long getChunkOffset(long chunkNum)
	{
		// Returns -1 for a chunk outside the offset table.
		if (chunkNum < 0 || chunkNum >= chunkOffsets.size())
			return -1;
		return chunkOffsets.getLong((int)chunkNum, 0);
	}

	protected long getSampleSize(long sampleNum)
	{
		if (sampleSizes != null)
			return sampleSizes.get((int)sampleNum, 0) & 0xFFFFFFFFL;
		return sampleSize;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		if (!isValidSample(sample))
			return 0;
		return getSampleSize(sample);
	}

	public long getTimecode()
	{
		// Past the last entry, the timecode is the total of all entries.
		if (sttsIndex >= timeToSample.size())
			return sttsFirstTimecode;
		// For example, first timecode 300, first sample 3 and duration 50 give sample 4 the
		// timecode 350.
		return sttsFirstTimecode + (sample - sttsFirstSample) * timeToSample.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	// composition offset of the current sample in timescale units
	public long getCTTS()
	{
		if (cttsValues == null || cttsIndex >= cttsValues.size())
			return 0;
		return cttsValues.get(cttsIndex, QTAtomstbl.CTTS_DURATION);
	}

	// sample description index of the current sample, counted from 0
	public long getSampleDesc()
	{
		if (sampleToChunk == null || stscIndex >= sampleToChunk.size())
			return 0;
		// The table counts descriptions from 1; both 0 and 1 map to 0.
		return Math.max(0, sampleToChunk.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1);
	}

	public boolean isKeyFrame()
	{
		if (syncSamples == null)
			return true;
		int index = findSyncIndex(sample);
		// A key frame only when the first sync entry at or after the sample is that very sample;
		// with no sync table, every sample counts as one.
		return index >= 0 && index < syncSamples.size() && syncSamples.getLong(index, 0) - 1 == sample;
	}

	// index of the first sync sample at or after sampleNum
	protected int findSyncIndex(long sampleNum)
	{
		int low = 0;
		int high = syncSamples.size();
		while (low < high)
		{
			// The unsigned shift keeps the midpoint right even if low + high overflows.
			int mid = (low + high) >>> 1;
			// Entries count from 1, so 1 is subtracted before comparing.
			if (syncSamples.getLong(mid, 0) - 1 < sampleNum)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return (int)getSampleCount();
		return syncSamples.size();
	}

	public long getKeyFrameSample(int index)
	{
		if (syncSamples == null)
			return index;
		return syncSamples.getLong(index, 0) - 1;
	}

	// seekType 1: key frame at or before the sample, 2: at or after it, 3: the nearest one
	public long findKeySample(long sampleNum, int seekType)
	{
		if (syncSamples == null || syncSamples.size() <= 0 || sampleNum < 0)
			return sampleNum;
		int index = findSyncIndex(sampleNum);
		// after and before are -1 when no sync sample lies on that side.
		long after = index < syncSamples.size() ? syncSamples.getLong(index, 0) - 1 : -1;
		if (after == sampleNum)
			return after;
		long before = index > 0 ? syncSamples.getLong(index - 1, 0) - 1 : -1;
		switch (seekType)
		{
			case 2:
				return after >= 0 ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// A tie goes to the earlier key frame. For example, with key frames at 0 and 10
				// and equal durations, sample 5 gives 0 and sample 6 gives 10.
				return (sampleToTimecode(after) - sampleToTimecode(sampleNum) < sampleToTimecode(sampleNum) - sampleToTimecode(before)) ? after : before;
			default:
				// Type 1 and any unknown type use the later key frame only when none lies before.
				return before >= 0 ? before : after;
		}
	}

	public long sampleToTimecode(long sampleNum)
	{
		// Walks the table from the start on every call.
		if (timeToSample == null || sampleNum < 0)
			return 0;
		long first = 0;
		long timecode = 0;
		for (int i = 0; i < timeToSample.size(); i++)
		{
			long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			long duration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (sampleNum < first + count)
				return timecode + (sampleNum - first) * duration;
			first += count;
			timecode += count * duration;
		}
		return timecode;
	}

	// the sample that plays at timecode (the last one when timecode lies past the end), -1 when there are none
	public long timecodeToSample(long timecode)
	{
		if (getSampleCount() <= 0)
			return -1;
		long first = 0;
		long start = 0;
		for (int i = 0; i < timeToSample.size(); i++)
		{
			long count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
			long duration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (timecode < start + count * duration)
				return first + (duration > 0 ? Math.max(0, timecode - start) / duration : 0);
			first += count;
			start += count * duration;
		}
		return getSampleCount() - 1;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return timeMillis * getTimescale() / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		// Integer division truncates; at timescale 44100, timecode 44099 gives 999.
		return timecode * 1000 / getTimescale();
	}

	public long getTotalTrackSize()
	{
		// Without a size table, every sample has the fixed size.
		if (sampleSizes == null)
			return sampleSize * getSampleCount();
		long total = 0;
		for (int i = 0; i < sampleSizes.size(); i++)
			total += sampleSizes.get(i, 0) & 0xFFFFFFFFL;
		return total;
	}
}
