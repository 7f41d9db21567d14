/*
 * Pushes one live stream to an Akamai HTTP ingest point. It takes chunks from a
 * LiveStreamPacketizerSanJose and posts three kinds of output: F4M playlist text, chunk media, and
 * a binary bootstrap box that lists the fragments currently live. createOutputItem gathers the
 * unsent chunks and any changed playlists into a PushPublishHTTPOutputItem. sendOutput posts them
 * in a fixed order and then deletes old chunks. addPlaylistEntry and buildBootstrapInfo share
 * playlistMap, guarded by synchronizing on it. playlistLock guards the pending and last-sent
 * playlist state, which resetNewPacketizer resets. The class also acts as an adaptive-group
 * member, supplying rendition descriptions and posting the combined group playlist.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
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
import java.util.Iterator;
import java.util.List;

/**
 * Builder and group member for one destination stream; connect must run before
 * sendAdaptiveGroupPlaylist, because that method reads the retry count from the pusher that
 * connect creates.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase
		implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";
	public static final String SETLEVELPLAYLISTNAME = "";
	public static final String REPRESENTATIONID = "";
	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";
	public static final String TAB1 = "    ";
	public static final String TAB2 = "        ";

	/**
	 * Expected chunk duration target in milliseconds; createOutputItem only logs a warning when
	 * the packetizer's target differs, and continues with the packetizer's value.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;

	/**
	 * Created in connect and released in disconnect, so it is null outside that window.
	 */
	private PushPublishHTTPPusher pusher = null;

	/**
	 * When true, sendOutput removes entries that addPlaylistEntry has flagged for deletion and
	 * issues an HTTP delete for each one's media file.
	 */
	private boolean deleteSentChunks = true;

	/**
	 * Each *PostCount / *PostOkCount pair counts attempts and 2xx responses for one kind of
	 * request; disconnect logs all pairs together.
	 */
	private int chunkPostCount = 0;
	private int chunkPostOkCount = 0;

	private int deleteCount = 0;
	private int deleteOkCount = 0;

	private int bootstrapPostCount = 0;
	private int bootstrapPostOkCount = 0;

	private int playlistPostCount = 0;
	private int playlistPostOkCount = 0;

	private int playlistBPostCount = 0;
	private int playlistBPostOkCount = 0;

	/**
	 * Sum of chunk and bootstrap byte sizes plus playlist string lengths in chars, counted only
	 * for 2xx responses.
	 */
	private long bytesSent = 0;

	/**
	 * Guards playlistF4MPending and lastPlaylistF4M, which createOutputItem reads and writes and
	 * resetNewPacketizer resets.
	 */
	private Object playlistLock = new Object();
	/**
	 * True until the set-level playlist has been placed in an output item; resetNewPacketizer sets
	 * it again so a new packetizer re-sends it.
	 */
	private boolean playlistF4MPending = true;

	/**
	 * Pre-incremented on every bootstrap build and written as the bootstrap info version, so each
	 * build carries a larger number (1, 2, 3, ...).
	 */
	private int fragmentSequence = 0;

	/**
	 * Zero means updateBitrate has not run yet; once set it is never recomputed.
	 */
	private int bitrate = 0;
	private String bitrateString = null;
	private String bitrateKbpsString = null;

	/**
	 * Last stream-level playlist handed out; a new one is queued only when its text differs.
	 * resetNewPacketizer sets it to null, so the next comparison always differs.
	 */
	private String lastPlaylistF4M = "";

	/**
	 * When non-empty, file names and URLs are built from this id; otherwise they are built from
	 * bitrateKbpsString.
	 */
	private String representationId = null;

	/**
	 * Throws LicensingException unless the string that RTMPRequestAdapter.fS returns for two
	 * values read from MediaStreamBase.sinfo contains one of two built substrings. Any exception
	 * during the check is also turned into LicensingException, so construction either passes the
	 * check or fails.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		super();

		try
		{
			String strSMILGUID = (String)MediaStreamBase.sinfo.get("");
			String strSMILDecoded = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strSMILGUID);
			if(strSMILDecoded.indexOf(Base64.startsWith(69 - 27, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 || strSMILDecoded.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(42 - -3, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
				;
			else
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	@Override
	public void init(IApplicationInstance applicationInstance, String dstStreamName, IMediaStream threadSrcStream, HashMap<String, String> allParams,
			HashMap<String, String> params, boolean applicationPropsUpdated)
	{
		// These three names are assigned before super.init, so they are already in place when the
		// base initialisation runs.
		playlistCrossName = Base64.startsWith(514 / 84, "")+applicationInstance.getContextStr()+""+dstStreamName;
		playlistName = JSON.endsWith("", 717 / 173);
		akamaiProtocolName = Base64.startsWith(37 - -10, "");

		super.init(applicationInstance, dstStreamName, threadSrcStream, allParams, params, applicationPropsUpdated);

		// Each lookup passes the current value as its fallback. Both lookups write
		// httpIngressDomainSuffix, so the second property overrides the first when both are
		// present.
		WMSProperties props = applicationInstance.getProperties();
		httpIngressDomainSuffix = props.getPropertyStr(Base64.startsWith(14 + 59, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(Base64.startsWith(32 + 84, ""), httpIngressDomainSuffix);
		httpPlaybackDomainOverride = props.getPropertyStr(Base64.startsWith(49 + 58, ""), httpPlaybackDomainOverride);
	}

	/**
	 * Builds the single media line describing this rendition for the set-level and group
	 * playlists. It returns an empty string until updateBitrate has set bitrateKbpsString, so
	 * nothing is emitted before the first output item.
	 */
	public String getSetLevelMediaElements()
	{
		String mediaElements = "";

		if (bitrateKbpsString != null)
		{
			StringBuffer sb = new StringBuffer();

			try
			{
				// The chunklist URL names the representation id when one is set, otherwise the
				// kbps figure.
				String mediaURL = getAkamaiPlaybackChunklistURL(!StringUtils.isEmpty(representationId) ? Base64.startsWith(5 + 76, "").replace("", representationId) : Base64.startsWith(41 * 55, "").replace("", bitrateKbpsString));

				String urlPart = Base64.startsWith(53 * 39, "") + mediaURL + "";
				String bitratePart = Base64.startsWith(17 * 29, "") + bitrateKbpsString + "";
				sb.append(JSON.endsWith("", 315 / 56) + urlPart + bitratePart + "" + "\n");
			}
			catch(Exception e)
			{
				// An exception leaves sb empty or partial; it is logged, and whatever was appended
				// is still returned.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(1 + 61, ""), e);
			}

			mediaElements = sb.toString();
		}

		return mediaElements;
	}

	/**
	 * Builds the per-stream playlist body. The first element line gives the media URL and a link
	 * file name. The second line adds optional frame dimensions, the kbps bitrate and a
	 * representation name. When a metadata chunk exists, its payload is included as Base64 text.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{
		StringBuffer sb = new StringBuffer();

		MediaCodecInfoVideo mediaCodecInfoVideo = null;

		byte[] mdatBuild = null;
		int mdatBuiltStartOffset = 0;
		int mdatBuiltLen = 0;

		int chunkId = 0;

		try
		{
			// The packetizer's metadata chunk holds a tagged block. The payload is taken from 11
			// bytes after its start with 15 bytes dropped in total, so 4 bytes are left off at the
			// end. For example, offset 100 and length 215 give a Base64 window starting at 111 and
			// running 200 bytes.
			SanJoseTSHolder mediaChunk = liveStreamPacketizer.getMetaDataChunk();
			if(mediaChunk != null)
			{
				mdatBuild = mediaChunk.getBlock();
				mdatBuiltStartOffset = mediaChunk.getOffset() + 11;
				mdatBuiltLen = mediaChunk.getLen() - 15;
				if(mdatBuild[mdatBuiltStartOffset + chunkId] == 0)
					chunkId++;
			}

			String mdatBase64 = null;
			if(mdatBuild != null)
				mdatBase64 = Base64.encodeBytes(mdatBuild, mdatBuiltStartOffset, mdatBuiltLen, 8);

			int frameWidth = 0, frameHeight = 0;

			// Frame size comes from the codec info of the newest chunk; it stays 0 when either
			// that chunk or its video info is missing.
			LiveStreamPacketizerSanJoseChunk lastChunk = liveStreamPacketizer.getChunkByIndex(liveStreamPacketizer.getLastChunkId());
			if(lastChunk != null)
			{
				mediaCodecInfoVideo = lastChunk.getCodecInfoVideo();
				if(mediaCodecInfoVideo != null)
				{
					frameWidth = mediaCodecInfoVideo.getDisplayWidth();
					frameHeight = mediaCodecInfoVideo.getDisplayHeight();
				}
			}

			String fileName;

			if (!StringUtils.isEmpty(representationId))
				fileName = JSON.endsWith("", -45 - -60).replace("", representationId);
			else
				fileName = Base64.startsWith(937 / 189, "").replace("", bitrateKbpsString);

			String mediaURL = JSON.endsWith("", -64 - 16) + fileName + "";

			String mediaElementText = JSON.endsWith("", -40 - -23);

			String linkFileName;

			if (!StringUtils.isEmpty(representationId))
				linkFileName = JSON.endsWith("", 822 / 167).replace("", representationId);
			else
				linkFileName = Base64.startsWith(22 + 82, "").replace("", bitrateKbpsString);

			String linkPart = JSON.endsWith("", 517 / 105) + linkFileName + "";

			sb.append(Base64.startsWith(79 + 20, "") + mediaURL + mediaElementText + linkPart + JSON.endsWith("", 14 - -23) + "\n");

			// The dimension attribute is emitted only when both width and height are positive.
			String dimensionsPart = "";
			if(frameWidth > 0 && frameHeight > 0)
				dimensionsPart = Base64.startsWith(3 * 11, "") + frameWidth + JSON.endsWith("", 1486 / 218) + frameHeight + "";

			String bitratePart = Base64.startsWith(58 - 44, "") + bitrateKbpsString + "";

			String representationName;

			if (!StringUtils.isEmpty(representationId))
			{
				String placeholder = Base64.startsWith(566 / 116, "");
				representationName = placeholder.replace(placeholder, representationId);
			}
			else
				representationName = Base64.startsWith(63 * 49, "").replace("", bitrateKbpsString);

			String representationPart = Base64.startsWith(711 / 177, "") + representationName + "";

			sb.append(Base64.startsWith(523 / 87, "") + fileName + "" + dimensionsPart + bitratePart + representationPart + "" + "\n");

			// The metadata element is omitted when the packetizer had no metadata chunk.
			if(mdatBase64 != null)
				sb.append(Base64.startsWith(67 + 5, "") + mdatBase64 + Base64.startsWith(13 + 73, "") + "\n");
			sb.append(Base64.startsWith(21 * 7, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(108 + 118, ""), e);
		}

		return sb.toString();
	}

	/**
	 * Wraps either the set-level media line (setLevel true) or the stream-level elements (setLevel
	 * false) in the common header, which carries the destination stream name when one is set. An
	 * exception is logged, and the text built so far is returned.
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose liveStreamPacketizer, boolean setLevel)
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append(Base64.startsWith(11 * 35, ""));

			sb.append(JSON.endsWith("", -11 - -31));

			if(dstStreamName != null)
				sb.append(JSON.endsWith("", 843 / 181) + dstStreamName + JSON.endsWith("", -41 - -27) + "\n");

			sb.append(JSON.endsWith("", 27 + 81));
			sb.append(JSON.endsWith("", 38 + 97));
			sb.append(JSON.endsWith("", -48 - -55));

			String mediaElements = null;

			if(setLevel)
				mediaElements = getSetLevelMediaElements();
			else
				mediaElements = getStreamLevelMediaElements(liveStreamPacketizer);
			sb.append(mediaElements);

			sb.append(JSON.endsWith("", 51 - -34));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 372 / 57), e);
		}

		return sb.toString();
	}

	/**
	 * Serialises the bootstrap box for rendition 0 while holding playlistMap. It first sums the
	 * exact byte length so the buffer can be allocated once. It then writes a header, one segment
	 * run table and one fragment run table. Each box's size slot is filled in afterwards, inner
	 * boxes before the outer one. Fragment ids run consecutively from the chunk list id of the
	 * first entry not flagged for deletion.
	 */
	private final byte[] buildBootstrapInfo()
	{
		ABSTData abst = null;
		SanJoseRandomAccessBuffer bootstrapInfo = null;
		int bootstrapInfoLen = 0;
		long firstChunkId = -1L, lastChunkId = -1L;

		try
		{
			PushPublishHTTPPlaylistList list;
			PushPublishHTTPPlaylistEntry entry;

			synchronized(playlistMap)
			{
				// Only the list stored under key 0 is read here, while addPlaylistEntry files
				// entries under the chunk's rendition index.
				list = (PushPublishHTTPPlaylistList)playlistMap.map.get(new Integer(0));

				if(list != null)
				{
					int numEntries = 0;
					int chunkId = -1;

					// Counts entries still live and takes the starting fragment id from the first
					// of them; entries flagged for deletion are skipped by both.
					for(int i = 0; i < list.entries.size(); i++)
					{
						entry = (PushPublishHTTPPlaylistEntry)list.entries.get(i);
						if(!entry.delete)
						{
							numEntries++;
							if(chunkId == -1)
								chunkId = (int)((PushPublishHTTPSanJosePlaylistEntry)entry).chunkListId;
						}
					}

					// Nothing is built when every entry is flagged or the list is empty;
					// bootstrapInfo then stays null.
					if(numEntries > 0 && chunkId != -1)
					{
						int segmentRunEntryCount = 1;

						String movieIdentifier = dstStreamName;
						String qualityEntry = Base64.startsWith(41 * 41, "");
						String drmData = "";
						String metaData = "";
						String segmentQualityEntry = "";
						String fragmentQualityEntry = "";

						PushPublishHTTPSanJosePlaylistEntry e = (PushPublishHTTPSanJosePlaylistEntry)list.entries.get(0);
						LiveStreamPacketizerSanJoseChunk sanJoseChunk = e.chunk;

						// The fixed header portion sums to 37 bytes: size 4 and fourcc 4, version
						// and flags 4, bootstrap version 4, profile 1, time scale 4, current media
						// time 8, SMPTE offset 8.
						bootstrapInfoLen = 0;

						// fixed header fields
						bootstrapInfoLen += 8;
						bootstrapInfoLen += 4;
						bootstrapInfoLen += 4;
						bootstrapInfoLen += 1;
						bootstrapInfoLen += 4;
						bootstrapInfoLen += 8;
						bootstrapInfoLen += 8;

						// Each string's length is measured with
						// SanJoseUtilities.getABSTStringLength, the same helper used for every
						// string field, so the sum matches the bytes the write steps below produce
						// for strings.
						bootstrapInfoLen += SanJoseUtilities.getABSTStringLength(movieIdentifier); // movie identifier

						// Three single bytes: the server entry count, the empty server entry's
						// terminator, and the quality entry count.
						bootstrapInfoLen += 1;
						bootstrapInfoLen += 1;
						bootstrapInfoLen += 1;
						bootstrapInfoLen += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);

						bootstrapInfoLen += 1; // segmentRunTableCount

						// Segment run box header: size and fourcc 8, version and flags 4, quality
						// entry count 1.
						bootstrapInfoLen += 8;
						bootstrapInfoLen += 4;
						bootstrapInfoLen += 1;

						bootstrapInfoLen += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);

						// With one segment run entry this section is 4 + 8 = 12 bytes.
						bootstrapInfoLen += 4; // segmentRunEntryCount
						bootstrapInfoLen += (segmentRunEntryCount * 8); // firstSegment, fragmentsPerSegment (for each entry)

						bootstrapInfoLen += 1; // fragmentRunTableCount

						// Fragment run box header: size and fourcc 8, version and flags 4, time
						// scale 4, quality entry count 1.
						bootstrapInfoLen += 8;
						bootstrapInfoLen += 4;
						bootstrapInfoLen += 4;
						bootstrapInfoLen += 1;

						bootstrapInfoLen += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);

						bootstrapInfoLen += 4; // fragmentRunEntryCount
						bootstrapInfoLen += (numEntries * 16); // firstFragment, firstFragmentTimestamp, fragmentDuration (for each entry)

						// Each fragment entry takes 16 bytes (id 4, timestamp 8, duration 4), so
						// three live entries add 48 bytes to the total.
						bootstrapInfo = new SanJoseRandomAccessBuffer(bootstrapInfoLen);
						byte buffer[] = new byte[4];
						byte byteSet[] = new byte[8];

						// Position of the outer size slot, back-filled at the end once the whole
						// box has been written.
						long bootstrapInfoSizePosition = bootstrapInfo.getFilePointer();
						bootstrapInfo.write(buffer); // Skip 4 bytes for the atomSize to be calculated later
						bootstrapInfo.write(JSON.endsWith("", 21 * 5).getBytes()); // fourcc

						// Add Version (1 byte)
						BufferUtils.longToByteArray(1, buffer, 0, 1);
						bootstrapInfo.write(buffer, 0, 1);

						// Add Flags (3 bytes)
						BufferUtils.longToByteArray(0, buffer, 0, 3);
						bootstrapInfo.write(buffer, 0, 3);

						// Add Bootstrap Info Version
						BufferUtils.intToByteArray(++fragmentSequence, buffer, 0, 4);
						// The version comes from the pre-incremented fragmentSequence, so
						// successive bootstrap posts carry increasing values.
						bootstrapInfo.write(buffer);

						int profileRaw = 0;
						int timeScale = 1000;
						boolean live = true;
						boolean update = true;

						// Add Bootstrap Info Profile (1 byte)
						BufferUtils.intToByteArray((profileRaw << 6) + (live ? 32 : 0) + (update ? 1 : 0), buffer, 0, 1);
						// With profileRaw 0, live true and update true, the byte is 0 + 32 + 1 =
						// 33.
						bootstrapInfo.write(buffer, 0, 1);

						// Add Time Scale
						BufferUtils.longToByteArray(timeScale, byteSet, 0, 4);
						bootstrapInfo.write(byteSet, 0, 4);

						// Add Current Media Time
						long currentMediaTime = 5000L;
						// Current media time defaults to 5000 and is replaced by the start
						// timecode of the first list entry's chunk when that chunk is set.
						if (sanJoseChunk != null)
							currentMediaTime = sanJoseChunk.getStartTimecode();
						BufferUtils.longToByteArray(currentMediaTime, byteSet, 0, 8);
						bootstrapInfo.write(byteSet);

						// Add Smpte Time Code Offset
						long smpteTimeCodeOffset = 0;
						BufferUtils.longToByteArray(smpteTimeCodeOffset, byteSet, 0, 8);
						bootstrapInfo.write(byteSet);

						// Movie Identifier
						bootstrapInfo.write(movieIdentifier.getBytes());
						bootstrapInfo.write(0);

						// Server entry table: one empty entry
						bootstrapInfo.write(1);
						bootstrapInfo.write(0);

						// Quality entry table: one entry
						bootstrapInfo.write(1);
						bootstrapInfo.write(qualityEntry.getBytes());
						bootstrapInfo.write(0);

						// Add Drm Data
						bootstrapInfo.write(drmData.getBytes());
						bootstrapInfo.write(0);

						// Add meta data
						bootstrapInfo.write(metaData.getBytes());
						bootstrapInfo.write(0);

						// segmentRunTableCount
						bootstrapInfo.write(1);

						// Saved so writeAtomSize can fill in the segment run box size after its
						// entries are written.
						long segmentRunBoxSizePosition = bootstrapInfo.getFilePointer();

						bootstrapInfo.write(buffer); // Skip 4 bytes for the atomSize to be calculated later
						bootstrapInfo.write(Base64.startsWith(3 * 9, "").getBytes()); // fourcc
						BufferUtils.longToByteArray(1, buffer, 0, 1);
						bootstrapInfo.write(buffer, 0, 1);

						// Add Flags (3 bytes)
						BufferUtils.longToByteArray(update ? 1 : 0, buffer, 0, 3);
						bootstrapInfo.write(buffer, 0, 3);

						// Quality entry table: one entry
						bootstrapInfo.write(1);
						bootstrapInfo.write(segmentQualityEntry.getBytes());
						bootstrapInfo.write(0);

						BufferUtils.longToByteArray(segmentRunEntryCount, buffer, 0, 4);
						bootstrapInfo.write(buffer);
						// Segment numbering starts at 1; each entry writes -1 as its
						// fragments-per-segment value, stored in 4 bytes.
						int firstSegment = 1;
						for (int i = 0; i < segmentRunEntryCount; i++)
						{
							BufferUtils.longToByteArray(firstSegment, buffer, 0, 4);
							bootstrapInfo.write(buffer);
							BufferUtils.longToByteArray(-1L, buffer, 0, 4);
							bootstrapInfo.write(buffer);
							firstSegment++;
						}
						bootstrapInfo.writeAtomSize(segmentRunBoxSizePosition);

						// fragmentRunTableCount
						bootstrapInfo.write(1);

						// Saved so writeAtomSize can fill in the fragment run box size after its
						// entries are written.
						long fragmentRunBoxSizePosition = bootstrapInfo.getFilePointer();

						bootstrapInfo.write(buffer); // Skip 4 bytes for the atomSize to be calculated later
						bootstrapInfo.write(Base64.startsWith(17 * 53, "").getBytes()); // fourcc

						BufferUtils.longToByteArray(1, buffer, 0, 1);
						bootstrapInfo.write(buffer, 0, 1);

						BufferUtils.longToByteArray(update ? 1 : 0, buffer, 0, 3);
						bootstrapInfo.write(buffer, 0, 3);

						// The fragment run table uses a 1000-per-second time scale, matching the
						// header, so timestamps and durations are in milliseconds.
						int timeScaleSanJose = 1000;
						BufferUtils.longToByteArray(timeScaleSanJose, buffer, 0, 4);
						bootstrapInfo.write(buffer);

						// Quality entry table: one entry
						bootstrapInfo.write(1);
						bootstrapInfo.write(fragmentQualityEntry.getBytes());
						bootstrapInfo.write(0);

						// The entry count written here equals numEntries, so it agrees with the
						// 16-byte-per-entry length reserved above.
						BufferUtils.longToByteArray(numEntries, buffer, 0, 4);
						bootstrapInfo.write(buffer);

						if(pushPublishStreamDebug)
						{
							if (numEntries <= 1)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 399 / 122)+getContextStr()+Base64.startsWith(-22 - 24, "")+chunkId);
							else
								WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(21 * 21, "")+getContextStr()+Base64.startsWith(54 + 56, "")+numEntries+JSON.endsWith("", 150 / 32)+chunkId+""+(chunkId+numEntries-1));
						}

						// Fragment ids are chunkId + i; a first live id of 7 with 3 entries gives
						// 7, 8, 9. Timestamps and durations come from the chunks at list positions
						// 0 to numEntries-1.
						for(int i = 0; i < numEntries; i++)
						{
							int fragmentId = chunkId + i;
							if (firstChunkId < 0)
								firstChunkId = fragmentId;
							lastChunkId = fragmentId;

							// Fragment Run Entry Table
							sanJoseChunk = ((PushPublishHTTPSanJosePlaylistEntry)list.entries.get(i)).chunk;
							long duration = sanJoseChunk.getDuration();
							long timeStamp = sanJoseChunk.getStartTimecode();

							//firstFragment
							BufferUtils.longToByteArray(fragmentId, buffer, 0, 4);
							bootstrapInfo.write(buffer);

							//firstFragmentTimestamp
							BufferUtils.longToByteArray(timeStamp, byteSet, 0, 8);
							bootstrapInfo.write(byteSet);

							//fragmentDuration
							BufferUtils.longToByteArray(duration, buffer, 0, 4);
							bootstrapInfo.write(buffer);
						}

						// Sizes are filled innermost first, then the outer box, so each size
						// covers everything written after its slot.
						bootstrapInfo.writeAtomSize(fragmentRunBoxSizePosition);
						bootstrapInfo.writeAtomSize(bootstrapInfoSizePosition);
						bootstrapInfo.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(-18 - -17, ""),e);
		}

		// Wraps the serialised bytes with the chunk id range recorded while writing the fragment
		// entries.
		if (bootstrapInfo != null)
		{
			abst = new ABSTData();
			abst.bytes = bootstrapInfo.toArray();
			abst.firstChunkId = firstChunkId;
			abst.lastChunkId = lastChunkId;
		}

		return abst.bytes;
	}

	/**
	 * Collects everything sendOutput should post for one pass. It returns null when no San Jose
	 * streamer context exists or the packetizer is not a LiveStreamPacketizerSanJose.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastSentChunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;

		HTTPStreamerApplicationContextSanJoseStreamer sessionCtx = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(55 - 35, ""), false);
		if(sessionCtx == null)
			return null;

		// Output item construction depends on San Jose specific chunk accessors, so other
		// packetizer types leave outputItem null.
		if(liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
		{
			outputItem = new PushPublishHTTPOutputItem(null);
			outputItem.liveStreamPacketizer = liveStreamPacketizer;

			LiveStreamPacketizerSanJose sanjoseLiveStreamPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;

			int sanjoseChunkDuration = sanjoseLiveStreamPacketizer.getChunkDurationTarget();
			if (sanjoseChunkDuration != AKAMAISANJOSECHUNKDURATION)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 9 * 37)+getContextStr()+JSON.endsWith("", 23 * 61)+AKAMAISANJOSECHUNKDURATION+JSON.endsWith("", 59 * 39)+sanjoseChunkDuration+JSON.endsWith("", 39 * 49));

			// Must run before the playlists are built, because both playlist builders read
			// bitrateKbpsString.
			updateBitrate((LiveStreamPacketizerSanJose)liveStreamPacketizer);

			String playlistF4M = null;

			// The pending flag is only read under the lock here. It is cleared after the chunks
			// are gathered, once the playlist text exists.
			boolean playlistF4MPendingSend = false;
			synchronized(playlistLock)
			{
				if(playlistF4MPending)
				{
					playlistF4MPendingSend = true;
				}
			}

			if(playlistF4MPendingSend)
				playlistF4M = getPlaylistF4M(sanjoseLiveStreamPacketizer, true);

			// The stream-level playlist is rebuilt on every call; the comparison with
			// lastPlaylistF4M below decides whether it is sent.
			String playlistBF4M = getPlaylistF4M(sanjoseLiveStreamPacketizer, false);

			int numChunks = sanjoseLiveStreamPacketizer.getChunkCount();
			int firstChunkId = sanjoseLiveStreamPacketizer.getFirstChunkId();

			// Chunks are addressed by id from getFirstChunkId upward. Ids at or below
			// lastSentChunkId are skipped. With first id 10, count 4 and last sent 11, chunks 12
			// and 13 are queued.
			for(int i = 0; i < numChunks; i++)
			{
				LiveStreamPacketizerSanJoseChunk sanjoseChunk = sanjoseLiveStreamPacketizer.getChunkByIndex(i+firstChunkId);
				if (sanjoseChunk != null && sanjoseChunk.getChunkIndex() <= lastSentChunkId)
					continue;

				if(sanjoseChunk != null)
				{
					PushPublishHTTPOutputItemChunk tschunk = new PushPublishHTTPSanJoseOutputItemChunk();
					tschunk.chunk = sanjoseChunk;

					outputItem.chunks.add(tschunk);
				}
			}

			// Clearing the pending flag once the playlist is in an output item means the set-level
			// playlist goes out once per packetizer until resetNewPacketizer sets the flag again.
			if(playlistF4MPendingSend)
			{
				outputItem.playlistStrA = playlistF4M;
				synchronized(playlistLock)
				{
					playlistF4MPending = false;
				}
				if(pushPublishHTTPPlayListDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 945 / 163)+getContextStr()+JSON.endsWith("", 730 / 166)+playlistF4M);
			}

			// Only changed stream-level text is queued, which avoids reposting an identical
			// playlist on every pass.
			if(!playlistBF4M.equals(lastPlaylistF4M))
			{
				outputItem.playlistStrB = playlistBF4M;
				synchronized(playlistLock)
				{
					lastPlaylistF4M = playlistBF4M;
				}
				if(pushPublishHTTPPlayListDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 61 - -60)+getContextStr()+Base64.startsWith(49 - -10, "")+playlistBF4M);
			}
		}

		return outputItem;
	}

	/**
	 * Posts in a fixed order: set-level playlist, then each chunk (registering it in the playlist
	 * first), then the bootstrap box built from the updated list, then the stream-level playlist,
	 * and finally deletions of flagged chunks. In fakePosts mode every request is treated as
	 * status 200 without network I/O. Without reuseSockets the reader is closed after each
	 * request.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteReader httpByteReader, int targetDurationSec)
	{
		String ingestRootDir;

		byte[] bootstrapInfo = null;
		PacketFragmentList packetFragmentList = null;

		HTTPByteReaderResult result = null;

		// The pass repeats while buildBootstrapInfo returns null, so the chunks are registered
		// before the bootstrap is built.
		do
		{
			ingestRootDir = getIngressPath();

			if (outputItem.playlistStrA != null)
			{
				String filePath = ingestRootDir + "" + JSON.endsWith("", 272 / 57);
				String outputString = outputItem.playlistStrA;

				result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = httpByteReader.write(filePath, outputString);
					if (!reuseSockets)
						httpByteReader.close();
				}
				// Attempts are always counted; the OK counter and bytesSent grow only for 2xx
				// statuses.
				playlistPostCount++;
				if (result != null && result.status >= 200 && result.status < 300)
				{
					playlistPostOkCount++;
					bytesSent += outputItem.playlistStrA.length();
				}
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-84 + 123, "")+getContextStr()+JSON.endsWith("", 39 - -23)+filePath+JSON.endsWith("", 958 / 204)+(result == null ? JSON.endsWith("", 692 / 162) : result.status));
				}
			}

			PushPublishHTTPSanJosePlaylistEntry tsplaylistEntry = null;

			// The playlist size is read once per pass and used as the retention limit for every
			// entry added in it.
			int playlistCount = getPlaylistCount();

			Iterator<PushPublishHTTPOutputItemChunk> itChunks = outputItem.chunks.iterator();
			while (itChunks.hasNext())
			{
				PushPublishHTTPOutputItemChunk outputChunk = itChunks.next();

				// The chunk's blocks are gathered before the entry is added, and posted to the
				// media name that addPlaylistEntry assigns.
				packetFragmentList = getChunkFragments((LiveStreamPacketizerSanJoseChunk)outputChunk.chunk);
				tsplaylistEntry = addPlaylistEntry(outputChunk, playlistCount);

				if (tsplaylistEntry != null)
				{
					String filePath = ingestRootDir + "" + tsplaylistEntry.playlistChunkMediaName;

					result = null;
					if (fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = httpByteReader.write(filePath, packetFragmentList);
						if (!reuseSockets)
							httpByteReader.close();
					}
					chunkPostCount++;
					if (result != null && result.status >= 200 && result.status < 300)
					{
						chunkPostOkCount++;
						bytesSent += packetFragmentList.size();
					}
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 86 + 79)+getContextStr()+Base64.startsWith(-9 - 16, "")+tsplaylistEntry.chunkListId+JSON.endsWith("", -43 - -19)+filePath+JSON.endsWith("", 25 * 45)+(result == null ? Base64.startsWith(12 - -54, "") : result.status));
				}
			}

			// Built after every chunk has been registered, so the bootstrap lists the fragments
			// just posted.
			bootstrapInfo = buildBootstrapInfo();
		}
		while (bootstrapInfo == null);

		if (bootstrapInfo != null)
		{
			packetFragmentList = toFragmentList(bootstrapInfo);

			// The bootstrap file is named after the representation id when set, otherwise after
			// the kbps figure.
			String filePath = !StringUtils.isEmpty(representationId) ? Base64.startsWith(17 * 35, "").replace("", representationId) : JSON.endsWith("", 22 - -29).replace("", bitrateKbpsString);
			filePath = ingestRootDir + "" + filePath;

			result = null;
			if(fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpByteReader.write(filePath, packetFragmentList);
				if (!reuseSockets)
					httpByteReader.close();
			}
			bootstrapPostCount++;
			if(result != null && result.status >= 200 && result.status < 300)
			{
				bootstrapPostOkCount++;
				bytesSent += packetFragmentList.size();
			}
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(31 * 47, "")+getContextStr()+JSON.endsWith("", 85 - 80)+filePath+Base64.startsWith(426 / 61, "")+(result==null?JSON.endsWith("", 31 + 1):result.status));
		}

		// Sent after the bootstrap post, and only when createOutputItem found the stream-level
		// text changed.
		if (outputItem.playlistStrB != null)
		{
			String filePath = !StringUtils.isEmpty(representationId) ? Base64.startsWith(40 - 6, "").replace("", representationId) : JSON.endsWith("", 39 * 31).replace("", bitrateKbpsString);
			filePath = ingestRootDir + "" + filePath;
			String outputString = outputItem.playlistStrB;

			result = null;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpByteReader.write(filePath, outputString);
				if (!reuseSockets)
					httpByteReader.close();
			}
			playlistBPostCount++;
			if (result != null && result.status >= 200 && result.status < 300)
			{
				playlistBPostOkCount++;
				bytesSent += outputItem.playlistStrB.length();
			}
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(18 - -15, "")+getContextStr()+JSON.endsWith("", -40 - -54)+filePath+Base64.startsWith(50 - 46, "")+(result == null ? Base64.startsWith(-22 - -27, "") : result.status));
			}
		}

		// Removes entries from the head of list 0 while the head is flagged for deletion and
		// issues a delete for each one's media file. The first unflagged entry stops the loop,
		// because addPlaylistEntry flags entries oldest-first.
		if(deleteSentChunks)
		{
			synchronized(playlistMap)
			{
				PushPublishHTTPPlaylistList list = (PushPublishHTTPPlaylistList)playlistMap.map.get(new Integer(0));

				if(list != null)
				{
					PushPublishHTTPSanJosePlaylistEntry e = null;

					while((e = (PushPublishHTTPSanJosePlaylistEntry)list.entries.get(0)).delete)
					{
						list.entries.remove(0);

						String filePath = ingestRootDir + "" + e.playlistChunkMediaName;

						result = null;
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = httpByteReader.delete(filePath);
							if (!reuseSockets)
								httpByteReader.close();
						}
						deleteCount++;
						if (result != null && result.status >= 200 && result.status < 300)
						{
							deleteOkCount++;
						}
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(464 / 147, "")+getContextStr()+Base64.startsWith(233 / 43, "")+e.chunkListId+Base64.startsWith(8 + 32, "")+filePath+JSON.endsWith("", 31 * 11)+(result == null ? Base64.startsWith(57 + 107, "") : result.status));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a fragment list over the chunk's blocks in order, using each block's buffer, offset
	 * and length; blocks with length zero or less are skipped.
	 */
	private final PacketFragmentList getChunkFragments(LiveStreamPacketizerSanJoseChunk chunk)
	{
		List<LiveStreamingSanJoseBlock> list = chunk.getBlockList();

		Iterator<LiveStreamingSanJoseBlock> it = null;
		LiveStreamingSanJoseBlock f = null;
		PacketFragment pf = null;

		PacketFragmentList packetFragmentList = new PacketFragmentList();
		it = list.iterator();
		while (it.hasNext())
		{
			f = it.next();

			if (f.getLen() <= 0)
				continue;

			pf = new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen());
			packetFragmentList.addPacketFragment(pf);
		}

		return packetFragmentList;
	}

	/**
	 * Wraps the whole array as a single fragment so the bootstrap bytes can be posted through the
	 * same write call as chunks.
	 */
	private final PacketFragmentList toFragmentList(byte[] b)
	{
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		PacketFragment pf = new PacketFragment(b, 0, b.length);
		packetFragmentList.addPacketFragment(pf);
		return packetFragmentList;
	}

	/**
	 * Registers a chunk under its rendition's list, creating the list on first use. The chunk gets
	 * the list's next chunk id and a media file name containing that id. Then the oldest entries
	 * beyond playlistFileCount are flagged for deletion. All of this happens under the playlistMap
	 * lock shared with buildBootstrapInfo and sendOutput.
	 */
	private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk outputItemChunk, int playlistFileCount)
	{
		PushPublishHTTPSanJosePlaylistEntry e = null;

		long updateTimecode = System.currentTimeMillis();

		Integer renditionIndexI = new Integer(outputItemChunk.renditionIndex);
		PushPublishHTTPPlaylistList list;

		synchronized(playlistMap)
		{
			list = (PushPublishHTTPPlaylistList)playlistMap.map.get(renditionIndexI);

			if(list == null)
			{
				list = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(renditionIndexI, list);
				if(pushPublishHTTPPlayListDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(417 / 88, "")+getContextStr()+Base64.startsWith(-43 - 10, "")+list.nextChunkId);
			}

			e = new PushPublishHTTPSanJosePlaylistEntry();
			// The media name template is chosen by representation id or kbps, and its chunk id
			// placeholder is replaced with nextChunkId; ids increase by one per added entry.
			e.playlistChunkMediaName = (!StringUtils.isEmpty(representationId) ? Base64.startsWith(51 * 11, "").replace("", representationId) : JSON.endsWith("", 120 - 113).replace("", bitrateKbpsString)).replace(Base64.startsWith(36 - -48, ""), list.nextChunkId + "");
			e.chunkListId = list.nextChunkId;
			e.chunk = (LiveStreamPacketizerSanJoseChunk)outputItemChunk.chunk;
			list.entries.add(e);
			list.nextChunkId++;

			// Records when the map last changed, using wall-clock milliseconds taken at method
			// entry.
			playlistMap.lastUpdate = updateTimecode;

			// mark the oldest entries beyond the playlist size for deletion
			int listSize = list.entries.size();
			// Flags from the front until at most playlistFileCount entries remain unflagged. With
			// 5 entries and a count of 3, indices 0 and 1 are flagged; already-flagged entries
			// stay flagged.
			for(int i = 0, remaining = listSize; i < listSize && remaining > playlistFileCount; remaining--, i++)
			{
				((PushPublishHTTPSanJosePlaylistEntry)list.entries.get(i)).delete = true;
			}
		}

		return e;
	}

	/**
	 * Prefix for log lines: application context, then source and destination stream names.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.startsWith(12 - 62, "") + dstStreamName;
	}

	// bootstrap bytes and the range of chunk ids they describe
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkId = -1L;
		long lastChunkId = -1L;
	}

	/**
	 * Joins the playback prefix, the domain, the resolved stream id, the event name when present,
	 * the destination stream and the given file name.
	 */
	public String getAkamaiPlaybackChunklistURL(String name)
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.startsWith(79 + 21, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + name;
	}

	/**
	 * Sets the bitrate fields only on the first call. It starts from a 125000 default and switches
	 * to the packetizer's calculated bitrate when that is positive. Kbps uses integer division by
	 * 1024, so 2,000,000 gives 1953. Later calls leave the fields unchanged.
	 */
	private final void updateBitrate(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{
		if(bitrate == 0)
		{
			bitrate = 125000;
			bitrateString = JSON.endsWith("", 1147 / 193);
			bitrateKbpsString = Base64.startsWith(59 + 18, "");
			int calculatedBitrate = liveStreamPacketizer.getCalculatedBitrate();
			if (calculatedBitrate > 0)
			{
				bitrate = calculatedBitrate;
				bitrateString = bitrate + "";
				bitrateKbpsString = bitrate/1024 + "";
			}
		}
	}

	/**
	 * Called when a new packetizer takes over. It forces the set-level playlist to be sent again
	 * and the stream-level playlist to count as changed, and takes the playlist size from the new
	 * packetizer.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(playlistLock)
		{
			playlistF4MPending = true;
			lastPlaylistF4M = null;
			LiveStreamPacketizerSanJose sanjosePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			setPlaylistCountFromPacketizer(sanjosePacketizer.getPlaylistChunkCount());
		}
	}

	/**
	 * Built from host id, stream id, event name and destination stream, with a prefix that depends
	 * on sendToBackupServer.
	 */
	@Override
	public String getGroupId()
	{
		String groupId = sendToBackupServer ? "" : "";

		groupId += "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
		return groupId;
	}

	@Override
	public String getGroupMemberName()
	{
		String groupMemberName = sendToBackupServer ? "" : "";

		groupMemberName = getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + groupMemberName + (redundant ? "" : "");
		return groupMemberName;
	}

	/**
	 * Returns null for non-redundant pushes; otherwise it combines the source and destination
	 * names with the Akamai identifiers.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String redundancyPairId = null;

		if (isRedundant())
		{
			redundancyPairId = sendToBackupServer ? "" : "";

			redundancyPairId += "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.startsWith(9 * 5, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}

		return redundancyPairId;
	}

	/**
	 * Posts the combined group playlist through a fresh HTTPByteReader that is closed after the
	 * write. The playback URL is returned whatever the post result; exceptions are only logged.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String strBitrateSortedList, String f4m)
	{
		String filePath = getAkamaiIngressAdaptiveGroupPath(strBitrateSortedList) + "" + JSON.endsWith("", 42 + 45);
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(strBitrateSortedList);

		try
		{
			if(pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(47 + 3, "")+getContextStr()+Base64.startsWith(313 / 83, "")+strBitrateSortedList+Base64.startsWith(62 - -58, "")+f4m);
			HTTPByteReader httpByteReader = new HTTPByteReader(getIngressDomain(), getIngressPort());
			// pusher is set only between connect and disconnect, so the retry count is available
			// only in that window.
			httpByteReader.setMaxRetries(pusher.getRetryCount());
			HTTPByteReaderResult result = null;
			if(fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
				result = httpByteReader.write(filePath, f4m);

			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 126 - 5)+getContextStr()+Base64.startsWith(-57 - 45, "")+filePath+JSON.endsWith("", 19 * 7)+(result==null?JSON.endsWith("", 805 / 132):result.status));

			httpByteReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(63 * 45, "")+getContextStr()+Base64.startsWith(44 + 54, "")+e.toString());
		}

		return playbackURL;
	}

	/**
	 * Each group member's description is its set-level media line, which is empty until its
	 * bitrate is known.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		return getSetLevelMediaElements();
	}

	/**
	 * Builds the group playlist from the bitrate-sorted member lists. Each list contributes one
	 * wrapped section of its members' non-null descriptions, and lists with no text are skipped.
	 * If no list produced text, the whole result is the empty string rather than a header with no
	 * media.
	 */
	@Override
	public String createGroupPlaylist(String strBitrateSortedList, List<List<IPushPublishHTTPAdaptiveGroup>> listGroups, List<List<IPushPublishHTTPAdaptiveGroup>> listBitrateSortedGroupMembers)
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append(JSON.endsWith("", -30 - 54));
			sb.append(JSON.endsWith("", 39 * 29));

			if(strBitrateSortedList == null)
				strBitrateSortedList = dstStreamName;

			if(strBitrateSortedList != null)
				sb.append(JSON.endsWith("", 353 / 60) + strBitrateSortedList + Base64.startsWith(552 / 176, "") + "\n");
			sb.append(JSON.endsWith("", -46 - -60));
			sb.append(Base64.startsWith(77 + 56, ""));
			sb.append(JSON.endsWith("", 21 + 91));

			StringBuffer sbMedia = new StringBuffer();
			StringBuffer sbPlaylist = new StringBuffer();

			Iterator<List<IPushPublishHTTPAdaptiveGroup>> it = listBitrateSortedGroupMembers.iterator();
			while(it.hasNext())
			{
				List<IPushPublishHTTPAdaptiveGroup> list = it.next();

				// Reused for each member list, so it is cleared before that list's descriptions
				// are collected.
				sbPlaylist.setLength(0);

				Iterator<IPushPublishHTTPAdaptiveGroup> it2 = list.iterator();
				while(it2.hasNext())
				{
					IPushPublishHTTPAdaptiveGroup agi = it2.next();

					String s = agi.getPlaylistRenditionDescription();
					if(s != null)
						sbPlaylist.append(s);
				}

				if(sbPlaylist.length() > 0)
				{
					sbMedia.append(JSON.endsWith("", 4 - -47));
					sbMedia.append(sbPlaylist);
					sbMedia.append(Base64.startsWith(57 * 3, ""));
				}
			}

			// Clearing sb when there is no media lets callers treat an empty string as "nothing to
			// publish".
			if(sbMedia.length() > 0)
			{
				sb.append(sbMedia);
				sb.append(JSON.endsWith("", 49 * 35));
			}
			else
				sb.setLength(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 124 - 36),e);
		}

		return sb.toString();
	}

	public String padInt(int i, int pad)
	{
		String s = i+"";

		while(s.length() < pad)
			s = "" + s;

		return s;
	}

	/**
	 * Creates the pusher that drives output for this stream and logs the ingest and playback
	 * endpoints.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.startsWith(-45 - -44, "") + srcStreamName);

		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 43 * 19)+getContextStr()+Base64.startsWith(-35 - -30, "")+akamaiHostId+Base64.startsWith(623 / 206, "")+getResolvedAkamaiStreamId()+JSON.endsWith("", 413 / 132)+(akamaiEventName == null ? JSON.endsWith("", 107 + 100) : akamaiEventName)+JSON.endsWith("", -28 - -35)+getAkamaiIngressURL()+JSON.endsWith("", 454 / 141)+getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(3 + 117, "")+getContextStr()+Base64.startsWith(-12 - -29, "")+akamaiHostId+Base64.startsWith(-60 - 40, "")+getResolvedAkamaiStreamId()+JSON.endsWith("", 356 / 64)+(akamaiEventName == null ? Base64.startsWith(45 * 23, "") : akamaiEventName)+Base64.startsWith(25 * 27, "")+getAkamaiIngressURL()+Base64.startsWith(5 * 33, "")+getAkamaiPlaybackURL());

		// Summarises each request kind as OK count against attempt count.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1057 / 210)+getContextStr()+JSON.endsWith("", 676 / 208)+JSON.endsWith("", 59 + 81)+chunkPostOkCount+""+chunkPostCount+JSON.endsWith("", 442 / 124)+deleteOkCount+""+deleteCount+JSON.endsWith("", 626 / 136)+bootstrapPostOkCount+""+bootstrapPostCount+JSON.endsWith("", -56 - 53)+playlistPostOkCount+""+playlistPostCount+JSON.endsWith("", 796 / 184)+playlistBPostOkCount+""+playlistBPostCount);

		// The shared playlist map is detached from this builder only if it still points here, so a
		// builder that has since taken over is left in place.
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap ppPlaylistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if(ppPlaylistMap != null && ppPlaylistMap.getBuilder() == this)
				ppPlaylistMap.setBuilder(null);
		}

		// The pusher is disconnected and dropped, ending the window in which
		// sendAdaptiveGroupPlaylist can read its retry count.
		if(pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	/**
	 * Accessors for whether sendOutput removes and deletes chunks flagged by addPlaylistEntry.
	 */
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	/**
	 * Setting a non-empty id switches file names and URLs from the kbps form to the representation
	 * form on the next build.
	 */
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}

	/**
	 * Debug logging here maps onto the stream debug flag that gates the per-request log lines.
	 */
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.endsWith("", 69 + 106);
	}

	/**
	 * These accessors cast to LiveStreamPacketizerSanJose and return null or 0 when no packetizer
	 * is given.
	 */
	@Override
	public Object getPlaylistLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		if (liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return lock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int lastChunkId = 0;
		if (liveStreamPacketizer != null)
			lastChunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if (liveStreamPacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}
}
