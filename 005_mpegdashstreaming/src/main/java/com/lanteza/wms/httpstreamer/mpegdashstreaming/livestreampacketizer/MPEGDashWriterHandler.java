/*
 * Turns a live stream's packets into MPEG-DASH fragmented-MP4 segments and serves them back by
 * chunk id or time. Packets enter through handlePacket to a LiveStreamPacketizerPacketHandler that
 * holds this object as its chunk writer. startChunk resets per-chunk state, addToChunk buffers
 * audio and video packets, and endChunk calls createChunkM4S. That method merges the packets by
 * timecode, optionally CENC-encrypts them, writes moof/mdat segments and moov init segments, and
 * files them in chunkSets[0]. Every event also appends a sequenced MPEGDashRepeaterHolder for
 * repeater replay. All shared state, including the chunk sets, is guarded by the single `lock`
 * object.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Per-stream DASH chunk writer whose read-side getters (chunks, init segments, mime types, counts,
 * indexStream) read the same chunk sets that createChunkM4S fills, all under the shared lock.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Application instance of the owning packetizer, captured in init.
	 */
	protected IApplicationInstance appInstance = null;

	public static final int BITRATE_DEFAULT_AUDIO = 96*1000;
	public static final int BITRATE_DEFAULT_VIDEO = 500*1000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;
	
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Receives every raw packet, sorts packets within a 600 ms window (set in init), and calls
	 * back into this writer to start, fill and end chunks.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	
	protected IMediaStream stream = null;
	/**
	 * Placeholder name until init or startStream replaces it with the real stream name.
	 */
	protected String streamName = JSON.endsWith("", 454 / 93);
	/**
	 * Handed to every chunk set through setLock, so the chunk set's own reads and this writer's
	 * updates synchronize on one monitor.
	 */
	protected Object lock = new Object();			//global lock for all storage change
	
	/**
	 * Start of the current chunk in milliseconds; -1 until startChunk sets it, and endChunk passes
	 * it to createChunkM4S as the segment start.
	 */
	protected long startTimecode = -1;
	
	/**
	 * Codec ids given to startChunk; endChunk builds a segment only when at least one of them is
	 * recognised by isVideoCodecId or isAudioCodecId.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * Non-config packets of the current chunk in arrival order; getSortedPackets drains both
	 * lists, and startChunk and endChunk clear them.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Id of the chunk being built; starts at 1, grows by one per endChunk, and tags each repeater
	 * holder and stored segment.
	 */
	protected long chunkId = 1;

	/**
	 * Four slots addressed through getChunkSetIndex or directly by runid; in this class
	 * createChunkSet is only ever called with 0, so slots 1 to 3 stay null.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];

	/**
	 * Passed to MPEGDashChunkSet.trim after each segment to bound how many chunks the set keeps.
	 */
	private int trimChunkCount = 5;
	/**
	 * createChunkM4S logs per-chunk details only while chunkId is at most this value; zero or less
	 * keeps logging for every chunk.
	 */
	private int chunkSetLimit = 10;
	private boolean logChunkDetails = false;
	private boolean logIndexDetails = false;
	
	/**
	 * Upper bound on how many consecutive chunks indexStream lists in an index.
	 */
	private int playlistChunkCount = 5;
	/**
	 * How many chunk ids back repeater holders are kept; see trimRepeaterHolders.
	 */
	private int repeaterRetainChunks = 5;
	
	/**
	 * Measured bitrates in bits per second; -1 means not yet measured, and each is set only once,
	 * from the first segment with a positive duration.
	 */
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;

	/**
	 * Divides chunk end times in milliseconds when converting them to the video timescale.
	 */
	private int timecodeDivisor = 1000;	// timecodes in ms

	/**
	 * Frames per second measured once from the first video segment; -1 until then.
	 */
	private double frameRate = -1;
	
	private boolean mpdPublishTime = false;
	/**
	 * Target chunk length in milliseconds, forwarded to the packet handler in init.
	 */
	private int chunkDurationTarget = 10000;
	private long minimumUpdatePeriod = -1;
	private boolean strictSpecComplianceForAST = false;
	
	/**
	 * Current CENC settings; startChunk may replace them per chunk and endChunk builds a new
	 * encryptor from them before each segment.
	 */
	private CencInfo encInfo = null;
	private ICencEncryptor encryptor = null;
	/**
	 * Key id last logged, so a key change is logged once rather than on every chunk.
	 */
	private String lastKid = null;
	
	/**
	 * Sequence number the next repeater holder receives; holders are constructed with the current
	 * value and it is incremented when they are added, so stored holders carry consecutive
	 * sequences.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest holder count seen after trimming.
	 */
	private int maxRepeaterCount = 0;
	
	/**
	 * Secret used in startChunk to turn a repeater key into the playback encryption key.
	 */
	private String repeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;	
	
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}

	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			// Clamps the -1 "not measured" marker to 0 for callers.
			return bitrateAudio >= 0 ? bitrateAudio : 0;
		}		
	}
	
	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo >= 0 ? bitrateVideo : 0;
		}		
	}

	public long getBitrate()
	{
		synchronized(lock)
		{
			// Nested getters re-enter the same monitor, which Java allows, so the sum is read
			// consistently.
			return getBitrateAudio() + getBitrateVideo();
		}		
	}

	/**
	 * Replaces whatever set was in the slot with an empty one bound to the shared lock; only slot
	 * 0 gets its three mime types.
	 */
	private final MPEGDashChunkSet createChunkSet(int indexType)
	{
		chunkSets[indexType] = new MPEGDashChunkSet();
		MPEGDashChunkSet chunkSet = chunkSets[indexType];
		
		chunkSet.setLock(lock);
		
		switch(indexType)
		{
			case 0:
				chunkSet.setAudioMimeType(Base64.startsWith(-5 - 56, ""));
				chunkSet.setVideoMimeType(JSON.endsWith("", -60 - -23));
				chunkSet.setMediaMimeType(Base64.startsWith(1034 / 186, ""));
				break;
			default:
				break;
		}
		
		return chunkSet;
	}
	
	/**
	 * Drops buffered packets, restarts chunk numbering at 1 and replaces chunk set 0, discarding
	 * earlier segments; repeater holders, bitrates and frame rate are left as they were.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();
			chunkId = 1;
			
			// add the first MediaChunkSet
			createChunkSet(0);
		}
	}

	/**
	 * Must run before any packet arrives: it reads tuning properties (each defaulting to the
	 * current field value), wires the packet handler to this writer and creates chunk set 0, and
	 * getContextStr depends on liveStreamPacketizer being set here.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		
		trimChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 125 + 92), trimChunkCount);
		playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 326 / 66), playlistChunkCount);
		repeaterRetainChunks = liveStreamPacketizer.props.getPropertyInt(Base64.startsWith(418 / 64, ""), repeaterRetainChunks);

		chunkDurationTarget =  liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 8 - 9), chunkDurationTarget);

		minimumUpdatePeriod =  liveStreamPacketizer.props.getPropertyLong(Base64.startsWith(45 * 15, ""), minimumUpdatePeriod);
		
		mpdPublishTime = liveStreamPacketizer.props.getPropertyBoolean(Base64.startsWith(35 - 28, ""), mpdPublishTime);
		
		strictSpecComplianceForAST = liveStreamPacketizer.props.getPropertyBoolean(Base64.startsWith(59 * 15, ""), strictSpecComplianceForAST);

		chunkSetLimit = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 1076 / 248), chunkSetLimit);
		// A second property key is read with the first result as its default, so the second key
		// wins when both are set.
		chunkSetLimit = liveStreamPacketizer.props.getPropertyInt(JSON.endsWith("", 10 + 52), chunkSetLimit);

		// debug properties
		logChunkDetails = liveStreamPacketizer.props.getPropertyBoolean(Base64.startsWith(17 * 13, ""), logChunkDetails);
		logIndexDetails = liveStreamPacketizer.props.getPropertyBoolean(Base64.startsWith(73 + 78, ""), logIndexDetails);
		
		// secondary encryption secret used for the repeater
		repeaterEncryptionSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;
		
		appInstance = liveStreamPacketizer.getApplicationInstance();
		
		this.streamName = streamName;
		// The handler must know its writer before the sort time and duration target matter, since
		// it calls back into this object.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		
		// add the first list of chunkSets
		createChunkSet(0);
	}

	/**
	 * Forwards the packet untouched; all chunking decisions are made in the handler.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(packetHandler != null)
			packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Stores the stream under the lock, then starts the handler outside it.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			streamName = stream.getName();
		}
		
		if(packetHandler != null)
			packetHandler.startStream(stream);
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		
		// The holder records the current sequence and chunk id, so a repeater receives the codec
		// change at the same place in the chunk stream; type 6 marks audio codec info here, and
		// type 5 marks video codec info in setCodecInfoVideo.
		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		rh.setRepeaterType(6);
		rh.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(rh);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}		
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		
		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		rh.setRepeaterType(5);
		rh.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(rh);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}		
	}

	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}

	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}
	
	public boolean isPacketizeData()
	{
		return true;
	}
	
	/**
	 * Increments the counter before taking the lock; together with construction from the current
	 * counter value, holders created and added one after another get sequences 0, 1, 2 and so on,
	 * which getRepeaterItemsMPEGDash relies on.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder rh)
	{
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(rh);
		}
	}

	/**
	 * Returns -1 when no holders are stored, otherwise the sequence of the newest one.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(lock)
		{
			int rptCount = repeaterHolders.size();
			if (rptCount > 0)
			{
				lastSequence = repeaterHolders.get(rptCount-1).getSequence();
			}
		}
		
		return lastSequence;
	}

	/**
	 * A negative fromSequence copies every holder. Otherwise the start position comes from the
	 * difference to the oldest stored sequence: oldest 100 and fromSequence 103 give pos 3, so
	 * holders from index 3 on are added. A sequence older than the oldest (pos below 0) adds
	 * nothing, as does one past the newest.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> list, long fromSequence)
	{
		synchronized(lock)
		{
			if (fromSequence < 0)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int rptCount = repeaterHolders.size();
				if (rptCount > 0)
				{
					int pos = (int) (fromSequence - repeaterHolders.get(0).getSequence());
					if (pos >= 0)
					{
						for(int i=pos;i<rptCount;i++)
							list.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Runs under the lock from endChunk. With curChunkId 12 and repeaterRetainChunks 5, holders
	 * with chunkId below 7 are removed from the front. The loop stops at the first kept holder
	 * because holders are appended in chunk order.
	 */
	private final void trimRepeaterHolders(long curChunkId)
	{
		// remove the older repeater chunks
		int rptCount = repeaterHolders.size();
		while(rptCount > 0)
		{
			if (repeaterHolders.get(0).getChunkId() < curChunkId-repeaterRetainChunks)
			{
				repeaterHolders.remove(0);
				rptCount--;
			}
			else
				break;
		}
		
		// Tracks the peak number of retained holders.
		if (repeaterHolders.size() > maxRepeaterCount)
			maxRepeaterCount = repeaterHolders.size();
	}
	
	// repeater add
	public void resetStream()
	{
		addRepeaterHolder(new MPEGDashRepeaterHolder(repeaterSequence, chunkId));
	}
	
	/**
	 * Begins a chunk: stores its start time and codec ids, empties the packet lists and settles
	 * the encryption settings before recording a start holder for repeaters.
	 */
	public void startChunk(int runid, int videoCodecId, int audioCodecId, long startTimecode, String repeaterContext, CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.startTimecode = startTimecode;

			audioPackets.clear();
			videoPackets.clear();

			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;

			// Settings passed with the chunk (from a repeater source) take priority; otherwise the
			// packetizer supplies them for this chunk id.
			if (encInfo != null)
			{
				this.encInfo = encInfo;
				
				// translate the repeater encryption key to the playback encryption key
				// and update the encInfo encKeyBytes
				byte[] repeaterKeyBytes = this.encInfo.getEncRepeaterBytes();
				if (repeaterKeyBytes != null)
				{
					byte[] keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterKeyBytes, repeaterEncryptionSharedSecret, repeaterContext);
					
					if(keyBytes != null)
					{
						this.encInfo.setEncKeyBytes(keyBytes);
					}
				}
				
				String kid = encInfo.getKID();
				// Logs the key id and chunk id only when the key id differs from the one seen
				// last.
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(Base64.startsWith(19 * 7, "")+getContextStr()+JSON.endsWith("", 39 * 7)+chunkId+JSON.endsWith("", 32 + 32)+kid);
					lastKid = kid;
				}
			}
			else
			{
				this.encInfo = liveStreamPacketizer.updateCencInfo(chunkId);
			}

			// A missing context falls back to the origin context so the holder always records one
			// when the origin has it.
			if (repeaterContext == null)
				repeaterContext = originRepeaterContext;
		}
		
		// Built after the lock is released, capturing the settled encInfo for this chunk.
		addRepeaterHolder(new MPEGDashRepeaterHolder(repeaterSequence, chunkId, runid, videoCodecId, audioCodecId, startTimecode, repeaterContext, this.encInfo));
	}
	
	/**
	 * Codec config packets (type 8 audio, 9 video) are neither buffered nor sent to repeaters,
	 * because the codec info setters carry them. Data and other packet types are not buffered but
	 * still get a repeater holder.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder pktHolder)
	{
		int packetType = pktHolder.getType();
		AMFPacket packet = pktHolder.getPacket();

		boolean isConfig = false;

		synchronized(lock)
		{
			switch (packetType)
			{
				case 8:		// audio
					isConfig = FLVUtils.isAudioCodecConfig(packet);
					
					if (!isConfig)
						audioPackets.add(pktHolder);

					break;
				case 9:		// video
					isConfig = FLVUtils.isVideoCodecConfig(packet);

					if (!isConfig)
						videoPackets.add(pktHolder);

					break;
				default:
					break;
			}
		}
		
		if (!isConfig)
			addRepeaterHolder(new MPEGDashRepeaterHolder(repeaterSequence, chunkId, pktHolder));
	}
	
	/**
	 * Two-way merge of the audio and video lists by timecode, draining both; on equal times audio
	 * goes first. Audio [0, 23, 46] and video [0, 33] give a0, v0, a23, v33, a46. Each list must
	 * already be in timecode order. Empty lists give an empty result.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		int audioSize, videoSize;
		
		List<LiveStreamPacketizerPacketHolder> sortedPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
				
		synchronized(lock)
		{
			audioSize = audioPackets.size();
			videoSize = videoPackets.size();
			
			while (true)
			{
				if (audioSize == 0 && videoSize == 0)
					break;
				
				LiveStreamPacketizerPacketHolder pktHolder;

				// Long.MAX_VALUE stands for an empty list, so the other list always wins the
				// comparison.
				long aTime = Long.MAX_VALUE;
				if (audioSize > 0)
					aTime = audioPackets.get(0).getTimecode();
				
				long vTime = Long.MAX_VALUE;
				if (videoSize > 0)
					vTime = videoPackets.get(0).getTimecode();
				
				if (aTime <= vTime)
				{
					pktHolder = audioPackets.remove(0);
					audioSize--;
				}
				else
				{
					pktHolder = videoPackets.remove(0);
					videoSize--;
				}
				
				sortedPackets.add(pktHolder);
				
				// The loop exits here once both lists are drained, so the check at the loop head
				// only matters when both start empty.
				if (audioSize == 0 && videoSize == 0)
					break;
			}
		}

		return sortedPackets;
	}

	/**
	 * Ids 7 and 12 are the ones createChunkM4S handles as H.264 and H.265.
	 */
	private final boolean isVideoCodecId(int codecId)
	{
		if (codecId == 7 || codecId == 12)
			return true;

		return false;
	}
	
	/**
	 * Id 10 is the one createChunkM4S treats as AAC; ids 2 and 1 are also accepted and written
	 * with a one-byte audio header.
	 */
	private final boolean isAudioCodecId(int codecId)
	{
		if (codecId == 10 || codecId == 2 || codecId == 1) 
			return true;
		
		return false;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isAudioCodecId(audioCodecId);
	}
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isVideoCodecId(videoCodecId);
	}
	
	/**
	 * Closes the current chunk: builds its segments, records an end holder carrying the end
	 * timecode, trims old holders and advances chunkId. Each step runs for every call, whether or
	 * not a segment was built.
	 */
	public void endChunk(long timecode)
	{
		long sTimecode, eTimecode;
		
		sTimecode = startTimecode;
		eTimecode = timecode;
		
		// A fresh encryptor is created for each chunk from the current settings, after startChunk
		// has settled them.
		if (this.encInfo != null)
			encryptor = CencEncryptorFactory.createEncryptor(encInfo);
	
		if (isVideoCodecId(videoCodecId) || isAudioCodecId(audioCodecId) )
		{
			createChunkM4S(sTimecode, eTimecode);
		}
		
		// add the repeater chunkset block
		MPEGDashRepeaterHolder rh = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, timecode);
		// Done by hand here rather than through addRepeaterHolder so that adding, trimming and the
		// chunkId increment all happen in one locked step.
		repeaterSequence++;		// increment before adding
		
		synchronized(lock)
		{
			repeaterHolders.add(rh);
			
			trimRepeaterHolders(chunkId);
			
			chunkId++;
			
			// getSortedPackets has already drained the lists when a segment was built; clearing
			// here covers chunks whose codecs were not recognised.
			audioPackets.clear();
			videoPackets.clear();
		}
	}
	
	/**
	 * AAC timing state lives in fields, not locals, so the sample-count prediction carries over
	 * from one chunk to the next.
	 */
	private AACFrame aacFrame = null;
	private int lastAacSampleRate = -1;
	private long aacNextTimecode = -1;
	private int aacSampleCount = -1;
	
	private boolean logAacTiming = false;

	/**
	 * Builds one chunk's segments: merges the packets, converts each to an MP4 sample (encrypting
	 * when an encryptor exists), writes segments and init segments for three outputs (combined,
	 * audio only, video only), then updates bitrates and stores the results.
	 */
	public void createChunkM4S(long sTimecode, long eTimecode)
	{
		// Draining happens before chunkId is read, so packets added afterwards belong to the next
		// chunk.
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();

		long chunkId;
		MediaCodecInfoAudio codecInfoAudio;
		MediaCodecInfoVideo codecInfoVideo;
		
		// get the current chunk counter and codec info
		synchronized(lock)
		{
			chunkId = this.chunkId;

			codecInfoAudio = this.codecInfoAudio;
			codecInfoVideo = this.codecInfoVideo;
		}
		
		// Boxed once and used as the key when storing the audio and video chunks.
		Long l_chunkId = new Long(chunkId);
		
		boolean logChunk = true;
		
		if (chunkSetLimit > 0 && chunkId > chunkSetLimit) // only log for the first chunkSetLimit chunks
			logChunk = false;
		
		// An empty chunk stores nothing; endChunk still advances chunkId, leaving a gap in the
		// stored ids.
		if(packets.size() <= 0)
		{
			if(logChunk)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(1070 / 220, "")+getContextStr()+Base64.startsWith(47 + 90, "")+chunkId+Base64.startsWith(-14 - 59, ""));
			
			return;
		}
		
		// Six containers for the segment and init bytes of the combined, audio and video outputs;
		// the first constructor argument (0, 2, 1) tells them apart.
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList mediaFragments = mediaChunk.getFragments();

		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList audioFragments = audioChunk.getFragments();

		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList videoFragments = videoChunk.getFragments();

		MPEGDashDashChunk mediaInitChunk = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList mediaInitFragments = mediaInitChunk.getFragments();

		MPEGDashDashChunk audioInitChunk = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList audioInitFragments = audioInitChunk.getFragments();

		MPEGDashDashChunk videoInitChunk = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList videoInitFragments = videoInitChunk.getFragments();

		HTTPStreamerPendingFragment videoPendingFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioPendingFragment = new HTTPStreamerPendingFragment();

		long lastVideoTimecode = -1;
		long lastVideoDuration = -1;

		long audioLastTimecode = -1;
		long lastAudioTimecode = -1;
		long lastAudioDuration = -1;

		// Video samples are always timed in 90 kHz units.
		int timescaleVideo = 90000;

		int audioStreamdAdded = 0;
		int videoFramesAdded = 0;
		int videoKeyFrames = 0;
		int audioBytesAdded = 0;
		int videoBytesAdded = 0;

		// Audio defaults to 48000 units per second; an AAC config replaces it with the stream's
		// sample rate.
		int timescaleAudio = 48000;
		int audioCodecType = -1;
		int videoCodecType = -1;

		if (codecInfoAudio != null)
		{
			byte[] codecConfigBytes = codecInfoAudio.getCodecConfig();
			if (codecConfigBytes != null)
			{
				audioCodecType = codecInfoAudio.getCodecId();

				if (audioCodecType == 10)		// AAC
				{
					// The decoded frame is kept in a field; the AAC timing code below reads its
					// sample count.
					aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
					if (aacFrame != null)
						timescaleAudio = aacFrame.getSampleRate();
				}
			}
		}

		if (codecInfoVideo != null)
		{
			byte[] codecConfigBytes = codecInfoVideo.getCodecConfig();
			if (codecConfigBytes != null)
			{
				videoCodecType = codecInfoVideo.getCodecId();
			}
		}

		List<MPEGDashSampleAuxiliaryData> videoKeyInfo = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioKeyInfo = new ArrayList<MPEGDashSampleAuxiliaryData>();
		MPEGDashSampleAuxiliaryData sampleInfo = null;
		
		// Each NAL unit in a video payload is preceded by a 4-byte big-endian length.
		int lenHeaderSize = 4;
		
		for (LiveStreamPacketizerPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			int pktType = packet.getType();
			int pktSize = packet.getSize();
			byte[] pktData = packet.getData();
			
			long pktTimecode = packet.getAbsTimecode();

			// Milliseconds are scaled to each timescale with integer math: 1000 ms becomes 90000
			// video units, and at 44100 Hz it becomes 44100 audio units.
			long timecode = ( pktTimecode * timescaleVideo / 1000);			// adjust timecode based on the video timescale
			long timecodeTrunc = ( pktTimecode * timescaleAudio / 1000);		// adjust timecode based on the audio timescale
			
			// track the expected AAC timecode from the frame sample count
			if (pktType == 8 && FLVUtils.getAudioCodec(packet) == 10 && !FLVUtils.isAudioCodecConfig(packet))
			{
				if(aacFrame != null)
				{
					// set the next timecode if not valid or sample rate is changing
					if(lastAacSampleRate == -1 || lastAacSampleRate != timescaleAudio)
					{
						lastAacSampleRate = timescaleAudio;
						aacNextTimecode = (long)Math.round(timecodeTrunc * timescaleAudio / 1000.0);
					}
					else
					{
						long frameStartTimecode = aacNextTimecode + aacSampleCount;
						long aacTimecode = Math.round((double)frameStartTimecode * 1000.0 / (double)lastAacSampleRate);
						int timecodeDiff = (int)Math.abs(aacTimecode - pktTimecode);

						if(logAacTiming)
							System.out.println(Base64.startsWith(99 + 64, "")+timecodeDiff+JSON.endsWith("", 798 / 155)+aacTimecode+""+pktTimecode+""+lastAacSampleRate);

						if(timecodeDiff <= 1)
						{
							timecode = (long)Math.round((double)(frameStartTimecode * 90000) / (double)lastAacSampleRate);
							aacNextTimecode = frameStartTimecode;
						}
						else
						{
							aacNextTimecode = (long)Math.round(timecodeTrunc * timescaleAudio / 1000.0);
							if(logAacTiming)
								System.out.println(Base64.startsWith(1 - 25, "")+aacNextTimecode);
						}
					}

					// The count comes from the decoded config, so it stays the same for every
					// frame until the config changes.
					aacSampleCount = aacFrame.getSampleCount();
				}
			}
			
			if ( pktType == 9)
			{
				// Config packets are skipped here as a second guard, even though addToChunk
				// already filters them.
				if ( FLVUtils.isVideoCodecConfig(packet))
					continue;
				
				// video header size is fixed
				int headerSize = 5;
				
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				// Composition offset converted to 90 kHz; 40 ms becomes 3600.
				int ctts = ( timecodeOffset * timescaleVideo / 1000);
				
				int frameType = FLVUtils.getFrameType(packet.getFirstByte());	// first byte specifies if it's KF or not

				PacketFragmentList encFragmentList = new PacketFragmentList();
				
				// Video frame packets are in the format:
				// 4 byte NAL length
				// NAL data (length based on NAL length)
				// ... repeats to packet end
				if (encryptor != null)
				{
					int offset = headerSize;
					
					// Start a new video encoding set
					sampleInfo = new MPEGDashSampleAuxiliaryData();
					// The value returned on starting encryption is stored as this sample's IV in
					// the auxiliary data.
					sampleInfo.iv = encryptor.startEncryption();

					while (true)
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleInfo.new MPEGDashSubSample();

						// start at header and loop to packet end
						if (offset < pktSize && (offset+lenHeaderSize) <= pktSize)
						{
							// NAL size (field length)
							int nalSize = BufferUtils.byteArrayToInt(pktData, offset, lenHeaderSize);
							
							int encryptBlockSize = encryptor.getBlockSize();
							
							// leading bytes of a slice NAL that are left in the clear
							int maxSizeNotEncrypted = 12;

							if (nalSize > 0 && (offset + lenHeaderSize + nalSize) <= pktSize)
							{
								// nal type tells us how to process the encryption
								switch(pktData[offset + lenHeaderSize] & 0x1F)
								{
									case 1: // non-IDR slice
									case 5: // IDR slice
										// Slices no longer than the clear prefix plus one block
										// stay entirely clear: with a 16-byte block, a 20-byte NAL
										// gives 24 bytes, which is at most 28, so nothing is
										// encrypted.
										if (lenHeaderSize+nalSize <= maxSizeNotEncrypted+encryptBlockSize)
										{
											// too small to encrypt, send the data in the clear
											subSample.clearDataSize = lenHeaderSize+nalSize;
											subSample.encryptedDataSize = 0;

											encFragmentList.addPacketFragment(new PacketFragment(pktData, offset, lenHeaderSize+nalSize));
											
											offset += subSample.clearDataSize;
										}
										else 
										{	
											// encrypt a whole number of cipher blocks, the rest stays in the clear
											subSample.encryptedDataSize = ((lenHeaderSize+nalSize-maxSizeNotEncrypted)/encryptBlockSize)*encryptBlockSize;
											subSample.clearDataSize = (lenHeaderSize+nalSize) - subSample.encryptedDataSize;

											encFragmentList.addPacketFragment(new PacketFragment(pktData, offset, subSample.clearDataSize));
											
											int dataOffset = offset+subSample.clearDataSize;
											encFragmentList.addPacketFragment(new PacketFragment(encryptor.encryptData(pktData, dataOffset, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
											
											// update the offset (clear, encrypt)
											offset = dataOffset+subSample.encryptedDataSize;
										}
										break;
										
									default:		// for other types of NAL units just pass them in the clear
										subSample.clearDataSize = lenHeaderSize+nalSize;
										subSample.encryptedDataSize = 0;
										
										encFragmentList.addPacketFragment(new PacketFragment(pktData, offset, subSample.clearDataSize));
										offset += subSample.clearDataSize;
										break;
								}

								sampleInfo.subSamples.add(subSample);
								continue;
							}

							// invalid NAL size, mark the rest of the packet as clear
							subSample.clearDataSize = pktSize - offset;
							subSample.encryptedDataSize = 0;
							sampleInfo.subSamples.add(subSample);
						}

						// One auxiliary-data entry per video sample, in sample order, which
						// saiz/saio/senc writing depends on.
						videoKeyInfo.add(sampleInfo);
						break;
					}
				}
				else
				{
					// Without encryption the whole payload after the header is one fragment that
					// references the packet buffer.
					encFragmentList.addPacketFragment(new PacketFragment(pktData, headerSize, pktSize - headerSize));
				}
				
				// set up the packet
				MP4MediaPacket frame = new MP4MediaPacket();
				frame.setType(9);
				frame.getFragmentList().addPacketFragments(encFragmentList);
				frame.setTimecode(timecode);
				frame.setCTTS(ctts);
				frame.setFrameType(frameType);
				
				// Frame type 1 marks a key frame; the count only feeds the log.
				if (frameType == 1)		// key frame
					videoKeyFrames++;

				videoPendingFragment.frames.add(frame);
				videoPendingFragment.size += encFragmentList.size();

				if (videoPendingFragment.startTime == -1)
				{
					// The first video sample's 90 kHz time becomes the fragment's base decode
					// time.
					videoPendingFragment.startTime = timecode;
					
					if (logChunk && logChunkDetails)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(1387 / 252, "")+getContextStr()+Base64.startsWith(91 + 111, "")+chunkId+Base64.startsWith(63 - 45, "")+pktTimecode+Base64.startsWith(84 + 74, "")+videoPendingFragment.startTime);
				}
			
				if (lastVideoTimecode >= 0 && timecode > lastVideoDuration)
				{
					lastVideoDuration = timecode - lastVideoTimecode;
				}
			
				lastVideoTimecode = timecode;
				videoFramesAdded++;
				// Byte counts exclude headers and are taken before encryption; they feed the
				// bitrate calculation.
				videoBytesAdded += pktSize - headerSize;
			}
			else if (pktType == 8 && !FLVUtils.isAudioCodecConfig(packet))
			{
				// Two audio header bytes by default; codec ids 2 and 1 have one.
				int headerSize = 2;

				if(FLVUtils.getAudioCodec(packet) == 2 || FLVUtils.getAudioCodec(packet) == 1)
					headerSize = 1;

				// set up the packet
				MP4MediaPacket frame = new MP4MediaPacket();
				frame.setType(8);
				
				// add the timecode to the frame
				frame.setTimecode(timecodeTrunc);
				frame.setFrameType(0);

				// if encryption
				if (encryptor != null)
				{
					// Audio is encrypted as a single run with no subsamples; an auxiliary entry is
					// kept only when encryption returned data.
					sampleInfo = new MPEGDashSampleAuxiliaryData();
					sampleInfo.iv = encryptor.startEncryption();

					byte[] dataEncrypted = encryptor.encryptData(pktData, headerSize, pktSize - headerSize);
					
					if (dataEncrypted != null)
						audioKeyInfo.add(sampleInfo);
					
					frame.getFragmentList().addPacketFragment(new PacketFragment(dataEncrypted, 0, dataEncrypted.length));
				}
				else
				{
					frame.getFragmentList().addPacketFragment(new PacketFragment(pktData, headerSize, pktSize - headerSize));
				}
				
				audioPendingFragment.frames.add(frame);
				audioPendingFragment.size += frame.getSize();

				if (audioPendingFragment.startTime == -1)
				{
					audioPendingFragment.startTime = timecodeTrunc;

					if (logChunk && logChunkDetails)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(71 + 63, "")+getContextStr()+Base64.startsWith(185 / 35, "")+chunkId+Base64.startsWith(12 + 40, "")+pktTimecode+Base64.startsWith(111 + 15, "")+audioPendingFragment.startTime);
				}

				// Remembers the gap between the last two audio samples so the fragment can be
				// extended by one frame length at the end.
				if(lastAudioTimecode >= 0 && timecodeTrunc > lastAudioTimecode)
				{
					lastAudioDuration = timecodeTrunc - lastAudioTimecode;
				}
				
				lastAudioTimecode = timecodeTrunc;
				audioStreamdAdded++;
				audioBytesAdded += pktSize - headerSize;
			}
		}

		int trackId = 1;
		MP4FragmentWriterContext popupContext = new MP4FragmentWriterContext();

		// A track exists in this chunk only if it contributed bytes.
		boolean hasVideo = videoPendingFragment.size > 0;
		boolean hasAudio = audioPendingFragment.size > 0;

		if (logChunk && logChunkDetails)
		{
			// Compares the two start times in seconds; a gap over 1.021 s is logged as a warning,
			// and only when detail logging is on.
			double startDiff = videoPendingFragment.startTime/(double)timescaleVideo - audioPendingFragment.startTime/(double)timescaleAudio;
			
			startDiff =  Math.round(Math.abs(startDiff) * 1000) / 1000D;
			
			if (startDiff > 1.021)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 824 / 162)+getContextStr()+Base64.startsWith(-20 + 35, "")+chunkId+Base64.startsWith(1330 / 191, "")+startDiff);
			}
		}
		
		MP4FragmentWriterMedia mfwVideo = null;
		if (hasVideo)
		{
			// end the fragment at the chunk end time, converted to the video timescale
			if (lastVideoDuration >= 0)
			{
				lastVideoTimecode = eTimecode * timescaleVideo / timecodeDivisor;
			}
			
			videoPendingFragment.duration = lastVideoTimecode - videoPendingFragment.startTime;
			if (logChunk && logChunkDetails)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(930 / 215, "")+getContextStr()+Base64.startsWith(651 / 213, "")+chunkId+JSON.endsWith("", 26 + 59)+videoPendingFragment.duration);

			// add the video info to the media writer info
			mfwVideo = new MP4FragmentWriterMedia();
			
			// set the encryption context
			mfwVideo.cencInfo = encInfo;
			mfwVideo.sampleAuxData = videoKeyInfo;
			
			mfwVideo.packets = videoPendingFragment.frames;
			mfwVideo.lastTimecode = lastVideoTimecode;
			mfwVideo.writeUUID = false;
			mfwVideo.timescaleAdjust = 1L;
			
			mfwVideo.timescale = timescaleVideo;
			// The chunk id doubles as the moof sequence number, narrowed to int.
			mfwVideo.sequenceNumber = (int) chunkId;
			mfwVideo.playReadySampleData = null;
			mfwVideo.startTimecode = videoPendingFragment.startTime;
			mfwVideo.duration = videoPendingFragment.duration;
			mfwVideo.trunFlags = 2821;

			mfwVideo.trackId = trackId++;
			mfwVideo.trackType = 9;
			// An unknown video codec is written as id 7.
			mfwVideo.trackCodec = (videoCodecType == -1 ? 7 : videoCodecType);
			mfwVideo.trackTimescale = timescaleVideo;
			mfwVideo.trackDuration = videoPendingFragment.duration;
			mfwVideo.trackWidth = 0;
			mfwVideo.trackHeight = 0;
			mfwVideo.trackAVCCBytes = null;
			mfwVideo.tfhdFlags = 58;
			
			// Valid encryption settings add a flag bit to the track fragment header.
			if (encInfo != null && encInfo.isValid())
				mfwVideo.tfhdFlags |= 0x20000;
			
			mfwVideo.tfhdSampleDescriptionIndex = 1;
			mfwVideo.tfhdDefaultSampleDuration = 0;
			mfwVideo.tfhdDefaultSampleSize = 0;
			mfwVideo.tfhdDefaultSampleFlags = 0;

			mfwVideo.mediaSize = videoPendingFragment.size;
			
			// The codec config is split into parameter sets and re-encoded before being stored on
			// the track; width and height come from decoding the result and stay 0 if any step
			// returns null.
			if (codecInfoVideo != null)
			{
				byte[] codecConfigBytes = codecInfoVideo.getCodecConfig();
				if (codecConfigBytes != null)
				{
					switch (videoCodecType)
					{
						case 7:		// H.264
							H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
							if (h264CodecConfigParts != null)
							{
								RTPPacketCodecConfigInfo videoRTPCodecConfigInfo = new RTPPacketCodecConfigInfo();
								videoRTPCodecConfigInfo.sps = h264CodecConfigParts.sps;
								videoRTPCodecConfigInfo.ppss = new ArrayList<>();
								videoRTPCodecConfigInfo.ppss.addAll(h264CodecConfigParts.ppss);

								byte[] avcCBytes = H264Utils.codecConfigInfoToAVCC(videoRTPCodecConfigInfo, h264CodecConfigParts.profileLevel);
								if (avcCBytes != null)
								{
									mfwVideo.trackAVCCBytes = avcCBytes;
				
									H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(mfwVideo.trackAVCCBytes);
									if (h264CodecConfigInfo != null)
									{
										mfwVideo.trackWidth = h264CodecConfigInfo.getDisplayWidth();
										mfwVideo.trackHeight = h264CodecConfigInfo.getDisplayHeight();
									}
								}
							}
							break;
						case 12:	// H.265
							H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(codecConfigBytes, 0, codecConfigBytes.length);
							if (h265CodecConfigParts != null)
							{
								RTPPacketCodecConfigInfo videoRTPCodecConfigInfo = new RTPPacketCodecConfigInfo();
								videoRTPCodecConfigInfo.vps = h265CodecConfigParts.vps;
								videoRTPCodecConfigInfo.sps = h265CodecConfigParts.sps;
								videoRTPCodecConfigInfo.ppss = new ArrayList<>();
								videoRTPCodecConfigInfo.ppss.addAll(h265CodecConfigParts.ppss);

								byte[] hvCCBytes = H265Utils.codecConfigInfoToHVCC(videoRTPCodecConfigInfo);
								if (hvCCBytes != null)
								{
									mfwVideo.trackHVCCBytes = hvCCBytes;
				
									H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(mfwVideo.trackHVCCBytes);
									if (h265CodecConfigInfo != null)
									{
										mfwVideo.trackWidth = h265CodecConfigInfo.getDisplayWidth();
										mfwVideo.trackHeight = h265CodecConfigInfo.getDisplayHeight();
									}
								}
							}
							break;
						default:
							break;
					}
				}
			}		
		}

		MP4FragmentWriterMedia mfwAudio = null;
		if (hasAudio)
		{
			// Audio ends one frame after its last sample: last 94208 plus gap 1024 gives 95232,
			// and the duration is measured from the fragment start.
			audioLastTimecode = lastAudioTimecode;

			if (lastAudioDuration >= 0)
			{
				audioLastTimecode += lastAudioDuration;
			}

			audioPendingFragment.duration = audioLastTimecode - audioPendingFragment.startTime;
			if (logChunk && logChunkDetails)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(909 / 227, "")+getContextStr()+Base64.startsWith(44 + 21, "")+chunkId+Base64.startsWith(22 + 113, "")+audioPendingFragment.duration);

			// add the audio info to the media writer info
			mfwAudio = new MP4FragmentWriterMedia();
			
			// set the encryption context
			mfwAudio.cencInfo = encInfo;
			mfwAudio.sampleAuxData = audioKeyInfo;

			mfwAudio.packets = audioPendingFragment.frames;
			mfwAudio.lastTimecode = audioLastTimecode;
			mfwAudio.writeUUID = false;
			mfwAudio.timescaleAdjust = 1L;
			
			mfwAudio.timescale = timescaleAudio;
			mfwAudio.sequenceNumber = (int) chunkId;
			mfwAudio.playReadySampleData = null;
			mfwAudio.startTimecode = audioPendingFragment.startTime;
			mfwAudio.duration = audioPendingFragment.duration;
			mfwAudio.trunFlags = 769;

			mfwAudio.trackId = trackId++;
			mfwAudio.trackType = 8;
			// An unknown audio codec is written as id 10.
			mfwAudio.trackCodec = (audioCodecType != -1 ? audioCodecType : 10);
			mfwAudio.trackTimescale = timescaleAudio;
			mfwAudio.trackAudioSampleRate = timescaleAudio;
			
			mfwAudio.trackDuration = audioPendingFragment.duration;
			mfwAudio.trackWidth = 0;
			mfwAudio.trackHeight = 0;
			mfwAudio.trackAVCCBytes = null;
			mfwAudio.tfhdFlags = 58;
			
			if (encInfo != null && encInfo.isValid())
				mfwAudio.tfhdFlags |= 0x20000;
			
			mfwAudio.tfhdSampleDescriptionIndex = 1;
			mfwAudio.tfhdDefaultSampleDuration = 0;
			mfwAudio.tfhdDefaultSampleSize = 0;
			mfwAudio.tfhdDefaultSampleFlags = 0;		

			mfwAudio.mediaSize = audioPendingFragment.size;

			if (codecInfoAudio != null)
			{
				// The channel count and raw codec config go straight into the init segment's audio
				// sample entry.
				mfwAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
				
				byte[] codecConfigBytes = codecInfoAudio.getCodecConfig();
				if (codecConfigBytes != null)
				{
					mfwAudio.trackAudioCodecConfigBytes = codecConfigBytes;
				}
			}
		}

		// Brand values used by the segment's styp box; they are replaced with init-segment brands
		// after the segment loop.
		if (hasAudio)
		{
			mfwAudio.majorBrand = Base64.startsWith(-20 - 48, "");
			mfwAudio.compatibleBrands = new String[2];
			mfwAudio.compatibleBrands[0] = Base64.startsWith(8 + 38, "");
			mfwAudio.compatibleBrands[1] = Base64.startsWith(15 * 17, "");
		}

		if (hasVideo)
		{
			mfwVideo.majorBrand = JSON.endsWith("", -60 - 33);
			mfwVideo.compatibleBrands = new String[2];
			mfwVideo.compatibleBrands[0] = Base64.startsWith(116 + 49, "");
			mfwVideo.compatibleBrands[1] = Base64.startsWith(37 * 37, "");
		}

		// MOOF and MDAT together
		for(int runid=0; runid<3; runid++)
		{
			PacketFragmentList fragmentList = null;
			MP4FragmentWriterMedia audio = null;
			MP4FragmentWriterMedia video = null;
			MP4FragmentWriterMedia fw = null;
			List<MP4FragmentWriterMedia> mediaList = null;
			
			trackId = 1;
			
			switch(runid)
			{
				case 0:		// media
					if (!hasVideo && !hasAudio)
						continue;
					
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					
					if (hasVideo)
					{
						video = mfwVideo;
						video.trackId = trackId++;
						mediaList.add(video);
					}
					
					if (hasAudio)
					{
						audio = mfwAudio;
						audio.trackId = trackId++;
						mediaList.add(audio);
					}

					fragmentList = mediaFragments;
					break;
				case 1:		// audio
					if (!hasAudio)
						continue;

					audio = mfwAudio;
					audio.trackId = trackId++;
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mfwAudio);
					fragmentList = audioFragments;
					break;
				case 2:		// video
					if (!hasVideo)
						continue;

					video = mfwVideo;
					video.trackId = trackId++;
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mfwVideo);
					fragmentList = videoFragments;
					break;
				default:
					break;
			}
			
			// Video is preferred as the track that supplies the mfhd sequence number and pssh
			// data.
			fw = video;
			if (fw == null)
				fw = audio;

			MP4FragmentWriterContext writerContext = popupContext;
			// The buffer holds only headers up to the mdat header; sample bytes are appended
			// afterwards as fragments that point at the frames' own buffers.
			int headersize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audio, video);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audio, video);
			byte[] data = new byte[headersize + moofHeaderSize];

			int offset = 0;

			offset = MP4FragmentWriter.writeAtomSTYP(data, offset, writerContext, audio, video);
			offset = MP4FragmentWriter.writeAtomSIDX(data, offset, writerContext, audio, video, moofHeaderSize);

			// The moof start is remembered so saio offsets can be written relative to it.
			int moofPos = offset;

			offset = MP4FragmentWriter.writeStartMOOF(data, offset, writerContext);
			offset = MP4FragmentWriter.writeAtomMFHD(data, offset, writerContext, fw);

			if (fw.cencInfo != null && fw.cencInfo.isValid())
			{
				for(CencDRMInfo drm : ((Collection<CencDRMInfo>)fw.cencInfo.getDRMs().values()))
					offset = MP4FragmentWriter.writeAtomPSSH(data, offset, writerContext, fw.cencInfo, drm);
			}

			// Each track's trun data offset starts after the moof and mdat headers and grows by
			// the media sizes of the tracks before it. The payload loop below appends tracks in
			// the same order, and the two orders must stay matched.
			long mdatOffset = moofHeaderSize;
			for (MP4FragmentWriterMedia mfw : mediaList)
			{
				offset = MP4FragmentWriter.writeStartTRAF(data, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(data, offset, writerContext, mfw);
				offset = MP4FragmentWriter.writeAtomTFDT(data, offset, writerContext, mfw);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(data, offset, writerContext, mfw, mdatOffset);
				
				if (mfw.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(data, offset, writerContext, mfw);

				if (encInfo != null)
				{
					// saio is told where senc will begin (end of saiz plus saio's own size) so it
					// can point at the auxiliary data.
					int saizEnd = MP4FragmentWriter.writeAtomSAIZ(data, offset, writerContext, mfw);
					offset = MP4FragmentWriter.writeAtomSAIO(data, saizEnd, writerContext, mfw, moofPos, saizEnd+MP4FragmentWriter.getSAIOSize(mfw));
					offset = MP4FragmentWriter.writeAtomSENC(data, offset, writerContext, mfw);
					
					// Rotating keys add sample-group boxes that tie samples to their key.
					if (encInfo.getIsRotatingKeys())
					{
						offset = MP4FragmentWriter.writeAtomSBGP(data, offset, writerContext, mfw);
						offset = MP4FragmentWriter.writeAtomSGPD(data, offset, writerContext, mfw);
					}
				}
				
				offset = MP4FragmentWriter.writeStopTRAF(data, offset, writerContext);
				mdatOffset += mfw.mediaSize;
			}

			offset = MP4FragmentWriter.writeStopMOOF(data, offset, writerContext);
			offset = MP4FragmentWriter.writeStartMDAT(data, offset, writerContext);
			
			// The header fragment goes first; sample fragments follow in track and sample order.
			fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
			
			for (MP4FragmentWriterMedia mfw : mediaList)
			{
				int packetCount = mfw.packets.size();
				
				for(int i=0;i<packetCount;i++)
				{
					IMP4MediaPacket frame = (IMP4MediaPacket)mfw.packets.get(i);
					for (IPacketFragment fragment : (List<IPacketFragment>)(List)frame.getFragmentList().getFragments())
					{
						fragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
						// offset keeps counting payload bytes past the header buffer before
						// writeStopMDAT is called.
						offset += fragment.getLen();
					}
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(data, offset, writerContext);
		}
						
		// Init segments get a four-entry brand list; entry 0 depends on whether encryption is
		// valid, and entry 1 on the codec and, below, on which output is written.
		if (hasAudio)
		{
			mfwAudio.majorBrand = JSON.endsWith("", -25 - -38);
			mfwAudio.compatibleBrands = new String[4];
			mfwAudio.compatibleBrands = new String[4];
			mfwAudio.compatibleBrands[0] = (encInfo != null && encInfo.isValid()) ? Base64.startsWith(49 + 5, "") : JSON.endsWith("", 430 / 89);
			if (audioCodecType == 10)
				mfwAudio.compatibleBrands[1] = Base64.startsWith(13 - -55, "");
			else if (audioCodecType == 1)
				mfwAudio.compatibleBrands[1] = JSON.endsWith("", 1439 / 240);
			mfwAudio.compatibleBrands[2] = JSON.endsWith("", -22 - 14);
			mfwAudio.compatibleBrands[3] = JSON.endsWith("", 42 + 84);
			mfwAudio.componentName = Base64.startsWith(35 * 45, "");
		}
		
		if (hasVideo)
		{
			mfwVideo.majorBrand = Base64.startsWith(29 + 6, "");
			mfwVideo.compatibleBrands = new String[4];
			mfwVideo.compatibleBrands[0] = (encInfo != null && encInfo.isValid()) ? Base64.startsWith(13 * 53, "") : JSON.endsWith("", 22 - -12);
			mfwVideo.compatibleBrands[1] = Base64.startsWith(805 / 138, "");
			mfwVideo.compatibleBrands[2] = JSON.endsWith("", 692 / 216);
			mfwVideo.compatibleBrands[3] = JSON.endsWith("", 42 + 80);
			mfwVideo.componentName = JSON.endsWith("", 61 - -1);
		}

		long realTimeTotal = 0;

		// init segments (FTYP and MOOV)
		for(int runid=0; runid<3; runid++)
		{
			trackId = 1;
			
			PacketFragmentList fragmentList = null;
			MP4FragmentWriterMedia audio = null;
			MP4FragmentWriterMedia video = null;
			List<MP4FragmentWriterMedia> mediaList = null;
			String popupDescription = "";

			MP4FragmentWriterContext writerContext = popupContext;
			
			switch(runid)
			{
				case 0:		// media
					if (!hasVideo && !hasAudio)
						continue;

					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					
					if (hasVideo)
					{
						video = mfwVideo;
						video.trackId = trackId++;
						video.compatibleBrands[1] = Base64.startsWith(-20 - 27, "");
						mediaList.add(video);
					}
					
					if (hasAudio)
					{
						audio = mfwAudio;
						audio.trackId = trackId++;
						audio.compatibleBrands[1] = Base64.startsWith(218 / 45, "");
						mediaList.add(audio);
					}

					fragmentList = mediaInitFragments;
					popupDescription = JSON.endsWith("", 17 + 71);
					break;
				case 1:		// audio
					if (!hasAudio)
						continue;

					audio = mfwAudio;
					audio.compatibleBrands[1] = JSON.endsWith("", 594 / 153);
					audio.trackId = trackId++;
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mfwAudio);
					fragmentList = audioInitFragments;
					popupDescription = JSON.endsWith("", 97 + 44);
					break;
				case 2:		// video
					if (!hasVideo)
						continue;

					video = mfwVideo;
					video.compatibleBrands[1] = Base64.startsWith(1592 / 234, "");
					video.trackId = trackId++;
					mediaList = new ArrayList<MP4FragmentWriterMedia>();
					mediaList.add(mfwVideo);
					fragmentList = videoInitFragments;
					popupDescription = JSON.endsWith("", 227 / 34);
					break;
				default:
					break;
			}
			
			MP4FragmentWriterMedia mfw = video;
			if (mfw == null)
				mfw = audio;

			// The buffer is sized up front, so the writer calls below must fill exactly this many
			// bytes.
			int headersize = MP4FragmentWriter.getDashInitFileSize(audio, video, false);
			byte[] data = new byte[headersize];

			int offset = 0;

			offset = MP4FragmentWriter.writeAtomFTYP(data, offset, writerContext, mfw);
			offset = MP4FragmentWriter.writeStartMOOV(data, offset, writerContext);

			// trackId has already moved past the last assigned track, so mvhd receives the next
			// free id: 3 for the combined output with two tracks.
			offset = MP4FragmentWriter.writeAtomMVHD(data, offset, writerContext, mfw, trackId);

			// pssh boxes are written for any non-null settings here, whereas the segment loop also
			// requires them to be valid.
			if (mfw.cencInfo != null)
			{
				for(CencDRMInfo drm : ((Collection<CencDRMInfo>)mfw.cencInfo.getDRMs().values()))
					offset = MP4FragmentWriter.writeAtomPSSH(data, offset, writerContext, mfw.cencInfo, drm);
			}

			offset = MP4FragmentWriter.writeAtomIODS(data, offset, writerContext, audio, video);
			offset = MP4FragmentWriter.writeStartMVEX(data, offset, writerContext);
			
			// All trex boxes sit in mvex before any trak box.
			for (MP4FragmentWriterMedia pw : mediaList)
			{
				offset = MP4FragmentWriter.writeAtomTREX(data, offset, writerContext, pw);
			}

			offset = MP4FragmentWriter.writeStopMVEX(data, offset, writerContext);

			for (MP4FragmentWriterMedia pw : mediaList)
			{
				offset = MP4FragmentWriter.writeStartTRAK(data, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTKHD(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeStartMDIA(data, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomMDHD(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeAtomHDLR(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeStartMINF(data, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomVMHDSMHD(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeStartDINF(data, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomDREF(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeStopDINF(data, offset, writerContext);
				offset = MP4FragmentWriter.writeStartSTBL(data, offset, writerContext);

				offset = MP4FragmentWriter.writeAtomSTSD(data, offset, writerContext, pw);
				// Sample tables are written empty because every sample lives in the moof/mdat
				// segments.
				offset = MP4FragmentWriter.writeAtomSTTSEmpty(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeAtomSTSCEmpty(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeAtomSTSZEmpty(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeAtomSTCOEmpty(data, offset, writerContext, pw);
				offset = MP4FragmentWriter.writeStopSTBL(data, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMINF(data, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMDIA(data, offset, writerContext);
				offset = MP4FragmentWriter.writeStopTRAK(data, offset, writerContext);
			}
			
			MP4FragmentWriter.writeStopMOOV(data, offset, writerContext);
			
			fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
										
			// Converts the primary track's duration to milliseconds: 900000 at 90000 becomes 10000
			// ms. Only pass 0's value is kept for bitrate and frame rate.
			long mediaFragmentDuration = hasVideo ? videoPendingFragment.duration : audioPendingFragment.duration;
			
			if (mediaFragmentDuration > 0)
			{
				mediaFragmentDuration = mediaFragmentDuration * 1000 / (hasVideo ? mfwVideo.trackTimescale : mfwAudio.trackTimescale);			// get the duration in MS
			}
			
			if (runid == 0)
				realTimeTotal = mediaFragmentDuration;

			// Track counts in the log depend on which output this pass wrote.
			if (logChunk)
			{
				String trackCounts = JSON.endsWith("", 961 / 150);
				if (JSON.endsWith("", 49 * 15).equals(popupDescription))
				{
					trackCounts = Base64.startsWith(1052 / 254, "")+audioStreamdAdded+""+videoFramesAdded+""+videoKeyFrames;
				}
				else if (JSON.endsWith("", 78 - 49).equals(popupDescription))
				{
					trackCounts = JSON.endsWith("", 1024 / 237)+audioStreamdAdded;
				}
				else if (JSON.endsWith("", -19 - -59).equals(popupDescription))
				{
					trackCounts = Base64.startsWith(33 * 33, "")+videoFramesAdded+""+videoKeyFrames;
				}
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(1 - -5, "")+getContextStr()+Base64.startsWith(53 * 9, "")+chunkId+Base64.startsWith(33 * 11, "")+popupDescription+trackCounts+Base64.startsWith(9 * 61, "")+mediaFragmentDuration);
			}
		}
		
		// video is the primary track when present
		MP4FragmentWriterMedia mfwPrimary = hasVideo ? mfwVideo : mfwAudio;

		// The combined chunk follows the primary track's timescale and timing.
		mediaChunk.setTimescale(mfwPrimary.timescale);
		mediaChunk.setTimecode(mfwPrimary.startTimecode);
		mediaChunk.setDuration(mfwPrimary.duration);

		if (hasVideo)
		{
			videoChunk.setTimescale(mfwVideo.timescale);
			videoChunk.setTimecode(mfwVideo.startTimecode);
			videoChunk.setDuration(mfwVideo.duration);
		}
			
		if (hasAudio)
		{
			audioChunk.setTimescale(mfwAudio.timescale);
			// Audio chunk timing is rescaled from the primary track, so with video present it
			// follows the video timeline: 900000 at 90000 becomes 480000 at 48000.
			audioChunk.setTimecode(mfwPrimary.startTimecode * timescaleAudio / mfwPrimary.timescale);
			audioChunk.setDuration(mfwPrimary.duration * timescaleAudio / mfwPrimary.timescale);
		}

		// update the chunkset info
		synchronized(lock)
		{
			// Bitrate is bytes × 8 × 1000 / ms: 120000 audio bytes over 10000 ms gives 96000.
			// Frame rate is frames per second: 300 frames over 10 s gives 30.0. Each value is set
			// once only.
			if (realTimeTotal > 0)
			{
				if (hasAudio && bitrateAudio < 0 && audioStreamdAdded > 0)
				{
					bitrateAudio = (int)(audioBytesAdded * 8L * 1000L / realTimeTotal);
				}

				if (hasVideo)
				{
					if (videoFramesAdded > 0)
					{
						long videoBitrate = (int)(videoBytesAdded * 8L * 1000L / realTimeTotal);
						if (bitrateVideo < 0)
							bitrateVideo = videoBitrate;
					}
			
					if (frameRate < 0)
						frameRate = videoFramesAdded / (realTimeTotal / 1000D);					
				}
			}
				
			// store all the files in the proper chunkSet
			MPEGDashChunkSet mdcs = chunkSets[0];
			
			// Add audio
			if (hasAudio)
			{
				mdcs.putAudioChunk(l_chunkId, audioChunk);
				mdcs.audioInit = audioInitChunk;
			}
			
			// Add video
			if (hasVideo)
			{
				mdcs.putVideoChunk(l_chunkId, videoChunk);
				mdcs.videoInit = videoInitChunk;
			}
					
			// Trimming happens under the lock, right after the new chunk is stored.
			mdcs.trim(trimChunkCount);
		}
	}

	/**
	 * Maps a runid and file type to a slot: runid 0 with type 0 gives 1 and other types give 0,
	 * runid 1 gives 2, runid 2 gives 3, and anything else gives -1.
	 */
	private final int getChunkSetIndex(int runid, int fileType)
	{
		switch(runid)
		{
			case 0:
				if (fileType == 0)
					return 1;
				else
					return 0;
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return -1;
		}
	}
	
	/**
	 * Returns null and logs a warning when the mapped slot is invalid or empty; otherwise the
	 * chunk set does the lookup.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int runid, long timecodeMS)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 2);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 37 * 35)+getContextStr()+JSON.endsWith("", 680 / 104)+timecodeMS+JSON.endsWith("", 17 + 33));
				return null;
			}
			
			return chunkSets[index].getAudioChunkByTime(timecodeMS);
		}
	}

	/**
	 * Same lookup rules as the audio version, using the video file type.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int runid, long timecodeMS)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 1);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 63 * 53)+getContextStr()+Base64.startsWith(57 + 52, "")+timecodeMS+Base64.startsWith(15 * 53, ""));
				return null;
			}

			return chunkSets[index].getVideoChunkByTime(timecodeMS);
		}
	}

	/**
	 * Uses file type 0, which maps runid 0 to slot 1.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int runid, long timecodeMS)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 0);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(61 * 47, "")+getContextStr()+Base64.startsWith(125 + 94, "")+timecodeMS+Base64.startsWith(50 - 15, ""));
				return null;
			}

			return chunkSets[index].getMediaChunkByTime(timecodeMS);
		}
	}
	
	/**
	 * Lookup by chunk id with the same slot rules; a missing chunk is whatever the chunk set
	 * returns.
	 */
	public MPEGDashDashChunk getAudioChunk(int runid, long chunkid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 2);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-50 - 14, "")+getContextStr()+Base64.startsWith(40 - 13, "")+chunkid+JSON.endsWith("", 31 * 9));
				return null;
			}

			return chunkSets[index].getAudioChunk(chunkid);
		}
	}

	public MPEGDashDashChunk getVideoChunk(int runid, long chunkid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 1);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(29 * 19, "")+getContextStr()+Base64.startsWith(1039 / 200, "")+chunkid+Base64.startsWith(-32 - -17, ""));
				return null;
			}

			return chunkSets[index].getVideoChunk(chunkid);
		}
	}
	
	public MPEGDashDashChunk getMediaChunk(int runid, long chunkid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 0);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 859 / 134)+getContextStr()+JSON.endsWith("", 25 - 1)+chunkid+JSON.endsWith("", 71 + 30));
				return null;
			}

			return chunkSets[index].getMediaChunk(chunkid);
		}
	}
	
	/**
	 * Returns the latest audio init segment stored for the mapped slot.
	 */
	public MPEGDashDashChunk getAudioInit(int runid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 2);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 410 / 106)+getContextStr()+Base64.startsWith(7 + 60, ""));
				return null;
			}

			return chunkSets[index].getAudioInit();
		}
	}
	
	public MPEGDashDashChunk getVideoInit(int runid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 1);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 527 / 104)+getContextStr()+JSON.endsWith("", 105 + 87));
				return null;
			}

			return chunkSets[index].getVideoInit();
		}
	}
	
	public MPEGDashDashChunk getMediaInit(int runid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 0);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 127 - 72)+getContextStr()+JSON.endsWith("", 511 / 81));
				return null;
			}

			return chunkSets[index].getMediaInit();
		}
	}

	/**
	 * Unlike the chunk getters, the mime-type getters return null without logging.
	 */
	public String getVideoMimeType(int runid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 1);

			if (index < 0 || chunkSets[index] == null)
				return null;
			
			return chunkSets[index].getVideoMimeType();
		}
	}

	public String getAudioMimeType(int runid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 2);
	
			if (index < 0 || chunkSets[index] == null)
				return null;
				
			return chunkSets[index].getAudioMimeType();
		}
	}

	public String getMediaMimeType(int runid)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(runid, 0);

			if (index < 0 || chunkSets[index] == null)
				return null;

			return chunkSets[index].getMediaMimeType();
		}
	}
	public int getChunkDurationTarget()
	{
		// The cast is a no-op, since the field is already an int.
		return (int)chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public long getMinimumUpdatePeriod()
	{
		return minimumUpdatePeriod;
	}
	
	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}
	
	public boolean isStrictSpecComplianceForAST()
	{
		return strictSpecComplianceForAST;
	}

	/**
	 * Read without the lock, so a caller may see a value that endChunk is about to change.
	 */
	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * runid indexes chunkSets directly, not through getChunkSetIndex; the same holds for the count
	 * getters below, so the slot must already exist.
	 */
	public long getVideoChunkIdFirst(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getVideoChunkIDFirst();
		}
	}
	
	public long getAudioChunkIdFirst(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getAudioChunkIDFirst();
		}
	}
	
	public long getVideoChunkIdLast(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getVideoChunkIDLast();
		}
	}
	
	public long getAudioChunkIdLast(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getAudioChunkIDLast();
		}
	}
	
	public int getChunkCount(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getChunkCount();
		}
	}
	
	public int getChunkCountMedia(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getChunkCountMedia();
		}
	}
	
	public int getChunkCountVideo(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getChunkCountVideo();
		}
	}
	
	public int getChunkCountAudio(int runid)
	{
		synchronized(lock)
		{
			return chunkSets[runid].getChunkCountAudio();
		}
	}

	/**
	 * runid is not used; a single measured frame rate is shared by all outputs.
	 */
	public double getFrameRate(int runid)
	{
		synchronized(lock)
		{
			return frameRate;
		}
	}
	
	/**
	 * Fills a live index from slot runid. Video is primary when present: its chunk range, clamped
	 * to playlistChunkCount, drives the entries. Audio adds bitrate, language, sample rate and
	 * timescale, and adds its own entries only when there is no video.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int runid)
	{
		IHTTPStreamerMPEGDashIndexItem indexFileItem = null;
		MPEGDashDashChunk chunk = null;
		
		long l_chunkId;
		// chunkLast stays -1 unless a track is present.
		long chunkFirst, chunkLast = -1;		// default fail
		long startTC, lengthMS;
		
		String mimeType = null;
		
		Boolean hasVideo = false; 
		Boolean hasAudio = false;

		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[runid];
			
			MediaCodecInfoVideo codecInfoVideo = this.codecInfoVideo;
			// chunkFirst is reused: after these lines it holds the first audio id, and the video
			// branch reloads it.
			chunkFirst = chunkSet.getVideoChunkIDFirst();
			hasVideo = codecInfoVideo != null && chunkFirst != -1;

			MediaCodecInfoAudio codecInfoAudio = this.codecInfoAudio;
			chunkFirst = chunkSet.getAudioChunkIDFirst();
			hasAudio = codecInfoAudio != null && chunkFirst != -1;
			
			if (hasVideo)
			{
				if (indexItem.getBitrateVideo() <= 0)
					indexItem.setBitrateVideo(bitrateVideo >= 0 ? bitrateVideo : 0);

				indexItem.setFrameRate(frameRate);
				MediaCodecInfoVideo indexInfoVideo = indexItem.getCodecInfoVideo();
				indexInfoVideo.deepCopy(codecInfoVideo);
				
				// Update the starting chunk (Video is primary (even if no audio exists))
				chunkFirst = chunkSet.getVideoChunkIDFirst();

				chunkLast = chunkSet.getVideoChunkIDLast();
				
				// make sure the last-first <= playlist count
				if (chunkLast - chunkFirst + 1 > playlistChunkCount)
					chunkFirst = chunkLast - playlistChunkCount + 1;
				
				// use the timescale of the first video chunk
				chunk = chunkSet.getVideoChunk(chunkFirst);
				indexItem.setTimescaleVideo(chunk.getTimescale());

				// The index duration comes from the first listed chunk, not the sum over all of
				// them.
				lengthMS = chunk.getDuration() * 1000 / chunk.getTimescale();
				
				indexItem.setDuration(lengthMS);

				indexItem.setHeight(indexInfoVideo.getDisplayHeight());
				indexItem.setWidth(indexInfoVideo.getDisplayWidth());
				
				mimeType = JSON.endsWith("", 7 * 41);
				
				for(l_chunkId=chunkFirst;l_chunkId<=chunkLast;l_chunkId++)
				{
					indexFileItem = new HTTPStreamerMPEGDashIndexItemH264();
					
					indexFileItem.setIndex((int)l_chunkId);
					
					chunk = chunkSet.getVideoChunk(l_chunkId);
					// Each chunk's start and length are converted to milliseconds with its own
					// timescale: 900000 at 90000 becomes 10000 ms.
					startTC = chunk.getTimecode()*1000 / chunk.getTimescale();
					lengthMS = chunk.getDuration() * 1000 / chunk.getTimescale();
										
					indexFileItem.setStartTimecode(startTC);
					indexFileItem.setStopTimecode(startTC+lengthMS);
					indexFileItem.setCreationDate(chunk.getCreationDate());
												
					indexItem.addIndexItem(indexFileItem);
					if (logIndexDetails)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 29 + 60)+getContextStr()+JSON.endsWith("", 715 / 141)+l_chunkId+Base64.startsWith(803 / 232, "")+startTC+""+lengthMS+""+(startTC+lengthMS));
				}
			}

			if (hasAudio)
			{
				if (indexItem.getBitrateAudio() <= 0)
					indexItem.setBitrateAudio(bitrateAudio >= 0 ? bitrateAudio : 0);
					
				// A default language is filled in only when none is set.
				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(Base64.startsWith(47 * 39, ""));
				
				MediaCodecInfoAudio indexInfoAudio = indexItem.getCodecInfoAudio();
				indexInfoAudio.deepCopy(codecInfoAudio);			

				// With video present, chunkFirst here is the clamped video first id, so the audio
				// range starts at the same chunk.
				chunkLast = chunkSet.getAudioChunkIDLast();
				
				// make sure the last-first <= playlist count
				if (chunkLast - chunkFirst + 1 > playlistChunkCount)
					chunkFirst = chunkLast - playlistChunkCount + 1;
				
				// load the first chunk
				chunk = chunkSet.getAudioChunk(chunkFirst);
				
				// The sample rate comes from codec info, while the timescale comes from the first
				// stored audio chunk.
				indexItem.setSampleRate(indexInfoAudio.getAudioSampleFrequency());
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(chunkFirst).getTimescale());
		
				// Audio picks the mime type only when there is no video; codec id 2 gets a
				// different type from other audio codecs.
				if (mimeType == null)
				{
					if (indexInfoAudio.getCodecId() == 2)
						mimeType = JSON.endsWith("", 63 * 43);
					else
						mimeType = JSON.endsWith("", 1261 / 209);
				}
				
				// add the audio index items only when there is no video
				if (!hasVideo)
				{
					for(l_chunkId=chunkFirst;l_chunkId <= chunkLast;l_chunkId++)
					{
						indexFileItem = new HTTPStreamerMPEGDashIndexItemH264();
					
						indexFileItem.setIndex((int)l_chunkId);
						
						chunk = chunkSet.getAudioChunk(l_chunkId);
						startTC = chunk.getTimecode()*1000 / chunk.getTimescale();
						lengthMS = chunk.getDuration() * 1000 / chunk.getTimescale();
										
						indexFileItem.setStartTimecode(startTC);
						indexFileItem.setStopTimecode(startTC+lengthMS);
						indexFileItem.setCreationDate(chunk.getCreationDate());
											
						indexItem.addIndexItem(indexFileItem);
						
						if (logIndexDetails)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 10 - -64)+getContextStr()+JSON.endsWith("", 632 / 189)+l_chunkId+Base64.startsWith(53 + 81, "")+startTC+""+lengthMS+""+(startTC+lengthMS));
					}
				}
			}
		
			if (hasAudio || hasVideo)
			{
				// The total bitrate is recomputed from the two per-track values already stored on
				// the index item.
				indexItem.setBitrate(indexItem.getBitrateAudio() + indexItem.getBitrateVideo());
					
				indexItem.setMimeType(mimeType);
				indexItem.setEncInfo(encInfo);
			}
		}
	}	
}
