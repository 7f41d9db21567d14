/*
 * Each add builds one byte entry per sample: the IV, then, if there are subsamples, a 2-byte count
 * and 6 bytes per subsample (2 clear, 4 encrypted). Entries wait in a list until flush joins them
 * into one PacketFragment and adds its length to the size. The count covers every entry added,
 * flushed or not. The key id, algorithm and IV length keep the last values seen.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of a fragment (IV and subsamples of each sample), as the
 * sample encryption box of a fragment carries them. Entries are gathered with add and become
 * fragments with flush.
 */
public class PlayReadySampleData
{
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private List<byte[]> pendingEntries = new ArrayList<byte[]>();
	private int count = 0;
	private int size = 0;
	private boolean subSamples = false;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	/**
	 * Stays 8 until an entry with an IV sets it to that IV's length.
	 */
	private int ivLen = 8;

	public void add(PlayReadyEncryptionResult result)
	{
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		addEntry(result.getIv(), segments.toArray(new PlayReadySubSampleInfo[segments.size()]));
	}

	/** Adds the encryption entry of a sample of an encrypted MP4 file */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sample)
	{
		PlayReadySampleInfo sampleInfo = trak.getPlayReadySampleInfo(reader, sample);
		if (sampleInfo == null)
			return;
		// The last sample read from a file sets the algorithm; its key id is kept only when the
		// sample carries its own.
		algorithmId = sampleInfo.algorithmID;
		if (sampleInfo.isLocalKeyId)
			keyId = sampleInfo.keyID;
		addEntry(sampleInfo.iv, sampleInfo.subSample);
	}

	private final void addEntry(byte[] iv, PlayReadySubSampleInfo[] subSampleInfos)
	{
		int ivSize = iv == null ? 0 : iv.length;
		int subSampleCount = subSampleInfos == null ? 0 : subSampleInfos.length;
		// Example: an 8-byte IV and 2 subsamples give 8 + 2 + 2 * 6 = 22 bytes. No IV and no
		// subsamples give an empty entry, which is still counted.
		byte[] entry = new byte[ivSize + (subSampleCount > 0 ? 2 + subSampleCount * 6 : 0)];
		if (iv != null)
		{
			System.arraycopy(iv, 0, entry, 0, ivSize);
			ivLen = ivSize;
		}
		if (subSampleCount > 0)
		{
			// Once any entry has subsamples the flag stays true.
			subSamples = true;
			int pos = ivSize;
			BufferUtils.intToByteArray(subSampleCount, entry, pos, 2);
			pos += 2;
			for (PlayReadySubSampleInfo subSample : subSampleInfos)
			{
				BufferUtils.intToByteArray(subSample.bytesClear, entry, pos, 2);
				BufferUtils.intToByteArray(subSample.bytesEncrypted, entry, pos + 2, 4);
				pos += 6;
			}
		}
		pendingEntries.add(entry);
		count++;
	}

	/** Moves the gathered entries into one fragment */
	public void flush()
	{
		int len = 0;
		for (byte[] entry : pendingEntries)
			len += entry.length;
		// If every pending entry is empty nothing is added; those entries stay listed but add no
		// bytes to a later flush.
		if (len <= 0)
			return;
		byte[] buffer = new byte[len];
		int pos = 0;
		for (byte[] entry : pendingEntries)
		{
			System.arraycopy(entry, 0, buffer, pos, entry.length);
			pos += entry.length;
		}
		pendingEntries.clear();
		fragments.add(new PacketFragment(buffer, 0, len));
		// size totals the bytes of all fragments made so far.
		size += len;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		return size;
	}

	public int getCount()
	{
		return count;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
