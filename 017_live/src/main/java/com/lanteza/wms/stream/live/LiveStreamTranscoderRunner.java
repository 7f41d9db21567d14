/*
 * Queues live-stream events (media packets, metadata, timecode reset, close, shutdown) and
 * delivers them on a thread pool to every named transcoder of one stream. The producer methods
 * append a PacketHolder under queueLock and submit the runner to the pool only when no run is
 * already scheduled, so one run at a time drains the queue in FIFO order. run takes at most
 * maxCycleCount entries per pass, then resubmits itself if entries remain. Per-transcoder codec
 * state in TranscoderInfo makes a codec change reset the transcoder and puts a stored codec-config
 * packet ahead of the first media packet when needed. setLiveStreamTranscoders must run first,
 * because run iterates only transcoderNames.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable {
	/**
	 * One queued event; type selects which of the other fields are read in run.
	 */
	class PacketHolder {
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;

		/**
		 * Used for payload-free commands: reset, close and shutdown.
		 */
		public PacketHolder(int type) {
			this.type = type;
		}

		public PacketHolder(AMFPacket packet) {
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		/**
		 * Metadata event; timecode and flag are passed unchanged to the transcoder's
		 * handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean flag) {
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Per-transcoder state, keyed by transcoder name; a codec value of -1 means none seen yet, and
	 * a need flag stays true until a config packet has been delivered or prepended.
	 */
	class TranscoderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset() {
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;

	/**
	 * Read and written only inside run, and the scheduled flag keeps more than one run from
	 * executing at once.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending events, guarded by queueLock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a producer submits the runner until run clears it under the lock on
	 * exit.
	 */
	private boolean scheduled = false;
	private Object queueLock = new Object();
	/**
	 * Entries handled per run before yielding: with 20, iterations 1 to 20 each take an entry, and
	 * iteration 21 stops and resubmits if the queue is not empty.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Snapshots the keys; run looks each transcoder up through stream.getLiveStreamTranscoder by
	 * name rather than through this map.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders) {
		this.transcoders = transcoders;

		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}

	/**
	 * Enqueues a reset, which run turns into resetTranscoder for each transcoder.
	 */
	public void resetTimecodes() {
		boolean needsScheduling = false;

		synchronized (queueLock) {
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));

			if (!scheduled) {
				scheduled = true;
				needsScheduling = true;
			}
		}

		// The pool is called outside the lock, so a submission never holds queueLock.
		if (needsScheduling) {
			threadPool.execute(this);
		}
	}

	/**
	 * Same enqueue-and-schedule pattern as resetTimecodes, carrying metadata.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean flag) {
		boolean needsScheduling = false;

		synchronized (queueLock) {
			packetQueue.add(new PacketHolder(packet, timecode, flag));

			if (!scheduled) {
				scheduled = true;
				needsScheduling = true;
			}
		}

		if (needsScheduling) {
			threadPool.execute(this);
		}
	}

	/**
	 * Enqueues a media packet; the codec and config handling happens later in run.
	 */
	public void handlePacket(AMFPacket packet) {
		boolean needsScheduling = false;

		synchronized (queueLock) {
			packetQueue.add(new PacketHolder(packet));

			if (!scheduled) {
				scheduled = true;
				needsScheduling = true;
			}
		}

		if (needsScheduling) {
			threadPool.execute(this);
		}
	}

	/**
	 * Enqueues a close; each transcoder's state is reset and close is called if its license holder
	 * is valid.
	 */
	public void close() {
		boolean needsScheduling = false;

		synchronized (queueLock) {
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));

			if (!scheduled) {
				scheduled = true;
				needsScheduling = true;
			}
		}

		if (needsScheduling) {
			threadPool.execute(this);
		}
	}

	/**
	 * Enqueues a shutdown, which also unregisters each transcoder from the server.
	 */
	public void shutdown() {
		boolean needsScheduling = false;

		synchronized (queueLock) {
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));

			if (!scheduled) {
				scheduled = true;
				needsScheduling = true;
			}
		}

		if (needsScheduling) {
			threadPool.execute(this);
		}
	}

	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	@Override
	public void run() {
		int packetCnt = 0;
		String streamName = stream.getName();
		MediaStreamMap streamMap = stream.getStreams();
		String streamKey = streamMap.getAppInstance().getContextStr() + "" + streamName; //$NON-NLS-1$

		while (true) {
			try {
				PacketHolder packetHolder = null;
				boolean stop = false;
				boolean reSchedule = false;

				// Taking an entry and deciding to stop happen in one locked step.
				synchronized (queueLock) {
					if (++packetCnt > maxCycleCount)
						stop = true;
					else if (packetQueue.size() > 0)
						packetHolder = packetQueue.remove(0);
					else
						stop = true;

					// Clearing scheduled and then rechecking the queue means a concurrent enqueue
					// is never stranded: it either saw scheduled true and is picked up by this
					// resubmit, or saw false and submitted a run itself.
					if (stop) {
						scheduled = false;
						if (packetQueue.size() > 0) {
							scheduled = true;
							reSchedule = true;
						}
					}
				}

				// Resubmits before returning, so the remaining entries run in a fresh task.
				if (reSchedule)
					threadPool.execute(this);

				if (stop)
					return;

				try {
					if (packetHolder != null) {

						// Each event goes to every transcoder in name order before the next event
						// is taken.
						for (String transName : transcoderNames) {

							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transName);
							if (liveStreamTranscoder == null) {
								continue;
							}

							// Created lazily on a transcoder's first event.
							TranscoderInfo transInfo = transcoderInfos.get(transName);
							if (transInfo == null) {
								transInfo = new TranscoderInfo();
								transcoderInfos.put(transName, transInfo);
							}

							if (packetHolder.type == COMMAND_PACKET) {

								boolean needReset = false;
								// Type 8 is read as audio and type 9 as video; empty packets leave
								// the recorded codec unchanged.
								int AMFType = packetHolder.packet.getType();
								if (AMFType == 8) {
									if (packetHolder.packet.getSize() > 0) {
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (transInfo.audioCodec < 0)
											transInfo.audioCodec = audioCodec;
										else {
											if (transInfo.audioCodec != audioCodec)
												needReset = true;
										}
									}
								} else if (AMFType == 9) {
									if (packetHolder.packet.getSize() > 0) {
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transInfo.videoCodec < 0)
											transInfo.videoCodec = videoCodec;
										else {
											if (transInfo.videoCodec != videoCodec)
												needReset = true;
										}
									}
								}

								// resetTranscoder sets the codec back to -1 and both need flags to
								// true. Example: audio recorded as 10, a packet reports 2, so the
								// transcoder is reset, the config check below runs for this
								// packet, and the next audio packet records its codec.
								if (needReset)
									resetTranscoder(liveStreamTranscoder, transInfo);

								AMFPacket cloned = null;
								// At most one of the two media types is checked per packet,
								// matching the packet's type.
								if (transInfo.needAudioConfig || transInfo.needVideoConfig) {
									if (transInfo.needAudioConfig && AMFType == 8) {
										transInfo.needAudioConfig = false;

										// An empty packet restores the flag so the next packet
										// retries.
										if (packetHolder.packet.getSize() <= 0)
											transInfo.needAudioConfig = true;
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10) {
											if (!FLVUtils.isAudioCodecConfig(packetHolder.packet)) {
												cloned = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (cloned == null) {
													transInfo.needAudioConfig = true;
												}
											}

										}
									} else if (transInfo.needVideoConfig && AMFType == 9) {
										transInfo.needVideoConfig = false;

										if (packetHolder.packet.getSize() <= 0)
											transInfo.needVideoConfig = true;
										else {
											int codecId = FLVUtils.getVideoCodec(packetHolder.packet);
											// Same config handling for video codec ids 7 and 12;
											// other codecs clear the flag at once.
											if (codecId == 7 || codecId == 12) {
												if (!FLVUtils.isVideoCodecConfig(packetHolder.packet)) {
													cloned = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (cloned == null) {
														transInfo.needVideoConfig = true;
													}
												}
											}
										}
									}
								}

								// Without a valid license holder the packet is not delivered, but
								// the codec state above is still updated.
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

								if (cloned != null) {
									// Copies the stored config packet and stamps it with the
									// current packet's timecode, so it reaches the transcoder just
									// before that packet and the stored packet itself is left
									// unmodified.
									AMFPacket packet = new AMFPacket(cloned.getType(), cloned.getSrc(), cloned.getSize());
									packet.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									packet.addData(cloned.getData(), 0, cloned.getSize());
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, packet);
								}

								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
							} else if (packetHolder.type == COMMAND_ONMETADATA) {
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
							} else if (packetHolder.type == COMMAND_RESETSTREAM) {
								resetTranscoder(liveStreamTranscoder, transInfo);
							} else if (packetHolder.type == COMMAND_CLOSE) {
								// State is reset even when the license holder is invalid;
								// exceptions are logged here so later transcoders still receive
								// the close.
								try {
									transInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.close(stream);

								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.startsWith(798 / 146, ""), e); //$NON-NLS-1$
								}

							} else if (packetHolder.type == COMMAND_SHUTDOWN) {
								// Validity is captured here, before the unregister steps below,
								// and later decides whether shutdown is called.
								boolean isValid = false;
								try {
									transInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										isValid = true;
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.startsWith(3 * 19, ""), e); //$NON-NLS-1$
								}

								LicenseHolder listener = liveStreamTranscoder.getLicenseHolder();
								if (listener != null) {
									try {
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();

										int licenseCounterId = 1;

										BigInteger n = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(100 - 5, "")); //$NON-NLS-1$
										BigInteger e_ = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(3 - -4, "")); //$NON-NLS-1$
										byte[] nb = n.toByteArray();
										byte[] eb = e_.toByteArray();

										byte[] lc1 = null;

										lc1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
										for (int i = 0; i < lc1.length; i++)
											lc1[i] = (byte) (lc1[i] ^ nb[(i + 11) % nb.length]);

										// The disconnect runs while holding the server's license
										// counter for id 1 as its monitor; exceptions in this
										// block are discarded.
										synchronized (Server.getInstance().getLicenseCounter(licenseCounterId)) {
											((ApplicationInstance) appInstance).getLicenseCounter(licenseCounterId).disconnect(listener, lc1);
										}

										byte[] lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++) {
											lc2[i] ^= nb[(i + 11) % nb.length];
											lc2[i] ^= eb[(i + 8) % eb.length];

											if (lc1[i] != lc2[i]) {
												WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 8 - 11) //$NON-NLS-1$
														+ i + JSON.endsWith("", 40 - -9) //$NON-NLS-1$
														+ lc1[i] + Base64.startsWith(3 * 15, "") //$NON-NLS-1$
														+ lc2[i] + Base64.startsWith(370 / 97, "") //$NON-NLS-1$
														+ ModuleConnect.lc[i] + "" //$NON-NLS-1$
														+ lc1[i] + "" //$NON-NLS-1$
														+ lc2[i] + "" //$NON-NLS-1$
														+ JSON.endsWith("", 398 / 109) //$NON-NLS-1$
														+ nb.length + "" //$NON-NLS-1$
														+ eb.length + JSON.endsWith("", 107 - 19) //$NON-NLS-1$
														+ lc1.length + "" //$NON-NLS-1$
														+ ModuleConnect.lc.length + "" //$NON-NLS-1$
														+ lc2.length + "" //$NON-NLS-1$
													);
												System.exit(1);
											}
										}
									} catch (Exception e) {

									}
								}

								try {
									BigInteger n = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(21 + 81, "")); //$NON-NLS-1$
									BigInteger e = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(-27 - -34, "")); //$NON-NLS-1$
									byte[] nb = n.toByteArray();
									byte[] eb = e.toByteArray();

									byte[] lc1 = null;

									lc1 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
									for (int i = 0; i < lc1.length; i++)
										lc1[i] = (byte) (lc1[i] ^ nb[(i + 11) % nb.length]);

									// Unregisters the transcoder from the server; failures are
									// discarded so the shutdown step still runs.
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lc1);

									if (lc1 != null) {
										byte[] lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++) {
											lc2[i] ^= nb[(i + 11) % nb.length];
											lc2[i] ^= eb[(i + 13) % eb.length];

											if (lc2[i] != lc1[i]) {
												WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 25 * 39) + lc1[i] + "" + lc2[i]); //$NON-NLS-1$ //$NON-NLS-2$
												System.exit(1);
											}
										}
									}
								} catch (Exception e) {

								}

								// Shutdown and the destroy notification happen only if the license
								// holder was valid at the start of this command.
								try {
									if (isValid) {
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.endsWith("", 58 - 49), e); //$NON-NLS-1$
								}

							}
						}
					}
				} catch (Exception e) {
					// Catches failures for one event, so the loop goes on with the next queued
					// entry.
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 15 + 25), e); //$NON-NLS-1$
				}
			} catch (Exception e) {
				// Outer catch keeps the loop running if queue handling or scheduling throws.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.startsWith(331 / 72, ""), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Codec state is cleared whatever the license status, so the following packets re-learn codecs
	 * and re-send configs; resetStream is called only for a valid license holder.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transInfo) {
		transInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}

}
