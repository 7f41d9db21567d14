/*
 * Repeats the audio and video items of a Smooth Streaming live packetizer to one connected client.
 * init caches the stream, the packetizer and repeater names, and the application instance. The
 * first play call locks repeater streams when the instance holds a packetizer under the repeater
 * name, and close releases that lock. Each play call looks up the packetizer, resets the sequence
 * numbers when the packetizer id changes, queues control and PlayReady messages, and fetches items
 * newer than the remembered sequences. outputRepeaterItems writes control messages first, then
 * audio and video interleaved by timecode through packetOutput. packetOutput frames each message
 * either through a WOWZSession or as RTMP-layout chunks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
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

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	static private final Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * This is the next sequence number to request. It is -1 before any item arrives and after a
	 * packetizer change.
	 */
	private long audioSequence = -1;
	private long videoSequence = -1;

	/**
	 * Scratch space for header bytes. It grows to at least the send chunk size and is never
	 * shrunk.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;

	/**
	 * Id of the last packetizer seen; a different id means the packetizer was replaced.
	 */
	private int packetizerId = -1;
	private boolean packetizerAvailable = true;

	private HTTPStreamerMediaCasterStreamLock repeaterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;

	private boolean firstPlay = true;
	/**
	 * Cleared on the first call that finds a Smooth Streaming packetizer, whether or not that
	 * packetizer has key info, so key info is queued at most once.
	 */
	private boolean playReadyPending = true;
	
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		mediaStream = stream;
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();		
		appInstance = streams.getAppInstance();
		// Repeater stream locking on first play depends on this flag.
		hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
		contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		repeaterStreamLock.unlockRepeaterStreams(appInstance);	

		super.close();
	}

	protected void checkWorkBuffer(int size)
	{
		boolean allocateBuffer = false;
		if (workBuffer == null)
			allocateBuffer = true;
		else if (workBuffer.length < size)
			allocateBuffer = true;

		if (allocateBuffer)
			workBuffer = new byte[size];
	}

	/**
	 * These overloads send nothing and just report success or zero.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj prefix, AMFObj data, AMFObj otherPacketHeader, long[] timecode)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj prefix, AMFObj data, AMFObj otherPacketHeader, long[] timecode)
	{
		int size = 0;
		
		if (firstPlay)
		{
			if (hasLiveStreamPacketizer)
			{
				String originStreamName = mediaStream.getName();
				String casterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, originStreamName);
				// This local shadows the field, so the lock receives this value rather than the
				// context string built in init.
				String contextStr = JSON.endsWith("", 96 - 71);

				repeaterStreamLock.lockRepeaterStreams(casterName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, contextStr);
			}

			firstPlay = false;
		}

		// The chunk size is reread on every call, so a changed client setting applies to the next
		// call, and the buffer is grown to match.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();

			ILiveStreamPacketizer liveStreamPacketizer = (ILiveStreamPacketizer) mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			if (liveStreamPacketizer == null)
			{
				// With no packetizer nothing is sent, and the sequence numbers and packetizer id
				// are kept.
				if (packetizerAvailable)
					packetizerAvailable = false;
			}
			else
			{
				// A packetizer of any other type is ignored and produces no output.
				if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
				{

				}
				else
				{
					packetizerAvailable = true;

					List<SmoothStreamingRepeaterHolder> messages = new ArrayList<SmoothStreamingRepeaterHolder>();

					int newPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
					// For a replaced packetizer, resetting both sequences to -1 makes the next
					// fetch start fresh. The queued message differs depending on whether an
					// earlier packetizer (id > 0) was in use.
					if (packetizerId != newPacketizerId)
					{
						audioSequence = -1;
						videoSequence = -1;

						SmoothStreamingRepeaterHolder msg = SmoothStreamingRepeaterHolder.createRepeaterMessage(packetizerId > 0 ? Base64.startsWith(-27 - -41, "") : JSON.endsWith("", 33 - -25));
						messages.add(msg);
					}

					packetizerId = newPacketizerId;

					LiveStreamPacketizerSmoothStreaming lspSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

					if (playReadyPending)
					{
						// PlayReady key info goes out as a repeater message of type 6 ahead of the
						// media items.
						PlayReadyKeyInfo keyInfo = lspSmoothStreaming.getPlayReadKeyInfo();
						if (keyInfo != null)
						{
							SmoothStreamingRepeaterHolder msg = new SmoothStreamingRepeaterHolder();
							msg.setRepeaterType(6);
							msg.setPlayReadyKeyInfo(keyInfo);
							messages.add(msg);
						}
						playReadyPending = false;
					}
										
					List<SmoothStreamingRepeaterHolder> audioRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
					List<SmoothStreamingRepeaterHolder> videoRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();

					lspSmoothStreaming.getRepeaterAudioItems(audioRepeaterItems, audioSequence);
					lspSmoothStreaming.getRepeaterVideoItems(videoRepeaterItems, videoSequence);

					// The next request starts one past the last item received, so a last audio
					// sequence of 41 makes the next call ask from 42.
					if (audioRepeaterItems.size() > 0)
						audioSequence = audioRepeaterItems.get(audioRepeaterItems.size() - 1).getSequence() + 1;
					if (videoRepeaterItems.size() > 0)
						videoSequence = videoRepeaterItems.get(videoRepeaterItems.size() - 1).getSequence() + 1;

					// Queued control messages are written only when there is at least one audio or
					// video item.
					int messageCount = audioRepeaterItems.size() + videoRepeaterItems.size();
					if (messageCount > 0)
						size += outputRepeaterItems(messages, audioRepeaterItems, videoRepeaterItems, out, prefix, data, otherPacketHeader, timecode);

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 680 / 116)+getContextStr()+Base64.startsWith(30 + 33, ""), e);
		}

		return size;
	}
	
	private final int outputRepeaterItems(List<SmoothStreamingRepeaterHolder> messages, List<SmoothStreamingRepeaterHolder> audioRepeaterItems, List<SmoothStreamingRepeaterHolder> videoRepeaterItems, OutputStream out, AMFObj prefix, AMFObj data, AMFObj otherPacketHeader, long[] timecode)
	{
		int size = 0;

		try 
		{
			// Control messages precede all media so the receiver handles them first.
			for (SmoothStreamingRepeaterHolder message : messages)
			{
				SmoothStreamingRepeaterHolderSerialized item = message.serialize();
				packetOutput(out, item.getHeader(), item.getHoffset(), item.getHlen(), item.getData(), item.getDoffset(), item.getDlen(), item.getTimecode(), item.getType(), data, workBuffer, sendChunkSize);
			}


			int audioRemaining = audioRepeaterItems.size();
			int videoRemaining = videoRepeaterItems.size();
			long audioTimecode = Long.MAX_VALUE;
			long videoTimecode = Long.MAX_VALUE;

			// interleave audio and video items by timecode
			do
			{
				SmoothStreamingRepeaterHolder item = null;
				
				// An empty list counts as timecode Long.MAX_VALUE so the other list wins. Ties go
				// to video: audio at 1000 and video at 1000 sends video first, while audio at 990
				// goes first.
				if (audioRemaining > 0)
					audioTimecode = audioRepeaterItems.get(0).getTimecode();
				else
					audioTimecode = Long.MAX_VALUE;

				if (videoRemaining > 0)
					videoTimecode = videoRepeaterItems.get(0).getTimecode();
				else
					videoTimecode = Long.MAX_VALUE;

				if (audioTimecode < videoTimecode)
				{
					item = audioRepeaterItems.remove(0);
					audioRemaining--;
				}
				else
				{
					item = videoRepeaterItems.remove(0);
					videoRemaining--;				
				}
								
				if (item == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized itemSerialized = item.serialize();

				packetOutput(out, itemSerialized.getHeader(), itemSerialized.getHoffset(), itemSerialized.getHlen(), itemSerialized.getData(), itemSerialized.getDoffset(), itemSerialized.getDlen(), itemSerialized.getTimecode(), itemSerialized.getType(), data, workBuffer, sendChunkSize);
			}
			while (audioRemaining > 0 || videoRemaining > 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(55 - 60, "")+getContextStr()+JSON.endsWith("", -39 - 6), e);
		}
		return size;
	}

	/**
	 * Writes one message, made of header bytes followed by data bytes, and records the header
	 * state it sent in dataObj. That state drives the delta timecode and short-header choices for
	 * the next message on the same chunk stream.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int dataType, AMFObj dataObj, byte[] scratchArray, int sendCt)
	{
		int size = 0;
		try
		{
			// Protocol 4 is framed through the WOWZ session; any other value uses the chunk format
			// below.
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);

			int chunkStreamID = dataObj.getId();
			int src = 1;
			int messageSize = hlen + dlen;
			// The timecode is absolute for a chunk stream's first message or when time goes
			// backwards, and otherwise a delta. For example, with a last value of 5000, 5040 sends
			// 40 but 4000 sends 4000 absolute.
			boolean sendTimeCodeAbsolute = dataObj.isNew();

			IFasterByteArrayWriteReference brw = null;
			if (out instanceof IFasterByteArrayWriteReference)
				brw = (IFasterByteArrayWriteReference)out;
			
			if (!sendTimeCodeAbsolute)
				sendTimeCodeAbsolute = timecode < dataObj.getAbsTimecode();

			long headerTimecode = sendTimeCodeAbsolute ? timecode : timecode - dataObj.getAbsTimecode();
			dataObj.setAbsTimecodeLong(timecode);
			dataObj.setNew(false);

			boolean extendedTimecode = false;
			// Low 24 bits of the header timecode, used in the 3-byte field when no extended
			// timecode is needed.
			long extendedTimecodeValue = headerTimecode & 0x00FFFFFF;
			if (extendedTimecodeValue == 0x00FFFFFF)
			{
				extendedTimecodeValue = 0;
			}

			// The WOWZ path writes the header, then the header bytes and data unchunked, between
			// sendStart and sendStop.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkStreamID;

				wowzHeader.timecode = headerTimecode;
				wowzHeader.isTimecodeAbs = sendTimeCodeAbsolute;

				wowzHeader.size = messageSize;
				wowzHeader.type = dataType;
				wowzHeader.src = src;

				wowzHeader.updateFlags();

				dataObj.setSize(messageSize);
				dataObj.setType(dataType);
				dataObj.setTimecode(sendTimeCodeAbsolute ? 0 : headerTimecode);
				dataObj.setLastSentAbsTimecode(sendTimeCodeAbsolute);
				dataObj.setSrc(src);

				size += wowzSession.sendStart(out);
				size += wowzSession.writeHeader(out, wowzHeader);
				if (messageSize > 0)
				{
					if (brw != null)
					{
						if (hlen > 0)
							brw.write(header, hoffset, hlen, true);
						if (dlen > 0)
							brw.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(header, hoffset, hlen);
						if (dlen > 0)
							out.write(data, doffset, dlen);
					}
					size += messageSize;
				}
				size += wowzSession.sendStop(out);
			}
			else
			{
				int extendedTimecodeSize = 0;

				int offset = 0;

				// The first byte holds the chunk stream id; the header type bits are added below
				// once the header length is known.
				scratchArray[offset++] = (byte) (0x000000FF & chunkStreamID);

				// Timecodes at or above 0xFFFFFF fill the field with 0xFF bytes and send the full
				// value as 4 extra bytes; 20,000,000 exceeds 16,777,215, so it is extended.
				if (headerTimecode >= 0x00FFFFFF)
				{
					extendedTimecode = true;
					extendedTimecodeSize = 4;

					scratchArray[offset + 0] = -1;
					scratchArray[offset + 1] = -1;
					scratchArray[offset + 2] = -1;
				}
				else
				{
					scratchArray[offset + 0] = (byte) (0x000000FF & (extendedTimecodeValue >> 16));
					scratchArray[offset + 1] = (byte) (0x000000FF & (extendedTimecodeValue >> 8));
					scratchArray[offset + 2] = (byte) (0x000000FF & (extendedTimecodeValue));
				}
				offset += 3;

				// A 24-bit big-endian message length is followed by one type byte, so offset
				// reaches 8.
				scratchArray[offset + 0] = (byte) (0x000000FF & (messageSize >> 16));
				scratchArray[offset + 1] = (byte) (0x000000FF & (messageSize >> 8));
				scratchArray[offset + 2] = (byte) (0x000000FF & (messageSize));
				offset += 3;

				scratchArray[offset++] = (byte) (dataType);

				dataObj.setSize(messageSize);
				dataObj.setType(dataType);
				dataObj.setTimecode(sendTimeCodeAbsolute ? 0 : headerTimecode);

				// The 4-byte little-endian src is added only for absolute timecodes or a changed
				// src, which brings offset to 12; an offset below 12 therefore marks the shorter
				// header.
				if (sendTimeCodeAbsolute || dataObj.getSrc() != src)
				{
					scratchArray[offset + 0] = (byte) (0x000000FF & (src >> 0));
					scratchArray[offset + 1] = (byte) (0x000000FF & (src >> 8));
					scratchArray[offset + 2] = (byte) (0x000000FF & (src >> 16));
					scratchArray[offset + 3] = (byte) (0x000000FF & (src >> 24));

					offset += 4;

					dataObj.setSrc(src);
				}

				dataObj.setLastSentAbsTimecode(sendTimeCodeAbsolute);

				// Ids of 64 and up replace the first byte with a 2-byte basic header, or a 3-byte
				// one when id minus 64 exceeds 255, holding that value low byte first. For
				// example, id 70 gives value 6 in the 2-byte form.
				if (chunkStreamID >= 64)
				{
					int csid = (chunkStreamID - 64);
					byte[] csidByte = null;
					if (csid > 255)
						csidByte = new byte[3];
					else
						csidByte = new byte[2];

					if (offset < 12)
						csidByte[0] = (byte) (0x40 + (csidByte.length - 2));

					csidByte[1] = (byte) (0x000000FF & (csid));
					if (csidByte.length == 3)
						csidByte[2] = (byte) (0x000000FF & (csid >> 8));

					if (brw != null)
					{
						brw.write(csidByte, 0, csidByte.length, true);
						byte[] tmp = new byte[offset - 1];
						System.arraycopy(scratchArray, 1, tmp, 0, offset - 1);
						brw.write(tmp, 0, tmp.length, true);
					}
					else
					{
						out.write(csidByte, 0, csidByte.length);
						out.write(scratchArray, 1, offset - 1);
					}
					size += (offset + csidByte.length - 1);
				}
				else
				{
					// Ids below 64 fit in the first byte, and 0x40 flags the header without src.
					if (offset < 12)
						scratchArray[0] |= 0x40;
					if (brw != null)
					{
						byte[] tmp = new byte[offset];
						System.arraycopy(scratchArray, 0, tmp, 0, offset);
						brw.write(tmp, 0, tmp.length, true);
					}
					else
					{
						out.write(scratchArray, 0, offset);
					}
					size += offset;
				}

				// The extended timecode must follow the message header directly.
				if (extendedTimecode)
				{
					scratchArray[0] = (byte) (0x000000FF & (headerTimecode >> 24));
					scratchArray[1] = (byte) (0x000000FF & (headerTimecode >> 16));
					scratchArray[2] = (byte) (0x000000FF & (headerTimecode >> 8));
					scratchArray[3] = (byte) (0x000000FF & (headerTimecode));

					if (brw != null)
					{
						byte[] tmp = new byte[extendedTimecodeSize];
						System.arraycopy(scratchArray, 0, tmp, 0, extendedTimecodeSize);
						brw.write(tmp, 0, tmp.length,true);
					}
					else
					{
						out.write(scratchArray, 0, extendedTimecodeSize);
					}
					size += extendedTimecodeSize;
				}

				int hp = 0;
				int dp = 0;
				int len2 = 0;

				// write the payload in chunks of at most sendCt bytes
				if (messageSize > 0)
				{
					// The payload goes out in chunks of at most sendCt bytes. Every chunk after
					// the first starts with a 0xC0 continuation header and repeats the extended
					// timecode when one is used. For example, 300 bytes with sendCt 128 give
					// chunks of 128, 128 and 44.
					do
					{
						if (hp + dp > 0)
						{
							if (chunkStreamID >= 64)
							{
								int csid = (int) (chunkStreamID - 64);
								int csidLen = 2;
								if (csid > 255)
									csidLen = 3;

								scratchArray[0] = (byte) (0xC0 + (csidLen - 2));
								scratchArray[1] = (byte) (0x000000FF & (csid));
								if (csidLen == 3)
									scratchArray[2] = (byte) (0x000000FF & (csid >> 8));
								if (brw != null)
								{
									byte[] tmp = new byte[csidLen];
									System.arraycopy(scratchArray, 0, tmp, 0, csidLen);
									brw.write(tmp, 0, tmp.length, true);
								}
								else
								{
									out.write(scratchArray, 0, csidLen);
								}
								size += csidLen;
							}
							else
							{
								scratchArray[0] = (byte) (0xC0 | (0x000000FF & chunkStreamID));
								if (brw != null)
								{
									byte[] tmp = new byte[1];
									System.arraycopy(scratchArray, 0, tmp, 0, 1);
									brw.write(tmp, 0, tmp.length,true);
								}
								else
								{
									out.write(scratchArray, 0, 1);
								}
								size++;
							}

							if (extendedTimecode)
							{
								scratchArray[0] = (byte) (0x000000FF & (headerTimecode >> 24));
								scratchArray[1] = (byte) (0x000000FF & (headerTimecode >> 16));
								scratchArray[2] = (byte) (0x000000FF & (headerTimecode >> 8));
								scratchArray[3] = (byte) (0x000000FF & (headerTimecode));
								
								if (brw != null)
								{
									byte[] tmp = new byte[4];
									System.arraycopy(scratchArray, 0, tmp, 0, 4);
									brw.write(tmp, 0, tmp.length,true);
								}
								else
								{
									out.write(scratchArray, 0, 4);
								}
								size += 4;
							}
						}
						// The chunk length is capped at the bytes remaining, and one chunk can
						// span the end of the header and the start of the data.
						len2 = sendCt;
						if (len2 > messageSize - (hp + dp))
							len2 = messageSize - (hp + dp);

						if (len2 > 0 && hp < hlen)
						{
							int l = len2;
							if (l > hlen - hp)
								l = hlen - hp;
							if (brw != null)
								brw.write(header, hoffset + hp, l, true);
							else
								out.write(header, hoffset + hp, l);
							hp += l;
							size += l;
							len2 -= l;
						}

						if (len2 > 0 && dp < dlen)
						{
							int l = len2;
							if (l > dlen - dp)
								l = dlen - dp;
							if (brw != null)
								brw.write(data, doffset + dp, l, true);
							else
								out.write(data, doffset + dp, l);
							dp += l;
							size += l;
							len2 -= l;
						}
					}
					while ((hp + dp) < messageSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -8 - 61)+getContextStr()+Base64.startsWith(52 + 7, ""), e);
		}
		return size;
	}

	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Builds the logging context from the application, instance and stream names. Each failing
	 * part is skipped and whatever was built so far is kept.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
		}
		catch(Exception e)
		{
			
		}
		
		try
		{
			if (mediaStream != null)
				contextStr += ""+mediaStream.getName();
		}
		catch(Exception e)
		{
			
		}
		
		return contextStr;
	}
}
