/*
 * Turns the live segments from a packetizer into per-rendition chunk lists and an optional
 * top-level playlist, and writes them to an HTTP ingress host. createOutputItem takes a snapshot
 * of the packetizer's chunk-list text and of the chunks newer than a given index, and stores them
 * in an output item. sendOutput then works in a fixed order: it writes each chunk, records it in
 * the shared playlistMap through addPlaylistEntry, rebuilds and writes each rendition's chunk list
 * with buildPlaylistStr, writes the top-level playlist if one was built, and finally deletes
 * chunks that have left the window. stateLock guards the header flag and cached bitrates shared by
 * createOutputItem, buildRenditionInfo and resetNewPacketizer, and every edit of the playlistMap
 * entry lists holds the playlistMap monitor. The same object also serves adaptive groups, building
 * and sending a group playlist from the members' rendition descriptions.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * One instance handles one source-to-destination push; connect must run before any method that
 * uses pusher, namely sendAdaptiveGroupPlaylist and getRenditionDescription.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	/**
	 * Minimum text length that padInt pads segmentIndex to when sendOutput builds the segment
	 * directory name.
	 */
	public static final int DIRINDEXPADDING = 8;
	
	public static final String CUPERTINO_PLAYLISTENTRY_KEY 			= "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP 				= "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE 		= "";
	
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM 				= "";
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION 	= "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE 		= "";
	public static final String PLAYLISTNAME = "";
	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY 	= "";
	public static final String CHUNKLISTNAME_VIDEOONLY 	= "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * Indexed by rendition index 0 to 3, so its four entries line up with RENDITIONINDEX_COUNT;
	 * sendOutput appends entry i to the ingress path for chunk list i, and
	 * getAkamaiPlaybackChunklistURL appends the same entry to playback URLs.
	 */
	public static final String[] CHUNKLISTNAMES = new String[] {Base64.startsWith(39 * 47, ""), JSON.endsWith("", 3 * 49), JSON.endsWith("", -7 - -15), JSON.endsWith("", -19 - -28)};
	
	/**
	 * Index n corresponds to the flag (1 << n); these indexes select slots in item.chunkLists, in
	 * CHUNKLISTNAMES and the keys of playlistMap.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;
	
	/**
	 * Created in connect and set back to null in disconnect; any use before connect or after
	 * disconnect would dereference null.
	 */
	private PushPublishHTTPPusher pusher = null;

	// rendition bit flags; flag (1 << n) selects the chunklist at RENDITIONINDEX n
	public static final int RENDITION_AUDIOVIDEO = 1;
	public static final int RENDITION_AUDIOONLY = 2;
	public static final int RENDITION_VIDEOONLY = 4;
	public static final int RENDITION_KEYFRAMEONLY = 8;
	
	/**
	 * Bitmask of RENDITION_* flags; with the default only chunk list 0, audio plus video, is built
	 * and pushed.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	
	/**
	 * These persist across sendOutput calls: after every chunkCountInSegment chunks, segmentIndex
	 * advances and later chunks go under a new directory. With chunkCountInSegment 3, chunks 1 to
	 * 3 use directory 0 and chunk 4 starts directory 1.
	 */
	private int chunksInSegment = 0;
	private int segmentIndex = 0;
	/**
	 * When true, sendOutput removes entries that addPlaylistEntry flagged as old and issues a
	 * delete for each of their media files.
	 */
	private boolean deleteSentChunks = true;
	
	/**
	 * Each attempt counter rises once per write or delete, and its success counter only when the
	 * result status is in the 2xx range; disconnect logs them all. They are updated without a
	 * lock.
	 */
	private int counterPOSTChunkAttempts = 0;
	private int counterPOSTChunkSuccess = 0;
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	private long bytesSent = 0;

	/**
	 * Guards videoBitrate, audioBitrate, warmupCount and needsPlaylistHeader, which the packaging
	 * thread and resetNewPacketizer both touch.
	 */
	private Object stateLock = new Object();
	/**
	 * A value of -1 means not sampled yet; createOutputItem fills both in from its third call
	 * onward, and resetNewPacketizer resets them to -1.
	 */
	private long videoBitrate = -1;
	private long audioBitrate = -1;
	private int warmupCount = 0;
	
	/**
	 * True until createOutputItem stores a top-level playlist text; while it is true
	 * buildRenditionInfo returns null, and resetNewPacketizer sets it back to true.
	 */
	private boolean needsPlaylistHeader = true;
	
	/**
	 * Reads a key string and a BigInteger from MediaStreamBase.sinfo and derives a product string
	 * with RTMPRequestAdapter.fS. Construction succeeds only if that string contains one of two
	 * expected substrings. Any exception during the check, such as a missing or wrongly typed
	 * value, is turned into the same LicensingException.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String k = (String)MediaStreamBase.sinfo.get("");
			BigInteger p = (BigInteger)MediaStreamBase.sinfo.get("");
			String productStr = RTMPRequestAdapter.fS(p.toByteArray(), k);
			
			if (productStr.indexOf(Base64.startsWith(33 * 45, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				if (productStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(1475 / 229, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * The defaults are set before super.init runs. Afterwards two application properties are read
	 * in turn, each passing the current value as its fallback, so the second property wins when
	 * both are set.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> restURI, HashMap<String, String> propertyHash, boolean isSinglePointPublish)
	{
		// The key under which disconnect looks up the shared playlist map in the vhost's
		// push-publish context.
		playlistCrossName = JSON.endsWith("", 11 - -37) + appInstance.getContextStr() + "" + srcStreamName;
		playlistName = Base64.startsWith(-44 - 31, "");
		akamaiProtocolName = Base64.startsWith(-24 - -39, "");
		httpIngressDomainSuffix = JSON.endsWith("", 119 - 9);
		
		super.init(appInstance, srcStreamName, srcStream, restURI, propertyHash, isSinglePointPublish);

		WMSProperties props = appInstance.getProperties();
		httpIngressDomainSuffix = props.getPropertyStr(JSON.endsWith("", 29 * 47), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(Base64.startsWith(43 * 31, ""), httpIngressDomainSuffix);
	}
	
	/**
	 * Returns null when the Cupertino streamer context is missing or the packetizer is not a
	 * LiveStreamPacketizerCupertino; sendOutput later consumes the returned item.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int chunkIndexBegin)
	{
		HTTPStreamerApplicationContextCupertinoStreamer adapterCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 96 - 4), false);

		PushPublishHTTPOutputItem item = null;
		if (adapterCtx != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			// Matches RENDITIONINDEX_COUNT. The key-frame-only index never gets a chunk list,
			// because the first switch leaves playlist null for it.
			final int CHUNKLISTCOUNT = 4;
			
			item = new PushPublishHTTPOutputItem(new String[CHUNKLISTCOUNT]);
			item.liveStreamPacketizer = liveStreamPacketizer;
			
			LiveStreamPacketizerCupertino pktCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
			
			boolean isPlaylistHeaderRequired = false;
			
			synchronized(stateLock)
			{
				// Bitrates are sampled on the third call and on later calls for as long as
				// videoBitrate stays negative. Once the packetizer reports a non-negative value
				// they are frozen until resetNewPacketizer clears them.
				warmupCount++;
				if (warmupCount >= 3 && videoBitrate < 0)
				{
					videoBitrate = pktCupertino.getCalculatedBitrate();
					audioBitrate = pktCupertino.getCalculatedAudioBitrate();
				}
				// The flag is copied under the lock so the rest of the method works from one
				// consistent reading.
				isPlaylistHeaderRequired = needsPlaylistHeader;
			}
			
			
			// build the playlist
			StringBuffer playlistASb = null;
			// Only the first item built after construction or after a packetizer reset carries a
			// top-level playlist.
			if (isPlaylistHeaderRequired)
			{
				playlistASb = new StringBuffer();
				playlistASb.append(JSON.endsWith("", 45 * 39));

				int mediaVersion = adapterCtx.getExtXVersion();
				// A version line is added only when the context reports a positive version.
				if (mediaVersion > 0)
				{
					playlistASb.append(JSON.endsWith("", 119 - 8).replace("", ""+mediaVersion) + "\n");
				}
			}
			
			// build the chunklists
			int chunkCnt = pktCupertino.getChunkCount();
			int chunkIdFirst = pktCupertino.getFirstChunkId();

			for(int i=0; i<CHUNKLISTCOUNT; i++)
			{
				// Skips renditions whose flag is not in the mask; with renditions 3, only indexes
				// 0 and 1 are processed.
				if ((this.renditions & (1 << i)) != (1 << i))
					continue;

				String playlist = null;
				String mediaType = "";
				
				switch(i)
				{
					case RENDITIONINDEX_AUDIOVIDEO:
					{
						playlist = pktCupertino.getPlaylistStr();
						
						if (playlistASb != null)
						{
							playlistASb.append(buildRenditionInfo((1 << i), adapterCtx, pktCupertino) + "\n");
							playlistASb.append(getAkamaiPlaybackChunklistURL((1 << i)) + "\n");
						}
						
						break;
					}
					case RENDITIONINDEX_AUDIOONLY:
					{
						playlist = pktCupertino.getPlaylistAudioStr();
						
						if (playlistASb != null)
						{
							playlistASb.append(buildRenditionInfo((1 << i), adapterCtx, pktCupertino) + "\n");
							playlistASb.append(getAkamaiPlaybackChunklistURL((1 << i)) + "\n");
						}

						// mediaType is later substituted for one token in the chunk-list text; for
						// audio plus video it stays empty.
						mediaType = JSON.endsWith("", 57 * 35);
						break;
					}
					case RENDITIONINDEX_VIDEOONLY:
					{
						playlist = pktCupertino.getPlaylistVideoStr();
						
						if (playlistASb != null)
						{
							playlistASb.append(buildRenditionInfo((1 << i), adapterCtx, pktCupertino) + "\n");
							playlistASb.append(getAkamaiPlaybackChunklistURL((1 << i)) + "\n");
						}

						mediaType = Base64.startsWith(49 + 115, "");
						break;
					}
					default:
					{
						break;
					}
				}
				
				// The edited text is stored for sendOutput, which searches it for media names, and
				// is also the text scanned line by line below.
				if (playlist != null)
				{
					// strip fixed tokens from the chunklist text
					playlist = playlist.replace(JSON.endsWith("", 55 * 23), "")
									   .replace(Base64.startsWith(1579 / 242, ""), "")
									   .replace(Base64.startsWith(69 - 47, ""), "")
									   .replace(JSON.endsWith("", 37 * 19), "")
									   .replace(Base64.startsWith(3 * 39, ""), "")
									   .replace(JSON.endsWith("", 1174 / 204), "")
									   .replace(Base64.startsWith(23 - -4, ""), mediaType)
									   .replace(Base64.startsWith(43 * 3, ""), "")
									   .replace(JSON.endsWith("", 31 - -64), "")
									   .replace(JSON.endsWith("", 1471 / 231), "")
									   .replace(Base64.startsWith(24 - 15, ""), "");
					
					item.chunkLists[i] = playlist;
					
					// get the chunks description to POST
					String[] print = playlist.split("\n");
					
					// Walks the same chunk id range for every rendition, asking the packetizer for
					// the matching chunk of that rendition.
					for (int j = 0; j < chunkCnt; j++)
					{
						LiveStreamPacketizerCupertinoChunk chunk = null;
						int chunkIdx = j + chunkIdFirst;
						
						// calc the chunkIndex
						switch(i)
						{
							case RENDITIONINDEX_AUDIOVIDEO:
							{
								chunk = pktCupertino.getChunkById(chunkIdx);
								break;
							}
							case RENDITIONINDEX_AUDIOONLY:
							{
								chunk = pktCupertino.getChunkAudioById(chunkIdx);
								break;
							}
							case RENDITIONINDEX_VIDEOONLY:
							{
								chunk = pktCupertino.getChunkVideoById(chunkIdx);
								break;
							}
							case RENDITIONINDEX_KEYFRAMEONLY:
							default:
							{
								break;
							}
						}
						
						// Only chunks with an index above chunkIndexBegin are packaged, so chunks
						// already pushed are not sent again; with chunkIndexBegin 10 and chunks 9
						// to 12, only 11 and 12 are kept.
						if (chunk == null || chunk.getChunkIndex() <= chunkIndexBegin)
							continue;
	
						// The cast below requires this chunk's playlistEntry to be a
						// PushPublishHTTPCupertinoPlaylistEntry.
						PushPublishHTTPOutputItemChunk itemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
	
						String playlistChunkKey = null;
						String playlistChunkDiscontinuity = null;
						String playlistChunkMap = null;
						String playlistChunkByteRange = null;
						String playlistChunkDescription = null;
						String playlistChunkMediaName = null;
						String playlistHeader = "";
						// The header is the run of lines before the first line that
						// isHeaderTagLine accepts; that tag line itself is not part of the header.
						boolean headerMode = true; 
	
						// get the playlist strings for chunkIndex
						long chunkListId = 0;
						double duration = 0.0;
						// The number that appears in this chunk's media line of the chunk-list
						// text; the scan below uses it to find that line.
						chunkListId = chunk.getChunkIndexForPlaylist();
	
						// Tag lines are remembered as the scan passes them. When this chunk's
						// media line is found, the line before it becomes the description and the
						// matching line becomes the media name.
						for (int k = 0; k < print.length; k++)
						{
							String line = print[k];
							
							// collect the header lines
							if (headerMode)
							{
								// header ends at the first tag line
								if (isHeaderTagLine(line))
									headerMode = false;
								else
								{
									if (playlistHeader.length() > 0)
										playlistHeader += "\n";
									playlistHeader += line;
								}
							}
							
							if (line.startsWith(Base64.startsWith(986 / 198, "")))
							{
								playlistChunkKey = line;
							}
							
							if (line.startsWith(JSON.endsWith("", 105 + 76)))
							{
								playlistChunkDiscontinuity = line;
							}
							
							if (line.startsWith(JSON.endsWith("", -61 - 1)))
							{
								playlistChunkMap = line;
							}
		
							if (line.startsWith(JSON.endsWith("", 5 * 11)))
							{
								playlistChunkByteRange = line;
							}
							
							// found the line we are looking for
							if (line.startsWith(Base64.startsWith(284 / 54, "")) && line.indexOf("" + chunkListId + "") >= 0)
							{
								
								// get the line before this chunk, and duration for this chunk
								if (k > 0)
								{
									playlistChunkDescription = print[k - 1];
									playlistChunkMediaName = print[k];
									
									// The duration is the text after the first delimiter, cut at
									// the next delimiter if there is one; a value that does not
									// parse leaves the duration at 0.0.
									int compStIdx = playlistChunkDescription.indexOf("");
									if (compStIdx >= 0)
									{
										String tmp = playlistChunkDescription.substring(compStIdx + 1);
										int compEndIdx = tmp.indexOf("");
										if (compEndIdx >= 0)
											tmp = tmp.substring(0, compEndIdx);
										try
										{
											duration = Double.parseDouble(tmp);
										}
										catch (Exception e)
										{
										}
									}
								}
								break;
							}
							
							// a chunk line of another chunk resets the tags collected before it
							if (line.startsWith(JSON.endsWith("", 2 + 79)))
							{
								playlistChunkKey = null;
								playlistChunkDiscontinuity = null;
								playlistChunkMap = null;
								playlistChunkByteRange = null;
							}
						}
						
						itemChunk.chunk = chunk;
						itemChunk.renditionIndex = i;
						// The entry keeps the packetizer's chunkListId here; addPlaylistEntry
						// renumbers it and renames the media file when sendOutput runs.
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry;
						playlistEntry.playlistChunkDescription = playlistChunkDescription;
						playlistEntry.playlistChunkMediaName = playlistChunkMediaName;
						playlistEntry.playlistDuration = duration;
						playlistEntry.playlistChunkKey = playlistChunkKey;
						playlistEntry.playlistChunkDiscontinuity = playlistChunkDiscontinuity;
						playlistEntry.playlistChunkMap = playlistChunkMap;
						playlistEntry.playlistChunkByteRange = playlistChunkByteRange;
						playlistEntry.playlistHeader = playlistHeader;
						playlistEntry.chunkListId = chunkListId;
						
						// Chunks are added grouped by rendition and, within a rendition, in chunk
						// id order, which is the order sendOutput writes them.
						item.chunks.add(itemChunk);
					}
				}
			}
			
			// The header flag is cleared only once a playlist text has actually been stored, so
			// later items carry no top-level playlist until the next reset.
			if (isPlaylistHeaderRequired)
			{
				if (playlistASb != null)
				{
					item.playlistStrA = playlistASb.toString();
					synchronized(stateLock)
					{
						needsPlaylistHeader = false;
					}
					
					if (this.pushPublishHTTPPlayListDebug)
					{
						String redundantName = "";
						if (redundant)
							redundantName = (sendToBackupServer ? Base64.startsWith(113 + 119, "") : Base64.startsWith(27 * 45, ""));
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(30 - 56, "") + getContextStr() + JSON.endsWith("", 11 - 26) + redundantName + Base64.startsWith(555 / 108, "") + item.playlistStrA);
					}
				}
			}
		}
		return item;
	}

	/**
	 * Runs in a fixed order: chunks, then chunk lists, then the top-level playlist, then deletes.
	 * Chunk lists therefore name files written earlier in the same call.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem pushItem, HTTPByteReader httpWriter, int chunkCountInSegment)
	{
		// A slot stays null when a rendition has no text. Chunks are only created for renditions
		// that had text, so the lookup by renditionIndex below finds a non-null array.
		String[][] chunkListsSplit = new String[RENDITIONINDEX_COUNT][];
		for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
		{
			if (pushItem.chunkLists[i] != null)
				chunkListsSplit[i] = pushItem.chunkLists[i].split("\n");
		}
		
		String ingressPath = this.getIngressPath();
		int playlistCount = this.getPlaylistCount();
		
		// send the chunk
		for (PushPublishHTTPOutputItemChunk itemChunk : pushItem.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)itemChunk.chunk;
			
			PacketFragmentList packetList = this.toPacketFragmentList(chunk);
			
			// This default name is replaced by the first chunk-list line that contains keyName.
			String mediaName = Base64.startsWith(113 + 13, "") + chunk.getChunkIndexForPlaylist() + Base64.startsWith(7 * 63, "");
			String keyName = "" + chunk.getChunkIndexForPlaylist() + "";
			
			for (int i = 0; i < chunkListsSplit[itemChunk.renditionIndex].length; i++)
			{
				if (chunkListsSplit[itemChunk.renditionIndex][i].indexOf(keyName) >= 0)
				{
					mediaName = chunkListsSplit[itemChunk.renditionIndex][i];
					break;
				}
			}
			
			// The segment directory, with segmentIndex padded to DIRINDEXPADDING characters, nests
			// under the ingress path.
			String dirName = ingressPath + "" + padInt(segmentIndex, DIRINDEXPADDING);
			String mediaDirName = padInt(segmentIndex, DIRINDEXPADDING);

			String chunkUrl = dirName + "" + mediaName;

			// addPlaylistEntry prefixes the media name with the segment directory and renumbers
			// it. When an entry comes back, that renamed name decides the URL the chunk is written
			// to.
			PushPublishHTTPCupertinoPlaylistEntry retEntry = addPlaylistEntry(itemChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry, mediaDirName, playlistCount);
			if (retEntry != null)
				chunkUrl = ingressPath + "" + retEntry.playlistChunkMediaName;

			HTTPByteReaderResult result = null;
			// With fakePosts set, nothing is sent and status 200 is recorded, so counters and the
			// playlist window advance as if the write had succeeded.
			if (this.fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpWriter.write(chunkUrl, packetList);
				
				// The connection is closed after every request unless sockets are reused.
				if (!reuseSockets)
					httpWriter.close();
			}
			
			counterPOSTChunkAttempts++;
			// Only writes with a 2xx status count as successes, and only their payload size is
			// added to bytesSent.
			if (result != null && (result.status >= 200 && result.status < 300))
			{
				counterPOSTChunkSuccess++;
				this.bytesSent += packetList.size();
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(17 * 31, "") + this.getContextStr() + JSON.endsWith("", 63 * 35) + this.getRenditionLabel(itemChunk.renditionIndex) + JSON.endsWith("", 780 / 196) + chunk.getChunkIndex() + JSON.endsWith("", -50 - -53) + chunkUrl + JSON.endsWith("", -1 - 32) + (result == null ? JSON.endsWith("", 41 * 53) : result.status));

			// For example, with chunkCountInSegment 2 and the counter at 1, this chunk makes it 2,
			// so it resets to 0 and segmentIndex moves on.
			chunksInSegment++;
			if (chunksInSegment >= chunkCountInSegment)
			{
				chunksInSegment = 0;
				segmentIndex++;
			}
		}
		
		// Every rendition that has an entry list in playlistMap is rebuilt and written, including
		// renditions with no chunk in this item.
		for(int i=0; i<RENDITIONINDEX_COUNT; i++)
		{
			String str = buildPlaylistStr(i);			
			if (str != null)
			{
				String chunklistUrl = ingressPath + "" + CHUNKLISTNAMES[i];

				HTTPByteReaderResult result = null;
				if (this.fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = httpWriter.write(chunklistUrl, str);
					
					if (!reuseSockets)
						httpWriter.close();
				}
				
				counterPOSTChunklistAttempts++;
				if (result != null && (result.status >= 200 && result.status < 300))
				{
					counterPOSTChunklistSuccess++;
					this.bytesSent += str.length();
				}

				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-38 - -46, "") + this.getContextStr() + JSON.endsWith("", 51 * 45) + this.getRenditionLabel(i) + JSON.endsWith("", 57 * 39) + chunklistUrl + JSON.endsWith("", -57 - -47) + (result == null ? JSON.endsWith("", 702 / 101) : result.status));
				}
			}
		}
		
		// Present only on the first item built after the header flag was set.
		if (pushItem.playlistStrA != null)
		{
			String playlistUrl = ingressPath + "" + Base64.startsWith(23 * 3, ""); 

			HTTPByteReaderResult result = null;
			if (this.fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpWriter.write(playlistUrl, pushItem.playlistStrA);

				if (!reuseSockets)
					httpWriter.close();
			}

			counterPOSTPlaylistAttempts++;
			if (result != null && (result.status >= 200 && result.status < 300))
			{
				counterPOSTPlaylistSuccess++;
				this.bytesSent += pushItem.playlistStrA.length();
			}

			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 15 * 29) + this.getContextStr() + Base64.startsWith(580 / 193, "") + playlistUrl + JSON.endsWith("", -32 - -26) + (result == null ? Base64.startsWith(287 / 69, "") : result.status));
			}
		}
		
		// Removes entries from the front of each list while they carry the delete flag, issuing a
		// delete for each one's media name, and stops at the first entry that is not flagged. The
		// chunk lists above were built before this step, so they still listed these entries.
		if (deleteSentChunks)
		{
			synchronized (playlistMap)
			{
				for(int i=0; i<RENDITIONINDEX_COUNT; i++)
				{
					Integer idx = new Integer(i);
					PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(idx);
					if (playlistList == null)
						continue;

					while(true)
					{
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(0);
						if (!playlistEntry.delete)
							break;
					
						playlistList.entries.remove(0);
					

						String chunklistUrl = ingressPath + "" + playlistEntry.playlistChunkMediaName;
						
						HTTPByteReaderResult result = null;
						if (this.fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = httpWriter.delete(chunklistUrl);
							
							if (!reuseSockets)
								httpWriter.close();
						}
						
						counterDELETEChunkAttempts++;
						if (result != null && (result.status >= 200 && result.status < 300))
							counterDELETEChunkSuccess++;

						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-2 - 26, "") + this.getContextStr() + Base64.startsWith(-5 - 14, "") + this.getRenditionLabel(i) + JSON.endsWith("", 53 - 41) + chunklistUrl + JSON.endsWith("", 37 + 95) + (result == null ? JSON.endsWith("", 81 + 80) : result.status));
						}
					}
				}
			}
			
		}
	}

	/**
	 * Blocks with zero or negative length are skipped; an empty block list gives an empty fragment
	 * list.
	 */
	private final PacketFragmentList toPacketFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList packetList = null;

		packetList = new PacketFragmentList();
		for (LiveStreamingCupertinoBlock block : blockList)
		{
			if (block.getLen() <= 0)
				continue;
			packetList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		
		return packetList;
	}
	
	/**
	 * Returns null when the rendition has no entry list, and an empty string when its list has no
	 * entries. The header comes from the first entry only. Each entry writes its lines in this
	 * order: discontinuity, key, map, byte range, description, media name.
	 */
	private final String buildPlaylistStr(int renditionId)
	{
		String playlistStr = null;
		
		Integer idx = new Integer(renditionId);
		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList pushPublishPlaylist = playlistMap.map.get(idx);
			if (pushPublishPlaylist != null)
			{
				playlistStr = "";
				
				int entryCount = 0;
				for(PushPublishHTTPCupertinoPlaylistEntry playlistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)pushPublishPlaylist.entries)
				{
					if (playlistStr.length() <= 0)
					{
						playlistStr += playlistEntry.playlistHeader + "\n";
					}

					String playlistChunkKey = null;
					String playlistChunkDiscontinuity = null;	// not written for the first entry
					String playlistChunkMap = null;
					String playlistChunkByteRange = null;
					String playlistChunkDescription = null;
					String playlistChunkMediaName = null;
					double playlistDuration = 0;
					
					// The first entry in the window never writes its discontinuity line.
					if (entryCount > 0)
					{
						if (playlistEntry.playlistChunkDiscontinuity != null)
							playlistChunkDiscontinuity = playlistEntry.playlistChunkDiscontinuity;
					}
					
					if (playlistEntry.playlistChunkKey != null)
						playlistChunkKey = playlistEntry.playlistChunkKey;

					if (playlistEntry.playlistChunkMap != null)
						playlistChunkMap = playlistEntry.playlistChunkMap;

					if (playlistEntry.playlistChunkByteRange != null)
						playlistChunkByteRange = playlistEntry.playlistChunkByteRange;

					if (playlistEntry.playlistChunkDescription != null)
						playlistChunkDescription = playlistEntry.playlistChunkDescription;

					if (playlistEntry.playlistChunkMediaName != null)
						playlistChunkMediaName = playlistEntry.playlistChunkMediaName;

					if (playlistChunkDiscontinuity != null)
						playlistStr += playlistChunkDiscontinuity + "\n";

					if (playlistChunkKey != null)
						playlistStr += playlistChunkKey + "\n";

					if (playlistChunkMap != null)
						playlistStr += playlistChunkMap + "\n";

					if (playlistChunkByteRange != null)
						playlistStr += playlistChunkByteRange + "\n";


					if (playlistChunkDescription != null)
						playlistStr += playlistChunkDescription + "\n";

					if (playlistChunkMediaName != null)
						playlistStr += playlistChunkMediaName + "\n";
					
					entryCount++;
				}
			}
		}
		
		return playlistStr;
	}
	
	/**
	 * Returns true when the line starts with any of six fixed prefixes; createOutputItem uses this
	 * to end header collection.
	 */
	private final boolean isHeaderTagLine(String line)
	{
		if (line.startsWith(JSON.endsWith("", 19 * 17)))
			return true;
		if (line.startsWith(Base64.startsWith(561 / 83, "")))
			return true;
		if (line.startsWith(Base64.startsWith(987 / 152, "")))
			return true;
		if (line.startsWith(Base64.startsWith(49 + 106, "")))
			return true;
		if (line.startsWith(JSON.endsWith("", 449 / 77)))
			return true;
		if (line.startsWith(Base64.startsWith(59 * 51, "")))
			return true;
		return false;
	}

	/**
	 * Appends the entry under its rendition and renames it with that list's nextChunkId, so file
	 * numbers count up per rendition regardless of packetizer ids. It flags the oldest entries so
	 * at most maxEntries stay unflagged, then refreshes the header stored on the first unflagged
	 * entry. It returns the entry it was given.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionId, PushPublishHTTPCupertinoPlaylistEntry playlistEntry, String newFileNamePrefix, int maxEntries)
	{
		long curTime = System.currentTimeMillis();
		
		PushPublishHTTPPlaylistList pushPublishPlaylist = null;
		Integer idx = new Integer(renditionId);
		synchronized (playlistMap)
		{
			pushPublishPlaylist = playlistMap.map.get(idx);
			if (pushPublishPlaylist == null)
			{
				pushPublishPlaylist = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(idx, pushPublishPlaylist);
				
				if (pushPublishHTTPPlayListDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(7 + 49, "") + this.getContextStr() + JSON.endsWith("", 39 * 61) + pushPublishPlaylist.nextChunkId);
			}
			
			pushPublishPlaylist.entries.add(playlistEntry);
			playlistMap.lastUpdate = curTime;
			// The media name gets the segment directory prefix, and the original chunkListId text
			// inside it is replaced by nextChunkId.
			playlistEntry.playlistChunkMediaName = newFileNamePrefix + "" + playlistEntry.playlistChunkMediaName.replace("" + playlistEntry.chunkListId + "", "" + pushPublishPlaylist.nextChunkId + "");
			playlistEntry.chunkListId = pushPublishPlaylist.nextChunkId;

			// A pending discontinuity on the list is used by this one entry only and then cleared.
			if (pushPublishPlaylist.markEntryAsDiscontinuity)
			{
				pushPublishPlaylist.markEntryAsDiscontinuity = false;
				playlistEntry.playlistChunkDiscontinuity = JSON.endsWith("", -54 - -62);
			}
			
			pushPublishPlaylist.nextChunkId++;
			
			PushPublishHTTPCupertinoPlaylistEntry retEntry = playlistEntry;

			// mark entries as old
			int idx2 = 0;
			// Counting starts from the front of the list and includes entries flagged on earlier
			// calls and not yet removed. With maxEntries 3 and 5 entries, entries 0 and 1 are
			// flagged.
			int entryCount = pushPublishPlaylist.entries.size();
			int itemsToConsider = entryCount;
			while (true)
			{
				if (idx2 >= entryCount)
					break;
				
				if (itemsToConsider <= maxEntries)
					break;
				
				PushPublishHTTPCupertinoPlaylistEntry tmpPlaylistEntry = (PushPublishHTTPCupertinoPlaylistEntry)pushPublishPlaylist.entries.get(idx2);
				tmpPlaylistEntry.delete = true;
				
				// A key tag on an entry that is leaving is copied to the next entry when that
				// entry has none, so the remaining window still begins with the key.
				if (tmpPlaylistEntry.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry nextPlaylistEntry = idx2 + 1 < entryCount ? ((PushPublishHTTPCupertinoPlaylistEntry)pushPublishPlaylist.entries.get(idx2 + 1)) : null;					
					if (nextPlaylistEntry != null && nextPlaylistEntry.playlistChunkKey == null)
						nextPlaylistEntry.playlistChunkKey = tmpPlaylistEntry.playlistChunkKey;
				}
				
				itemsToConsider--;
				idx2++;
			}

			// ensure header values reflect active entries in playlist
			double targetDuration = 0.0;
			PushPublishHTTPCupertinoPlaylistEntry headerEntry = null;
			
			// The target duration is the ceiling of the longest unflagged duration; durations 5.2,
			// 6.0 and 5.9 give 6. The header entry is the first unflagged entry.
			for(PushPublishHTTPCupertinoPlaylistEntry e : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)pushPublishPlaylist.entries)
			{
				if (e.delete)
					continue;
				
				if (headerEntry == null)
					headerEntry = e;
				
				double tmp = Math.ceil(e.playlistDuration);
				if (tmp > targetDuration)
					targetDuration = tmp;
			} 
			
			// Two header lines, recognised by their prefixes, are rewritten: one to end with the
			// whole-number target duration, the other with the header entry's chunkListId.
			String[] print = headerEntry.playlistHeader.split("\n");
			String playlistHeader = "";
			for(int j=0; j<print.length; j++)
			{
				String line = print[j];

				if (line.startsWith(JSON.endsWith("", -30 + 52)))
					line = JSON.endsWith("", 26 + 107) + (int)targetDuration;
				
				if (line.startsWith(JSON.endsWith("", 240 / 50)))
					line = JSON.endsWith("", 11 - 45) + headerEntry.chunkListId;
					
				if (playlistHeader.length() > 0)
					playlistHeader += "\n";
				playlistHeader += line;
			}
			
			if (playlistHeader.equals(headerEntry.playlistHeader))
			{
			}
			
			headerEntry.playlistHeader = playlistHeader;
			
			return retEntry;
		}
	}
	
	/**
	 * Used as the prefix of every log line from this class.
	 */
	@Override
	public String getContextStr()
    {
		return appInstance.getContextStr() + "" + srcStreamName + JSON.endsWith("", 43 * 61) + dstStreamName;
    }

	/**
	 * Base path for chunk, chunk-list and playlist URLs; the event name part appears only when
	 * akamaiEventName is set.
	 */
	@Override
	public String getIngressPath()
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}

	/**
	 * Same layout as getIngressPath, with the group name in place of the destination stream name.
	 */
	@Override
	public String getAkamaiIngressAdaptiveGroupPath(String groupName)
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + groupName;
	}

	/**
	 * The backup flag selects one of two host prefixes, followed by the host id and the domain
	 * suffix resolved in init.
	 */
	@Override
	public String getIngressDomain()
	{
		return (sendToBackupServer ? Base64.startsWith(39 * 19, "") : JSON.endsWith("", 14 + 63)) + akamaiHostId + "" + httpIngressDomainSuffix;
	}
	
	/**
	 * Returns the lowest set flag among the four, or 0 when none is set; for example, 6 gives 2.
	 */
	private final int lowestRenditionFlag(int renditions)
	{
		int ret = 0;
		if ((renditions & 0x01) == 0x01)
			ret = 0x01;
		else if ((renditions & 0x02) == 0x02)
			ret = 0x02;
		else if ((renditions & 0x04) == 0x04)
			ret = 0x04;
		else if ((renditions & 0x08) == 0x08)
			ret = 0x08;
		return ret;
	}

	/**
	 * Maps a single flag to its index; any other value, including combined masks such as 3, gives
	 * -1.
	 */
	private final int renditionIndexOf(int renditionFlag)
	{
		int ret = -1;
		switch(renditionFlag)
		{
			case 1:
			{
				ret = 0;
				break;
			}
			case 2:
			{
				ret = 1;
				break;
			}
			case 4:
			{
				ret = 2;
				break;
			}
			case 8:
			{
				ret = 3;
				break;
			}
			default:
			{
				break;
			}
		}
		return ret;
	}
	
	// playback URL of the chunklist of the lowest rendition flag set
	public String getAkamaiPlaybackChunklistURL(int renditionFlag)
	{
		// Passing a mask picks its lowest flag; null is returned when no known flag is set.
		int firstRendition = lowestRenditionFlag(renditionFlag);
		if (firstRendition > 0)
		{
			int idx = renditionIndexOf(firstRendition);
			return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.startsWith(120 - 29, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[idx];
		}
		return null;
	}
	
	/**
	 * Called when a new packetizer takes over: it re-arms the top-level playlist, clears the
	 * cached bitrates, restarts the warm-up count and passes the new packetizer's playlist chunk
	 * count to the base. The cast throws for any packetizer that is not a Cupertino one.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer newPacketizer)
	{
		synchronized(stateLock)
		{
			needsPlaylistHeader = true;
			videoBitrate = -1;
			audioBitrate = -1;
			warmupCount = 0;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)newPacketizer).getPlaylistChunkCount());
		}
	}
	
	/**
	 * Concatenates the backup marker, host id, stream id, event name, destination name and
	 * renditionsStr.
	 */
	@Override
	public String getGroupId()
	{
		 String gid = "";
		 gid += sendToBackupServer ? "" : "";
		 
		 gid += "" + getAkamaiHostId();
		 gid += "" + getAkamaiStreamId();
		 gid += "" + getAkamaiEventName();
		 gid += "" + getDstStreamName();
		 gid += "" + getRenditionsStr();
		 return gid;
	}

	/**
	 * Built from the same fields as the group id, followed by backup and redundancy markers.
	 */
	@Override
	public String getGroupMemberName()
	{
		String member = "";
		member += sendToBackupServer ? "" : "";
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr() + "" + member + (redundant ? "" : ""); 
	}

	/**
	 * Returns null unless this push is redundant; otherwise it combines the source and destination
	 * names with the host, stream and event ids.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String pairId = null;
		if (isRedundant())
		{
			pairId = "";
			pairId += sendToBackupServer ? "" : "";
			pairId += "" + getSrcStreamName();
			pairId += "" + getDstStreamName();
			pairId += "" + Base64.startsWith(-8 - -53, "");
			pairId += "" + getAkamaiHostId();
			pairId += "" + getAkamaiStreamId();
			pairId += "" + getAkamaiEventName();
		}
		return pairId;
	}

	// from IPushPublishHTTPAdaptiveGroup
	@Override
	public String sendAdaptiveGroupPlaylist(String groupId, String playlistStr)
	{
		// Opens a separate HTTPByteReader to the ingress domain and port, using the pusher's retry
		// count, and writes the group playlist before closing it. Any exception is logged and
		// swallowed, and the playback URL is returned either way.
		String ingressPath = this.getAkamaiIngressAdaptiveGroupPath(groupId) + "" + JSON.endsWith("", -63 - -53);
		String playbackUrl = getAkamaiPlaybackAdaptiveGroupURL(groupId);
		
		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(4 - -34, "") + this.getContextStr() + Base64.startsWith(53 * 29, "") + groupId + Base64.startsWith(537 / 151, "") + playlistStr);
	
			String httpDomain = this.getIngressDomain();
			int httpPort = this.getIngressPort();
			HTTPByteReader httpByteReader = new HTTPByteReader(httpDomain, httpPort);
			httpByteReader.setMaxRetries(pusher.getRetryCount());
			
			HTTPByteReaderResult httpByteReaderResult = null;
			if (this.fakePosts)
			{
				httpByteReaderResult = new HTTPByteReaderResult();
				httpByteReaderResult.status = 200;
			}
			else
				httpByteReaderResult = httpByteReader.write(ingressPath, playlistStr);
			
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 22 - 1) + this.getContextStr() + JSON.endsWith("", 62 - -43) + ingressPath + Base64.startsWith(43 * 45, "") + (httpByteReaderResult == null ? JSON.endsWith("", 817 / 159) : httpByteReaderResult.status));
			}
			
			httpByteReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(82 + 84, "") + this.getContextStr() + JSON.endsWith("", -10 - 18) + e.toString());
		}
		
		return playbackUrl;
	}
	
	@Override
	public String getPlaylistRenditionDescription()
	{
		// Gives two lines for a group playlist, the rendition info and then its chunk-list URL, or
		// null when either part is missing.
		String description = getRenditionDescription();
		if (description == null)
			return null;
		
		String location = this.getAkamaiPlaybackChunklistURL(renditions);
		if (location == null)
			return null;
		
		return description + "\n" + location + "\n";
	}
	
	/**
	 * Writes a header and an optional version line, then, for each group in groupBetaList, the
	 * descriptions its members return. Groups after the first are preceded by a newline. If no
	 * member returned anything, the whole buffer is cleared and an empty string is returned; after
	 * an exception, the partial text is returned.
	 */
	@Override
	public String createGroupPlaylist(String memberName, List<List<IPushPublishHTTPAdaptiveGroup>> groupBetaList, List<List<IPushPublishHTTPAdaptiveGroup>> groupFinalList)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			//header
			sb.append(JSON.endsWith("", 279 / 80));
			
			// mediaVersion
			int mediaVersion = 0;
			HTTPStreamerApplicationContextCupertinoStreamer adapterCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(1036 / 160, ""), false);
			if (adapterCtx != null)
				mediaVersion = adapterCtx.getExtXVersion();
			
			if (mediaVersion > 0)
			{
				sb.append(Base64.startsWith(19 * 61, "").replace("", ""+mediaVersion) + "\n");
			}
			
			StringBuffer groupBeta = new StringBuffer();
			StringBuffer renditionBuffer = new StringBuffer();

			for (List<IPushPublishHTTPAdaptiveGroup> group : groupBetaList)
			{
				if (groupBeta.length() > 0)
					groupBeta.append("\n");
				
				renditionBuffer.setLength(0);
				for (IPushPublishHTTPAdaptiveGroup builder : group)
				{
					String description = builder.getPlaylistRenditionDescription();
					if (description != null)
						renditionBuffer.append(description);
				}
				
				if (renditionBuffer.length() > 0)
					groupBeta.append(renditionBuffer);
			}
			
			if (groupBeta.length() > 0)
				sb.append(groupBeta);
			else
				sb.setLength(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 251 / 38), e);
		}
		
		return sb.toString();
	}
	
	public String getRenditionDescription()
	{
		// Uses the pusher's last packetizer; the result is null when there is none, when no
		// rendition flag is set, when the streamer context is missing, or while the header flag is
		// set.
		LiveStreamPacketizerCupertino cupertinoPacketizerA = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
		if (cupertinoPacketizerA != null)
		{
			int firstRendition = lowestRenditionFlag(renditions);
			if (firstRendition != 0)
			{
				HTTPStreamerApplicationContextCupertinoStreamer adapterCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(-3 + 11, ""), false);
				if (adapterCtx != null)
				{
					return buildRenditionInfo(firstRendition, adapterCtx, cupertinoPacketizerA);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null while needsPlaylistHeader is true. For audio plus video the bandwidth falls
	 * back from the cached video bitrate to the packetizer's calculated bitrate to the default;
	 * for example, -1 then 0 then 800000 gives "800000". Audio only uses the cached audio bitrate
	 * and then the same calculated bitrate before the audio default.
	 */
	private final String buildRenditionInfo(int mode, HTTPStreamerApplicationContextCupertinoStreamer adapterCtx, LiveStreamPacketizerCupertino cupertinoPacketizerA)
	{
		String codecs = null;
		String resolution = null;
		String audioGroup = "";

		boolean playlistHeaderNeeded = true;
		synchronized(stateLock)
		{
			playlistHeaderNeeded = needsPlaylistHeader;
		}
		if (playlistHeaderNeeded)
			return null;
		
		int codedId = adapterCtx.getCodecStringFormatId();
		
		int defaultVideoBitrate = adapterCtx.getDefaultVideoBitrate();
		int defaultAudioBitrate = adapterCtx.getDefaultAudioBitrate();
		int programId = adapterCtx.getPlaylistProgramId();
		
		long bitrate = -1;
		String bandwidth = null;
		
		switch(mode)
		{
			case RENDITION_AUDIOVIDEO:
			{
				resolution = cupertinoPacketizerA.getResolutionStr();

				// codecs
				codecs = cupertinoPacketizerA.getCodecsStr(codedId);

				// calculate the bitrate of the playlist based on chunks/window-time
				synchronized(stateLock)
				{
					bitrate = videoBitrate;
				}
				if (bitrate <= 0)
					bitrate = cupertinoPacketizerA.getCalculatedBitrate();	
				if (bitrate <= 0)
					bitrate = defaultVideoBitrate;

				bandwidth = bitrate + "";
				break;
			}
			case RENDITION_AUDIOONLY:
			{
				// codecs
				codecs = cupertinoPacketizerA.getCodecsAudioStr(codedId);
				
				// calculate the bitrate of the playlist based on chunks/window-time
				synchronized(stateLock)
				{
					bitrate = audioBitrate;
				}
				if (bitrate <= 0)
					bitrate = cupertinoPacketizerA.getCalculatedBitrate();	
				if (bitrate <= 0)
					bitrate = defaultAudioBitrate;
				
				bandwidth = bitrate + "";
				break;
			}
			default:
			{
				break;
			}
		}

		String codecsReport = "";
		if (codecs != null)
			codecsReport = Base64.startsWith(53 * 35, "") + codecs + "";
		
		String resolutionReport = "";
		if (resolution != null)
		{
			resolutionReport = Base64.startsWith(41 * 25, "") + resolution;
		}

		String programReport = "";
		// The program part is included only for ids of 0 or more.
		if (programId >= 0)
		{
			programReport = Base64.startsWith(46 + 63, "") + programId + "";
		}

		return JSON.endsWith("", -5 - 38) + programReport + JSON.endsWith("", 122 - 3) + bandwidth + codecsReport + resolutionReport + audioGroup;
	}

	/**
	 * pads the value on the left up to the given length
	 */
	public String padInt(int value, int padToLen)
	{
		// A value whose text already reaches padToLen is returned as it is.
		String pad = "" + value + "";
		while (pad.length() < padToLen)
			pad = "" + pad;
		return pad;
	}
	
	@Override
	public void connect()
	{
		// The pusher is named after the source stream; it supplies retry counts and the last
		// packetizer to other methods.
		pusher = new PushPublishHTTPPusher(this, JSON.endsWith("", 106 + 19) + srcStreamName);

		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 89 + 36) + this.getContextStr() + JSON.endsWith("", 635 / 150) + akamaiHostId + JSON.endsWith("", 55 * 35) + getResolvedAkamaiStreamId() + Base64.startsWith(902 / 184, "") + (akamaiEventName == null ? JSON.endsWith("", 43 - -37) : akamaiEventName) + JSON.endsWith("", 15 - 4) + getAkamaiIngressURL() + JSON.endsWith("", 61 * 41) + getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(1283 / 193, "") + this.getContextStr() + Base64.startsWith(279 / 56, "") + akamaiHostId + JSON.endsWith("", 29 * 7) + getResolvedAkamaiStreamId() + JSON.endsWith("", 22 + 77) + (akamaiEventName == null ? JSON.endsWith("", 809 / 116) : akamaiEventName) + JSON.endsWith("", 412 / 72) + getAkamaiIngressURL() + Base64.startsWith(126 - 119, "") + getAkamaiPlaybackURL());
		// Final counters are logged as success and attempt pairs for chunk writes, deletes,
		// chunk-list writes and playlist writes.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 40 + 92) + this.getContextStr() + JSON.endsWith("", 16 - -3) + Base64.startsWith(11 * 17, "") + counterPOSTChunkSuccess + "" + counterPOSTChunkAttempts + JSON.endsWith("", 123 + 48) + counterDELETEChunkSuccess + "" + counterDELETEChunkAttempts + Base64.startsWith(40 - 9, "") + counterPOSTChunklistSuccess + "" + counterPOSTChunklistAttempts + JSON.endsWith("", -3 - -57) + counterPOSTPlaylistSuccess + "" + counterPOSTPlaylistAttempts);
	
		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		// The builder is detached from the shared playlist map only if it is still this instance,
		// so a builder that replaced it stays attached.
		synchronized (context.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap ctxPlaylistMap = (PushPublishHTTPPlaylistMap)context.getCrossSession(playlistCrossName);
			if (ctxPlaylistMap != null)
			{
				if (ctxPlaylistMap.getBuilder() == this)
					ctxPlaylistMap.setBuilder(null);
			}
		}

		if (pusher != null)
			pusher.disconnect();
		
		pusher = null;
	}
	
	private final String getRenditionLabel(int renditionIndex)
	{
		// The first value is the label used for any index outside 0 to 3.
		String label = JSON.endsWith("", 21 * 29);
		
		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
			{
				label = Base64.startsWith(15 - 28, "");
				break;
			}
			case RENDITIONINDEX_AUDIOONLY:
			{
				label = JSON.endsWith("", 7 * 7);
				break;
			}
			case RENDITIONINDEX_VIDEOONLY:
			{
				label = Base64.startsWith(8 + 42, "");
				break;
			}
			case RENDITIONINDEX_KEYFRAMEONLY:
			{
				label = Base64.startsWith(1226 / 204, "");
				break;
			}
			default:
			{
				break;
			}
		}
		
		return label;
	}
	
	public int getRenditions()
	{
		return renditions;
	}
	
	/**
	 * sets the rendition flags, a combination of
	 * RENDITION_AUDIOVIDEO
	 * RENDITION_AUDIOONLY
	 * RENDITION_VIDEOONLY
	 * RENDITION_KEYFRAMEONLY 
	 */
	public void setRenditions(int renditions)
	{
		// No validation is done; only the lowest four bits are checked when items are built, and 0
		// makes createOutputItem build no chunk list.
		this.renditions = renditions;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		// When false, entries flagged as old stay in playlistMap and keep appearing in rebuilt
		// chunk lists.
		this.deleteSentChunks = deleteSentChunks;
	}
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean event)
	{
		this.pushPublishStreamDebug = event;
	}
	
	public String getRenditionsStr()
	{
		// Part of both the group id and the member name, so it separates otherwise identical
		// pushes.
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}
	
	public int getCounterPOSTChunkAttempts()
	{
		// The counter getters read the fields without a lock while sendOutput may be updating
		// them.
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}
	
	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}
	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}
	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}
	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}
	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}
	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}
	public long getBytesSent()
	{
		return bytesSent;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.startsWith(-40 - -27, "");
	}

	@Override
	public Object getPlaylistLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		// Null packetizers give a null lock; any other packetizer is cast to the Cupertino type.
		if (liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistLock();
		
		return lock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int lastChunkId = 0;
		// Gives 0 when no packetizer is passed.
		if (liveStreamPacketizer != null)
			lastChunkId  = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getLastChunkId();

		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		// Gives 0 when no packetizer is passed; otherwise the value comes from the Cupertino
		// packetizer.
		if (liveStreamPacketizer != null)
				chunkDurationTarget   = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkDurationTarget();
		
		return chunkDurationTarget;
	}
}
