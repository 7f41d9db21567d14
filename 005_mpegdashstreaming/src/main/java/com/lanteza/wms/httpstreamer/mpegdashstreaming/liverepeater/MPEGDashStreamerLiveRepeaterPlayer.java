/*
 * Serves an MPEG-DASH live packetizer's repeater items to a downstream connection as framed
 * packets. init records the stream's packetizer and repeater names and checks whether the
 * application holds a packetizer under the repeater name. The first data play call then locks the
 * repeater streams, and close unlocks them. Each data play call looks up the packetizer and pulls
 * the items after the last sent sequence. It serializes each item and hands it to packetOutput,
 * which frames it on the audio channel object and splits the payload into chunks no larger than
 * the client's send chunk size.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<MPEGDashStreamerLiveRepeaterPlayer> logClass = MPEGDashStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * -1 is used when nothing has been sent from the current packetizer; otherwise it holds one
	 * past the sequence of the last item sent, so the next request starts after it.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for building chunk headers in packetOutput; checkWorkBuffer grows it to the
	 * send chunk size and never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;

	/**
	 * Id of the packetizer last served; a different id means the packetizer instance changed and
	 * sequence tracking restarts.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerFound = true;

	/**
	 * Holds the repeater stream locks from the first data play until close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Decided once in init; only when true is the lock taken on the first data play.
	 */
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first data play so the lock is requested only once.
	 */
	private boolean firstPlay = true;

	/**
	 * Built once in init and placed in log messages, so later name changes are not reflected.
	 */
	private String contextStr = "";

	public MPEGDashStreamerLiveRepeaterPlayer()
	{
	}

	/**
	 * Must run before any play call, since play reads mediaStream, appInstance and the names
	 * stored here.
	 */
	public void init(IMediaStream mediaStream, MediaStreamMap streamMap)
	{
		super.init(mediaStream, streamMap);

		this.mediaStream = mediaStream;
		this.packetizerName = this.mediaStream.getLiveStreamPacketizer();
		this.repeaterName = this.mediaStream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();
		
		this.hasPacketizer = this.appInstance.containsLiveStreamPacketizer(this.repeaterName);
		this.contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		// Releases the locks taken on the first data play before the superclass closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or smaller than requested; e.g. a 4096-byte
	 * buffer is kept for a request of 128, but a request of 8192 replaces it and its contents are
	 * lost.
	 */
	protected void checkWorkBuffer(int freeBufferSpace)
	{
		boolean recreate = false;
		
		if (workBuffer == null)
		{
			recreate = true;
		}
		else
		{
			if (workBuffer.length < freeBufferSpace)
				recreate = true;
		}
		
		if (recreate)
			workBuffer = new byte[freeBufferSpace];
	}

	/**
	 * This overload does nothing and reports zero bytes; repeater items are sent only by the
	 * overload without a stream argument.
	 */
	public int play(IMediaStream liveStream, OutputStream out, AMFObj amfVideoData, AMFObj amfAudioData, AMFObj amfDataData, long[] dataSize)
	{
		return 0;
	}

	/**
	 * Called repeatedly to push pending repeater items; returns 0 when the packetizer is absent or
	 * not MPEG-DASH or has no new items, and any exception is logged and not rethrown.
	 */
	public int play(OutputStream out, AMFObj amfVideoData, AMFObj amfAudioData, AMFObj amfDataData, long[] dataSize)
	{
		int dataSent = 0;
		
		if (firstPlay)
		{
			if (hasPacketizer)
			{
				String originalStreamName = mediaStream.getName();
				// The stream name is mapped to its media caster name so the lock applies to the
				// repeater-side stream.
				String repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, originalStreamName);
				String lockContext = Base64.startsWith(2 - 57, "");
				streamLock.lockRepeaterStreams(repeaterStreamName, appInstance, packetizerName, repeaterName, lockContext);
			}	

			firstPlay = false;
		}
		
		// The chunk size is read on every call, so a change on the client applies to the next
		// batch, and the work buffer is grown to match before framing.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();
	
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			// false means lookup only; this player never creates the packetizer.
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (liveStreamPacketizer == null)
			{
				// Only records the absence; nothing is sent until an MPEG-DASH packetizer appears.
				if (packetizerFound)
				{
					packetizerFound = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerFound = true;
	
				List<MPEGDashRepeaterHolder> repeaterItems = new ArrayList<MPEGDashRepeaterHolder>();
	
				int currentPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A new id makes old sequence numbers meaningless, so a repeater message is queued
				// ahead of the items: one text when the previous id is positive, another when it
				// is not, as with the initial -1.
				if (lastPacketizerId != currentPacketizerId)
				{
					// reset to now
					this.lastSequence = -1;
					String msg = (lastPacketizerId > 0) ? JSON.endsWith("", -13 - -28) : Base64.startsWith(254 / 82, "");
					repeaterItems.add(MPEGDashRepeaterHolder.createRepeaterMessage(msg));
				}
				lastPacketizerId = currentPacketizerId;
				
				LiveStreamPacketizerMPEGDash serverPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
	
				// get repeater items
				serverPacketizerMPEGDash.getRepeaterItemsMPEGDash(repeaterItems, lastSequence);
	
				int repeaterItemsLength = repeaterItems.size();
				// if we have any items to send ...
				if (repeaterItemsLength > 0)
				{
					dataSent += sendRepeaterItems(repeaterItems, out, amfVideoData, amfAudioData, amfDataData, dataSize);
					// The next request starts after the last item sent; e.g. items with sequences
					// 40 to 42 leave lastSequence at 43. The packetizer is told of the flush only
					// after sending.
					lastSequence = repeaterItems.get(repeaterItemsLength-1).getSequence() + 1;
					serverPacketizerMPEGDash.repeaterItemsMPEGDashflushed();
	    		}
	    	}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(658 / 197, "")+getContextStr()+JSON.endsWith("", 843 / 163), e);
		}

    	return dataSent;
	}

	public boolean play(IMediaStream liveStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes items in list order and writes each through packetOutput on the audio channel
	 * object, skipping items that serialize to null; an exception is logged and ends the loop, so
	 * later items in that batch are not written.
	 */
	private final int sendRepeaterItems(List<MPEGDashRepeaterHolder> repeaterItems, OutputStream out, AMFObj amfVideoData, AMFObj amfAudioData, AMFObj amfDataData, long[] dataSize)
	{
		MPEGDashRepeaterHolderSerialized holderSerialized;
		int dataSent = 0;
		
		try
		{
			for (MPEGDashRepeaterHolder h : repeaterItems)
			{
				// serialize the repeater item
				holderSerialized = h.serialize();
				if (holderSerialized == null)
				{
					continue;
				}

				packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(),
						holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(),
						holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), amfAudioData, workBuffer,
						sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(33 - 14, "")+getContextStr()+JSON.endsWith("", 228 / 74), e);
		}
		
		return dataSent;
	}

	/**
	 * Writes one message made of header bytes followed by data bytes and returns the bytes
	 * written. Protocol 4 is framed by the session object, and any other protocol as RTMP chunks
	 * built in buff, which must hold at least the 12-byte message header. amfObj keeps the last
	 * timecode, size, type and source so the next message can be sent relative to this one.
	 */
	public int packetOutput(OutputStream out, byte[] hbuff, int hoffset, int hlen, byte[] dbuff, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte[] buff, int freeBufferSpace)
	{
		int xpkbytes = 0;

		try
		{

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);

			int channelId = amfObj.getId();
			// The message stream id is always 1.
			int streamId = 1;
			int datasize = hlen + dlen;
			boolean newTimecode = amfObj.isNew();
			IFasterByteArrayWriteReference outputRef = null;

			if (out instanceof IFasterByteArrayWriteReference)
				outputRef = (IFasterByteArrayWriteReference) out;

			// An absolute timecode is used for the first message on the channel or when time went
			// backwards; e.g. with 1000 stored, 1040 sends a delta of 40, while 900 sends 900
			// absolute.
			boolean useAbsTimecode = newTimecode;

			// check for clock wraparound
			if (!useAbsTimecode)
				useAbsTimecode = timecode < amfObj.getAbsTimecode();

			// calc relative timecode
			long deltaTimecode = useAbsTimecode ? timecode : (timecode - amfObj.getAbsTimecode());
			// The channel's reference time is updated before framing, so the next call measures
			// its delta from this message.
			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setNew(false);

			// check if a timecode extension needed
			boolean extTimecode = false;
			// Only the low 24 bits fit the header field, and the all-ones value is the RTMP marker
			// for an extended timestamp.
			long rtmpTimecode = deltaTimecode & 0x00FFFFFF;
			if (rtmpTimecode == 0x00FFFFFF)
				rtmpTimecode = 0;

			// WOWZ protocol
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				// The session object writes its own framing around the raw header and data; this
				// branch does no chunk splitting.
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = channelId;
				wowzHeader.timecode = deltaTimecode;
				wowzHeader.isTimecodeAbs = useAbsTimecode;
				wowzHeader.size = datasize;
				wowzHeader.type = type;
				wowzHeader.src = streamId;
				wowzHeader.updateFlags();

				amfObj.setSize(datasize);
				amfObj.setType(type);
				amfObj.setTimecode(useAbsTimecode ? 0 : deltaTimecode);
				amfObj.setLastSentAbsTimecode(useAbsTimecode);
				amfObj.setSrc(streamId);

				xpkbytes += wowzSession.sendStart(out);
				xpkbytes += wowzSession.writeHeader(out, wowzHeader);
				
				if (datasize > 0)
				{
					// A write reference receives the arrays through its own write with a true
					// flag; otherwise plain OutputStream writes are used. The same choice repeats
					// for every write below.
					if (outputRef != null)
					{
						if (hlen > 0)
							outputRef.write(hbuff, hoffset, hlen, true);
						if (dlen > 0)
							outputRef.write(dbuff, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(hbuff, hoffset, hlen);
						if (dlen > 0)
							out.write(dbuff, doffset, dlen);
					}

					xpkbytes += datasize;
				}
				xpkbytes += wowzSession.sendStop(out);
			}
			else
			{
				int header = 0;

				// header bytes
				int hdrsize = 0;
				// RTMP message header in buff: one basic-header byte with the channel id, three
				// timestamp bytes, three big-endian length bytes and one type byte, 8 bytes so
				// far.
				buff[header++] = (byte) (0xFF & channelId);

				// A delta of 0xFFFFFF or more puts the marker in the timestamp field, and the full
				// 32-bit value follows the header.
				if (deltaTimecode >= 0x00FFFFFF)
				{
					extTimecode = true;
					buff[header++] = (byte) 0xFF;
					buff[header++] = (byte) 0xFF;
					buff[header++] = (byte) 0xFF;
				}
				else
				{
					buff[header++] = (byte) (0xFF & (rtmpTimecode >> 16));
					buff[header++] = (byte) (0xFF & (rtmpTimecode >> 8));
					buff[header++] = (byte) (0xFF & (rtmpTimecode));
				}

				buff[header++] = (byte) (0xFF & (datasize >> 16));
				buff[header++] = (byte) (0xFF & (datasize >> 8));
				buff[header++] = (byte) (0xFF & (datasize));
				buff[header++] = (byte) (type);
				hdrsize += 8;

				amfObj.setSize(datasize);
				amfObj.setType(type);
				amfObj.setTimecode(useAbsTimecode ? 0 : deltaTimecode);

				// The 4-byte little-endian message stream id is added only for absolute timecodes
				// or when the channel last carried another source, giving the 12-byte full header;
				// otherwise the shorter form without the stream id is sent.
				if (useAbsTimecode || (amfObj.getSrc() != streamId))
				{
					buff[header++] = (byte) (0xFF & streamId);
					buff[header++] = (byte) (0xFF & (streamId >> 8));
					buff[header++] = (byte) (0xFF & (streamId >> 16));
					buff[header++] = (byte) (0xFF & (streamId >> 24));
					hdrsize += 4;
					amfObj.setSrc(streamId);
				}

				amfObj.setLastSentAbsTimecode(useAbsTimecode);

				// if extended chid, send extended header and update RTMP header
				if (channelId >= 64)
				{
					int chidsize = (channelId - 64) > 0xFF ? 3 : 2;

					byte[] chunkBuff = new byte[chidsize];

					if (hdrsize < 12)
					{
						chidsize = channelId - 64;
						chunkBuff[0] = (byte) (0x40 + ((chidsize > 0xFF ? 3 : 2) - 2));
					}

					chidsize = channelId - 64;
					chunkBuff[1] = (byte) (0xFF & (chidsize));
					if (chidsize > 0xFF)
						chunkBuff[2] = (byte) (0xFF & (chidsize >> 8));

					if (outputRef != null)
					{
						outputRef.write(chunkBuff, 0, chunkBuff.length, true);
						byte[] headerBuff = new byte[hdrsize - 1];
						System.arraycopy(buff, 1, headerBuff, 0, hdrsize - 1);
						outputRef.write(headerBuff, 0, headerBuff.length, true);
					}
					else
					{
						// chunk header
						out.write(chunkBuff, 0, chunkBuff.length);
						out.write(buff, 1, hdrsize - 1);
					}

					// Counts the header without its 1-byte basic header, plus the wider basic
					// header written instead.
					xpkbytes += hdrsize + chunkBuff.length - 1;
				}
				else
				{
					if (hdrsize < 12)
					{
						// 0x40 selects the RTMP format-1 header, which omits the message stream
						// id.
						buff[0] |= 0x40;
					}

					if (outputRef != null)
					{
						byte[] chunkBuff = new byte[hdrsize];
						System.arraycopy(buff, 0, chunkBuff, 0, hdrsize);
						outputRef.write(chunkBuff, 0, chunkBuff.length, true);
					}
					else
					{
						out.write(buff, 0, hdrsize);
					}
					xpkbytes += hdrsize;
				}

				// send extended timecode if needed
				if (extTimecode)
				{
					// The 32-bit timestamp goes out big-endian, reusing the start of buff because
					// the header has already been written.
					buff[0] = (byte) (0xFF & (deltaTimecode >> 24));
					buff[1] = (byte) (0xFF & (deltaTimecode >> 16));
					buff[2] = (byte) (0xFF & (deltaTimecode >> 8));
					buff[3] = (byte) (0xFF & (deltaTimecode));
					
					if (outputRef != null)
					{
						byte[] chunkBuff = new byte[4];
						System.arraycopy(buff, 0, chunkBuff, 0, 4);
						outputRef.write(chunkBuff, 0, chunkBuff.length, true);
					}
					else
					{
						out.write(buff, 0, 4);
					}
					xpkbytes += 4;
				}

				// break into smaller chunks
				if (datasize > 0)
				{
					// Sends header bytes first, then data bytes, in chunks of at most
					// freeBufferSpace; e.g. a size of 128 with hlen 10 and dlen 300 gives chunks
					// of 10+118, 128 and 54 bytes.
					int hstart = 0;
					int dstart = 0;

					int dt = 0;
					do
					{
						// rtmp header
						if ((hstart + dstart) > 0)
						{
							int chidsize = (channelId >= 64) ? ((channelId - 64 > 0xFF) ? 3 : 2) : 1;

							if (channelId >= 64)
							{
								buff[0] = (byte) (0xC0 + (chidsize - 2));
								buff[1] = (byte) (0xFF & (channelId - 64));
								if (channelId - 64 > 0xFF)
									buff[2] = (byte) (0xFF & ((channelId - 64) >> 8));
							}
							else
							{
								buff[0] = (byte) (0xC0 | 0xFF & channelId);
							}

							if (outputRef != null)
							{
								byte[] chunkBuff = new byte[chidsize];
								System.arraycopy(buff, 0, chunkBuff, 0, chidsize);
								outputRef.write(chunkBuff, 0, chunkBuff.length, true);
							}
							else
							{
								out.write(buff, 0, chidsize);
							}
							xpkbytes += chidsize;

							// send extended timecode if needed
							if (extTimecode)
							{
								buff[0] = (byte) (0xFF & (deltaTimecode >> 24));
								buff[1] = (byte) (0xFF & (deltaTimecode >> 16));
								buff[2] = (byte) (0xFF & (deltaTimecode >> 8));
								buff[3] = (byte) (0xFF & (deltaTimecode));
								
								if (outputRef != null)
								{
									byte[] chunkBuff = new byte[4];
									System.arraycopy(buff, 0, chunkBuff, 0, 4);
									outputRef.write(chunkBuff, 0, chunkBuff.length, true);
								}
								else
								{
									out.write(buff, 0, 4);
								}
								xpkbytes += 4;
							}

						}

						dt = freeBufferSpace;

						// adjust starting chunkSize
						if (dt > datasize - (hstart + dstart))
							dt = datasize - (hstart + dstart);

						// header chunk
						if (dt > 0 && (hstart < hlen))
						{
							int hlen2 = dt;
							if (hlen2 > hlen - hstart)
								hlen2 = hlen - hstart;

							if (outputRef != null)
								outputRef.write(hbuff, hoffset + hstart, hlen2, true);
							else
								out.write(hbuff, hoffset + hstart, hlen2);
							hstart += hlen2;
							xpkbytes += hlen2;

							dt -= hlen2;
						}

						// data chunk
						if (dt > 0 && (dstart < dlen))
						{
							int dlen2 = dt;
							if (dlen2 > dlen - dstart)
								dlen2 = dlen - dstart;

							if (outputRef != null)
								outputRef.write(dbuff, doffset + dstart, dlen2, true);
							else
								out.write(dbuff, doffset + dstart, dlen2);
							dstart += dlen2;
							xpkbytes += dlen2;

							dt -= dlen2;
						}

					} while ((hstart + dstart) < datasize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(22 - -7, "")+getContextStr()+Base64.startsWith(717 / 118, ""), e);
		}
		return xpkbytes;
	}

	public String getContextStr()
	{
		return contextStr;
	}
	
    /**
     * Joins application name, instance name and stream name with no separator; a failure while
     * reading either part is ignored, so the result can lack that part.
     */
    private final String buildContextStr()
    {
    	String ret = "";
    	
    	try
    	{
    		if (appInstance != null)
    			ret += appInstance.getApplication().getName()+""+appInstance.getName();
    	} catch (Exception e) {}
    	
    	try
    	{
    		if (mediaStream != null)
    			ret += ""+mediaStream.getName();
    	} catch (Exception e) {}
    	
    	return ret;
    }
}
