/*
 * Collects the per-sample values of one track in plain lists as fragments are read: durations,
 * sizes, composition offsets, sync sample indexes, chunk runs and chunk file offsets. List
 * positions are the sample indexes, so values must be added in sample order. flush turns the lists
 * into QTAtomstbl tables: run-length entries for durations and composition offsets, one size per
 * sample, sync sample numbers counted from 1, a sample to chunk table that merges equal chunks,
 * and 8-byte chunk offsets. getSampleBytes lets a caller place the next chunk's file offset after
 * the bytes of earlier samples.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The samples of one track collected from all movie fragments; flush writes them into the track's sample table.
 */
public class QTFragmentTrakData
{
	int trakId = 0;
	long currentSample = 0;
	List<Integer> timeToSample = new ArrayList<Integer>();
	List<Integer> sampleSizes = new ArrayList<Integer>();
	List<Integer> ctts = new ArrayList<Integer>();
	/**
	 * A sorted set, so flush writes sync samples in ascending order and keeps each one once.
	 */
	TreeSet<Long> syncSamples = new TreeSet<Long>();
	/**
	 * Each entry is {samples in the chunk, sample description index}; addChunk raises the index to
	 * at least 1.
	 */
	List<int[]> chunks = new ArrayList<int[]>();
	List<Long> chunkFileOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(long count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		timeToSample.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	// sample index counted from 0
	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	public void addChunk(int samples, int sampleDescriptionIndex)
	{
		chunks.add(new int[]{samples, Math.max(1, sampleDescriptionIndex)});
	}

	public void addChunkFileOffset(long offset)
	{
		chunkFileOffsets.add(offset);
	}

	public long getSampleBytes(long firstSample, long count)
	{
		long bytes = 0;
		// Stops at the last known size. For example, sizes 10, 20, 30 with firstSample 1 and count
		// 5 give 20 + 30 = 50.
		for (long i = firstSample; i < firstSample + count && i < sampleSizes.size(); i++)
			bytes += sampleSizes.get((int)i);
		return bytes;
	}

	public void flush(QTAtomstbl stbl)
	{
		// With no samples collected, the sample table is left as it was.
		if (sampleSizes.size() <= 0)
			return;

		stbl.setTimeToSample(runLengths(timeToSample));
		stbl.setCttsValues(runLengths(ctts));

		byte[] sizes = new byte[sampleSizes.size() * 4];
		for (int i = 0; i < sampleSizes.size(); i++)
			BufferUtils.intToByteArray(sampleSizes.get(i), sizes, i * 4, 4);
		stbl.setSampleSizes(intTable(sizes, 4));
		stbl.setSampleCount(sampleSizes.size());

		if (syncSamples.size() > 0)
		{
			byte[] sync = new byte[syncSamples.size() * 4];
			int i = 0;
			for (Long sample : syncSamples)
				BufferUtils.intToByteArray((int)(sample + 1), sync, (i++) * 4, 4);
			FastLongDirect syncTable = new FastLongDirect();
			syncTable.setEntrySize(4);
			syncTable.setDataSize(4);
			syncTable.setData(sync);
			stbl.setSyncSamples(syncTable);
		}

		// sample to chunk: first chunk (from 1), samples per chunk, sample description (from 1)
		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			int[] last = stsc.size() > 0 ? stsc.get(stsc.size() - 1) : null;
			// A new entry starts only when the samples per chunk or the description index changes.
			// For example, chunks {5,1},{5,1},{3,1} give entries {1,5,1} and {3,3,1}.
			if (last == null || last[1] != chunk[0] || last[2] != chunk[1])
				stsc.add(new int[]{i + 1, chunk[0], chunk[1]});
		}
		byte[] stscBytes = new byte[stsc.size() * 12];
		for (int i = 0; i < stsc.size(); i++)
			for (int j = 0; j < 3; j++)
				BufferUtils.intToByteArray(stsc.get(i)[j], stscBytes, i * 12 + j * 4, 4);
		stbl.setSampleToChunk(intTable(stscBytes, 12));

		// Offsets are written as 8-byte values in the order the chunks were added.
		byte[] offsets = new byte[chunkFileOffsets.size() * 8];
		for (int i = 0; i < chunkFileOffsets.size(); i++)
			BufferUtils.longToByteArray(chunkFileOffsets.get(i), offsets, i * 8, 8);
		FastLongDirect chunkTable = new FastLongDirect();
		chunkTable.setEntrySize(8);
		chunkTable.setDataSize(8);
		chunkTable.setData(offsets);
		stbl.setChunkOffsets(chunkTable);
	}

	// (count, value) entries as the time to sample and composition offset atoms hold them
	private static FastIntDirect runLengths(List<Integer> values)
	{
		List<int[]> entries = new ArrayList<int[]>();
		for (Integer value : values)
		{
			int[] last = entries.size() > 0 ? entries.get(entries.size() - 1) : null;
			// Consecutive equal values share one entry; for example, durations 512, 512, 1024
			// become (2,512) and (1,1024).
			if (last != null && last[1] == value)
				last[0]++;
			else
				entries.add(new int[]{1, value});
		}
		byte[] data = new byte[entries.size() * 8];
		for (int i = 0; i < entries.size(); i++)
		{
			BufferUtils.intToByteArray(entries.get(i)[0], data, i * 8, 4);
			BufferUtils.intToByteArray(entries.get(i)[1], data, i * 8 + 4, 4);
		}
		return intTable(data, 8);
	}

	private static FastIntDirect intTable(byte[] data, int entrySize)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		// Fields are 4 bytes each, matching the values written above; entrySize gives the bytes
		// per entry.
		table.setDataSize(4);
		table.setData(data);
		return table;
	}
}
