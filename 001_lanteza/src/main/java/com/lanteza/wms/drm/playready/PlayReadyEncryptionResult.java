/*
 * PlayReadySampleData.add reads this result, writing the IV and each segment's clear and encrypted
 * byte counts into one sample entry. The fragments hold the sample's bytes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * An encrypted sample: its IV, its bytes as fragments and, for video, its subsamples.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Segments stay in the order added, which becomes the order of the subsample pairs in the
	 * entry.
	 */
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}

	@Override
	public String toString()
	{
		// Prints the IV in hex and only the number of subsamples.
		return "{PlayReadyEncryptionResult: iv:" + (iv == null ? "null" : BufferUtils.encodeHexString(iv)) + " subsamples:" + segments.size() + "}";
	}
}
