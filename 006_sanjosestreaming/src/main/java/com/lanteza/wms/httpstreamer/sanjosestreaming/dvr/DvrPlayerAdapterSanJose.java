/*
 * Turns DVR-recorded streams into the pieces an HDS client fetches: a text manifest for one stream
 * or for a set of bitrates, a binary bootstrap box listing fragment timing, and the media payload
 * of one fragment. Playlist requests are converted to the store's timescale, resolved to manifest
 * entries with getEntries, shifted and trimmed with dvrEntriesToShiftedEntries, then serialized.
 * Fragment payloads are built by parsing stored chunks into AMFPacket objects, writing codec
 * configuration first, then the time-sorted audio, video and data packets as blocks of a
 * LiveStreamPacketizerSanJoseChunk. Settings come from a DvrPlayerAdapterContextSanJose rebuilt on
 * each call, and the only state this class keeps between calls is the bootstrap sequence counter
 * and the optional encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * Slice of a serialized metadata block: block is the whole byte array, and boffset and bsize
	 * bound the part that parseDimensions decodes and the playlist writers Base64-encode.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Width and height pair; the constructor takes height first, and every caller treats a width
	 * or height of zero or less as unknown, so new DimensionHolder(0, 0) is the empty value.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Result of buildFragmentEntries: the compressed fragment run entries plus the summed duration
	 * of every shifted entry, including the ones merged away.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<DvrPlayerAdapterSanJose.FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(JSON.endsWith("", 90 + 50), entries.size(), totalDuration);
		}
	}

	/**
	 * One fragment run entry with start and duration in milliseconds; buildAbst scales both to the
	 * context timescale when writing.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.startsWith(1006 / 162, ""), id, startTime, duration);
		}
	}

	/**
	 * Debug flag resolved in three layers: the base class value, overridden by the streamer
	 * application properties, then by the application instance's DVR properties, so the last
	 * property found wins and an absent property keeps the earlier value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			WMSProperties properties = appContext.getProperties();
			debug = properties.getPropertyBoolean(Base64.startsWith(35 * 47, ""), debug);
			if (appContext.getAppInstance() != null)
			{
				properties = appContext.getAppInstance().getDvrProperties();
				debug = properties.getPropertyBoolean(Base64.startsWith(-19 - 56, ""), debug);
			}
		}
		return debug;
	}

	/**
	 * When non-null, every holder passed through addEncryptedTSHolder is encrypted before it is
	 * added; null writes plain blocks.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Sequence number for bootstrap boxes; buildAbst writes the current value and post-increments
	 * it, so each box built by this adapter instance carries the next value, starting at 0.
	 */
	private int sequence = 0;

	/**
	 * Routes one holder into the chunk. Audio (type 8) and video (type 9) holders flagged as codec
	 * config are dropped, which is why the two config generators build their holders with the
	 * config flag false; every other type, such as data (18), passes. The holder is serialized
	 * with SanJoseUtilities.holderToRTMPBlock and a null result is skipped without error.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk packetizerChunk, SanJosePacketHolder packetHolder)
	{
		byte[] currBlock = null;

		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				currBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (currBlock != null)
				{
					SanJoseTSHolder tsPacket = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), currBlock, 0, currBlock.length, packetHolder.getTimecode());
					tsPacket.setDataLen(packetHolder.getDataLen());
					addEncryptedTSHolder(packetizerChunk, tsPacket);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				currBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (currBlock != null)
				{
					SanJoseTSHolder tsPacket = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), currBlock, 0, currBlock.length, packetHolder.getTimecode());
					tsPacket.setDataLen(packetHolder.getDataLen());

					// Only video holders carry the key-frame flag, which addTSHolderToChunk uses
					// to count key frames.
					if (packetHolder.getType() == 9)
						tsPacket.setKey(packetHolder.isKey());

					addEncryptedTSHolder(packetizerChunk, tsPacket);
				}
			}
		}
		else
		{
			currBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (currBlock != null)
			{
				SanJoseTSHolder tsPacket = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), currBlock, 0, currBlock.length, packetHolder.getTimecode());
				tsPacket.setDataLen(packetHolder.getDataLen());
				addEncryptedTSHolder(packetizerChunk, tsPacket);
			}
		}
	}

	/**
	 * When an encryptor is set, the holder's byte range is replaced by the encrypted array with
	 * offset 0 and that array's own length, so any size change from encryption is carried forward;
	 * if encryptChunk returns null the plain bytes are kept. The data length set by the caller is
	 * not touched, so the chunk's data size stays in plain bytes.
	 */
	private final void addEncryptedTSHolder(LiveStreamPacketizerSanJoseChunk packetizerChunk, SanJoseTSHolder tsPacket)
	{
		if (tsPacket != null)
		{
			// encrypt data
			if (encryptor != null)
			{
				byte[] toEncrypt = tsPacket.getBlock();
				int plainOff = tsPacket.getOffset();
				int plainSize = tsPacket.getLen();

				byte[] encrypted = encryptor.encryptChunk(toEncrypt, plainOff, plainSize, true);

				if (encrypted != null)
				{
					tsPacket.setBlock(encrypted);
					tsPacket.setOffset(0);
					tsPacket.setLen(encrypted.length);
				}
			}

			addTSHolderToChunk(packetizerChunk, tsPacket);
		}
	}

	/**
	 * Appends the holder's byte range as a new block and updates the chunk counters: audio count
	 * for type 8, video count and key-frame count for type 9, nothing for other types. incDataSize
	 * adds the holder's data length, not the block length. A null chunk makes this a no-op.
	 */
	private final void addTSHolderToChunk(LiveStreamPacketizerSanJoseChunk packetizerChunk, SanJoseTSHolder tsPacket)
	{
		if (packetizerChunk != null)
		{
			byte[] currBlock = tsPacket.getBlock();
			switch (tsPacket.getType())
			{
				case 8:
					packetizerChunk.incAudioCount();
					break;
				case 9:
					packetizerChunk.incVideoCount();
					if (tsPacket.isKey())
						packetizerChunk.incVideoKeyCount();
					break;
				default:
					break;
			}

			packetizerChunk.addBlock(currBlock, tsPacket.getOffset(), tsPacket.getLen());
			packetizerChunk.incDataSize(tsPacket.getDataLen());
		}
	}

	class ABSTData
	{
		byte[] data = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}

	// *******************************************************************************************
	// * INDEXING and PLAYLIST methods for HDS

	// ==================== Multiple Bitrate DVR ==================//

	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		// Builds the bootstrap box for one stream of a multi-bitrate set. The request is mapped
		// through the manifest's time map, entries are fetched with the last getEntries argument
		// false (getPlaylistAbst passes true), and the alignment is handed to buildAbst and from
		// there to dvrEntriesToShiftedEntries. A missing store or manifest or an empty entry list
		// returns null, as does any exception after logging.
		try
		{
			if (streamStore == null)
			{
				return null;
			}

			if (dvrMbrAlignment != null)
				dvrMbrAlignment.get(streamStore.getStreamName());

			IDvrManifest manifest = streamStore.getManifest();
			if (manifest != null)
			{
				DvrPlaylistRequest updatePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

				List<DvrManifestEntry> manifestEntries = getEntries(streamStore, updatePlaylistRequest, false);
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					return null;
				}
				byte[] abstData = buildAbst(appContext, streamStore, manifestEntries, streamStore.getStreamName(), request, dvrMbrAlignment);
				return abstData;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 753 / 237), Base64.startsWith(57 * 45, ""), streamStore.getContextStr()), e);
			return null;
		}
		return null;
	}
	
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrPlaylistRequest request)
	{
		// Single-stream bootstrap box: same path as the multi-bitrate variant but with getEntries'
		// last argument true and no alignment. Null comes back for a missing store or manifest, an
		// empty entry list, or any exception, which is logged with the store's context string.
		try
		{
			if (streamStore == null)
			{
				return null;
			}
	
			// Get the manifest and ensure it is good
			IDvrManifest manifest = streamStore.getManifest();
	
			if (manifest == null)
				return null;
	
			DvrPlaylistRequest updatePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
	
			List<DvrManifestEntry> manifestEntries = getEntries(streamStore, updatePlaylistRequest, true);
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				return null;
			}
	
			byte[] abstData = buildAbst(appContext, streamStore, manifestEntries, streamStore.getStreamName(), request, null);
	
			return abstData;
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 734 / 178), Base64.startsWith(-44 - 10, ""), streamStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Serializes the bootstrap box: a header with version, sequence, flags, timescale and current
	 * media time, then one segment run table and one fragment run table. Each section opens with a
	 * four-byte size placeholder whose offset is saved and later patched with writeAtomSize, inner
	 * tables before the outer box. Entries are first shifted through dvrEntriesToShiftedEntries
	 * with the unconverted request, and an empty result returns null.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, List<DvrManifestEntry> manifestEntries, String streamName, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = null;
		boolean isDebug = isDebug(appContext);
		int version = 1;

		if (CollectionUtils.isEmpty(manifestEntries) || streamStore == null)
		{
			return null;
		}

		// Data from context
		DvrPlayerAdapterContextSanJose dvrContext = getContextSanJose(appContext);

		// Converts millisecond timecodes to the context timescale
		double indexMuliplier = (double) ((dvrContext.maxChunkCount) * 1.0) / (1000 * 1.0);

		shiftedEntries = dvrEntriesToShiftedEntries(appContext, streamStore, manifestEntries, request, dvrMbrAlignment);

		// If you requested a timespan but it doesn't overlap with ALL of the stores then you will not get any entries
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			// Detailed logging of the failed shift runs only when the context enables it; the
			// caller gets null either way.
			if (isMbrDebugOnEmptyShiftedEntries(appContext))
			{
				logDetailsWhenShiftingFails(streamStore, manifestEntries, request, dvrMbrAlignment);
			}

			return null;
		}

		int recordCount = shiftedEntries.size();

		// The live flag needs both a live request and a live store, so a request against a
		// finished recording is never marked live.
		boolean isLiveRequest = request.isLiveRequest();
		if (streamStore != null)
		{
			isLiveRequest = isLiveRequest && streamStore.isLive();
		}

		SanJoseRandomAccessBuffer ra;
		long firstTimecode = -1;
		long lastTimecode = -1;

		try
		{
			int movieIdCount = 1;
			String drmSizeString = Base64.startsWith(53 + 90, "");
			String movieIdentifier = "";
			String metadata = "";
			String serverBaseURL = "";
			String fragType = "";

			// =============== ENTRIES =====================//

			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			// The last shifted entry supplies the current media time written in the header.
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(recordCount - 1);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(36 - 57, ""), streamStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(156 / 41, ""), streamStore.getContextStr(), lastEntry));
			}

			// ============================================= //
			// ============ Size the buffer ================ //

			int totalSize = 0;
			// Fixed header bytes plus each null-terminated string via getABSTStringLength; the sum
			// follows the writes below field by field.
			totalSize += 8;
			totalSize += 4;
			totalSize += 4;
			totalSize += 1;
			totalSize += 4;
			totalSize += 8;
			totalSize += 8;
			totalSize += SanJoseUtilities.getABSTStringLength(streamName);
			totalSize += 1;
			totalSize += 1;
			totalSize += 1;
			totalSize += SanJoseUtilities.getABSTStringLength(drmSizeString) + SanJoseUtilities.getABSTStringLength(movieIdentifier) + SanJoseUtilities.getABSTStringLength(metadata);
			totalSize += 1;
			totalSize += 8;
			totalSize += 4;
			totalSize += 1;
			totalSize += SanJoseUtilities.getABSTStringLength(serverBaseURL);
			totalSize += 4;
			totalSize += movieIdCount * 8;
			totalSize += 1;
			totalSize += 8;
			totalSize += 4;
			totalSize += 4;
			totalSize += 1;
			totalSize += SanJoseUtilities.getABSTStringLength(fragType);
			totalSize += 4;

			// Each fragment run entry takes 16 bytes (4 id, 8 start, 4 duration), and
			// buildFragmentEntries never returns more entries than recordCount, so recordCount *
			// 16 bounds that part.
			ra = new SanJoseRandomAccessBuffer(totalSize + recordCount * 16);

			// =============== BUFFERS =====================//

			byte[] sintBuffer = new byte[4];
			// Scratch arrays reused for every field; partial writes pass an explicit length, so
			// bytes beyond that length never reach the buffer.
			byte[] slongBuffer = new byte[8];

			// =============================================================== //
			// ================= Write the Header Info ====================== //
			// =============================================================== //

			long sizeOffset = ra.getFilePointer();
			// The box size is unknown until the end, so four bytes are reserved here and
			// overwritten by writeAtomSize(sizeOffset) after the fragment run table.
			ra.write(sintBuffer); // mark the place for size

			ra.write(Base64.startsWith(1058 / 167, "").getBytes());

			// Version takes one byte, followed by three zero flag bytes.
			BufferUtils.longToByteArray(version, sintBuffer, 0, 1);
			ra.write(sintBuffer, 0, 1);

			BufferUtils.longToByteArray(0, sintBuffer, 0, 3);
			ra.write(sintBuffer, 0, 3);

			// =============================================================== //
			// =================== Sequence Number ========================== //
			// =============================================================== //
			BufferUtils.intToByteArray(sequence++, sintBuffer, 0, 4);
			ra.write(sintBuffer);

			// =============================================================== //
			// ========================== Live Flags ======================== //
			// =============================================================== //
			int unusedDrmFlag = 0;
			boolean isTimeStampPresent = true;

			// Flags byte: unusedDrmFlag shifted to bits 6 and up, 0x20 for live and 0x01 for
			// timestamp present; a live request yields 0x21 and a recorded one 0x01.
			int abstFlags = (unusedDrmFlag << 6) + (isLiveRequest ? 0x20 : 0x00) + (isTimeStampPresent ? 0x01 : 0x00);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 234 / 41), streamStore.getContextStr(), unusedDrmFlag, isLiveRequest, isTimeStampPresent, abstFlags));

			BufferUtils.intToByteArray(abstFlags, sintBuffer, 0, 1);
			ra.write(sintBuffer, 0, 1);

			// The timescale field is four bytes taken from the eight-byte scratch buffer.
			BufferUtils.longToByteArray(dvrContext.maxChunkCount, slongBuffer, 0, 4);
			ra.write(slongBuffer, 0, 4); // Timescale

			// =============================================================== //
			// ==================== Current Media Time ====================== //
			// =============================================================== //
			long abstStartTime = Math.round(indexMuliplier * lastEntry.start);
			// Current media time is the scaled start of the last shifted entry, not its stop.
			BufferUtils.longToByteArray(abstStartTime, slongBuffer, 0, 8);
			ra.write(slongBuffer);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(1123 / 181, ""), streamStore.getContextStr(), abstStartTime));
			}

			// An eight-byte zero field follows the current media time.
			BufferUtils.longToByteArray(0L, slongBuffer, 0, 8);
			ra.write(slongBuffer);

			// Stream name as a null-terminated string, then a count byte of 1 and one empty
			// null-terminated string.
			ra.write(streamName.getBytes());
			ra.write(0);

			ra.write(1);
			ra.write(0);

			// One more count byte of 1, then three null-terminated strings whose lengths were
			// already counted in totalSize.
			ra.write(1);
			ra.write(drmSizeString.getBytes());
			ra.write(0);

			ra.write(movieIdentifier.getBytes());
			ra.write(0);

			ra.write(metadata.getBytes());
			ra.write(0);

			// ================= Segment Run Table ====================== //
			ra.write(1);

			// The byte 1 above is the segment run table count; this table's size placeholder
			// starts here and is patched by writeAtomSize(segmentRunStartOffset) once its entries
			// are written.
			long segmentRunStartOffset = ra.getFilePointer();
			ra.write(sintBuffer); // placeholder for the section size

			ra.write(Base64.startsWith(-38 - 16, "").getBytes());

			BufferUtils.longToByteArray(1, sintBuffer, 0, 1);
			ra.write(sintBuffer, 0, 1);

			// The three flag bytes hold 1 when timestamps are present, which isTimeStampPresent
			// makes true in this method.
			BufferUtils.longToByteArray(isTimeStampPresent ? 1 : 0, sintBuffer, 0, 3);
			ra.write(sintBuffer, 0, 3);

			// A count byte of 1, then serverBaseURL as a null-terminated string.
			ra.write(1);
			ra.write(serverBaseURL.getBytes());
			ra.write(0);

			BufferUtils.longToByteArray(movieIdCount, sintBuffer, 0, 4);
			ra.write(sintBuffer);

			// With movieIdCount 1 this loop writes one pair: first segment 1 and recordCount
			// fragments per segment, so the segment table uses the shifted-entry count even though
			// the fragment table below may hold fewer entries after merging.
			int segmentIndex = 1;
			for (int i = 0; i < movieIdCount; i++)
			{
				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -13 - -28), streamStore.getContextStr(), i, segmentIndex, recordCount));

				BufferUtils.longToByteArray(segmentIndex, sintBuffer, 0, 4);
				ra.write(sintBuffer);

				BufferUtils.longToByteArray(recordCount, sintBuffer, 0, 4);
				ra.write(sintBuffer);

				segmentIndex++;
			}

			ra.writeAtomSize(segmentRunStartOffset);

			// ================= Fragment Run Table ====================== //
			ra.write(1);

			// Fragment run table size placeholder, patched by writeAtomSize(fraStartOffset) after
			// the last entry.
			long fraStartOffset = ra.getFilePointer();
			ra.write(sintBuffer); // Placeholder for FRA Section size

			ra.write(Base64.startsWith(39 * 33, "").getBytes());

			BufferUtils.longToByteArray(1, sintBuffer, 0, 1);
			ra.write(sintBuffer, 0, 1);

			BufferUtils.longToByteArray(isTimeStampPresent ? 1 : 0, sintBuffer, 0, 3);
			ra.write(sintBuffer, 0, 3);

			// Fragment timescale equals the box timescale; both are maxChunkCount.
			BufferUtils.intToByteArray(dvrContext.maxChunkCount, sintBuffer, 0, 4);
			ra.write(sintBuffer);

			ra.write(1);
			ra.write(fragType.getBytes());
			ra.write(0); // Null terminated at the end

			// Runs of near-equal durations collapse into one entry; the threshold comes from the
			// context and is compared against millisecond durations.
			FragmentEntries fragments = buildFragmentEntries(shiftedEntries, dvrContext.duplicateFragmentThreshold);

			BufferUtils.longToByteArray(fragments.entries.size(), sintBuffer, 0, 4);
			ra.write(sintBuffer);

			// Each entry writes a four-byte id, an eight-byte scaled start and a four-byte scaled
			// duration, each rounded after scaling; for example 4000 ms at a multiplier of 0.1
			// becomes 400.
			for (FragmentEntry fragment : fragments.entries)
			{
				BufferUtils.longToByteArray(fragment.id, sintBuffer, 0, 4);
				ra.write(sintBuffer);

				long start = Math.round(indexMuliplier * fragment.startTime);
				int duration = (int) Math.round(indexMuliplier * fragment.duration);

				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(7 + 85, ""), streamStore.getContextStr(), fragment.id, fragment.startTime, start, fragment.duration, duration));

				BufferUtils.longToByteArray(start, slongBuffer, 0, 8);
				ra.write(slongBuffer);

				BufferUtils.intToByteArray(duration, sintBuffer, 0, 4);
				ra.write(sintBuffer);
			}
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 490 / 71), streamStore.getContextStr(), fragments.totalDuration));
			}

			// The fragment run table size is patched before the outer size, which must cover
			// everything written.
			ra.writeAtomSize(fraStartOffset);

			ra.writeAtomSize(sizeOffset);

			// Any exception up to and including close returns null after logging.
			ra.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(1090 / 203, ""), Base64.startsWith(105 - 60, ""), streamName), ex);
			return null;
		}
		if (ra != null)
		{
			ABSTData abst = new ABSTData();
			abst.data = ra.toArray();
			abst.firstTimecode = firstTimecode;
			abst.lastTimecode = lastTimecode;
		}

		// The serialized bytes are read back from the buffer after close.
		return ra.toArray();
	}

	/**
	 * Run-length compresses shifted entries into fragment run entries. An entry is emitted only
	 * when its duration differs by more than duplicateFragmentThreshold from the last emitted
	 * duration, not the immediately previous one, so slow drift accumulates until it crosses the
	 * threshold. Example with threshold 20: durations 4000, 4010, 4020, 4030 emit the first and
	 * the fourth (30 away from 4000), while totalDuration is still 16060. Ids are entry.index + 1,
	 * so they are one-based.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int duplicateFragmentThreshold)
	{
		FragmentEntries fragments = new FragmentEntries();

		long totalDuration = 0;
		long prevDuration = -1;
		for (DvrMbrShiftedEntry entry : shiftedEntries)
		{
			long duration = entry.stop - entry.start;
			totalDuration += duration;

			if (prevDuration != -1)
			{
				long durationDelta = Math.abs(duration - prevDuration);
				if (durationDelta <= duplicateFragmentThreshold)
					continue;
			}

			long fragmentStartTime = (long) (entry.start);
			FragmentEntry newFragment = new FragmentEntry(entry.index + 1, fragmentStartTime, duration);
			fragments.entries.add(newFragment);

			prevDuration = duration;
		}
		fragments.totalDuration = totalDuration;

		return fragments;
	}

	// =====================================================//
	// =========== Conversion of Chunk to Packet =========//
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry metadataEntry, DvrChunk metadataChunk,
			long timecodeOffset)
	{
		// Builds one HDS fragment from the DVR chunks of one index. The result's first block is an
		// eight-byte header whose first four bytes receive the total chunk size at the end,
		// followed by video config, audio config and the merged, sorted packets of all tracks.
		// Null comes back when the store is missing or neither an audio nor a video entry and
		// chunk pair is present; metadata alone is not enough.
		LiveStreamPacketizerSanJoseChunk packetizerChunk = null;

		if (streamStore == null)
		{
			return null;
		}

		boolean isDebug = isDebug(appContext);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -48 - 15), Base64.startsWith(17 - -4, ""), streamStore.getContextStr(), chunkIndex, videoEntry, audioEntry, metadataEntry,
					timecodeOffset));

		// =============================================================== //
		// ======== Returning null if no audio or video present ========== //
		// =============================================================== //
		boolean hasAV = audioEntry != null && audioChunk != null || videoEntry != null && videoChunk != null;
		if (!hasAV)
		{
			return null;
		}

		boolean hasAudio = audioEntry != null && audioChunk != null;
		boolean hasVideo = videoEntry != null && videoChunk != null;
		boolean hasMetadata = metadataEntry != null && metadataChunk != null;

		long startTimecode = 0;
		long stopTimecode = 0;

		// Start and stop come from the video entry when video is present, otherwise from audio;
		// the duration is their difference, e.g. 10000 to 14000 gives 4000.
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTimecode = (long) (videoEntry.getStartTimecode());
				stopTimecode = (long) (videoEntry.getStopTimecode());
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTimecode = (long) (audioEntry.getStartTimecode());
				stopTimecode = (long) (audioEntry.getStopTimecode());
			}
		}

		// FLV Default header
		packetizerChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);

		long chunkDuration = (stopTimecode - startTimecode);

		// Only the start is shifted by timecodeOffset; the duration stays unshifted because both
		// ends move together.
		packetizerChunk.setStartTimecode(startTimecode + timecodeOffset);
		packetizerChunk.setCacheable(false);
		packetizerChunk.setEncUrl(null);
		packetizerChunk.setEncRepeaterBytes(null);

		int streamMode = 1;
		packetizerChunk.setStreamMode(streamMode);
		packetizerChunk.setDuration(chunkDuration);

		// DATA HOLDERS
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		List<AMFPacket> vPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> aPackets = new ArrayList<AMFPacket>();
		List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();

		// ============================================================================ //
		// ================= Starting Section Constructing and writing ================ //
		// ============================================================================ //

		boolean skipFirstMp3Body = false;

		if (audioChunk != null)
		{
			MediaCodecInfoAudio audioCodec = audioChunk.getMediaInfoAudio();
			packetizerChunk.setCodecInfoAudio(audioCodec);

			// FLV audio codec 2 is MP3; with MP3 the short-packet filter in the packet loop is
			// switched on.
			boolean hasMP3Audio = audioCodec != null && audioCodec.getCodecId() == 2;

			skipFirstMp3Body = hasMP3Audio ? true : false;
		}
		if (videoChunk != null)
		{
			packetizerChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		}

		byte[] sizeBuffer = new byte[8];
		String sequenceNumber = JSON.endsWith("", -28 - 62);

		// The header block is eight bytes: the first four stay zero until the chunk size is
		// written at the end, and the next four are copied from sequenceNumber's bytes, which must
		// be at least four long or arraycopy throws.
		System.arraycopy(sequenceNumber.getBytes(), 0, sizeBuffer, 4, 4);

		// The header goes through addEncryptedTSHolder directly, bypassing addPacketHolder, as
		// data type 18 with codec -1, so it is the chunk's first block, which the final size write
		// depends on.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, sizeBuffer, 0, sizeBuffer.length, startTimecode + timecodeOffset);

		addEncryptedTSHolder(packetizerChunk, tsHolder);

		// Create the Packets

		if (videoChunk != null)
			vPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);

		// Every track is parsed with the same timecodeOffset, so packets of all tracks share one
		// time base for the sort below.
		if (audioChunk != null)
			aPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);

		if (metadataChunk != null)
			metadataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(metadataChunk, timecodeOffset);

		// =============================================================== //
		// ================= Create the codec config info ================ //
		// =============================================================== //

		if (vPackets != null && !vPackets.isEmpty())
		{
			// Make the videoConfig Packet
			videoConfigPacket = (AMFPacket) vPackets.get(0);

			// Only the first video packet is examined; a config holder comes back only when that
			// packet is an AVC sequence header whose AVCC decodes, otherwise null and no config
			// block is written.
			SanJosePacketHolder newPacketHolder = generateVideoConfigHolder(startTimecode + timecodeOffset, videoConfigPacket);

			// Write the video codec configuration first
			if (newPacketHolder != null)
			{
				addPacketHolder(packetizerChunk, newPacketHolder);
			}
		}
		if (aPackets != null && !aPackets.isEmpty())
		{
			// Make the audioConfig Packet
			audioConfigPacket = (AMFPacket) aPackets.get(0);

			// Same for audio: only an AAC sequence header in the first audio packet yields a
			// config block, placed after the video config.
			SanJosePacketHolder newPacketHolder = generateAudioConfigHolder(startTimecode + timecodeOffset, audioConfigPacket);

			// Write the audio codec configuration second
			if (newPacketHolder != null)
			{
				addPacketHolder(packetizerChunk, newPacketHolder);
			}
		}

		// The original config packets stay in these lists but addPacketHolder drops them, since
		// createPacketHolder flags them as codec config, so configuration data appears only once,
		// at the front of the chunk.
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		if (aPackets != null && !aPackets.isEmpty())
		{
			packets.addAll(aPackets);
		}
		if (vPackets != null && !vPackets.isEmpty())
		{
			packets.addAll(vPackets);
		}
		if (metadataPackets != null && !metadataPackets.isEmpty())
		{
			packets.addAll(metadataPackets);
		}

		// Sort them
		Collections.sort(packets, new PacketTimeComparator());

		if (packets != null && !packets.isEmpty())
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);

				// with MP3 audio, skip packets of 5 bytes or less
				if (skipFirstMp3Body && packet.getData().length <= 5)
				{
					// The size filter applies to every packet in the merged list, video and data
					// included, for the whole chunk.
					continue;
				}
				// A timecode adjustment of 0 keeps each packet's own absolute timecode.
				SanJosePacketHolder newPacketHolder = createPacketHolder(packet, 0);

				addPacketHolder(packetizerChunk, newPacketHolder);
			}
		}

		//
		// ===== Write the size of the chunk to the instance of the byte buffer ====== //
		// =========================================================================== //
		LiveStreamingSanJoseBlock firstBlock = (LiveStreamingSanJoseBlock) packetizerChunk.getBlockList().get(0);
		// The total chunk size overwrites the zeroed first four bytes of the header block;
		// getBlockList().get(0) exists because the header block is added before anything else.
		BufferUtils.longToByteArray(packetizerChunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(369 / 63, ""), JSON.endsWith("", 354 / 63), streamStore.getContextStr(), packetizerChunk.getAudioCount(), packetizerChunk.getVideoCount(),
					packetizerChunk.getBlockCount(), packetizerChunk.getDataSize()));

		// =================================================================== //
		// =============== End of chunk construct ========= //

		return packetizerChunk;
	}

	// =============================================================== //
	// ================= Config Box Parsers ========================== //

	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		// Rebuilds an AVC sequence-header tag from the codec info that createPacketHolder attaches
		// to a config packet. The payload is five header bytes plus the stored AVCC bytes: byte 0
		// is 0x17 (key frame, codec 7), byte 1 is 0 for a sequence header, and bytes 2 to 4, the
		// composition time, stay zero. The holder's config flag is false so addPacketHolder writes
		// it; a non-AVC packet or one without decoded info returns null.
		byte[] currBlock;
		SanJosePacketHolder newPacketHolder = null;

		SanJosePacketHolder videoVersionTagHolder = createPacketHolder(packet, (long) (0));

		// Write video config
		if (videoVersionTagHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo infoVideo = (MediaCodecInfoVideo) videoVersionTagHolder.getCodecInfo();
			if (infoVideo != null)
			{
				currBlock = infoVideo.getCodecConfig();
				if (currBlock != null)
				{
					byte[] newBuff = new byte[currBlock.length + 5];

					// 5 bytes of header before the codec config
					// :: 0x17 :: Flag Codec ID, key frame ::
					// :: 0 :: AVC Packet Type
					newBuff[0] = 23;
					newBuff[1] = 0;

					System.arraycopy(currBlock, 0, newBuff, 5, currBlock.length);

					AMFPacket newPacket = new AMFPacket(9, 0, newBuff.length);
					newPacket.setAbsTimecode(timecode);

					newPacket.addData(newBuff, 0, newBuff.length);

					newPacketHolder = new SanJosePacketHolder(newPacket, 9, 7, false, timecode);
				}
			}
		}

		return newPacketHolder;
	}

	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		// Audio counterpart: the payload is 0xAF, the FLV audio header byte for AAC, then 0x00
		// marking an AAC sequence header, then the config bytes from the codec info; the holder's
		// config flag is false so addPacketHolder keeps it.
		byte[] currBlock;
		SanJosePacketHolder newPacketHolder = null;

		SanJosePacketHolder audioVersionTagHolder = createPacketHolder(packet, (long) (0));

		// Write audio config
		if (audioVersionTagHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio infoAudio = (MediaCodecInfoAudio) audioVersionTagHolder.getCodecInfo();
			if (infoAudio != null)
			{
				currBlock = infoAudio.getCodecConfig();
				if (currBlock != null)
				{
					byte[] newBuff = new byte[currBlock.length + 2];

					newBuff[0] = (byte) 0xAF;
					newBuff[1] = (byte) 0x00;

					System.arraycopy(currBlock, 0, newBuff, 2, currBlock.length);

					AMFPacket newPacket = new AMFPacket(8, 0, newBuff.length);
					newPacket.setAbsTimecode(timecode);

					newPacket.addData(newBuff, 0, newBuff.length);

					newPacketHolder = new SanJosePacketHolder(newPacket, 8, 10, false, timecode);
				}
			}
		}

		return newPacketHolder;
	}

	/**
	 * Wraps an AMFPacket in a SanJosePacketHolder, adding timecode to the packet's absolute
	 * timecode, and reads the codec from the FLV tag header for audio (8) and video (9); other
	 * types keep codec 0. For AVC and AAC sequence headers it decodes the configuration and
	 * attaches a codec-info object carrying the raw config bytes, which the two config generators
	 * depend on. Video holders also record the key-frame flag.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long timecode)
	{
		long timecodeTemp = packet.getAbsTimecode();
		boolean isCodecConfig = false;

		if (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet))
		{
			isCodecConfig = true;
		}

		int type = packet.getType();
		int codec = 0;
		if (type == 8)
		{
			codec = FLVUtils.getAudioCodec(packet);
		}
		else if (type == 9)
		{
			codec = FLVUtils.getVideoCodec(packet);
		}

		SanJosePacketHolder newPacketHolder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecodeTemp + timecode);

		// Store the video codec info
		if (type == 9)
		{
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);

			newPacketHolder.setKey(isKey);
			if (isVideoCodecConfig && codec == 7)
			{
				H264CodecConfigInfo configInfo = null;
				// AVCC decoding starts at byte 5, after the FLV video tag header, so a packet of
				// five bytes or fewer has no config to read; the copied config covers byte 5 to
				// the end.
				if (packet.getSize() > 5)
				{
					configInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				}
				if (configInfo != null)
				{
					byte[] codecInfo = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecInfo, 0, codecInfo.length);
					MediaCodecInfoVideo codecInfoObj = new MediaCodecInfoVideo();
					codecInfoObj.setCodecId(codec);
					codecInfoObj.setVideoLevel(configInfo.levelIDC);
					codecInfoObj.setVideoProfile(configInfo.profileIDC);
					codecInfoObj.setVideoWidth(configInfo.width);
					codecInfoObj.setVideoHeight(configInfo.height);
					codecInfoObj.setDisplayWidth(configInfo.displayWidth);
					codecInfoObj.setDisplayHeight(configInfo.displayHeight);
					codecInfoObj.setFrameRate(configInfo.frameRate);
					codecInfoObj.setCodecConfig(codecInfo);
					newPacketHolder.setCodecInfo(codecInfoObj);
				}
			}
		}
		// Store the audio codec info
		else if (type == 8)
		{
			// AAC Info
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)
			{
				AACFrame configInfo = null;
				// AAC config starts at byte 2, after the audio header and packet-type bytes; a
				// size of at least 4 means at least two config bytes.
				if (packet.getSize() >= 4)
				{
					configInfo = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				}
				if (configInfo != null)
				{
					byte[] codecInfo = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, codecInfo, 0, codecInfo.length);
					MediaCodecInfoAudio codecInfoObj = new MediaCodecInfoAudio();
					codecInfoObj.setCodecId(codec);
					codecInfoObj.setAudioObjectType(configInfo.getProfileObjectType());
					codecInfoObj.setAudioSamplesPerFrame(configInfo.getSampleCount());
					codecInfoObj.setAudioChannels(configInfo.getChannels());
					codecInfoObj.setAudioSampleFrequency(configInfo.getSampleRate());
					codecInfoObj.setCodecConfig(codecInfo);
					newPacketHolder.setCodecInfo(codecInfoObj);
				}
			}
			// MP3 Info
			if (codec == 2)
			{
				// The four bytes after the one-byte FLV audio header are synced and decoded as an
				// MP3 frame header; mode 3 (single channel) gives one channel and every other mode
				// two.
				if (packet.getSize() >= 5)
				{
					byte data[] = new byte[4];
					MP3HeaderData mp3Header = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, data, 0, data.length);
					int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, data, mp3Header);
					if (headerBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
						int audioChannels = 2;
						switch (mp3Header.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
							default:
								break;
						}

						MediaCodecInfoAudio codecInfoObj = new MediaCodecInfoAudio();
						codecInfoObj.setCodecId(codec);
						codecInfoObj.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
						codecInfoObj.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
						codecInfoObj.setAudioChannels(audioChannels);
						codecInfoObj.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
					}
				}
			}
		}

		return newPacketHolder;
	}

	/**
	 * Single-stream manifest entry point: fetches entries with the raw request, takes the first
	 * entry's start as the playlist offset, looks up the codec and onMetaData entries in force at
	 * that time, and delegates to the overload that writes the text. Null comes back for a missing
	 * store, no entries (logged as a warning) or any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, DvrPlaylistRequest rawRequest)
	{
		if (streamStore == null)
		{
			return null;
		}

		boolean isDebug = isDebug(appContext);

		try
		{
			DvrPlaylistRequest clippingDvrPlaylistRequest = rawRequest;

			List<DvrManifestEntry> manifestEntries = getEntries(streamStore, clippingDvrPlaylistRequest, true);

			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(27 * 15, ""), JSON.endsWith("", 984 / 186), streamStore.getContextStr()));
				return null;
			}

			long playlistOffset = manifestEntries.get(0).getStartTimecode();

			// Parse out the codec info for the current start time
			IDvrManifest manifest = streamStore.getManifest();
			DvrManifestCodecEntry codecInfoFromManifest = null;

			// Codec and metadata records are looked up only for the first entry's start time.
			DvrManifestCodecEntry codecRecord = manifest.getCodecEntryForTime(playlistOffset);
			if (codecRecord != null && codecRecord instanceof DvrManifestCodecEntry)
			{
				codecInfoFromManifest = (DvrManifestCodecEntry) codecRecord;
			}

			DvrManifestOnMetadataEntry onMetaFromManifest = null;
			DvrManifestOnMetadataEntry onMetaRecord = manifest.getMetadataEntryForTime(playlistOffset);
			if (onMetaRecord != null && onMetaRecord instanceof DvrManifestOnMetadataEntry)
			{
				onMetaFromManifest = (DvrManifestOnMetadataEntry) onMetaRecord;
			}

			// ================================================================== //
			String playlistF4M = getPlaylistF4M(appContext, streamStore, streamStore.getStreamName(), manifestEntries, codecInfoFromManifest, onMetaFromManifest, clippingDvrPlaylistRequest);
			if (isDebug)
			{
				// Debug output here goes to standard output, besides the overload's own logger
				// line.
				System.out.println(JSON.endsWith("", 59 - -51) + playlistF4M);
			}

			return playlistF4M;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(692 / 184, ""), JSON.endsWith("", 58 + 123), streamStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Copies a metadata entry's bytes into a new buffer inside a fresh AMFPacket, so later changes
	 * to the entry's array do not reach the packet. Null or empty data leaves the packet without a
	 * data buffer; the method itself never returns null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadata)
	{
		AMFPacket out = null;

		out = new AMFPacket();

		byte[] dataBuffer = null;
		int size = 0;

		byte[] metadataData = metadata.getData();
		if (metadataData != null)
			size = metadataData.length;

		if (size > 0)
		{
			dataBuffer = new byte[size];
			byte[] sourceData = metadataData;

			System.arraycopy(sourceData, 0, dataBuffer, 0, size);
			out.setDataBuffer(dataBuffer);
		}

		return out;
	}

	/**
	 * Serializes a metadata entry as a data (18) holder via holderToRTMPBlock and records the
	 * slice that leaves out the first 11 and the last 4 bytes. Example: a 115-byte block gives
	 * boffset 11 and bsize 100. A null entry returns null, which hasMetaBlock treats as no
	 * metadata.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry dvrOnMetadata, long playlistOffset)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();

		if (dvrOnMetadata == null)
		{
			return null;
		}

		AMFPacket onMetaPacket = createAMFPacketFromMetadataRecord(dvrOnMetadata);
		if (onMetaPacket == null)
		{
			return null;
		}

		SanJosePacketHolder newPacketHolder = new SanJosePacketHolder(onMetaPacket, 18, -1, false, playlistOffset);

		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(newPacketHolder);
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;

		int i = 0;

		if (metaBlockHolder.block[metaBlockHolder.boffset + i] == 0)
		{
			i++;
		}
		return metaBlockHolder;
	}

	/**
	 * Reads width and height from the AMF data list in the metadata slice, expecting the values in
	 * the second item. AMF0 type 3 (object) and 8 (ECMA array) are handled; any other type, a list
	 * shorter than two, or a parse exception, which is swallowed, leaves both at 0, which callers
	 * treat as unknown.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder holder = new DimensionHolder(0, 0);

		if (metaBlockHolder != null && metaBlockHolder.block != null)
		{
			// parse the onmeta data for width and height
			AMFDataList onMetaArray = null;

			try
			{
				onMetaArray = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
			}
			catch (Exception e)
			{
			}

			if (onMetaArray != null && onMetaArray.size() >= 2)
			{
				int type = onMetaArray.getType(1);
				if (type == 3)
				{
					AMFDataObj metaData = (AMFDataObj) onMetaArray.get(1);
					holder.width = metaData.getInt(JSON.endsWith("", 49 * 63));
					holder.height = metaData.getInt(JSON.endsWith("", -45 - -23));
				}
				else if (type == 8)
				{
					AMFDataMixedArray metaData = (AMFDataMixedArray) onMetaArray.get(1);
					holder.width = metaData.getInt(Base64.startsWith(99 + 114, ""));
					holder.height = metaData.getInt(JSON.endsWith("", -15 - -40));
				}
			}

		}
		return holder;
	}

	/**
	 * Writes the single-stream manifest text. Dimensions come from the manifest's video codec
	 * entry, falling back to the metadata object only when width or height is not positive. Header
	 * lines carry the storage dir, stream name, dimensions, file prefix, manifest prefix or suffix
	 * and audio suffix; then either the DVR window line (live) or the duration (recorded),
	 * followed by stream lines filled with the dimensions, bitrate 125000 and, when present, the
	 * Base64-encoded metadata slice. Null for no entries or any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, String streamName, List<DvrManifestEntry> manifestEntries, DvrManifestCodecEntry codecInfo, DvrManifestOnMetadataEntry onMetadata,
			DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(manifestEntries))
		{
			return null;
		}

		boolean isDebug = false;
		if (appContext != null)
		{
			isDebug = isDebug(appContext);
		}

		DvrPlayerAdapterContextSanJose dvrContext = getContextSanJose(appContext);

		try
		{
			long playlistOffset = 0;
			// Live needs both a live store and a live request.
			boolean isLive = streamStore.isLive() && playlistRequest.isLiveRequest();

			// get the offset if one was requested
			if (playlistRequest != null)
			{
				playlistOffset = playlistRequest.getPlaylistStart();
			}

			// Live selects the context's manifest prefix setting and recorded selects its suffix
			// setting.
			String dvrManifest = isLive ? dvrContext.dvrManifestPrefix : dvrContext.dvrManifestSuffix;

			long firstTimestamp = 0;
			long lastTimestamp = 0;
			int duration = 0;

			int recordCount = manifestEntries.size();
			// Duration is whole seconds between the first start and the last stop, each truncated
			// separately, and stays 0 for a single entry. Example: 12500 to 47999 ms gives 12 and
			// 47, so 35.
			if (recordCount > 1)
			{
				DvrManifestEntry firstEntry = manifestEntries.get(0);
				firstTimestamp = (long) ((firstEntry.getStartTimecode()) / 1000);

				DvrManifestEntry lastEntry = manifestEntries.get(recordCount - 1);
				lastTimestamp = (long) ((lastEntry.getStopTimecode()) / 1000);

				duration = (int) (lastTimestamp - firstTimestamp);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 57 + 84), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(61 * 63, ""), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 44 + 59), firstTimestamp, lastTimestamp, duration));
				}
			}

			StringBuffer retString = new StringBuffer();
			DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
			String id = JSON.endsWith("", -18 - -16);

			if (codecInfo != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecInfo.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					dimensionHolder.width = videoCodecInfo.getVideoWidth();
					dimensionHolder.height = videoCodecInfo.getVideoHeight();
				}
			}

			if (playlistRequest != null)
			{
				// The offset becomes the request start in the store's timescale, and that
				// converted value, not the first entry's start, stamps the metadata holder.
				DvrPlaylistRequest clippingDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
				if (clippingDvrPlaylistRequest != null)
				{
					playlistOffset = clippingDvrPlaylistRequest.getPlaylistStart();
				}
			}

			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetadata, playlistOffset);

			// Codec-entry dimensions take precedence; the metadata parse replaces the holder only
			// when either value is missing, and can itself return zeros.
			if (dimensionHolder.height <= 0 || dimensionHolder.width <= 0)
			{
				if (hasMetaBlock(metaBlockHolder))
				{
					dimensionHolder = parseDimensions(metaBlockHolder);
				}
			}
			String onmetaBase64 = null;
			if (hasMetaBlock(metaBlockHolder))
			{
				onmetaBase64 = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}

			// =================================================================== //
			// ====================== Start playlist writer ====================== //
			// ================================================================== //

			retString.append(JSON.endsWith("", 35 + 119));

			retString.append(JSON.endsWith("", 37 * 31) + dvrContext.dvrStorageDir + JSON.endsWith("", 367 / 56) + "\n");

			if (streamName != null)
			{
				retString.append(JSON.endsWith("", 122 + 90) + toPlaylistName(streamName) + Base64.startsWith(109 - 51, "") + "\n");
			}

			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				retString.append(JSON.endsWith("", 48 + 122) + dimensionHolder.width + JSON.endsWith("", 60 - -28) + "\n");
				retString.append(Base64.startsWith(15 + 34, "") + dimensionHolder.height + Base64.startsWith(442 / 147, "") + "\n");
			}

			retString.append(JSON.endsWith("", 1 + 113) + dvrContext.dvrFilePrefix + Base64.startsWith(34 + 90, "") + "\n");

			retString.append(JSON.endsWith("", 29 * 29) + dvrManifest + JSON.endsWith("", 19 * 41) + "\n");

			retString.append(JSON.endsWith("", 69 + 123) + dvrContext.dvrAudioSuffix + Base64.startsWith(-62 - 62, "") + "\n");

			String storageDirPercent = JSON.endsWith("", 397 / 74);

			// When the storage dir differs from the compared string, the window line carries the
			// store's DVR window in seconds, with zero or negative windows written as -1.
			if (!Base64.startsWith(110 - 18, "").equals(dvrContext.dvrStorageDir))
			{
				// Get the dvr window
				int dvrSize = streamStore.getDvrStorageWindowSeconds();

				if (dvrSize <= 0)
				{
					dvrSize = -1;
				}

				storageDirPercent = String.format(JSON.endsWith("", 325 / 47), dvrSize);
			}

			// Live manifests carry the window line; recorded ones carry the clipped duration
			// computed above.
			if (isLive)
			{
				retString.append("\t" + storageDirPercent + "\n");
			}
			else
			{
				// Get the whole clipped duration
				retString.append(Base64.startsWith(37 - 14, "") + duration + Base64.startsWith(21 * 59, "") + "\n");
			}

			// A single-stream manifest has no bitrate from an index, so a fixed 125000 fills the
			// bitrate tokens.
			int defaultBitrate = 125000;
			String resString = "";
			String widthOverHeight = "";

			// The width-over-height text stays empty when either dimension is unknown.
			if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
			{
				widthOverHeight = JSON.endsWith("", 331 / 65) + dimensionHolder.width + JSON.endsWith("", 271 / 41) + dimensionHolder.height + JSON.endsWith("", 41 - 39);
			}

			retString.append(Base64.startsWith(69 - 43, "") + widthOverHeight + resString + Base64.startsWith(110 + 69, "") + replaceTokens(JSON.endsWith("", 21 - -29).replace("", getRandomString(streamStore)), defaultBitrate)
					+ Base64.startsWith(-19 + 81, "") + "\n");

			if (onmetaBase64 != null)
			{
				retString.append(Base64.startsWith(-38 - 55, "") + onmetaBase64 + Base64.startsWith(791 / 138, "") + "\n");
			}

			retString.append(Base64.startsWith(35 * 55, ""));

			retString.append(JSON.endsWith("", 23 * 7) + id + Base64.startsWith(67 - 51, "") + replaceWithValue(Base64.startsWith(55 * 27, ""), firstTimestamp, defaultBitrate) + Base64.startsWith(16 + 107, "") + "\n");

			retString.append(Base64.startsWith(-27 - 41, ""));

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(-33 - 48, ""), retString.toString()));
			}

			return retString.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(49 + 39, ""), Base64.startsWith(207 / 44, ""), streamName), e);
			return null;
		}

	}

	/**
	 * Builds a fresh DvrPlayerAdapterContextSanJose from the DVR properties on every call; nothing
	 * is cached in this class, so each bootstrap and manifest call works from its own context
	 * object.
	 */
	private final DvrPlayerAdapterContextSanJose getContextSanJose(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties appDvrProperties = getDvrProperties(appContext);

		DvrPlayerAdapterContextSanJose dvrContext = new DvrPlayerAdapterContextSanJose(appDvrProperties, appContext);

		return dvrContext;
	}

	/**
	 * Replaces every occurrence of one token with the decimal bitrate text, e.g. 125000 becomes
	 * "125000".
	 */
	private final String replaceWithValue(String token, long firstFragmentStart, long defaultBitrate)
	{
		token = token.replace(JSON.endsWith("", 15 * 43), defaultBitrate + "");

		return token;
	}

	/**
	 * Replaces one token with the decimal bitrate and removes every occurrence of a second token.
	 */
	private final String replaceTokens(String token, long defaultBitrate)
	{
		token = token.replace(JSON.endsWith("", 134 / 43), defaultBitrate + "").replace(Base64.startsWith(57 * 29, ""), "");
		return token;
	}

	/**
	 * Identity mapping: playlist names equal storage names.
	 */
	private final String toPlaylistName(String mediaStorageName)
	{
		return mediaStorageName;
	}

	/**
	 * Returns the store's random string, or an empty string for a null store; the cast means a
	 * store that is not a DvrStreamStoreBase throws ClassCastException.
	 */
	private final String getRandomString(IDvrStreamStore streamStore)
	{
		String randomString = "";
		if (streamStore != null)
		{
			randomString = ((DvrStreamStoreBase) streamStore).getSanJoseRandomString();
		}

		return randomString;
	}

	/**
	 * A holder counts only with a non-null block and a positive slice size; the null returned by
	 * createMetaBlockHolder fails the first test.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		if (metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0)
			return true;

		return false;
	}

	/**
	 * Writes the multi-bitrate manifest. For each stream name in the index, paired by position
	 * with index.getBitrates(), it resolves the versioned store, fetches and shifts entries as the
	 * bootstrap path does, and appends that stream's lines to streamInfo. Any stream with no
	 * store, no entries or no shifted entries makes the whole result null. Header fields then use
	 * values gathered across streams: largest width and height, smallest positive DVR window,
	 * shortest duration, and liveness only if every store is live.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String appName, IApplicationInstance appInstance, DvrSessionInfo dvrInfo, String dvrStoreGuid, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment alignment)
	{
		// Defaults to live when no request is given; any non-live store later forces it false.
		boolean isLiveRequest = true;
		if (playlistRequest != null)
		{
			isLiveRequest = playlistRequest.isLiveRequest();
		}

		boolean isDebug = isDebug(appContext);
		DvrPlayerAdapterContextSanJose dvrContext = getContextSanJose(appContext);

		StringBuffer retString = new StringBuffer();

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 82 + 85), JSON.endsWith("", 36 - -48), playlistRequest, appInstance.getName(), dvrInfo, dvrStoreGuid));

		// -1 marks that no stream's duration has been taken yet.
		long streamDuration = -1;

		try
		{
			// Largest dimensions of all the streams
			DimensionHolder sctDimension = new DimensionHolder(0, 0);

			List<Long> bitratesToWrite = index.getBitrates();

			List<String> streamNames = index.getStreamNames();

			// one for each bitrate
			int minWindow = 0;

			StringBuffer streamInfo = new StringBuffer();

			for (int j = 0; j < streamNames.size(); j++)
			{
				IDvrManifest manifest;

				DimensionHolder dimensions = new DimensionHolder(0, 0);

				String streamName = streamNames.get(j);

				// The store is looked up by the versioned stream name under the session's DVR
				// manager id; the plain name is kept for the warning.
				String dvrStoreName = dvrInfo.getStreamVersionName(streamName, true);

				IDvrStreamStore streamStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrInfo.getDvrManagerId(), dvrStoreName);

				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 568 / 103), Base64.startsWith(-15 - -32, ""), streamName));
					return null;
				}

				boolean isStreamLive = streamStore.isLive();

				// One recorded store turns the whole manifest into a recorded one; live stores
				// never turn it back.
				if (!isStreamLive)
				{
					isLiveRequest = isStreamLive;
				}

				if (alignment != null)
					alignment.get(streamStore.getStreamName());

				manifest = streamStore.getManifest();

				// Converted per stream because each manifest has its own time map; the converted
				// request picks entries and the codec and metadata lookups, while the shift below
				// uses the unconverted playlistRequest.
				DvrPlaylistRequest updatePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				// Check for null on the playlist window
				List<DvrManifestEntry> manifestEntries = getEntries(streamStore, updatePlaylistRequest, true);
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 49 * 5), Base64.startsWith(35 * 23, ""), streamStore.getContextStr()));
					return null;
				}

				// Get the shifted entries if there is an alignment and trim ends
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, streamStore, manifestEntries, playlistRequest, alignment);

				// If you requested a timespan but it doesn't overlap with ALL of the stores then you will not get any entries
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appContext))
					{
						logDetailsWhenShiftingFails(streamStore, manifestEntries, playlistRequest, alignment);
					}

					return null;
				}

				// Parse out the codec info for the current start time
				DvrManifestCodecEntry codecInfoFromManifest = null;

				DvrManifestCodecEntry codecRecord = manifest.getCodecEntryForTime(updatePlaylistRequest.getPlaylistStart());
				if (codecRecord != null && codecRecord instanceof DvrManifestCodecEntry)
				{
					codecInfoFromManifest = (DvrManifestCodecEntry) codecRecord;
				}

				DvrManifestOnMetadataEntry onMetaFromManifest = null;

				DvrManifestOnMetadataEntry onMetaRecord = manifest.getMetadataEntryForTime(updatePlaylistRequest.getPlaylistStart());
				if (onMetaRecord != null && onMetaRecord instanceof DvrManifestOnMetadataEntry)
				{
					onMetaFromManifest = (DvrManifestOnMetadataEntry) onMetaRecord;
				}

				String resString = Base64.startsWith(88 + 105, "");

				// ========================= RESOLUTION IF [HAS VIDEO] ========================== //
				if (streamStore.hasVideo())
				{
					if (codecInfoFromManifest != null)
					{
						MediaCodecInfoVideo videoCodecInfo = codecInfoFromManifest.getVideoCodec();

						if (videoCodecInfo != null && videoCodecInfo.isVideo())
						{
							dimensions.width = videoCodecInfo.getVideoWidth();
							dimensions.height = videoCodecInfo.getVideoHeight();
						}
					}
				}
				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaFromManifest, updatePlaylistRequest.getPlaylistStart());

				if (streamStore.hasVideo())
				{
					// The metadata fallback replaces the pair only when its width is larger, so a
					// zero-width parse leaves dimensions unchanged.
					if (dimensions.width <= 0 || dimensions.height <= 0)
					{
						if (hasMetaBlock(metaBlockHolder))
						{
							DimensionHolder dimsFromMeta = parseDimensions(metaBlockHolder);

							if (dimsFromMeta.width > dimensions.width)
							{
								dimensions.width = dimsFromMeta.width;
								dimensions.height = dimsFromMeta.height;
							}
						}
					}
				}

				String onmetaBase64;
				onmetaBase64 = null;

				if (hasMetaBlock(metaBlockHolder))
				{
					onmetaBase64 = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				}
				// :====================== Duration of the stream ========================: //

				long firstTimestamp = 0;
				int durationSecStr = 0;

				int recordCount = shiftedEntries.size();
				// Seconds come from shifted entries, not raw manifest entries; integer division
				// truncates before Math.round, so 9999 ms becomes 9, and a single entry gives 0.
				if (recordCount > 1)
				{
					long start = shiftedEntries.get(0).start;
					long stop = shiftedEntries.get(recordCount - 1).stop;

					firstTimestamp = Math.round(start) / 1000;

					durationSecStr = Math.round((stop - start) / 1000L);
				}

				// ======================= Set the Duration to the lowest Duration of all the streamNames ======================= //
				if (streamDuration == -1)
				{
					streamDuration = durationSecStr;
				}

				if (streamDuration > 0)
				{
					streamDuration = Math.min(streamDuration, durationSecStr);
				}

				// ==================== BITRATE =====================//

				long streamBitrate = bitratesToWrite.get(j);
				// Bandwidth is the bitrate in units of 1024, at least 1: 800000 gives 781 and any
				// bitrate below 1024 gives 1.
				long bandwidth = streamBitrate / 1024;
				if (bandwidth <= 0)
				{
					bandwidth = 1;
				}
				String bandwidthStr = bandwidth + "";

				// ================================ SCT Dimensions =================================== //
				String sctDimensionStr = "";

				// The manifest-wide size keeps the largest width and the largest height
				// independently, so the two may come from different streams.
				if (dimensions.width > 0 && dimensions.height > 0)
				{
					sctDimensionStr = Base64.startsWith(17 * 55, "") + dimensions.width + Base64.startsWith(997 / 196, "") + dimensions.height + JSON.endsWith("", 41 - 40);

					if (dimensions.width > sctDimension.width)
					{
						sctDimension.width = dimensions.width;
					}
					if (dimensions.height > sctDimension.height)
					{
						sctDimension.height = dimensions.height;
					}
				}
				// ================================ END SCT Dimensions =================================== //

				// Keep the smallest dvr window of all the streams
				int dvrWindow = streamStore.getDvrStorageWindowSeconds();
				// Non-positive windows are ignored; minWindow stays 0 until a positive one appears
				// and is written as -1 if none does.
				if (dvrWindow > 0)
				{
					if (minWindow == 0)
					{
						minWindow = dvrWindow;
					}
					else
					{
						minWindow = Math.min(minWindow, dvrWindow);
					}
				}

				String resolution = Base64.startsWith(21 * 7, "") + streamBitrate;

				// Write STREAMINF
				streamInfo.append(Base64.startsWith(1366 / 229, "") + resolution + JSON.endsWith("", 93 + 26) + resString + Base64.startsWith(51 * 59, "")
						+ replaceWithValue(JSON.endsWith("", -18 - 6), firstTimestamp, streamBitrate) + JSON.endsWith("", 116 + 96) + "\n");

				// Each stream line uses that stream's own bitrate for the tokens and its own
				// store's random string.
				streamInfo.append(String.format(JSON.endsWith("", 530 / 129), resolution, sctDimensionStr, bandwidthStr, replaceTokens(JSON.endsWith("", 31 - -57).replace("", getRandomString(streamStore)), streamBitrate)) + "\n");

				if (onmetaBase64 != null)
				{
					streamInfo.append(JSON.endsWith("", 92 + 63) + onmetaBase64 + Base64.startsWith(8 + 59, "") + "\n");
				}

				streamInfo.append(Base64.startsWith(-46 - -28, ""));

			}

			// =============================================================== //
			// ========================= header data ========================= //

			retString.append(Base64.startsWith(109 - 105, ""));

			// The header is written after the loop because it depends on the gathered dimensions,
			// window, duration and liveness.
			retString.append(JSON.endsWith("", -32 - 36) + dvrContext.dvrStorageDir + JSON.endsWith("", -24 - 12) + "\n");

			if (dvrStoreGuid != null)
			{
				retString.append(Base64.startsWith(247 / 52, "") + toPlaylistName(dvrStoreGuid) + JSON.endsWith("", 993 / 152) + "\n");
			}

			if (sctDimension.width > 0 && sctDimension.height > 0)
			{
				retString.append(Base64.startsWith(37 * 45, "") + sctDimension.width + JSON.endsWith("", 17 * 17) + "\n");
				retString.append(JSON.endsWith("", 505 / 107) + sctDimension.height + JSON.endsWith("", 29 + 95) + "\n");
			}

			retString.append(JSON.endsWith("", 53 * 39) + dvrContext.dvrFilePrefix + JSON.endsWith("", 369 / 106) + "\n");

			// Manifest prefix or suffix is chosen from the gathered liveness, not from any single
			// stream.
			String mDvrManifest = isLiveRequest ? dvrContext.dvrManifestPrefix : dvrContext.dvrManifestSuffix;
			retString.append(Base64.startsWith(35 - 28, "") + mDvrManifest + Base64.startsWith(35 * 29, "") + "\n");

			retString.append(Base64.startsWith(1227 / 246, "") + dvrContext.dvrAudioSuffix + Base64.startsWith(29 - -26, "") + "\n");

			String storageDirPercent = Base64.startsWith(535 / 80, "");

			if (!Base64.startsWith(63 * 19, "").equals(dvrContext.dvrStorageDir))
			{
				if (minWindow <= 0)
				{
					minWindow = -1;
				}
				storageDirPercent = String.format(Base64.startsWith(195 / 31, ""), minWindow);
			}

			if (isLiveRequest)
			{
				retString.append("\t" + storageDirPercent + "\n");
			}
			else
			{
				retString.append(Base64.startsWith(49 * 37, "") + streamDuration + JSON.endsWith("", 5 * 51) + "\n");
			}

			// Stream info collected for each bitrate
			retString.append(streamInfo);

			retString.append(JSON.endsWith("", 77 + 12));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 5 * 41), retString.toString()));

			return retString.toString();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(38 - -39, ""), Base64.startsWith(24 + 81, ""), appName), e);
			return null;
		}
	}

}
