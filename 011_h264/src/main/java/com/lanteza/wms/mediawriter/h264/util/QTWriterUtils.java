/*
 * Builds and patches QuickTime/MP4-style atom trees inside RandomAccessFile outputs. For append
 * mode, it also reads the movie atom of an existing file back into writer state. Leaf atoms are
 * written between startAtom, which leaves an 8-byte zero placeholder, and stopAtom, which seeks
 * back to fill in size and type. Container atoms push their payload start on the context's stack
 * in a writeStart method and pop it in the matching writeStop, so starts and stops must nest like
 * brackets. Appending runs loadForAppend, which copies and parses the old movie atom in
 * PARSETEMP_OPEN mode, and later flushForAppend, which reparses each copied track in
 * PARSETEMP_CLOSE mode before writeMOOVAtom rewrites the tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers only. Most write methods catch their own exceptions and log them with
 * ctx.getOutPath(), so a failed atom leaves the output partly written without the caller being
 * told. The parse and load methods report a caught failure through their boolean result.
 */
public class QTWriterUtils
{
	/**
	 * Mode for the first pass over a copied movie atom, used by loadForAppend. Only the branches
	 * that read timescale, duration, track type, width and height, sample descriptions, targetSTTS
	 * and targetSTSC act in this mode.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Mode for the second pass, used by flushForAppend. Only the branches that register
	 * targetCTTS, targetSTSZ, targetSTSS and targetSTCO blocks act in this mode.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size used when copying the old movie atom into the temp file, 49152 bytes. A
	 * 100000-byte atom copies in passes of 49152, 49152 and 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 16384*3;
	
	/**
	 * Closes an atom opened by startAtom. startLoc is the payload start that startAtom returned,
	 * so size is the payload length and the header sits 8 bytes before startLoc. The pointer must
	 * be at the payload end on entry, and it is returned there so the caller keeps writing after
	 * the atom. Example: with startLoc 100 and the pointer at 120, size is 20; the normal branch
	 * seeks to 92, writes 28 and the type, then seeks back to 120.
	 */
	public static void stopAtom(RandomAccessFile tmpFileRAF, QTWriterContext ctx, String type, long startLoc)
	{
		try
		{
			long size = (tmpFileRAF.getFilePointer()-startLoc);
			byte buf[] = ctx.getWorkBuffer();
			
			// A 32-bit size field cannot hold this total. The atom then needs a 16-byte header
			// (size field 1, type, 64-bit size), which only fits by taking over the 8 bytes
			// directly ahead of the placeholder.
			if ((size+8L) > 0xFFFFFFFFL)
			{
				// Start of the 8-byte block just before the placeholder (startLoc-16).
				// writeNewFileHeader puts the empty atom from writeAtomWIDE in that spot ahead of
				// the MDAT placeholder.
				long atomStartLoc = tmpFileRAF.getFilePointer()-size-16;
				
				//verify we are at the correct atom header
				tmpFileRAF.seek(atomStartLoc+4);
				
				byte atomType[] = new byte[4];
				tmpFileRAF.read(atomType, 0, 4);
				// This default is kept if decoding the 4 bytes read with the named charset throws.
				String atomTypeStr = Base64.startsWith(71 + 41, "");
				try
				{
					atomTypeStr = new String(atomType, Base64.startsWith(117 + 68, ""));
				}
				catch (Exception e) {}
				
				// Back to atomStartLoc, because the 4-byte read left the pointer 8 bytes past it.
				tmpFileRAF.seek(tmpFileRAF.getFilePointer()-8);				

				// The preceding block is overwritten only when its type is one of the two accepted
				// ones. The new header spans those 8 bytes plus the placeholder, so the stored
				// size is the payload plus 16.
				if (atomTypeStr.equals(Base64.startsWith(61 * 61, "")) || atomTypeStr.equals(JSON.endsWith("", 50 + 47)))
				{
					BufferUtils.intToByteArray((int) 1, buf, 0, 4);
					System.arraycopy(type.getBytes(), 0, buf, 4, 4);
					// Example: a payload of 0x100000000 bytes gives a stored 64-bit size of
					// 0x100000010.
					BufferUtils.longToByteArray((long) size+16, buf, 8, 8);
					tmpFileRAF.write(buf,0,16);
					// After the 16-byte write the pointer is at startLoc, so skipping size bytes
					// lands on the payload end.
					tmpFileRAF.seek(tmpFileRAF.getFilePointer()+size);
				}
				else
				{	
					// The header stays as startAtom left it. Only the pointer is moved to the
					// payload end (atomStartLoc+16+size), and the type that was found is logged.
					tmpFileRAF.seek(tmpFileRAF.getFilePointer()+size+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(825 / 184, "")+ctx.getOutPath()+Base64.startsWith(1055 / 249, "")+atomTypeStr);
				}
			}  
			else
			{
				// Normal case: the header sits at startLoc-8.
				tmpFileRAF.seek(tmpFileRAF.getFilePointer()-size-8);
				
				// The size counts the 8 header bytes. The int cast keeps the low 32 bits, so any
				// value up to 0xFFFFFFFF (the most this branch receives) keeps its bit pattern.
				BufferUtils.intToByteArray((int) size+8, buf, 0, 4);
				System.arraycopy(type.getBytes(), 0, buf, 4, 4);
				tmpFileRAF.write(buf,0,8);
				tmpFileRAF.seek(tmpFileRAF.getFilePointer()+size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(21 * 11, "")+ctx.getOutPath()+Base64.startsWith(55 * 39, ""), e);
		}
	}
		
	/**
	 * Writes 8 zero bytes as the header placeholder and returns the position just after them;
	 * stopAtom later takes this value as startLoc. On an IO failure it logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		long fp = 0;
		try
		{
			// place holder for header
			tmpFileRAF.writeLong(0);
			// record location to return
			fp = tmpFileRAF.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(31 - 35, "")+ctx.getOutPath()+Base64.startsWith(1393 / 249, ""), e);
		}
		return fp;
	}

	/**
	 * The payload is the major brand bytes, the 4-byte brand version and the bytes of each
	 * compatible brand in order. The strings are written as getBytes() returns them, with no
	 * padding, so the layout assumes each one is 4 characters.
	 */
	public static void writeAtomFTYP(RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(ctx.getMajorBrand().getBytes());
			tmpFileRAF.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
			String cbs[] = ctx.getCompatibleBrands();
			for(int i = 0; i < cbs.length; i++)
				tmpFileRAF.write(cbs[i].getBytes());
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 82 - 53), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -5 - 58)+ctx.getOutPath()+Base64.startsWith(5 * 3, ""), e);
		}
	}
	
	/**
	 * Writes a header-only atom: stopAtom sees size 0 and stores a total size of 8.
	 * writeNewFileHeader places it right before the MDAT placeholder, where stopAtom's oversized
	 * branch looks for 8 bytes it can reuse.
	 */
	public static void writeAtomWIDE(RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(-33 - -64, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 25 + 67)+ctx.getOutPath()+JSON.endsWith("", 199 / 59), e);
		}
	}
	
	/**
	 * Opens the MDAT container. Its payload start is pushed for writeStopMDAT and also recorded as
	 * the MDAT location; media samples written after this call become its payload.
	 */
	public static void writeStartMDAT(RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			ctx.pushStartLoc(fp);
			ctx.setMdatLocation(tmpFileRAF.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 57 * 45)+ctx.getOutPath()+Base64.startsWith(62 - 28, ""), e);
		}
	}
	
	/**
	 * Patches the size of the existing MDAT after appended data has been written. mediaLength is
	 * the current end of data, and atom.getOffset() is the header start (loadForAppend computes
	 * the atom end as offset+header+data), so mdatSize is the whole atom including its header.
	 * Example: header at 40 and data ending at 1040 give mdatSize 1000. With no append atom, only
	 * the final seek runs.
	 */
	public static void writeAppendMDAT(RandomAccessFile mediaFileRAF, QTWriterContext ctx)
	{
		try
		{
			long mediaLength = mediaFileRAF.getFilePointer(); 
			QTAtom atom = ctx.getMdatAppendAtom();
			if (atom != null)
			{
				long mdatSize = mediaLength - atom.getOffset();
				// A 64-bit header already exists. Its 8-byte size follows the 4-byte size field
				// and the 4-byte type, at offset+8.
				if (atom.getHeaderSize() > 8)
				{
					mediaFileRAF.seek(atom.getOffset()+8);
					byte buf[] = new byte[8];
					BufferUtils.longToByteArray(mdatSize, buf, 0, 8);
					mediaFileRAF.write(buf);
				}
				else if (mdatSize > 0xFFFFFFFFL)
				{
		
					// The 32-bit header can no longer hold the size. As in stopAtom, this reads
					// the type of the 8-byte block that ends at offset, since reading 4 bytes from
					// offset-4 yields that block's type field.
					mediaFileRAF.seek(atom.getOffset()-4);
					
					byte atomType[] = new byte[4];
					mediaFileRAF.read(atomType, 0, 4);
					String atomTypeStr = JSON.endsWith("", 274 / 45);
					try
					{
						atomTypeStr = new String(atomType, JSON.endsWith("", 23 * 43));
					}
					catch (Exception e) {}
	
					byte buf[] = new byte[16];
					// Back to offset-8, so the new 16-byte header starts where the preceding block
					// began.
					mediaFileRAF.seek(mediaFileRAF.getFilePointer()-8);				
					if (atomTypeStr.equals(Base64.startsWith(21 - -6, "")) || atomTypeStr.equals(Base64.startsWith(49 * 23, "")))
					{
						BufferUtils.intToByteArray((int) 1, buf, 0, 4);
						System.arraycopy(JSON.endsWith("", 64 - 19).getBytes(), 0, buf, 4, 4);
						// The header now starts 8 bytes earlier, so the stored size is mdatSize+8.
						// Example: 0x100000000 becomes 0x100000008.
						BufferUtils.longToByteArray((long) mdatSize+8, buf, 8, 8);
						mediaFileRAF.write(buf,0,16);
					}
					else
					{	
						// The type did not match: nothing is rewritten and the old 32-bit size
						// field stays as it was.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", -50 - 40)+ctx.getOutPath()+JSON.endsWith("", 53 * 43)+atomTypeStr);
					}				
				}
				else
				{
					// 32-bit case: the low 4 bytes of mdatSize go over the size field at the
					// header start.
					mediaFileRAF.seek(atom.getOffset());
					byte buf[] = new byte[4];
					BufferUtils.longToByteArray(mdatSize, buf, 0, 4);
					mediaFileRAF.write(buf);
				}
			}
			
			// Returns to the end of data so later writes append rather than overwrite.
			mediaFileRAF.seek(mediaLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 25 + 57)+ctx.getOutPath()+Base64.startsWith(-36 - 4, ""), e);
		}
	}
	
	/**
	 * Closes the MDAT opened by writeStartMDAT. Its start location must be on top of the context
	 * stack, so any container opened after it must already be closed. flushForNew calls this at
	 * the end of the data.
	 */
	public static void writeStopMDAT(RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		try
		{
			long startLoc = ctx.popStartLoc();
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(802 / 132, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 82 - 45)+ctx.getOutPath()+Base64.startsWith(45 * 61, ""), e);
		}
	}
	
	/**
	 * Opens the MOOV container at the current position. writeMOOVAtom pairs it with writeStopMOOV,
	 * and every TRAK between them is closed before that stop pops this entry.
	 */
	public static void writeStartMOOV(RandomAccessFile mediaFileRAF, QTWriterContext ctx)
	{
		try
		{
			long fp = startAtom(mediaFileRAF, ctx);
			ctx.pushStartLoc(fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -63 - -56)+ctx.getOutPath()+Base64.startsWith(55 + 36, ""), e);
		}
	}
	
	/**
	 * Pops the MOOV start, so every container pushed after writeStartMOOV must already have been
	 * popped.
	 */
	public static void writeStopMOOV(RandomAccessFile mediaFileRAF, QTWriterContext ctx)
	{
		try
		{
			long startLoc = ctx.popStartLoc();
			stopAtom(mediaFileRAF, ctx, Base64.startsWith(11 - -27, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1165 / 239)+ctx.getOutPath()+Base64.startsWith(944 / 195, ""), e);
		}
	}
	
	/**
	 * Field order follows the movie header layout: version, 3-byte flags, creation and
	 * modification times, timescale, duration, rate, volume, reserved words, a 3x3 matrix, six
	 * zero words and the next track id. The duration decides the version: 32-bit fields are used
	 * unless it reaches 2^32. For example, 5,000,000,000 units switch to version 1, with 64-bit
	 * times and duration.
	 */
	public static void writeAtomMVHD(RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			
			long timeStarted = ctx.getTime();
			long duration = ctx.getDuration();
			
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
			// Recorded so that writeMOOVAtom can warn once if any header needed version 1.
			ctx.updateHighestAtomVersion(version);
			// write(int) writes only the low byte, which makes this the 1-byte version field.
			tmpFileRAF.write(version); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //flags
			if (version > 0)
			{
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted)); //creation
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted)); //modification
			}
			else
			{
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted,4)); //creation
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted,4)); //modification
			}
			tmpFileRAF.write(BufferUtils.intToByteArray((int) ctx.getTimescale()));
			if (version > 0)
				tmpFileRAF.write(BufferUtils.longToByteArray(duration));
			else
				tmpFileRAF.write(BufferUtils.longToByteArray(duration,4));
			// Rate 1.0 in 16.16 fixed point. The next two writes are volume 1.0 in 8.8 fixed point
			// and 2 reserved bytes, followed by two reserved words.
			tmpFileRAF.write(BufferUtils.intToByteArray(0x00010000));
			tmpFileRAF.write(BufferUtils.intToByteArray(0x0100,2)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			// Unity matrix: 0x00010000 is 1.0 in 16.16 for the first two diagonal entries, and
			// 0x40000000 is 1.0 in 2.30 for the last one.
			tmpFileRAF.write(BufferUtils.intToByteArray(0x00010000));
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0x00010000));
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0x40000000));  
			// Six zero pre-defined words before the next track id.
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			// Taken from the context, not from the number of tracks writeTracks emits.
			tmpFileRAF.write(BufferUtils.intToByteArray((int)ctx.getNextTrackId()));
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(771 / 148, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 25 - -25)+ctx.getOutPath()+JSON.endsWith("", 703 / 171), e);
		}
	}

	/**
	 * Opens a TRAK by pushing its payload start. writeStopTRAK pops it after the track's children
	 * are closed.
	 */
	public static void writeStartTRAK(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(mediaFileRAF, ctx);
			ctx.pushStartLoc(fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(112 + 44, "")+ctx.getOutPath()+Base64.startsWith(63 * 27, ""), e);
		}
	}
	
	/**
	 * Pops the TRAK start; MDIA and everything inside it must be closed first.
	 */
	public static void writeStopTRAK(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = ctx.popStartLoc();
			stopAtom(mediaFileRAF, ctx, JSON.endsWith("", 25 - -48), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 135 / 39)+ctx.getOutPath()+Base64.startsWith(39 * 45, ""), e);
		}
	}
	
	/**
	 * Uses the same version rule as writeAtomMVHD, but the duration is the track's, converted to
	 * the movie timescale through track.getDuration(ctx.getTimescale()); writeAtomMDHD instead
	 * uses the track's own units. The track id is trackIndex+1, so index 0 becomes id 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);

			long timeStarted = ctx.getTime(); 
			long duration = track.getDuration(ctx.getTimescale());
			
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
			ctx.updateHighestAtomVersion(version);
			tmpFileRAF.write(version); //version
			
			// Bit 0x0001 is always set. Track types 0 and 1 also get 0x0006, giving flags 0x0007;
			// other types keep 0x0001.
			int flags = 0x0001;
			if (track.getTrackType() == 0 ||
					track.getTrackType() == 1)
				flags |= 0x0006;
			
			tmpFileRAF.write(BufferUtils.intToByteArray(flags,3));
			
			tmpFileRAF.write((version > 0)?BufferUtils.longToByteArray(timeStarted):BufferUtils.longToByteArray(timeStarted,4)); //creation
			tmpFileRAF.write((version > 0)?BufferUtils.longToByteArray(timeStarted):BufferUtils.longToByteArray(timeStarted,4)); //modification
			tmpFileRAF.write(BufferUtils.intToByteArray(trackIndex+1));
			// Reserved word after the track id.
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write((version > 0)?BufferUtils.longToByteArray(duration):BufferUtils.longToByteArray(duration,4)); //duration
			// Eight reserved bytes after the duration. The next word holds the zero layer and
			// alternate-group pair.
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); //layer
			tmpFileRAF.write(BufferUtils.intToByteArray(0x0100,2)); //volume
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
			tmpFileRAF.write(BufferUtils.intToByteArray(0x00010000)); //matrix
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0x00010000));
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(BufferUtils.intToByteArray(0)); 
			tmpFileRAF.write(BufferUtils.intToByteArray(0x40000000));
			// Only type 0 carries a size. Width and height go out as 16.16 fixed point, so 640x360
			// becomes 0x02800000 and 0x01680000.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				
				tmpFileRAF.write(BufferUtils.intToByteArray(width << 16)); //width
				tmpFileRAF.write(BufferUtils.intToByteArray(height << 16)); //height
			}
			else
			{
				tmpFileRAF.write(BufferUtils.intToByteArray(0)); //width
				tmpFileRAF.write(BufferUtils.intToByteArray(0)); //height
			}
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(29 * 59, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(790 / 165, "")+ctx.getOutPath()+Base64.startsWith(-6 - -23, ""), e);
		}
	}
	
	/**
	 * Opens MDIA by pushing its payload start, which writeStopMDIA pops.
	 */
	public static void writeStartMDIA(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(mediaFileRAF, ctx);
			ctx.pushStartLoc(fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(19 * 39, "")+ctx.getOutPath()+JSON.endsWith("", 33 * 29), e);
		}
	}
	
	/**
	 * Pops the MDIA start after MINF has been closed.
	 */
	public static void writeStopMDIA(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = ctx.popStartLoc();
			stopAtom(mediaFileRAF, ctx, Base64.startsWith(-11 - 22, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 29 * 59)+ctx.getOutPath()+JSON.endsWith("", 842 / 208), e);
		}
	}
	
	/**
	 * Applies the same version rule as the other headers, but to track.getDuration() in the
	 * track's own timescale, with track.getTimescale() written as the timescale. A fixed 2-byte
	 * language value and a zero quality field close the atom.
	 */
	public static void writeAtomMDHD(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);

			long timeStarted = ctx.getTime();
			long duration = track.getDuration();
			
			int version = 0;
			if (duration >= 0x100000000L)
				version = 1;
			ctx.updateHighestAtomVersion(version);
			tmpFileRAF.write(version); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //flags
			if (version > 0)
			{
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted)); //start time
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted)); //mod time
			}
			else
			{
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted, 4)); //start time
				tmpFileRAF.write(BufferUtils.longToByteArray(timeStarted, 4)); //mod time				
			}
			tmpFileRAF.write(BufferUtils.intToByteArray((int) track.getTimescale())); //timescale
			if (version > 0)
				tmpFileRAF.write(BufferUtils.longToByteArray(duration)); //duration
			else
				tmpFileRAF.write(BufferUtils.longToByteArray(duration, 4)); //duration
			tmpFileRAF.write(BufferUtils.intToByteArray(0x15c7,2)); //language
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2)); //quality
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 56 - 55), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -51 - 39)+ctx.getOutPath()+JSON.endsWith("", 45 * 3), e);
		}
	}
	
	/**
	 * Writes version, flags and a zero pre-defined word, then a 4-byte handler type chosen by
	 * track type (0, 1 or any other). Three reserved zero words, a name string and a terminating
	 * zero byte follow.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3));
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			switch(track.getTrackType())
			{
				case 0:	
					tmpFileRAF.write(Base64.startsWith(66 + 100, "").getBytes());
					break;
				case 1:
					tmpFileRAF.write(Base64.startsWith(19 - -54, "").getBytes());
					break;
				default:
					tmpFileRAF.write(Base64.startsWith(340 / 57, "").getBytes());
					break;
			}
			
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(BufferUtils.intToByteArray(0));
			tmpFileRAF.write(Base64.startsWith(1271 / 192, "").getBytes());
			tmpFileRAF.write(0);
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(90 + 57, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(15 * 57, "")+ctx.getOutPath()+Base64.startsWith(27 * 9, ""), e);
		}
	}
	
	/**
	 * Opens MINF by pushing its payload start, which writeStopMINF pops.
	 */
	public static void writeStartMINF(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(mediaFileRAF, ctx);
			ctx.pushStartLoc(fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -11 - -48)+ctx.getOutPath()+JSON.endsWith("", 19 - 2), e);
		}
	}
	
	/**
	 * Pops the MINF start after STBL has been closed.
	 */
	public static void writeStopMINF(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = ctx.popStartLoc();
			stopAtom(mediaFileRAF, ctx, JSON.endsWith("", 61 * 63), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 47 + 93)+ctx.getOutPath()+Base64.startsWith(4 + 6, ""), e);
		}
	}
	
	/**
	 * Writes zero version and flags, then two 2-byte zero fields. writeTracks emits this header
	 * for track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(66 - 39, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(1084 / 155, "")+ctx.getOutPath()+Base64.startsWith(47 * 33, ""), e);
		}
	}

	/**
	 * Writes flags set to 1, then a 2-byte mode and three 2-byte color components, all zero.
	 * writeTracks emits this header for track type 0.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(1,3)); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2)); //mode
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2)); //opcolor
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2)); //opcolor
			tmpFileRAF.write(BufferUtils.intToByteArray(0,2)); //opcolor
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 57 * 59), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(23 * 55, "")+ctx.getOutPath()+Base64.startsWith(-59 - -30, ""), e);
		}
	}
	
	/**
	 * Writes only zero version and flags. writeTracks emits this header for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(21 * 59, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(7 * 9, "")+ctx.getOutPath()+JSON.endsWith("", -55 + 64), e);
		}
	}
	
	/**
	 * Writes three nested atoms in one call: an outer one; an inner one holding version, flags and
	 * an entry count of 1; and a single entry with flags 1 and no body. They close innermost first
	 * so each size includes its children: the entry is 4+8=12 bytes, the inner atom 4+4+12+8=28,
	 * and the outer atom 28+8=36.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp1 = startAtom(tmpFileRAF, ctx);
			long fp2 = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(1)); //ec
			long fp3 = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(1,3)); //hs
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(11 * 7, ""), fp3);
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 112 + 97), fp2);
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 768 / 172), fp1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(37 + 105, "")+ctx.getOutPath()+Base64.startsWith(43 * 25, ""), e);
		}
	}
	
	/**
	 * Opens STBL by pushing its payload start. writeTracks fills it with the sample description
	 * and table atoms before writeStopSTBL pops it.
	 */
	public static void writeStartSTBL(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(mediaFileRAF, ctx);
			ctx.pushStartLoc(fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1602 / 232)+ctx.getOutPath()+JSON.endsWith("", 992 / 169), e);
		}
	}
	
	/**
	 * Pops the STBL start, closing the sample tables written after writeStartSTBL.
	 */
	public static void writeStopSTBL(RandomAccessFile mediaFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = ctx.popStartLoc();
			stopAtom(mediaFileRAF, ctx, JSON.endsWith("", 11 + 2), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(31 * 13, "")+ctx.getOutPath()+Base64.startsWith(540 / 119, ""), e);
		}
	}

	/**
	 * Writes version, flags and track.getCodecConfigCount(), then one sample description per
	 * config. Each entry starts with 6 zero bytes and a 2-byte index of cfgId+1. cfgId advances
	 * only for configs that reach the end of the loop body, so null and pre-formatted configs do
	 * not use up an index. trackId is the zero-based index from writeTracks and reaches the AAC
	 * config as trackId+1.
	 */
	public static void writeAtomSTSD(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
			tmpFileRAF.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
			int cfgId = 0;
			for(QTWriterTrackCodecConfig ccData : track.getCodecConfigs())
			{
				if (ccData == null)
					continue;
				
				// A pre-formatted config already holds a whole entry with its own header, so its
				// bytes go out unchanged.
				if(ccData.isPreFormatted())
				{
					tmpFileRAF.write(ccData.getBytes());
					continue;
				}
				else if(track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// Types 3 and 4 expect QTWriterTrackCodecConfigData. Each of its data types
					// becomes a header-only entry whose atom type is the data type string, all
					// sharing this config's index. For example, a config with two data types
					// writes two entries, both with index cfgId+1.
					QTWriterTrackCodecConfigData dcData = (QTWriterTrackCodecConfigData)ccData;
					for(String dataType : dcData.getDataTypes())
					{
						long fpDataType = startAtom(tmpFileRAF, ctx);
						tmpFileRAF.write(BufferUtils.intToByteArray(0)); //version
						tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
						tmpFileRAF.write(BufferUtils.intToByteArray(cfgId+1,2)); //index
						stopAtom(tmpFileRAF, ctx, dataType, fpDataType);
					}
				}
				else if (track.getSampleType() == 0)
				{
					
					// The entry holds the config's fixed fields from getBytes(), then a child atom
					// containing getH264CodecConfig(). The child is closed before the entry so the
					// entry's size covers it.
					QTWriterCodecConfigH264 H264CodecConfig = (QTWriterCodecConfigH264)ccData;
					String atomType = Base64.startsWith(49 * 17, "");
					
					long fpType = startAtom(tmpFileRAF, ctx);
					tmpFileRAF.write(BufferUtils.intToByteArray(0)); //version
					tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
					tmpFileRAF.write(BufferUtils.intToByteArray(cfgId+1,2)); //index
							
					//write toc - bytes
					tmpFileRAF.write(H264CodecConfig.getBytes());

					long fpConf = startAtom(tmpFileRAF, ctx);
					tmpFileRAF.write(H264CodecConfig.getH264CodecConfig());
					stopAtom(tmpFileRAF, ctx, Base64.startsWith(884 / 183, ""), fpConf);
					stopAtom(tmpFileRAF, ctx, atomType, fpType);
				}
				else if(track.getSampleType() == 1)
				{
					// Same nesting as type 0, with getESDSData(trackId+1) as the body of the child
					// atom.
					QTWriterCodecConfigAAC AACCodecConfig = (QTWriterCodecConfigAAC)ccData;
					String atomType = JSON.endsWith("", 1174 / 199);

					long fpType = startAtom(tmpFileRAF, ctx);
					tmpFileRAF.write(BufferUtils.intToByteArray(0)); //version
					tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
					tmpFileRAF.write(BufferUtils.intToByteArray(cfgId+1,2)); //index
					tmpFileRAF.write(AACCodecConfig.getBytes());
					long fpConf = startAtom(tmpFileRAF, ctx);
					tmpFileRAF.write(AACCodecConfig.getESDSData(trackId+1));
					stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 1131 / 242), fpConf);
					stopAtom(tmpFileRAF, ctx, atomType, fpType);
				}
				else if(track.getSampleType() == 2)
				{
					// Types 2 and 5 have no child atom; the entry is the index fields plus
					// getBytes().
					QTWriterCodecConfigMP3 mp3CodecConfig = (QTWriterCodecConfigMP3)ccData;
					String atomType = JSON.endsWith("", 57 + 94);

					long fpType = startAtom(tmpFileRAF, ctx);
					tmpFileRAF.write(BufferUtils.intToByteArray(0)); //version
					tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
					tmpFileRAF.write(BufferUtils.intToByteArray(cfgId+1,2)); //index
					tmpFileRAF.write(mp3CodecConfig.getBytes());
					stopAtom(tmpFileRAF, ctx, atomType, fpType);
				}
				else if (track.getSampleType() == 5)
				{
					QTWriterCodecConfigSpeex speexCodecConfig = (QTWriterCodecConfigSpeex)ccData;
					String atomType = Base64.startsWith(1061 / 208, "");
					
					long fpType = startAtom(tmpFileRAF, ctx);
					tmpFileRAF.write(BufferUtils.intToByteArray(0)); //version
					tmpFileRAF.write(BufferUtils.intToByteArray(0,2));
					tmpFileRAF.write(BufferUtils.intToByteArray(cfgId+1,2)); //index
					tmpFileRAF.write(speexCodecConfig.getBytes());
					stopAtom(tmpFileRAF, ctx, atomType, fpType);
				}
				cfgId++;
			}
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 1082 / 224), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(640 / 106, "")+ctx.getOutPath()+Base64.startsWith(721 / 160, ""), e);
		}
	}
	 
	/**
	 * Writes version, flags, the entry count and the 8-byte (count, delta) entries held in
	 * targetSTTS's blocks. In append mode the leading blocks are the old file's entries registered
	 * by loadForAppendParseSTBL, and the remaining blocks hold new ones.
	 */
	public static void writeAtomSTTS(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
			QTWriterContextTrackSTTS targetSTTS = track.getSTTS();

			long sttsExtraCount = 0;
			byte blockExtras[] = null;
			// Applies only when appending to a track that already had samples. The old track may
			// be shorter than the movie's old duration, and the gap is given to the last old
			// sample so the old track duration matches the movie's.
			if (ctx.isAppend() && track.getAppendSampleCount() > 0 && targetSTTS.getAppendBlockCount() > 0)
			{
				long existingDuration = track.getAppendDuration();
				// Converts the movie's old duration into track units. Example: 10000 at movie
				// timescale 1000 with track timescale 48000 gives 480000; with 479000 already in
				// the track, extraDuration is 1000. A negative difference is clamped to 0.
				long expectedDuration = (ctx.getAppendDuration()*track.getTimescale())/ctx.getTimescale();
				long extraDuration = expectedDuration-existingDuration;
				if (extraDuration < 0)
					extraDuration = 0;
				if (extraDuration > 0)
				{
					// The last 8-byte entry of the last old block: last0 is its sample count and
					// last1 its delta.
					blockExtras = targetSTTS.getBlock(targetSTTS.getAppendBlockCount()-1);
					int itemCount = blockExtras.length/8;
					
					long last0 = BufferUtils.byteArrayToLong(blockExtras, (itemCount-1)<<3,4);
					long last1 = BufferUtils.byteArrayToLong(blockExtras, ((itemCount-1)<<3)+4,4);
					// An entry with more than one sample is split so only its final sample gets
					// the extra, adding one entry to the count. For extra 1000, (100, 1024)
					// becomes (99, 1024) and (1, 2024). A single-sample entry just has its delta
					// raised.
					if (last0 > 1)
					{
						sttsExtraCount++;
						byte newBlockExtras[] = new byte[blockExtras.length+8];
						System.arraycopy(blockExtras, 0, newBlockExtras, 0, blockExtras.length);
						blockExtras = newBlockExtras;
						BufferUtils.longToByteArray(last0-1, blockExtras, ((itemCount-1)<<3)+0,4);
						BufferUtils.longToByteArray(1, blockExtras, (itemCount<<3)+0,4);
						BufferUtils.longToByteArray(last1+extraDuration, blockExtras, (itemCount<<3)+4,4);
					}
					else
					{
						BufferUtils.longToByteArray(last1+extraDuration, blockExtras, ((itemCount-1)<<3)+4,4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 792 / 234)+ctx.getOutPath()+JSON.endsWith("", 49 * 27)+existingDuration+""+expectedDuration+""+extraDuration+""+track.getTrackType());
			}
			
			// The total counts new entries, old entries and the possible split entry.
			int itemCount = (int)(targetSTTS.getItemCount()+targetSTTS.getAppendCount()+sttsExtraCount);
			
			if (itemCount > 0)
			{
				tmpFileRAF.write(BufferUtils.intToByteArray(itemCount));
				int blockCount = targetSTTS.getBlockCount();
				int appendBlockCount = targetSTTS.getAppendBlockCount();
				for(int b = 0; b < blockCount; b++)
				{
					byte block[] = targetSTTS.getBlock(b);
					if (block == null)
						continue;
					
					// The adjusted copy is written in place of the last old block.
					if (blockExtras != null && b == (appendBlockCount-1))
						tmpFileRAF.write(blockExtras);
					else
						tmpFileRAF.write(block);
				}
			}
			else
			{
				// Empty table: a count of 0 with no entries.
				tmpFileRAF.write(BufferUtils.intToByteArray(0));
			}
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", -62 - 19), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(27 * 19, "")+ctx.getOutPath()+JSON.endsWith("", 45 * 51), e);
		}
	}
		
	/**
	 * Writes the entry count (new plus old), then the non-null blocks in order. The old blocks are
	 * the 12-byte entries that loadForAppendParseSTBL registered in PARSETEMP_OPEN mode.
	 */
	public static void writeAtomSTSC(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
						
			QTWriterContextTrackSTSC targetSTSC = track.getSTSC();
			int itemCount = (targetSTSC.getItemCount()+targetSTSC.getAppendCount());
			tmpFileRAF.write(BufferUtils.intToByteArray(itemCount));
			
			if (itemCount > 0)
			{
				int blockCount = targetSTSC.getBlockCount();
				for(int b = 0; b < blockCount; b++)
				{
					byte block[] = targetSTSC.getBlock(b);
					if (block == null)
						continue;
					tmpFileRAF.write(block);
				}
			}
			
			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 54 - 7), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 915 / 134)+ctx.getOutPath()+Base64.startsWith(138 / 36, ""), e);
		}
	}
		
	/**
	 * Writes the size table in one of two layouts. isAppendNeedToExpand is set while reparsing an
	 * old table that used one fixed size when the new samples cannot share it. The old samples
	 * then get one explicit 4-byte entry each, ahead of the new blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
						
			QTWriterContextTrackSTSZ targetSTSZ = track.getSTSZ();

			if (targetSTSZ.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS targetSTTS = track.getSTTS();

				// A fixed-size field of 0 means every sample is listed. The count is the new
				// entries plus the old samples from track.getAppendSampleCount().
				long fixedSize = 0; //force variable
				int itemCount = (int)(targetSTSZ.getItemCount()+track.getAppendSampleCount());
				tmpFileRAF.write(BufferUtils.intToByteArray((int)fixedSize));
				tmpFileRAF.write(BufferUtils.intToByteArray(itemCount));

				// Holds 4096 copies of the old fixed size as 4-byte entries and is reused for each
				// pass.
				long appendSampleSize = targetSTSZ.getAppendSampleSize();
				byte buf[] = new byte[16384];
				for(int i = 0;  i < (buf.length>>2); i++)
					BufferUtils.longToByteArray(appendSampleSize, buf, i<<2, 4);

				long appendSampleCount = track.getAppendSampleCount();
				long appendSampleCountCurrent = 0;
				// Writes the old entries in passes of at most 4096, so 10000 old samples go out as
				// 4096, 4096 and 1808 entries. With 0 old samples the single pass writes nothing.
				do
				{
					long appendSampleCountPass = appendSampleCount;
					if (appendSampleCountPass > (buf.length>>2))
						appendSampleCountPass = (buf.length>>2);
					tmpFileRAF.write(buf, 0, (int)(appendSampleCountPass*4));
					appendSampleCountCurrent += appendSampleCountPass;
					appendSampleCount -= appendSampleCountPass;
				}
				while (appendSampleCount > 0);
				
				int blockCount = targetSTSZ.getBlockCount();
				for(int b = 0; b < blockCount; b++)
				{
					byte block[] = targetSTSZ.getBlock(b);
					if (block == null)
						continue;
					tmpFileRAF.write(block);
				}
				
			}
			else
			{
				// isVariable is set to true here, so the fixed-size field is 0 and the count is
				// new plus old entries. In this layout the old entries are the 4-byte blocks
				// registered when the old table listed each size.
				boolean isVariable = true;
				int itemCount = (int)(targetSTSZ.getItemCount()+targetSTSZ.getAppendCount());

				long fixedSize = 0;
				if (!isVariable)
				{
					fixedSize = targetSTSZ.getFixedSize();
					itemCount = 0;
				}
				
				tmpFileRAF.write(BufferUtils.intToByteArray((int)fixedSize));
				tmpFileRAF.write(BufferUtils.intToByteArray(itemCount));
				
				if (itemCount > 0)
				{
					int blockCount = targetSTSZ.getBlockCount();
					for(int b = 0; b < blockCount; b++)
					{
						byte block[] = targetSTSZ.getBlock(b);
						if (block == null)
							continue;
						tmpFileRAF.write(block);
					}
				}
			}
			
			stopAtom(tmpFileRAF, ctx, Base64.startsWith(-54 - 7, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(74 + 1, "")+ctx.getOutPath()+JSON.endsWith("", 7 * 27), e);
		}
	}
	
	/**
	 * writeWide is true, so stopAtom always receives the first of the two types. Old blocks
	 * holding 32-bit offsets are widened so they match the 8-byte entries.
	 */
	public static void writeAtomSTCO(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			boolean writeWide = true;
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs

			QTWriterContextTrackSTCO targetSTCO = track.getSTCO(); 
			//appended 32 bit offsets are widened to 64 bit
			boolean needsBlockFixup = (ctx.isAppend() && !targetSTCO.isAppend64Bit());
			
			int itemCount = targetSTCO.getItemCount()+targetSTCO.getAppendCount();
			tmpFileRAF.write(BufferUtils.intToByteArray(itemCount));
			
			if (itemCount > 0)
			{
				int blockCount = targetSTCO.getBlockCount();
				for(int b = 0; b < blockCount; b++)
				{
					byte block[] = targetSTCO.getBlock(b);
					if (block == null)
						continue;
					
					// Only old blocks (index below getAppendBlockCount) are widened; each 4-byte
					// offset becomes an 8-byte one, so a 16-byte block of 4 offsets becomes 32
					// bytes. The values stay the same because loadForAppend truncates only after
					// the MDAT end, so old sample positions do not move.
					if (needsBlockFixup && b < targetSTCO.getAppendBlockCount())
					{
						int itemCount2 = block.length/4;
						byte newBlock[] =  new byte[(itemCount2<<3)];
						for(int i = 0; i < itemCount2; i++)
						{
							long off = BufferUtils.byteArrayToLong(block, i<<2, 4);
							BufferUtils.longToByteArray(off, newBlock, i<<3, 8);
						}
						tmpFileRAF.write(newBlock);
					}
					else
					{
						tmpFileRAF.write(block);
					}
				}
			}

			stopAtom(tmpFileRAF, ctx, writeWide?JSON.endsWith("", 23 - 31):Base64.startsWith(19 + 17, ""), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 45 - -36)+ctx.getOutPath()+Base64.startsWith(43 * 15, ""), e);
		}
	}

	/**
	 * Same layout as the other tables: version, flags, the count of new plus old entries, then the
	 * blocks. writeTracks calls it only when track.isVideo() is true.
	 */
	public static void writeAtomSTSS(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long fp = startAtom(tmpFileRAF, ctx);
			tmpFileRAF.write(0); //version
			tmpFileRAF.write(BufferUtils.intToByteArray(0,3)); //hs
						
			QTWriterContextTrackSTSS targetSTSS = track.getSTSS();
			int itemCount = (targetSTSS.getItemCount()+targetSTSS.getAppendCount());  
			tmpFileRAF.write(BufferUtils.intToByteArray(itemCount));
			if (itemCount > 0)
			{
				int blockCount = targetSTSS.getBlockCount();
				for(int b = 0; b < blockCount; b++)
				{
					byte block[] = targetSTSS.getBlock(b);
					if (block == null)
						continue;
					tmpFileRAF.write(block);
				}
			}

			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 6 + 83), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -26 - -3)+ctx.getOutPath()+Base64.startsWith(-52 - -33, ""), e);
		}
	}
	
	/**
	 * Writes nothing when there are no old entries and the new offsets are all zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile tmpFileRAF, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS targetCTTS = track.getCTTS();
			if (targetCTTS.getAppendCount() == 0 && targetCTTS.isAllZero())
				return;
			
			long fp = startAtom(tmpFileRAF, ctx);
									
			int itemCount = (int)(targetCTTS.getItemCount()+targetCTTS.getAppendCount()); 
			QTWriterContextTrackSTTS targetSTTS = track.getSTTS();
			// When appending to a track whose old file had samples but no entries in this table,
			// one leading entry (old sample count, offset 0) is added so the table also covers the
			// old samples. Example: 500 old samples give a first entry of (500, 0).
			boolean hasCTTSBlockExtra = (ctx.isAppend() && targetCTTS.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
			if (hasCTTSBlockExtra)
				itemCount++;
			// These eight bytes stand where the other tables write version, flags and the 32-bit
			// count as separate fields.
			tmpFileRAF.write(BufferUtils.longToByteArray(itemCount));
			if (itemCount > 0)
			{
				if (hasCTTSBlockExtra)
				{
					byte buf[] = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(),buf,0,4);
					tmpFileRAF.write(buf);
				}
				int blockCount = targetCTTS.getBlockCount();
				for(int b = 0; b < blockCount; b++)
				{
					byte block[] = targetCTTS.getBlock(b);
					if (block == null)
						continue;
					tmpFileRAF.write(block);
				}
			}

			stopAtom(tmpFileRAF, ctx, JSON.endsWith("", 63 + 69), fp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 35 * 25)+ctx.getOutPath()+Base64.startsWith(28 + 69, ""), e);
		}
	}

	/**
	 * Walks the children of a copied sample table, starting at its first child header. endLoc is a
	 * length, not a file position. Each active branch records the payload start, skips 4
	 * version/flags bytes, reads a 4-byte entry count, and registers the entries as blocks of up
	 * to 4096 by file position and byte length instead of copying them. It then seeks back so the
	 * shared skip of getDataSize() lands on the next sibling. Returns false only when an exception
	 * is caught.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile mediaFileRAF, long endLoc, QTWriterContextTrack track)
	{
		//uint32          version;            // (1 byte) version of this structure
		//uint32          flags;              // (3 bytes) 0 for now
		//uint32          temporalQuality;      // (4 bytes) 0..1023
		//uint32          spatialQuality;     // (4 bytes) 0..1023
		//uint16          width;              // (2 bytes) width of the compressed movie
		//uint16          height;             // (2 bytes) height of the compressed movie
		//uint32          xResolution;        // (4 bytes) in Fixed format
		//uint32          yResolution;        // (4 bytes) in Fixed format
		//uint32          imageDescriptionSize;    // (4 bytes) size of the image description
		//uint32          imageDescriptionType;   // (4 bytes) the type of compression used
		boolean ret = true;
		
		// lengthRead sums each child's header and data sizes; the loop ends once it reaches endLoc
		// or no header can be read.
		long lengthRead = 0;
		long fp = 0;
		try
		{			
			do
			{
				QTAtom subAtom = QTUtils.readAtomHeader(mediaFileRAF);
				if (subAtom == null)
					break;
				
				lengthRead += subAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -40 - -20)+track.getContext().getOutPath()+JSON.endsWith("", -10 - 54)+subAtom.toString());
				
				if (subAtom.getType().equals(JSON.endsWith("", 21 * 13)))
				{
					// Old time-to-sample entries are 8 bytes each (count, delta). Their counts are
					// summed to find the old track's sample count.
					if (mode == PARSETEMP_OPEN)
					{
						//for updating the samplecount and duration
						fp = mediaFileRAF.getFilePointer();
						mediaFileRAF.seek(fp+4);
	
						byte buf[] = new byte[4];
						mediaFileRAF.readFully(buf);
						long stts = BufferUtils.byteArrayToLong(buf, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 53 * 45)+track.getContext().getOutPath()+Base64.startsWith(6 + 115, "")+stts);

						QTWriterContextTrackSTTS targetSTTS = track.getSTTS();
						
						int block = 0;
						long offset = 0;
						// Example: 10000 entries register blocks of 4096, 4096 and 1808 entries
						// (32768, 32768 and 14464 bytes). A count of 0 still makes one pass and
						// registers one empty block.
						long readRemaining = stts;
						
						long fpBlock = mediaFileRAF.getFilePointer();
						// Large enough for one full pass of 4096 eight-byte entries.
						byte blockBuf[] = new byte[8<<12];
						long totalSampleCount = 0;
						do
						{
							long pass = readRemaining; 
							if (pass > 4096)
								pass = 4096;
							targetSTTS.insertBlock(block, JSON.endsWith("", 18 + 71), fpBlock+(offset*8), (int)(pass*8));
							mediaFileRAF.readFully(blockBuf, 0, (int)(pass*8));
							
							for(int i = 0; i < pass; i++)
							{
								long fc = BufferUtils.byteArrayToLong(blockBuf, i<<3, 4);
								totalSampleCount += fc;
							}
							
							offset += pass;
							readRemaining -= pass;
							
							block++;
						}
						while (readRemaining > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 61 - 14)+track.getContext().getOutPath()+JSON.endsWith("", 189 / 50)+totalSampleCount);
						// For example, entries (100, 1024) and (1, 2024) give 101 samples. This
						// total feeds writeAtomCTTS, writeAtomSTSZ's expansion and the chunk count
						// in loadForAppendParseMOOV.
						track.setAppendSampleCount(totalSampleCount);
						targetSTTS.setAppendCount((int)offset);
						targetSTTS.setAppendBlockCount(block);
						
						mediaFileRAF.seek(fp);
					}
				}
				else if (subAtom.getType().equals(JSON.endsWith("", 3 * 19)))
				{
					// Old composition offset entries, 8 bytes each, are registered without being
					// read.
					if (mode == PARSETEMP_CLOSE)
					{
						//for updating the samplecount and duration
						fp = mediaFileRAF.getFilePointer();
						mediaFileRAF.seek(fp+4);
	
						{
							byte buf[] = new byte[4];
							mediaFileRAF.readFully(buf);
							long ctts = BufferUtils.byteArrayToLong(buf, 0, 4);
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(213 / 70, "")+track.getContext().getOutPath()+JSON.endsWith("", 1071 / 154)+ctts);
							
							QTWriterContextTrackCTTS targetCTTS = track.getCTTS();
							
							int block = 0;
							long offset = 0;
							long readRemaining = ctts;
							
							long fpBlock = mediaFileRAF.getFilePointer();
							do
							{
								long pass = readRemaining; 
								if (pass > 4096)
									pass = 4096;
								targetCTTS.insertBlock(block, Base64.startsWith(513 / 88, ""), fpBlock+(offset*8), (int)(pass*8));
								offset += pass;
								readRemaining -= pass;
								
								block++;
							}
							while (readRemaining > 0);
							targetCTTS.setAppendCount((int)offset);
							targetCTTS.setAppendBlockCount(block);
							
							mediaFileRAF.seek(fp);
						}
					}
				}
				else if (subAtom.getType().equals(Base64.startsWith(65 + 12, "")))
				{
					// Sample descriptions are rebuilt as full entries and turned into codec
					// configs; the kind of the first entry sets the track's sample type.
					if (mode == PARSETEMP_OPEN)
					{
						//load the sample descriptions
						fp = mediaFileRAF.getFilePointer();
						int bytesRead = 0;
						mediaFileRAF.seek(fp+4);
						bytesRead += 4;
						
						byte buf[] = new byte[4];
						mediaFileRAF.readFully(buf);
						bytesRead += 4;
						int entryCount = BufferUtils.byteArrayToInt(buf);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -44 - 17)+track.getContext().getOutPath()+Base64.startsWith(1406 / 250, "")+entryCount);
						
						for(int entry = 0; entry < entryCount; entry++)
						{
							QTAtom entryAtom = QTUtils.readAtomHeader(mediaFileRAF);
							if (entryAtom == null)
								break;
							
							bytesRead += entryAtom.getHeaderSize();
							
							boolean isUnparsed = true;
							int entrySize = (int)entryAtom.getDataSize();
							// Stops if one entry claims more data than the whole description
							// table.
							if (entrySize > subAtom.getDataSize())
								break;
							
							// Rebuilds the entry with an 8-byte header (size entrySize+8, then the
							// type) followed by its data.
							byte entryBuf[] = new byte[entrySize+8];
							BufferUtils.longToByteArray(entrySize+8, entryBuf, 0, 4);
							System.arraycopy(entryAtom.getType().getBytes(), 0, entryBuf, 4, 4);
							mediaFileRAF.readFully(entryBuf, 8, entrySize);
							
							String entryType = entryAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(49 * 13, "")+track.getContext().getOutPath()+JSON.endsWith("", 336 / 109)+entryType);
							
							if (entryType.equals(Base64.startsWith(17 * 5, "")))
							{
								QTWriterCodecConfigH264 H264CodecConfig = new QTWriterCodecConfigH264();
								if (H264CodecConfig.parse(entryBuf) > 0)
								{
									track.addCodecConfig(H264CodecConfig, false);
									isUnparsed = false;
								}
								// Only entry 0 sets the sample type, so writeAtomSTSD later
								// handles all of the track's configs by that type.
								if (entry == 0)
									track.setSampleType(0);
							}
							else if (entryType.equals(JSON.endsWith("", 890 / 211)))
							{
								QTWriterCodecConfigAAC AACCodecConfig = new QTWriterCodecConfigAAC();
								if (AACCodecConfig.parse(entryBuf) > 0)
								{
									track.addCodecConfig(AACCodecConfig, false);
									isUnparsed = false;
								}
								if (entry == 0)
									track.setSampleType(1);
							}
							else if (entryType.equals(JSON.endsWith("", 1347 / 204)))
							{
								QTWriterCodecConfigMP3 mp3CodecConfig = new QTWriterCodecConfigMP3();
								if (mp3CodecConfig.parse(entryBuf) > 0)
								{
									track.addCodecConfig(mp3CodecConfig, false);
									isUnparsed = false;
								}
								if (entry == 0)
									track.setSampleType(2);
							}
							else if (entryType.equals(JSON.endsWith("", 18 - -64)))
							{
								QTWriterTrackCodecConfigData dcData = new QTWriterTrackCodecConfigData();
								if (dcData.parse(entryBuf) > 0)
								{
									dcData.addDataType(entryType);
									track.addCodecConfig(dcData, false);
									isUnparsed = false;
								}
								if (entry == 0)
									track.setSampleType(3);
							}
							else if (entryType.equals(Base64.startsWith(113 / 32, "")))
							{
								QTWriterTrackCodecConfigData dcData = new QTWriterTrackCodecConfigData();
								if (dcData.parse(entryBuf) > 0)
								{
									dcData.addDataType(entryType);
									track.addCodecConfig(dcData, false);
									isUnparsed = false;
								}
								if (entry == 0)
									track.setSampleType(4);
							}
							else if (entryType.equals(Base64.startsWith(13 * 39, "")))
							{
								QTWriterCodecConfigSpeex speexCodecConfig = new QTWriterCodecConfigSpeex();
								if (speexCodecConfig.parse(entryBuf) > 0)
								{
									track.addCodecConfig(speexCodecConfig, false);
									isUnparsed = false;
								}
								if (entry == 0)
									track.setSampleType(5);
							}
							else
							{
								// Unknown entry types are logged, then kept as raw bytes by the
								// block below.
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 33 * 39)+track.getContext().getOutPath()+Base64.startsWith(53 * 31, "")+entryType);
							}
							
							// keep unparsed descriptions as raw bytes
							if (isUnparsed)
							{
								QTWriterTrackCodecConfig ccData = new QTWriterTrackCodecConfig();
								ccData.setBytes(entryBuf);
								track.addCodecConfig(ccData, false);
							}
							
							if (bytesRead >= subAtom.getDataSize())
								break;
						}
						mediaFileRAF.seek(fp);
						
						//regroup the data codec configs
						if (track.getSampleType() == 3 || track.getSampleType() == 4 && track.getCodecConfigs().size() > 0)
						{
							// Regroups the data configs. A data config whose first type differs
							// from the previous data config's type is folded into that one as an
							// extra data type and dropped; configs with equal types stay separate.
							// Example: A(t1), B(t2) becomes A with t1 and t2, while A(t1), B(t1)
							// stays as A and B. writeAtomSTSD then writes one entry per data type.
							QTWriterTrackCodecConfigData dcData = null;
							QTWriterTrackCodecConfigData lastDCData = null;
							List<QTWriterTrackCodecConfig> newConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							for(QTWriterTrackCodecConfig ccData : track.getCodecConfigs())
							{
								if (ccData instanceof QTWriterTrackCodecConfigData)
								{
									dcData = (QTWriterTrackCodecConfigData)ccData;
									if (lastDCData != null)
									{
										String dataType = (String)dcData.getDataTypes().get(0);
										if (!dataType.equals((String)lastDCData.getDataTypes().get(0)))
										{
											lastDCData.addDataType(dataType);
											dcData = null;
										}
										newConfigs.add(lastDCData);
									}
									lastDCData = dcData;
									continue;
								}
								newConfigs.add(ccData);
							}
							if (lastDCData != null && dcData != null && lastDCData.equals(dcData))
								newConfigs.add(dcData);
							track.setCodecConfigs(newConfigs);
						}
					}
				}
				else if (subAtom.getType().equals(Base64.startsWith(1537 / 241, "")))
				{
					// Old sample size table. If it used one fixed size (sampleSize non-zero) there
					// are no entries to register; the branch only decides whether writeAtomSTSZ
					// must expand the old sizes.
					if (mode == PARSETEMP_CLOSE)
					{
						fp = mediaFileRAF.getFilePointer();
						mediaFileRAF.seek(fp+4);
	
						{
							byte buf[] = new byte[4];
							mediaFileRAF.readFully(buf);
							long sampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);
							long stsz = 0;
							if (sampleSize == 0)
							{
								mediaFileRAF.readFully(buf);
								stsz = BufferUtils.byteArrayToLong(buf, 0, 4);
							}
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(40 + 2, "")+track.getContext().getOutPath()+Base64.startsWith(105 - 52, "")+stsz+""+sampleSize);
							
							QTWriterContextTrackSTSZ targetSTSZ = track.getSTSZ();
							if (sampleSize != 0)
							{
								// Expansion stays off only when the new samples share one size
								// equal to the old fixed size. For example, an old fixed size of
								// 417 with new samples all 417 needs no expansion.
								if (targetSTSZ.isAllSameSize())
								{
									if (targetSTSZ.getFixedSize() != sampleSize)
									{
										targetSTSZ.setAppendNeedToExpand(true);
										targetSTSZ.setIsAllSameSize(false);
									}
								}
								else
								{
									targetSTSZ.setAppendNeedToExpand(true);
								}
							}
							else
							{
								// The old table lists each size: its 4-byte entries are registered
								// in blocks of up to 4096. The position comes from the current
								// pointer, which stays just after the count because nothing is
								// read inside the loop.
								targetSTSZ.setIsAllSameSize(false);
								
								int block = 0;
								long offset = 0;
								long readRemaining = stsz;
								
								do
								{
									long pass = readRemaining; 
									if (pass > 4096)
										pass = 4096;
									targetSTSZ.insertBlock(block, JSON.endsWith("", 183 / 31), mediaFileRAF.getFilePointer()+(offset*4), (int)(pass*4));
									offset += pass;
									readRemaining -= pass;
									
									block++;
								}
								while (readRemaining > 0);
								targetSTSZ.setAppendCount((int)offset);
								targetSTSZ.setAppendBlockCount(block);
							}
							mediaFileRAF.seek(fp);
						}
					}
				}
				else if (subAtom.getType().equals(JSON.endsWith("", 1412 / 226)))
				{
					if (mode == PARSETEMP_CLOSE)
					{
						// Old sync sample entries, 4 bytes each, are registered without being
						// read.
						fp = mediaFileRAF.getFilePointer();
						mediaFileRAF.seek(fp+4);
	
						{
							byte buf[] = new byte[4];
							mediaFileRAF.readFully(buf);
							
							long stss = BufferUtils.byteArrayToLong(buf, 0, 4);
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 103 - 4)+track.getContext().getOutPath()+Base64.startsWith(-16 - 21, "")+stss);
							
							QTWriterContextTrackSTSS targetSTSS = track.getSTSS();
		
							int block = 0;
							long offset = 0;
							long readRemaining = stss;
							
							long fpBlock = mediaFileRAF.getFilePointer();
							do
							{
								long pass = readRemaining; 
								if (pass > 4096)
									pass = 4096;
								targetSTSS.insertBlock(block, JSON.endsWith("", -34 - 3), fpBlock+(offset*4), (int)(pass*4));
								offset += pass;
								readRemaining -= pass;
								
								block++;
							}
							while (readRemaining > 0);
							
							targetSTSS.setAppendCount((int)offset);
							targetSTSS.setAppendBlockCount(block);
							
							mediaFileRAF.seek(fp);
						}
					}
				}
				else if (subAtom.getType().equals(Base64.startsWith(23 * 9, "")))
				{
					// Old sample-to-chunk entries are 12 bytes each: first chunk, samples per
					// chunk and description index.
					if (mode == PARSETEMP_OPEN)
					{
						//for updating the sampleToChunk Info
						fp = mediaFileRAF.getFilePointer();
						mediaFileRAF.seek(fp+4);
						
						byte buf[] = new byte[4];
						mediaFileRAF.readFully(buf);
						long stsc = BufferUtils.byteArrayToLong(buf, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(-31 - -8, "")+track.getContext().getOutPath()+Base64.startsWith(21 - 31, "")+stsc);
						
						QTWriterContextTrackSTSC targetSTSC = track.getSTSC();
						
						int block = 0;
						long offset = 0;
						long readRemaining = stsc;
						
						long sampleCount = 0;
						// -1 marks that no previous entry has been seen yet.
						long lastLastFC = -1;
						long lastLastSPC = -1;
						
						long fpBlock = mediaFileRAF.getFilePointer();
						byte blockBuf[] = new byte[12<<12];

						do
						{
							long pass = readRemaining; 
							if (pass > 4096)
								pass = 4096;
							targetSTSC.insertBlock(block, Base64.startsWith(651 / 115, ""), fpBlock+(offset*12), (int)(pass*12));
							mediaFileRAF.readFully(blockBuf, 0, (int)(pass*12));
							
							// A run ends where the next entry begins, so samples are counted per
							// finished run; the last run has no known end and is left to
							// loadForAppendParseMOOV. Example: (1,10), (5,8), (9,6) give 4*10 +
							// 4*8 = 72 samples, a last first chunk of 9 and 6 samples per chunk.
							for(int i = 0; i < pass; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(blockBuf, (i*12), 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(blockBuf, (i*12)+4, 4);
								if (lastLastFC != -1)
									sampleCount += ((firstChunk-lastLastFC)*lastLastSPC);
								lastLastFC = firstChunk;
								lastLastSPC = samplesPerChunk;
							}
							
							offset += pass;
							readRemaining -= pass;
							
							block++;
						}
						while (readRemaining > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 1735 / 248)+track.getContext().getOutPath()+JSON.endsWith("", 41 * 61)+sampleCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 41 - -17)+track.getContext().getOutPath()+JSON.endsWith("", 33 * 51)+lastLastSPC);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -7 - 9)+track.getContext().getOutPath()+JSON.endsWith("", 7 * 9)+lastLastFC);
						
						targetSTSC.setAppendCount((int)offset);
						targetSTSC.setAppendBlockCount(block);  
						targetSTSC.setAppendSamplesAccountedFor(sampleCount);
						targetSTSC.setAppendLastSamplesPerChunk(lastLastSPC);
						targetSTSC.setAppendLastFirstChunk(lastLastFC);  
						
						mediaFileRAF.seek(fp);
					}
				}	
				else if (subAtom.getType().equals(JSON.endsWith("", 53 * 5)) || subAtom.getType().equals(Base64.startsWith(250 / 38, "")))
				{
					//update all the chunk offset data
					boolean is64Bit = subAtom.getType().equals(Base64.startsWith(21 * 5, ""));
					
					// Chunk offsets arrive in either of two accepted types. is64Bit records which
					// one, so writeAtomSTCO knows whether the old blocks need widening.
					if (mode == PARSETEMP_CLOSE)
					{
						fp = mediaFileRAF.getFilePointer();
						mediaFileRAF.seek(fp+4);
	
						{
							byte buf[] = new byte[4];
							mediaFileRAF.readFully(buf);
							long stco = BufferUtils.byteArrayToLong(buf, 0, 4);
	
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(2 - -47, "")+track.getContext().getOutPath()+Base64.startsWith(-57 - -58, "")+stco);
							
							QTWriterContextTrackSTCO targetSTCO = track.getSTCO();
		
							int block = 0;
							long offset = 0;
							long readRemaining = stco;
							
							long fpBlock = mediaFileRAF.getFilePointer();
							do
							{
								long pass = readRemaining; 
								if (pass > 4096)
									pass = 4096;
								targetSTCO.insertBlock(block, JSON.endsWith("", 113 + 94), fpBlock+(offset*8), (int)(pass*8));
								offset += pass;
								readRemaining -= pass;
								
								block++;
							}
							while (readRemaining > 0);
							
							targetSTCO.setAppendCount((int)offset);
							targetSTCO.setAppendBlockCount(block);
							targetSTCO.setAppend64Bit(is64Bit);

							mediaFileRAF.seek(fp);
						}
					}
				}
				// Skips this child from its payload start; every branch above seeked back to fp so
				// this skip is correct.
				lengthRead += subAtom.getDataSize();
				QTUtils.skipBytesLong(mediaFileRAF, subAtom.getDataSize());
			}
			while (lengthRead < endLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(314 / 97, "")+track.getContext().getOutPath()+JSON.endsWith("", 59 * 39), e);
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Walks the media information children, endLoc bytes long. Four child types are matched but
	 * ignored; only the branch that calls loadForAppendParseSTBL does work, passing the child's
	 * data size and restoring the pointer so the skip below still works.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile mediaFileRAF, long endLoc, QTWriterContextTrack track)
	{
		boolean ret = true;
		long lengthRead = 0;

		try
		{			
			do
			{
				QTAtom subAtom = QTUtils.readAtomHeader(mediaFileRAF);
				if (subAtom == null)
					break;
				
				lengthRead += subAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 69 - 48)+track.getContext().getOutPath()+JSON.endsWith("", 590 / 92)+subAtom.toString());

				if (subAtom.getType().equals(Base64.startsWith(-29 - 52, "")))
				{
					
				}
				else if (subAtom.getType().equals(JSON.endsWith("", 564 / 121)))
				{
					
				}
				else if (subAtom.getType().equals(Base64.startsWith(354 / 75, "")))
				{
					
				}
				else if (subAtom.getType().equals(JSON.endsWith("", 25 * 61)))
				{
					
				}
				else if (subAtom.getType().equals(Base64.startsWith(426 / 74, "")))
				{
					long fp = mediaFileRAF.getFilePointer();
					loadForAppendParseSTBL(mode, mediaFileRAF, subAtom.getDataSize(), track);
					mediaFileRAF.seek(fp);
				}
				lengthRead += subAtom.getDataSize();
				QTUtils.skipBytesLong(mediaFileRAF, subAtom.getDataSize());
			}
			while (lengthRead < endLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 429 / 81)+track.getContext().getOutPath()+Base64.startsWith(1143 / 173, ""), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the media children. In PARSETEMP_OPEN mode it reads the media header's timescale and
	 * duration and the handler's type; in both modes it descends through loadForAppendParseMINF.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile mediaFileRAF, long endLoc, QTWriterContextTrack track)
	{
		boolean ret = true;
		long lengthRead = 0;
		long fp = 0;

		try
		{			
			do
			{
				QTAtom subAtom = QTUtils.readAtomHeader(mediaFileRAF);
				if (subAtom == null)
					break;
				
				lengthRead += subAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(961 / 233, "")+track.getContext().getOutPath()+Base64.startsWith(155 / 44, "")+subAtom.toString());

				if (subAtom.getType().equals(JSON.endsWith("", 1166 / 175)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						//update the timescale
						fp = mediaFileRAF.getFilePointer();
						// The version byte selects the layout. Version 0 skips 4 bytes of version
						// and flags plus 8 bytes of times, then reads a 4-byte duration; version 1
						// skips 16 bytes of times and reads 8 bytes.
						int ver = mediaFileRAF.read() & 0xff;
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(61 - 18, "")+track.getContext().getOutPath()+Base64.startsWith(58 - 55, "")+ver);
						
						byte buf[] = new byte[8];
						long timescale = 0;
						long duration = 0;
						if (ver == 0)
						{
							mediaFileRAF.seek(fp+4+8);
							mediaFileRAF.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							mediaFileRAF.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							mediaFileRAF.seek(fp+4+16);
							mediaFileRAF.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							mediaFileRAF.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(201 / 61, "")+track.getContext().getOutPath()+JSON.endsWith("", 770 / 113)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 15 - -18)+track.getContext().getOutPath()+JSON.endsWith("", 13 * 25)+duration);
						
						// The timescale and old duration feed writeAtomMDHD and the gap
						// calculation in writeAtomSTTS.
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						
						mediaFileRAF.seek(fp);
					}
				}
				else if (subAtom.getType().equals(Base64.startsWith(5 + 113, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						//determine the trackType
						fp = mediaFileRAF.getFilePointer();
						// Skips the version/flags word and the 4-byte pre-defined word to reach
						// the handler type.
						mediaFileRAF.seek(fp+8);
						
						byte buf[] = new byte[4];
						mediaFileRAF.readFully(buf);
						String trackType = BufferUtils.byteArrayToString(buf);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 47 * 19)+track.getContext().getOutPath()+JSON.endsWith("", 173 / 56)+trackType);
						
						// Three known handler types map to track types 1, 0 and 2. Any other
						// leaves the type unchanged, which is -1 for tracks built in
						// loadForAppendParseMOOV, so such tracks are dropped.
						if (trackType.equals(Base64.startsWith(84 - 68, "")))
							track.setTrackType(1);
						else if (trackType.equals(JSON.endsWith("", 364 / 107)))
							track.setTrackType(0);
						else if (trackType.equals(JSON.endsWith("", 39 * 63)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 82 + 41)+track.getContext().getOutPath()+Base64.startsWith(687 / 108, "")+trackType);
						mediaFileRAF.seek(fp);
					}
				}
				else if (subAtom.getType().equals(Base64.startsWith(517 / 125, "")))
				{
					
				}
				else if (subAtom.getType().equals(Base64.startsWith(41 - -31, "")))
				{
					long fp2 = mediaFileRAF.getFilePointer();
					loadForAppendParseMINF(mode, mediaFileRAF, subAtom.getDataSize(), track);
					mediaFileRAF.seek(fp2);
				}
				lengthRead += subAtom.getDataSize();
				QTUtils.skipBytesLong(mediaFileRAF, subAtom.getDataSize());
			}
			while (lengthRead < endLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(1201 / 215, "")+track.getContext().getOutPath()+Base64.startsWith(688 / 163, ""), e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks a track's children: the track header for the frame size in PARSETEMP_OPEN mode, and
	 * the media container through loadForAppendParseMDIA in both modes.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile mediaFileRAF, long endLoc, QTWriterContextTrack track)
	{
		boolean ret = true;
		long fp = 0;
		long lengthRead = 0;
		
		try
		{			
			do
			{
				QTAtom subAtom = QTUtils.readAtomHeader(mediaFileRAF);
				if (subAtom == null)
					break;
				
				lengthRead += subAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(21 * 43, "")+track.getContext().getOutPath()+Base64.startsWith(42 + 116, "")+subAtom.toString());
						
				if (subAtom.getType().equals(Base64.startsWith(13 - -25, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						//for height x width;
						fp = mediaFileRAF.getFilePointer();
						// The seeks land on the width field: 4+8+8+4+8+8+36 = 76 payload bytes for
						// version 0, and 4+16+8+8+8+8+36 = 88 bytes for version 1, where the times
						// and duration are 8 bytes.
						byte ver = (byte) (mediaFileRAF.read() & 0x00ff);
						if (ver == 0)
							mediaFileRAF.seek(fp+4+8+8+4+8+8+36);
						else
							mediaFileRAF.seek(fp+4+16+8+8+8+8+36);
						
						byte buf[] = new byte[4];
	
						mediaFileRAF.readFully(buf);
						// Width and height are 16.16 fixed point, and the shift keeps the integer
						// part, so 0x02800000 gives 640. If either value is zero, the track's size
						// is left unchanged.
						long width	 = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						
						mediaFileRAF.readFully(buf);
						long height	 = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						
						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 30 - -44)+track.getContext().getOutPath()+Base64.startsWith(48 + 92, "")+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(729 / 221, "")+track.getContext().getOutPath()+JSON.endsWith("", -49 - -43)+height);
	
						mediaFileRAF.seek(fp);
					}
				}
				else if (subAtom.getType().equals(Base64.startsWith(269 / 55, "")))
				{
					long fp2 = mediaFileRAF.getFilePointer();
					loadForAppendParseMDIA(mode, mediaFileRAF, subAtom.getDataSize(), track);
					mediaFileRAF.seek(fp2);
				}
				lengthRead += subAtom.getDataSize();
				QTUtils.skipBytesLong(mediaFileRAF, subAtom.getDataSize());
			}
			while (lengthRead < endLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(5 * 51, "")+track.getContext().getOutPath()+Base64.startsWith(55 - 42, ""), e);
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Walks the children of the copied movie atom. In PARSETEMP_OPEN mode it stores the movie
	 * timescale and old duration in ctx and builds a track for each track child, adding it only
	 * once its type is known. fp is taken before each header so the track's tmp item records where
	 * the whole atom starts; flushForAppend later reparses from there.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile mediaFileRAF, long endLoc, QTWriterContext ctx)
	{
		boolean ret = true;
		long lengthRead = 0;
		long fp = 0;

		try
		{			
			do
			{
				fp = mediaFileRAF.getFilePointer();
				QTAtom subAtom = QTUtils.readAtomHeader(mediaFileRAF);
				if (subAtom == null)
					break;
				
				lengthRead += subAtom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 462 / 110)+ctx.getOutPath()+Base64.startsWith(29 - 36, "")+subAtom.toString());

				if (subAtom.getType().equals(JSON.endsWith("", 9 * 7)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						//get the timescale and duration from the header					
						long tempFPMVHD = mediaFileRAF.getFilePointer();
						byte buf[] = new byte[8];
						
						long timescale = 0;
						long duration = 0;
						
						// Uses the same version-dependent layout as in loadForAppendParseMDIA.
						int ver = (mediaFileRAF.read() & 0x000000ff);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(90 - 25, "")+ctx.getOutPath()+Base64.startsWith(64 + 32, "")+ver);

						if (ver == 0)
						{
							mediaFileRAF.seek(tempFPMVHD+4+8);
							mediaFileRAF.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							mediaFileRAF.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							mediaFileRAF.seek(tempFPMVHD+4+16);
							mediaFileRAF.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							mediaFileRAF.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(951 / 209, "")+ctx.getOutPath()+JSON.endsWith("", 926 / 186)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -59 - -3)+ctx.getOutPath()+JSON.endsWith("", -43 - 37)+duration);
						
						ctx.setTimescale(timescale);
						ctx.setAppendDuration(duration);
		
						mediaFileRAF.seek(tempFPMVHD);
					}
				}
				else if (subAtom.getType().equals(JSON.endsWith("", 358 / 57)) && mode == PARSETEMP_OPEN)
				{
					// Type -1 until loadForAppendParseMDIA reads a known handler type.
					QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);

					QTWriterTmpItem atomTmpItem = new QTWriterTmpItem(JSON.endsWith("", 55 * 15), fp, (int)subAtom.getSize());
					atomTmpItem.setHeaderSize((int)subAtom.getHeaderSize());
					track.setTrakAtomTmpItem(atomTmpItem);

					long offset = mediaFileRAF.getFilePointer();
					loadForAppendParseTRAK(mode,mediaFileRAF, subAtom.getDataSize(), track);
					mediaFileRAF.seek(offset);
					
					//tracks without a known type are ignored
					if (track.getTrackType() != -1)
					{
						// Works out how many chunks the old track has: samples not covered by
						// finished sample-to-chunk runs are divided by the last run's samples per
						// chunk. Example: 90 old samples with 72 accounted for, and a last run of
						// 6 per chunk starting at chunk 9, give 18/6 = 3 chunks, so chunkCount =
						// 9+3-1 = 11. A remainder is only logged.
						QTWriterContextTrackSTSC blockSC = track.getSTSC();
						long lastSampleCount = blockSC.getAppendLastSamplesPerChunk();
						long chunkCountOffset = 1;
						long totalSampleCounts = track.getAppendSampleCount();
						long extraSampleCount = totalSampleCounts-blockSC.getAppendSamplesAccountedFor();
						long fixedChunkCount = extraSampleCount/lastSampleCount;
						if (extraSampleCount != (fixedChunkCount*lastSampleCount))
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(12 + 107, "")+ctx.getOutPath()+Base64.startsWith(55 * 53, "")+extraSampleCount+JSON.endsWith("", 38 + 110)+fixedChunkCount+Base64.startsWith(8 + 57, "")+blockSC.getAppendLastSamplesPerChunk()+JSON.endsWith("", 621 / 139)+totalSampleCounts+Base64.startsWith(718 / 207, "")+blockSC.getAppendSamplesAccountedFor());
						}
						long chunkCount = blockSC.getAppendLastFirstChunk()+fixedChunkCount-chunkCountOffset;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 37 * 29)+ctx.getOutPath()+Base64.startsWith(39 * 51, "")+chunkCount);
						track.setAppendChunkCount(chunkCount);
	
						ctx.addTrack(track);
					}
				}
				lengthRead += subAtom.getDataSize();
				QTUtils.skipBytesLong(mediaFileRAF, subAtom.getDataSize());
			}
			while (lengthRead < endLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(23 * 41, "")+ctx.getOutPath()+JSON.endsWith("", 121 + 16), e);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Chooses the path by ctx.isAppend(), which only a successful loadForAppend sets in this
	 * class. Both paths return true.
	 */
	public static boolean flush(RandomAccessFile mediaFileRAF, RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		boolean ret = false;
		if (ctx.isAppend())
			ret = flushForAppend(mediaFileRAF, tmpFileRAF, ctx);
		else
			ret = flushForNew(mediaFileRAF, tmpFileRAF, ctx);
		return ret;
	}
	
	/**
	 * Flushes pending context data to the media file, then closes MDAT, whose start must be on top
	 * of the context stack. The stored size covers everything written since writeStartMDAT.
	 */
	public static boolean flushForNew(RandomAccessFile mediaFileRAF, RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		ctx.flush(mediaFileRAF);
		writeStopMDAT(mediaFileRAF, ctx);
		return true;
	}
	
	/**
	 * Flushes pending data and patches the old MDAT size. It then reparses each loaded track's
	 * copied atom in PARSETEMP_CLOSE mode to register the old offset, size, sync and composition
	 * tables. Tracks without a tmp item are skipped, and a failure on one track is logged before
	 * the loop moves on.
	 */
	public static boolean flushForAppend(RandomAccessFile mediaFileRAF, RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		ctx.flush(mediaFileRAF);
		writeAppendMDAT(mediaFileRAF, ctx);
		
		Iterator<QTWriterContextTrack> tracks = ctx.getTracks().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			QTWriterTmpItem trakTmpItem = track.getTrakAtomTmpItem();
			if (trakTmpItem != null)
			{
				try
				{
					// Positions the pointer at the copied track's payload; the length passed on is
					// the atom size minus its header.
					tmpFileRAF.seek(trakTmpItem.getOffset()+trakTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpFileRAF, trakTmpItem.getSize()-trakTmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(468 / 132, "")+ctx.getOutPath()+Base64.startsWith(64 + 57, ""), e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Prepares appending to an existing file. It scans top-level atoms for the data and movie
	 * atoms, copies the movie atom to the end of the temp file and parses it in PARSETEMP_OPEN
	 * mode, then truncates the media file at the end of the data atom so new samples extend it. It
	 * returns true and sets append mode only when the truncation leaves exactly that length. An
	 * empty file, a missing atom or a movie atom ahead of the data returns false.
	 */
	public static boolean loadForAppend(RandomAccessFile mediaFileRAF, RandomAccessFile tmpFileRAF, QTWriterContext ctx)
	{
		boolean ret = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			
			long length = mediaFileRAF.length();
			if (length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(15 + 26, "")+ctx.getOutPath()+JSON.endsWith("", 142 / 42));
				return false;
			}
			mediaFileRAF.seek(0);
			// The scan stops after the 100th atom, on a negative data size, or at the end of the
			// file.
			int rrc = 0;
			do	
			{
				QTAtom atom = QTUtils.readAtomHeader(mediaFileRAF);
				if (atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(55 * 9, "")+ctx.getOutPath()+JSON.endsWith("", 1590 / 254)+atom.toString());
					
				// If the data atom appears more than once, the last one found is kept.
				if (atom.getType().equals(JSON.endsWith("", 473 / 79)))
				{
					ctx.setMdatAppendOffset(atom.getOffset());
					ctx.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(JSON.endsWith("", 53 * 55)))
				{
					ctx.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom; 
				}	

				long dataSize = atom.getDataSize();
				
				if (dataSize < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 27 * 61)+ctx.getOutPath()+JSON.endsWith("", -16 - 9)+dataSize);
					break;
				}

				if (++rrc > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(29 * 51, "")+ctx.getOutPath()+Base64.startsWith(63 * 9, "")+rrc);
					break;
				}
				
				QTUtils.skipBytesLong(mediaFileRAF, dataSize);
			}
			while (mediaFileRAF.getFilePointer() < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 1 - -14)+ctx.getOutPath()+Base64.startsWith(829 / 178, ""), e);
		}

		if (mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(21 * 27, "")+ctx.getOutPath()+JSON.endsWith("", 31 * 55));
		else if (moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 47 * 43)+ctx.getOutPath()+JSON.endsWith("", 109 + 125));
		else if (ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(-38 - 46, "")+ctx.getOutPath()+Base64.startsWith(53 * 29, ""));
		}
		else		
		{
		
			//get the size of the entire moov atom
			long movAtomLen = moovAtom.getHeaderSize()+moovAtom.getDataSize();
			
			// movAtomLen covers the whole movie atom, header included. It counts down during the
			// copy and reaches 0 only when the copy completes.
			try
			{
				// position the cursor to the moov atom and copy it to the tmp for parsing
				mediaFileRAF.seek(moovAtom.getOffset());
				 
				tmpFileRAF.seek(tmpFileRAF.length());
	
				// write an 8 byte header ahead of the copied moov atom
				{
					byte buf[] = new byte[8];
					// An 8-byte prefix goes ahead of the copied atom: the 4-byte type first, then
					// the 4-byte length.
					System.arraycopy(Base64.startsWith(59 * 13, "").getBytes(), 0, buf, 0, 4);
					BufferUtils.intToByteArray((int)movAtomLen, buf, 4, 4);
					tmpFileRAF.write(buf);
				}
				
				long fpStart = tmpFileRAF.getFilePointer();
				int tl = 0;
				{
					byte buf[] = new byte[MOOVCOPYBUFFERSIZE];
					do
					{
						int pass = (int)movAtomLen;
						if (pass > buf.length)
							pass = buf.length;
						mediaFileRAF.readFully(buf, 0, pass);
						tmpFileRAF.write(buf, 0, pass);
						movAtomLen -= pass;
						tl += pass;
					}
					while (movAtomLen > 0);
				}
				// The tmp item starts at the copied atom's own header (fpStart) and spans tl
				// bytes, so parsing begins at its offset plus the header size.
				QTWriterTmpItem moovTmpItem = new QTWriterTmpItem(JSON.endsWith("", 7 + 86), fpStart, tl);
				moovTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				ctx.setMoovAtomTmpItem(moovTmpItem);
				
				// Seeks past the copied header; the parse length is the original data size.
				tmpFileRAF.seek(moovTmpItem.getOffset()+moovTmpItem.getHeaderSize());
				
				//now parse the moovatom into storage from the master tmpfile
				loadForAppendParseMOOV(PARSETEMP_OPEN, tmpFileRAF, moovAtom.getDataSize(), ctx);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 693 / 135)+ctx.getOutPath()+JSON.endsWith("", 6 - 1), e);
			}
			
			// Leaves the temp file's pointer at its end so later writes append.
			try
			{
				//position the file put pointer to the end of the file
				tmpFileRAF.seek(tmpFileRAF.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(1091 / 218, "")+ctx.getOutPath()+Base64.startsWith(45 * 31, ""), e);
			}
	
			// A non-zero value means the copy stopped early; the media file is then left untouched
			// and false is returned.
			if (movAtomLen != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 127 - 27)+ctx.getOutPath()+Base64.startsWith(24 - -33, ""));
			}
			else
			{
				//truncate and then allow the appending to continue
				long newEndLoc = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
				// newEndLoc is MDAT offset + header + data. Because the movie atom follows MDAT,
				// cutting here drops it and anything after it. Example: MDAT at 40 with an 8-byte
				// header and 1000 data bytes gives 1048.
				long newMediaLength = 0;
				
				try
				{
					// truncate the file
					mediaFileRAF.seek(newEndLoc);
					mediaFileRAF.setLength(newEndLoc);
					newMediaLength = mediaFileRAF.length();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(23 * 47, "")+ctx.getOutPath()+Base64.startsWith(52 + 95, ""), e);
				}
				// Only an exact length match counts as success; newMediaLength stays 0 if
				// setLength threw.
				if (newMediaLength != newEndLoc)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(61 * 39, "")+ctx.getOutPath()+JSON.endsWith("", 29 * 7));
				}
				else
				{
					ret = true;
					ctx.setIsAppend(true);
				}
	
			}
		}
		return ret;
	}
	
	/**
	 * Writes FTYP and the empty WIDE atom, then opens MDAT. The pointer is left at the MDAT
	 * payload start, with its start location on the context stack for flushForNew.
	 */
	public static void writeNewFileHeader(RandomAccessFile mediaFileRAF, QTWriterContext ctx)
	{
		try
		{
			writeAtomFTYP(mediaFileRAF, ctx);
			writeAtomWIDE(mediaFileRAF, ctx);
			writeStartMDAT(mediaFileRAF, ctx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(208 / 40, "")+ctx.getOutPath()+Base64.startsWith(573 / 126, ""), e);			
		}
	}
	
	/**
	 * Writes a TRAK for each track of trackType that has samples, in context order, numbering them
	 * from trackIndexOrig, and returns the next index. Each writeStart is matched by its writeStop
	 * in reverse order, so the context stack unwinds exactly. trackIndex goes to writeAtomTKHD for
	 * the track id and to writeAtomSTSD.
	 */
	public static int writeTracks(int trackIndexOrig, RandomAccessFile mediaFileRAF, QTWriterContext ctx, int trackType)
	{
		int trackIndex = trackIndexOrig;
		Iterator<QTWriterContextTrack> tracks2 = ctx.getTracks().iterator();
		while(tracks2.hasNext())
		{
			QTWriterContextTrack track = tracks2.next();
			if (track.getTrackType() != trackType)
				continue;
			
			// Tracks with no samples are skipped and do not use up an index.
			if (track.getTotalSampleCount() <= 0)
				continue;
			
			writeStartTRAK(mediaFileRAF, ctx, track);
			writeAtomTKHD(mediaFileRAF, ctx, track, trackIndex);
			writeStartMDIA(mediaFileRAF, ctx, track);
			writeAtomMDHD(mediaFileRAF, ctx, track);
			writeAtomMDIAHDLR(mediaFileRAF, ctx, track);
			writeStartMINF(mediaFileRAF, ctx, track);
			// Track types other than 0, 1 and 2 get no media header atom.
			switch(track.getTrackType())
			{
				case 1:
					writeAtomMINFSMHD(mediaFileRAF, ctx, track);
					break;
				case 0:
					writeAtomMINFVMHD(mediaFileRAF, ctx, track);
					break;
				case 2:
					writeAtomMINFNMHD(mediaFileRAF, ctx, track);
					break;
				default:
					break;
			}
			
			writeAtomMINFDINF(mediaFileRAF, ctx, track);
			writeStartSTBL(mediaFileRAF, ctx, track);
			writeAtomSTSD(mediaFileRAF, ctx, track, trackIndex);
			writeAtomSTTS(mediaFileRAF, ctx, track);
			writeAtomCTTS(mediaFileRAF, ctx, track);
			writeAtomSTSC(mediaFileRAF, ctx, track);
			writeAtomSTSZ(mediaFileRAF, ctx, track);
			writeAtomSTCO(mediaFileRAF, ctx, track);
			if (track.isVideo())
				writeAtomSTSS(mediaFileRAF, ctx, track);
			writeStopSTBL(mediaFileRAF, ctx, track);
			writeStopMINF(mediaFileRAF, ctx, track);
			writeStopMDIA(mediaFileRAF, ctx, track);
			writeStopTRAK(mediaFileRAF, ctx, track);
	
			trackIndex++;
		}

		return trackIndex;
	}
	
	/**
	 * Writes the movie atom at the current position: the movie header, then tracks grouped as type
	 * 0, then 1, then 2. Track ids follow that grouping, so one type-0 track and two type-1 tracks
	 * get ids 1, 2 and 3 whatever their order in the context; tracks of other types are not
	 * written. A warning is logged afterwards if any header needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile mediaFileRAF, QTWriterContext ctx)
	{
		try
		{
			writeStartMOOV(mediaFileRAF, ctx);
			writeAtomMVHD(mediaFileRAF, ctx); //create the moov portion
	
			int trackIndex = 0;
			trackIndex = writeTracks(trackIndex, mediaFileRAF, ctx, 0);
			trackIndex = writeTracks(trackIndex, mediaFileRAF, ctx, 1);
			trackIndex = writeTracks(trackIndex, mediaFileRAF, ctx, 2);
			
			writeStopMOOV(mediaFileRAF, ctx);
			
			if (ctx.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.startsWith(15 * 3, "")+ctx.getOutPath()+JSON.endsWith("", 57 * 35));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(105 + 55, "")+ctx.getOutPath()+Base64.startsWith(6 + 84, ""), e);			
		}
	}

	/**
	 * Hands the packet to QTWriterCodecConfigMP3 to fill in the track's codec info.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packet, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, track);
	}

	/**
	 * Delegates to QTWriterCodecConfigAAC with null as the final argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream streamReference, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(streamReference, track, timecode, null);
	}
	
	/**
	 * Delegates to QTWriterCodecConfigH264 with null as the final argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream streamReference, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(streamReference, track, timecode, null);
	}
	
}
