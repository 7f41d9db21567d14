/*
 * Reads bytes across a list of packet fragments as one stream, each fragment giving a buffer,
 * offset and length. getByte moves to the next non-empty fragment when the current one is used up.
 * It keeps its position in fields that skip also advances directly. The static trim cuts a list
 * down to a byte limit.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte call advances to fragment 0.
	 */
	private int fragmentIndex = -1;
	private int offsetInFragment = 0;
	private int bytesRead = 0;

	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLength = 0;

	private int totalLength = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}

	/**
	 * Used to trim a set of packet fragments so that the total length doesn't exceed a given length
	 * 
	 * @param fragments
	 *            The fragments to trim
	 * @param length
	 *            The length to limit the fragments to
	 */
	public static void trim(List<IPacketFragment> fragments, int length)
	{
		// Example with fragment lengths 4, 4, 4 and length 6: the first stays 4, the second is cut
		// to 2, and the third is collected for removal; a length of 0 removes every fragment.
		int totalLen = 0;
		List<IPacketFragment> fragmentsToRemove = null;
		for (IPacketFragment fragment : fragments)
		{
			if (totalLen >= length)
			{
				if (fragmentsToRemove == null)
					fragmentsToRemove = new ArrayList<IPacketFragment>();
				fragmentsToRemove.add(fragment);
				continue;
			}

			int fragmentLen = fragment.getLen();
			if (totalLen + fragmentLen <= length)
			{
				totalLen += fragmentLen;
				continue;
			} else
			{
				fragment.setLen(length - totalLen);
				totalLen += (length - totalLen);
			}
		}

		// Removal waits until after the loop because removing from the list while iterating it
		// would throw ConcurrentModificationException.
		if (fragmentsToRemove != null)
			fragments.removeAll(fragmentsToRemove);

		return;
	}

	public int remaining()
	{
		return totalLength - bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}

	public int getByte()
	{
		int returnData = 0;

		if (fragmentIndex == -1 || offsetInFragment >= currentLength)
		{
			while (true)
			{
				fragmentIndex++;
				currentBuffer = null;

				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					currentOffset = fragment.getOffset();
					currentLength = fragment.getLen();
					// skip empty fragments
					if (currentBuffer != null && currentLength <= 0)
						continue;
				}

				break;
			}
			offsetInFragment = 0;
		}

		// Past the last fragment, or on a fragment with a null buffer, this stays null and the
		// call returns 0 without counting a byte.
		if (currentBuffer != null)
		{
			returnData = currentBuffer[currentOffset + offsetInFragment] & 0xff;

			offsetInFragment++;
			bytesRead++;
		}

		return returnData;
	}

	public void skip()
	{
		getByte();
	}

	public void skip(int numBytes)
	{
		if (numBytes <= 0)
		{
			if (numBytes < 0)
			{
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.startsWith(118 + 31, "") + numBytes);
			}
			return;
		}

		// Example with fragments of 3 and 5 bytes, starting fresh, skip(6): it reads one byte and
		// jumps the 2 left in the first fragment. It then reads the second fragment's first byte
		// through getByte and advances 2 more, so the next read is at index 3.
		int currentIndex = 0;

		getByte();
		currentIndex++;

		while (true)
		{
			int found = numBytes - currentIndex;

			if (found == 0)
			{
				return;
			} else if ((found) > (currentLength - offsetInFragment))
			{
				int skipBytes = currentLength - offsetInFragment;

				currentIndex += skipBytes;
				offsetInFragment += skipBytes;
				bytesRead += skipBytes;

				getByte();
				currentIndex++;
			} else
			{
				currentIndex += numBytes - currentIndex;
				offsetInFragment += found;
				bytesRead += found;
			}

			if (currentIndex == numBytes)
				break;
		}
	}

	public void get(byte[] buffer)
	{
		get(buffer, 0, buffer.length);
	}

	public void get(byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			buffer[offset + i] = (byte) getByte();
		}
	}

}
