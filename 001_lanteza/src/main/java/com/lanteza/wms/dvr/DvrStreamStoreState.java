/*
 * Carries five booleans describing a DVR stream store and packs them into two bytes, a version
 * byte of 1 followed by a flag byte, which deserialize reads back into an equal state.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * The recording and playing state of a DVR stream store, as it is sent to repeater edges.
 */
public class DvrStreamStoreState
{
	private boolean isRecording = false;
	private boolean isRecordingPaused = false;
	private boolean isLive = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		this.isRecording = isRecording;
		this.isRecordingPaused = isRecordingPaused;
		this.isLive = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	// format: version(1), flags(1): recording, paused, live, canRecord, canPlay
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// Bits 0x01 to 0x10 follow field order; recording and canPlay alone give 0x11.
			int flags = (isRecording ? 0x01 : 0) | (isRecordingPaused ? 0x02 : 0) | (isLive ? 0x04 : 0) | (canRecord ? 0x08 : 0) | (canPlay ? 0x10 : 0);
			// deserialize reads this byte but does not check it.
			dos.writeByte(1);
			dos.writeByte(flags);
		}
		catch (Exception e)
		{
			// Reached only if a write throws; the bytes written so far are still returned below.
			WMSLoggerFactory.getLogger(DvrStreamStoreState.class).error("serialize", e);
		}
		return baos.toByteArray();
	}

	public static DvrStreamStoreState deserialize(byte[] data)
	{
		// Expects at least two bytes; a shorter array makes get throw BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.get(); // version
		// The byte is sign-extended to int, which leaves the five low flag bits unchanged.
		int flags = buffer.get();
		return new DvrStreamStoreState((flags & 0x01) != 0, (flags & 0x02) != 0, (flags & 0x04) != 0, (flags & 0x08) != 0, (flags & 0x10) != 0);
	}

	@Override
	public String toString()
	{
		return "{isRecording:" + isRecording + ", isRecordingPaused:" + isRecordingPaused + ", isLive:" + isLive + ", canRecord:" + canRecord + ", canPlay:" + canPlay + "}";
	}
}
