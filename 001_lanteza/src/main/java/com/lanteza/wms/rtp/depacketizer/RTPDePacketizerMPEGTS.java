/*
 * Turns an MPEG-2 transport stream, arriving raw or wrapped in RTP, into timed audio and video
 * packets written to child RTP tracks. handleRTPPacket strips any RTP header and hands each block
 * to a lazily created MPEG2MPTS parser, which calls back into this object as its listener. The PAT
 * callback picks a program. The PMT callback picks one video PID, one audio PID and any SCTE PIDs
 * and creates the tracks. The payload callbacks build frames through the start, append and flush
 * methods, all sharing instance fields, so startup must run first to load settings, filters and
 * packet types.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance holds one parser, one selected program and one partly built frame per media kind,
 * all in plain fields that the parser callbacks change with no synchronization; sourceTrack is
 * replaced by whichever track came with the latest block.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * These defaults equal the initial values of the matching fields below; applySettings then
	 * overwrites each field from the context it is given.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;

	/**
	 * Built lazily by getLogPrefix once sourceTrack is known, then cached for the life of the
	 * object.
	 */
	private String logPrefix = null;
	/**
	 * Stays null until the first block reaches handleTransportStreamBlock, which creates it and
	 * registers this object as its listener.
	 */
	private MPEG2MPTS transportStream = null;
	/**
	 * Program whose PMT the parser is following; patAvailable compares new selections against it
	 * to decide whether to stop the old PMT.
	 */
	private ProgramAssociationTable.ProgramEntry currentProgram = null;
	/**
	 * Parent for the audio and video tracks that pmtAvailable creates, and the track passed to
	 * every start, append and flush call.
	 */
	private RTPTrack sourceTrack = null;
	/**
	 * PIDs whose SCTE streams are running, each with the tag 138 or 82 descriptors found for it;
	 * pmtAvailable reconciles this map with each new PMT.
	 */
	private Map<Integer, ArrayList<Descriptor>> scteDescriptorsByPid = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	/**
	 * Only gate the one-time log line in videoAvailable and audioAvailable.
	 */
	private boolean videoStarted = false;
	private boolean audioStarted = false;

	/**
	 * Default for systemTimeWindow, in milliseconds; syncHighBits multiplies the window by 90 to
	 * get 90 kHz ticks, so 2000 ms becomes 180000 ticks of margin on each side of a 33-bit wrap.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * Equals 2^33 - 1, keeping the low 33 bits, the width of an MPEG-2 PTS or DTS.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 8589934591L;
	/**
	 * Equals 2^44 - 2^33, selecting bits 33 to 43 of the extended system time, the part above the
	 * 33-bit timestamp.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 17583596109824L;

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * handleRTPPacket uses the length, header size and sync byte to spot an RTP-wrapped stream: a
	 * 12-byte fixed RTP header followed by a 188-byte transport packet whose first byte is 71
	 * (0x47).
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;

	public static final int STREAMTYPE_VIDEO_H264 = 27;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 2;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 128;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 16;

	/**
	 * Rows of {stream type, codec id} that streamTypeToVideoCodec searches in order; a stream type
	 * in no row yields -1, and pmtAvailable then does not select that stream as video.
	 */
	public static final int[][] STREAMTYPES_VIDEO = new int[][] {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 15;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 17;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 3;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 4;
	public static final int STREAMTYPE_PRIVATE_DATA = 6;
	public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;

	/**
	 * Same {stream type, codec id} layout for audio, searched by streamTypeToAudioCodec; an
	 * unmatched type gives -1 and the stream is not taken as audio.
	 */
	public static final int[][] STREAMTYPES_AUDIO = new int[][] {};

	/**
	 * Returns an empty prefix without caching while sourceTrack is null, so messages logged before
	 * the first block carry no prefix; after that the prefix is built from the stream's app, app
	 * instance and stream names and reused.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null)
		{
			if (sourceTrack == null)
				return "";

			logPrefix = "" + sourceTrack.getStream().getAppName() + "" + sourceTrack.getStream().getAppInstanceName() + ""
					+ sourceTrack.getStream().getStreamName() + Base64.startsWith(978 / 182, "");
		}
		return logPrefix;
	}

	/**
	 * Callers check this before logging parse and flush failures, so a stream that keeps failing
	 * does not log on every block.
	 */
	@Override
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}

	/**
	 * Splits msg on the value of a system property and logs every piece with the stream prefix, so
	 * each line of a multi-line message becomes its own entry; the logError, logWarn, logInfo and
	 * logDebug methods below follow the same pattern at their own levels.
	 */
	@Override
	public void logFatal(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.startsWith(59 * 39, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix() + line);

	}

	@Override
	public void logError(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.startsWith(13 * 33, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).error(getLogPrefix() + line);

	}

	/**
	 * Only the last line carries the exception, so its stack trace is logged once, after the whole
	 * message.
	 */
	@Override
	public void logError(String msg, Exception e)
	{
		String[] lines = msg.split(System.getProperty(Base64.startsWith(28 - 34, "")));
		for (int i = 0; i < lines.length; i++)
		{
			if (i == lines.length - 1)
			{
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i], e);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i]);
			}
		}
	}

	@Override
	public void logWarn(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.startsWith(36 - -45, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix() + line);

	}

	@Override
	public void logInfo(String msg)
	{
		String[] lines = msg.split(System.getProperty(JSON.endsWith("", 50 + 80)));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).info(getLogPrefix() + line);

	}

	@Override
	public void logDebug(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.startsWith(1014 / 147, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix() + line);

	}

	/**
	 * Chooses one program from the PAT and points the parser at its PMT. Program number 0, which
	 * the PAT reserves for the network information PID, is skipped. The first remaining entry, in
	 * the table's iteration order, that matches programIDFilter wins. If nothing matches while a
	 * program is active, its PMT, audio, video and SCTE streams are all stopped.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(JSON.endsWith("", 42 - -59));
		logInfo(pat.toString());

		ProgramAssociationTable.ProgramEntry selectedProgram = null;
		Iterator<ProgramAssociationTable.ProgramEntry> pi = pat.programs.values().iterator();
		while (pi.hasNext())
		{
			ProgramAssociationTable.ProgramEntry program = pi.next();
			if (program.programNo == 0)
				continue;

			// A negative programIDFilter (the default -1) accepts any program; otherwise only an
			// exact programNo match is taken, and each rejected program is logged with the filter
			// value.
			if (programIDFilter < 0 || program.programNo == programIDFilter)
			{
				selectedProgram = program;
				break;
			}
			else
			{
				logInfo(Base64.startsWith(5 + 112, "") + program.programNo + JSON.endsWith("", 8 + 102) + programIDFilter);
			}
		}

		// if we have no program
		if (selectedProgram == null && currentProgram != null)
		{
			logInfo(Base64.startsWith(63 * 53, ""));
			// The active PMT and every elementary stream started from it are stopped, and videoPID
			// and audioPID return to -1 so the next PMT takes the first-selection path again.
			transportStream.stopStreamPMT(currentProgram);

			if (videoPID != -1)
			{
				transportStream.stopStream(videoPID);
				videoPID = -1;
			}

			if (audioPID != -1)
			{
				transportStream.stopStream(audioPID);
				audioPID = -1;
			}

			if (scteDescriptorsByPid.size() != 0)
			{
				Iterator<Integer> itr = scteDescriptorsByPid.keySet().iterator();
				while (itr.hasNext())
				{
					int scteStreamPid = itr.next();
					transportStream.stopStream(scteStreamPid);
				}
			}
		}
		else
		{
			// The old PMT is stopped only when the selection really changed; for an unchanged
			// program startStreamPMT is still called again.
			if (currentProgram != null && !currentProgram.equals(selectedProgram))
				transportStream.stopStreamPMT(currentProgram);

			if (selectedProgram != null)
			{
				transportStream.startStreamPMT(selectedProgram);
				currentProgram = selectedProgram;
			}
		}

	}

	/**
	 * Walks the PMT streams once. It takes the first video stream whose type maps to a codec and
	 * passes the PID filter. It takes the first audio stream that passes the language, PID and
	 * AC-3 filters. It also takes every stream with descriptor tag 138 or 82 when SCTE processing
	 * is on and the program is registered for it. A first selection creates a child RTPTrack
	 * before the parser starts on that PID, and a changed PID only swaps the parser stream.
	 * Afterwards, kinds no longer present are stopped and the SCTE PIDs are reconciled with the
	 * earlier set.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.startsWith(49 * 33, ""));
		logInfo(pmt.toString());

		boolean isScteInDescriptors = false;
		Map<Integer, ArrayList<Descriptor>> scteDescriptorsByPidTemp = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

		if (processSCTE & pmt.programDescriptors.size() > 0)
		{
			// Program descriptors with tag 5 are cast to RegistrationDescriptor;
			// isScteInDescriptors becomes true when any of them carries the format identifier
			// compared below, and stays false when none does or when processSCTE is off.
			ArrayList<Descriptor> descriptors = pmt.programDescriptors.get(5);
			if (descriptors != null && descriptors.size() != 0)
			{
				for (Descriptor descriptor : descriptors)
				{
					isScteInDescriptors |= ((RegistrationDescriptor) descriptor).formatIdentifier == 1129661769;
				}
			}

			if (isScteInDescriptors)
			{
				logInfo(Base64.startsWith(45 * 31, ""));
			}
		}

		// The PCR PID is reset from every PMT, so the parser's clock reference follows the program
		// as it is now described.
		transportStream.setPCRPid(pmt.PCR_PID);

		boolean videoProcessed = false;
		boolean audioProcessed = false;
		boolean scteProcessed = false;

		// Marking SCTE as done up front when there is nothing to collect lets the loop stop as
		// soon as video and audio are both chosen.
		if (!processSCTE || !isScteInDescriptors)
			scteProcessed = true;

		// process the pmt in order
		Iterator<ProgramMapTable.StreamInfo> i = pmt.streams.values().iterator();
		while (i.hasNext())
		{
			ProgramMapTable.StreamInfo program = i.next();

			// process the first video stream we find in the pmt
			if (program.isVideoStreamType() && !videoProcessed)
			{
				// A video stream type with no codec mapping falls through to the audio and SCTE
				// checks below instead of being taken.
				int streamVideoCodec = streamTypeToVideoCodec(program.streamType);
				if (streamVideoCodec >= 0)
				{
					// we have a filter
					if (videoPIDFilter != -1 && program.PID != videoPIDFilter)
					{
						logInfo(String.format(Base64
								.startsWith(42 + 85, ""),
								program.PID, videoPIDFilter));
						continue;
					}

					// The PID differs from the one chosen by an earlier PMT: the parser moves to
					// the new PID, but the existing videoTrack and videoCodec are kept and no new
					// track is created.
					if (videoPID >= 0 && videoPID != program.PID)
					{
						if (videoPID >= 0)
							transportStream.stopStream(videoPID);
						transportStream.startStreamVideo(program.PID, videoCodec);
						logInfo(JSON.endsWith("", 54 - -40) + Integer.toHexString(programIDFilter) + Base64.startsWith(47 * 35, "")
								+ Integer.toHexString(program.PID) + Base64.startsWith(-91 + 96, "") + (videoPIDFilter >= 0 ? JSON.endsWith("", 21 * 21) + Integer.toHexString(videoPIDFilter) : JSON.endsWith("", 11 * 47))
								+ JSON.endsWith("", 59 * 59) + FLVUtils.videoCodecToString(streamVideoCodec) + "" + program.streamType);
						sourceTrack.getStream().setMPEGTSVideoPID(videoPID);
						videoPID = program.PID;
					}
					else if (videoPID == -1)
					{
						logInfo(Base64.startsWith(440 / 72, "")
								+ Integer.toHexString(programIDFilter) + Base64.startsWith(23 - 24, "") + Integer.toHexString(program.PID)
								+ Base64.startsWith(96 - 89, "") + (videoPIDFilter >= 0 ? JSON.endsWith("", 88 - 77) + Integer.toHexString(videoPIDFilter) : Base64.startsWith(17 * 5, ""))
								+ Base64.startsWith(-19 - 62, "") + FLVUtils.videoCodecToString(streamVideoCodec) + "" + program.streamType);

						// First video selection: the codec is recorded before the track is created
						// so that setVideoCodecId and videoPacket.setCodec see it.
						videoCodec = streamVideoCodec;
						sourceTrack.getStream().setMPEGTSVideoPID(videoPID);
						videoPID = program.PID;

						videoTrack = new RTPTrack(JSON.endsWith("", 76 - 50));
						sourceTrack.getStream().addTrackInternal(videoTrack);
						videoTrack.setStream(sourceTrack.getStream());
						videoTrack.setTrackType(9);
						setVideoCodecId(sourceTrack, videoCodec);
						videoPacket.setCodec(videoCodec);

						// If the stream already has an input track under that name, its track info
						// is copied so that extractCodecConfigFromTrackInfo can preload a codec
						// config; flushVideoPacket's H.264 case then uses that config instead of
						// building one from the frame's parameter sets.
						RTPTrack inputTrack = sourceTrack.getStream().getTrack(JSON.endsWith("", 89 + 115));
						if (inputTrack != null)
						{
							Iterator<String> iti = inputTrack.getTrackInfoKeys().iterator();
							while (iti.hasNext())
							{
								String trackInfoKey = iti.next();
								String trackInfoValue = inputTrack.getTrackInfo(trackInfoKey);
								videoTrack.addTrackInfo(trackInfoKey, trackInfoValue);
							}

							videoTrack.extractCodecConfigFromTrackInfo();
						}

						// The parser starts on the PID only after the track and codec exist,
						// because flushVideoPacket writes to videoTrack.
						transportStream.startStreamVideo(program.PID, videoCodec);
					}

					// don't let any more video find be found
					videoProcessed = true;
					continue;
				}
			}

			if (program.isAudioStreamType() && !audioProcessed)
			{
				int streamAudioCodec = streamTypeToAudioCodec(program.streamType);
				if (streamAudioCodec >= 0)
				{
					// check our language filter
					boolean languageFiltered = false;
					String foundLanguageCodes = null;
					// Tag 10 descriptors are cast to LanguageDescriptor. Every code found is
					// gathered into foundLanguageCodes for logging. languageFiltered becomes true
					// when any code equals audioLanguageFilter ignoring case, or when there is no
					// filter and at least one code exists. For example, filter "ENG" with codes
					// "eng" and "spa" sets it through "eng".
					ArrayList<Descriptor> langDescriptors = program.descriptors.get(10);
					if (langDescriptors != null)
					{
						Iterator<Descriptor> ili = langDescriptors.iterator();
						while (ili.hasNext())
						{
							LanguageDescriptor languageDescriptor = (LanguageDescriptor) ili.next();
							Iterator<LanguageDescriptor.LanguageCode> codes = languageDescriptor.codes.values().iterator();
							while (codes.hasNext())
							{
								LanguageDescriptor.LanguageCode languageCode = codes.next();
								if (foundLanguageCodes == null)
									foundLanguageCodes = languageCode.code;
								else
									foundLanguageCodes += "" + languageCode.code;

								if (audioLanguageFilter != null && !languageCode.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
									continue;

								languageFiltered = true;
							}
						}
					}

					// A stream without language descriptors or codes is logged with a fixed
					// placeholder in place of the codes.
					if (langDescriptors == null || foundLanguageCodes == null)
						foundLanguageCodes = JSON.endsWith("", -61 - -27);

					// we have a language filter
					if (audioLanguageFilter != null && languageFiltered == false)
					{
						logInfo(JSON.endsWith("", 19 * 43) + program.PID + JSON.endsWith("", 63 * 27) + audioLanguageFilter);
						continue;
					}

					// we have a filter
					if (audioPIDFilter != -1 && audioPIDFilter != program.PID)
					{
						logInfo(Base64.startsWith(34 - 60, "") + program.PID + JSON.endsWith("", 968 / 214) + audioPIDFilter);
						continue;
					}

					// if we're not importing ac3 audio, move along
					if (streamAudioCodec == 1 && !importAC3)
					{
						logInfo(JSON.endsWith("", -7 + 103) + program.PID + Base64.startsWith(117 - 64, ""));
						continue;
					}

					// The PID moved since an earlier PMT: only the parser stream is swapped, while
					// audioTrack and audioCodec stay as first chosen.
					if (audioPID >= 0 && audioPID != program.PID)
					{
						if (audioPID >= 0)
							transportStream.stopStream(audioPID);
						transportStream.startStreamAudio(program.PID, audioCodec);

						logInfo(Base64.startsWith(-53 + 97, "") + Integer.toHexString(currentProgram.programNo)
								+ Base64.startsWith(58 - 13, "") + Integer.toHexString(program.PID)
								+ JSON.endsWith("", 51 * 41) + (audioPIDFilter >= 0 ? JSON.endsWith("", 10 - 20) + Integer.toHexString(audioPIDFilter) : audioLanguageFilter != null ? Base64.startsWith(-12 - -36, "") + audioLanguageFilter : JSON
										.endsWith("", 33 * 17))
								+ JSON.endsWith("", 1006 / 227) + FLVUtils.audioCodecToString(streamAudioCodec) + "" + program.streamType + JSON
										.endsWith("", -28 - 53) + foundLanguageCodes);

						sourceTrack.getStream().setMPEGTSAudioPID(audioPID);
						audioPID = program.PID;
					}
					else if (audioPID == -1)
					{
						logInfo(Base64.startsWith(35 * 27, "") + Integer.toHexString(currentProgram.programNo)
								+ Base64.startsWith(43 * 15, "") + Integer.toHexString(program.PID) + Base64.startsWith(15 - 55, "")
								+ (audioPIDFilter >= 0 ? JSON.endsWith("", 33 * 47) + Integer.toHexString(audioPIDFilter) : audioLanguageFilter != null ? JSON.endsWith("", 117 - 20) + audioLanguageFilter : JSON.endsWith("", 63 * 11))
								+ JSON.endsWith("", 9 * 49) + FLVUtils.audioCodecToString(streamAudioCodec) + "" + program.streamType + Base64
										.startsWith(122 + 56, "") + foundLanguageCodes);

						// First audio selection mirrors the video path: record the codec, create
						// and attach the track, copy the input track's info, then start the parser
						// on the PID last.
						audioCodec = streamAudioCodec;
						sourceTrack.getStream().setMPEGTSAudioPID(audioPID);
						audioPID = program.PID;

						audioTrack = new RTPTrack(JSON.endsWith("", -31 - -13));
						sourceTrack.getStream().addTrackInternal(audioTrack);
						audioTrack.setStream(sourceTrack.getStream());
						audioTrack.setTrackType(8);
						setAudioCodecId(sourceTrack, audioCodec);
						audioPacket.setCodec(audioCodec);

						RTPTrack inputTrack = sourceTrack.getStream().getTrack(JSON.endsWith("", 494 / 108));
						if (inputTrack != null)
						{
							Iterator<String> iti = inputTrack.getTrackInfoKeys().iterator();
							while (iti.hasNext())
							{
								String trackInfoKey = iti.next();
								String trackInfoValue = inputTrack.getTrackInfo(trackInfoKey);
								audioTrack.addTrackInfo(trackInfoKey, trackInfoValue);
							}

							audioTrack.extractCodecConfigFromTrackInfo();
						}

						transportStream.startStreamAudio(program.PID, audioCodec);
					}

					// don't let any more audio find be found
					audioProcessed = true;
					continue;
				}
			}

			// Reached only by streams not taken or skipped above; the tag 138 and tag 82
			// descriptors of each such stream are collected under its PID in the temporary map.
			if (!scteProcessed)
			{
				ArrayList<Descriptor> scteStreamDescriptions = program.descriptors.get(138);
				if (scteStreamDescriptions != null)
				for (Descriptor scteStreamDesc : scteStreamDescriptions)
				{
					ArrayList<Descriptor> scteTempList = scteDescriptorsByPidTemp.get(program.PID);
					if (scteTempList == null)
						scteTempList = new ArrayList<Descriptor>();

					scteTempList.add(scteStreamDesc);
					scteDescriptorsByPidTemp.put(program.PID, scteTempList);
					logInfo(Base64.startsWith(4 - -21, "") + program.PID);
				}

				scteStreamDescriptions = program.descriptors.get(82);
				if (scteStreamDescriptions != null)
				for (Descriptor scteStreamDesc : scteStreamDescriptions)
				{
					ArrayList<Descriptor> scteTempList = scteDescriptorsByPidTemp.get(program.PID);
					if (scteTempList == null)
						scteTempList = new ArrayList<Descriptor>();

					scteTempList.add(scteStreamDesc);
					scteDescriptorsByPidTemp.put(program.PID, scteTempList);
				}

				// The parser is started on every PID that has SCTE descriptors in this PMT,
				// including PIDs already running from an earlier one.
				if (scteDescriptorsByPidTemp.containsKey(program.PID))
				{
					transportStream.startStreamSCTE(program.PID);
				}
			}

			// scteProcessed stays false while SCTE streams are being collected, so in that case
			// every stream in the PMT is visited.
			if (videoProcessed && audioProcessed && scteProcessed)
				break;
		}

		// A video PID chosen by an earlier PMT but absent from this one is stopped and cleared;
		// videoTrack itself is kept.
		if (!videoProcessed && videoPID != -1)
		{
			logInfo(Base64.startsWith(121 + 53, "") + videoPID + Base64.startsWith(101 + 46, ""));
			transportStream.stopStream(videoPID);
			videoPID = -1;
		}

		if (!audioProcessed && audioPID != -1)
		{
			logInfo(Base64.startsWith(308 / 68, "") + audioPID + JSON.endsWith("", 692 / 146));
			transportStream.stopStream(audioPID);
			audioPID = -1;
		}

		// Merges the new SCTE set into the old one, then stops and removes PIDs missing from the
		// new set. For example, old {0x100, 0x101} and new {0x101, 0x102} merge to three PIDs, of
		// which 0x100 is stopped and removed.
		if (scteDescriptorsByPidTemp.size() > 0)
		{
			scteDescriptorsByPid.putAll(scteDescriptorsByPidTemp);
			Iterator<Integer> itr = scteDescriptorsByPid.keySet().iterator();
			while (itr.hasNext())
			{
				int scteStreamPid = itr.next();
				if (!scteDescriptorsByPidTemp.containsKey(scteStreamPid))
				{
					transportStream.stopStream(scteStreamPid);
					itr.remove();
				}
			}
		}
		else if (scteDescriptorsByPid.size() > 0)
		{
			Iterator<Integer> itr = scteDescriptorsByPid.keySet().iterator();
			while (itr.hasNext())
			{
				int scteStreamPid = itr.next();
				transportStream.stopStream(scteStreamPid);
				itr.remove();
			}
		}

	}

	@Override
	public void sitAvailable(SpliceInformationTable sit)
	{
		// Splice information tables are only logged; no cue is acted on here.
		logInfo(Base64.startsWith(-60 - -63, "") + sit.toString());
	}

	@Override
	public void adaptationFieldAvailable(AdaptationField adaptField)
	{
	}

	/**
	 * Receives one transport packet's worth of video payload, with pesHeader non-null only when a
	 * PES packet starts in it. The payload is either added straight to the current frame (aligned
	 * mode), or held in a temporary buffer until a start code marks the frame's first byte
	 * (unaligned mode). In both modes a PES header whose PTS differs from the frame in progress
	 * ends that frame.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (!videoStarted)
		{
			logInfo(JSON.endsWith("", 829 / 190));
			videoStarted = true;
		}

		// videoContinuityCounter holds the next expected value and is compared modulo 16 with the
		// 4-bit counter in the packet. For example, a first packet with counter 15 sets the field
		// to 16; the next must carry 0, since 16 % 16 = 0. A mismatch marks the frame broken for
		// flushVideoPacket, which resets the field to -1 so each frame seeds it again.
		if (packet.continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				// if our count not our expected count
				if (videoContinuityCounter % 16 != packet.continuityCounter)
				{
					videoContinuityOK = false;
				}
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = packet.continuityCounter + 1;
				videoContinuityOK = true;
			}
		}

		// if we need to set the high bits
		if (mapTimeToSystemTime && !highBitsSet)
		{
			if (pesHeader == null)
				return;

			if (!syncHighBits(pesHeader.PTS, pesHeader.DTS))
				return;
		}

		// Each payload gets its own array because fragments added to videoPacket keep pointing at
		// it until the frame is flushed.
		byte[] payload = new byte[payloadLength];
		packet.payloadRead(payload, 0, payloadLength);

		if (pesHeader != null && pesHeader.PTS >= 0)
			currentVideoPTS = pesHeader.PTS;

		// A header starts a new frame when its PTS differs from the frame being built, or after
		// more than videoExtensionCountMax headers in a row with the same PTS (30 by default).
		// Otherwise addPesLength grows the expected length, so one frame may span several PES
		// packets that share a PTS.
		if (videoIsAligned)
		{
			// look for new video packets
			if (pesHeader != null)
			{
				if (videoExtensionCount > videoExtensionCountMax || videoPacketPTS != currentVideoPTS)
				{
					// if we have a started video packet, flush it
					if (videoPacketStarted)
						flushVideoPacket(sourceTrack);

					startVideoPacket(sourceTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
					videoPacketStarted = true;
					videoPacketPTS = currentVideoPTS;
					videoExtensionCount = 0;
				}
				else
				{
					if (videoPacketStarted)
						addPesLength(sourceTrack, pesHeader.length);
					videoExtensionCount++;
				}
			}

			// add this payload no matter what
			appendVideoPayload(sourceTrack, packet.continuityCounter, payload, 0, payloadLength);
		}
		else if (videoTempBuffer != null)
		{
			// append the fragment to our temp buffer
			if (videoTempLen + payloadLength > videoTempBuffer.length)
				videoTempBuffer = Arrays.copyOf(videoTempBuffer, videoTempLen + payloadLength);
			System.arraycopy(payload, 0, videoTempBuffer, videoTempLen, payloadLength);
			videoTempLen += payloadLength;
			videoTempPacketCount++;

			// if we have two packets loaded, flush
			if (videoTempPacketCount >= 2)
			{
				// look for the 00 00 01 start code
				int zeroIndex = 0;
				// Looks for the first 00 00 01 in the held bytes; if none is found the loop ends
				// without starting a frame, and the held bytes are cleared below.
				while (zeroIndex < videoTempLen - 2)
				{
					if (videoTempBuffer[zeroIndex + 0] != 0x00 || videoTempBuffer[zeroIndex + 1] != 0x00 || videoTempBuffer[zeroIndex + 2] != 0x01)
					{
						zeroIndex++;
						continue;
					}

					// include a leading zero of a four byte start code
					if (zeroIndex > 0 && videoTempBuffer[zeroIndex - 1] == 0x00)
						zeroIndex--;

					// bytes before the start code belong to the started video packet
					if (zeroIndex > 0 && videoPacketStarted)
						appendVideoPayload(sourceTrack, -1, videoTempBuffer, 0, zeroIndex);

					if (videoPacketStarted)
						flushVideoPacket(sourceTrack);

					// A PES length of 0 turns off flushVideoPacket's byte-count check for
					// unaligned frames, leaving only the continuity check.
					startVideoPacket(sourceTrack, 0, videoTempPTS, videoTempDTS);
					videoPacketStarted = true;

					appendVideoPayload(sourceTrack, -1, videoTempBuffer, zeroIndex, videoTempLen - zeroIndex);
					break;
				}

				// The temp state is cleared and the method returns, because the current payload is
				// already inside the held bytes and must not be appended again.
				videoTempBuffer = null;
				videoTempPacketCount = 0;
				videoTempLen = 0;

				return;
			}
		}
		else
		{
			// look for new video packets
			if (pesHeader != null)
			{
				// In unaligned mode a new frame is not started at once: the timestamps are saved
				// and at least 1024 bytes are reserved, so the next payload can be joined before
				// the start-code search.
				if (videoExtensionCount > videoExtensionCountMax || videoPacketPTS != currentVideoPTS)
				{
					videoTempPESLength = pesHeader.length;
					videoTempPTS = pesHeader.PTS;
					videoTempDTS = pesHeader.DTS;

					videoTempBuffer = new byte[Math.max(1024, payloadLength)];
					videoTempPacketCount = 0;
					videoTempLen = 0;

					// append the fragment to our temp buffer
					System.arraycopy(payload, 0, videoTempBuffer, videoTempLen, payloadLength);
					videoTempLen += payloadLength;
					videoTempPacketCount++;

					videoPacketPTS = currentVideoPTS;
					videoExtensionCount = 0;
				}
				else
				{
					if (videoPacketStarted)
						addPesLength(sourceTrack, 0);
					videoExtensionCount++;
				}
			}

			// add this payload since we have started a packet
			if (videoTempBuffer == null)
				appendVideoPayload(sourceTrack, -1, payload, 0, payloadLength);
		}
	}

	/**
	 * Each PES header first flushes the previous audio PES, then starts a new one with the
	 * header's length and timestamps. A PES that already finished was flushed inside
	 * appendAudioPayload, so this flush then only resets state; an unfinished one is dropped here
	 * without being written.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (!audioStarted)
		{
			logInfo(Base64.startsWith(49 - -29, ""));
			audioStarted = true;
		}
		// if we need to set the high bits
		if (mapTimeToSystemTime && !highBitsSet)
		{
			if (pesHeader == null)
				return;

			if (!syncHighBits(pesHeader.PTS, pesHeader.DTS))
				return;
		}

		// if we have a new pesheader, flush audio packets
		if (pesHeader != null)
		{
			flushAudioFrames(sourceTrack);
			startAudioFrame(sourceTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
		}

		byte[] payload = new byte[payloadLength];
		packet.payloadRead(payload, 0, payloadLength);
		appendAudioPayload(sourceTrack, packet.continuityCounter, payload, 0, payloadLength);
	}

	/**
	 * sourceTrack is replaced on every call. The parser is created once and starts listening for
	 * the PAT, which begins the PAT, PMT and payload callback chain. Parse exceptions are caught
	 * and logged as the throttle allows, so the next block is still processed.
	 */
	protected void handleTransportStreamBlock(SocketAddress sourceAddress, RTPTrack trackInfo, byte[] buffer, int offset, int length)
	{
		sourceTrack = trackInfo;
		if (transportStream == null)
		{
			logInfo(Base64.startsWith(679 / 182, ""));
			transportStream = new MPEG2MPTS();
			transportStream.listen(this);

			transportStream.startStreamPAT();
		}

		try
		{
			transportStream.processNewBuffer(buffer, offset, length);
		}
		catch (IllegalArgumentException mpeg)
		{
			if (logThrottleDoLog())
				logWarn(JSON.endsWith("", 80 + 122) + mpeg.toString());
		}
		catch (IOException io)
		{
			if (logThrottleDoLog())
				logWarn(JSON.endsWith("", -21 - -19) + io.toString());
		}
		catch (Exception ex)
		{
			if (logThrottleDoLog())
				logError((JSON.endsWith("", 563 / 122) + ex.toString()));
		}

	}

	/**
	 * Derives the bits above the 33-bit PTS/DTS from the wall clock in 90 kHz ticks and seeds the
	 * four timestamp holders with them. rolloverHigh adds the packet's offset from the clock's low
	 * 33 bits to the full clock value. It is accepted only when the packet time, the clock's low
	 * bits and the candidate all lie at least one window away from 0 and from the 33-bit maximum.
	 * A false result makes the caller drop the payload and retry on a later header.
	 */
	private final boolean syncHighBits(long pts, long dts)
	{
		long currentSystemTime = System.currentTimeMillis() * 90L;
		long currentTime = currentSystemTime & SYSTEMTIME_ROLLOVERMASK;
		long packetTimestamp = dts >= 0L ? dts : pts;
		long timestampOffset = packetTimestamp - currentTime;
		long rolloverHigh = currentSystemTime + timestampOffset;
		long rolloverCandidate = rolloverHigh & SYSTEMTIME_ROLLOVERMASK;
		long rolloverWindow = systemTimeWindow * 90L;

		// Worked case with a 180000-tick window: clock 3*2^33 + 1000000 and packet 5000000 give an
		// offset of 4000000 and rolloverHigh 3*2^33 + 5000000. Every range check passes, and the
		// high bits are 3*2^33.
		if (packetTimestamp >= 0L && packetTimestamp >= rolloverWindow)
		{
			if (packetTimestamp <= SYSTEMTIME_ROLLOVERMASK - rolloverWindow)
			{
				if (rolloverCandidate >= rolloverWindow)
				{
					if (rolloverCandidate <= SYSTEMTIME_ROLLOVERMASK - rolloverWindow)
					{
						if (currentTime >= rolloverWindow)
						{
							if (currentTime <= SYSTEMTIME_ROLLOVERMASK - rolloverWindow)
							{
								// Nothing in this class clears highBitsSet, so the high bits are
								// chosen once, from the first timestamp that passes.
								highBitsSet = true;
								long highBits = rolloverHigh & SYSTEMTIME_HIGHMASK;
								logInfo(Base64.startsWith(-48 - 28, "") + Long.toHexString(highBits));
								audioTimecode.setHighBits(highBits);
								videoTimecode.setHighBits(highBits);
								videoPTS.setHighBits(highBits);
								videoDTS.setHighBits(highBits);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * A byte range within a shared array; tempChunks holds these and is emptied each time a video
	 * frame starts or is flushed.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * clear() drops the array reference and zeroes the counters; startVideoPacket and
	 * flushVideoPacket call it so no range outlives its frame.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int packetCount = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			packetCount = 0;
		}
	}

	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no reference, in which case getAdjTimecode returns -1.
	 */
	private long timeSyncReference = -1L;

	/**
	 * -1 means no stream of that kind is selected; pmtAvailable sets them and the PAT and PMT
	 * callbacks reset them to -1 when a stream goes away.
	 */
	private int videoPID = -1;
	private int audioPID = -1;
	/**
	 * Loaded in startup; -1, or null for the language, turns the filter off.
	 */
	private int videoPIDFilter = -1;
	private int audioPIDFilter = -1;
	private String audioLanguageFilter = null;
	private int programIDFilter = -1;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * videoPacketPTS is the PTS of the frame being built and currentVideoPTS the latest PTS seen;
	 * a difference between them marks a new frame.
	 */
	private long videoPacketPTS = -1;
	private long currentVideoPTS = -1;

	private int audioCodec = -1;
	/**
	 * -1 means no PES in progress; appendAudioPayload ignores payloads until startAudioFrame sets
	 * it, and flushes when audioBytesReceived reaches it.
	 */
	private int audioPESLength = -1;
	private int audioBytesReceived = 0;
	/**
	 * Stays true until the first flush where the config is known (any codec other than 10, or a
	 * codec-10 track that has a codec config); until then aligned audio is not written.
	 */
	private boolean audioConfigPending = true;

	/**
	 * Created with width 33 to match PTS and DTS; syncHighBits may seed its high bits.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);
	/**
	 * One packet object is reused for every audio frame, so fragments are cleared before each
	 * write.
	 */
	private RTPPacket audioPacket = new RTPPacket();
	// header bytes still to skip at the start of an aligned audio frame
	private int audioHeaderSkip = 0;

	/**
	 * Last AAC sample rate and channel indexes; -1 makes the first frame count as a config change.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;

	/**
	 * Set when a new AAC config is stored on the track, and cleared once that config has been
	 * written ahead of the audio.
	 */
	private boolean audioConfigChanged = false;
	// 0 unknown, 1 several frames per PES packet, -1 one frame per PES packet
	private int audioPESLayout = 0;

	// is the incoming audio data aligned with the rtp packet?
	private boolean audioIsAligned = false;
	// is the incoming video data aligned with the rtp packet?
	private boolean videoIsAligned = false;
	/**
	 * Number of consecutive same-PTS headers merged into the current frame; beyond
	 * videoExtensionCountMax a new frame is forced.
	 */
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;

	/**
	 * Becomes true at the first frame start and stays true, so every later frame start flushes the
	 * previous frame first.
	 */
	private boolean videoPacketStarted = false;
	/**
	 * Unaligned-mode holding area: the bytes held, how many payloads they came from, and the
	 * timestamps of the header that opened them.
	 */
	private byte[] videoTempBuffer = null;
	private int videoTempLen = 0;
	private int videoTempPacketCount = 0;
	private long videoTempPTS = 0;
	private long videoTempDTS = 0;
	@SuppressWarnings("unused")
	private int videoTempPESLength = 0;

	/**
	 * Whole-PES buffer for buffered audio, sized to the PES length plus any remainder and filled
	 * after the remainder's bytes.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Tail bytes that did not form a complete frame; the next buffered PES copies them to its
	 * front.
	 */
	private byte[] audioRemainder = null;

	// largest audio frame size seen
	private int maxAudioFrameSize = -1;
	private boolean rtpWrappedLogged = false;

	/**
	 * Audio continuity state, kept like the video counter but tracked in appendAudioPayload.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOK = true;

	private int videoContinuityCounter = -1;
	private boolean videoContinuityOK = true;
	/**
	 * Drop and log policy for frames found incomplete in flushVideoPacket; replaced by
	 * applySettings.
	 */
	private boolean dropIncompleteVideoFrames = true;
	private boolean logIncompleteVideoFrames = false;

	private int videoCodec = -1;
	/**
	 * Expected bytes of the frame; addPesLength can grow it, and 0 turns off the completeness
	 * check.
	 */
	private int videoPESLength = -1;
	private int videoBytesReceived = 0;

	/**
	 * Frames are not written until flushVideoPacket finds and writes a codec config, which clears
	 * this flag.
	 */
	private boolean videoConfigPending = true;

	/**
	 * Frame decode timestamp (DTS, or PTS when there is none), with PTS and DTS kept apart so
	 * flushVideoPacket can derive a composition offset when both are valid.
	 */
	private RolloverLong videoTimecode = new RolloverLong(33);
	private RolloverLong videoPTS = new RolloverLong(33);
	private boolean videoPTSValid = false;

	private RolloverLong videoDTS = new RolloverLong(33);
	private boolean videoDTSValid = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;

	/**
	 * Per-frame assembly helpers, reset together at every frame start and flush.
	 */
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment currentVideoFragment = null;

	private int tempChunkTotal = 0;
	private boolean tempChunkActive = false;
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	/**
	 * When on for codec 7 or 12, flushVideoPacket holds one frame back so that a following earlier
	 * timecode can pull it earlier; lastVideoTimecode is the highest timecode written so far on
	 * that path.
	 */
	private boolean adjustBFrameTimecodes = false;
	private RTPPacket heldVideoPacket = null;
	private long lastVideoTimecode = -1;
	/**
	 * Starts false and is read from the properties in startup; it decides whether PMTs are
	 * searched for SCTE streams.
	 */
	private boolean processSCTE = false;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	/**
	 * Allocated on first MP3 use and reused by every MP3 header parse, with the 4-byte array
	 * holding the bytes being examined.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	/**
	 * When on, timestamps are extended with high bits from the wall clock; systemTimeWindow is the
	 * margin in milliseconds that syncHighBits keeps from a 33-bit wrap.
	 */
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean highBitsSet = false;
	private boolean importAC3 = DEFAULT_IMPORTAC3;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(context, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1106 / 239));
	}

	/**
	 * Must run before packets arrive. Settings are read from the properties, then overlaid with
	 * the stream's own MPEG-TS context. The PID, program and language filters come from that
	 * context, with the stream's values passed as fallbacks. Finally the default packet types are
	 * set and the RTCP listener is registered.
	 */
	@Override
	public void startup(RTPTrack trackInfo)
	{
		// load default settings
		RTPDePacketizerMPEGTSContext defaultContext = new RTPDePacketizerMPEGTSContext();
		defaultContext.loadSettings(properties);
		applySettings(defaultContext);
		// processSCTE is read separately because it is not part of applySettings.
		processSCTE = properties.getPropertyBoolean(Base64.startsWith(454 / 112, ""), processSCTE);

		// load per stream settings
		RTPStream stream = trackInfo.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext streamContext2 = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();

			applySettings(streamContext2);

			// Each filter is read with the stream's current value as the fallback argument, so a
			// context that holds no value keeps the stream's value.
			audioPIDFilter = streamContext2.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			videoPIDFilter = streamContext2.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			programIDFilter = streamContext2.programIDFilter.get(stream.getMPEGTSProgramID());
			audioLanguageFilter = streamContext2.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());

		}
		catch (Exception ex)
		{
			// fall back to the stream's own filter values
			if (stream != null)
			{
				audioPIDFilter = stream.getMPEGTSAudioPID();
				videoPIDFilter = stream.getMPEGTSVideoPID();
				programIDFilter = stream.getMPEGTSProgramID();
				audioLanguageFilter = stream.getMPEGTSAudioLanguage();
			}
		}

		if (audioIsAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 82 + 113) + audioIsAligned);

		if (videoIsAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(-6 - -39, "") + videoIsAligned);

		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(57 - 9, "") + adjustBFrameTimecodes);

		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(-8 - -17, ""));

		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -9 + 38));

		// Starting packet types and codecs; pmtAvailable also calls setCodec on these packets for
		// the selected streams.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		// The generic RTCP handler gets its timecodes from this object through getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, trackInfo);
	}

	/**
	 * Each setting is read with its current field value as the fallback, so applying the defaults
	 * first and the stream context second layers stream values over the defaults.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext context)
	{
		audioIsAligned = context.audioIsAligned.get(audioIsAligned);
		videoIsAligned = context.videoIsAligned.get(videoIsAligned);
		adjustBFrameTimecodes = context.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = context.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = context.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = context.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = context.mapTimeToSystemTime.get(mapTimeToSystemTime);
		systemTimeWindow = context.mapTimeToSystemTimeWindow.get(systemTimeWindow);
		importAC3 = context.importAC3.get(importAC3);
	}

	/**
	 * Linear search of the {stream type, codec} rows; returns -1 for an unknown type.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	public static int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * A null sample type is rejected; otherwise a case-insensitive prefix match against either of
	 * two fixed strings decides.
	 */
	@Override
	public boolean canHandle(RTPTrack infoTrack)
	{
		String sampleType = infoTrack.getSampleType();
		if (sampleType == null)
			return false;

		if (sampleType.toLowerCase().startsWith(JSON.endsWith("", 1194 / 196))
				|| sampleType.toLowerCase().startsWith(JSON.endsWith("", 1073 / 179)))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns -1 until a time sync reference exists and rtcpHandler reports it ready for this
	 * track; after that, the reference is converted into the track's timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack infoTrack)
	{
		if (timeSyncReference != -1 && rtcpHandler.isTimeSyncReady(infoTrack, timeSyncReference))
		{
			return rtcpHandler.convertTimeSyncTimecode(timeSyncReference, infoTrack.getTimescale());
		}
		else
		{
			return -1L;
		}
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack trackInfo, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress, trackInfo, buffer, offset, length);
	}

	/**
	 * Does nothing: the parser, held packets and partial frames are left as they are.
	 */
	@Override
	public void shutdown(RTPTrack infoTrack)
	{
	}

	/**
	 * The base class processes the packet first. A block is taken as RTP-wrapped only when its
	 * first byte is not the sync byte, it is at least 200 bytes long, and byte 12 is the sync
	 * byte; for example, a 1328-byte datagram is 12 + 7*188. Padding is then removed, offset moves
	 * past the header and any extensions, and length shrinks to match.
	 */
	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack trackInfo, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(sourceAddress, trackInfo, buffer, offset, length);

		// if our byte is not sync but the sync byte follows an rtp header,
		// the transport stream packets are wrapped in rtp
		if (buffer[offset] != TS_SYNCBYTE && length >= TS_PACKETLEN + TS_RTPHEADER && buffer[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			int paddingLen = removeRTPPadding(buffer, offset, length);
			int v2FieldLen = skipRTPExtensions(buffer, offset, paddingLen, TS_RTPHEADER);
			offset += v2FieldLen;
			length = paddingLen - v2FieldLen;

			if (!rtpWrappedLogged)
			{
				logInfo(JSON.endsWith("", 818 / 143));
				rtpWrappedLogged = true;
			}
		}

		handleTransportStreamBlock(sourceAddress, trackInfo, buffer, offset, length);
	}

	/**
	 * Writes the frames of one finished audio PES. Nothing is written unless every byte of a known
	 * PES length arrived. Buffered PES payloads are scanned for codec-10 (AAC), codec-2 (MP3) or
	 * codec-1 (AC-3) frames, while a single aligned frame is written straight from audioPacket.
	 * Every exception is swallowed, so the per-PES reset at the end always runs.
	 */
	private final void flushAudioFrames(RTPTrack track)
	{
		try
		{
			if (audioPESLength > 0 && audioBytesReceived == audioPESLength)
			{
				int timescale = track.getTimescale();
				// Converts the 90 kHz style timestamp into milliseconds: with timescale 90000,
				// 180000 ticks give 2000 ms.
				long timecode = Math.round(audioTimecode.get() * 1000.0 / timescale);
				if (!audioIsAligned && audioBuffer != null)
				{
					// the bytes left over from the previous PES packet go first
					if (audioRemainder != null)
					{
						try
						{
							System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
						audioRemainder = null;
					}

					int consumed = 0;
					long frameTime = audioTimecode.get();
					// Slides one byte at a time past positions where no ADTS header decodes or the
					// size is not positive.
					if (audioCodec == 10)
					{
						int pos = 0;
						while (true)
						{
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
							if (frame == null)
							{
								pos++;
								continue;
							}

							int size = frame.getSize();
							if (size <= 0)
							{
								pos++;
								continue;
							}

							int nextPos = pos + size;
							// Stops once fewer than three bytes follow the candidate, so the
							// buffer's last frame, whose next sync word cannot be checked, is left
							// for audioRemainder.
							if (nextPos + 2 >= audioBuffer.length)
								break;

							// only take the frame if the next ADTS sync word follows it
							if ((audioBuffer[nextPos + 0] & 0xff) == 255 && (audioBuffer[nextPos + 1] & 0xf0) == 240)
							{
								boolean configChanged;
								if (aacRateIndex >= 0)
									configChanged = !AACUtils.compareFrameParams(audioBuffer, pos, aacRateIndex, aacChannelIndex);
								else
									configChanged = true;

								// The 7-byte header is stripped, plus 2 bytes when a CRC is
								// present, so a 300-byte frame without CRC writes 293 bytes
								// starting at pos + 7.
								int crcSize = frame.isErrorBitsAbsent() ? 0 : 2;
								if (configChanged)
								{
									aacRateIndex = frame.getRateIndex();
									aacChannelIndex = frame.getChannelIndex();
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
									audioTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									audioConfigChanged = true;
								}

								// Each frame gets its own timecode. frameTime grows by samples
								// times timescale divided by sample rate, in integer arithmetic:
								// 1024 * 90000 / 48000 is exactly 1920, but at 44100 Hz it is cut
								// to 2089.
								timecode = Math.round(frameTime * 1000.0 / timescale);
								if (audioConfigChanged)
								{
									if (audioCodec == 10)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(JSON.endsWith("", 71 + 95) + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
									}
									audioConfigChanged = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos + (7 + crcSize), size - (7 + crcSize));
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									frameTime += (long) (frame.getSampleCount() * timescale / sampleRate);
								else
									frameTime += (long) frame.getSampleCount();

								// consumed marks the end of the last accepted frame. For example,
								// frames of 300 bytes at 0, 300 and 600 in a 1000-byte buffer with
								// no sync word at 900 leave consumed at 600, and a 400-byte
								// remainder.
								pos += size;
								consumed = pos;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, size);
							}
							else
							{
								pos++;
							}

							// Ends the scan when fewer than eight bytes remain after pos.
							if (pos >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						int pos = 0;
						int frameCount = 0;
						while (true)
						{
							if (pos + 4 >= audioBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}

							// A result of 0 is treated as no MP3 header at pos, and the scan moves
							// on one byte.
							int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (syncHeader == 0)
							{
								pos++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								pos++;
								continue;
							}

							// The code takes a frame as frameSize + 4 bytes from its header. A
							// frame running past the buffer ends the scan once earlier frames were
							// found, leaving it as remainder; before any frame is found it is
							// taken as a false sync and skipped by one byte.
							if (pos + frameSize + 4 > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								pos++;
							}
							else
							{
								timecode = Math.round(frameTime * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
									frameTime += (long) (samplesPerFrame * timescale / frequency);
								else
									frameTime += (long) samplesPerFrame;

								pos += frameSize + 4;
								consumed = pos;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
						}
					}
					else if (audioCodec == 1)
					{
						int pos = 0;
						int frameCount = 0;
						// Same search for codec 1: AC3Utils decodes each candidate, an overrunning
						// frame ends the scan once a frame was found, and frame sizes are taken
						// whole with no header stripped.
						while (pos + 8 < audioBuffer.length)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
							if (frame == null)
							{
								pos++;
								continue;
							}

							int frameSize = frame.getFrameSize();
							if (frameSize <= 0)
							{
								pos++;
								continue;
							}

							if (pos + frameSize > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								pos++;
							}
							else
							{
								timecode = Math.round(frameTime * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									frameTime += (long) (samplesPerFrame * timescale / sampleRate);
								else
									frameTime += (long) samplesPerFrame;

								pos += frameSize;
								consumed = pos;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
						}
					}

					// keep an incomplete tail for the next PES packet unless it is too large
					int remaining = audioBuffer.length - consumed;
					if (remaining > 0 && (maxAudioFrameSize <= 0 || remaining <= maxAudioFrameSize * 3))
					{
						audioRemainder = new byte[remaining];
						try
						{
							System.arraycopy(audioBuffer, consumed, audioRemainder, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
					}
					audioBuffer = null;
				}

				// Audio written by the aligned path below waits until this clears; codec 10 also
				// needs a codec config on the track.
				if (audioConfigPending && (audioCodec != 10 || audioTrack.isCodecConfig()))
					audioConfigPending = false;

				// A config change recorded by appendAudioPayload is written now, at the PES
				// timecode, before any of this PES's frames.
				if (audioConfigChanged)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(Base64.startsWith(4 + 67, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
					}
					audioConfigChanged = false;
				}

				// Aligned mode with several frames per PES: frames are walked from the start of
				// audioBuffer, limited by the received byte count, each with its own timecode.
				if (!audioConfigPending && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long frameTime = audioTimecode.get();
						int pos = 0;
						int remaining = audioBytesReceived;
						if (audioCodec == 10)
						{
							while (true)
							{
								// For AAC, each step skips the 7-byte header, plus 2 CRC bytes
								// when present, and stops as soon as a header fails to decode or
								// the frame would run past the received bytes.
								if (remaining <= 7)
									break;

								long frameTimecode = Math.round(frameTime * 1000.0 / timescale);
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
								if (frame == null)
									break;

								remaining -= 7;
								pos += 7;
								int size = frame.getSize();
								if (size <= 7 || remaining < size - 7)
									break;

								if (debugLog)
									logDebug(JSON.endsWith("", 41 + 110) + frameTimecode);

								int crcSize = frame.isErrorBitsAbsent() ? 0 : 2;
								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos + crcSize, size - 7 - crcSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, frameTimecode);

								remaining -= size - 7;
								pos += size - 7;
								if (remaining <= 0)
									break;

								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									frameTime += (long) (frame.getSampleCount() * timescale / sampleRate);
								else
									frameTime += (long) frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// MP3 and AC-3 stop at the first position without a valid header or
							// with a frame running past the buffer; unlike the unaligned scans
							// they do not search forward.
							do
							{
								if (pos + 4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}

								int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (syncHeader == 0)
									break;

								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0 || pos + frameSize + 4 > audioBuffer.length)
									break;

								long frameTimecode = Math.round(frameTime * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, frameTimecode);

								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
									frameTime += (long) (samplesPerFrame * timescale / frequency);
								else
									frameTime += (long) samplesPerFrame;

								remaining -= frameSize + 4;
								pos += frameSize + 4;
							}
							while (remaining > 0);
						}
						else if (audioCodec == 1)
						{
							do
							{
								if (pos + 8 >= audioBuffer.length)
									break;

								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
								if (frame == null)
									break;

								int frameSize = frame.getFrameSize();
								if (frameSize <= 0 || pos + frameSize > audioBuffer.length)
									break;

								long frameTimecode = Math.round(frameTime * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, frameTimecode);

								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									frameTime += (long) (samplesPerFrame * timescale / sampleRate);
								else
									frameTime += (long) samplesPerFrame;

								remaining -= frameSize;
								pos += frameSize;
							}
							while (remaining > 0);
						}
					}
					else
					{
						// Single aligned frame: audioPacket already holds the header-stripped
						// fragments added by appendAudioPayload and is written at the PES
						// timecode.
						if (debugLog)
							logDebug(JSON.endsWith("", 76 + 4) + timecode);

						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Reset runs for written, incomplete and failed PES packets alike, so the next PES starts
		// clean; audioRemainder is kept across it.
		audioPESLength = -1;
		audioBytesReceived = 0;
		audioPacket.clearFragments();
		audioPESLayout = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOK = true;
	}

	/**
	 * Ends the current video frame and writes it when it is whole. A frame is dropped when it has
	 * a positive expected length that differs from the bytes received, or when its continuity
	 * broke while dropIncompleteVideoFrames is on. A whole frame gets start codes turned into
	 * lengths for codecs 7 and 12, a codec config written if none was yet, and is then written now
	 * or held for B-frame adjustment.
	 */
	private final void flushVideoPacket(RTPTrack track)
	{
		try
		{
			if (videoPESLength > 0 && videoBytesReceived != videoPESLength || dropIncompleteVideoFrames && !videoContinuityOK)
			{
				if (logIncompleteVideoFrames)
				{
					logWarn(Base64.startsWith(21 * 5, "") + videoBytesReceived + "" + videoPESLength + "" + videoContinuityOK
							+ JSON.endsWith("", 61 * 45) + videoTimecode.get());
				}
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = Math.round(videoTimecode.get() * 1000.0 / timescale);
				long timeOffset = 0L;
				// With both stamps valid the frame is written at its DTS, with the PTS-DTS gap as
				// its offset. For example, DTS 180000 and PTS 183003 at timescale 90000 give 2000
				// ms with an offset of 2033 - 2000 = 33 ms.
				if (videoPTSValid && videoDTSValid)
				{
					long ptsMillis = Math.round(videoPTS.get() * 1000.0 / timescale);
					long dtsMillis = Math.round(videoDTS.get() * 1000.0 / timescale);
					timecode = dtsMillis;
					timeOffset = ptsMillis - dtsMillis;
				}

				if (videoCodec == 7 || videoCodec == 12)
					convertStartCodesToLengths(videoPacket);

				// The H.264 config comes from the track when present, otherwise from the parameter
				// sets in this frame. Codecs 10 and 11 extract theirs from the frame. While no
				// config is found, the frame is not written.
				if (videoConfigPending)
				{
					byte[] codecConfig = null;
					switch (videoCodec)
					{
					case 7:
						codecConfig = videoTrack.getCodecConfig();
						if (codecConfig == null)
						{
							RTPPacketCodecConfigInfo h264CodecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
							if (h264CodecConfigInfo != null)
							{
								byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
								codecConfig = RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, profileLevelIdBytes);
								if (debugLog)
									logWarn(Base64.startsWith(836 / 177, "") + DebugUtils.formatBytesShort(codecConfig));
							}
						}
						break;
					case 10:
						codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
						break;
					case 11:
						codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
						break;
					default:
						break;
					}

					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
						videoConfigPending = false;
					}
				}

				if (!videoConfigPending)
				{
					if (debugLog)
						logDebug(Base64.startsWith(-3 - 10, "") + timecode);

					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeOffset);
					// Direct write path for every codec except 7 and 12 with adjustment on. For
					// codec 10, formatPacket decides whether to write. For codec 11, the frame may
					// become several packets, each written at its own millisecond timecode.
					if (videoCodec != 7 && videoCodec != 12 || !adjustBFrameTimecodes)
					{
						boolean doWrite = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;
						switch (videoCodec)
						{
						case 10:
							doWrite = MPEG4Utils.formatPacket(videoPacket, null);
							break;
						case 11:
							packets = MPEG2Utils.formatPacket(videoPacket, timecode);
							doWrite = packets.size() > 0;
							break;
						default:
							break;
						}

						if (doWrite)
						{
							if (packets != null)
							{
								for (RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
					else
					{
						// hold back one packet so a following earlier timecode can adjust it
						if (heldVideoPacket != null)
						{
							long heldTimecode = heldVideoPacket.getTimecode();
							if (timecode < heldTimecode)
							{
								long adjustedTimecode = (timecode + lastVideoTimecode) / 2L;
								long adjustedOffset = heldTimecode - adjustedTimecode;
								heldVideoPacket.setTimecode(adjustedTimecode);
								heldVideoPacket.setTimeoffset(adjustedOffset);
							}
							lastVideoTimecode = Math.max(lastVideoTimecode, heldVideoPacket.getTimecode());
							heldVideoPacket.write(videoTrack, heldVideoPacket.getTimecode());
						}
						// A clone is held because videoPacket is cleared and reused for the next
						// frame.
						heldVideoPacket = videoPacket.clone();
					}
				}
			}
		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
				logError(Base64.startsWith(32 - 42, "") + track.getTrackId() + JSON.endsWith("", -58 - 15), e);
		}

		// Reset happens whether the frame was written, dropped or failed, so continuity and byte
		// counts are seeded again by the next payload.
		videoPESLength = -1;
		videoBytesReceived = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		currentVideoFragment = null;
		tempChunkActive = false;
		tempChunkTotal = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuityCounter = -1;
		videoContinuityOK = true;
	}

	private final void startAudioFrame(RTPTrack track, int pesLength, long pts, long dts)
	{
		audioPESLength = pesLength;
		audioBytesReceived = 0;
		// For codec 10, aligned single frames skip a 7-byte header; appendAudioPayload adds 2 when
		// a CRC is present.
		audioHeaderSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		// The PES's DTS is used when present, otherwise its PTS, as the time of its first frame.
		audioTimecode.set(dts >= 0L ? dts : pts);
		audioPESLayout = 0;
		audioBuffer = null;
	}

	/**
	 * Grows the expected byte count when a same-PTS PES extends the frame; the unaligned path
	 * passes 0.
	 */
	private final void addPesLength(RTPTrack track, int length)
	{
		videoPESLength += length;
	}

	/**
	 * The timecode changes only when the header carries a timestamp, otherwise the previous one is
	 * kept. The PTS and DTS valid flags decide whether flushVideoPacket derives a composition
	 * offset.
	 */
	private final void startVideoPacket(RTPTrack track, int pesLength, long pts, long dts)
	{
		videoPESLength = pesLength;
		videoBytesReceived = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;
		if (dts >= 0L || pts >= 0L)
			videoTimecode.set(dts >= 0L ? dts : pts);

		videoPTSValid = false;
		if (pts >= 0L)
		{
			videoPTS.set(pts);
			videoPTSValid = true;
		}

		videoDTSValid = false;
		if (dts >= 0L)
		{
			videoDTS.set(dts);
			videoDTSValid = true;
		}

		pendingFragment.clear();
		currentVideoFragment = null;
		tempChunkActive = false;
		tempChunkTotal = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Adds one payload to the current audio PES. Payloads arriving before an audio track exists or
	 * before a PES starts are ignored. The length is cut to what the PES still needs: 184 bytes
	 * with 200 of 300 received keep 100. When the PES is exactly complete it is flushed at once.
	 */
	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int length)
	{
		if (continuityCounter >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				if (audioContinuityCounter % 16 != continuityCounter)
					audioContinuityOK = false;
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOK = true;
			}
		}

		if (audioTrack != null && audioPESLength >= 0)
		{
			if (audioBytesReceived + length > audioPESLength)
				length = audioPESLength - audioBytesReceived;

			int fragmentLen = length;
			int fragmentOffset = offset;
			if (audioIsAligned)
			{
				if (audioCodec == 10)
				{
					boolean configChanged = false;
					AACFrame frame = null;
					// Only the PES's first payload is decoded, since aligned mode expects a frame
					// header at the start of every PES.
					if (audioBytesReceived == 0 && fragmentLen >= 7)
					{
						frame = AACUtils.decodeFrame(buffer, fragmentOffset);
						if (aacRateIndex >= 0)
							configChanged = !AACUtils.compareFrameParams(buffer, fragmentOffset, aacRateIndex, aacChannelIndex);
						else
							configChanged = true;

						audioHeaderSkip = 7;
						if (frame != null)
							audioHeaderSkip += frame.isErrorBitsAbsent() ? 0 : 2;
					}

					// A PES longer than its first frame holds several frames (layout 1) and is
					// buffered whole; otherwise the frame is passed through as fragments.
					if (audioPESLayout == 0 && frame != null)
						audioPESLayout = audioPESLength > frame.getSize() ? 1 : -1;

					if (configChanged && frame != null)
					{
						aacRateIndex = frame.getRateIndex();
						aacChannelIndex = frame.getChannelIndex();
						byte[] codecConfig = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
						audioTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						audioConfigChanged = true;
					}
				}
				else if (audioCodec == 2)
				{
					if (audioBytesReceived == 0 && fragmentLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}

						try
						{
							System.arraycopy(buffer, fragmentOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e)
						{
						}

						int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							audioPESLayout = audioPESLength > frameSize + 4 ? 1 : -1;
						}
					}
				}
				else if (audioCodec == 1 && audioBytesReceived == 0 && fragmentLen >= 8)
				{
					AC3Frame frame = AC3Utils.decodeAC3Frame(buffer, fragmentOffset, fragmentLen - fragmentOffset);
					if (frame != null)
					{
						int frameSize = frame.getFrameSize();
						audioPESLayout = audioPESLength > frameSize ? 1 : -1;
					}
				}
			}

			if (audioIsAligned && audioPESLayout <= 0)
			{
				// a single aligned frame: skip its header and pass the rest through
				if (audioHeaderSkip > 0)
				{
					if (audioHeaderSkip <= fragmentLen)
					{
						fragmentLen -= audioHeaderSkip;
						fragmentOffset += audioHeaderSkip;
						audioHeaderSkip = 0;
					}
					else
					{
						audioHeaderSkip -= fragmentLen;
						fragmentOffset += fragmentLen;
						fragmentLen = 0;
					}
				}

				if (fragmentLen > 0)
				{
					// The fragment refers to the caller's payload array instead of copying it.
					PacketFragment fragment = new PacketFragment(buffer, fragmentOffset, fragmentLen);
					audioPacket.addFragment(fragment);
				}
			}
			else
			{
				// collect the whole PES payload after any leftover bytes
				int remainderLen = audioRemainder != null ? audioRemainder.length : 0;
				if (audioBuffer == null)
					audioBuffer = new byte[audioPESLength + remainderLen];

				try
				{
					System.arraycopy(buffer, offset, audioBuffer, remainderLen + audioBytesReceived, length);
				}
				catch (Exception e)
				{
				}
			}

			// Counts the cut length, so the equality check fires exactly once per PES.
			audioBytesReceived += length;
			if (audioBytesReceived == audioPESLength)
				flushAudioFrames(track);
		}
	}

	// replaces each start code with the four byte length of the unit that follows it
	private final void convertStartCodesToLengths(RTPPacket packet)
	{
		// Scans each fragment in steps of three. At a byte of 0 or 1 it walks back up to two bytes
		// looking for 00 00 01, so no three-byte code is missed. A code found is made four bytes
		// long. The previous code's four bytes are then overwritten with the size of its unit.
		// Positions are made absolute by adding the running totalLen, so a unit may span
		// fragments.
		int totalLen = 0;
		int lastUnitTotal = -1;
		int lastUnitPos = -1;
		int lastUnitOffset = -1;
		byte[] lastUnitBuffer = null;
		for (IPacketFragment fragment : packet.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();
			boolean changed = false;
			for (int pos = 0; pos < len; pos += 3)
			{
				if ((buffer[offset + pos] & 0xff) <= 1)
				{
					boolean found = false;
					boolean fourByteCode = false;
					int steps = 0;
					int startPos = pos;
					for (; (buffer[offset + pos] & 0xff) <= 1; pos--)
					{
						if (pos < len - 2 && (buffer[offset + pos + 0] == 0 && buffer[offset + pos + 1] == 0) && buffer[offset + pos + 2] == 1)
						{
							found = true;
							break;
						}

						if (++steps > 2 || pos <= 0)
							break;
					}

					if (!found)
					{
						pos = startPos;
					}
					else
					{
						// A zero just before 00 00 01 makes it a four-byte code, whose four bytes
						// become the length slot as they are.
						if (pos > 0 && buffer[offset + pos - 1] == 0)
						{
							pos--;
							fourByteCode = true;
						}

						// The previous unit's length runs from the end of its 4-byte slot to this
						// code: slots at absolute 0 and 20 give 20 - 0 - 4 = 16.
						if (lastUnitTotal >= 0)
							BufferUtils.intToByteArray(totalLen + pos - (lastUnitTotal + lastUnitPos) - 4, lastUnitBuffer, lastUnitOffset + lastUnitPos, 4);

						// widen a three byte start code to four bytes
						if (!fourByteCode)
						{
							// A three-byte code is widened by copying the fragment into an array
							// one byte longer with a zero inserted before the code; later
							// positions in this fragment then refer to the new array.
							int newLen = len + 1;
							byte[] expanded = new byte[newLen];
							int writePos = 0;
							if (pos > 0)
							{
								try
								{
									System.arraycopy(buffer, offset, expanded, writePos, pos);
								}
								catch (Exception e)
								{
								}
								writePos += pos;
							}

							expanded[writePos] = 0;
							writePos++;
							try
							{
								System.arraycopy(buffer, offset + pos, expanded, writePos, len - pos);
							}
							catch (Exception e)
							{
							}

							buffer = expanded;
							offset = 0;
							len = newLen;
							changed = true;
						}

						lastUnitTotal = totalLen;
						lastUnitPos = pos;
						lastUnitOffset = offset;
						lastUnitBuffer = buffer;
						// Skips past the slot just handled, so the next check starts after it.
						pos += 2;
					}
				}
			}

			if (changed)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
			totalLen += len;
		}

		// The last unit runs to the end of the packet, so its length is filled only after every
		// fragment has been sized.
		if (lastUnitTotal >= 0)
			BufferUtils.intToByteArray(totalLen - (lastUnitTotal + lastUnitPos) - 4, lastUnitBuffer, lastUnitOffset + lastUnitPos, 4);

		packet.setSize(totalLen);
	}

	/**
	 * Adds a video payload as a new fragment that refers to the caller's array, and counts its
	 * bytes against the expected PES length.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int length)
	{
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] lastBuffer = lastFragment.getBuffer();
			int lastLen = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();

			// a start code may be split across payloads, so join them into one fragment
			if (lastLen > 0 && (lastBuffer[lastOffset + (lastLen - 1)] & 0xff) <= 1)
			{
				byte[] joined = new byte[lastLen + length];
				int pos = 0;
				try
				{
					System.arraycopy(lastBuffer, lastOffset, joined, pos, lastLen);
				}
				catch (Exception e)
				{
				}
				pos += lastLen;

				try
				{
					System.arraycopy(buffer, offset, joined, pos, length);
				}
				catch (Exception e)
				{
				}
				pos += length;

				lastFragment.setBuffer(joined);
				lastFragment.setOffset(0);
				lastFragment.setLen(pos);
				videoBytesReceived += length;
				// The packet size is raised by hand because the bytes join an existing fragment
				// instead of being added as a new one.
				videoPacket.incSize(length);
				return;
			}
		}

		videoPacket.addFragment(new PacketFragment(buffer, offset, length));
		videoBytesReceived += length;
	}

}
