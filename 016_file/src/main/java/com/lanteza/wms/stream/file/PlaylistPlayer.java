/*
 * Streams the nodes of a playlist, one media file each, into a single media stream, one batch of
 * packets per play() call. The constructor reads tuning properties from the stream. seek(),
 * pause(), startPlay() and playStart() only record requests on the shared PlaylistCursor. The next
 * play() pass acts on them: it opens the node's reader, sends start, seek or unpause notices,
 * fills the client buffer and then throttles how far ahead it writes. Throttling uses trackers
 * attached to the client's write listener. At a node's end, sendNodeEndOrSwitch moves to the next
 * node or marks playback ended. The cursor, reader, nodeIndex and pendingPlayStop are changed
 * under the stream's monitor.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the nodes of a playlist into a media stream.
 */
public class PlaylistPlayer
{
	/**
	 * Seek types stored in the cursor and switched on by play(). NONE starts the node from its
	 * playStart. SEEK resumes from the position seekInternal resolved. UNPAUSE resumes after
	 * pause(false) calls seekInternal.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public final static int SEEKTYPE_SEEK = 1;
	public final static int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Fallbacks for the two seek-target properties. The constructor changes the cursor's seek
	 * targets only for non-null, non-empty values, so these fallbacks leave the cursor's own
	 * defaults in place.
	 */
	public final static String DEFAULT_SEEKTARGETSTR = "";
	public final static String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	/**
	 * A stream switch requested through switchName(). play() takes it with getAndSet(null), so
	 * each request is looked at by at most one pass. It builds a new reader from the request's
	 * name and extension.
	 */
	class PlaylistSwitch
	{
		String streamName = null;
		String queryStr = null;
		String streamExt = null;
		String streamPath = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		public PlaylistSwitch(String streamName, String queryStr, String streamExt, String streamPath, double playStart, double playLen, int playReset)
		{
			this.streamName = streamName;
			this.queryStr = queryStr;
			this.streamExt = streamExt;
			this.streamPath = streamPath;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		@Override
		public String toString()
		{
			// Returns the stream name placed between two constant pieces of text.
			return Base64.startsWith(21 * 27, "") + streamName + JSON.endsWith("", 313 / 95);
		}
	}
	
	/**
	 * Describes one write pass of play(): its byte count, the first and last timecodes written,
	 * and the buffer time in effect. Trackers form a list that runs back in time through previous,
	 * starting at trackerHead. Each is also stored on the client's pending response tracker under
	 * trackerKey. When the client's write listener reports that tracker as its last one, play()
	 * and countPendingTrackers can tell how far the client has received. counted is true only for
	 * trackers created at a start, seek or unpause.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean counted = false;
		int bufferTime = 0;
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// Pre-increments the enclosing player's counter, so the first id is 1 and ids only
			// grow. The ordering comparisons in play() and countPendingTrackers depend on this.
			trackerId = ++trackerCounter;
		}
	}
	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * State shared between play() and the control methods (seek, pause, startPlay, interruptPlay).
	 * Flags that another thread must see are set while holding the stream's monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the current playlist node. sendNodeEndOrSwitch advances it and holds it at size-1
	 * after the last node. seekInternal may jump to any node; reset(true) returns it to 0.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node has ended. While it is true, sendNodeEndOrSwitch does nothing and
	 * play() skips the throttled write path.
	 */
	private boolean playbackEnded = false;
	
	/**
	 * Scratch buffer handed to StreamUtils.directOutput. ensureChunkBuffer only ever grows it.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused header for directOutput. Slot 0 is the message type: 8 is paired with the audio AMF
	 * object and 18 with metadata. Slot 1 is the payload length, 0 for the empty markers. Slot 2
	 * is the timecode cut to its low 32 bits.
	 */
	private int[] headerValues = null;
	
	/**
	 * Guards bufferTimeValue. play() also reads the client maximum and stores lastSendBufferTime
	 * inside it, so those steps see one consistent buffer value.
	 */
	private Object bufferLock = null;
	private int bufferTimeValue = 0;

	/**
	 * Cleared by shutdown(). Each locked check in play(), length(), size() and updateLoggingValues
	 * returns early once it is false.
	 */
	private boolean running = true;
	/**
	 * Set by startPlay() from the player's throttled flag. When false, play() skips the
	 * ahead-of-time calculation and always writes currentBufferB past the last timecode.
	 */
	private boolean adjustBuffer = true;
	/**
	 * True after a play start, seek or unpause notice has been sent for the current node. Each
	 * path that ends or replaces the node sends a play stop only while this is true, then clears
	 * it, so at most one stop follows each start.
	 */
	private boolean pendingPlayStop = false;
	
	private boolean ignoreFilter = false;
	/**
	 * Thresholds compared with the estimated lead of sent media over what the client has received.
	 * Above bufferLow the video filter drops to 3, above bufferMid to 1, above bufferHigh to 0.
	 * Above bufferMax audio filtering is turned on as well.
	 */
	private int bufferLow = 1000;
	private int bufferMid = 2000;
	private int bufferHigh = 3000;
	private int bufferMax = 3000;
	/**
	 * Number of write passes after a start before any filtering is allowed. Fewer passes force
	 * filter level 7 and no audio filter.
	 */
	private int minSeqCount = 2;
	/**
	 * Start values copied into currentBufferA, B and C. The constructor copies them, and play()
	 * copies them again at every start.
	 */
	private int bufferStart = 2000;
	private int bufferStartAudio = 2000;
	private int bufferStartVideo = 1000;

	/**
	 * Working buffer values. A is the minimum lead used for the first fill and the ahead budget. B
	 * is subtracted when estimating the lead and is the floor for the write budget. C bounds how
	 * far behind the budget may fall before a pass writes nothing.
	 */
	private int currentBufferA = 0;
	private int currentBufferB = 0;
	private int currentBufferC = 0;
	
	/**
	 * Upper limit on the first fill's maximum timecode and on the per-pass write budget in
	 * throttled mode.
	 */
	private int maxTimecode = 8000;
	
	private long trackerCounter = 0;
	/**
	 * Id of the counted tracker created at the most recent start. The ahead estimate is used only
	 * once the acknowledged tracker reaches this id.
	 */
	private long lastTrackerId = -1;
	private PlaylistTracker trackerHead = null;

	/**
	 * Filter level applied in the previous pass. 7 is the level used when no filtering applies. It
	 * is compared with the new level only to log a change.
	 */
	private int videoFilter = 7;
	private long unusedCounter = 0;
	/**
	 * seekInternal refuses a seek or unpause while more counted trackers than this are
	 * unacknowledged. A value of 0 or less turns the check off.
	 */
	private int maxConcurrentTrackers = 4;
	
	/**
	 * Set by switchName() without the stream lock. A newer request replaces one that has not yet
	 * been taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Capability flags. play() evaluates them once on its first pass with an open reader.
	 * burstCapable stays false when useFlashCheck is off, so no burst markers are written.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	private boolean useFlashCheck = true;

	private boolean firstPlay = true;
	
	/**
	 * Stores the playlist and stream, and sets the cursor to mark the first stream. It then
	 * overrides the buffer, filter and timecode tuning fields from the stream's properties, each
	 * using the field's current value as its default. Finally it maps the two seek-target property
	 * strings to numeric seek targets on the cursor.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		headerValues = new int[5];
		bufferLock = new Object();
		
		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.playbackEnded = false;
			this.cursor.setFirstStream(true); // set marker to send playstart before first stream's metadata 
		}
		
		// The logger is kept only when debug is enabled, so the debug lines below are built only
		// then.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties streamProps = this.stream.getProperties();
			String seekTargetStr = streamProps.getPropertyStr(JSON.endsWith("", 51 * 37), DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = streamProps.getPropertyStr(JSON.endsWith("", 35 - 23), DEFAULT_SEEKVIDEOTARGETSTR);
			this.ignoreFilter = streamProps.getPropertyBoolean(Base64.startsWith(121 + 120, ""), this.ignoreFilter);
			this.bufferLow = streamProps.getPropertyInt(Base64.startsWith(13 + 14, ""), this.bufferLow);
			this.bufferMid = streamProps.getPropertyInt(Base64.startsWith(230 / 56, ""), this.bufferMid);
			this.bufferHigh = streamProps.getPropertyInt(Base64.startsWith(11 + 106, ""), this.bufferHigh);
			// bufferMax first takes bufferHigh, so when its own property is missing it equals the
			// configured high threshold. For example, a high setting of 5000 gives a max of 5000,
			// not the field's initial 3000.
			this.bufferMax = this.bufferHigh;
			this.bufferMax = streamProps.getPropertyInt(Base64.startsWith(-40 - 50, ""), this.bufferMax);
			this.minSeqCount = streamProps.getPropertyInt(Base64.startsWith(21 * 53, ""), this.minSeqCount);
			this.maxConcurrentTrackers = streamProps.getPropertyInt(JSON.endsWith("", 21 + 106), this.maxConcurrentTrackers);
			this.bufferStart = streamProps.getPropertyInt(JSON.endsWith("", 415 / 130), this.bufferStart);
			this.bufferStartAudio = streamProps.getPropertyInt(Base64.startsWith(53 * 19, ""), this.bufferStartAudio);
			this.bufferStartVideo = streamProps.getPropertyInt(JSON.endsWith("", 7 * 35), this.bufferStartVideo);
			this.maxTimecode = streamProps.getPropertyInt(JSON.endsWith("", 554 / 108), this.maxTimecode);
			this.useFlashCheck = streamProps.getPropertyBoolean(JSON.endsWith("", 9 - -57), this.useFlashCheck);

			currentBufferA = this.bufferStart;
			currentBufferB = this.bufferStartAudio;
			currentBufferC = this.bufferStartVideo;
			if (logger != null)
			{
				logger.debug(JSON.endsWith("", 1106 / 163) + ignoreFilter);
				logger.debug(JSON.endsWith("", 755 / 138) + bufferLow);
				logger.debug(JSON.endsWith("", 106 - 90) + bufferMid);
				logger.debug(Base64.startsWith(1042 / 154, "") + bufferHigh);
				logger.debug(Base64.startsWith(25 - 45, "") + bufferMax);
				logger.debug(Base64.startsWith(2 - -50, "") + minSeqCount);
				logger.debug(Base64.startsWith(3 * 25, "") + maxConcurrentTrackers);
				logger.debug(JSON.endsWith("", -7 - -11) + bufferStart);
				logger.debug(Base64.startsWith(3 * 21, "") + bufferStartAudio);
				logger.debug(JSON.endsWith("", 2 + 95) + bufferStartVideo);
				logger.debug(JSON.endsWith("", 25 * 21) + maxTimecode);
			}
			
			// Three recognised values, compared trimmed and case-insensitive, set the (seekTarget,
			// seekVideoTarget) pairs (1,3), (3,2) and (4,1). Any other value is logged as an error
			// and leaves the cursor unchanged.
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 18 - 9)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.endsWith("", 643 / 169)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.startsWith(-16 - -49, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.startsWith(417 / 107, "") + seekTargetStr);
				}
				if (logger != null)
					logger.debug(JSON.endsWith("", 342 / 89) + seekTargetStr);
			}
			
			// Applied after the first property, so it can replace the video target chosen there.
			// Unlike the first property, this value is compared without trimming.
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(JSON.endsWith("", -29 - 43)))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(JSON.endsWith("", 67 + 32)))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(JSON.endsWith("", 95 - 86)))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.startsWith(55 + 29, "") + seekVideoTargetStr);
				if (logger != null)
					logger.debug(Base64.startsWith(1540 / 228, "") + seekVideoTargetStr);
			}
			
		}
	}
	
	/**
	 * Returns true only when the stream has a client and its testFlashVersion result is 0 or more.
	 * play() caches the result in burstCapable.
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] {}) >= 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the same client test as isBurstCapable. When it holds, seekInternal does not seek the
	 * reader on unpause, and play resumes from the requested location.
	 */
	protected boolean isSmartPauseCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
		{
			if (client.testFlashVersion(new int[] {}) >= 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes only when burstCapable. Protocol 4 outputs go through
	 * the session's wrapWrite; others are written directly. Exceptions are caught and dropped, so
	 * the write pass carries on.
	 */
	protected void sendBurstStart(OutputStream outstream, IMediaStream mediaStream)
	{
		if (burstCapable)
		{
			byte[] buf= mediaStream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outstream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outstream).wrapWrite(outstream, buf, 0, buf.length);
				else
					outstream.write(buf);
			}
			catch(Exception e)
			{
			}
		}
	}

	
	/**
	 * Counterpart of sendBurstStart, taking the stop bytes from getBurstStartStop(false). play()
	 * brackets its packet writes with the two calls.
	 */
	protected void sendBurstEnd(OutputStream outstream, IMediaStream mediaStream)
	{
		if (burstCapable)
		{
			byte[] buf= mediaStream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outstream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outstream).wrapWrite(outstream, buf, 0, buf.length);
				else
					outstream.write(buf);
			}
			catch(Exception e)
			{
			}
		}
	}


	
	/**
	 * Queues a stream switch. It is applied during the next play() pass that has an open reader.
	 */
	public void switchName(String streamName, String queryStr, String streamExt, String streamPath, double playStart, double playLen, int playReset)
	{
		PlaylistSwitch playlistSwitch = new PlaylistSwitch(streamName, queryStr, streamExt, streamPath, playStart, playLen, playReset);
		pendingSwitch.set(playlistSwitch);
	}
	
	/**
	 * Puts the node into the global log values that the following ModuleCore log call can read.
	 * Every caller clears it right after logging.
	 */
	private final void setGlobalNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-24 - 45, ""), node);
	}

	/**
	 * Returns the node from the global log values if one is set, otherwise the current playlist
	 * node.
	 */
	private final PlaylistNode getGlobalNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(Base64.startsWith(-62 - -31, ""));
		if (node == null)
			node = this.playlist.get(this.nodeIndex);
		return node;
	}

	private final void clearGlobalNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 189 / 58));
	}

	/**
	 * Allocates a new array only when none exists or the current one is shorter than chunkSize. It
	 * never shrinks, and old contents are not copied.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean needBuf = false;
		if (this.chunkBuffer == null)
			needBuf = true;
		else if (this.chunkBuffer.length < chunkSize)
			needBuf = true;

		if (needBuf)
		{
			this.chunkBuffer = new byte[chunkSize];
		}
	}

	/**
	 * Interrupts the cursor and clears running under the stream lock, so a play() pass in progress
	 * stops at its next locked check. It then closes and drops the reader.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;
			if (this.reader != null)
			{
				this.reader.close();
			}
			this.reader = null;
		}
	}
	
	/**
	 * A full reset goes back to node 0, closes the reader and drops tracker history. It also marks
	 * the cursor as first stream and playlist reset, so the next start sends a play reset and a
	 * first-stream play start. Either kind of reset clears playbackEnded so play() writes again.
	 */
	public void reset(boolean fullReset)
	{
		synchronized (this.stream)
		{
			if (fullReset)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
				{
					this.reader.close();
				}
				this.reader = null;
				this.cursor.setFirstStream(true); // set marker to send playstart before first stream's metadata
				this.cursor.setPlaylistReset(true); // set marker to send playreset
				this.cursor.setLastTC(0);
				this.lastTrackerId = -1;
				this.trackerHead = null;
				this.videoFilter = 7;
			}
			this.playbackEnded = false;
		}
	}

	/**
	 * Marks a start and a buffer fill for the next play() pass, which sets up and sends the
	 * opening packets.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Writes the reader's metadata at the given timecode. A control message built with
	 * ResponseFunction goes first, then each metadata buffer as a type-18 message through
	 * directOutput. Returns the total bytes, and also adds the bytes to sendTo[4] and the message
	 * count to sendTo[5], so sendTo needs at least six slots. Returns 0 when there is no reader;
	 * writes only the control message when metadata is null.
	 */
	public int sendMetadata(OutputStream outstream, long sendTo[], AMFObj metaData, long timecode) 
	{
		int bytes = 0;
		if (this.reader == null)
			return bytes;
		
		List<ByteBuffer> ml = this.reader.getMetadata();
		if (ml != null)
		{
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			this.ensureChunkBuffer(chunkSize);
			byte ba[] = null;
			
			ResponseFunction sendFC = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
			sendFC.createSeekMessage(JSON.endsWith("", 39 * 17));
			sendFC.setSrc(this.stream.getSrc());
			sendFC.setType(18);
			sendFC.setTimecode(timecode);
			
			AMFDataObj metaDataItem = new AMFDataObj();
			metaDataItem.put(JSON.endsWith("", -8 - -19), new AMFDataItem(JSON.endsWith("", 41 * 41)));
			sendFC.addBody(metaDataItem);
			bytes += sendFC.write(outstream, true, chunkSize);

			for(ByteBuffer bb : ml)
			{
				// Uses each buffer's whole backing array, ignoring position and limit. array()
				// throws for buffers without an accessible array.
				ba = bb.array();
				this.headerValues[0] = 18;
				this.headerValues[1] = ba.length;
				// The mask keeps the low 32 bits before the cast, so a timecode of 0x100000005 is
				// sent as 5.
				this.headerValues[2] = (int)(timecode & 0xffffffffL);
				
				int outBytes = StreamUtils.directOutput(ba, this.headerValues, true, stream.getSrc(), outstream, metaData, this.chunkBuffer, chunkSize);

				bytes += outBytes;
				sendTo[4] += outBytes;
				sendTo[5] += 1;
				ba = null;
			}
		}
		
		return bytes;
	}

	private final int sendNodeEnd(OutputStream out, PlaylistNode node)
	{
		return sendNodeEndOrSwitch(out, node, true);
	}

	/**
	 * Ends the current node, or only closes the current segment, and returns the bytes written. It
	 * does nothing once playbackEnded is set, so the end is handled once. With doEnd it logs the
	 * stop event if one is pending and advances nodeIndex. After the last node it writes a final
	 * empty audio message and the status and stop notices, then marks playback ended. Otherwise it
	 * writes the empty audio message and status code 1, and drops the reader so the next pass
	 * opens the new node. Without doEnd it only sends a pending stop and resets the cursor.
	 */
	private final int sendNodeEndOrSwitch(OutputStream out, PlaylistNode node, boolean doEnd)
	{
		int packets = 0;
		String name = node.getName();
		if (this.playbackEnded)
		{
			return packets;
		}
		
		long timecode;
		boolean sendPlayStop;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (doEnd)
		{
			if (this.stream.isSendPlayStopLogEvent())
			{
				this.setGlobalNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.startsWith(1160 / 175, ""), "", 200, name);
				this.clearGlobalNode();
				this.stream.notifyActionStop();
				this.stream.setSendPlayStopLogEvent(false);	
			}
	
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			this.ensureChunkBuffer(chunkSize);
	
			// For example, with 3 nodes and nodeIndex 2 the increment gives 3, which is not below
			// size, so this is the last-node branch.
			this.nodeIndex++;
			if (this.nodeIndex >= this.playlist.size())
			{
				// Converts the cursor's node-local last timecode to a playlist timecode by adding
				// the node's offset.
				timecode = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				sendPlayStop = this.pendingPlayStop;
				this.pendingPlayStop = false;
				if (logger != null)
					logger.debug(Base64.startsWith(784 / 164, "") + this.cursor.getLastTC() + JSON.endsWith("", 112 + 113) + timecode);
	
				// An empty type-8 message carries the final timecode to the client.
				this.headerValues[0] = 8;
				this.headerValues[1] = 0;
				this.headerValues[2] = (int)(timecode & 0xffffffffL);
				packets += StreamUtils.directOutput(null, this.headerValues, true, stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);
	
				// The status code 2 notice and the play stop are sent only if a start was still
				// unmatched.
				if (sendPlayStop)
				{
					packets += this.stream.sendPlayStatus(out, timecode, 2, 0.0, 0.0);
					if (logger != null)
						logger.debug(JSON.endsWith("", 361 / 98) + this.cursor.getLastTC() + Base64.startsWith(41 - 2, "") + timecode);
					packets += this.stream.sendPlayStop(out, timecode, name);
				}
				
				// Clamps back to the last node so later playlist.get(nodeIndex) calls stay in
				// range.
				this.nodeIndex = this.playlist.size() - 1;
				this.playbackEnded = true;
			}
			else
			{
				timecode = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				this.pendingPlayStop = false;
				if (logger != null)
					logger.debug(JSON.endsWith("", 549 / 137) + this.cursor.getLastTC() + Base64.startsWith(363 / 105, "") + timecode);
	
				this.headerValues[0] = 8;
				this.headerValues[1] = 0;
				this.headerValues[2] = (int)(timecode & 0xffffffffL);
				packets += StreamUtils.directOutput(null, this.headerValues, true, stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);
	
				packets += this.stream.sendPlayStatus(out, timecode, 1, 0.0, 0.0);

				// Dropping the reader makes the next play() pass open one for the new nodeIndex.
				// The start flag makes it send that node's play start.
				if (this.reader != null)
				{
					this.reader.close();
				}
				this.reader = null;
				
				this.cursor.reset();
				
				this.cursor.setStartPlaying(true);
				
				// The first packets of the next node will carry absolute timecodes.
				this.cursor.setSendAbsAudioTC(true);
				this.cursor.setSendAbsVideoTC(true);
				this.cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			// Switch path: the node and nodeIndex stay, and only a pending stop is sent.
			timecode = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
			sendPlayStop = this.pendingPlayStop;
			this.pendingPlayStop = false;
			if (sendPlayStop)
			{
				if (logger != null)
					logger.debug(Base64.startsWith(44 - -63, "") + this.cursor.getLastTC() + JSON.endsWith("", 1478 / 217) + timecode);
				packets += this.stream.sendPlayStop(out, timecode, name);
			}
			this.cursor.reset();
		}
		
		return packets;
	}

	/**
	 * Creates the reader without opening it. Callers open it themselves so they can handle
	 * failures.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return this.createReader(node, false);
	}

	/**
	 * Gets a reader from the factory for the node's lower-cased extension and initialises it with
	 * the application's storage path. It opens the reader only when asked. Returns null when the
	 * factory has none for that extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean openReader)
	{
		IMediaReader mediaReader = null;
		String streamExt = node.getStreamExt().toLowerCase();
		mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (mediaReader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String location = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, this.stream, node.getStreamExt(), location, node.getName());
			if (openReader)
				mediaReader.open(location, node.getName());
		}
		return mediaReader;
	}

	/**
	 * Returns stopTC minus startTC, clamped at 0, and caches both values on the node. Each missing
	 * value is found by opening a temporary reader and closing it after. Start is playStart
	 * rounded and snapped by a type 1 seek, or 0 when playStart is not positive. Stop is playStart
	 * plus playLen snapped by a type 4 seek, or the file's duration when playLen is not positive.
	 * For example, playStart 10000 and playLen 5000 give 10000 to 15000 before snapping, a
	 * duration of 5000.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0L;
		IMediaReader mediaReader = null;
		
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0.0)
			{
				startTC = Math.round(node.getPlayStart());
				if (mediaReader == null)
					mediaReader = this.createReader(node, true);
				PlaylistSeekResult psr = mediaReader.seek(startTC, 1);
				if (psr != null)
					startTC = psr.getResultTimecode();
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0.0)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0.0)
				{
					startTC = Math.round(node.getPlayStart());
				}

				stopTC = startTC + Math.round(node.getPlayLen());
				if (mediaReader == null)
					mediaReader = this.createReader(node, true);
				PlaylistSeekResult psr = mediaReader.seek(stopTC, 4);
				if (psr != null)
					stopTC = psr.getResultTimecode();
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
			else
			{
				this.stream.getStreams().getAppInstance().getStreamStoragePath();
				if (mediaReader == null)
					mediaReader = this.createReader(node, true);
				stopTC = mediaReader.getDuration();
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
			node.setStopTC(stopTC);
		}

		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Sums the durations of all nodes before index and subtracts this node's startTC. A node-local
	 * reader timecode plus this offset then gives a playlist timecode. For example, with earlier
	 * durations 30000 and 20000 and a startTC of 5000, the offset is 45000, and local 5000 maps to
	 * 50000. Durations not yet cached open temporary readers.
	 */
	public long getNodeOffset(Playlist playlist, int index)
	{
		long offset = 0;
		for(int i = 0; i < index; i++)
		{
			offset += this.computeNodeDuration(this.playlist.get(i));
		}
		offset -= this.playlist.get(index).getStartTC();
		return offset;
	}

	/**
	 * Creates a tracker only when none is given. counted is set only on creation, so a tracker
	 * made as counted at a start stays counted when play() reuses it at the end of the pass.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean pending)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = pending;
		}
		return tracker;
	}
	
	// counts the counted trackers sent after the last one the client acknowledged
	private final int countPendingTrackers(IMediaStream stream)
	{
		// Any exception is logged, and the count found so far is returned.
		int count = 0;
		
		try
		{
			// Stays -1 when no acknowledged tracker is found. Since ids start at 1, the loop then
			// counts every counted tracker in the list.
			long headIdx = -1;
			if (stream != null)
			{
				String trackerKey = Base64.startsWith(17 * 55, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener cwl = client.getWriteListener();
					if (cwl != null)
					{
						ClientResponseTracker crt = cwl.getLastTracker();
						if (crt != null)
						{
							PlaylistTracker pc = (PlaylistTracker)crt.getInfo(trackerKey);
							if (pc != null)
							{
								headIdx = pc.trackerId;
							}
						}
					}
				}
			}
			
			if (this.trackerHead != null)
			{
				// Starts below the newest tracker, so the tracker of the most recent pass is never
				// counted.
				PlaylistTracker info = this.trackerHead.previous;
				// stop at the first tracker before headIdx
				while (info != null && info.trackerId >= headIdx)
				{
					if (info.counted)
						count++;
					info = info.previous;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.startsWith(7 * 37, ""), ex);
		}
		
		return count;
	}
	

	/**
	 * Runs one write pass and returns the bytes written, or 0 when there is no playlist, no node,
	 * no reader or nothing to send. A start pass sends the node's notices and an initial buffer
	 * fill, capped by the buffer settings. Later passes compute a time budget from wall time and
	 * client acknowledgements, choose filter levels, write up to that budget and check for the
	 * node's end. A pass that writes anything records a tracker.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amfOutputAudio, AMFObj amfOutputVideo, AMFObj amfOutputDataFrame, long[] bytesWrittenBeforeStartingStream)
	{
		int bytesWritten = 0;
		
		if (this.playlist == null)
			return bytesWritten;
		if (this.playlist.size() <= 0)
			return bytesWritten;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// set a flag which lets cleanup know that it needs to wait for play to exit
		synchronized (this.stream)
		{
			// Returns before enterReader when interrupted or shut down. Every exit from the
			// labelled block below reaches leaveReader.
			if (this.cursor.isBreakLoop() || !this.running)
			{
				return bytesWritten;
			}
			this.cursor.enterReader();
		}
		
		// The chunk size follows the client's current send chunk size on every pass.
		Client client = (Client) stream.getClient();
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		PlaylistTracker trackerInfo = null;
		
		int videoFilterSel = -1;
		long aheadBuffer = -1;
		long aheadTC = -1;
		long sendSeqCount = -1;

		PlaylistReaderWriteResults playbackResults = null;

		ClientWriteListener clientWriteListener = client.getWriteListener();
		// A constant prefix plus the stream's src, so trackers of different streams on one client
		// stay apart.
		String trackerKey = Base64.startsWith(1 - 25, "") + stream.getSrc();
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		
		// Each break leaves this block for the common exit, which clears the reader marker and
		// records the pass.
		playBlock:
		{
			if (node == null)
			{
				// do nothing
			}
			else
			{
				if (this.reader == null)
				{
					this.reader = this.openReader(node);
				}
				
				if (this.reader == null)
				{
					// do nothing
				}
				else
				{
					// Opens the reader under the stream lock. If the file cannot be opened, it
					// sends a stream-not-found notice at most once per node, then ends the node so
					// the next pass tries the following one.
					if (!this.reader.isOpen())
					{
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break playBlock;
							}

							this.cursor.reset();
							String location = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				
							try
							{
								this.reader.open(location, node.getName());
								this.cursor.setStartPlaying(true);
								if (!this.reader.isOpen() && !node.isSentStreamNotFound())
								{
									bytesWritten += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.startsWith(3 * 13, "") + location + "" + node.getName() + JSON.endsWith("", 28 + 123), e);
							}
						
							// skip to the next node if the stream could not be opened
							if (!this.reader.isOpen())
							{
								bytesWritten += this.sendNodeEnd(out, node);
								break playBlock;
							}
						}
					}
	
					PlaylistWriteControl writeControl = this.cursor.getWriteControl();
					// Filters and limits are cleared at the start of each pass. The code below
					// sets what this pass needs.
					writeControl.reset();
					
					playbackResults = this.cursor.getWriteResults();
	
					FastPlaySettings fps = this.stream.getFastPlaySettings();
	
					boolean fastPlayFlag = (fps != null);
					// A playReset above 1 asks the reader to apply its startup delay.
					boolean doStartupDelay = (node.getPlayReset() > 1);
					boolean startFlag = (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4);
					
					if (this.firstPlay)
					{
						if (this.useFlashCheck)
							this.burstCapable = isBurstCapable(this.stream);
						this.smartPauseCapable = isSmartPauseCapable(this.stream);
						this.firstPlay = false;
					}
					
					// Applies a queued switch. If nothing has been sent yet (lastTC of 0 or less),
					// the new reader simply replaces the old one. Otherwise the switch needs a
					// video timecode: the new file is seeked to the current video timecode with
					// target 2. The old reader writes up to the keyframe found there, then the new
					// reader takes over at that video position and the client is told of the
					// switch. A switch that cannot be made is dropped, and its reader closed.
					PlaylistSwitch switchObj = pendingSwitch.getAndSet(null);
					if (switchObj != null)
					{
						IMediaReader trueReader = null;
						
						PlaylistNode switchNode = new PlaylistNode();
						switchNode.setName(switchObj.streamName);
						switchNode.setStreamExt(switchObj.streamExt);
						trueReader = this.createReader(switchNode, true);
	
						if (trueReader != null)
						{
							long lastTC = this.cursor.getLastTC();
							long lastVideoTC = this.cursor.getLastVideoTC();
							if (lastTC <= 0)
							{
								// make sure cursor knows next file
								node.setName(switchObj.streamName);
								node.setStreamExt(switchObj.streamExt);

								if (this.reader != null)
									this.reader.close();
								this.reader = trueReader;
								trueReader = null;
							}
							// only switch once a video timecode has been set
							else if (lastTC <= 0 || (lastTC > 0 && lastVideoTC > 0))
							{
								// get stream position from current video position
								if (logger != null)
									logger.debug(JSON.endsWith("", 1267 / 229) + lastVideoTC);
								PlaylistSeekResult ssr = trueReader.seek(lastVideoTC, 2);
								if (ssr != null)
								{
									IMediaReaderStreamPosition switchPos = ssr.getVideoStreamPos();
									if (switchPos != null)
									{
										long switchTC = ssr.getResultVideoTimecode();
										if (logger != null)
											logger.debug(JSON.endsWith("", 896 / 197) + lastVideoTC + "" + switchTC);
					
										// Limits the old stream so it stops at the new file's
										// keyframe timecode.
										writeControl.setMaxTC(switchTC);
	
										// write up to new keyframe
										long packets = this.reader.writePackets(stream, out, amfOutputAudio, amfOutputVideo, amfOutputDataFrame, this.cursor, writeControl, playbackResults, bytesWrittenBeforeStartingStream, fps, doStartupDelay);
										bytesWritten += packets;
										this.cursor.incSendSeqCount();
										
										// Any level other than 7 may have dropped video, so the
										// stream must wait for a keyframe.
										if (writeControl.getVideoFilter() != 7)
										{
											this.cursor.setWaitForKeyFrame(true);
										}
										
										if (this.cursor.isDelayedFillBuffer())
											this.cursor.setDelayedFillBuffer(false);
										
										if (logger != null)
											logger.debug(Base64.startsWith(5 * 37, ""));
										
										// make sure cursor knows next file
										node.setName(switchObj.streamName);
										node.setStreamExt(switchObj.streamExt);
			
										if (this.reader != null)
											this.reader.close();
										this.reader = trueReader;
										trueReader = null;
			
										// tell stream where to start by using the video stream position
										this.reader.setStreamPosition(switchPos);
			
										// tell the player to switch names
										this.stream.sendVODPlaySwitch(out, switchObj.streamName, switchTC);
			
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
						if (trueReader != null)
							trueReader.close();
					}
	
					boolean sentContent = false;
					boolean fillBuffer = false;
					boolean hitEnd = false;
					IMediaReaderStreamPosition sspos = null;
					// Start-of-node setup, run once per start, seek or unpause and guarded by the
					// stream lock.
					if (this.cursor.isStartPlaying())
					{
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break playBlock;
							}

							this.cursor.setFastPlaySettings(fps);
							// Sends the play reset once after reset(true) and then clears the
							// flag.
							if (this.cursor.isPlaylistReset())
							{
								bytesWritten += this.stream.sendPlayReset(out, node.getName());
								this.cursor.setPlaylistReset(false);
							}

							long seekResLocation = 0;
	
							int seekType = this.cursor.getSeekType();
							
							switch (seekType)
							{
								case SEEKTYPE_NONE:
								{
									// resolve the start location of this node
									if (node.getPlayStart() > 0 || node.getDuration() == 0)
									{
										seekResLocation = Math.round(node.getPlayStart());
										long seekStart = System.currentTimeMillis();
										PlaylistSeekResult psr = this.reader.seek(seekResLocation, 1);
										long seekFinish = System.currentTimeMillis();
										if (psr == null)
										{
											seekResLocation = 0;
											this.reader.rewind();
										}
										else
										{
											// Target 1 prefers the video keyframe position when it
											// is valid, and keeps it for keyframe generation only
											// when playLen is 0. Targets 3 and 4 take the overall
											// result timecode and keep the video position for a
											// generated keyframe.
											switch (this.cursor.getSeekTarget())
											{
												case 1:
												{
													IMediaReaderStreamPosition vsspos = psr.getVideoStreamPos();
													if (vsspos == null || !vsspos.isValid())
													{
														seekResLocation = psr.getResultTimecode();
														this.reader.setStreamPosition(psr.getStreamPos());
													}
													else
													{
														seekResLocation = psr.getResultVideoTimecode();
														this.reader.setStreamPosition(psr.getVideoStreamPos());
													}
													sspos = null;
													if (node.getPlayLen() == 0)
														sspos = vsspos;
													break;
												}
												case 3:
													seekResLocation = psr.getResultTimecode();
													sspos = psr.getVideoStreamPos();
													this.reader.setStreamPosition(psr.getStreamPos());
													break;
												case 4:
													seekResLocation = psr.getResultTimecode();
													sspos = psr.getVideoStreamPos();
													this.reader.setStreamPosition(psr.getStreamPos());
													break;
												default:
													break;
											}
										}

										if (logger != null)
											logger.debug(Base64.startsWith(45 * 47, "") + (seekFinish - seekStart) + JSON.endsWith("", 61 * 3) + seekResLocation);

										this.cursor.setSeekReqLocation(seekResLocation);
										this.cursor.setSeekResLocation(seekResLocation);
									}
	
									// avoid a negative absolute timecode
									if (seekResLocation + this.cursor.getStartTCOffset() < 0)
									{
										seekResLocation = (-this.cursor.getStartTCOffset());
									}
	
									this.cursor.setFillBuffer(true);
	
									// An end timecode of -1 means no end limit. A positive playLen
									// gives a type 4 snapped stop timecode. A playLen of exactly 0
									// sets hitEnd, so the node ends after this pass. A negative
									// playLen plays to the end of the file.
									node.setStartTC(seekResLocation);
									this.cursor.setEndTC(-1);
									if (node.getPlayLen() > 0)
									{
										long stopTC = 0;
										if (node.getPlayStart() > 0)
										{
											stopTC = Math.round(node.getPlayStart());
										}
										stopTC += Math.round(node.getPlayLen());
										PlaylistSeekResult psr = this.reader.seek(stopTC, 4);
										if (psr != null)
										{
											stopTC = psr.getResultTimecode();
										}
										this.cursor.setEndTC(stopTC);
										node.setStopTC(stopTC);
									}
									else if (node.getPlayLen() == 0)
									{
										hitEnd = true;
									}
			
									this.cursor.setSendAbsVideoTC(true);
									this.cursor.setSendAbsBroadcastTC(true);
									this.cursor.setSendAbsAudioTC(true);
									// Runs after node.setStartTC, because the offset subtracts
									// this node's start.
									this.cursor.setStartTCOffset(this.getNodeOffset(this.playlist, this.nodeIndex));
									
									if (fps != null)
									{
										fps.setStartTC(seekResLocation);
										fps.setStartTCOffset(this.cursor.getStartTCOffset());
									}
			
									// stop the previous node before starting this one
									if (this.pendingPlayStop)
									{
										// The previous node's stop carries timecode -1, and its
										// stop event is logged before the new start is announced.
										PlaylistNode prevNode = this.cursor.getNode();
										if (prevNode != null)
										{
											bytesWritten += this.stream.sendPlayStop(out, -1, prevNode.getName());
											this.setGlobalNode(prevNode);
											WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(115 - 74, ""), "", 200, prevNode.getName());
											this.clearGlobalNode();
											stream.notifyActionStop();
										}
										this.pendingPlayStop = false;
									}

									// The absolute start timecode. The second argument to
									// sendPlayStart is true for every node after the first.
									long time = seekResLocation + this.cursor.getStartTCOffset();
									bytesWritten += this.stream.sendPlayStart(out, node.getName(), !this.cursor.isFirstStream(), time, this.cursor.getSeekTypes());
									this.pendingPlayStop = true;
									break;
								}
								case SEEKTYPE_SEEK:
								{
									// Uses the location and video position that seekInternal
									// stored, clamped to 0 and to a non-negative absolute timecode
									// like the start case.
									seekResLocation = this.cursor.getSeekResLocation();
									sspos = this.cursor.getSeekVideoStreamPos();
									if (seekResLocation < 0)
										seekResLocation = 0;
									// avoid a negative absolute timecode
									if (seekResLocation + this.cursor.getStartTCOffset() < 0)
										seekResLocation = (-this.cursor.getStartTCOffset());
						
									long time = seekResLocation + this.cursor.getStartTCOffset();

									if (fps != null)
									{
										fps.setStartTC(seekResLocation);
										fps.setStartTCOffset(this.cursor.getStartTCOffset());
									}
									
									bytesWritten += this.stream.sendPlaySeek(out, this.cursor.getSeekReqLocation(), time, node.getName(), this.cursor.getSeekTypes());
									this.pendingPlayStop = true;
									break;
								}
								case SEEKTYPE_UNPAUSE:
								{
									seekResLocation = this.cursor.getSeekResLocation();
									sspos = this.cursor.getSeekVideoStreamPos();
									if (seekResLocation < 0)
										seekResLocation = 0;
									// avoid a negative absolute timecode
									if (seekResLocation + this.cursor.getStartTCOffset() < 0)
										seekResLocation = (-this.cursor.getStartTCOffset());
						
									long time = seekResLocation + this.cursor.getStartTCOffset();
									if (fps != null)
									{
										fps.setStartTC(seekResLocation);
										fps.setStartTCOffset(this.cursor.getStartTCOffset());
									}
									bytesWritten += this.stream.sendUnpauseNotify(out, time, node.getName(), this.cursor.getSeekTypes());
									this.pendingPlayStop = true;
									break;
								}
								default:
									break;
							}
							
							// Logs a play event when no seek type is recorded or a plain start is
							// among them. Seeks and unpauses log their own events in seekInternal.
							List<Integer> seekTypes = this.cursor.getSeekTypes();
							if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
							{
								stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								stream.setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 63 - -33), new Long(seekResLocation));
								this.setGlobalNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 39 * 41), "", 200, node.getName());
								this.clearGlobalNode();
							}

							if (!client.isConnected())
								break playBlock;
							
							// set defaults
							currentBufferA = bufferStart;
							currentBufferB = bufferStartAudio;
							currentBufferC = bufferStartVideo;
							// With no buffer time known yet, small values keep the first fill
							// short: 1000, 1000 and 500.
							if (getBufferTime() <= 0)
							{
								// if unknown set small so doesn't delay on startup
								currentBufferA = 1000;
								currentBufferB = 1000;
								currentBufferC = 500;
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.startsWith(77 - 21, ""));
							}

							// Resets the cursor for the new segment. All last timecodes start at
							// the resolved location, codec and sample state is cleared, and the
							// seek state is consumed.
							this.cursor.setLastAudioWasZero(false);
							this.cursor.resetPacketCounts();
							this.cursor.setNode(node);
							this.cursor.setLastAudioTC(seekResLocation);
							this.cursor.setLastVideoTC(seekResLocation);
							this.cursor.setLastBroadcastTC(seekResLocation);
							this.cursor.setLastVideoFastTC(seekResLocation);
							this.cursor.setLastTC(seekResLocation);
							this.cursor.setStartTC(seekResLocation);
	
							this.cursor.setFirstStream(false);

							this.cursor.setSeekType(SEEKTYPE_NONE);
							this.cursor.clearSeekTypes();

							this.cursor.setDelayedFillBuffer(false);
	
							this.cursor.setWaitForKeyFrame(false);
							this.cursor.setForceVideoTC(-1);

							this.cursor.setLastSendBufferTime(0);
							this.cursor.setSendSeqCount(0);

							this.cursor.setAudioSampleDesc(-1L);
							this.cursor.setVideoSampleDesc(-1L);
							this.cursor.setLastAudioCodecConfig(null);
							this.cursor.setLastVideoCodecConfig(null);
	
							this.playbackEnded = false;
	
							// The counted tracker for this start. Storing its id in lastTrackerId
							// makes later passes wait for the client to acknowledge at least this
							// pass before estimating how far ahead they are.
							trackerInfo = ensureTracker(trackerInfo, true);
							lastTrackerId = trackerInfo.trackerId;
							
							this.reader.startPlayback();
							// Sends an empty audio message at the absolute start timecode, with a
							// negative value raised to 0. Fast play or a stream that does not
							// receive audio only updates the cursor.
							if (this.cursor.isSendAbsAudioTC())
							{
								if (!fastPlayFlag && this.stream.isReceiveAudio())
								{
									int chunkSize = this.cursor.getWriteControl().getChunkSize();
									this.ensureChunkBuffer(chunkSize);

									// send an audio packet at the same timecode
									this.headerValues[0] = 8;
									this.headerValues[1] = 0;
									this.headerValues[2] = (int)(seekResLocation & 0xffffffffL);
									this.headerValues[2] += this.cursor.getStartTCOffset();
									if (this.headerValues[2] < 0)
									{
										this.headerValues[2] = 0;	// patch a negative timecode
									}
									bytesWritten += StreamUtils.directOutput(null, this.headerValues, true, stream.getSrc(), out, amfOutputAudio, this.chunkBuffer, chunkSize);
									playbackResults.incAudioPackets();
								}
								
								this.cursor.setLastAudioTC(seekResLocation);
								this.cursor.setSendAbsAudioTC(false);
							}
							
							long sendTC = seekResLocation + this.cursor.getStartTCOffset();
							if (sendTC < 0)
								sendTC = 0;
							
							if (!fastPlayFlag)
								bytesWritten += this.sendMetadata(out, bytesWrittenBeforeStartingStream, amfOutputDataFrame, sendTC);
							
							int bufferTime = 0;
							// The client's maximum set buffer time, when positive, caps the
							// requested buffer time.
							synchronized (this.bufferLock)
							{
								bufferTime = this.getBufferTime();
								int maxBufferTime = client.getMaximumSetBufferTime();
								if (maxBufferTime > 0 && bufferTime > maxBufferTime)
									bufferTime = maxBufferTime;
								this.cursor.setLastSendBufferTime(bufferTime);
							}
							// The first fill writes up to seekResLocation plus the larger of the
							// buffer time and currentBufferA. That limit is pulled just before
							// endTC and capped at maxTimecode. For example, location 0, buffer
							// time 3000 and A 2000 give 3000; an endTC of 2500 lowers it to 2499.
							// While paused or at hitEnd the limit is 0 and audio is skipped.
							if (this.cursor.isFillBuffer())
							{
								writeControl.setVideoFilter(7);
								writeControl.setAudioFilter(false);
								
								if (this.stream.isPlaying() && !hitEnd)
								{
									long maxSendTC = seekResLocation + Math.max(bufferTime, this.currentBufferA);
									if (this.cursor.getEndTC() >= 0 && maxSendTC > this.cursor.getEndTC())
									{
										maxSendTC = this.cursor.getEndTC();
										if (maxSendTC > 0)
											maxSendTC -= 1;	// stay just before the end
									}
									
									if (maxSendTC > this.maxTimecode)
										maxSendTC = this.maxTimecode;

									writeControl.setMaxTC(maxSendTC);
								}
								else
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
								}
								
								// delay the initial buffer load
								if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									
									this.cursor.setDelayedFillBuffer(true);
									
									((Client)this.stream.getClient()).setImmediateIdle(true);
								}
								
								// A seek while paused asks the keyframe writer to also send the
								// seek frame.
								if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
									writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
							}
							fillBuffer = this.cursor.isFillBuffer();
						}
					}
	
					boolean burstStarted = false;
					if (fillBuffer)
					{
						// Anchors real start time and timecode, which the throttled passes use to
						// measure elapsed time.
						this.cursor.setRealStartTC(this.cursor.getStartTC());
						this.cursor.setRealStartTime(System.currentTimeMillis());
						videoFilterSel = writeControl.getVideoFilter();
						aheadBuffer = 0;
						sendSeqCount = this.cursor.getSendSeqCount();
						
						long sendMaxTC = writeControl.getMaxTC();

						boolean doGenKeyFrame = true;
						IMediaReaderStreamPosition pos = this.reader.getStreamPosition();
						// With a valid keyframe position, the reader is moved there briefly and a
						// generated keyframe is written with a limit of 0. The reader position and
						// limit are then restored. Seek target 4 does not wait for the next
						// keyframe; the others do.
						if (sspos == null ? false : sspos.isValid())
						{
							if (!burstStarted)
							{
								this.sendBurstStart(out, stream);
								burstStarted = true;
							}
							this.reader.setStreamPosition(sspos);
							writeControl.setMaxTC(0);
							this.cursor.setForceVideoTC(this.cursor.getStartTC());
							
							this.cursor.setSeekStartStreamPos(pos);
							bytesWritten += this.reader.writeGeneratedKeyFrame(stream, out, amfOutputAudio, amfOutputVideo, amfOutputDataFrame, this.cursor, writeControl, playbackResults, bytesWrittenBeforeStartingStream, fps, doStartupDelay);

							writeControl.setSkipAudio(false);
							this.cursor.setSeekStartStreamPos(null);
							
							this.reader.setStreamPosition(pos);
							writeControl.setMaxTC(sendMaxTC);
							if (this.cursor.getSeekTarget() == 4)
								this.cursor.setWaitForKeyFrame(false);
							else
								this.cursor.setWaitForKeyFrame(true);
							doGenKeyFrame = false;
						}

						// After a generated keyframe with no positive limit, nothing more is
						// written unless hitEnd, which adds an empty video packet. In every other
						// case the reader writes up to the limit.
						if (!doGenKeyFrame && sendMaxTC <= 0)
						{
							if (hitEnd)
							{
								if (!burstStarted)
								{
									this.sendBurstStart(out, stream);
									burstStarted = true;
								}
								bytesWritten += this.reader.sendZeroLengthPacket(9, 0x0, false, stream, out, amfOutputVideo, this.cursor, writeControl, playbackResults, bytesWrittenBeforeStartingStream, false);
							}
						}
						else
						{
							if (!burstStarted)
							{
								this.sendBurstStart(out, stream);
								burstStarted = true;
							}
							bytesWritten += this.reader.writePackets(stream, out, amfOutputAudio, amfOutputVideo, amfOutputDataFrame, this.cursor, writeControl, playbackResults, bytesWrittenBeforeStartingStream, fps, doStartupDelay);
							writeControl.setSkipAudio(false);
						}
						
						if (this.cursor.isDelayedFillBuffer())
						{
							// this was delayed hence the sequence count didn't really increment
						}
						else
							this.cursor.incSendSeqCount();

						sentContent = true;
					}
	  
					if (this.cursor.isStartPlaying())
					{
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break playBlock;
							}

							// After a fill that counted one audio packet, while paused or at
							// hitEnd, empty audio and video messages close the segment. While
							// paused, control bytes 0x01 are also sent.
							if (sentContent && playbackResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || hitEnd))
							{
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								this.ensureChunkBuffer(chunkSize);

								if (!fastPlayFlag && this.stream.isReceiveAudio())
								{
									this.headerValues[0] = 8;
									this.headerValues[1] = 0;
									this.headerValues[2] = 0;
									bytesWritten += StreamUtils.directOutput(null, this.headerValues, false, stream.getSrc(), out, amfOutputAudio, this.chunkBuffer, chunkSize);
								}
								
								if (playbackResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								{
									bytesWritten += this.reader.sendZeroLengthPacket(9, 0x0, false, stream, out, amfOutputVideo, this.cursor, writeControl, playbackResults, bytesWrittenBeforeStartingStream, false);
								}

								// force suspend at end
								if (!this.stream.isPlaying())
								{
									bytesWritten += stream.sendControlBytes(0x01, out);
								}
							}
							this.cursor.setFillBuffer(false);
							this.cursor.setStartPlaying(false);

							// A playLen-0 node ends here. Stop events and notices are sent, the
							// cursor is reset and playback is marked ended, with nodeIndex
							// unchanged. When the reader itself reached the end, sendNodeEnd moves
							// to the next node instead.
							if (hitEnd)
							{
								boolean sendPlayStop = this.pendingPlayStop;
								this.pendingPlayStop = false;
								long timecode = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
								if (stream.isSendPlayStopLogEvent())
								{
									this.setGlobalNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -30 - 6), "", 200, node.getName());
									this.clearGlobalNode();
									stream.setSendPlayStopLogEvent(false);
									stream.notifyActionStop();
								}
								if (sendPlayStop)
								{
									bytesWritten = bytesWritten + this.stream.sendPlayStatus(out, timecode, 2, 0.0, 0.0) + this.stream.sendPlayStop(out, timecode, node.getName());
								}
								this.cursor.reset();
								this.playbackEnded = true;
							}
							else if (playbackResults.isHitEnd())
							{
								bytesWritten += this.sendNodeEnd(out, node);
							}
						}
					}
					
					// Closes the start pass's burst. Passes that sent no start content go to the
					// throttled write unless playback has ended.
					if (sentContent)
					{
						if (burstStarted)
							this.sendBurstEnd(out, stream);	// ends startup burst
					}
					else if (!this.playbackEnded)
					{
						long algoAdjTC;
						synchronized (this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
								break playBlock;
							if (!this.stream.isPlaying())
								break playBlock;
								
							// the user can change the stream buffer setting after the stream is playing
							int newBufferTime = 0;
							int oldBufferTime = 0;
							synchronized (this.bufferLock)
							{
								newBufferTime = getBufferTime();
								int maxBufferTime = client.getMaximumSetBufferTime();
								if (maxBufferTime > 0 && newBufferTime > maxBufferTime)
									newBufferTime = maxBufferTime;
								oldBufferTime = this.cursor.getLastSendBufferTime();
								this.cursor.setLastSendBufferTime(newBufferTime);
							}

							long now = System.currentTimeMillis(); 
							int calculatedBufferMin = Math.max(this.currentBufferA, newBufferTime);
							// A delayed fill, or a buffer time that grew, restarts the pass count,
							// so filtering waits another minSeqCount passes.
							if (this.cursor.isDelayedFillBuffer() || (newBufferTime > oldBufferTime))
							{
								this.cursor.setSendSeqCount(0);
							}

							// The budget is wall time since the anchor, minus media time already
							// sent, plus the buffer. For example, 10000 ms elapsed, 9000 sent
							// since start and a buffer of 3000 give 4000, so up to 4000 past the
							// last timecode may be written. totalSentTC is then 1000.
							long nowDiff = now - this.cursor.getRealStartTime();
							long lastTCAdj = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
							algoAdjTC = nowDiff - lastTCAdj + calculatedBufferMin;

							long ahead = 0;
							int xxBT = 0;
							int doVideoFilter = 7;
							boolean doAudioFilter = false;
							boolean forceSeek = false;
							long totalSentTC = algoAdjTC - calculatedBufferMin;
		
							// When the client has acknowledged one of this stream's trackers, the
							// list is walked back to it. The walk takes the largest buffer time
							// and counts unacknowledged counted trackers. It also cuts the list
							// below the acknowledged tracker so older entries can be collected. If
							// the acknowledgement predates the latest start, that start's tracker
							// is used instead when found.
							ClientResponseTracker cwltracker = clientWriteListener.getLastTracker();
							if (cwltracker != null)
							{
								PlaylistTracker ackedTracker = (PlaylistTracker)cwltracker.getInfo(trackerKey);
								if (ackedTracker != null)
								{
									xxBT = this.trackerHead.bufferTime;
									PlaylistTracker info = this.trackerHead.previous;
									PlaylistTracker lastGroupTracker = null;
									int pendingCounted = 0;
									boolean lastGroup = (ackedTracker.trackerId < this.lastTrackerId);
									for (; info != null; info = info.previous)
									{
										if (info.bufferTime > xxBT)
											xxBT = info.bufferTime;
										if (info.trackerId < ackedTracker.trackerId)
										{
											// cut off at this point, older trackers are no longer needed
											info.previous = null;
											break;
										}
										if (lastGroup && info.trackerId == this.lastTrackerId)
										{
											lastGroupTracker = info;
										}
										if (info.counted)
											pendingCounted++;
									}

									if (lastGroupTracker != null)
										ackedTracker = lastGroupTracker;

									if (ackedTracker.trackerId >= this.lastTrackerId)
									{
										long bytesSent = cwltracker.getSent();
										long estTotalBytes = cwltracker.getSize();
										// estimate the timecode the client has received so far
										long estCurTC = ackedTracker.firstTC + (ackedTracker.lastTC - ackedTracker.firstTC) * bytesSent / estTotalBytes;
										ahead = this.trackerHead.lastTC - estCurTC - xxBT - this.currentBufferB;
										
										// Two or more unacknowledged counted trackers, or a lead
										// above both bufferMax and bufferHigh, stop this pass and
										// reset the time anchor.
										if (pendingCounted >= 2 || ahead > Math.max(this.bufferMax, this.bufferHigh))
										{
											forceSeek = true;
										}

										// With the defaults, ahead 2000 is above 1000 but not
										// 2000, which gives level 3. Ahead 3500 gives level 0 and
										// also turns audio filtering on.
										if (this.cursor.getSendSeqCount() > 1)
										{
											// check if we're ahead
											if (ahead > this.bufferMax)
												doAudioFilter = true;
											if (ahead > this.bufferHigh)
												doVideoFilter = 0;
											else if (ahead > this.bufferMid)
												doVideoFilter = 1;
											else if (ahead > this.bufferLow)
												doVideoFilter = 3;
										}
									}
								}
							}
  
							if (this.videoFilter != doVideoFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.endsWith("", 57 * 45) + trackerKey + Base64.startsWith(58 - 20, "") + this.videoFilter + "" + doVideoFilter + JSON.endsWith("", 411 / 83) + ahead + JSON.endsWith("", -50 - -23) + xxBT);
							}
							
							// Fast play, ignoreFilter, or too few passes since the start disable
							// all filtering.
							if (fastPlayFlag || this.ignoreFilter || (this.cursor.getSendSeqCount() < this.minSeqCount))
							{
								doAudioFilter = false;
								doVideoFilter = 7;
							}
	
							// Receive-FPS values of -2 and -3 lower an unfiltered level to 3 or 1.
							// Level 1 also waits for a keyframe.
							int tmpmaxbpf = this.stream.getReceiveVideoFPS();
							if (tmpmaxbpf < -1)
							{
								if ((tmpmaxbpf == -2) && (doVideoFilter == 7))
									doVideoFilter = 3;
								else if ((tmpmaxbpf == -3) && ((doVideoFilter == 7) || (doVideoFilter == 3)))
								{
									doVideoFilter = 1;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
	
							writeControl.setVideoFilter(doVideoFilter);
							writeControl.setAudioFilter(doAudioFilter);
	
							this.videoFilter = doVideoFilter;

							videoFilterSel = writeControl.getVideoFilter();
							aheadBuffer = totalSentTC;
							sendSeqCount = this.cursor.getSendSeqCount();
							aheadTC = algoAdjTC;
							
							if (this.cursor.isBreakLoop() || !this.running)
								break playBlock;

							// In throttled mode a pass writes nothing when the budget is below
							// -currentBufferC. Otherwise the budget is raised to at least
							// currentBufferB and capped at maxTimecode. On forceSeek the anchor is
							// set to now - lastTCAdj + buffer, which makes the next budget equal
							// just the wall time elapsed since this pass.
							if (this.adjustBuffer)
							{
								if (algoAdjTC < -this.currentBufferC)
									break playBlock;
								if (algoAdjTC < this.currentBufferB)
									algoAdjTC = this.currentBufferB;
								if (forceSeek)
								{
									this.cursor.setRealStartTime(now - lastTCAdj + calculatedBufferMin);
									break playBlock;
								}
								if (algoAdjTC > this.maxTimecode)
									algoAdjTC = this.maxTimecode;
							}
							else
							{
								algoAdjTC = this.currentBufferB;
							}
						}
							
						// The write limit is the adjusted last timecode plus the budget. Crossing
						// endTC pulls it to endTC-1 and marks the node as reaching its end.
						long maxSendTC = this.cursor.getLastTCAdj() + algoAdjTC;
						boolean reachedEnd = false;
						if (this.cursor.getEndTC() >= 0L && maxSendTC > this.cursor.getEndTC())
						{
							reachedEnd = true;
							maxSendTC = this.cursor.getEndTC();
							if (maxSendTC > 0)
								maxSendTC -= 1;	// stay just before the end
						}

						writeControl.setMaxTC(maxSendTC);

						if (!burstStarted)
						{
							this.sendBurstStart(out, stream);
						}
						
						long packets = this.reader.writePackets(stream, out, amfOutputAudio, amfOutputVideo, amfOutputDataFrame, this.cursor, writeControl, playbackResults, bytesWrittenBeforeStartingStream, fps, doStartupDelay);
						
						this.sendBurstEnd(out, stream);
						bytesWritten = (int) (bytesWritten + packets);
						
						this.cursor.incSendSeqCount();
						
						if (writeControl.getVideoFilter() != 7)
						{
							this.cursor.setWaitForKeyFrame(true);
						}
						
						if (this.cursor.isDelayedFillBuffer())
							this.cursor.setDelayedFillBuffer(false);

						// Under the lock, an end reached by limit or by the reader records the
						// stop timecode if none is cached, then ends the node.
						synchronized (this.stream)
						{
							if (!this.cursor.isBreakLoop() && this.running)
							{
								if (reachedEnd)
									playbackResults.setHitEnd(true);
								
								if (playbackResults.isHitEnd())
								{
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									{
										node.setStopTC(this.cursor.getLastTC());
									}
									bytesWritten += this.sendNodeEnd(out, node);
								}
							}
						}
					}
				}
			}
		}
		
		synchronized (this.stream)
		{
			// clear the wait marker for cleanup
			this.cursor.leaveReader();
		}
		
		// Debug summary of filter level, budget, lead, thresholds and pass counts.
		if (bytesWritten > 0 && logger != null)
		{
			String s = "";
			s += JSON.endsWith("", 1304 / 215) + videoFilterSel;
			s += JSON.endsWith("", 662 / 122) + aheadTC;
			s += JSON.endsWith("", 59 + 74) + aheadBuffer + "" + this.bufferLow + "" + bufferMid + "" + bufferHigh + "" + bufferMax + "";
			s += Base64.startsWith(549 / 154, "") + sendSeqCount + "" + this.minSeqCount + "";
			logger.debug(Base64.startsWith(43 * 63, "") + bytesWritten + JSON.endsWith("", 665 / 220) + this.cursor.getLastTC() + JSON.endsWith("", 89 - 68) + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			logger.debug(s);
		}
		
		// Records the pass, reusing the counted tracker made at a start or creating an uncounted
		// one. It is pushed onto the list and attached to the client's pending response tracker,
		// so an acknowledgement can later be matched to it.
		if (playbackResults != null && bytesWritten > 0)
		{
			trackerInfo = ensureTracker(trackerInfo, false);
			trackerInfo.packetCount = bytesWritten;
			trackerInfo.firstTC = playbackResults.getFirstTC();
			trackerInfo.lastTC = playbackResults.getLastTC();
			trackerInfo.bufferTime = cursor.getLastSendBufferTime();
			trackerInfo.previous = this.trackerHead;
			this.trackerHead = trackerInfo;
			clientWriteListener.getPendingTracker().putInfo(trackerKey, trackerInfo);
		}
		
		return bytesWritten;
	}

	/**
	 * Resolves a playlist timecode to a node and a reader position, and stores the result in the
	 * cursor for the next play() pass. It refuses when too many counted trackers are
	 * unacknowledged, logging a warning event. Otherwise it finds the node, reopens the reader if
	 * the node changed, seeks, and records the location, end timecode and offset. Finally it logs
	 * a seek or unpause event.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if (this.playlist == null)
			return;

		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			synchronized (this.stream)
			{
				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && this.maxConcurrentTrackers > 0)
				{
					int pendingTrackers = countPendingTrackers(this.stream);
					if (pendingTrackers > this.maxConcurrentTrackers)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 3 * 45) + pendingTrackers + "" + this.maxConcurrentTrackers + "", this.stream, Base64.startsWith(939 / 155, ""), "", 500, node.getName());
						return;
					}
				}
				
				long adjustedTC = timecode;
	
				int playlistCount = playlist.size();
				// Walks the node durations. For example, with durations 30000, 20000 and 10000,
				// timecode 45000 passes node 0 (sum 30000) and fits node 1, so nodeIndex becomes 1
				// with local timecode 15000. A timecode past the total lands in the last node. A
				// single-node playlist uses the timecode unchanged.
				if (playlistCount > 1)
				{
					long sum = 0L;
					int foundIndex = -1;
					for(int i = 0; i < playlistCount; i++)
					{
						long nodeDuration = this.computeNodeDuration(this.playlist.get(i));
						if (timecode <= sum+nodeDuration || i == playlistCount - 1)
						{
							adjustedTC -= sum;
							foundIndex = i;
							break;
						}
						sum += nodeDuration;
					}
	
					if (this.nodeIndex != foundIndex)
					{
						if (this.reader != null)
						{
							this.reader.close();
						}
						this.reader = null;
						this.nodeIndex = foundIndex;
						node = this.playlist.get(this.nodeIndex);
					}
				}
	
				if (this.reader == null)
				{
					this.reader = this.openReader(node);
				}
				
				if (this.reader == null)
				{
					// do nothing
				}
				else
				{
					if (!this.reader.isOpen())
					{
						String location = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			
						try
						{
							this.reader.open(location, node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 1 + 25) + location + "" + node.getName() + Base64.startsWith(553 / 95, ""), e);
						}
					}
					
					if (this.reader.isOpen())
					{
						this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay();
						
						if (!node.isStartTCValid())
							this.computeNodeDuration(node);
	
						// The node-local request is converted to a file timecode. For example,
						// local 15000 with a startTC of 5000 asks the reader for 20000.
						long seekReqLocation = adjustedTC+node.getStartTC();
						long seekResLocation = seekReqLocation;
	
						IMediaReaderStreamPosition sspos = null;
						// Uses the video seek target, except that an unpause with seek target 1
						// uses target 1.
						int seekTarget = this.cursor.getSeekVideoTarget();
						if (this.cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							seekTarget = 1;
						// An unpause on a smart-pause client keeps the reader where it is and
						// resumes at the requested location without a video position.
						if (seekType != SEEKTYPE_UNPAUSE || !this.smartPauseCapable)
						{
							PlaylistSeekResult psr = this.reader.seek(seekReqLocation, seekTarget);
							if (psr == null)
							{
								seekResLocation = 0L;
								this.reader.rewind();
							}
							else
							{
								switch (this.cursor.getSeekTarget())
								{
									case 1:
									{
										boolean isValid = (psr.getVideoStreamPos() == null) ? false : psr.getVideoStreamPos().isValid();
										sspos = null;
										if (isValid)
										{
											seekResLocation = psr.getResultVideoTimecode();
											this.reader.setStreamPosition(psr.getVideoStreamPos());
											sspos = psr.getVideoStreamPos();
										}
										else
										{
											seekResLocation = psr.getResultTimecode();
											this.reader.setStreamPosition(psr.getStreamPos());
										}
										break;
									}
									case 3:
										sspos = psr.getVideoStreamPos();
										seekResLocation = psr.getResultTimecode();
										this.reader.setStreamPosition(psr.getStreamPos());
										break;
		
									case 4:
										sspos = psr.getVideoStreamPos();
										seekResLocation = psr.getResultTimecode();
										this.reader.setStreamPosition(psr.getStreamPos());
										break;
									default:
										break;
								}
							}
						}

						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(seekReqLocation);
						this.cursor.setSeekResLocation(seekResLocation);
						this.cursor.setSeekVideoStreamPos(sspos);
						
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
						
						// An end timecode of -1 means unlimited. A positive playLen computes and
						// caches the node's stop timecode once and reuses it after.
						long stopTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long startTC = 0;
								if (node.getPlayStart() > 0)
								{
									startTC = Math.round(node.getPlayStart());
								}
								stopTC = startTC + Math.round(node.getPlayLen());
								PlaylistSeekResult psr = this.reader.seek(stopTC, 4);
								if (psr != null)
								{
									stopTC = psr.getResultTimecode();
								}
								node.setStopTC(stopTC);
							}
							else
							{
								stopTC = node.getStopTC();
							}
						}

						this.cursor.setEndTC(stopTC);
						
						this.cursor.setStartTCOffset(this.getNodeOffset(this.playlist, this.nodeIndex));

						this.cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 12 - 52), new Long(seekResLocation));
						// An unpause re-arms the stop log event and logs one event; a seek logs
						// another.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							this.stream.setSendPlayStopLogEvent(true);
							this.setGlobalNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.endsWith("", 712 / 117), "", 200, node.getName());
							this.clearGlobalNode();
						}
						else
						{
							this.setGlobalNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.endsWith("", 21 * 53), "", 200, node.getName());
							this.clearGlobalNode();
						}
					}
				}
			}
		}
	}

	public void seek(long timecode)
	{
		this.seekInternal(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int flag, long timecode)
	{
	}
	
	/**
	 * A flag of -1 toggles, 1 pauses, and any other value resumes. Pausing sends a pause notice
	 * with the node's name, or the stream's name without a node, and logs it. Resuming goes
	 * through seekInternal as an unpause at the given timecode.
	 */
	public void pause(int flag, long timecode)
	{
		synchronized (this.stream)
		{
			boolean toPause = false;
			if (flag == -1)
				toPause = this.stream.isPlaying();
			else if (flag == 1)
				toPause = true;
			
			this.stream.setIsPlaying(!toPause);
			
			if (toPause)
			{
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				this.stream.sendPauseNotify(timecode, node == null ? this.stream.getName() : node.getName());
				
				if (node != null)
				{
					this.setGlobalNode(node);
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.endsWith("", 47 * 3), "", 200, node == null ? this.stream.getName() : node.getName());
				if (node != null)
				{
					this.clearGlobalNode();
				}
			}
			else
			{
				this.seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}   

	public void switchPlay()
	{
	}
	
	/**
	 * Reports whether the playlist has any node.
	 */
	public boolean play()
	{
		return this.playlist.size() > 0 ? true : false;
	}
	
	public void setBufferTime(int bt) 
	{
		synchronized (this.bufferLock)
		{
			this.bufferTimeValue = bt;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the last value given to setBufferTime, 0 until one is set. play() applies the
	 * client's maximum itself.
	 */
	public int getBufferTime(boolean checkMax)
	{
		int calculatedBuffer = 0;
		synchronized (this.bufferLock)
		{
			calculatedBuffer = this.bufferTimeValue;
		}
		return calculatedBuffer;
	}

	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Queues a fresh start for the next play() pass and takes throttling from the stream's player,
	 * which must be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.adjustBuffer = ((MediaStreamFilePlay)this.stream.getPlayer()).isThrottled();
		}
	}

	/**
	 * Returns the current node's file duration in seconds, opening the reader if needed. For
	 * example, 90500 becomes 90.5. playStart and playLen are not applied. Returns 0.0 when the
	 * reader cannot be opened or the player is shut down.
	 */
	public double length()
	{
		double duration = 0.0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							return duration;
						}
	
						String location = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			
						try
						{
							this.reader.open(location, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}

				if (this.reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					duration = this.reader.getDuration() / 1000.0;
				}
			}
		}

		return duration;
	}

	/**
	 * Returns the reader's length for the current node's file, opening it if needed, or 0 when
	 * unavailable.
	 */
	public long size() 
	{
		long length = 0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							return length;
						}
	
						String location = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			
						try
						{
							this.reader.open(location, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}

				if (this.reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					length = this.reader.getLength();
				}
			}
		}

		return length;
	}



	/**
	 * Fills the global log values for the node held there, or the current node. It records path,
	 * extension, length, duration in seconds, name and a URI built from the client's URI and the
	 * node name, plus the query string when non-empty. The node's query string must be non-null.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = this.getGlobalNode();
		
		if (node != null)
		{
			if (this.reader == null)
				this.reader = this.openReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
						{
							return;
						}

						String location = this.stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.reader.open(location, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}

				if (this.reader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();

					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(7 - -40, ""), this.reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(1004 / 223, ""), this.reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(43 - 17, ""), new Long(this.reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 42 - 28), new Double(this.reader.getDuration() / 1000.0));

					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 105 + 77), node.getName());

					// One global value is copied to another key when it is set; otherwise the node
					// name is stored there. The last timecode is stored only if no value is set
					// yet.
					if (WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 1043 / 158)) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(25 * 59, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 60 - 59), node.getName());
					if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 722 / 115)))
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1105 / 210), new Long(this.cursor.getLastTC()));

					IMediaStream stream = this.stream;
					String uri = "";
					uri = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 37 * 39), uri);
					
					String queryStr = node.getQueryStr();

					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(50 - 11, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-43 - -56, ""), queryStr);
						uri += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 52 - 27));
						WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(102 + 35, ""));
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(7 * 59, ""), uri);
				}
			}
		}
	}	


	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}

	
	/**
	 * Closes a reader still held when the player is finalised. Exceptions are dropped so
	 * super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			if (this.reader != null)
			{
				this.reader.close(); 
			}
			this.reader = null; 
		}
		catch (Exception e)
		{ 
		}
		super.finalize();
	}
}
