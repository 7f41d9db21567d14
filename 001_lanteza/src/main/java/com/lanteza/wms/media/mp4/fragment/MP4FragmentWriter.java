/*
 * Serializes fragmented-MP4 atoms into a byte array supplied by the caller: initialization
 * segments built from nested track atoms, and per-fragment atoms that hold timing, sample tables
 * and optional common-encryption metadata. Every writeAtom and writeStart method takes the current
 * offset and returns the offset after what it wrote, so callers pass one int through a fixed
 * sequence of calls. Each get...Size method computes, without writing, the byte count its matching
 * writer produces. The composite size methods add these up so a caller can allocate the buffer or
 * compute data offsets before writing, which means a writer and its size method must change
 * together. Nested container atoms share a stack of payload offsets kept in
 * MP4FragmentWriterContext: a writeStart call pushes, the matching writeStop pops and fills in the
 * size, so starts and stops must pair in last-in, first-out order.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members; all state that must last between calls lives in the
 * MP4FragmentWriterMedia arguments and in the offset stack of MP4FragmentWriterContext.
 */
public class MP4FragmentWriter
{
	/**
	 * Decoded from hex once, at class load. writeAtomPlayReadyTrackUUID copies all of it right
	 * after the atom header, and getPlayReadySize counts it as 16 bytes inside its fixed 28.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.endsWith("", 126 - 37));
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.startsWith(123 - 118, ""));
	/**
	 * Positions of the start time and duration inside the atom writeAtomUUIDDuration builds,
	 * counted from the end of its 8-byte header. With a 16-byte identifier, the identifier plus 4
	 * version/flags bytes give 20, and the 8-byte start time then gives 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied as is by writeAtomUUIDReadAhead after the atom header. The read-ahead size formulas
	 * count it as GUIDESIZE bytes, so the decoded value needs to be 16 bytes long for sizes and
	 * writes to agree.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.startsWith(41 - 53, ""));
	
	/**
	 * Every atom opens with a 4-byte size followed by a 4-byte type string; startAtom skips these
	 * bytes and stopAtom fills them afterwards.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes at the start of each full atom; most size formulas
	 * below spell it as a literal 4.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Width of the 128-bit system ids, key ids and UUID atom identifiers copied by the writers.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of the 24-bit tfhd flags. Each of the five low bits adds an optional field, 8 bytes for
	 * the base data offset and 4 for the others, which getTfhdSize counts and writeAtomTFHD writes
	 * in this order. The two high bits add no bytes.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET =			0x000001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX =			0x000002;
	public static final int MP4_TFHD_SAMPLE_DURATION =			0x000008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE =			0x000010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS =		0x000020;
	public static final int MP4_TFHD_DURATION_IS_EMPTY =		0x010000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 	0x020000;

	/**
	 * Bits of the trun flags. The first two each add one 4-byte field after the sample count. The
	 * last four each add a 4-byte field per sample, as counted by getTRUNSize and written by
	 * writeAtomTRUNDASH.
	 */
	public static final int MP4_TRUN_DATA_OFFSET =				0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS =				0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION =			0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE =				0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS =				0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET =		0x000800;
	
	/**
	 * Sums getSize() over every packet; an empty packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for (IMP4MediaPacket packet : media.packets)
			size += packet.getSize();

		return size;
	}

	/**
	 * Same as the two-argument form with the sample bytes included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Predicts the length of a fragment written with writeAtomTRUN and writeAtomSDTP rather than
	 * the flag-driven DASH run, adding the fixed atoms, then the optional UUID and
	 * PlayReadySampleData atoms, then the data atom.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMDAT)
	{
		int size = 0;
		int packetCount = media.packets.size();
		int totalMediaSize = 0;

		// With includeMDAT false, only the data atom's 8-byte header is counted, so the result
		// ends where the sample bytes would begin.
		if (includeMDAT)
		{
			for (IMP4MediaPacket packet : media.packets)
				totalMediaSize += packet.getSize();
		}

		// Header of the outermost fragment container.
		size += MP4FragmentWriter.ATOMHEADERSIZE;
		// 16-byte atom made of header, version/flags and a 4-byte sequence number, matching
		// writeAtomMFHD.
		size += MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4;
		
		// Header of the per-track container.
		size += MP4FragmentWriter.ATOMHEADERSIZE;

		size += MP4FragmentWriter.getTfhdSize(media);
		// GUIDESIZE stands in for the 16 bytes of run header, version/flags and sample count.
		// writeAtomTRUN always writes three 4-byte fields per packet, so 10 packets add 120 for
		// 136 in all.
		size += MP4FragmentWriter.GUIDESIZE + (12 * packetCount);
		// writeAtomSDTP emits one byte per packet after 12 bytes of header and version/flags, so
		// 10 packets give 22.
		size += MP4FragmentWriter.ATOMHEADERSIZE + 4 + packetCount;

		// The two atoms from writeAtomUUID: 44 bytes for start time and duration, and 29 plus 16
		// per read-ahead entry, so two entries give 61.
		if (media.writeUUID)
		{
			size += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.GUIDESIZE + 4 + 8 + 8;
			size += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.GUIDESIZE + 4 + 1 + (media.readAheadDurations.length << 4);
		}

		// Adds nothing when playReadySampleData is null.
		size += getPlayReadySize(media.playReadySampleData);
		
		size += MP4FragmentWriter.ATOMHEADERSIZE + totalMediaSize;
		
		return size;
	}

	/**
	 * Sizes an initialization segment for up to two tracks. Movie-level atoms come from
	 * headerMedia, which is audioMedia when present and otherwise media. Track atoms are then
	 * counted audio first, then media, which is also the order the writer has to follow for later
	 * offsets to match. addMEHD adds the 16-byte duration atom once for each listed track.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia media, MP4FragmentWriterMedia audioMedia, boolean addMEHD)
	{
		int ofs = 0;

		boolean isEncrypted = false;

		MP4FragmentWriterMedia headerMedia = audioMedia;
		if (headerMedia == null)
			headerMedia = media;

		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
		{
			mediaList.add(audioMedia);
			// A track counts as encrypted only when its cencInfo is non-null and isValid() returns
			// true; either track qualifying turns on PSSH sizing.
			isEncrypted |= audioMedia.cencInfo != null && audioMedia.cencInfo.isValid();
		}
		if (media != null)
		{
			mediaList.add(media);
			isEncrypted |= media.cencInfo != null && media.cencInfo.isValid();
		}

		ofs += MP4FragmentWriter.getFTYPSize(headerMedia);
		ofs += MP4FragmentWriter.ATOMHEADERSIZE;	// size of moov
		ofs += MP4FragmentWriter.getMVHDSize(headerMedia);

		if (isEncrypted)
		{
			// PSSH sizes are read from headerMedia's own cencInfo, one atom per DRM entry, even
			// when the encrypted track is the other one.
			for (CencDRMInfo drmInfo : headerMedia.cencInfo.getDRMs().values())
				ofs += MP4FragmentWriter.getPsshSize(headerMedia, drmInfo);
		}

		ofs += MP4FragmentWriter.getIODSSize(headerMedia);

		// Header of the container that holds the per-track defaults and optional duration atoms.
		ofs += MP4FragmentWriter.ATOMHEADERSIZE;
		for (MP4FragmentWriterMedia writeMedia : mediaList)
		{
			if (addMEHD)
				ofs += MP4FragmentWriter.getMEHDSize(writeMedia);
			ofs += MP4FragmentWriter.getTREXSize(writeMedia);
		}
		
		// Per track: track container, track header, media container, media header, handler,
		// media-info container, media-type header, data-info container with its reference atom,
		// sample-table container, sample description, and the four empty tables.
		for (MP4FragmentWriterMedia writeMedia : mediaList)
		{
			ofs += MP4FragmentWriter.ATOMHEADERSIZE;

			ofs += MP4FragmentWriter.getTKHDSize(writeMedia);

			ofs += MP4FragmentWriter.ATOMHEADERSIZE;
			
			ofs += MP4FragmentWriter.getMDHDSize(writeMedia);
			ofs += MP4FragmentWriter.getHDLRSize(writeMedia);

			ofs += MP4FragmentWriter.ATOMHEADERSIZE;
			
			ofs += MP4FragmentWriter.getVMHDSMHDSize(writeMedia);

			ofs += MP4FragmentWriter.ATOMHEADERSIZE;
			ofs += MP4FragmentWriter.getDREFSize(writeMedia);

			ofs += MP4FragmentWriter.ATOMHEADERSIZE;

			// getSTSDSize already includes the protection atoms for an encrypted track.
			ofs += MP4FragmentWriter.getSTSDSize(writeMedia);
			ofs += MP4FragmentWriter.getSTTSEmpty(writeMedia);
			ofs += MP4FragmentWriter.getSTSCEmpty(writeMedia);
			ofs += MP4FragmentWriter.getSTSZEmpty(writeMedia);
			ofs += MP4FragmentWriter.getSTCOEmpty(writeMedia);
		}
		return ofs;
	}

	/**
	 * Bytes that precede the fragment container in a segment: the type atom plus the fixed 52-byte
	 * index atom.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		int ofs = 0;
		ofs += MP4FragmentWriter.getSTYPSize(audioMedia, videoMedia);
		ofs += MP4FragmentWriter.getSIDXSize(audioMedia, videoMedia);
		return ofs;
	}
	
	/**
	 * Sizes the fragment container for DASH output, plus one further 8-byte header after the track
	 * fragments. PSSH atoms come from videoMedia when present, else audioMedia, so at least one of
	 * the two must be non-null. Track fragments are counted audio first, then video.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		int ofs = 0;

		// Container header plus the 16-byte sequence-number atom.
		ofs += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4;
		
		MP4FragmentWriterMedia cencMedia = videoMedia!=null?videoMedia:audioMedia;

		if (cencMedia.cencInfo != null && cencMedia.cencInfo.isValid())
		{
			for (CencDRMInfo drmInfo : cencMedia.cencInfo.getDRMs().values())
				ofs += MP4FragmentWriter.getPsshSize(cencMedia, drmInfo);
		}
		
		// Fixed two-pass loop, so audio is always counted before video; a null track is skipped.
		for (int t = 0; t < 2; t++)
		{
			MP4FragmentWriterMedia writeMedia = null;
			
			switch(t)
			{
			case 0:
				writeMedia = audioMedia;
				break;
			case 1:
				writeMedia = videoMedia;
				break;
			}
			
			if (writeMedia == null)
				continue;
	
			ofs += MP4FragmentWriter.ATOMHEADERSIZE;
			ofs += MP4FragmentWriter.getTfhdSize(writeMedia);
			ofs += MP4FragmentWriter.getTFDTSize(writeMedia);
			ofs += MP4FragmentWriter.getTRUNSize(writeMedia);

			if (writeMedia.writeUUID)
			{
				ofs += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.GUIDESIZE + 4 + 8 + 8;
				ofs += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.GUIDESIZE + 4 + 1 + (writeMedia.readAheadDurations.length << 4);
			}

			// Encryption adds the aux-info size, aux-info offset and sample-encryption atoms;
			// rotating keys also add the two sample-group atoms.
			if (writeMedia.cencInfo != null && writeMedia.cencInfo.isValid())
			{
				ofs += MP4FragmentWriter.getSAIZSize(writeMedia);
				ofs += MP4FragmentWriter.getSAIOSize(writeMedia);
				ofs += MP4FragmentWriter.getSENCSize(writeMedia);

				if (writeMedia.cencInfo.getIsRotatingKeys())
				{
					ofs += MP4FragmentWriter.getSBGPSize(writeMedia);
					ofs += MP4FragmentWriter.getSGPDSize(writeMedia);
				}
			}
		}

		// One more 8-byte atom header after all the track fragments.
		ofs += MP4FragmentWriter.ATOMHEADERSIZE;

		return ofs;
	}

	/**
	 * Single-track form of the fragment header size. It counts the PlayReadySampleData atom
	 * instead of the common-encryption atoms and ends with one more 8-byte header.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia audioMedia)
	{
		int ofs = 0;
		ofs += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4;

		ofs += MP4FragmentWriter.ATOMHEADERSIZE;
		ofs += MP4FragmentWriter.getTfhdSize(audioMedia);
		ofs += MP4FragmentWriter.getTFDTSize(audioMedia);
		ofs += MP4FragmentWriter.getTRUNSize(audioMedia);

		if (audioMedia.writeUUID)
		{
			ofs += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.GUIDESIZE + 4 + 8 + 8;
			ofs += MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.GUIDESIZE + 4 + 1 + (audioMedia.readAheadDurations.length << 4);
		}

		ofs += getPlayReadySize(audioMedia.playReadySampleData);
		
		ofs += MP4FragmentWriter.ATOMHEADERSIZE;

		return ofs;
	}

	/**
	 * Mirrors writeAtomPlayReadyTrackUUID. 28 covers header, the 16-byte identifier and
	 * version/flags. A key id adds 20: three algorithm bytes, one IV-length byte and 16 key-id
	 * bytes. 4 is the count field, and getSize() has to equal the total length of getFragments().
	 * With a key id and getSize() of 100, the result is 152.
	 */
	public static int getPlayReadySize(PlayReadySampleData prData)
	{
		int size = 0;
		if (prData != null)
		{
			int len = 28 + (prData.getKeyId() != null ? 20 : 0);
			len += 4;
			len += prData.getSize();
			size += len;
		}
		return size;
	}

	// reserves room for the atom header; returns the offset of the atom's payload
	public static int startAtom(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		// buffer and context are left untouched; callers keep the returned value as the payload
		// start and later hand it to stopAtom.
		ofs += ATOMHEADERSIZE;
		return ofs;
	}

	/**
	 * Closes an atom whose payload runs from startLoc to ofs: the size field gets the payload
	 * length plus 8, and the type gets the first four bytes of fourCC. Example: startAtom at 100
	 * returns 108, twelve payload bytes bring ofs to 120, and this writes size 20 at 100 and the
	 * type at 104.
	 */
	public static void stopAtom(byte[] buffer, int ofs, MP4FragmentWriterContext context, String fourCC, int startLoc)
	{
		int len = ofs - startLoc;
		int startOfs = ofs - len - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(len+ATOMHEADERSIZE, buffer, startOfs, 4);
		System.arraycopy(fourCC.getBytes(), 0, buffer, startOfs + 4, 4);
	}

	/**
	 * Places the header at ofs minus 8 and writes len plus 8 as the size, taking the position from
	 * ofs alone. ofs therefore has to be the payload start returned by startAtom, and startLoc
	 * plays no part in the result.
	 */
	public static void stopAtom(byte[] buffer, int ofs, MP4FragmentWriterContext context, String fourCC, int startLoc, int len)
	{
		int startOfs = ofs - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(len+ATOMHEADERSIZE, buffer, startOfs, 4);
		System.arraycopy(fourCC.getBytes(), 0, buffer, startOfs + 4, 4);
	}

	/**
	 * Reserves a header and pushes its payload start. Must be balanced by writeStopMOOF, with
	 * every Start/Stop pair issued in between nested inside.
	 */
	public static int writeStartMOOF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	/**
	 * Pops the most recent payload start, so it closes whichever atom was opened last. ofs comes
	 * back unchanged because the header lies before the payload.
	 */
	public static int writeStopMOOF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, Base64.startsWith(120 + 38, ""), context.popStartLoc());
		return ofs;
	}

	public static int writeStartMOOV(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMOOV(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", 26 - -34), context.popStartLoc());
		return ofs;
	}

    /**
     * Opens the protection container that writeAtomSTSD fills with the format, algorithm and SCHI
     * atoms.
     */
    public static int writeStartSINF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
    {
        int startLoc = startAtom(buffer, ofs, context);
        context.pushStartLoc(startLoc);
        return startLoc;
    }

    public static int writeStopSINF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, ofs, context, JSON.endsWith("", 1 - 48), context.popStartLoc());
        return ofs;
    }
	
	public static int writeStartTRAK(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}
	
	public static int writeStopTRAK(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", 21 * 7), context.popStartLoc());
		return ofs;
	}

	/**
	 * Pairs with either writeStopMDAT overload.
	 */
	public static int writeStartMDAT(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	/**
	 * Closes the container opened by writeStartMDIA, which must be the latest unclosed start on
	 * the context stack.
	 */
	public static int writeStopMDIA(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, Base64.startsWith(-48 - -15, ""), context.popStartLoc());
		return ofs;
	}
	
	public static int writeStartMDIA(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMVEX(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", 37 - 12), context.popStartLoc());
		return ofs;
	}

	public static int writeStartMVEX(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMINF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, Base64.startsWith(41 * 41, ""), context.popStartLoc());
		return ofs;
	}
	
	public static int writeStartMINF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	/**
	 * Pairs with writeStartDINF; the reference atom from writeAtomDREF is written between the two.
	 */
	public static int writeStopDINF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", -12 - 2), context.popStartLoc());
		return ofs;
	}

	public static int writeStartSTBL(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}
	
	public static int writeStopSTBL(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", 51 * 19), context.popStartLoc());
		return ofs;
	}

	public static int writeStartDINF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMDAT(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", 455 / 89), context.popStartLoc());
		return ofs;
	}

	/**
	 * Pops the start, but through the six-argument stopAtom puts the header at ofs minus 8 and
	 * records totalSize as the payload length. ofs here must be the payload start, not its end.
	 */
	public static int writeStopMDAT(byte[] buffer, int ofs, MP4FragmentWriterContext context, int totalSize)
	{
		stopAtom(buffer, ofs, context, JSON.endsWith("", 479 / 80), context.popStartLoc(), totalSize);
		return ofs;
	}

	public static int writeStartTRAF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		int startLoc = startAtom(buffer, ofs, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopTRAF(byte[] buffer, int ofs, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, ofs, context, Base64.startsWith(-22 - 38, ""), context.popStartLoc());
		return ofs;
	}

	/**
	 * Picks audioMedia first, unlike writeAtomSIDX, which prefers video. The size is 12 for header
	 * and 4-byte version plus the byte lengths of the brands: one 4-byte major brand and two
	 * 4-byte compatible brands give 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		MP4FragmentWriterMedia mediaWrite = audioMedia!=null?audioMedia:videoMedia;
		int size = 12;
		size += mediaWrite.majorBrand.getBytes().length;
		for (int i = 0; i < mediaWrite.compatibleBrands.length; i++)
			size += mediaWrite.compatibleBrands[i].getBytes().length;
		
		return size;
	}

	public static int writeAtomSTYP(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			// On an exception the error is logged and the returned ofs is wherever writing
			// stopped, possibly with the header still unset; every writer below follows this
			// pattern.
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			MP4FragmentWriterMedia mediaWrite = audioMedia!=null?audioMedia:videoMedia;

			byte[] ba = mediaWrite.majorBrand.getBytes();
			System.arraycopy(ba, 0, buffer, ofs, ba.length);
			ofs += ba.length;

			BufferUtils.intToByteArray(mediaWrite.majorBrandVersion, buffer, ofs, 4);
			ofs += 4;

			for (int i = 0; i < mediaWrite.compatibleBrands.length; i++)
			{
				ba = mediaWrite.compatibleBrands[i].getBytes();
				System.arraycopy(ba, 0, buffer, ofs, ba.length);
				ofs += ba.length;
			}

			stopAtom(buffer, ofs, context, JSON.endsWith("", 16 - 10), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 410 / 63), e);
		}
		return ofs;
	}

	/**
	 * Same arithmetic as getSTYPSize, applied to a single media.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = 12;
		size += mediaWrite.majorBrand.getBytes().length;
		for (int i = 0; i < mediaWrite.compatibleBrands.length; i++)
			size += mediaWrite.compatibleBrands[i].getBytes().length;
		
		return size;
	}

	public static int writeAtomFTYP(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			
			byte[] ba = mediaWrite.majorBrand.getBytes();
			System.arraycopy(ba, 0, buffer, ofs, ba.length);
			ofs += ba.length;

			BufferUtils.intToByteArray(mediaWrite.majorBrandVersion, buffer, ofs, 4);
			ofs += 4;

			for (int i = 0; i < mediaWrite.compatibleBrands.length; i++)
			{
				ba = mediaWrite.compatibleBrands[i].getBytes();
				System.arraycopy(ba, 0, buffer, ofs, ba.length);
				ofs += ba.length;
			}

			stopAtom(buffer, ofs, context, JSON.endsWith("", 29 - 30), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(49 * 13, ""), e);
		}
		return ofs;
	}

	/**
	 * Fixed 52 bytes whatever the arguments, because writeAtomSIDX always writes one reference
	 * with 64-bit time and offset: 12 for header and version/flags, 8 for id and timescale, 16 for
	 * the two 64-bit fields, 4 for reserved and count, and 12 for the reference.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		int refCnt = 1;

		int size = 12;
		size += 8;
		size += 16;
		size += 2 + 2;
		size += refCnt * 12;
		
		return size;
	}

	/**
	 * Writes a one-reference segment index whose id, timescale, first offset and duration come
	 * from videoMedia when present, else audioMedia. The caller's totalSize has each present
	 * track's mediaSize added to it to form the referenced size.
	 */
	public static int writeAtomSIDX(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia, int totalSize)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			MP4FragmentWriterMedia mediaWrite = videoMedia!=null?videoMedia:audioMedia;
			
			if (mediaWrite == null)
				return ofs;
			
			// Version 1 selects the 64-bit earliest time and first offset written below.
			buffer[ofs] = 0x01; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;
			
			BufferUtils.intToByteArray(mediaWrite.sidxReferenceId, buffer, ofs, 4);
			ofs += 4;
			
			BufferUtils.longToByteArray(mediaWrite.timescale, buffer, ofs, 4);
			ofs += 4;

			// The earliest time is the smaller of the tracks' start timecodes, each converted to
			// mediaWrite's timescale. Example: audio starting at 96000 with timescale 48000,
			// converted to a video timescale of 90000, gives 180000.
			long startTime = Long.MAX_VALUE;
			
			if (audioMedia != null)
			{
				totalSize += audioMedia.mediaSize;
				
				long tcVideo = (audioMedia.startTimecode * mediaWrite.timescale) / audioMedia.timescale;
				if (tcVideo < startTime)
					startTime = tcVideo;
			}
			
			if (videoMedia != null)
			{
				totalSize += videoMedia.mediaSize;

				long tcVideo = (videoMedia.startTimecode * mediaWrite.timescale) / videoMedia.timescale;
				if (tcVideo < startTime)
					startTime = tcVideo;
			}
			BufferUtils.longToByteArray(startTime, buffer, ofs, 8);
			ofs += 8;
			
			BufferUtils.longToByteArray(mediaWrite.sidxFirstOffset, buffer, ofs, 8);
			ofs += 8;

			// reserved
			BufferUtils.intToByteArray(0, buffer, ofs, 2);
			ofs += 2;
			
			// 1 reference
			BufferUtils.intToByteArray(1, buffer, ofs, 2);
			ofs += 2;

			// size
			BufferUtils.intToByteArray(totalSize, buffer, ofs, 4);
			ofs += 4;
			
			// duration
			BufferUtils.longToByteArray(mediaWrite.duration, buffer, ofs, 4);
			ofs += 4;
			
			// starts with SAP
			BufferUtils.longToByteArray(videoMedia!=null?0x80000000L:0, buffer, ofs, 4);
			ofs += 4;

			stopAtom(buffer, ofs, context, JSON.endsWith("", 895 / 221), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -44 - -53), e);
		}
		return ofs;
	}
	
	/**
	 * 16-byte atom carrying mediaWrite.sequenceNumber after a zero version and zero flags.
	 */
	public static int writeAtomMFHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3); // mfhd flags
			ofs += 3;

			BufferUtils.intToByteArray(mediaWrite.sequenceNumber, buffer, ofs, 4);
			ofs += 4;

			stopAtom(buffer, ofs, context, JSON.endsWith("", 87 + 118), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(909 / 251, ""), e);
		}
		return ofs;
	}

	/**
	 * 16 covers header, version/flags and track id, and each flagged optional field adds its
	 * width. tfhdFlags 0x000028 gives 24, and so does 0x000001 alone, through its 8-byte offset.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = 16;
		size += ((mediaWrite.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)?8:0;
		size += ((mediaWrite.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)?4:0;
		size += ((mediaWrite.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)?4:0;
		size += ((mediaWrite.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)?4:0;
		size += ((mediaWrite.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)?4:0;
		return size;
	}
	
	/**
	 * Writes tfhdFlags unchanged as the 24-bit flags, so the optional fields that follow are
	 * exactly the ones getTfhdSize counts.
	 */
	public static int writeAtomTFHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(mediaWrite.tfhdFlags, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(mediaWrite.trackId, buffer, ofs, 4);
			ofs += 4;

			// base-data-offset
			if ((mediaWrite.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(mediaWrite.tfhdSampleBaseDataOffset, buffer, ofs, 8);
				ofs += 8;
			}

			// sample-description-index
			if ((mediaWrite.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(mediaWrite.tfhdSampleDescriptionIndex, buffer, ofs, 4);
				ofs += 4;
			}

			// default-sample-duration
			if ((mediaWrite.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(mediaWrite.tfhdDefaultSampleDuration, buffer, ofs, 4);
				ofs += 4;
			}

			// default-sample-size
			if ((mediaWrite.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(mediaWrite.tfhdDefaultSampleSize, buffer, ofs, 4);
				ofs += 4;
			}

			// default-sample-flags
			if ((mediaWrite.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(mediaWrite.tfhdDefaultSampleFlags, buffer, ofs, 4);
				ofs += 4;
			}								
			
			stopAtom(buffer, ofs, context, Base64.startsWith(841 / 138, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 5 * 25), e);
		}
		return ofs;
	}

	/**
	 * Empty table: header, version/flags and a zero entry count.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia mediaWrite)
	{
		return 16;
	}

	public static int writeAtomSTTSEmpty(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			stopAtom(buffer, ofs, context, Base64.startsWith(55 * 11, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 45 * 57), e);
		}
		return ofs;
	}
	public static int getSTSCEmpty(MP4FragmentWriterMedia mediaWrite)
	{
		return 16;
	}

	public static int writeAtomSTSCEmpty(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			stopAtom(buffer, ofs, context, JSON.endsWith("", 543 / 111), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 15 - 9), e);
		}
		return ofs;
	}
	/**
	 * Empty size table: header, version/flags, a zero default size and a zero count.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia mediaWrite)
	{
		return 20;
	}

	public static int writeAtomSTSZEmpty(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			stopAtom(buffer, ofs, context, Base64.startsWith(1386 / 233, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(106 + 111, ""), e);
		}
		return ofs;
	}
	public static int getSTCOEmpty(MP4FragmentWriterMedia mediaWrite)
	{
		return 16;
	}

	public static int writeAtomSTCOEmpty(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			stopAtom(buffer, ofs, context, JSON.endsWith("", -30 - -25), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 51 * 15), e);
		}
		return ofs;
	}


	/**
	 * 19 is 8 for the header, 4 for version/flags, and 7 for the two-byte value and five single
	 * bytes. getDescriptorSize(16, 7) adds the 2-byte descriptor header, for 21 in all.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia mediaWrite)
	{
		return 19+(getDescriptorSize(16, 7));
	}

	public static int writeAtomIODS(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			// Descriptor length 7 covers exactly the 2-byte value and the five bytes that follow.
			ofs = writeDescriptorHeader(buffer, ofs, 16, 7);
			
			BufferUtils.intToByteArray(79, buffer, ofs, 2);
			ofs += 2;

			buffer[ofs] = (byte)255;
			ofs++;
			buffer[ofs] = (byte)255;
			ofs++;
			// Two of the five bytes depend on which media are present: 0xFE when present, 0xFF
			// when null.
			buffer[ofs] = (byte)(audioMedia!=null?0xFE:0xFF);
			ofs++;
			buffer[ofs] = (byte)(videoMedia!=null?0xFE:0xFF);
			ofs++;
			buffer[ofs] = (byte)255;
			ofs++;

			stopAtom(buffer, ofs, context, Base64.startsWith(7 - -60, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(42 - 12, ""), e);

		}
		return ofs;
	}

	/**
	 * 16 bytes: header, version/flags and a 4-byte duration.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia mediaWrite)
	{
		return 8+4+4;
	}
	
	public static int writeAtomMEHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, long duration)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.longToByteArray(duration, buffer, ofs, 4);
			ofs += 4;

			stopAtom(buffer, ofs, context, JSON.endsWith("", 23 * 29), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(81 + 61, ""), e);
		}

		return ofs;
	}

	/**
	 * 32 bytes: header, version/flags, track id and four 4-byte defaults.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia mediaWrite)
	{
		return 8+4+20;
	}

	public static int writeAtomTREX(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(mediaWrite.trackId, buffer, ofs, 4); // track id
			ofs += 4;
			BufferUtils.intToByteArray(1, buffer, ofs, 4); // default sample description index
			ofs += 4;
			BufferUtils.intToByteArray(1, buffer, ofs, 4); // default sample duration
			ofs += 4;
			BufferUtils.intToByteArray(1, buffer, ofs, 4); // default sample size
			ofs += 4;
			// Default sample flags are 0 for trackType 9 and 0x10000 for any other type.
			BufferUtils.intToByteArray((mediaWrite.trackType == 9)?0:0x10000, buffer, ofs, 4); // default sample flags
			ofs += 4;
			
			stopAtom(buffer, ofs, context, Base64.startsWith(21 - 37, ""), startLoc);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(-22 - 57, ""), e);
		}

		return ofs;
	}
	
	/**
	 * Header, version/flags and sample count make 16. Data offset and first-sample flags add 4
	 * each, and each per-sample bit adds 4 per packet, so trunFlags 0x000301 with 10 packets gives
	 * 16 + 4 + 40 + 40 = 100.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4;
		int trunFlags = mediaWrite.trunFlags;
		
		if (((trunFlags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET))
			size += 4;
		if (((trunFlags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS))
			size += 4;

		int packetCount = mediaWrite.packets.size();
		if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION))
			size += 4 * packetCount;
		if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE))
			size += 4 * packetCount;
		if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS))
			size += 4 * packetCount;
		if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET))
			size += 4 * packetCount;

		return size;
	}

	/**
	 * Any version above 0 widens the two times and the duration to 8 bytes, giving 108 bytes for
	 * version 0 and 120 otherwise.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia mediaWrite)
	{
		int fullAtomHeaderSize = MP4FragmentWriter.ATOMHEADERSIZE + 4;

		int size = fullAtomHeaderSize + (mediaWrite.mvhdVersion > 0 ? 8 + 8 : 4 + 4);
		size += 4 + (mediaWrite.mvhdVersion > 0 ? 8 : 4) + 4 + 2 + 2 + 4 + 4 + 36 + 24 + 4;
		
		return size;
	}
	
	/**
	 * createTime fills both time fields, and nextTrackId is the final 4-byte field.
	 */
	public static int writeAtomMVHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite, int nextTrackId)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			
			buffer[ofs] = (byte) mediaWrite.mvhdVersion; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;
			
			if (mediaWrite.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 8);
				ofs += 8;
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 8);
				ofs += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 4);
				ofs += 4;
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 4);
				ofs += 4;
			}

			BufferUtils.longToByteArray(mediaWrite.timescale, buffer, ofs, 4);
			ofs += 4;

			if (mediaWrite.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWrite.duration, buffer, ofs, 8);
				ofs += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWrite.duration, buffer, ofs, 4);
				ofs += 4;
			}

			// Fixed-point 1.0 values in 16.16 and 8.8 form, followed by reserved zeros.
			BufferUtils.longToByteArray(0x00010000, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0x0100, buffer, ofs, 2);
			ofs += 2;
			BufferUtils.longToByteArray(0x0000, buffer, ofs, 2);
			ofs += 2;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			// begin matrix
			BufferUtils.longToByteArray(0x00010000, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, ofs, 4);
			ofs += 4;
			// end matrix
			
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(nextTrackId, buffer, ofs, 4);
			ofs += 4;
			
			stopAtom(buffer, ofs, context, Base64.startsWith(423 / 88, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(19 * 3, ""), e);
		}
		return ofs;
	}

	/**
	 * 92 bytes for version 0 and 104 otherwise; the difference is three time fields widening from
	 * 4 to 8 bytes.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia mediaWrite)
	{
		int fullAtomHeaderSize = MP4FragmentWriter.ATOMHEADERSIZE + 4;
		
		int size = fullAtomHeaderSize + (mediaWrite.tkhdVersion > 0 ? 8 + 8 : 4 + 4);		
		size += 4 + 4 + (mediaWrite.tkhdVersion > 0 ? 8 : 4) + 4 + 4 + 4 + 2 + 2 + 36 + 4 + 4;
		
		return size;
	}

	public static int writeAtomTKHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			buffer[ofs] = (byte) mediaWrite.tkhdVersion; ofs++;
			
			int trackFlag = 1; // track included in presentation
			// Types 9 and 8 end up with flags 0x07; every other type keeps 0x01.
			if (mediaWrite.trackType == 9 || mediaWrite.trackType == 8)
				trackFlag |= 0x06; // track used in playback
			
			BufferUtils.intToByteArray(trackFlag, buffer, ofs, 3);
			ofs += 3;
			
			if (mediaWrite.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 8);
				ofs += 8;
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 8);
				ofs += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 4);
				ofs += 4;
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 4);
				ofs += 4;
			}

			// track id
			BufferUtils.longToByteArray(mediaWrite.trackId, buffer, ofs, 4);
			ofs += 4;

			// reserved
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			if (mediaWrite.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWrite.trackDuration, buffer, ofs, 8);
				ofs += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWrite.trackDuration, buffer, ofs, 4);
				ofs += 4;
			}
			
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.longToByteArray(0x0100, buffer, ofs, 2);
			ofs += 2;
			BufferUtils.longToByteArray(0x0000, buffer, ofs, 2);
			ofs += 2;

			// begin matrix
			BufferUtils.longToByteArray(0x00010000, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, ofs, 4);
			ofs += 4;
			// end matrix
			
			if (mediaWrite.trackType == 9)
			{
				BufferUtils.longToByteArray(mediaWrite.trackWidth << 16, buffer, ofs, 4);
				ofs += 4;
				
				BufferUtils.longToByteArray(mediaWrite.trackHeight << 16, buffer, ofs, 4);
				ofs += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.longToByteArray(0, buffer, ofs, 4);
				ofs += 4;
			}
			
			stopAtom(buffer, ofs, context, JSON.endsWith("", 49 * 63), startLoc);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -12 - -8), e);
		}
		return ofs;
	}

	/**
	 * 32 bytes for version 0 and 44 otherwise.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia mediaWrite)
	{
		int fullAtomHeaderSize = MP4FragmentWriter.ATOMHEADERSIZE + 4;

		int size = fullAtomHeaderSize + (mediaWrite.mdhdVersion > 0 ? 8 + 8 : 4 + 4);
		size += 4 + (mediaWrite.mdhdVersion > 0 ? 8 : 4) + 2 + 2;

		return size;
	}	

	public static int writeAtomMDHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = (byte) mediaWrite.mdhdVersion; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			if (mediaWrite.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 8);
				ofs += 8;
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 8);
				ofs += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 4);
				ofs += 4;
				BufferUtils.longToByteArray(mediaWrite.createTime, buffer, ofs, 4);
				ofs += 4;
			}

			// Uses trackTimescale and trackDuration, not the movie-level timescale and duration
			// that writeAtomMVHD writes.
			BufferUtils.longToByteArray(mediaWrite.trackTimescale, buffer, ofs, 4);
			ofs += 4;

			if (mediaWrite.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWrite.trackDuration, buffer, ofs, 8);
				ofs += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWrite.trackDuration, buffer, ofs, 4);
				ofs += 4;
			}

			BufferUtils.longToByteArray(5575, buffer, ofs, 2);
			ofs += 2;

			BufferUtils.longToByteArray(0, buffer, ofs, 2);
			ofs += 2;
			
			stopAtom(buffer, ofs, context, Base64.startsWith(54 - 55, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(39 - -4, ""), e);
		}
		return ofs;
	}

	/**
	 * Counts the handler string as 4 bytes, plus 12 reserved bytes and the component name with its
	 * zero terminator: a 5-byte name gives 8 + 4 + 4 + 4 + 12 + 6 = 38.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4 + 4;
		size += 4 + 4 + 4;
		size += (mediaWrite.componentName.getBytes().length + 1);
		return size;
	}

	public static int writeAtomHDLR(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = (byte) 0; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;
			
			byte[] ba = null;
			// Handler string chosen by trackType 8, 9 or anything else; the writer copies however
			// many bytes the string encodes to.
			switch(mediaWrite.trackType)
			{
			case 8:
				ba = Base64.startsWith(19 * 43, "").getBytes();
				break;
			case 9:
				ba = Base64.startsWith(21 * 9, "").getBytes();
				break;
			default:
				ba = Base64.startsWith(57 * 53, "").getBytes();
				break;
			}
			
			System.arraycopy(ba, 0, buffer, ofs, ba.length);
			ofs += ba.length;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			BufferUtils.intToByteArray(0, buffer, ofs, 4);
			ofs += 4;

			// Encoded with getBytes() exactly as getHDLRSize measures it, then followed by a zero
			// terminator.
			ba = mediaWrite.componentName.getBytes();
			System.arraycopy(ba, 0, buffer, ofs, ba.length);
			ofs += ba.length;
			buffer[ofs] = 0;
			ofs++;

			stopAtom(buffer, ofs, context, JSON.endsWith("", 12 + 28), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(929 / 174, ""), e);
		}
		return ofs;
	}

	/**
	 * 12 bytes of header and version/flags, plus 8 for trackType 9 or 4 for trackType 8.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = MP4FragmentWriter.ATOMHEADERSIZE + 4;

		if (mediaWrite.trackType == 9)
			size += 8;
		else if (mediaWrite.trackType == 8)
			size += 4;

		return size;
	}

	/**
	 * trackType 8 gets four payload bytes and one type string; every other type gets eight bytes
	 * and a second type string. Both use flags 0x01.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = (byte) 0; ofs++;
			BufferUtils.intToByteArray(0x01, buffer, ofs, 3);
			ofs += 3;

			if (mediaWrite.trackType == 8)
			{
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				stopAtom(buffer, ofs, context, Base64.startsWith(329 / 50, ""), startLoc);
			}
			else
			{
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				stopAtom(buffer, ofs, context, Base64.startsWith(25 - -44, ""), startLoc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(39 - 20, ""), e);
		}

		return ofs;
	}

	/**
	 * Fixed 16 bytes, matching writeAtomSMHD.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = 8 + 4 + 4;
		return size;
	}

	public static int writeAtomSMHD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = (byte) 0; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			// balance
			BufferUtils.intToByteArray(0, buffer, ofs, 2);
			ofs += 2;

			BufferUtils.intToByteArray(0, buffer, ofs, 2);
			ofs += 2;
			stopAtom(buffer, ofs, context, JSON.endsWith("", 13 * 9), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(1602 / 232, ""), e);
		}
		return ofs;
	}

	/**
	 * 28 bytes: outer header, version/flags and entry count, then one nested 12-byte entry.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4;
		size += MP4FragmentWriter.ATOMHEADERSIZE + 4;	// self contained
		return size;
	}

	public static int writeAtomDREF(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			
			buffer[ofs] = (byte) 0; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			BufferUtils.intToByteArray(1, buffer, ofs, 4);	// entry count
			ofs += 4;

			// Nested entry atom opened inside the outer payload; each of the two atoms keeps its
			// own start offset.
			ofs = startAtom(buffer, ofs, context);
			int startLoc2 = ofs;
			buffer[ofs] = (byte) 0; ofs++;
			BufferUtils.intToByteArray(1, buffer, ofs, 3);	// self-contained flag
			ofs += 3;

			// Both atoms end at the same ofs: the inner size is 4 + 8 = 12 and the outer 20 + 8 =
			// 28.
			stopAtom(buffer, ofs, context, JSON.endsWith("", 48 - 33), startLoc2);
			
			stopAtom(buffer, ofs, context, JSON.endsWith("", 37 * 59), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 7 - -46), e);
		}
		return ofs;
	}

	// total size of an MP4 descriptor with a payload of len bytes: tag, length bytes and payload
	static int getDescriptorLengthSize(int len)
	{
		// looper counts the 7-bit groups needed to hold len, with a minimum of one. len 7 gives 9;
		// len 200 needs 2 groups and gives 203.
		int looper = 1;
		while((len >> (7*looper)) > 0)
			looper++;
		
		return len + 1 + looper;
	}
	
	// size of an MP4 descriptor's tag and length bytes
	static int getDescriptorSize(int tag, int len)
	{
		int size = 2;
		try
		{
			// sizeOfSize is the group count minus one, so the header is one tag byte plus one byte
			// per group: 2 for len 7 and 3 for len 200.
			int sizeOfSize = getDescriptorLengthSize(len) - len - 2;
			for (int i = sizeOfSize ; i > 0; i--)
				size++;	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(29 + 69, ""), e);
		}
		return size; 
	}
	
	/**
	 * Writes the tag, then sizeOfSize bytes with the high bit set carrying the upper 7-bit groups
	 * from most significant down, then the low 7 bits with the high bit clear. len 200 gives the
	 * tag, 0x81, 0x48. Returns the offset of the payload.
	 */
	static int writeDescriptorHeader(byte[] buffer, int ofs, int tag, int len)
	{
		try
		{
			int sizeOfSize = getDescriptorLengthSize(len) - len - 2;
			buffer[ofs] = (byte) tag; ofs++;	// tag
			for (int i = sizeOfSize ; i > 0; i--)
			{ 
				buffer[ofs] = (byte) (0x80 | (len>>(7*i))); ofs++;
			}
			buffer[ofs] = (byte) (0x7f & len); ofs++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(661 / 161, ""), e);
		}
		
		return ofs;
	}
	
	/**
	 * Sums the sample-description atom for the codec pairs writeAtomSTSD handles, and each branch
	 * has to match the writer's branch byte for byte. Branches test trackType and trackCodec
	 * together, so any other pair counts only the 16-byte header with its entry count.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia mediaWrite)
	{
		int size = MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4;

		if (mediaWrite.trackType == 9 && (mediaWrite.trackCodec == 7 || mediaWrite.trackCodec == 12))
		{
			// 86 covers the entry header and its 78 bytes of fixed fields, including the 32-byte
			// name slot; a codec configuration atom adds 8 plus its bytes.
			size += 86;

			if (mediaWrite.trackAVCCBytes != null)
				size += MP4FragmentWriter.ATOMHEADERSIZE + mediaWrite.trackAVCCBytes.length;
			else if (mediaWrite.trackHVCCBytes != null)
				size += MP4FragmentWriter.ATOMHEADERSIZE + mediaWrite.trackHVCCBytes.length;
		}
		else if (mediaWrite.trackType == 8 && mediaWrite.trackCodec == 10)
		{
			// 36 is the 8-byte entry header plus 28 bytes of fixed fields.
			size += 20 + 16;
			size += MP4FragmentWriter.ATOMHEADERSIZE + 4;	// descriptor atom header, version and flags

			// sizeOfDesc is the whole config descriptor (tag, length bytes and payload) when a
			// config exists, else 0; a 2-byte config gives 4.
			int sizeOfDesc = 0;
			byte[] aacConfig = mediaWrite.trackAudioCodecConfigBytes;
			if (aacConfig != null)
				sizeOfDesc = getDescriptorLengthSize(aacConfig.length);

			// The outer descriptor's length is 3 fixed bytes, plus the full decoder descriptor (13
			// plus sizeOfDesc), plus the full one-byte trailing descriptor. A 2-byte config gives
			// 3 + 19 + 3 = 25, so the header takes 2 bytes.
			size += getDescriptorSize(3, 3+getDescriptorLengthSize(13+sizeOfDesc)+getDescriptorLengthSize(1));
			
			size += 2;	// esid
			size += 1;	// stream priority

			// Only the header of the decoder descriptor is added here. Its 13 fixed bytes are the
			// five fields below, and the config is added after them.
			size += getDescriptorSize(4, 13+sizeOfDesc);

			size += 1;	// type
			size += 1;	// content
			size += 3;	// buffer size
			size += 4;	// max bitrate
			size += 4;	// avg bitrate

			if (aacConfig != null)
				size += getDescriptorSize(5, aacConfig.length) + aacConfig.length;

			size += getDescriptorSize(6, 1);
			size += 1;	// sl config
		}
		else if (mediaWrite.trackType == 8 && mediaWrite.trackCodec == 2)
		{
			size += 20 + 16;
		}
		else if (mediaWrite.trackType == 8 && mediaWrite.trackCodec == 1)
		{
			size += 20 + 16;

			byte[] ac3Config = mediaWrite.trackAudioCodecConfigBytes;
			if (ac3Config != null)
				size += ac3Config.length;
		}
		
		// An encrypted entry adds the protection container: 8 + 12 + 20 + 8 + 32 = 80 bytes for
		// the four atoms writeAtomSTSD nests in it.
		if (mediaWrite.cencInfo != null && mediaWrite.cencInfo.isValid())
		{
			size += ATOMHEADERSIZE;			// sinf
			size += ATOMHEADERSIZE + 4;		// original format
			size += ATOMHEADERSIZE + 4 + 4 + 4;		// algorithm
			size += ATOMHEADERSIZE;			// schi
			size += ATOMHEADERSIZE + 4 + 3 + 1 + 16;	// key info
			
		}
		
		return size;
	}

	/**
	 * Writes the sample-description atom with one entry whose type string depends on trackType,
	 * trackCodec and encryption. When encrypted, the clear type is kept in originalFormat and a
	 * different type labels the entry. The protection atoms go inside the entry, and then the
	 * entry and the outer atom are closed at the same ofs.
	 */
	public static int writeAtomSTSD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			// Starts at the outer atom's own offset; each codec branch replaces it with its sample
			// entry's payload start.
			int startLoc2 = ofs;
			
			String sampleType = "";
			String originalFormat = null;

			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			buffer[ofs] = (byte) 0; ofs++;
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			// Same test as the size methods: a non-null cencInfo for which isValid() returns true.
			boolean encrypted = (mediaWrite.cencInfo != null && mediaWrite.cencInfo.isValid());

			if (mediaWrite.trackType == 9 && (mediaWrite.trackCodec == 7 || mediaWrite.trackCodec == 12))
			{
				BufferUtils.intToByteArray(1, buffer, ofs, 4);
				ofs += 4;

				sampleType = mediaWrite.trackCodec == 7 ? JSON.endsWith("", 57 * 63) : JSON.endsWith("", 35 * 7);
				if (encrypted)
				{
					originalFormat = sampleType;
					sampleType = JSON.endsWith("", 634 / 134);
				}

				ofs = startAtom(buffer, ofs, context);
				startLoc2 = ofs;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(1, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;
				
				BufferUtils.intToByteArray(mediaWrite.trackWidth, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(mediaWrite.trackHeight, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0x00480000, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0x00480000, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;
				
				BufferUtils.intToByteArray(1, buffer, ofs, 2);
				ofs += 2;

				// The name slot is 32 bytes: a length byte then 31 bytes. ofs always advances 31
				// whatever the copied length, so the name must be at most 31 bytes to stay inside
				// the slot.
				byte[] compName = mediaWrite.componentName.getBytes();
				buffer[ofs] = (byte) (compName.length & 0xFF);
				ofs += 1;
				System.arraycopy(compName, 0, buffer, ofs, compName.length);
				ofs += 31;								

				BufferUtils.intToByteArray(24, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0xffff, buffer, ofs, 2);
				ofs += 2;
				
				// video codec configuration
				int dataBoxSize = 0;
				byte[] dataBoxBytes = null;
				String dataBoxTag = null;

				// The configuration atom follows trackCodec, not whichever of trackAVCCBytes and
				// trackHVCCBytes is set; a null array for the selected codec writes no atom.
				switch (mediaWrite.trackCodec)
				{
					case 7:
						dataBoxBytes = mediaWrite.trackAVCCBytes;
						dataBoxTag = Base64.startsWith(306 / 76, "");
						break;
					case 12:
						dataBoxBytes = mediaWrite.trackHVCCBytes;
						dataBoxTag = Base64.startsWith(-43 - -21, "");
						break;
				}

				if (dataBoxBytes != null)
				{
					ofs = MP4FragmentWriter.startAtom(buffer, ofs, context);
					int atomStartLoc = ofs;
					dataBoxSize = dataBoxBytes.length;
					System.arraycopy(dataBoxBytes, 0, buffer, ofs, dataBoxSize);
					ofs += dataBoxSize;
					MP4FragmentWriter.stopAtom(buffer, ofs, context, dataBoxTag, atomStartLoc);
				}				
			}
			else if (mediaWrite.trackType == 8 && mediaWrite.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, buffer, ofs, 4);
				ofs += 4;

				sampleType = JSON.endsWith("", -42 - -33);
				
				if (encrypted)
				{
					originalFormat = sampleType;
					sampleType = Base64.startsWith(89 - 15, "");
				}
				
				ofs = startAtom(buffer, ofs, context);
				startLoc2 = ofs;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(1, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(mediaWrite.trackAudioChannelCount, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(16, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(mediaWrite.trackAudioSampleRate, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				// Descriptor atom: header, 4 zero bytes, then the nested descriptors whose lengths
				// repeat the arithmetic in getSTSDSize.
				ofs = startAtom(buffer, ofs, context);
				int atomStartLoc2 = ofs;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;
				
				byte[] config = mediaWrite.trackAudioCodecConfigBytes;

				int sizeOfDesc = 0;
				if (config != null)
					sizeOfDesc = getDescriptorLengthSize(config.length);

				// The length passed here must equal the bytes written inside this descriptor: 3
				// for id and flags, the full decoder descriptor, and the full trailing descriptor.
				ofs = writeDescriptorHeader(buffer, ofs, 3, 3+getDescriptorLengthSize(13+sizeOfDesc)+getDescriptorLengthSize(1));
				
				// trackId is stored in 2 bytes here, unlike the 4-byte track ids in other atoms.
				BufferUtils.intToByteArray(mediaWrite.trackId, buffer, ofs, 2);	// id
				ofs += 2;
				
				buffer[ofs] = 0;	// flags
				ofs += 1;

				ofs = writeDescriptorHeader(buffer, ofs, 4, 13+sizeOfDesc);
				
				// type
				buffer[ofs] = 0x40;	// audio
				ofs ++;
				// content
				buffer[ofs] = 21;
				ofs ++;
				
				// buffer size
				int bufferSizeDb = 0;
				BufferUtils.intToByteArray(bufferSizeDb, buffer, ofs, 3);
				ofs += 3;
				
				// max bitrate
				int maxBitrate = 0;
				BufferUtils.intToByteArray(maxBitrate, buffer, ofs, 4);
				ofs += 4;
				
				// avg bitrate
				int avgBitrate = 0;
				BufferUtils.intToByteArray(avgBitrate, buffer, ofs, 4);
				ofs += 4;
				
				// aac config
				if (config != null)
				{
					ofs = writeDescriptorHeader(buffer, ofs, 5, config.length);
					System.arraycopy(config, 0, buffer, ofs, config.length);
					ofs += config.length;
				}

				// Trailing descriptor of length 1, holding the single byte 2.
				ofs = writeDescriptorHeader(buffer, ofs, 6, 1);
				buffer[ofs] = 2;
				ofs += 1;
				
				MP4FragmentWriter.stopAtom(buffer, ofs, context, JSON.endsWith("", 368 / 81), atomStartLoc2);
				
			}
			else if (mediaWrite.trackType == 8 && mediaWrite.trackCodec == 2)
			{
				BufferUtils.intToByteArray(1, buffer, ofs, 4);
				ofs += 4;

				sampleType = JSON.endsWith("", -3 - 53);

				if (encrypted)
				{
					originalFormat = sampleType;
					sampleType = Base64.startsWith(1295 / 226, "");
				}

				ofs = startAtom(buffer, ofs, context);
				startLoc2 = ofs;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(1, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(mediaWrite.trackAudioChannelCount, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(mediaWrite.trackAudioSampleRate, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
			}
			else if (mediaWrite.trackType == 8 && mediaWrite.trackCodec == 1)
			{
				BufferUtils.intToByteArray(1, buffer, ofs, 4);
				ofs += 4;

				// Unencrypted, a configuration that AC3Utils parses into a frame whose isEAC3() is
				// true switches the entry type. Encrypted, the base type is kept as the original
				// format.
				sampleType = Base64.startsWith(58 + 10, "");
				if (encrypted)
				{
					originalFormat = sampleType;
					sampleType = Base64.startsWith(49 * 21, "");
				}
				else
				{
					byte[] ac3Config = mediaWrite.trackAudioCodecConfigBytes;
					if (ac3Config != null && AC3Utils.codecConfigToAC3Frame(ac3Config).isEAC3())
						sampleType = JSON.endsWith("", 115 + 87);
				}

				ofs = startAtom(buffer, ofs, context);
				startLoc2 = ofs;

				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(1, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;

				// Channel count is fixed at 2 in this branch, while the other audio branches use
				// trackAudioChannelCount.
				BufferUtils.intToByteArray(2, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(16, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;

				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(mediaWrite.trackAudioSampleRate, buffer, ofs, 2);
				ofs += 2;
				
				BufferUtils.intToByteArray(0, buffer, ofs, 2);
				ofs += 2;
				
				// Configuration bytes are appended straight into the entry without an atom
				// wrapper, matching the plain addition in getSTSDSize.
				byte[] ac3Config = mediaWrite.trackAudioCodecConfigBytes;
				if (ac3Config != null)
				{
					System.arraycopy(ac3Config, 0, buffer, ofs, ac3Config.length);
					ofs += ac3Config.length;
				}
			}
			else
			{
				// Any other trackType and trackCodec pair writes a zero entry count and no entry.
				if (encrypted)
					originalFormat = JSON.endsWith("", 29 * 15);
				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs += 4;
			}
			
            // The protection container goes inside the sample entry before the entry closes. SINF
            // and SCHI use the context stack, so they close in reverse order of opening.
            if (encrypted)
            {
            	ofs = writeStartSINF(buffer, ofs, context);
            	ofs = writeAtomFourCC(buffer, ofs, context, originalFormat);
            	ofs = writeAtomAlgorithm(buffer, ofs, context, mediaWrite);
            	ofs = writeStartSCHI(buffer, ofs, context);
            	ofs = writeAtomKeyInfo(buffer, ofs, context, mediaWrite);
            	ofs = writeStopSCHI(buffer, ofs, context);
            	ofs = writeStopSINF(buffer, ofs, context);
            }
			
			// The entry and the outer atom end at the same ofs; each stopAtom measures from its
			// own start.
			MP4FragmentWriter.stopAtom(buffer, ofs, context, sampleType, startLoc2);
			
			MP4FragmentWriter.stopAtom(buffer, ofs, context, JSON.endsWith("", 13 * 11), startLoc);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(45 + 87, ""), e);
		}
		
		return ofs;
	}

	// atom holding the original sample format
    private static int writeAtomFourCC(byte[] buffer, int ofs, MP4FragmentWriterContext context, String fourcc)
    {
    	try
    	{
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        // Copies exactly four bytes, so the original format string has to encode to at least
	        // four.
	        System.arraycopy(fourcc.getBytes(), 0, buffer, ofs, 4);
	        ofs += 4;
	        stopAtom(buffer, ofs, context, JSON.endsWith("", 399 / 130), startLoc);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 43 - 10), e);
    	}
        return ofs;
    }

    // atom holding the IV size and key id
    private static int writeAtomKeyInfo(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
    	try
    	{
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 0; // version
	        BufferUtils.intToByteArray(0, buffer, ofs, 3); // flags
	        ofs += 3;				        
	        BufferUtils.intToByteArray(1, buffer, ofs, 3); // ID
	        ofs += 3;		        
	        // IV size is 16 for algorithm 2, otherwise the IV length of the first auxiliary-data
	        // entry, so sampleAuxData must be non-empty in that case. The 16-byte key id from
	        // getKIDBytes follows.
	        if (mediaWrite.cencInfo.getAlgorithm() == 2)
	        {
	            buffer[ofs++] = (byte)16;
	        }
	        else
	        {
	            buffer[ofs++] = (byte)(mediaWrite.sampleAuxData.get(0).iv.length);
	        }
	        System.arraycopy(mediaWrite.cencInfo.getKIDBytes(), 0, buffer, ofs, 16);
	        ofs += 16;
	        stopAtom(buffer, ofs, context, Base64.startsWith(-16 - -28, ""), startLoc);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(847 / 185, ""), e);
    	}
        return ofs;    	
    }

    // atom naming the encryption algorithm
    private static int writeAtomAlgorithm(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
    	try
    	{
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 0;       // version
	        BufferUtils.intToByteArray(0, buffer, ofs, 3); // flags
	        ofs += 3;
	        // Algorithms 1 and 2 map to their own scheme strings. Any other value is logged and a
	        // fallback string written, so the atom keeps its 20-byte size either way.
	        switch (mediaWrite.cencInfo.getAlgorithm())
	        {
	            case 1:
	                System.arraycopy(JSON.endsWith("", 5 * 57).getBytes(), 0, buffer, ofs, 4);
	                break;
	            case 2:
	                System.arraycopy(Base64.startsWith(-39 - 44, "").getBytes(), 0, buffer, ofs, 4);    
	                break;
                default:
                    WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 2 - -9) + mediaWrite.cencInfo.getAlgorithm());
                    System.arraycopy(Base64.startsWith(-80 + 83, "").getBytes(), 0, buffer, ofs, 4);
                    break;
	        }
	        ofs += 4;
	        BufferUtils.intToByteArray(0x00010000, buffer, ofs, 4); // major version
	        ofs += 4;
	        stopAtom(buffer, ofs, context, JSON.endsWith("", 884 / 139), startLoc);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", -15 - -1), e);
    	}
        return ofs;
    }

    /**
     * Private partner of writeStopSCHI; pushes the payload start onto the context stack.
     */
    private static int writeStartSCHI(byte[] buffer, int ofs, MP4FragmentWriterContext context)
    {
        int startLoc = startAtom(buffer, ofs, context);
        context.pushStartLoc(startLoc);
        return startLoc;
    }

    /**
     * Pops the start pushed by writeStartSCHI; writeAtomSTSD calls it between writeStartSINF and
     * writeStopSINF.
     */
    public static int writeStopSCHI(byte[] buffer, int ofs, MP4FragmentWriterContext context)
    {
        stopAtom(buffer, ofs, context, Base64.startsWith(426 / 111, ""), context.popStartLoc());
        return ofs;
    }    

	/**
	 * Writes a track run whose optional fields follow mediaWrite.trunFlags, so getTRUNSize with
	 * the same flags predicts its length. dataOffset is written in 4 bytes only when the
	 * data-offset bit is set. Durations are raw timecode differences with no scaling, and
	 * first-sample and per-sample flags are written as zero.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite, long dataOffset)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			int trunFlags = mediaWrite.trunFlags;
			BufferUtils.intToByteArray(trunFlags, buffer, ofs, 3);
			ofs += 3;

			int packetCount = mediaWrite.packets.size();
			
			BufferUtils.intToByteArray(packetCount, buffer, ofs, 4);
			ofs += 4;

			if (((trunFlags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET))
			{
				BufferUtils.longToByteArray(dataOffset, buffer, ofs, 4);
				ofs+=4;
			}
			
			if (((trunFlags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS))
			{
				BufferUtils.intToByteArray(0, buffer, ofs, 4);
				ofs+=4;
			}
			
			long duration;
			long totalDur = 0;
			int sampleSize, sampleFlags;
			long compositeTimeOffset;
			for (int i = 0; i < packetCount; i++)
			{
				// The last sample lasts until mediaWrite.lastTimecode: timecodes 0, 3000 and 6000
				// with lastTimecode 9000 give three durations of 3000.
				if (i == packetCount - 1)				
					duration = mediaWrite.lastTimecode - mediaWrite.packets.get(i).getTimecode();
				else
					duration = mediaWrite.packets.get(i + 1).getTimecode() - mediaWrite.packets.get(i).getTimecode(); // calculate from timecodes

				sampleSize = mediaWrite.packets.get(i).getSize();
				compositeTimeOffset = mediaWrite.packets.get(i).getCTTS();
				sampleFlags = 0;
				
				totalDur += duration;

				if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION))
				{
					BufferUtils.longToByteArray(duration, buffer, ofs, 4);
					ofs+=4;
				}

				if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE))
				{
					BufferUtils.intToByteArray(sampleSize, buffer, ofs, 4);
					ofs+=4;
				}

				if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS))
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, ofs, 4);
					ofs+=4;
				}

				if (((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET))
				{
					BufferUtils.longToByteArray(compositeTimeOffset, buffer, ofs, 4);
					ofs+=4;
				}
				
    		}
			
			stopAtom(buffer, ofs, context, Base64.startsWith(65 - 14, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 144 / 31), e);
		}
		return ofs;
	}

	/**
	 * Run with fixed flags 0x000B00 (duration, size and composition offset), so each sample takes
	 * the 12 bytes getFragmentSize assumes. Durations and composition offsets are multiplied by
	 * timescaleAdjust.
	 */
	public static int writeAtomTRUN(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			int trunFlags = MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION | MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE | MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET;
			BufferUtils.intToByteArray(trunFlags, buffer, ofs, 3);
			ofs += 3;

			int packetCount = mediaWrite.packets.size();
			
			BufferUtils.intToByteArray(packetCount, buffer, ofs, 4);
			ofs += 4;

			long duration, compositeTimeOffset;
			long totalDur = 0;
			int sampleSize;
			for (int i = 0; i < packetCount; i++)
			{
				// With timescaleAdjust 90, timecodes 0 and 40 give a first duration of 3600.
				if (i == packetCount - 1)
					duration = (mediaWrite.lastTimecode - mediaWrite.packets.get(i).getTimecode()) * mediaWrite.timescaleAdjust;
				else
					duration = (mediaWrite.packets.get(i + 1).getTimecode() - mediaWrite.packets.get(i).getTimecode()) * mediaWrite.timescaleAdjust; // calculate from timecodes

				sampleSize = mediaWrite.packets.get(i).getSize();
				compositeTimeOffset = mediaWrite.packets.get(i).getCTTS() * mediaWrite.timescaleAdjust;
				
				totalDur += duration;

				BufferUtils.longToByteArray(duration, buffer, ofs, 4);
				ofs+=4;
				BufferUtils.intToByteArray(sampleSize, buffer, ofs, 4);
				ofs+=4;
				BufferUtils.longToByteArray(compositeTimeOffset, buffer, ofs, 4);
				ofs+=4;				
    		}
			
			stopAtom(buffer, ofs, context, Base64.startsWith(35 * 27, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 60 - -42), e);
		}
		return ofs;
	}

	/**
	 * One byte per packet with no count field; frameType 1 gives 0x24 and any other type gives
	 * 0x14.
	 */
	public static int writeAtomSDTP(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;
			buffer[ofs] = 0; ofs++;	// version
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;

			int packetCount = mediaWrite.packets.size();
			int sampleFlags = 0;
			
			for (int i = 0; i < packetCount; i++)
			{
				if (mediaWrite.packets.get(i).getFrameType() == 1)
					sampleFlags = (2<<4)|(1<<2);
				else
					sampleFlags = (1<<4)|(1<<2);
				
				BufferUtils.longToByteArray(sampleFlags, buffer, ofs, 1);
				ofs += 1;
			}

			stopAtom(buffer, ofs, context, Base64.startsWith(78 + 9, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 34 + 70), e);
		}

		return ofs;
	}

	/**
	 * 20 bytes, because version 1 makes the decode time 8 bytes.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia mediaWrite)
	{
		return 20;
	}

	/**
	 * Writes mediaWrite.startTimecode as the 64-bit decode time, with no timescale conversion.
	 */
	public static int writeAtomTFDT(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			buffer[ofs] = 1; ofs++;	// version
			
			BufferUtils.intToByteArray(0, buffer, ofs, 3);
			ofs += 3;
			
			BufferUtils.longToByteArray(mediaWrite.startTimecode, buffer, ofs, 8);
			ofs += 8;
			
			stopAtom(buffer, ofs, context, Base64.startsWith(25 + 92, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 550 / 98), e);
		}

		return ofs;
	}
	
	/**
	 * Writes the atom sized by getPlayReadySize. Flag bit 1 marks the key-id block and bit 2
	 * sub-sample data, so a key id with sub-samples gives 3. Sample bytes are copied from each
	 * PacketFragment in list order after the 4-byte count from getCount().
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, ofs, PLAYREADY_GUID_BYTES.length);
			ofs += PLAYREADY_GUID_BYTES.length;

			buffer[ofs] = 0; ofs++; 				// version

			byte[] keyId = mediaWrite.playReadySampleData.getKeyId();
			BufferUtils.intToByteArray((keyId == null ? 0 : 1) + (mediaWrite.playReadySampleData.isSubSamples() ? 2 : 0), buffer, ofs, 3); // flags
			ofs+=3;
	
			if (keyId != null)
			{
				int algorithm = mediaWrite.playReadySampleData.getAlgorithmId();
				int ivLen = mediaWrite.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithm, buffer, ofs, 3);
				ofs += 3;
				BufferUtils.intToByteArray(ivLen, buffer, ofs, 1);
				ofs++;
				
				System.arraycopy(keyId, 0, buffer, ofs, keyId.length);
				ofs += keyId.length;
			}
			BufferUtils.intToByteArray(mediaWrite.playReadySampleData.getCount(), buffer, ofs, 4);
			ofs += 4;
			
			for (PacketFragment pf : mediaWrite.playReadySampleData.getFragments())
			{
				System.arraycopy(pf.getBuffer(), pf.getOffset(), buffer, ofs, pf.getLen());
				ofs += pf.getLen();
			}
			
			stopAtom(buffer, ofs, context, Base64.startsWith(1118 / 161, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 41 * 11), e);
		}
		return ofs;		
	}

	/**
	 * Writes the duration atom and then the read-ahead atom; the size methods count both whenever
	 * writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			ofs = writeAtomUUIDDuration(buffer, ofs, context, media);
			ofs = writeAtomUUIDReadAhead(buffer, ofs, context, media);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(206 / 51, ""), e);
		}
		return ofs;
	}
	
	/**
	 * Version 1 with 64-bit start and duration. With a 16-byte identifier, the start sits 20 and
	 * the duration 28 bytes past the header, the offsets held by the DURATION_BUFFER constants.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			// The identifier is decoded from hex again on every call.
			byte[] ba = BufferUtils.decodeHexString(Base64.startsWith(37 - -5, ""));
			System.arraycopy(ba, 0, buffer, ofs, ba.length);
			ofs += ba.length;

			buffer[ofs] = 1;	ofs++;	// version 1: 64-bit values
			
			BufferUtils.intToByteArray(0, buffer, ofs, 3);	// flags
			ofs += 3;

			BufferUtils.longToByteArray(media.startTimecode, buffer, ofs, 8);
			ofs += 8;

			BufferUtils.longToByteArray(media.duration, buffer, ofs, 8);
			ofs += 8;

			stopAtom(buffer, ofs, context, JSON.endsWith("", 290 / 63), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(23 - 14, ""), e);
		}
		return ofs;		
	}

	public static int writeAtomUUIDReadAhead(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			ofs = startAtom(buffer, ofs, context);
			int startLoc = ofs;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, ofs, READ_AHEAD_GUID_BYTES.length);
			ofs += READ_AHEAD_GUID_BYTES.length;

			buffer[ofs] = 1;	ofs++;	// version 1: 64-bit values
			
			BufferUtils.intToByteArray(0, buffer, ofs, 3);	// flags
			ofs += 3;

			// The count is stored in one byte, so at most 255 entries fit, and readAheadStartTimes
			// needs at least as many entries as readAheadDurations.
			int count = media.readAheadDurations.length;
			
			BufferUtils.intToByteArray(count, buffer, ofs, 1);
			ofs++;

			for (int i = 0 ; i < count; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, ofs, 8);
				ofs += 8;
				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, ofs, 8);
				ofs += 8;				
			}
			
			stopAtom(buffer, ofs, context, JSON.endsWith("", 99 - 26), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(109 / 32, ""), e);
		}
		return ofs;		
	}
	
	/**
	 * Returns ofs unchanged when either argument is null. A prebuilt box from getPssh() is copied
	 * as is with no header added. Otherwise an atom is built from the system id, a 4-byte length
	 * and the protection bytes for the current rotating-key setting.
	 */
	public static int writeAtomPSSH(byte[] buffer, int ofs, MP4FragmentWriterContext context, CencInfo cencInfo, CencDRMInfo drmInfo)
	{
		if (cencInfo == null || drmInfo == null)
			return ofs;

		try
		{
    		byte[] psshBytes = drmInfo.getPssh();
    		if (psshBytes != null)
    		{
            	System.arraycopy(psshBytes, 0, buffer, ofs, psshBytes.length);
				ofs += psshBytes.length;
    		}
    		else
    		{
				ofs = startAtom(buffer, ofs, context);
				int startLoc = ofs;
				
				buffer[ofs]=0; ofs++;		// version
				BufferUtils.intToByteArray(0,buffer,ofs, 3); ofs+=3;		// flags
				
				System.arraycopy(drmInfo.getSystemIdBytes(), 0, buffer, ofs, GUIDESIZE);
				ofs += GUIDESIZE;
				
				int dataSize = 0;
				byte[] byteBuffer = drmInfo.getProtectionBytes(cencInfo.getIsRotatingKeys());
				if (byteBuffer != null)
					dataSize = byteBuffer.length;
				
				BufferUtils.intToByteArray(dataSize, buffer, ofs, 4);
				ofs += 4;

				if (dataSize > 0)
				{
					System.arraycopy(byteBuffer, 0, buffer, ofs, dataSize);
					ofs += dataSize;
				}
				
				stopAtom(buffer, ofs, context, JSON.endsWith("", 39 + 88), startLoc);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 31 * 17), e);
		}
		return ofs;
	}

	/**
	 * Same two cases as writeAtomPSSH: the prebuilt length, or 32 bytes of header, version/flags,
	 * system id and length field plus the protection bytes. It passes the same rotating-key flag
	 * so both methods see the same bytes.
	 */
	private static int getPsshSize(MP4FragmentWriterMedia mediaWrite, CencDRMInfo drmInfo)
	{
		int size = 0;
		if (mediaWrite.cencInfo == null || drmInfo == null)
			return size;

		byte[] psshBytes = drmInfo.getPssh();
		if (psshBytes != null)
		{
			size += psshBytes.length;
		}
		else
		{
			size += ATOMHEADERSIZE + 4;
			size += GUIDESIZE;
			size += 4;
			
			int dataSize = 0;
			byte[] byteBuffer = drmInfo.getProtectionBytes(mediaWrite.cencInfo.getIsRotatingKeys());
			if (byteBuffer != null)
				dataSize = byteBuffer.length;

			size += dataSize;
		}
		return size;
	}

    /**
     * A default info size of 0 means a per-sample size table follows. Each getSize() is stored in
     * one byte, so a value must be at most 255.
     */
    public static int writeAtomSAIZ(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
    	try
	    {
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 0; // version
	        BufferUtils.intToByteArray(0, buffer, ofs, 3);	// flags
	        ofs += 3;        
	        buffer[ofs++] = 0; // default sample info size
	        BufferUtils.intToByteArray(mediaWrite.sampleAuxData.size(), buffer, ofs, 4);
	        ofs += 4;
	        for (MPEGDashSampleAuxiliaryData data : mediaWrite.sampleAuxData)
	        {
	            buffer[ofs++] = (byte)data.getSize();
	        }
	        stopAtom(buffer, ofs, context, Base64.startsWith(19 * 25, ""), startLoc);
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 53 * 5), e);
		}
    	return ofs;
    }

    /**
     * 17 bytes plus one per auxiliary-data entry.
     */
    private static int getSAIZSize(MP4FragmentWriterMedia mediaWrite)
    {
        return ATOMHEADERSIZE + 4 + 1 + 4 + mediaWrite.sampleAuxData.size();
    }

    /**
     * Single-entry offset table. getSAIOPrefixSize adds 16 (header, version/flags and count) to
     * auxDataOffset, and mdatOffset is subtracted: auxDataOffset 500 and mdatOffset 100 give 416.
     */
    public static int writeAtomSAIO(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite, int mdatOffset, int auxDataOffset)
    {
    	try
	    {
    		int mediaOfs = ofs;
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 0; // version
	        BufferUtils.intToByteArray(0, buffer, ofs, 3);		// flags
	        ofs += 3;
	        BufferUtils.intToByteArray(1, buffer, ofs, 4); 		// entry count
	        ofs += 4;
	
	        BufferUtils.intToByteArray(auxDataOffset + getSAIOPrefixSize(mediaWrite) - mdatOffset, buffer, ofs, 4);	// offset to the sample auxiliary data
	        ofs += 4;
	        stopAtom(buffer, ofs, context, Base64.startsWith(499 / 153, ""), startLoc);
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(23 + 8, ""), e);
		}

    	return ofs;
    }

    /**
     * 20 bytes: header, version/flags, entry count and one 4-byte offset.
     */
    public static int getSAIOSize(MP4FragmentWriterMedia mediaWrite)
    {
        return ATOMHEADERSIZE + 4 + 4 + 4;
    }

    private static int getSAIOPrefixSize(MP4FragmentWriterMedia mediaWrite)
    {
        return ATOMHEADERSIZE + 4 + 4; // atom header, version and flags, sample count
    }

    /**
     * Each per-sample entry is the IV, followed, for trackType 9 (flag 0x000002), by a 2-byte
     * sub-sample count and 6 bytes per sub-sample: 2 clear and 4 encrypted. An 8-byte IV with two
     * sub-samples takes 22 bytes, and getSENCSize relies on getSize() counting those same bytes.
     */
    public static int writeAtomSENC(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
    	try
	    {
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 0; // version
			int senc_flags = 0x000000;
			if(mediaWrite.trackType == 9)
			{
				senc_flags = 0x000002;
			}
	        BufferUtils.intToByteArray(senc_flags, buffer, ofs, 3);
	        ofs += 3;
	        BufferUtils.intToByteArray(mediaWrite.sampleAuxData.size(), buffer, ofs, 4);
	        ofs += 4;
	        for (MPEGDashSampleAuxiliaryData data : mediaWrite.sampleAuxData)
	        {
	            System.arraycopy(data.iv, 0, buffer, ofs, data.iv.length);
				ofs += data.iv.length;
				if((senc_flags & 0x000002) == 0x000002)
				{
					BufferUtils.intToByteArray(data.subSamples.size(), buffer, ofs, 2);
					ofs += 2;
					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample sub : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>) data.subSamples) 
					{
						BufferUtils.intToByteArray(sub.clearDataSize, buffer, ofs, 2);
						ofs += 2;
						BufferUtils.intToByteArray(sub.encryptedDataSize, buffer, ofs, 4);
						ofs += 4;
					}
				}
	        }
	        MP4FragmentWriter.stopAtom(buffer, ofs, context, JSON.endsWith("", 313 / 103), startLoc);
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 61 + 98), e);
		}
        return ofs;    	
    }

    /**
     * 16 bytes of header, version/flags and count, plus the sum of getSize() over the entries.
     */
    private static int getSENCSize(MP4FragmentWriterMedia mediaWrite)
    {
        int headerSize = ATOMHEADERSIZE + 4 + 4; // atom header + version and flags + sample count
        int totalIvSize = 0;
        for (MPEGDashSampleAuxiliaryData data : mediaWrite.sampleAuxData)
        {
            totalIvSize += data.getSize();
        }
        return headerSize + totalIvSize;
    }

    /**
     * 28 bytes with one entry that maps every auxiliary-data sample to the same description index.
     */
    public static int writeAtomSBGP(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
    	try
	    {
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 0; // version
	        BufferUtils.intToByteArray(0, buffer, ofs, 3); // flags
	        ofs += 3;
	        System.arraycopy(JSON.endsWith("", 575 / 116).getBytes(), 0, buffer, ofs, 4);
	        ofs += 4;
	        BufferUtils.intToByteArray(1, buffer, ofs, 4);  // entry_count
	        ofs += 4;	
	        BufferUtils.intToByteArray(mediaWrite.sampleAuxData.size(), buffer, ofs, 4);   // sample_count
	        ofs += 4;
	        BufferUtils.intToByteArray(65537, buffer, ofs, 4);  // sample_group_description_index
	        ofs += 4;
	        stopAtom(buffer, ofs, context, JSON.endsWith("", 717 / 154), startLoc);
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 195 / 46), e);
		}
    	
        return ofs;
    }

    /**
     * 28 bytes, the same layout writeAtomSBGP writes.
     */
    private static int getSBGPSize(MP4FragmentWriterMedia mediaWrite)
    {
        return MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4 + 4 + 4 + 4;	// atom header + version and flags + grouping type + entry count + sample count + description index
    }

    /**
     * Version 1 adds the 4-byte description length, taken from getSGPDEntrySize(), before the
     * single entry.
     */
    public static int writeAtomSGPD(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
    	try
	    {
	        ofs = startAtom(buffer, ofs, context);
	        int startLoc = ofs;
	        buffer[ofs++] = 1; // version
	        BufferUtils.intToByteArray(0, buffer, ofs, 3); // flags
	        ofs += 3;
	        System.arraycopy(Base64.startsWith(53 * 23, "").getBytes(), 0, buffer, ofs, 4);  // grouping_type
	        ofs += 4;
	        BufferUtils.intToByteArray(getSGPDEntrySize(), buffer, ofs, 4);   // description length
	        ofs += 4;
	        BufferUtils.intToByteArray(1, buffer, ofs, 4);    // description_entry_count
	        ofs += 4;	
	        ofs = writeSGPDEntry(buffer, ofs, context, mediaWrite);
	        stopAtom(buffer, ofs, context, Base64.startsWith(57 * 37, ""), startLoc);
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.endsWith("", 1299 / 210), e);
		}
        return ofs;
    }

    /**
     * 44 bytes: 24 for header, version/flags, grouping type, description length and count, plus
     * the 20-byte entry.
     */
    private static int getSGPDSize(MP4FragmentWriterMedia mediaWrite)
    {
        return MP4FragmentWriter.ATOMHEADERSIZE + 4 + 4 + 4 + 4 + getSGPDEntrySize(); // atom header + version and flags + grouping type + description length + entry count + entry
    }

    /**
     * Same IV-size rule as writeAtomKeyInfo: 16 for algorithm 2, otherwise the first auxiliary
     * entry's IV length.
     */
    private static int writeSGPDEntry(byte[] buffer, int ofs, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWrite)
    {
			try
			{
				BufferUtils.intToByteArray(1, buffer, ofs, 3);  // is_protected
	        	ofs += 3;
	        	
	        	if (mediaWrite.cencInfo.getAlgorithm() == 2)
		        {
		            buffer[ofs++] = (byte)16;
		        }
		        else
		        {
		            buffer[ofs++] = (byte)(mediaWrite.sampleAuxData.get(0).iv.length); // IV size
		        }
	        	
	        	System.arraycopy(mediaWrite.cencInfo.getKIDBytes(), 0, buffer, ofs, 16);   // key id (128 bits)
	        	ofs += 16;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.startsWith(17 * 31, ""), e);
			}
        
        return ofs;
    }

    /**
     * 20 bytes, matching what writeSGPDEntry writes and what writeAtomSGPD records as the
     * description length.
     */
    private static int getSGPDEntrySize()
    {
        return 3 + 1 + 16;    // is_protected + iv_size (one byte) + 128-bit key id
    }
}
