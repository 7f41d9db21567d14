/*
 * Builds the index for one streaming session and serves its binary index boxes, manifest text and
 * media chunks. When the media reader content type is 2, it parses a media list and makes one item
 * per rendition of type 9; otherwise it makes a single item for the requested name. Items sit in
 * the insertion-ordered list order and, for playlists, also in items keyed by bitrate string, with
 * both guarded by the items monitor; callers iterate copies from getOrderSnapshot. open, indexFile
 * and close run on each item in turn, while getPlaylistStr embeds each item's getABSTData result
 * and getChunk routes requests by bitrate tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of a rendition's total bitrate and filled only by indexPlaylist.
	 * A later rendition with the same bitrate replaces the earlier map entry, but both stay in
	 * order. In single-item mode this map stays empty.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Item order as added. It is locked through the items monitor, not its own, so every read and
	 * write of either collection uses synchronized(items).
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String sessionId, String streamExt, String streamName, long sessionCreateTime, long playStart, long playDuration, TimedTextRequest timedTextRequest, String uniqueId)
	{
		// super.init runs first; everything below reads appInstance, streamExt and the play values
		// only after it.
		super.init(appContext, session, sessionId, streamExt, streamName, sessionCreateTime, playStart, playDuration, timedTextRequest, uniqueId);

		MediaStreamMap mediaStreams = appInstance.getStreams();

		// A disconnected stream is created and named for this session, tying the stream name to
		// the HTTP session without a live source.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(session);

		// Content type 2 takes the playlist path. Any other type gets exactly one item named
		// streamExt followed by streamName, carrying the session's play window. It is given no
		// bitrate and is not put in items, so key lookups rely on the single-entry branch in
		// getABSTData and getChunk.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamExt + "" + streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Only the first segment of the media list is used. A null list, a null first segment or an
	 * empty rendition list each sets reloadMediaList, logs a warning and returns with no items
	 * added. An exception is logged, and items added before it remain.
	 */
	public void indexPlaylist()
	{
		String logStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", 1574 / 227) + logStr + JSON.endsWith("", 823 / 121));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", -32 - -43) + logStr + JSON.endsWith("", -34 - -5));
				return;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", 52 - 44) + logStr + JSON.endsWith("", 195 / 63));
				return;
			}

			// The flag clears as soon as renditions exist, even if every rendition is later
			// filtered out and no item is added.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions)
			{
                                // Only renditions of type 9 become items; all other types are
                                // ignored.
                                if ((rendition.getType() == 9))
                                {
                                        String renditionStreamName = rendition.getName();
                                        // this will check to see if the audio param is present
                                        if(rendition.isWowzaAudioOnly())
                                            continue;
                                        long renditionBitrate = rendition.getBitrateTotal();
                                        
                                        HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
                                        item.setStreamName(renditionStreamName);
                                        item.setBitrate(renditionBitrate);
                                        item.setResolvePlayAlias(true);

                                        // Session-level values override the rendition's only when
                                        // positive. For example, a session playStart of 0 falls
                                        // back to rendition.getPlayStart(), while 5000 replaces
                                        // it.
                                        if (getPlayStart() > 0)
                                        	item.setPlayStart(getPlayStart());
                                        else
                                        	item.setPlayStart(rendition.getPlayStart());

                                        if (getPlayDuration() > 0)
                                        	item.setPlayDuration(getPlayDuration());
                                        else
                                        	item.setPlayDuration(rendition.getPlayDuration());
                                        
                                        if (getPlaySeek() > 0)
                                        	item.setPlaySeek(getPlaySeek());
                                        else
                                        	item.setPlaySeek(rendition.getPlaySeek());
                                        
                                        item.setVODTranscodeNGRP(getVODTranscodeNGRP());

                                        // Map and list change together under one lock, so a
                                        // snapshot never holds an item that a key lookup cannot
                                        // yet find.
                                        synchronized(items)
                                        {
                                        	items.put(renditionBitrate + "", item);
                                        	order.add(item);
                                        }
                                }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.startsWith(751 / 205, "") + logStr + Base64.startsWith(696 / 164, ""), e);
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String logStr = appInstance.getContextStr() + "" + item.getStreamName();
		
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.startsWith(1499 / 241, "") + logStr + Base64.startsWith(-60 + 66, ""), e);
			}
		}
	}
	
	/**
	 * Copies order under the lock so callers can iterate, and call into items, without holding the
	 * monitor and without a ConcurrentModificationException from concurrent additions.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderSnapshot()
	{
		List<HTTPStreamerSanJoseIndexItem> snapshot = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			snapshot.addAll(order);
		}
		return snapshot;
	}

	@Override
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String logStr = appInstance.getContextStr() + "" + item.getStreamName();
		
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 55 - 36) + logStr + Base64.startsWith(-2 - -48, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String logStr = appInstance.getContextStr() + "" + item.getStreamName();
		
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.startsWith(39 * 13, "") + logStr + Base64.startsWith(43 * 29, ""), e);
			}
		}
	}

	@Override
	public byte[] getABSTData(String abstKey)
	{
		// The single-item case ignores the key. With several items the key must match an items
		// entry. No items, or a null key with several items, gives null.
		init();
		
		byte[] abstData = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (abstKey != null && order.size() > 1)
				item = items.get(abstKey);
		}
		
		if(item != null)
			abstData = getABSTData(item);
		
		return abstData;
	}

	/**
	 * Returns null for a null item, an item with no index entries, or any exception while writing.
	 * Otherwise it returns one outer box holding two nested boxes, with each size patched in after
	 * its contents are written.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		
		byte[] abst = null;
		
		if (item != null)
		{
			SanJoseRandomAccessBuffer br = null;			
			try
			{
				int indexCount = item.getIndexCount();
				if (indexCount > 0)
				{
					// One segment-run entry covers all index entries, so every fragment belongs to
					// segment 1.
					int fragmentTableCount = 1;

					// Every string field is empty. Each is written as its bytes followed by a zero
					// byte.
					String serverEntityId = "";
					String qualityEntityTable = "";
					String drmData = "";
					String metadataEntityId = "";
					String asrtQualityEntry = "";
					String afrtQualityEntry = "";

					int fragmentCount = indexCount;

					// scratch buffer capacity for the three nested boxes
					int size = 0;
					// The sum is only the buffer's initial capacity. Each term matches a field
					// width written below: 8 for 8-byte values, 4 for ints and 1 for single bytes.
					size += 8;
					size += 4;
					size += 4;
					size += 1;
					size += 4;
					size += 8;
					size += 8;
					size += SanJoseUtilities.getABSTStringLength(serverEntityId);
					size += 1;
					size += 1;
					size += 1;
					size += SanJoseUtilities.getABSTStringLength(qualityEntityTable)
							+ SanJoseUtilities.getABSTStringLength(drmData)
							+ SanJoseUtilities.getABSTStringLength(metadataEntityId);
					size += 1;
					size += 8;
					size += 4;
					size += 1;
					size += SanJoseUtilities.getABSTStringLength(asrtQualityEntry);
					size += 4;
					// Each segment-run entry is two 4-byte ints, hence 8 bytes per table.
					size += (fragmentTableCount << 3);
					size += 1;
					size += 8;
					size += 4;
					size += 4;
					size += 1;
					size += SanJoseUtilities.getABSTStringLength(afrtQualityEntry);
					size += 4;

					// Each fragment entry adds 16 bytes: a 4-byte id, an 8-byte start and a 4-byte
					// duration. For example, 10 index entries add 160 bytes.
					br = new SanJoseRandomAccessBuffer(size + (fragmentCount << 4));
					
					// The scratch arrays are reused for every field. longToByteArray fills only
					// the given count of bytes at the offset, and only that many bytes are
					// written.
					byte[] emptyInt = new byte[4];
					byte[] emptyLong = new byte[8];
					
					// each box size is written back with writeAtomSize once the box is complete
					long abstStartPos = br.getFilePointer();
					
					// A 4-byte size placeholder, overwritten by writeAtomSize(abstStartPos) once
					// the whole outer box is written, followed by the box type bytes.
					br.write(emptyInt);
					br.write(JSON.endsWith("", 677 / 176).getBytes());
					// A byte of 1, then three zero bytes, then a 4-byte value of 1.
					BufferUtils.longToByteArray(1, emptyInt, 0, 1);
					br.write(emptyInt, 0, 1); // 1 byte
					BufferUtils.longToByteArray(0, emptyInt, 0, 3);
					br.write(emptyInt, 0, 3); // 3 bytes
					BufferUtils.intToByteArray(1, emptyInt, 0, 4);
					br.write(emptyInt);
					// Every term is a constant zero, so abstFlags is 0 and is written as one byte.
					int abstFlags = (0 << 6) + (0 != 0 ? 32 : 0) + (0 != 0 ? 1 : 0);
					BufferUtils.intToByteArray(abstFlags, emptyInt, 0, 1);
					br.write(emptyInt, 0, 1);
					// The value 1000 is written in 4 bytes. The afrt box below writes the same
					// value.
					BufferUtils.longToByteArray(1000, emptyLong, 0, 4);
					br.write(emptyLong, 0, 4);
					// The stop timecode of the last index entry goes in as 8 bytes, followed by an
					// 8-byte zero.
					BufferUtils.longToByteArray(item.getIndexItem(indexCount-1).getStopTimecode(), emptyLong, 0, 8);
					br.write(emptyLong);
					BufferUtils.longToByteArray(0L, emptyLong, 0, 8);
					br.write(emptyLong);
					br.write(serverEntityId.getBytes());
					// A zero terminator for the empty serverEntityId, then fixed single-byte
					// values.
					br.write(0);
					br.write(1);
					br.write(0);
					br.write(1);
					br.write(qualityEntityTable.getBytes());
					br.write(0);
					br.write(drmData.getBytes());
					br.write(0);
					br.write(metadataEntityId.getBytes());
					br.write(0);
					// A single byte of 1 written directly before the nested asrt box begins.
					br.write(1);

					// Start position recorded so the nested box's size can be patched once its
					// entries are written.
					long asrtStartPos = br.getFilePointer();
					
					br.write(emptyInt);
					br.write(JSON.endsWith("", 816 / 165).getBytes());
					BufferUtils.longToByteArray(1, emptyInt, 0, 1);
					br.write(emptyInt, 0, 1); // 1 byte
					BufferUtils.longToByteArray(0, emptyInt, 0, 3);
					br.write(emptyInt, 0, 3); // 3 bytes
					br.write(1);
					br.write(asrtQualityEntry.getBytes());
					br.write(0);
					// Count of segment-run entries that follow, always 1 here.
					BufferUtils.longToByteArray(fragmentTableCount, emptyInt, 0, 4);
					br.write(emptyInt);
					
					// Each entry is a first segment number starting at 1 and a fragment count,
					// here indexCount. With 10 entries the single pair written is (1, 10).
					int seg = 1;
					for(int i=0; i<fragmentTableCount; i++)
					{
						BufferUtils.longToByteArray(seg, emptyInt, 0, 4);
						br.write(emptyInt);
						BufferUtils.longToByteArray(indexCount, emptyInt, 0, 4);
						br.write(emptyInt);
						seg++;
					}
					
					// The patch must come after the box's last byte, or the stored size would omit
					// entries. The byte of 1 that follows sits between the two nested boxes.
					br.writeAtomSize(asrtStartPos);
					br.write(1);
					
					long afrtStartPos = br.getFilePointer();
					
					br.write(emptyInt);
					// Type bytes of the fragment table box, after its own size placeholder.
					br.write(Base64.startsWith(-12 - -46, "").getBytes());
					BufferUtils.longToByteArray(1, emptyInt, 0, 1);
					br.write(emptyInt, 0, 1); // 1 byte
					BufferUtils.longToByteArray(0, emptyInt, 0, 3);
					br.write(emptyInt, 0, 3); // 3 bytes
					BufferUtils.longToByteArray(1000, emptyInt, 0, 4);
					br.write(emptyInt);
					br.write(1);
					br.write(afrtQualityEntry.getBytes());
					br.write(0);
					// Count of fragment entries, equal to indexCount, that follow.
					BufferUtils.longToByteArray(fragmentCount, emptyInt, 0, 4);
					br.write(emptyInt);

					// Fragment ids are 1-based and duration is stop minus start. An entry from
					// 4000 to 8000 writes id i+1, start 4000 and duration 4000. Duration is stored
					// in only 4 bytes.
					for(int i=0; i<indexCount; i++)
					{
						int fragmentId = i + 1;
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
						long startTimecode = indexItem.getStartTimecode();
						long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();

						BufferUtils.longToByteArray(fragmentId, emptyInt, 0, 4);
						br.write(emptyInt);
						BufferUtils.longToByteArray(startTimecode, emptyLong, 0, 8);
						br.write(emptyLong);
						BufferUtils.longToByteArray(duration, emptyInt, 0, 4);
						br.write(emptyInt);
					}

					// Inner before outer: the outer size is measured from abstStartPos to the
					// current end, so it includes the finished inner box.
					br.writeAtomSize(afrtStartPos);
					br.writeAtomSize(abstStartPos);
					
					// The bytes are taken only after close.
					br.close();
					
					abst = br.toArray();
				}
			} 
			catch (Exception e)
			{
				// Any write failure lands here and the method returns null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 26 + 88), e);
			}
		}

		return abst;
	}

	@Override
	public String getPlaylistStr()
	{
		init();
		
		TranscoderVODSession sess = httpStreamerSession.getTranscoderVODSession();
		
		StringBuffer manifest = new StringBuffer();
		int width = -1;
		int height = -1;
		long duration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;
		List<HTTPStreamerSanJoseIndexItem> _order = getOrderSnapshot();
		for(HTTPStreamerSanJoseIndexItem _item: _order)
		{
			int _width = _item.getWidth();
			int _height = _item.getHeight();
			// Replacement needs both dimensions strictly larger. For example, 1280x720 followed by
			// 1920x1080 takes the second, but 1920x720 after 1280x1080 keeps the first.
			if(_height > 0 && _width > 0)
			{
				if(_width > width && _height > height)
				{
					width = _width;
					height = _height;
				}
			}
			
			// The trimmed duration is taken from the first item that yields a non-negative value;
			// later items are only consulted while it is still negative.
			if (duration < 0)
				duration = _item.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = _item.getMimeType();
			
			// Metadata bytes are gathered only for a transcoder session, from the first item that
			// has them, and reused for every destination.
			if(sess != null && metaDataBytes == null)
				metaDataBytes = _item.getMetaDataBytes();
		}

		// A running 1-based media entry counter, shared by the item loop and the destination loop.
		int abstIndex = 1;
		
		HTTPStreamerSanJoseTranscoderVODIndex transcoderIndex = null;
		if (sess != null)
			transcoderIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		// The transcoder's maximum dimensions, when both are positive, override the largest source
		// item size.
		if (transcoderIndex != null && transcoderIndex.maxWidth > 0 && transcoderIndex.maxHeight > 0)
		{
			width = transcoderIndex.maxWidth;
			height = transcoderIndex.maxHeight;
		}
		
		try
		{
			manifest.append(Base64.startsWith(487 / 154, ""));
			manifest.append(Base64.startsWith(27 + 61, ""));

			if (streamName != null)
				manifest.append(Base64.startsWith(67 + 33, "") + xmlCleanStr(streamName) + Base64.startsWith(-13 - -16, "") + "\n");

			if (width > 0 && height > 0)
			{
				manifest.append(Base64.startsWith(50 + 111, "") + width + Base64.startsWith(763 / 139, "") + "\n");
				manifest.append(Base64.startsWith(1125 / 190, "") + height + JSON.endsWith("", -65 - 19) + "\n");
			}

			// Duration in milliseconds becomes seconds; for example, 125500 is written as 125.5.
			if (duration > 0)
				manifest.append(Base64.startsWith(5 - -1, "") + ((double)duration/1000) + JSON.endsWith("", -54 - -23) + "\n");

			if (mimeType != null)
				manifest.append(JSON.endsWith("", 23 - -30) + mimeType + Base64.startsWith(-3 - 5, "") + "\n");

			manifest.append(Base64.startsWith(7 + 82, ""));
			manifest.append(JSON.endsWith("", 60 + 72));
			
			// Deduplicates boxes across items: the key is the profile name plus the CRC32 of the
			// box bytes, so items with byte-identical boxes share one emitted entry and one index.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int abstCacheIndex = 1;
			
			for (HTTPStreamerSanJoseIndexItem _item: _order)
			{
				byte[] abstData = getABSTData(_item);
				
				String abstProfileName = JSON.endsWith("", 515 / 83);
				
				int abstTableIndex = 0;
				
				if (abstData != null)
				{
					// This reads the live order size rather than the snapshot. With at most one
					// item, the box is emitted inline with table index 1 and nothing is cached.
					if(order.size() <= 1)
					{
						abstTableIndex = 1;

						manifest.append(Base64.startsWith(11 - 63, "") + abstProfileName + JSON.endsWith("", 83 + 6) + abstTableIndex + Base64.startsWith(-29 - 9, "")
								+ Base64.encodeBytes(abstData, 8) 
								+ JSON.endsWith("", 2 - -38) + "\n");
					}
					else
					{
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long abstCrc = checksum.getValue();
						
						ABSTCacheItem abstCacheItem = abstCache.get(abstProfileName + "" + abstCrc);
						
						if (abstCacheItem == null)
						{
							// Cache indexes start at 1 in first-seen order; only a new entry
							// appends a box to the text.
							abstCacheItem = new ABSTCacheItem(abstCacheIndex++, Base64.encodeBytes(abstData, 8));
							abstCache.put(abstProfileName + "" + abstCrc, abstCacheItem);

							manifest.append(JSON.endsWith("", -21 - 2) + abstProfileName + Base64.startsWith(-10 + 107, "") + abstCacheItem.index + JSON.endsWith("", 120 / 33)
								+ abstCacheItem.name
								+ Base64.startsWith(8 - -41, "") + "\n");
						}
						
						// An item whose box is null keeps abstTableIndex 0.
						abstTableIndex = abstCacheItem.index;
					}
				}

				// With a transcoder session, source items only contribute boxes; their media
				// entries come from the destinations below.
				if (sess != null)
					continue;
				
				// Bitrate falls back from the declared value to the calculated one, then to
				// 125000.
				long bitrate = _item.getBitrate()>0 ? _item.getBitrate() : _item.getCalculatedBitrate()>0 ? _item.getCalculatedBitrate() : 125000L;
				
				// Kilobits use 1024 as the divisor, with a floor of 1: 800000 gives 781, and 500
				// gives 0, which becomes 1.
				long kbitrate = bitrate / 1024;
				if (kbitrate <= 0)
					kbitrate = 1;
				
				String streamBitrate = bitrate + "";
				String streamKBitrate = kbitrate + "";
				
				String streamSize = "";
				
				int w = _item.getWidth();
				int h = _item.getHeight();
				// Size attributes are added only when both dimensions are positive.
				if (w > 0 && h > 0)
					streamSize = JSON.endsWith("", 170 / 41) + w + JSON.endsWith("", 1014 / 238) + h + JSON.endsWith("", 21 * 3);

				// Each optional placeholder in the URL template is either replaced with its
				// positive value or removed, so no unfilled placeholder remains.
				String mediaUrlStr = JSON.endsWith("", 75 - 53);
				
				if (playStart > 0)
					mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(35 * 35, ""), Base64.startsWith(530 / 79, "") + playStart);
				else
					mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(43 * 29, ""), "");
				if (playDuration > 0)
					mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", 360 / 103), Base64.startsWith(-6 - -54, "") + playDuration);
				else
					mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(9 * 29, ""), "");
				if (playSeek > 0)
					mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", 101 + 38), Base64.startsWith(2 + 110, "") + playSeek);
				else
					mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(772 / 238, ""), "");

				if (vodTranscodeNGRP != null)
					mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(-12 - 19, ""), JSON.endsWith("", 25 * 51) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
				else
					mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(27 * 47, ""), "");

				// The full bitrate, not kilobits, goes into the URL. For a playlist item with a
				// positive bitrate, this is the same string items is keyed by, which getChunk and
				// bitrateStrToStreamName look up.
				mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", -8 - 34), streamBitrate);

				manifest.append(Base64.startsWith(-40 - -1, "") + abstIndex 
						+ Base64.startsWith(8 - -63, "") + abstTableIndex 
						+ JSON.endsWith("", 697 / 188) + streamSize 
						+ Base64.startsWith(842 / 160, "") + streamKBitrate 
						+ Base64.startsWith(84 - 77, "") + mediaUrlStr 
						+ Base64.startsWith(1130 / 179, "") + "\n");

				// Per-item metadata is appended only when the item supplies it.
				String metaData = _item.getMetaData();
				if (metaData != null)
					manifest.append(JSON.endsWith("", 1027 / 154) + metaData + JSON.endsWith("", 434 / 122) + "\n");

				manifest.append(JSON.endsWith("", 59 * 7));
				abstIndex++;
			}

			if (sess != null)
			{
				// Destinations are read under the session lock, in the session's destination
				// order; a name with no destination entry is skipped.
				synchronized (sess.getLock())
				{
					
					List<String> streamNames = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> destMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for(String streamName : streamNames)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex transcoderVODDestinationIndex = destMap.get(streamName);
						
						if (transcoderVODDestinationIndex == null)
							continue;
						
						AMFDataList amf = null;
						AMFDataMixedArray props = null;
						// The shared metadata bytes are parsed afresh for each destination, so
						// edits for one destination do not carry into the next. props is set only
						// when the second value has type 8. A parse failure is swallowed and
						// leaves the entry without metadata.
						if (metaDataBytes != null)
						{
							try
							{
								amf = new AMFDataList(metaDataBytes);
								if (amf != null && amf.size() >= 2 && amf.getType(1) == 8)
									props = (AMFDataMixedArray) amf.get(1);
							} 
							catch (Exception e)
							{

							}
						}
						
						// For video transcodes, the mixed array takes the destination's frame
						// rate, level, profile and dimensions, with each dimension written under
						// several keys.
						if (props != null && transcoderVODDestinationIndex.isVideoTranscode)
						{
							props.put(Base64.startsWith(868 / 133, ""), new AMFDataItem(Base64.startsWith(19 - -54, "")));
							props.put(JSON.endsWith("", 97 - 49), new AMFDataItem(transcoderVODDestinationIndex.frameRate));
							props.put(JSON.endsWith("", 265 / 42), new AMFDataItem(transcoderVODDestinationIndex.frameRate));
							props.put(JSON.endsWith("", -9 - 36), new AMFDataItem(transcoderVODDestinationIndex.level));
							props.put(Base64.startsWith(23 - 19, ""), new AMFDataItem(transcoderVODDestinationIndex.profile));
							props.put(JSON.endsWith("", -49 - -31), new AMFDataItem(transcoderVODDestinationIndex.width));
							props.put(JSON.endsWith("", 238 / 60), new AMFDataItem(transcoderVODDestinationIndex.height));
							props.put(Base64.startsWith(49 * 29, ""), new AMFDataItem(transcoderVODDestinationIndex.width));
							props.put(Base64.startsWith(2 - 9, ""), new AMFDataItem(transcoderVODDestinationIndex.height));
							props.put(Base64.startsWith(100 + 101, ""), new AMFDataItem(transcoderVODDestinationIndex.width));
							props.put(JSON.endsWith("", 724 / 139), new AMFDataItem(transcoderVODDestinationIndex.height));
						}								

						byte[] vodMetaData = null;
						// Serialization happens whenever props was found. A non-video destination
						// therefore re-emits the source metadata unchanged.
						if (props != null)
							vodMetaData = amf.serialize();

						String vodMetaStr = null;
						if (vodMetaData != null)
							vodMetaStr = Base64.encodeBytes(vodMetaData, 8); 

						long bitrate = transcoderVODDestinationIndex.getBitrate();
						
						// The same kilobit rule as for items: divide by 1024, floor of 1.
						long kbitrate = bitrate / 1024;
						if (kbitrate <= 0)
							kbitrate = 1;
						
						String streamKBitrate = kbitrate + "";

						// Every destination points at box index 1.
						int vodAbstIndex = 1;
						
						String streamSize = "";
						
						int w = transcoderVODDestinationIndex.width;
						int h = transcoderVODDestinationIndex.height;
						if (w > 0 && h > 0)
							streamSize = JSON.endsWith("", 9 - -12) + w + Base64.startsWith(-27 - -53, "") + h + JSON.endsWith("", 61 - 16);

						String mediaUrlStr = Base64.startsWith(31 * 25, "");
						
						if (playStart > 0)
							mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", 61 + 45), Base64.startsWith(30 - -26, "") + playStart);
						else
							mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(1455 / 229, ""), "");
						if (playDuration > 0)
							mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(28 + 8, ""), JSON.endsWith("", 348 / 110) + playDuration);
						else
							mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", 84 - 52), "");
						if (playSeek > 0)
							mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(1426 / 223, ""), JSON.endsWith("", 63 * 57) + playSeek);
						else
							mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(6 + 48, ""), "");
						if (vodTranscodeNGRP != null)
							mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", 123 + 24), JSON.endsWith("", 58 + 3) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							mediaUrlStr = mediaUrlStr.replace(JSON.endsWith("", 11 + 41), "");

						// Here streamName is the loop's destination name, which shadows the field,
						// so each URL names its destination stream.
						mediaUrlStr = mediaUrlStr.replace(Base64.startsWith(1181 / 225, ""), streamName);

						manifest.append(Base64.startsWith(57 * 21, "") + abstIndex 
								+ JSON.endsWith("", 15 + 10) + vodAbstIndex 
								+ JSON.endsWith("", 37 * 53) + streamSize 
								+ Base64.startsWith(-47 - 3, "") + streamKBitrate
								+ Base64.startsWith(51 * 35, "") + mediaUrlStr 
								+ JSON.endsWith("", 1021 / 204) + "\n");
						if (vodMetaStr != null)
							manifest.append(Base64.startsWith(-60 - 13, "") + vodMetaStr + Base64.startsWith(116 - 74, "") + "\n");
						manifest.append(JSON.endsWith("", 134 / 31));
						// Continues the counter from the item loop so media entry indexes stay
						// unique.
						abstIndex++;
					}
				}
			}
			
			manifest.append(Base64.startsWith(-49 - 2, ""));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.startsWith(19 * 39, ""), e);
		}
		return manifest.toString();
	}
	
	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateTag, long segment)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String bitrateStr = bitrateTag > 0 ? bitrateTag + "" : null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				item = items.get(bitrateStr);
		}
		
		if (item != null)
			chunk = item.getChunk(segment, bitrateTag);
		return chunk;
	}
	
}
