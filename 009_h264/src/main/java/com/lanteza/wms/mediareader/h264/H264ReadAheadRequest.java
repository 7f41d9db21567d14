/*
 * Gathers sample locations for video (type 9), audio (type 8) and all other tracks, then reads
 * their bytes from the file into one buffer in file-offset order, merging ranges that touch into
 * single seek-and-read calls. addPacket fills per-type arrays indexed by sample number relative to
 * the first sample added, run gives each packet its buffer and position, and getReadAheadPacket
 * looks packets up afterwards. run and waitForComplete share the object's monitor: run sets
 * complete and notifies, and waitForComplete blocks until that happens. clear resets counts and
 * state for reuse but keeps the arrays and the buffer.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Starting capacity of each packet array and the step by which it grows.
	 */
	public final static int BLOCKSIZE = 100;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;
	private byte[] buffer = null;
	private IRandomAccessReader fileReader = null;
	private boolean complete = false;
	private long readAheadTrigger = 0L;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	public void clear()
	{
		videoBase = 0;
		videoCount = 0;

		audioBase = 0;
		audioCount = 0;

		dataBase = 0;
		dataCount = 0;
		fileReader = null;
		complete = false;
		readAheadTrigger = 0L;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Each type's array is indexed by s1 minus the s1 of the first packet of that type. run and
	 * getReadAheadPacket treat the first count slots as filled, so samples must be added with
	 * consecutive numbers. Example: with base 500 and a 100-slot array, s1 600 gives offset 100,
	 * and the array grows to 200 slots.
	 */
	public void addPacket(int type, long s1, long s2, long ss1, long ss2)
	{
		H264ReadAheadPacket p = new H264ReadAheadPacket(type, s1, s2, ss1, ss2);

		if (type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (videoCount == 0)
				videoBase = s1;
			
			int offset = (int) (s1 - videoBase);
			if (offset >= videoPackets.length)
			{
				H264ReadAheadPacket[] newVideoPackets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, newVideoPackets, 0, videoPackets.length);
				videoPackets = newVideoPackets;
			}
			
			videoPackets[offset] = p;
			videoCount++;
		}
		else if (type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
				audioBase = s1;
			
			int offset = (int) (s1 - audioBase);
			if (offset >= audioPackets.length)
			{
				H264ReadAheadPacket[] newAudioPackets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, newAudioPackets, 0, audioPackets.length);
				audioPackets = newAudioPackets;
			}
			
			audioPackets[offset] = p;
			audioCount++;
		}
		else
		{
			// Every type other than 8 and 9 goes into the data array.
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBase = s1;

			int offset = (int) (s1 - dataBase);
			if (offset >= dataPackets.length)
			{
				H264ReadAheadPacket[] newDataPackets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, newDataPackets, 0, dataPackets.length);
				dataPackets = newDataPackets;
			}
			
			dataPackets[offset] = p;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileReader)
	{
		this.fileReader = fileReader;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns null when s1 falls outside the range added for that type. For data packets with a
	 * conversion handler set, the stored bytes go through the handler; a non-null result comes
	 * back in a clone that points at the new array from offset 0, so the stored packet stays as it
	 * was for later calls.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long s1)
	{
		int offset = 0;
		if (type == 9)
		{
			offset = (int) (s1 - videoBase);
			if (offset >= 0 && offset < videoCount)
				return videoPackets[offset];
		}
		else if (type == 8)
		{
			offset = (int) (s1 - audioBase);
			if (offset >= 0 && offset < audioCount)
				return audioPackets[offset];
		}
		else
		{
			offset = (int) (s1 - dataBase);
			if (offset >= 0 && offset < dataCount)
			{
				H264ReadAheadPacket rap = dataPackets[offset];
				
				if (dataDataToAMFHandler != null)
				{
					byte result[] = dataDataToAMFHandler.dataDataToAMF(s1, dataTrack, dataPackets[offset].getBuffer(), dataPackets[offset].getBufferOffet(), (int) dataPackets[offset].getSize());
					if (result != null)
					{
						rap = rap.clone();
						rap.buffer = result;
						rap.boffset = 0;
						rap.size = result.length;
					}
				}

				return rap;
			}
		}

		return null;
	}

	/**
	 * The first check skips locking once run has finished. The second check, made under the
	 * monitor, keeps the method from waiting after the notify has already happened. An interrupt
	 * is logged and the method returns even though complete is not set.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch (Exception ex)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(Base64.startsWith(122 - 84, ""), ex);
				}
			}
		}
	}

	public void run()
	{
        synchronized (this)
        {
			H264ReadAheadPacket[] ordered_packets = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
			
			int vi = 0;
			int ai = 0;
			int di = 0;
			int ni = 0;
			long rbuffersize = 0L;
			
			// Each step takes the packet with the lowest file offset among the three array heads.
			// A type with no packets left reports Long.MAX_VALUE, so it never wins. Ties go to
			// audio, then video. rbuffersize adds up the sizes of all packets.
			do
			{
				long voffset = vi < videoCount ? videoPackets[vi].foffset : Long.MAX_VALUE;
				long aoffset = ai < audioCount ? audioPackets[ai].foffset : Long.MAX_VALUE;
				long doffset = di < dataCount ? dataPackets[di].foffset : Long.MAX_VALUE;
				
				if (aoffset <= voffset && aoffset <= doffset)
				{
					ordered_packets[ni] = audioPackets[ai++];
				}
				else if (voffset <= aoffset && voffset <= doffset)
				{
					ordered_packets[ni] = videoPackets[vi++];
				}
				else
				{
					ordered_packets[ni] = dataPackets[di++];
				}
				
				rbuffersize += ordered_packets[ni].size;
				ni++;
			}
			while(ni < ordered_packets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

			// The buffer is kept across runs and only replaced when it is too small for this
			// batch.
			if (buffer == null)
				buffer = new byte[(int) rbuffersize];
			if (buffer.length < rbuffersize)
				buffer = new byte[(int) rbuffersize];

			// Next write position in the buffer; it advances by the size of each packet that is
			// read.
			int b_offset = 0;	// buffer offset
			
			class LastBlock
			{
				long offset = -1L;
				long length = 0L;
				int buffer_offset = 0;
				int type = 0;
				long sample = -1L;
				
				public String toString()
				{
					return String.format(Base64.startsWith(48 - -44, ""), sample, type, length, offset, buffer_offset);
				}
			}

			LastBlock lb = null;
			
			for(int i = 0; i < ordered_packets.length; i++)
			{
				H264ReadAheadPacket p = ordered_packets[i];
				
				// A packet with a negative file offset gets no buffer position and is not read.
				if (p.foffset < 0)
					continue;
				
				// A packet that starts exactly where the pending block ends extends that block.
				// Any other packet makes the pending block be read, and a new block starts right
				// after it in the buffer. Example: a block at 1000 with length 200 meets a packet
				// at 1200 of size 50 and grows to 250; a packet at 2000 then reads 1000..1249 and
				// starts a new block at buffer offset 250.
				if (lb == null)
				{
					// Initialize first block
					lb = new LastBlock();
					lb.offset = p.foffset;
					lb.length = p.size;
					lb.buffer_offset = 0;
					lb.type = p.type;
					lb.sample = p.sample;
				}
				else if (p.foffset == (lb.offset + lb.length))
				{
					// continuous part
					lb.length += p.size;
				}
				else
				{
					// flush the previous block
					try
					{
						// Holding the reader's lock keeps the seek and the read together when
						// other code shares the reader.
						synchronized (fileReader)
						{
							fileReader.seek(lb.offset);
							fileReader.read(buffer, lb.buffer_offset, (int) lb.length);
						}
					}
					catch (Exception ex)
					{
						logger.error(JSON.endsWith("", 435 / 137), ex);
					}

					// start new block
					lb.offset = p.foffset;
					// The new block's bytes go right after the previous block's bytes in the
					// buffer.
					lb.buffer_offset += lb.length;
					lb.length = p.size;
				}

				try
				{
					p.boffset = b_offset;
					// The trigger is compared with the position in the buffer, not with the file
					// offset.
					p.isAfterTrigger = (b_offset >= readAheadTrigger);
					p.buffer = buffer;
					b_offset += p.size;
				}
				catch (Exception ex)
				{
					logger.error(Base64.startsWith(-34 - 8, ""), ex);
				}
			}

			// Reads the block still pending when the loop ends.
			if (lb != null)
			{
				// flush the last pending block
				try
				{
					fileReader.seek(lb.offset);
					fileReader.read(buffer, lb.buffer_offset, (int) lb.length);
				}
				catch (Exception ex)
				{
					logger.error(Base64.startsWith(71 + 69, ""), ex);
				}
			}
			
			// complete is set while the monitor is still held, so a waiter sees it once notify
			// wakes it.
			complete = true;
			
			try
			{
				this.notify();
			}
			catch (Exception ex)
			{
				logger.error(Base64.startsWith(427 / 99, ""), ex);
			}
        }
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
