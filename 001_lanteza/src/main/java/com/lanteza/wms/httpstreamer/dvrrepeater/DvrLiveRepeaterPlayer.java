/*
 * Feeds a DVR stream's repeater items to a downstream client by framing each serialized item as
 * chunked packets on the client's output stream. init reads the settings and checks whether a live
 * packetizer exists under the repeater name. The first five-argument play call locks the repeater
 * streams, and close unlocks them. Each play call asks the DVR stream manager for items after
 * lastSequence, or for the initial set when the packetizer instance changes. It serializes each
 * item in sendRepeaterItems and writes it through packetOutput, which keeps per-channel timecode
 * state in the AMFObj it is given.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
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
import java.util.Iterator;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private final static Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	private boolean debugLogging = false;
	private IMediaStream stream = null;
	/**
	 * Set in init from the stream. packetizerName selects the DVR stream manager, and repeaterName
	 * is checked for a live packetizer and passed to the stream lock.
	 */
	private String packetizerName = null;
	private String repeaterName = null;

	/**
	 * Next sequence to request from the stream manager. It is -1 before the first send and after a
	 * packetizer change; afterwards it is one past the last sent item's sequence.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for packet headers, sized by checkWorkBuffer to at least the client's send
	 * chunk size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer instance last read. A different id from the manager restarts the feed
	 * from its initial items.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Locked on the first play when a live packetizer exists, and unlocked in close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	
	private boolean livePacketizerExists = false;

	private IApplicationInstance appInstance = null;

	
	private boolean firstPlay = true;
	/**
	 * One-shot flags: each is cleared once its message is logged and set back to true by a pass
	 * that reaches the item fetch, so a problem is logged again only after it has cleared.
	 */
	private boolean warnOnNoStore = true;
	private boolean encryptionErrorPending = true;
	/**
	 * Idle time after which a heartbeat item is requested. It defaults to 4000 ms and may be
	 * overridden in init; zero or less turns heartbeats off.
	 */
	private int heartbeatIntervalMs = 1000 * 4;
	/**
	 * Wall-clock time of the last pass that sent items. It stays -1 until then, so no heartbeat
	 * fires before a real item has gone out.
	 */
	private long lastSendTime = -1;
	private String contextStr = "";
	
	/**
	 * Initializes the player with the stream and its parent MediaStreamMap and reads the DVR repeater properties.
	 * 
	 * @param stream    the stream being played
	 * @param mediaStreamMap the parent MediaStreamMap of the stream
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		
		this.stream = stream;
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();
		
		// Both settings fall back to the current field values when the DVR properties lack them.
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		heartbeatIntervalMs = dvrProperties.getPropertyInt(Base64.startsWith(69 + 92, ""), heartbeatIntervalMs);
		debugLogging = dvrProperties.getPropertyBoolean(JSON.endsWith("", 243 / 69), debugLogging);		
		
		// Checked only here; play uses the result to decide whether repeater streams get locked.
		livePacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);

		// Built after stream and appInstance are set, since buildContextStr reads both.
		contextStr = buildContextStr();
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(-43 - 60, ""), Base64.startsWith(-58 - 29, ""),	getContextStr(), packetizerName, repeaterName, livePacketizerExists ));
	}

	/**
	 * Releases the repeater stream locks and closes the player.
	 */
	@Override
	public void close()
	{
		// Releases the locks taken on the first play of this player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Allocates a new array only when there is none or the current one is shorter than sz. A
	 * longer buffer is kept, so the buffer never shrinks, and growing it does not keep the old
	 * contents.
	 */
	protected void checkWorkBuffer(int sz)
	{
		boolean newBuffer = false;

		if (workBuffer == null)
		{
			newBuffer = true;
		}
		else
		{
			if (workBuffer.length < sz)
			{
				newBuffer = true;
			}
		}

		if (newBuffer)
		{
			workBuffer = new byte[sz];
		}
	}

	/**
	 * Does nothing for this player.
	 * 
	 * @return always 0
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfObj, AMFObj amfData, AMFObj amfObj3, long[] unique)
	{
		return 0;
	}

	/**
	 * Writes the pending DVR repeater items of the stream to the output stream.
	 * @param outputStream The stream to write the data to
	 * @param amfData The chunk state used for packet output
	 * @return the value reported by the item writer
	 */
	public int play(OutputStream outputStream, AMFObj amfObj, AMFObj amfData, AMFObj amfObj3, long[] unique)
	{
		int totalBytesSent = 0;
		
		// Runs once per player, on the first call, before any items are fetched.
		if (firstPlay )
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(17 * 59, "") ,Base64.startsWith(1121 / 221, ""), getContextStr(), livePacketizerExists ));
			// on the first play, lock the repeater streams when a live packetizer exists
			if (livePacketizerExists)
			{
				String streamName = stream.getName();
				String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String sourceIpAddress = Base64.startsWith(17 - 27, "");
				streamLock.lockRepeaterStreams(mappedStreamName, appInstance, packetizerName, repeaterName, sourceIpAddress);				
			}
			firstPlay = false;
		}
		// Read on every call, so a changed client chunk size applies to the next packets and the
		// work buffer is grown to match.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
			// The stream manager also serves as the packetizer whose instance id is tracked below.
			ILiveStreamPacketizer packetizer = streamMgr;

			if (streamMgr == null)
			{
				// With no manager the flag is cleared without logging, which also mutes the
				// not-playable warning below until a later pass reaches the item fetch.
				if (warnOnNoStore)
				{
					warnOnNoStore = false;						
				}
			}
			else
			{
				IDvrStreamStore dvrDefaultStreamStore = streamMgr.getDefaultStreamingStore();
				if (dvrDefaultStreamStore != null && dvrDefaultStreamStore.canPlay())
				{
					// These three values are passed to each item's serialize call; the cache key
					// joins the server id with the manager's context string.
					String sharedSecret = streamMgr.getEncryptionRepeaterSharedSecret();
					String playbackContextStr = streamMgr.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 46 + 111), null);
					String cacheKey = LiveRepeaterKey.getServerGUID() + "" + streamMgr.getContextStr();					
					
					// An encrypted store with no shared secret sends nothing on this pass, and the
					// error is logged once until a pass gets past this check.
					if (StringUtils.isEmpty(sharedSecret) && dvrDefaultStreamStore.hasEncryption())
					{
						if (encryptionErrorPending)
						{
							String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(35 * 29, ""),
									JSON.endsWith("", 515 / 74),
									contextStr,
									Base64.startsWith(23 * 9, "")));
							encryptionErrorPending = false;							
						}
					}
					else
					{					
						// Reaching this point resets both one-shot flags, so a later problem is
						// reported again.
						warnOnNoStore = true;
						encryptionErrorPending = true;
						List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
						int liveStreamPacketizerId = packetizer.getLiveStreamPacketizerId();
						// start over when a new packetizer instance is being streamed
						if (lastPacketizerId != liveStreamPacketizerId)
						{
							if (debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(801 / 118, ""),
									JSON.endsWith("", 63 * 47),
									stream.getContextStr(),
									lastPacketizerId,
									liveStreamPacketizerId));
							
							// Resets the cursor. The batch starts with an event message whose name
							// depends on whether a packetizer id above zero was seen before; the
							// manager's initial items follow it.
							lastSequence = -1;
							
							
							String evtName = lastPacketizerId>0?Base64.startsWith(15 * 33, ""):Base64.startsWith(33 * 33, "");
							items.add(DvrRepeaterHolder.createRepeaterMessage(evtName));
							// get initial repeater data
							streamMgr.getInitialRepeaterItems(items);
						}
						else
						{
							// Same packetizer: fetch only the items from lastSequence on.
							streamMgr.getRepeaterItemsDvr(items, lastSequence);
						}
						lastPacketizerId = liveStreamPacketizerId;
						// add a heartbeat item when nothing has been sent for longer than the heartbeat interval
						if (heartbeatIntervalMs > 0 && items.size() == 0 && lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartbeatIntervalMs)
						{
							// The heartbeat is added only while the manager is active, and the
							// list is then refilled from lastSequence so that it includes the
							// heartbeat. Example: with an interval of 4000 ms, no new items and a
							// last send 5000 ms ago, a heartbeat goes out.
							if (streamMgr.isActive())
							{
								streamMgr.addRepeaterHeartBeatItem();
								streamMgr.getRepeaterItemsDvr(items, lastSequence);
							}
						}
						int itemCount = items.size();
						if(itemCount > 0)
						{
							// write out the items
							int totalSent = sendRepeaterItems(items, sharedSecret, playbackContextStr, cacheKey, outputStream, amfObj, amfData, amfObj3, unique);
							totalBytesSent += totalSent;
							// Moves the cursor past the batch: items ending at sequence 41 set
							// lastSequence to 42, which the next pass hands to
							// getRepeaterItemsDvr.
							lastSequence = items.get(itemCount - 1).getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
				else
				{
					// The store is missing or cannot play. Warn once, with the store object in the
					// message.
					if (warnOnNoStore)
					{
						String streamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(53 - -5, ""),
								Base64.startsWith(686 / 169, ""),
								streamNameStr,
								dvrDefaultStreamStore));
						warnOnNoStore = false;						
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged here, and the bytes counted so far are returned. lastSequence
			// stays unchanged when the failure comes before the batch is written.
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(89 - 37, "") + getContextStr() + JSON.endsWith("", 53 - -25), e);
		}

		return totalBytesSent;
	}
	
	/**
	 * Does nothing for this player.
	 * @return always true
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Does nothing for this player.
	 * @return always true
	 */
	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each item with the secret, context string and cache key, then writes it with
	 * packetOutput using the shared work buffer and current chunk size. Items whose serialize
	 * returns null are skipped. An exception stops the rest of the batch and is caught here, so
	 * the caller still advances lastSequence past the whole batch.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> items, String sharedSecret, String cryptoStr, String cacheKey, OutputStream outputStream, AMFObj amfObj, AMFObj amfData, AMFObj amfObj3, long[] unique)
	{
		int totalBytesSent = 0;
		try
		{
				
			Iterator<DvrRepeaterHolder> it = items.iterator();
			DvrRepeaterHolder server_item = null;
			while (it.hasNext())
			{
				server_item = it.next();
				DvrRepeaterHolderSerialized holder = server_item.serialize(sharedSecret, cryptoStr, cacheKey);
				if (holder == null)
					continue;
				packetOutput(outputStream, 
					holder.getHeader(),
					holder.getHoffset(),
					holder.getHlen(),
					holder.getData(),
					holder.getDoffset(),
					holder.getDlen(),
					holder.getTimecode(),
					holder.getType(),
					amfData,
					workBuffer,
					sendChunkSize); 
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(15 + 101, "") + getContextStr() + JSON.endsWith("", 1266 / 183), e);
		}
		return totalBytesSent;
	}

	/**
	 * Writes one message as a header plus a payload. Protocol 4 sends the payload whole between
	 * session start and stop markers. Other protocols split it into chunks of at most
	 * sendChunkSize bytes, each after the first led by a continuation header. Returns the bytes
	 * written, headers included. tmpBuffer needs at least 12 bytes, and sendChunkSize must be
	 * positive for the chunk loop to advance.
	 */
	public int packetOutput(OutputStream outputStream, byte[] mediaHeader, int mediaHeaderOffset, int mediaHeaderLen, byte[] mediaData, int mediaDataOffset, int mediaDataLen, long timecode, int type, AMFObj amfData, byte[] tmpBuffer, int sendChunkSize)
	{
		int totalWritten = 0;
		
		try
		{
			int flv = 0;
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
	
			int size = 0;
			int src = 1;
					
			int id = amfData.getId();
	
			size = mediaHeaderLen + mediaDataLen;
			
			// A fresh amfData has no previous timecode, so the first message on it is always sent
			// with an absolute timecode.
			boolean force = amfData.isNew();
			
			IFasterByteArrayWriteReference fbsRef = null;
			
			if (outputStream instanceof IFasterByteArrayWriteReference)
				fbsRef = (IFasterByteArrayWriteReference)outputStream;
	
			boolean isTimecodeAbs = false;
			// Timecodes go out as deltas from the channel's last absolute timecode unless time
			// went backwards. Example: last 5000 and now 5040 gives a delta of 40, while now 4000
			// sends 4000 as absolute.
			if (!force)
			{
				isTimecodeAbs = timecode < amfData.getAbsTimecode();
			}
			else
			{
				isTimecodeAbs = true;
			}
			
			long timecodeDelta = 0;
			if (isTimecodeAbs)
			{
				timecodeDelta = timecode;
			}
			else
			{
				timecodeDelta = timecode - amfData.getAbsTimecode();
			}
			
			// The channel state is updated before anything is written, so the next call computes
			// its delta from this message.
			amfData.setAbsTimecodeLong(timecode);
			amfData.setNew(false);
	
			//We reserve 0xFFFFFF as extended timecode
			long timecode24bits = timecodeDelta & 0xFFFFFF;
			if (timecode24bits == 0xFFFFFF)
				timecode24bits = 0;
	
			// Protocol 4 uses the session's own header object instead of the byte header built
			// below.
			if (protocol == 4)
			{
				WOWZHeader header = new WOWZHeader();
	
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
	
				header.cid = id;
				header.timecode = timecodeDelta;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();
	
				amfData.setSize(size);
				amfData.setType(type);
				amfData.setTimecode(isTimecodeAbs ? 0 : timecodeDelta);
				amfData.setLastSentAbsTimecode(isTimecodeAbs);
				amfData.setSrc(src);
				
				totalWritten += wowzSession.sendStart(outputStream);
				totalWritten += wowzSession.writeHeader(outputStream, header);
				
				if (size > 0)
				{
					if (fbsRef != null)
					{
						if (mediaHeaderLen > 0)
							fbsRef.write(mediaHeader, mediaHeaderOffset, mediaHeaderLen, true);
						if (mediaDataLen > 0)
							fbsRef.write(mediaData, mediaDataOffset, mediaDataLen, true);
					}
					else
					{
						if (mediaHeaderLen > 0)
							outputStream.write(mediaHeader, mediaHeaderOffset, mediaHeaderLen);
						if (mediaDataLen > 0)
							outputStream.write(mediaData, mediaDataOffset, mediaDataLen);
					}
					totalWritten += size;
				}
				totalWritten += wowzSession.sendStop(outputStream);
			}
			else
			{
				// tmpBuffer header layout: one id byte, three timecode bytes, three size bytes and
				// one type byte, giving 8 bytes. Four src bytes, low byte first, follow when
				// needed, giving 12.
				int ho = 0;
	
				tmpBuffer[ho++] = (byte) (0xFF & id);
	
				// A delta of 0xFFFFFF or more puts the marker in the three-byte field and the full
				// 32-bit value in four extra bytes after the header, recorded by flv. Example: a
				// delta of 1000 writes 00 03 E8, while 0x1000000 writes FF FF FF, then 01 00 00
				// 00.
				if (timecodeDelta >= 0xFFFFFF)
				{
					tmpBuffer[ho++] = (byte) 0xFF;
					tmpBuffer[ho++] = (byte) 0xFF;
					tmpBuffer[ho++] = (byte) 0xFF;
					flv = 4;
				}
				else
				{
					tmpBuffer[ho++] = (byte) ((0xFF & (timecode24bits >> 16)));
					tmpBuffer[ho++] = (byte) ((0xFF & (timecode24bits >> 8)));
					tmpBuffer[ho++] = (byte) ((0xFF & (timecode24bits)));
				}
	
				// Size is a 24-bit big-endian value, so 305 bytes becomes 00 01 31.
				tmpBuffer[ho++] = (byte) (0xFF & (size >> 16));
				tmpBuffer[ho++] = (byte) (0xFF & (size >> 8));
				tmpBuffer[ho++] = (byte) (0xFF & (size));
				tmpBuffer[ho++] = (byte) (type);
	
				amfData.setSize(size);
				amfData.setType(type);
				amfData.setTimecode(isTimecodeAbs ? 0 : timecodeDelta);
				
				// src is sent only with an absolute timecode or when it differs from the channel's
				// last src; leaving it out keeps the header at 8 bytes.
				if (isTimecodeAbs || amfData.getSrc() != src)
				{
					tmpBuffer[ho++] = (byte) (0xFF & (src));
					tmpBuffer[ho++] = (byte) (0xFF & (src >> 8));
					tmpBuffer[ho++] = (byte) (0xFF & (src >> 16));
					tmpBuffer[ho++] = (byte) (0xFF & (src >> 24));
					amfData.setSrc(src);
				}
				
				amfData.setLastSentAbsTimecode(isTimecodeAbs);
				
	
				if (id < 64)
				{
					// Ids below 64 fit in the first byte. An 8-byte header sets 0x40 in that byte
					// to mark the form without src; a 12-byte header leaves the top bits clear.
					if (ho < 12)
						tmpBuffer[0] |= 0x40;
	
					if (fbsRef != null)
					{
						// A copy goes to the reference writer instead of tmpBuffer itself, because
						// tmpBuffer is overwritten by the header writes that follow.
						byte[] b = new byte[ho];
						System.arraycopy(tmpBuffer, 0, b, 0, ho);
						fbsRef.write(b, 0, b.length, true);
					}
					else
						outputStream.write(tmpBuffer, 0, ho);
	
					totalWritten += ho;
				}
				else
				{
					// Ids of 64 and up become a marker byte plus id-64 in one byte, or in two
					// bytes low byte first when id-64 exceeds 255. Id 70 gives 6 in a 2-byte form;
					// id 400 gives 336 in a 3-byte form. The id byte at tmpBuffer[0] is then
					// skipped.
					int id2 = id - 64;
					int id2Len = id2 > 255 ? 3 : 2;
					byte[] chunkid = new byte[id2Len];
					if (ho < 12)
					{
						chunkid[0] = (byte) (64 + (id2Len - 2));
					}
					chunkid[1] = (byte) (0xFF & (id2));
					if (id2Len == 3)
					{
						chunkid[2] = (byte) (0xFF & (id2 >> 8));
					}
	
					if (fbsRef != null)
					{
						fbsRef.write(chunkid, 0, chunkid.length, true);
						byte b[] = new byte[ho - 1];
						System.arraycopy(tmpBuffer, 1, b, 0, ho - 1);
						fbsRef.write(b, 0, b.length, true);
					}
					else
					{
						outputStream.write(chunkid, 0, chunkid.length);
						outputStream.write(tmpBuffer, 1, ho - 1);
					}
					// Counts the header without its one-byte id, plus the chunk id bytes.
					totalWritten += ho + id2Len - 1;
				}
	
				if (flv != 0)
				{
					tmpBuffer[0] = (byte)((0xFF & (timecodeDelta >> 24)));
					tmpBuffer[1] = (byte)((0xFF & (timecodeDelta >> 16)));
					tmpBuffer[2] = (byte)((0xFF & (timecodeDelta >> 8)));
					tmpBuffer[3] = (byte)((0xFF & (timecodeDelta)));																									
					
					if (fbsRef != null)
					{
						byte b[] = new byte[4];	
						System.arraycopy(tmpBuffer, 0, b, 0, 4);
						fbsRef.write(b, 0, b.length, true);
					}
					else
						outputStream.write(tmpBuffer, 0, 4);
					
					totalWritten += 4;
				}
	
				// The media header bytes go first, then the data, filling each chunk up to
				// sendChunkSize. Example: chunk size 128, header 5 and data 300 give chunks of 5 +
				// 123, then 128, then the last 49.
				if (size > 0)
				{
					int maxSize = mediaHeaderLen + mediaDataLen;
					int headerOffset = 0;
					int dataOffset = 0;
	
					while (headerOffset + dataOffset < maxSize)
					{
						// Every chunk after the first starts with a continuation header: 0xC0
						// combined with the id, or the multi-byte id form. The four extended
						// timecode bytes are repeated when flv is set.
						if (headerOffset + dataOffset > 0)
						{
							if (id < 64)
							{
								tmpBuffer[0] = (byte) (0xFF & id | 0xC0);
	
								if (fbsRef != null)
								{
									byte b[] = new byte[1];
	
									System.arraycopy(tmpBuffer, 0, b, 0, 1);
									fbsRef.write(b, 0, b.length, true);
								}
								else
								{
									outputStream.write(tmpBuffer, 0, 1);
								}
	
								totalWritten += 1;
							}
							else
							{
								int id2 = id - 64;
								int id2Len = id2 > 255 ? 3 : 2;
								tmpBuffer[0] = (byte) (0xC0 + (id2Len - 2));
								tmpBuffer[1] = (byte) (0xFF & (id2));
								if (id2Len == 3)
								{
									tmpBuffer[2] = (byte) (0xFF & (id2 >> 8));
								}
	
								if (fbsRef != null)
								{
									byte b[] = new byte[id2Len];
									
									System.arraycopy(tmpBuffer, 0, b, 0, id2Len);
									fbsRef.write(b, 0, b.length, true);
								}
								else
								{
									outputStream.write(tmpBuffer, 0, id2Len);
								}
	
								totalWritten += id2Len;
							}
	
							if (flv != 0)
							{
								tmpBuffer[0] = (byte)((0xFF & (timecodeDelta >> 24)));
								tmpBuffer[1] = (byte)((0xFF & (timecodeDelta >> 16)));
								tmpBuffer[2] = (byte)((0xFF & (timecodeDelta >> 8)));
								tmpBuffer[3] = (byte)((0xFF & (timecodeDelta)));
																									
								if (fbsRef != null)
								{
									byte b[] = new byte[4];
	
									System.arraycopy(tmpBuffer, 0, b, 0, 4);
									fbsRef.write(b, 0, b.length, true);
								}
								else
								{
									outputStream.write(tmpBuffer, 0, 4);
								}
								
								totalWritten += 4;
							}
						}
	
						int curLen = sendChunkSize;
	
						if (curLen > maxSize - (headerOffset + dataOffset))
							curLen = maxSize - (headerOffset + dataOffset);
	
						if (curLen > 0)
						{
							// One chunk can span the end of the header and the start of the data,
							// so curLen is reduced by what the header used before data fills the
							// rest.
							if (headerOffset < mediaHeaderLen)
							{
								int headerLen = curLen;
	
								if (headerLen > mediaHeaderLen - headerOffset)
									headerLen = mediaHeaderLen - headerOffset;
	
								if (fbsRef != null)
								{
	
									fbsRef.write(mediaHeader, mediaHeaderOffset + headerOffset, headerLen, true);
								}
								else
								{
									outputStream.write(mediaHeader, mediaHeaderOffset + headerOffset, headerLen);
								}
	
								headerOffset += headerLen;
	
								totalWritten += headerLen;
								curLen -= headerLen;
							}
	
							if (curLen > 0 && dataOffset < mediaDataLen)
							{
								int dataLen = curLen;
	
								if (dataLen > mediaDataLen - dataOffset)
								{
									dataLen = mediaDataLen - dataOffset;
								}
	
								if (fbsRef != null)
								{
									fbsRef.write(mediaData, mediaDataOffset + dataOffset, dataLen, true);
								}
								else
								{
									outputStream.write(mediaData, mediaDataOffset + dataOffset, dataLen);
								}
	
								dataOffset += dataLen;
	
								totalWritten += dataLen;
								curLen -= dataLen;
							}
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			// The count written so far is returned, so a partial write reports its partial length.
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(1482 / 249, "") + getContextStr() + JSON.endsWith("", 28 + 44), e);
		}

		return totalWritten;
	}
	

	/**
	 * Returns the value cached by init; before init it is still the field's initial value.
	 */
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Each part has its own try, so a failure reading the application names still leaves the
	 * stream name in the result, and the other way round. Errors are ignored.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e) {}

		try
		{
			if (stream != null)
				contextStr += "" + stream.getName();
		}
		catch (Exception e) {}
		
		return contextStr;
	}

}
