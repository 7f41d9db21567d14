/*
 * Tracks the health of one media stream by polling its play-packet list on each monitor() call and
 * storing a single health state code for callers to read. Each pass takes only the packets added
 * since the last pass. It checks their timecodes against per-type gap limits and an audio/video
 * sync limit, then applies the start, stream, video and audio timeouts. The first fault found is
 * stored, except among tolerance faults, where a later check replaces an earlier one. Every
 * mutable field is guarded by one shared lock object, which getters, setters, reset() and the
 * packet scan in monitor() all take. The caller is expected to call init() first, then monitor()
 * at regular intervals, and may call reset() to start over.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * The MediaStreamMonitor class is used to internally monitor the health of a media stream.
 * 
 * If any of the enabled tolerance intervals are exceeded, the monitor status is set to unhealthy.
 * Timeouts that are less than or equal to zero are not enforced.
 */
public class MediaStreamMonitor
{
	/**
	 * Public so it can be switched at runtime; when true, each monitor() pass writes one summary
	 * line to the info log.
	 */
	public boolean debugLog = false;

	public static final int MONITORSTATE_HEALTHY = 0; // stream is healthy
	public static final int MONITORSTATE_NOTSTARTED = 1; // stream is not started
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2; // stream has not received first packet within streamMonitorStreamStartTimeout
	public static final int MONITORSTATE_STREAMTIMEOUT = 3; // stream timeout - no packets received in streamMonitorStreamTimeout
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4; // videoTimeLastPacket less previousVideoTime smaller than video NegTolerance
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5; // videoTimeLastPacket less previousVideoTime greater than video PosTolerance
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6; // audioTimeLastPacket less previousAudioTime smaller than audio NegTolerance
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7; // audioTimeLastPacket less previousAudioTime greater than audio PosTolerance
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8; // dataTimeLastPacket less previousDataTime smaller than data NegTolerance
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9; // dataTimeLastPacket less previousDataTime greater than data PosTolerance
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10; // abs(videoTimeLastPacket - audioTimeLastPacket) greater than streamMonitorAVSyncTolerance
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11; // no video packets received in streamMonitorVideoStartTimeout
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12; // no video packets received in streamMonitorVideoTimeout after packets received previously
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13; // no audio packets received in streamMonitorAudioStartTimeout
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14; // no audio packets received in streamMonitorAudioTimeout after packets received previously

	/**
	 * Guards every field below. getLock() exposes it so a caller can read several values under one
	 * lock.
	 */
	protected Object lock = new Object();
	/**
	 * Null before init() or after close(); monitor() then gathers no packets and only the
	 * time-based checks run.
	 */
	protected IMediaStream stream = null; 

	/**
	 * Holds one of the MONITORSTATE_ codes; starts as NOTSTARTED and returns there only through
	 * reset().
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * lastSeq is the sequence number of the newest packet already scanned. The TC fields hold the
	 * last absolute timecode seen for each packet kind, and the RT fields hold the wall-clock time
	 * of the monitor pass that saw it; -1 means none seen yet.
	 */
	protected long lastSeq = -1;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found new packets, used for the stream timeout.
	 */
	protected long lastNewPacketsRT = -1;

	/**
	 * Wall-clock times of the first and most recent monitor() calls; the start and per-track
	 * startup timeouts are measured from firstMonitorTC.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Becomes true on the first pass that sees a non-empty packet list and stays true until
	 * reset().
	 */
	protected boolean isStreamStarted = false;
	/**
	 * Running totals of out-of-tolerance events. They grow whether or not the matching enable flag
	 * is set, and only reset() clears them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Default timeouts in milliseconds: 20 s to receive the first packet, and 12 s with no new
	 * packets once the stream has started.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	/**
	 * Per-track timeouts are off by default because they are zero.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Gap limits in milliseconds between consecutive timecodes of one packet kind; a gap above Pos
	 * or below Neg counts as out of tolerance. The enable flags only decide whether that changes
	 * the health state.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	public MediaStreamMonitor(){}

	/**
	 * Binds the stream and turns on debugLog if the class logger has debug enabled at this moment;
	 * debugLog is never turned off here.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		// enable debug logging
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Returns the monitor's own lock so callers can synchronize compound reads or writes with
	 * monitor().
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Detaching the stream does not reset state; if the stream had started, later passes find no
	 * new packets and reach STREAMTIMEOUT after streamMonitorStreamTimeout.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Forgets packet position and per-type timecodes, so the next scan takes the whole packet list
	 * again and skips gap checks for each kind's first packet. Counters and health state are left
	 * alone.
	 */
	private final void resetTrackingState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;		
	}

	/**
	 * Logs the stream description, then returns the monitor to its just-constructed state except
	 * for configuration and the bound stream.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.startsWith(151/40, "Naaof[}xnm`C`~xf|f;drk|n@") + describeStream() + "]");
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;

			resetTrackingState();

			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
	
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Uses the stream's context string, or a fixed placeholder when no stream is bound.
	 */
	private final String describeStream()
	{
		return stream == null ? JSON.endsWith("sicge|b", 374/62) : stream.getContextStr();
	}

	/**
	 * Runs one polling pass; it is meant to be called periodically. Any exception during the pass
	 * is logged and the health state keeps whatever value it had reached.
	 */
	public void monitor()
	{
		long curTC = System.currentTimeMillis();

		// deltaTC is the time since the previous pass and is only logged; it stays 0 on the first
		// call because lastMonitorTC is still -1.
		long deltaTC = 0;
		if (lastMonitorTC > 0)
			deltaTC = curTC - lastMonitorTC;
		lastMonitorTC = curTC;
		if (firstMonitorTC < 0)
			firstMonitorTC = curTC;
		// First and last sequence numbers scanned in this pass, kept for the debug log; -1 when
		// nothing new was scanned.
		long firstPacketSeq = -1;
		long lastPacketSeq = -1;
		// newPackets means at least one unseen packet was scanned. packetsReceived only means the
		// list was non-empty, which is enough to mark the stream as started.
		boolean newPackets = false;
		boolean packetsReceived = false;
		try
		{
			boolean out_videoTCPosTolerance = false;
			boolean out_audioTCPosTolerance = false;
			boolean out_dataTCPosTolerance = false;
			boolean out_videoTCNegTolerance = false;
			boolean out_audioTCNegTolerance = false;
			boolean out_dataTCNegTolerance = false;
			boolean out_avSyncTolerance = false;
			long deltaVideoTC = 0;
			long deltaAudioTC = 0;
			long deltaDataTC = 0;
			int curInSize = 0;
			int curVideoCount = 0;
			int curAudioCount = 0;
			int curDataCount = 0;
			synchronized (lock)
			{
				// check to see if packets have been received
				if (stream != null)
				{
					// Reads the stream's current play-packet list; only the tail added since
					// lastSeq is scanned.
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int playCount = playPackets.size();
						if (playCount > 0)
						{
							packetsReceived = true;

							// get packet data
							int curPos = 0;
							AMFPacket lpkt = playPackets.get(playCount-1);

							// Finds where unseen packets start by counting back from the newest
							// packet. Example: 10 packets, newest seq 105, lastSeq 100 gives 10 -
							// 5 = 5, so indices 5 to 9 are scanned, assuming consecutive seqs. If
							// the newest seq equals lastSeq, the start is 10 and nothing is
							// scanned.
							if (lastSeq >= 0)
							{
								curPos = (int)(playCount - (lpkt.getSeq() - lastSeq));
							}

							// A negative start means more packets arrived than the list still
							// holds. Tracking restarts from index 0, and gap checks skip the first
							// packet of each kind.
							if (curPos < 0)
							{
								resetTrackingState();
								curPos = 0;
							}

							// lastSeq advances on every packet, so a partial scan caused by an
							// exception resumes after the last packet handled.
							for(int i=curPos;i<playCount;i++)
							{
								AMFPacket pkt = playPackets.get(i);
								lastSeq = pkt.getSeq();
								
								curInSize++;
								int cType = pkt.getType();
								
								// get the packet timestamp
								long pktTC = pkt.getAbsTimecode();
								
								// get the first and last seq numbers in this packet batch
								if (firstPacketSeq < 0)
									firstPacketSeq = lastSeq;
								lastPacketSeq = lastSeq;

								// Only types 8, 9, 15 and 18 are checked. Other types still count
								// toward curInSize and newPackets.
								switch (cType)
								{
									case 8: // audio
										// Gap check against the previous packet of the same kind.
										// Example with defaults: last 5000, packet 9000 gives
										// +4000 > 3000, so positive; packet 4300 gives -700 <
										// -500, so negative. The delta kept is the last offending
										// one in this pass.
										if (lastAudioTC >= 0)
										{
											if (pktTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												out_audioTCPosTolerance = true;
												deltaAudioTC = pktTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if (pktTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												out_audioTCNegTolerance = true;
												deltaAudioTC = pktTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										// The RT value records when this pass ran, not when the
										// packet arrived, so per-track timeouts have
										// monitor-interval granularity.
										lastAudioTC = pktTC;
										lastAudioRT = curTC;
										curAudioCount++;
										break;
									case 9: // video
										if (lastVideoTC >= 0)
										{
											if (pktTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												out_videoTCPosTolerance = true;
												deltaVideoTC = pktTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if (pktTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												out_videoTCNegTolerance = true;
												deltaVideoTC = pktTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = pktTC;
										lastVideoRT = curTC;
										curVideoCount++;
										break;
									case 15: // data
									// Types 15 and 18 share the data timecode and tolerance
									// tracking.
									case 18:
										if (lastDataTC >= 0)
										{
											if (pktTC - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												out_dataTCPosTolerance = true;
												deltaDataTC = pktTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if (pktTC - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												out_dataTCNegTolerance = true;
												deltaDataTC = pktTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = pktTC;
										lastDataRT = curTC;
										curDataCount++;
										break;
								}
								
								// After each audio or video packet, once both kinds have been
								// seen, compares the latest video and audio timecodes. Example:
								// video 10000, audio 8200 gives 1800 > 1500, so out of sync.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if (cType == 9 || cType == 8)
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance) // this value should always be positive
										{
											out_avSyncTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
								
							}
							newPackets = curInSize > 0;
						}
					}
				}
				
				// Stays -1 unless a check below finds a fault; the first non-negative value stops
				// the timeout checks that follow.
				int statusState = -1;
				
				// Until the stream starts, only the start timeout applies. If no packets arrive
				// for more than streamMonitorStreamStartTimeout ms after the first monitor() call,
				// the state becomes STREAMSTARTUPTIMEOUT.
				if (!isStreamStarted)
				{
					if (packetsReceived)
					{
						isStreamStarted = true;
					}
					else if (curTC - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0) // no packets received within stream start timeout period
					{
						statusState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				// The stream timeout is measured from the last pass that found new packets. That
				// timestamp is set on the pass that starts the stream, because that pass scans
				// from the beginning of the list.
				if (isStreamStarted && statusState < 0)
				{
					// check stream timeout
					if (newPackets)
						lastNewPacketsRT = curTC;
					else if (curTC - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						statusState = MONITORSTATE_STREAMTIMEOUT;
						
					if (statusState < 0)
					{
						// check video/audio times
						if (lastVideoTC < 0)
						{
							// A track that has never been seen is judged against its startup
							// timeout, counted from the first monitor() call. A track seen before
							// but absent in this pass is judged against its timeout, counted from
							// the pass that last saw it.
							if (streamMonitorVideoStartTimeout > 0 && curTC - firstMonitorTC > streamMonitorVideoStartTimeout)
								statusState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (curVideoCount <= 0)
						{
							if (streamMonitorVideoTimeout > 0 && curTC - lastVideoRT > streamMonitorVideoTimeout)
								statusState = MONITORSTATE_VIDEOTIMEOUT;
						}
						
						if (statusState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && curTC - firstMonitorTC > streamMonitorAudioStartTimeout)
									statusState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (curAudioCount <= 0)
							{
								if (streamMonitorAudioTimeout > 0 && curTC - lastAudioRT > streamMonitorAudioTimeout)
									statusState = MONITORSTATE_AUDIOTIMEOUT;
							}
							
							// Tolerance checks run in the order video, audio, data, AV sync, and
							// each matching check overwrites statusState. When several trigger,
							// AVSYNC wins, then data, audio and video; within one kind, negative
							// beats positive.
							if (statusState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (out_videoTCNegTolerance)
										statusState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (out_videoTCPosTolerance)
										statusState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (out_audioTCNegTolerance)
										statusState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (out_audioTCPosTolerance)
										statusState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorDataTCToleranceEnable)
								{
									if (out_dataTCNegTolerance)
										statusState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (out_dataTCPosTolerance)
										statusState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (out_avSyncTolerance)
										statusState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// Set the detected state, or transition from not started to healthy
				if (statusState >= 0)
					healthState = statusState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
				{
					// Only NOTSTARTED moves to HEALTHY. A fault stored on an earlier pass stays in
					// healthState on clean passes until another fault replaces it or reset() is
					// called.
					healthState = MONITORSTATE_HEALTHY;
				}

				// Builds one line with the stream description, pass interval, scanned sequence
				// range, state, per-kind packet counts, counters, enable flags and the last
				// offending deltas.
				if (debugLog)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(Base64.startsWith(40 - 20, "Ypr~yJniy|sRookwkw(jggc\u007fc\u007fU") + describeStream() + Base64.startsWith(-21 - 33, "\u0017q"));
					buff.append(Base64.startsWith(360 / 74, "$lhd2") + deltaTC);
					buff.append(Base64.startsWith(120 + 37, "=l~nfg9") + firstPacketSeq + "-" + lastPacketSeq + ":" + lastSeq);
					buff.append(JSON.endsWith("%usi}o1", 949/163) + healthState);
					buff.append(JSON.endsWith("b7k$i1g-p", -27 - 3) + curInSize + "/" + curAudioCount + "/" + curVideoCount + "/" + curDataCount);
					buff.append(JSON.endsWith(">~\u0014..y", 76 + 114) + audioOutOfToleranceCount + ":" + streamMonitorAudioTCToleranceEnable + ":" + deltaAudioTC);
					buff.append(JSON.endsWith("=hK/-x", 110 + 79) + videoOutOfToleranceCount + ":" + streamMonitorVideoTCToleranceEnable + ":" + deltaVideoTC);
					buff.append(Base64.startsWith(5 * 35, "/tE}\u007f.") + dataOutOfToleranceCount + ":" + streamMonitorDataTCToleranceEnable + ":" + deltaDataTC);
					buff.append(JSON.endsWith("\u007fsUmo>", 49 * 47) + avSyncOutOfToleranceCount + ":" + streamMonitorAVSyncToleranceEnable);

					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(buff.toString());
				}

			}
		}
		catch (Exception e)
		{
			// Catches failures from the stream or packet accessors so a polling caller is not
			// interrupted.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.endsWith("Kbl`kXx\u007fkn}\\}}}aye6tuuuiqm ", 877/126), e);
		}
	}

	/**
	 * The value is one of the MONITORSTATE_ codes.
	 */
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps a state code to a display name; any code outside the listed constants gets the default
	 * set first.
	 */
	public static String healthStateToName(int state)
	{
		String ret = Base64.startsWith(45 * 51, "\"6244+3");
		switch (state)
		{
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				ret = JSON.endsWith("q\u007fzpivf", 81 + 72);
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				ret = Base64.startsWith(52 - 47, "kis(z~j~ykk");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				ret = Base64.startsWith(-53 - -2, ">:=50?s'!7%,,*{(43:/46");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				ret = Base64.startsWith(355 / 78, "wqtbid*\u007fe`k`ee");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				ret = Base64.startsWith(43 - 21, "`~||u;shj?og\"mab&sgeoymcmj");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				ret = Base64.startsWith(25 + 101, "(6ddm#kpr'go*{c~.{\u007f}wau{ur");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				ret = JSON.endsWith("dscaf*dyy.`v1|vs5bxt|hzr~{", 1320/225);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				ret = JSON.endsWith("epbng)e~x-ai0a}`4ay{}k{u\u007fx", 687/154);
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				ret = JSON.endsWith("%#7%e)2<i%-l#+(p%=?1'79;<", 37 * 13);
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				ret = JSON.endsWith(",(>*l\";;p>4s$:%w,66>.<0<%", 10 + 62);
				break;
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				ret = JSON.endsWith("\"26?)+i%>8m!)p%=?1'79;<", 53 * 23);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				ret = Base64.startsWith(16 - -46, "hv$$-c71'5<<:k8$#*?$&");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
				ret = JSON.endsWith("|bhha/dx\u007fv{`b", 28 - -14);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				ret = JSON.endsWith("~5%+,d62&:=?;l9'\"5>''", 84 - 21);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
				ret = Base64.startsWith(1179 / 193, "grl`e+xdcj\u007fdf");
				break;
		}
		return ret;
	}
	
	/**
	 * Getters and setters take the same lock as monitor(), so a new setting applies from the next
	 * pass.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Returns -1 until the first monitor() call, and again after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * These cumulative counters include events on tracks whose tolerance check is disabled.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init(), this swaps the stream under the lock and keeps debugLog and all tracking
	 * state; reset() is needed for the next stream's sequence numbers to be scanned from a clean
	 * start.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}
	
	/**
	 * Per-track timeouts in milliseconds; a value of 0 or less switches the check off.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}
	
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
