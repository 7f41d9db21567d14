/*
 * Measures stored streams, writes media messages as framed byte chunks, and loads stream
 * definitions from an XML file. The length and bitrate methods each get an IMediaReader from
 * MediaReaderFactory for the stream's extension. They open it at the application's storage path,
 * read its duration in milliseconds and its byte length, then close it; the name-based overloads
 * first build a disconnected stream from the name. directOutput and packetOutput share one framing
 * scheme: when the output stream's protocol is 4 they hand a WOWZHeader to the session, otherwise
 * they build a chunk header in the caller's bufHeader and split the payload into writeBufferSize
 * pieces. Both read and update the per-channel AMFObj (size, type, timecode, source), so calls for
 * one channel must be made in send order.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Returns the stream's duration in seconds: the reader's getDuration() is in milliseconds and
	 * is divided by 1000, so 90500 becomes 90.5. Returns 0.0 when the factory has no reader for
	 * the extension or anything throws; errors are logged with the app instance and name, not
	 * rethrown.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double length = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
			// The reader is chosen by the stream's extension from the vhost's registered media
			// readers; a null result means no reader handles that extension.
			IMediaReader mp = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mp != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mp.init(((IApplicationInstance) appInstance), stream, stream.getExt(), streamStoragePath, stream.getName());
				length = (double) mp.getDuration() / 1000.0;
				mp.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(17 * 33, "") + appInstance + "" + streamName + Base64.startsWith(209 / 54, ""), e);
		}

		return length;
	}

	/**
	 * Average bitrate in bits per second: the file's byte length times 8, divided by the duration
	 * in seconds. Example: 1,000,000 bytes over 10.0 s gives 800,000.0. Stays 0.0 on zero
	 * duration, when there is no reader, or on an exception.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
			IMediaReader mp = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mp != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mp.init(((IApplicationInstance) appInstance), stream, stream.getExt(), streamStoragePath, stream.getName());
				double length = (double) mp.getDuration() / 1000.0;
				long byteSize = mp.getLength();
				// Guards the division; a zero-duration file would otherwise yield infinity or NaN
				// as a double.
				if (length != 0.0)
					bitrate = ((double) byteSize * 8.0) / length;
				mp.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(15 - 51, "") + appInstance + "" + streamName + Base64.startsWith(489 / 92, ""), e);
		}

		return bitrate;
	}

	/**
	 * Same measurement as the stream-based overload, but from a bare name that may carry an
	 * extension; the default extension is MediaStream.BASE_STREAM_EXT.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double length = 0.0;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";
				
		// decodeStreamExtension returns the name and the extension used from here on, in that
		// order; the extension drives the reader lookup below.
		String ret[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = ret[0];
		streamExt = ret[1];
		int qpos = streamName.indexOf(Base64.startsWith(777 / 232, ""));
		int spos = streamName.indexOf("");
		// The name is split only when the first search finds nothing and the second finds a
		// position: the text after spos becomes the query string passed to setName, and the name
		// is cut before it.
		if(qpos<0 && spos>=0)
		{
			streamQueryStr = streamName.substring(spos+1);
			streamName = streamName.substring(0, spos);			
		}
		
		try
		{
			IMediaReader mp = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mp != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected stream is built only to give the reader a stream object carrying
				// the name, extension and query string; it is initialised against the
				// application's stream map before setName.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, streamQueryStr, 0.0, -1.0, 1);
				
				String streamStoragePath = appInstance.getStreamStoragePath();
				mp.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				length = (double) mp.getDuration() / 1000.0;
				mp.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(1279 / 222, "") + appInstance + "" + streamName + Base64.startsWith(31 * 17, ""), e);
		}

		return length;
	}

	/**
	 * Bitrate counterpart of the name-based getStreamLength: same name decoding and temporary
	 * stream, then byte length times 8 over duration in seconds, with 0.0 on zero duration or
	 * failure.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double bitrate = 0.0;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";
				
		String ret[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = ret[0];
		streamExt = ret[1];
		int qpos = streamName.indexOf(Base64.startsWith(-39 - 57, ""));
		int spos = streamName.indexOf("");
		if(qpos<0 && spos>=0)
		{
			streamQueryStr = streamName.substring(spos+1);
			streamName = streamName.substring(0, spos);			
		}

		try
		{
			IMediaReader mp = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mp != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, streamQueryStr, 0.0, -1.0, 1);
				
				String streamStoragePath = appInstance.getStreamStoragePath();
				mp.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				double length = (double) mp.getDuration() / 1000.0;
				long byteSize = mp.getLength();
				if (length != 0.0)
					bitrate = ((double) byteSize * 8.0) / length;
				mp.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(47 + 33, "") + appInstance + "" + streamName + Base64.startsWith(234 / 66, ""), e);
		}

		return bitrate;
	}

	/**
	 * Writes one media message already held in streamBuf and returns the bytes written, headers
	 * included. mrStats supplies the type [0], payload length [1] and timecode [2], and the
	 * timecode is always sent as an absolute value, never a delta. bufHeader is scratch space of
	 * at least 12 bytes and is overwritten. Exceptions are logged and the count written so far is
	 * returned.
	 */
	public static int directOutput(byte streamBuf[], int mrStats[], boolean forceAbsTC, int src, OutputStream os, AMFObj amfObj, byte[] bufHeader, int writeBufferSize)
	{
		int wc = 0;

		try
		{
			// Masking to the low 32 bits reads the int as unsigned, so -1 becomes 4294967295
			// rather than a negative timecode.
			long ts = ((long) mrStats[2]) & 0x00ffffffffL;
			int length = mrStats[1];
			int type = mrStats[0];
					
			int protocol = (int)IFasterByteArrayOutputStream.getProtocol(os);
			int cid = amfObj.getId();
	
			boolean isNew = amfObj.isNew();
			// An absolute-timecode chunk is needed on the channel's first message or when the
			// caller forces one; isNew is read before setNew(false) clears it.
			boolean chunkAbsTimecode = (isNew | forceAbsTC);
	
			amfObj.setNew(false);
	
			// Protocol 4 output gets a WOWZHeader framed by the session's sendStart/sendStop
			// instead of hand-built chunk bytes, and the payload is written in one piece.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader wh = new WOWZHeader();
				wh.cid = cid;
				wh.timecode = ts;
				wh.isTimecodeAbs = chunkAbsTimecode;
				wh.size = length;
				wh.type = type;
				wh.src = src;
				wh.updateFlags();
	
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(ts);
				amfObj.setLastSentAbsTimecode(isNew);
				amfObj.setSrc(src);
				
				wc += wowzSession.sendStart(os);
				wc += wowzSession.writeHeader(os, wh);
				if(length > 0)
				{
					os.write(streamBuf, 0, length);
					wc += length;
				}
				wc += wowzSession.sendStop(os);
			}
			else
			{
				int bufHeaderLen = 0;
				boolean sendEndTimecode = false;
				// Byte 0 starts as the channel id; its top two bits are set later to pick the
				// header form. The base layout is 1 id byte, 3 big-endian timecode bytes, 3 length
				// bytes and 1 type byte, 8 bytes in all.
				bufHeader[bufHeaderLen++] = (byte) (cid & 0x00ff);
				// Timecodes that do not fit in 24 bits are marked with FF FF FF, and the full
				// 32-bit value follows the header in 4 extra bytes. Example: 0x01000000 writes FF
				// FF FF here and 01 00 00 00 after the header.
				if (ts >= 0x00ffffffL)
				{
					sendEndTimecode = true;
					bufHeader[bufHeaderLen++] = (byte) 0xFF;
					bufHeader[bufHeaderLen++] = (byte) 0xFF;
					bufHeader[bufHeaderLen++] = (byte) 0xFF;
				}
				else
				{
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (ts >> 16L));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (ts >> 8L));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & ts);
				}
				bufHeader[bufHeaderLen++] = (byte) (0x00ff & (length >> 16));
				bufHeader[bufHeaderLen++] = (byte) (0x00ff & (length >> 8));
				bufHeader[bufHeaderLen++] = (byte) (0x00ff & length);
				bufHeader[bufHeaderLen++] = (byte) type;
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(ts);
				// The source id is appended low byte first, making a 12-byte header, only for an
				// absolute chunk or when the channel's last source differs. The stored source is
				// updated so that later chunks can leave it out.
				if (chunkAbsTimecode || amfObj.getSrc() != src)
				{
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & src);
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (src >> 8));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (src >> 16));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (src >> 24));
					amfObj.setSrc(src);
				}
				// a header without the 4 source bytes is sent as a relative-timecode chunk
				if (cid >= 64)
				{
					// Ids of 64 and above do not fit beside the form bits, so a 2-byte prefix
					// replaces byte 0: the first byte holds only the form bits and the second
					// holds cid-64 (cid 70 sends 6). The count is bufHeaderLen+1 because the
					// prefix adds one byte over the skipped id byte.
					byte tempByte[] = new byte[2];
					// The 0x40 form bits mark the shorter 8-byte header; a full 12-byte header
					// leaves them zero.
					if (bufHeaderLen < 12)
						tempByte[0] = 64;
					tempByte[1] = (byte) ((cid - 64) & 0x00ff);
					os.write(tempByte, 0, 2);
					os.write(bufHeader, 1, bufHeaderLen - 1);
					wc += bufHeaderLen+1;
				}
				else
				{
					// For small ids the form bits are ORed into the id byte itself: cid 3 with an
					// 8-byte header sends 0x43, and with 12 bytes it sends 0x03.
					if (bufHeaderLen < 12)
						bufHeader[0] |= 0x40;
					os.write(bufHeader, 0, bufHeaderLen);
					wc += bufHeaderLen;
				}
				// The extended timecode follows the basic header and reuses bufHeader's first 4
				// bytes, now that the header has been written.
				if (sendEndTimecode)
				{
					bufHeader[0] = (byte) (0x00ff & (ts >> 24L));
					bufHeader[1] = (byte) (0x00ff & (ts >> 16L));
					bufHeader[2] = (byte) (0x00ff & (ts >> 8L));
					bufHeader[3] = (byte) (0x00ff & ts);
					os.write(bufHeader, 0, 4);
					wc += 4;
				}
				// The payload goes out in pieces of at most writeBufferSize bytes. Each piece
				// after the first gets a one- or two-byte continuation header with form bits 0xC0,
				// and the extended timecode is repeated when one was used. Example: 300 bytes with
				// writeBufferSize 128 sends 128, 128 and 44, with two continuation headers.
				// writeBufferSize must be positive for sPos to advance.
				if (length > 0)
				{
					int len = length;
					int sPos = 0;
					do
					{
						if (sPos > 0)
						{
							if (cid >= 64)
							{
								bufHeader[0] = (byte) (byte) 0xC0;
								bufHeader[1] = (byte) ((cid - 64) & 0x00ff);
								os.write(bufHeader, 0, 2);
								wc += 2;
							}
							else
							{
								bufHeader[0] = (byte) (0xC0 | (0x00ff & cid));
								os.write(bufHeader, 0, 1);
								wc += 1;
							}
							if (sendEndTimecode)
							{
								bufHeader[0] = (byte) (0x00ff & (ts >> 24L));
								bufHeader[1] = (byte) (0x00ff & (ts >> 16L));
								bufHeader[2] = (byte) (0x00ff & (ts >> 8L));
								bufHeader[3] = (byte) (0x00ff & ts);
								os.write(bufHeader, 0, 4);
								wc += 4;
							}
						}
						int sendLen = writeBufferSize;
						if (sendLen > (len - sPos))
							sendLen = len - sPos;
						os.write(streamBuf, sPos, sendLen);
						wc += sendLen;
						sPos += sendLen;
					}
					while (sPos != len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(62 + 124, ""), e);
		}

		return wc;
	}

	/**
	 * Convenience overload that writes through the reference-write path whenever the output stream
	 * supports it.
	 */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket packet, long ts, AMFObj amfObj, byte[] bufHeader, int writeBufferSize)
	{
		return packetOutput(os, stream, packet, ts, amfObj, bufHeader, writeBufferSize, true);
	}
	
	/**
	 * Writes an AMFPacket on the channel described by amfObj and returns the number of bytes
	 * written. Unlike directOutput, it sends the timecode as a delta from the channel's last
	 * absolute timecode when it can, and it also supports three-byte channel id prefixes. When
	 * useReference is true and os implements IFasterByteArrayWriteReference, every write goes
	 * through that interface's write(..., true) instead of OutputStream.write.
	 */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket packet, long ts, AMFObj amfObj, byte[] bufHeader, int writeBufferSize, boolean useReference)
	{
		int wc = 0;

		try
		{
			byte amfData[] = packet.getData();
			int protocol = (int)IFasterByteArrayOutputStream.getProtocol(os);
			int cid = amfObj.getId();
			int src = stream.getSrc();
			// A packet with null data is sent as a zero-length message: a header only, with no
			// payload loop.
			int length = amfData != null ? amfData.length : 0;
			int type = packet.getType();

			boolean chunkAbsTimecode = amfObj.isNew();

			IFasterByteArrayWriteReference fbaosNm = null;
			if (useReference)
			{
				if (os instanceof IFasterByteArrayWriteReference)
					fbaosNm = (IFasterByteArrayWriteReference) os;
			}

			// A delta would be negative if ts went backwards, so that case also switches to an
			// absolute timecode. Example: with a last absolute timecode of 1000, ts 1040 sends
			// delta 40, while ts 900 sends absolute 900.
			if (!chunkAbsTimecode)
				chunkAbsTimecode = ts < amfObj.getAbsTimecode();
			long chunkTimecode = chunkAbsTimecode ? ts : ts - amfObj.getAbsTimecode();

			// The channel's absolute timecode moves to ts on every call, so the next delta is
			// measured from this packet.
			amfObj.setAbsTimecodeLong(ts);

			boolean isCTAbs = chunkAbsTimecode;
			boolean sendEndTimecode = false;
			// 24-bit timecode written into the chunk header
			long headerTimecode = chunkTimecode & 0x00ffffffL;
			if (headerTimecode == 0x00ffffffL)
				headerTimecode = 0;
			amfObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader wh = new WOWZHeader();
				wh.cid = cid;
				wh.timecode = chunkTimecode;
				wh.isTimecodeAbs = isCTAbs;
				wh.size = length;
				wh.type = type;
				wh.src = src;
				wh.updateFlags();

				amfObj.setSize(length);
				amfObj.setType(type);
				// For absolute chunks the stored per-chunk timecode is 0; for relative ones it is
				// the delta just computed.
				amfObj.setTimecode(chunkAbsTimecode ? 0 : chunkTimecode);
				amfObj.setLastSentAbsTimecode(chunkAbsTimecode);
				amfObj.setSrc(src);

				wc += wowzSession.sendStart(os);
				wc += wowzSession.writeHeader(os, wh);
				if(length > 0)
				{
					if (fbaosNm != null)
					{
						fbaosNm.write(amfData, 0, length, true);
					}
					else
						os.write(amfData, 0, length);
					wc += length;
				}
				wc += wowzSession.sendStop(os);
			}
			else
			{
				int bufHeaderLen = 0;
				bufHeader[bufHeaderLen++] = (byte) (cid & 0x00ff);
				if (chunkTimecode >= 0x00ffffffL)
				{
					sendEndTimecode = true;
					bufHeader[bufHeaderLen++] = (byte) 0xFF;
					bufHeader[bufHeaderLen++] = (byte) 0xFF;
					bufHeader[bufHeaderLen++] = (byte) 0xFF;
				}
				else
				{
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (headerTimecode >> 16L));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (headerTimecode >> 8L));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & headerTimecode);
				}
				bufHeader[bufHeaderLen++] = (byte) (0x00ff & (length >> 16));
				bufHeader[bufHeaderLen++] = (byte) (0x00ff & (length >> 8));
				bufHeader[bufHeaderLen++] = (byte) (0x00ff & (length));
				bufHeader[bufHeaderLen++] = (byte) type;
				
				amfObj.setSize(length);
				amfObj.setType(type);
				amfObj.setTimecode(chunkAbsTimecode ? 0 : chunkTimecode);
				if (chunkAbsTimecode || amfObj.getSrc() != src)
				{
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & src);
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (src >> 8));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (src >> 16));
					bufHeader[bufHeaderLen++] = (byte) (0x00ff & (src >> 24));
					amfObj.setSrc(src);
				}
				amfObj.setLastSentAbsTimecode(chunkAbsTimecode);				
				if (cid >= 64)
				{
					// Ids from 64 to 319 take a 2-byte prefix holding cid-64. Larger ids take a
					// 3-byte prefix whose first byte ends in 1, with cid-64 stored low byte first.
					// Example: cid 400 gives 336, sent as 80 then 1.
					int cidLengthBytes = 2;
					if(cid - 64 > 255)
						cidLengthBytes = 3;
					byte tempByte[] = new byte[cidLengthBytes];
					if (bufHeaderLen < 12)
						tempByte[0] = (byte)(64+(cidLengthBytes-2));
					tempByte[1] = (byte) ((cid - 64) & 0x00ff);
					if(cidLengthBytes==3)
					{
						tempByte[2] = (byte) ((cid - 64) >> 8 & 0x00ff);
					}
					// bufHeader is reused below for the extended timecode and continuation
					// headers, so the reference path is given separately allocated arrays rather
					// than ranges of bufHeader.
					if (fbaosNm != null)
					{
						fbaosNm.write(tempByte, 0, tempByte.length, true);
						byte splitBytes[] = new byte[bufHeaderLen-1];
						System.arraycopy(bufHeader, 1, splitBytes, 0, bufHeaderLen-1);
						fbaosNm.write(splitBytes, 0, splitBytes.length, true);
					}
					else
					{
						os.write(tempByte, 0, cidLengthBytes);
						os.write(bufHeader, 1, bufHeaderLen - 1);
					}
					// The count is the header without its original id byte plus the prefix length.
					wc += bufHeaderLen + cidLengthBytes - 1;
				}
				else
				{
					if (bufHeaderLen < 12)
						bufHeader[0] |= 0x40;
					if (fbaosNm != null)
					{
						byte splitBytes[] = new byte[bufHeaderLen];
						System.arraycopy(bufHeader, 0, splitBytes, 0, bufHeaderLen);
						fbaosNm.write(splitBytes, 0, splitBytes.length, true);						
					}
					else
					{
						os.write(bufHeader, 0, bufHeaderLen);
					}
					wc += bufHeaderLen;
				}
				if (sendEndTimecode)
				{
					bufHeader[0] = (byte) (0x00ff & (chunkTimecode >> 24L));
					bufHeader[1] = (byte) (0x00ff & (chunkTimecode >> 16L));
					bufHeader[2] = (byte) (0x00ff & (chunkTimecode >> 8L));
					bufHeader[3] = (byte) (0x00ff & chunkTimecode);
					if (fbaosNm != null)
					{
						byte splitBytes[] = new byte[4];
						System.arraycopy(bufHeader, 0, splitBytes, 0, 4);
						fbaosNm.write(splitBytes, 0, splitBytes.length, true);						
					}
					else
					{
						os.write(bufHeader, 0, 4);
					}
					wc += 4;
				}
				// A payload that fits in writeBufferSize is written whole; only larger payloads
				// are split into continuation chunks.
				if (length > 0)
				{
					if (length <= writeBufferSize)
					{
						if (fbaosNm != null)
						{
							fbaosNm.write(amfData, 0, amfData.length, true);
						}
						else
							os.write(amfData, 0, length);
						wc += length;
					}
					else
					{
						int len = amfData.length;
						int sPos = 0;
						do
						{
							if (sPos > 0)
							{
								if (cid >= 64)
								{
									int cidLengthBytes = 2;
									if(cid - 64 > 255)
										cidLengthBytes = 3;
									// The continuation prefix for large ids is 192 (0xC0), plus 1
									// for the 3-byte form, followed by the same cid-64 bytes as
									// the first header.
									bufHeader[0] = (byte) (byte) (192+(cidLengthBytes-2));
									bufHeader[1] = (byte) ((cid - 64) & 0x00ff);
									if(cidLengthBytes==3)
									{
										bufHeader[2] = (byte) ((cid - 64) >> 8 & 0x00ff);
									}
									if (fbaosNm != null)
									{
										byte splitBytes[] = new byte[cidLengthBytes];
										System.arraycopy(bufHeader, 0, splitBytes, 0, cidLengthBytes);
										fbaosNm.write(splitBytes, 0, splitBytes.length, true);						
									}
									else
									{
										os.write(bufHeader, 0, cidLengthBytes);
									}
									wc += cidLengthBytes;
								}
								else
								{
									bufHeader[0] = (byte) (0xC0 | (0x00ff & cid));
									if (fbaosNm != null)
									{
										byte splitBytes[] = new byte[1];
										System.arraycopy(bufHeader, 0, splitBytes, 0, 1);
										fbaosNm.write(splitBytes, 0, splitBytes.length, true);						
									}
									else
									{
										os.write(bufHeader, 0, 1);
									}
									wc += 1;
								}
								if (sendEndTimecode)
								{
									bufHeader[0] = (byte) (0x00ff & (chunkTimecode >> 24L));
									bufHeader[1] = (byte) (0x00ff & (chunkTimecode >> 16L));
									bufHeader[2] = (byte) (0x00ff & (chunkTimecode >> 8L));
									bufHeader[3] = (byte) (0x00ff & chunkTimecode);
									if (fbaosNm != null)
									{
										byte splitBytes[] = new byte[4];
										System.arraycopy(bufHeader, 0, splitBytes, 0, 4);
										fbaosNm.write(splitBytes, 0, splitBytes.length, true);						
									}
									else
									{
										os.write(bufHeader, 0, 4);
									}
									wc += 4;
								}
							}
							int sendLen = writeBufferSize;
							if (sendLen > (len - sPos))
								sendLen = len - sPos;
							if (fbaosNm != null)
							{
								fbaosNm.write(amfData, sPos, sendLen, true);
							}
							else
								os.write(amfData, sPos, sendLen);
							wc += sendLen;
							sPos += sendLen;
						}
						while (sPos != len);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 35 * 55), e);
		}

		return wc;
	}
	
	/**
	 * Reads stream definitions from an XML file into streamList. A name with a particular prefix
	 * is loaded as a classpath resource relative to VHost, after cutting off a leading part as
	 * long as another constant string; any other name goes straight to DocumentBuilder.parse.
	 * Returns true once every matched node has been processed. Returns false if the file is
	 * missing (without logging) or any other exception occurs (logged).
	 */
	public static boolean loadConfigFile(StreamList streamList, String configFile)
	{
		boolean success = false;

		// This debug line uses ApplicationUtils's logger, not StreamUtils's, so that class's
		// logging settings control whether it appears.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(51 * 57, "") + configFile);

		try
		{
			// External general and parameter entities are switched off and entity references are
			// not expanded, so parsing does not pull in content from outside the file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder dbl = dbf.newDocumentBuilder();

			Document doc = null;

			if (configFile.startsWith(Base64.startsWith(47 * 55, "")))
			{
				InputStream is = VHost.class.getResourceAsStream(configFile.substring(Base64.startsWith(1013 / 207, "").length()));
				doc = dbl.parse(is);
			}
			else
			{
				doc = dbl.parse(configFile);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xpathStreamNameList = Base64.startsWith(59 * 41, "");
			String xpathFilePropList = JSON.endsWith("", 1402 / 249);
			{
				if (doc != null)
				{
					Element rootEle = doc.getDocumentElement();
					XMLUtils.getVersion(rootEle);

					XPathExpression exprStreamNames = xpath.compile(xpathStreamNameList);
					XPathExpression exprFileProps = xpath.compile(xpathFilePropList);

					Object result;
					result = exprStreamNames.evaluate(rootEle, XPathConstants.NODESET);
					NodeList nodeStreamNames = (NodeList) result;
					// A null node list is logged as an error yet reported as true, and nothing is
					// added to streamList.
					if (nodeStreamNames == null)
					{
						WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 34 + 44) + configFile + Base64.startsWith(43 * 21, "") + xpathStreamNameList + JSON.endsWith("", 13 * 19));
						return true;
					}

					for (int i = 0; i < nodeStreamNames.getLength(); i++)
					{
						Node node = nodeStreamNames.item(i);
						Element eleNode = (Element) node;

						Node eElementName = XMLUtils.getNodeByTagName(eleNode, JSON.endsWith("", 51 - -16));
						Node eElementURI = XMLUtils.getNodeByTagName(eleNode, JSON.endsWith("", 23 * 53));
						Node eElementType = XMLUtils.getNodeByTagName(eleNode, JSON.endsWith("", 878 / 189));
						// Entries missing any of the three required child elements are skipped
						// without a log entry, and the loop moves on to the next one.
						if(eElementName==null || eElementURI==null || eElementType==null)
							continue;
						String streamName = XMLUtils.getNodeValue(eElementName);
						String streamFileURI = XMLUtils.getNodeValue(eElementURI);
						String streamType = XMLUtils.getNodeValue(eElementType);
						
						// A type equal to this constant, ignoring case, is stored as null on the
						// StreamItem.
						if (streamType.compareToIgnoreCase(Base64.startsWith(-9 - 21, "")) == 0)
							streamType = null;


						StreamItem streamItem = new StreamItem(streamName, streamFileURI, streamType);
						// The item is keyed by its name in the list's definitions and is then
						// filled in place with its description and properties.
						streamList.getStreamDefs().put(streamName, streamItem);

						Element streamDescriptionNode = (Element) XMLUtils.getNodeByTagName(eleNode, Base64.startsWith(38 - -18, ""));
						if (streamDescriptionNode != null)
							streamItem.setDescription(XMLUtils.getNodeValue(streamDescriptionNode));
						
						WMSProperties streamItemProperies = streamItem.getProperties();
						// The property expression is evaluated relative to each stream node, so
						// only properties nested under that entry are loaded into its item.
						NodeList nodeVHPropertyList = (NodeList) exprFileProps.evaluate(node, XPathConstants.NODESET);
						if (nodeVHPropertyList != null)
						{
							XMLUtils.loadConfigProperies(nodeVHPropertyList, streamItemProperies);
						}
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
					}
					success = true;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// a missing config file is not an error
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(-36 - 30, "") + configFile + Base64.startsWith(77 - 50, ""), e);
		}


		return success;
	}	
}
