/*
 * Checks the health of media caster streams during validation passes and force-resets casters
 * whose streams fail. Each validated caster's stream gets a MediaStreamMonitor, created lazily
 * with this object's timeout and tolerance settings, stored in the shared monitors map and dropped
 * when the stream is destroyed or its caster is reset. Unhealthy casters go into the shared
 * badStreams set, which the stop callback drains. With resetNameGroups set, the stop callback
 * widens each bad caster to every stream name linked through the stream map's name groups and
 * resets the casters behind those names; otherwise it resets each bad caster alone.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registered as a stream listener by its constructor and used as a caster validator; all state
 * shared between callbacks is guarded by locking on the collection itself.
 */
public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * Both timeouts are copied into each monitor when it is created, so a later change only
	 * reaches monitors made afterwards.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;
	
	/**
	 * Each enable flag and tolerance pair is passed unchanged to the matching MediaStreamMonitor
	 * setter; the negative defaults feed the negative-tolerance setters.
	 */
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;
	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;
	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;
	
	/**
	 * These zero defaults are handed to new monitors as they are.
	 */
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	
	/**
	 * Read on every stop pass, so a change takes effect at the next one.
	 */
	protected boolean resetNameGroups = true;
	
	/**
	 * When true, init logs every setting and each new monitor gets its own debugLog flag set.
	 */
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;

	/**
	 * One monitor per stream, keyed by the stream object; every read and write locks on this map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy since the last stop pass; being a set, a caster reported more than
	 * once is reset at most once from here.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/**
	 * appInstance must not be null; registering here is what lets onMediaStreamDestroy drop
	 * monitors for streams that go away.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		appInstance.getStreams().addMediaStreamListener(this);
	}
	
	/**
	 * Only logs; call it after the setters so the logged values match what new monitors will
	 * receive.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		if (debugLog)
		{
			StringBuffer strBuff = new StringBuffer();
			// Appends each setting after its label text, building one log line of all current
			// values.
			strBuff.append(Base64.startsWith(611 / 160, "")+streamStartTimeout);
			strBuff.append(Base64.startsWith(45 + 108, "")+streamTimeout);
			strBuff.append(Base64.startsWith(21 * 37, "")+videoStartTimeout);
			strBuff.append(Base64.startsWith(1410 / 210, "")+videoTimeout);
			strBuff.append(Base64.startsWith(67 + 85, "")+audioStartTimeout);
			strBuff.append(Base64.startsWith(29 + 42, "")+audioTimeout);
			strBuff.append(JSON.endsWith("", 568 / 189)+videoTCToleranceEnable);
			strBuff.append(JSON.endsWith("", 50 - 5)+videoTCPosTolerance);
			strBuff.append(JSON.endsWith("", 61 * 59)+videoTCNegTolerance);
			strBuff.append(Base64.startsWith(-49 - 39, "")+audioTCToleranceEnable);
			strBuff.append(Base64.startsWith(307 / 100, "")+audioTCPosTolerance);
			strBuff.append(JSON.endsWith("", 51 * 55)+audioTCNegTolerance);
			strBuff.append(Base64.startsWith(33 * 53, "")+dataTCToleranceEnable);
			strBuff.append(JSON.endsWith("", 29 - 52)+dataTCPosTolerance);
			strBuff.append(Base64.startsWith(99 - 20, "")+dataTCNegTolerance);
			strBuff.append(Base64.startsWith(918 / 201, "")+avSyncToleranceEnable);
			strBuff.append(Base64.startsWith(33 * 43, "")+avSyncTolerance);
			strBuff.append(JSON.endsWith("", 51 * 35)+resetNameGroups);
			logger.info(JSON.endsWith("", -34 - 21)+appInstance.getContextStr()+JSON.endsWith("", 40 + 122)+strBuff.toString());
		}
		else
			logger.info(Base64.startsWith(59 * 27, "")+appInstance.getContextStr()+Base64.startsWith(555 / 108, ""));
	}
	
	/**
	 * Nothing happens on create; a monitor is made on the stream's first validation instead.
	 */
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		removeMonitor(stream);
	}
	
	/**
	 * Removes under the lock but logs after releasing it, and logs only when a monitor was
	 * actually present; returns the removed monitor or null.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;

		synchronized (monitors)
		{
			streamMonitor = monitors.remove(stream);
		}

		if (streamMonitor != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.startsWith(91 - 67, "")+appInstance.getContextStr()+"" + stream.getName() + "");
		}
		
		return streamMonitor;
	}
	
	/**
	 * Lookup and insert share one locked block so two threads validating the same stream cannot
	 * create two monitors for it; the creation log is written after the lock is released.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		boolean newStreamMonitor = false;

		synchronized (monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				newStreamMonitor = true;
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				streamMonitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(videoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(audioTimeout);
				if (debugLog)
					streamMonitor.debugLog = true;
				// The monitor is initialized before it is put into the map, so other threads only
				// ever find initialized monitors.
				streamMonitor.init(stream);
				monitors.put(stream, streamMonitor);
			}
		}
		
		if (newStreamMonitor)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(JSON.endsWith("", 38 - -54)+appInstance.getContextStr()+"" + stream.getName() + "");
		}
		
		return streamMonitor;
	}
	
	/**
	 * Builds the key as extension followed by stream name; a caster with no stream yet gets a
	 * fixed default name and MediaStream.BASE_STREAM_EXT. The key is used both in log lines and
	 * for name-group lookups in the stream map.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String casterStreamName = Base64.startsWith(107 + 92, "");
		String casterStreamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream casterStream = mediaCaster.getStream();
		if (casterStream != null)
		{
			casterStreamName = casterStream.getName();
			casterStreamExt = casterStream.getExt();
		}
		return casterStreamExt+""+casterStreamName;
	}
	
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Casters of type 1 are accepted without any health check.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		// A caster with no stream has nothing to monitor yet.
		if (stream == null)
			return true;

		MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
		// Each validation call advances the monitor once before its health state is read.
		streamMonitor.monitor();
		
		int healthState = streamMonitor.getHealthState();
		
		// Any state other than 0 or 1 counts as a failure: it is logged with the state's name and
		// caster key, and the caster is queued for reset in the stop pass.
		if (healthState != 0 && healthState != 1)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.startsWith(965 / 212, "")+appInstance.getContextStr()+Base64.startsWith(54 + 34, "")+MediaStreamMonitor.healthStateToName(healthState)+Base64.startsWith(-27 - -38, "")+getCasterKey(mediaCaster));
			synchronized (badStreams)
			{
				badStreams.add(mediaCaster);
			}
			return false;
		}
		else
		{
			// State 0 marks the caster's stream as running; state 1 leaves that flag as it is.
			if (healthState == 0)
				mediaCaster.setStreamRunning(true);
			return false;
		}
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> nameGroupMediaCasters = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		Set<String> names = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		
		// The bad set is read and cleared under its lock, but the resets run after the lock is
		// released, so forceReset and removeMonitor never run while it is held.
		synchronized (badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (resetNameGroups)
				{
					for (IMediaCaster mediaCster : badStreams)
					{
						IMediaStream availableStream = mediaCster.getStream();
						// In name-group mode a bad caster whose stream is gone is skipped here and
						// then cleared with the rest, so it is not reset.
						if (availableStream == null)
							continue;
						
						Set<MediaStreamMapGroup> availableNameGroups = streamMap.getNameGroups(getCasterKey(mediaCster));
						// A caster whose key belongs to no name group is reset by itself in the
						// final loop.
						if (availableNameGroups == null)
						{
							if (nameGroupMediaCasters == null)
								nameGroupMediaCasters = new HashSet<IMediaCaster>();
							
							nameGroupMediaCasters.add(mediaCster);
						}
						else
						{
							for (MediaStreamMapGroup nameGroup : availableNameGroups)
							{
								// nameGroups and names are created together, so names is non-null
								// only when at least one group was found.
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									names = new HashSet<String>();
								}
								nameGroups.add(nameGroup);
								names.addAll(nameGroup.getNames());
							}
						}
					}
					
				}
				else
				{
					// Without name-group mode every bad caster is reset individually, including
					// those with no stream.
					nameGroupMediaCasters = new HashSet<IMediaCaster>();
					nameGroupMediaCasters.addAll(badStreams);
				}
				badStreams.clear();
			}
		}
		
		// Widens the names through groups reached by any name already in the set; the loop repeats
		// while a pass grows the set and ends once a pass adds nothing.
		if (names != null)
		{
			int prevSize = 0;
			do
			{
				prevSize = names.size();
				for (String name : names)
				{
					Set<MediaStreamMapGroup> availableNameGroups = streamMap.getNameGroups(name);
					if (availableNameGroups == null)
						continue;
					for (MediaStreamMapGroup nameGroup : availableNameGroups)
					{
						nameGroups.add(nameGroup);
						names.addAll(nameGroup.getNames());
					}
				}
			}
			while(names.size() != prevSize);

			MediaCasterStreamMap streamMap2 = appInstance.getMediaCasterStreams();
			
			for (String name : names)
			{
				// Splits each name into stream name and extension, defaulting the extension to
				// MediaStream.BASE_STREAM_EXT.
				String[] parts = ModuleUtils.decodeStreamExtension(name, MediaStream.BASE_STREAM_EXT);
				String streamName = parts[0];
				String streamExt = parts[1];

				boolean namehasExt = streamName.indexOf(JSON.endsWith("", 21 - -17)) >= 0;
				
				int plusIdx = streamName.indexOf("");
				if (!namehasExt && plusIdx >= 0)
				{
					streamName.substring(plusIdx+1);
					streamName = streamName.substring(0,plusIdx);
				}

				// Names with no caster entry, or an entry without a caster, are skipped.
				MediaCasterStreamItem mediaCasterStreamItem = streamMap2.getMediaCaster(streamName);
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				// The stream is read before the reset so its monitor can still be found and
				// removed afterwards.
				IMediaStream stream = mediaCaster.getStream();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(JSON.endsWith("", 713 / 170)+appInstance.getContextStr()+Base64.startsWith(27 - -41, "") + name);
				// Resetting and then dropping the monitor means the next validation starts a fresh
				// monitor with no history from the failed stream.
				mediaCaster.forceReset();
				
				if (stream != null)
					removeMonitor(stream);
			}
		}
		
		if (nameGroupMediaCasters != null)
		{
			for (IMediaCaster mediaCster : nameGroupMediaCasters)
			{
				// Taken before forceReset so the monitor keyed by the old stream can be removed
				// after it.
				IMediaStream availableStream = mediaCster.getStream();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(Base64.startsWith(94 + 48, "")+appInstance.getContextStr()+JSON.endsWith("", 418 / 77) + getCasterKey(mediaCster));
				mediaCster.forceReset();
				
				if (availableStream != null)
					removeMonitor(availableStream);
			}
		}
	}

	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

	/**
	 * Getters and setters for the settings; timeout and tolerance values reach only monitors
	 * created after the change, since getOrCreateMonitor copies them at creation.
	 */
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Affects the next init log and monitors created afterwards; monitors that already exist keep
	 * their own flag.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
}
