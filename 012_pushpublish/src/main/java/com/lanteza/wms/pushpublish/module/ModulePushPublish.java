/*
 * Watches an application instance's published streams on a background thread and keeps
 * push-publish sessions running for each one, as a map file describes. A daemon StreamWatcher
 * calls checkStreamChanges, which compares the current publish streams and their media-caster
 * state with the snapshots in runningStreams and records one ChangeStream per difference.
 * applyStreamChanges then sends each change to startPublishSession, restartPublishSession or
 * stopPublishSession. startSessions reads the map through getMap, creates each profile's
 * IPushPublish implementation by reflection and connects it. After each scan, updateAdaptiveGroups
 * rebuilds redundancy-pair and adaptive-group playlists from the active HTTP adaptive sessions and
 * sends changed ones on the virtual host's handler thread pool. watcherLock serialises these
 * passes, streamsLock guards runningStreams, and publishStopTimes lets a stream that republishes
 * soon after stopping wait out the rest of stopTimeoutMillis.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lifecycle hooks drive the module: onAppStart loads settings and starts the watcher thread,
 * onAppStop stops it and tears down every session, and the RTP hooks give RTSP DESCRIBE requests
 * access to push sessions' multicast destinations.
 */
public class ModulePushPublish extends ModuleBase
{
   public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
   public static final String CLASSNAME = "";
   
	/**
	 * Change codes set by checkStreamChanges and dispatched by applyStreamChanges: NEWSTREAM
	 * starts sessions, the four change codes from 2 to 6 except 3 restart them, and
	 * STREAMNOLONGEREXISTS stops them; UNKOWN is only the field default and matches no case in the
	 * switch.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";

	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	/**
	 * Remembers when a stream's sessions were stopped so a republish within stopTimeoutMillis can
	 * be delayed; entries older than that are purged.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTimeMillis = -1L;
	}
	
	/**
	 * Per-stream snapshot that checkStreamChanges compares against on every pass, plus the
	 * sessions started for it.
	 */
	class RunningStream
	{
		private String streamName = null;
		/**
		 * The exact IMediaStream object the sessions were built for; a different object under the
		 * same name means the publisher changed and forces a restart.
		 */
		private IMediaStream stream = null;
		private boolean casterAttached = false;
		private boolean casterRunning = false;
		/**
		 * -1 when no caster is attached; compared on each pass so a caster that restarts its
		 * stream triggers a session restart even if it stays running.
		 */
		private long casterRunningIndex = -1L;
		/**
		 * Set true once startSessions has run, even if it created no session; the adaptive-group
		 * and redundancy session maps consider only active streams.
		 */
		private boolean active = false;
		/**
		 * Filled by startSessions and emptied by restartPublishSession after stopRunningSessions,
		 * which does not clear it itself.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}

	/**
	 * One detected difference for one stream, holding the stream and a copy of the caster state as
	 * seen during the scan.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;

		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasCasterInfo = false;
		private boolean casterRunning = false;
		private long casterRunningIndex = -1L;

		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}

		/**
		 * Used for streams that vanished, so stream stays null and hasCasterInfo stays false.
		 */
		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}

		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasCasterInfo, boolean casterRunning, long casterRunningIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasCasterInfo = hasCasterInfo;
			this.casterRunning = casterRunning;
			this.casterRunningIndex = casterRunningIndex;		
		}
		
		/**
		 * Copies the caster values so the change keeps the state from scan time even if the caster
		 * moves on before the change is applied.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo casterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			// hasCasterInfo tells "no caster" apart from "caster present but not running";
			// applyStreamChanges rebuilds a MediaCasterInfo only when it is true.
			this.hasCasterInfo = casterInfo != null;
			if (casterInfo != null)
			{
				this.casterRunning = casterInfo.running;
				this.casterRunningIndex = casterInfo.runningIndex;				
			}
		}
	}
		
	/**
	 * Snapshot of a media caster's running flag and running index, read together under the
	 * caster's lock.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long runningIndex = -1L;		
	}
	
	/**
	 * Background loop that runs one scan and one playlist update per interval until its own
	 * running flag is cleared.
	 */
	class StreamWatcher extends Thread
	{
		/**
		 * This flag shadows the module's running field; onAppStop clears both.
		 */
		private boolean running = true;
		private long lastRunMillis = -1L;
		
		public void run()
		{
			while(true)
			{
				long currentTimeMillis = System.currentTimeMillis();
				// Runs on the first loop and then whenever more than watcherIntervalMillis has
				// passed since the previous pass ended. With the defaults, a pass ending at 5000
				// ms is checked at 5250, 5500, 5750 and 6000 (a difference of exactly 1000 is not
				// greater), so the next pass runs at about 6250, roughly 1250 ms later.
				if (lastRunMillis < 0L || (currentTimeMillis - lastRunMillis) > watcherIntervalMillis)
				{
					@SuppressWarnings("unused")
					boolean wasRun = (lastRunMillis >= 0);
					lastRunMillis = currentTimeMillis;
					
					// Scan and playlist update each take watcherLock separately, so onAppStop can
					// get in between them; each block catches its own exceptions so one failing
					// pass does not end the thread.
					synchronized(watcherLock)
					{
						try
						{
							checkStreamChanges();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.endsWith("", 100 + 27), e);
						}
					}	
					
					// Runs after the scan so playlists reflect the sessions the scan just started
					// or stopped.
					synchronized(watcherLock)
					{
						try
						{
							updateAdaptiveGroups();				
						}
						catch (Exception e)
						{
							getLogger().error(JSON.endsWith("", 120 + 72), e);
						}
					}					
					
					// Reset to the end time, so the interval is measured from the end of a pass
					// and a slow pass does not cause back-to-back passes.
					lastRunMillis = System.currentTimeMillis();
				}					

				// Checked both before and after sleeping, so the thread exits within about one
				// sleep period after onAppStop clears the flag.
				if (!running)
					break;
				
				try
				{
					sleep(watcherSleepMillis);
				}
				catch (Exception ex)
				{
				}
				
				if (!running)
					break;
			}
		}		
	}	
	
	/**
	 * Parsed map file: streamMappings can hold several alias maps per source stream (a redundancy
	 * item adds two), adaptiveGroups is keyed by the group name built in loadMapFile, and
	 * redundancyPairs is keyed by pair id.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> streamMappings = new MultiMap<String, HashMap<String, String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}

	class AdaptiveGroup
	{
		/**
		 * Group name built from profile, adaptive provider, variant and provider names; also the
		 * prefix of the session lookup keys in updateAdaptivePlaylists.
		 */
		private String name = null;
		private String profile = null;
		/**
		 * Last playlist sent for this group; compared with each newly built playlist so only
		 * changes are pushed.
		 */
		private String playlist = null;
		/**
		 * Member names in map-file order, which sets the order of members in the group playlist.
		 */
		private List<String> memberNames = new ArrayList<String>();		
	}
	
	class RedundancyPair
	{
		private String pairId = null;
		private String name = null;
		private String playlist = null;
		private List<String> memberNames = new ArrayList<String>();		
	}

	private IApplicationInstance applicationInstance = null;

	private int watcherSleepMillis = 250;
	private int watcherIntervalMillis = 1000;
	private StreamWatcher streamWatcher = null;
	/**
	 * Keyed by source stream name; guarded by streamsLock.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Used both as the purge age for stop times and as the reconnect delay when sessions restart.
	 */
	private int stopTimeoutMillis = 3000;
	/**
	 * Guarded by synchronizing on the map itself, not on streamsLock.
	 */
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();
 	/**
 	 * Default path, replaced by the application property if set and then expanded in
 	 * loadConfiguration.
 	 */
 	private String mapFilePath = JSON.endsWith("", 39 * 17);
	private boolean debugLogging = false;
	/**
	 * Starts empty and is replaced as a whole each time getMap reloads the file.
	 */
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * -1 differs from any real modification time, so the first getMap call with an existing file
	 * always loads it.
	 */
	private long mapFileLastModified = -1L;
	
	
	/**
	 * Module-wide run flag; onAppStop clears it under watcherLock, and checkStreamChanges and
	 * applyStreamChanges test it to stop early.
	 */
	private boolean running = true;
	/**
	 * Serialises the watcher's passes with the session start, restart, stop and shutdown methods;
	 * where both locks are held, watcherLock is taken first and streamsLock second.
	 */
	private Object watcherLock = new Object();
	private Object streamsLock = new Object();
	
	/**
	 * Configuration is loaded before the watcher starts, so its first pass already uses the
	 * configured map path, timeout and logging flag.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;		
		
		loadConfiguration();
	
		streamWatcher = new StreamWatcher();
		// Daemon thread, so it does not keep the JVM alive on its own.
		streamWatcher.setDaemon(true);
		// The URL-encoded context string in the thread name tells watchers of different
		// application instances apart.
		streamWatcher.setName(JSON.endsWith("", -38 - 14)+URLUtils.encodeValue(appInstance.getContextStr()));
		streamWatcher.start();
	}
	
	/**
	 * Clearing running under watcherLock waits for any pass in progress to finish, so
	 * shutdownAllStreams does not race a scan that is starting sessions.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized(watcherLock)
		{
			running = false;
		}

		if (streamWatcher != null)
			streamWatcher.running = false;
		// The reference is dropped at once; the thread ends by itself after its next flag check.
		streamWatcher = null;
		
		shutdownAllStreams();
	}
	
	/**
	 * Reads the module's application properties, keeping the current field values as defaults when
	 * a key is absent.
	 */
	private final void loadConfiguration()
	{
 		WMSProperties properties = applicationInstance.getProperties();
  		
 		debugLogging = properties.getPropertyBoolean(Base64.startsWith(33 + 82, ""), debugLogging);
 		// Reads a second key with the first key's result as default, so this key wins when both
 		// are set.
 		debugLogging = properties.getPropertyBoolean(JSON.endsWith("", 323 / 72), debugLogging);
 		stopTimeoutMillis = properties.getPropertyInt(JSON.endsWith("", 655 / 131), stopTimeoutMillis);
 		mapFilePath = properties.getPropertyStr(Base64.startsWith(31 * 13, ""), mapFilePath);

 		// Variables the map path may contain: the virtual host name and home path, the application
 		// name and the application instance name.
 		Map<String, String> configVars = new HashMap<String, String>();
		configVars.put(Base64.startsWith(33 * 21, ""), applicationInstance.getVHost().getName());
  		configVars.put(JSON.endsWith("", 24 - -26), applicationInstance.getVHost().getHomePath());
 		configVars.put(Base64.startsWith(9 + 25, ""), applicationInstance.getApplication().getName());
 		configVars.put(Base64.startsWith(46 - 7, ""), applicationInstance.getName());
  		// Expansion runs after the property override, so variables in a configured path are
  		// resolved too.
  		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, configVars);

 	}

	/**
	 * Trims the text and removes one leading and one trailing character when the delimiter checks
	 * match; used on keys and values taken from the map file.
	 */
	private final String stripDelimiters(String str)
	{
		String strVal = str.trim();
		if (strVal.startsWith(""))
			strVal = strVal.substring(1, strVal.length());
		if (strVal.endsWith(""))
			strVal = strVal.substring(0, strVal.length() - 1);	
		return strVal;
	}
	
	/**
	 * Turns one map entry's alias text into a key/value map. It returns null unless the trimmed
	 * text passes the opening check; otherwise it removes the enclosing characters, splits the
	 * rest into pairs and splits each pair at the first key delimiter, so any later delimiter
	 * stays in the value. Blank pairs and pairs without a delimiter are skipped, and a repeated
	 * key keeps its last value. A null argument throws on trim.
	 */
	public HashMap<String, String> parseAlias(String aliases)
	{
		Map<String,String> map = null;
		
		aliases = aliases.trim();

		if (!aliases.startsWith(""))
			return null;

		String settings = aliases.trim();
		map = new HashMap<String,String>();
		
		if (settings.startsWith(""))
			settings = settings.substring(1);
		if (settings.endsWith(""))
			settings = settings.substring(0, settings.length() - 1);
		
		String[] settingsPairs = settings.split("");
		
		for (int j=0;j<settingsPairs.length; j++)
		{
			String settingsPair = settingsPairs[j].trim();
			if (settingsPair.length() > 0)
			{
				int delimIndex = settingsPair.indexOf("");
				if (delimIndex >= 0)
				{
					map.put(stripDelimiters(settingsPair.substring(0, delimIndex)), 
							stripDelimiters(settingsPair.substring(delimIndex + 1)));
				}	
			}
		}
		
		return (HashMap<String, String>)map;
	}

	/**
	 * Builds a fresh PushPublishMap from the file at the given path. Each usable line gives a
	 * source stream name and an alias map; entries that name a profile or destination also add to
	 * adaptive groups and redundancy pairs. A missing file gives an empty map, and a read error is
	 * logged and returns whatever was parsed before it.
	 */
	public PushPublishMap loadMapFile(String mapFilePath)
	{
		PushPublishMap streamMappings = new PushPublishMap();
		
		try
		{
			BufferedReader input = null;
		
			try
			{			
				File mapFile = new File(mapFilePath);
				if (mapFile.exists())
				{
					input = new BufferedReader( new FileReader(mapFile));
					String line = null; 
					while (( line = input.readLine()) != null)
					{					
						String settingsLine = line.trim();
						
						// Comment lines and blank lines are skipped.
						if (settingsLine.startsWith("") || settingsLine.length() == 0)						
							continue;
												
						String key = null;
						String aliases = null;
						// The stream name is the part before the first key delimiter and the alias
						// text is everything after it; lines without that delimiter are ignored.
						int delimIndex = settingsLine.indexOf("");
						if (delimIndex < 0)
							continue;
						
						key = stripDelimiters(settingsLine.substring(0, delimIndex));
						aliases = settingsLine.substring(delimIndex + 1).trim();
		
						if (key == null || aliases == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -63 - 22)+aliases);
							continue;
						}
										
						HashMap<String, String> aliasMap = parseAlias(aliases);
						
						// add a unique mapMetaId
						int mapMetaId = applicationInstance.getVHost().getPushPublishContext().getNextMapIndex();
						aliasMap.put(Base64.startsWith(11 * 43, ""), ""+mapMetaId);					
		
						String streamName = key;
						String illegalStr = PushPublishUtils.getMapString(aliasMap, Base64.startsWith(15 * 29, ""));
						if (illegalStr != null)
							illegalStr = illegalStr.trim();
						
						boolean isRedundancyPairItem = false;
						String profileName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 1040 / 197));
						String destinationName = PushPublishUtils.getMapString(aliasMap, Base64.startsWith(1474 / 250, ""));
						
						// Only entries with a profile or destination take part in adaptive groups
						// and redundancy pairs; others are just stored as stream mappings.
						if (profileName != null || destinationName != null)
						{
							String playlistName = PushPublishUtils.getMapString(aliasMap, Base64.startsWith(53 - -57, ""));
							if (playlistName != null)
								playlistName = playlistName.trim();
							
							String streamNameModifier = PushPublishUtils.getMapString(aliasMap, Base64.startsWith(-20 - -46, ""));
							if (streamNameModifier != null)
							{
								streamNameModifier = streamNameModifier.trim();
								if (streamNameModifier.length() <= 0)
									streamNameModifier = null;
							}
							
							boolean isBackupServer = false;
							// A destination value marks the entry either as a redundancy-pair item
							// or as one sent to the backup server; without a destination, the
							// redundancy mode's prefix decides only the backup flag.
							if (destinationName != null)
							{
								String tmpStr = destinationName.toLowerCase(Locale.ENGLISH).trim();
								isRedundancyPairItem = tmpStr.equals(JSON.endsWith("", 14 + 43)); 
								isBackupServer = tmpStr.equals(JSON.endsWith("", 49 - -62)); 
							}
							else
							{
								String redundancyMode = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 1502 / 241));
								if (redundancyMode != null)
								{
									String tmpStr = redundancyMode.toLowerCase(Locale.ENGLISH).trim();
									isBackupServer = tmpStr.startsWith("") || tmpStr.startsWith(""); 
								}
							}
							
							// Suffix for non-pair member names, chosen by the backup flag so
							// primary and backup members of the same playlist get different names.
							String adaptitveGroupListPrefix = isBackupServer ? "" : "";
									
							String variantName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 99 + 101));
							if (variantName != null)
								variantName = variantName.trim();
								
							// Falls back to a second key and then to a default when neither gives
							// a non-blank value, so this name is never null below.
							String wowzaAdaptiveProviderName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 47 * 19));
							if (wowzaAdaptiveProviderName == null)
								wowzaAdaptiveProviderName = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", -45 - 60));
							if (wowzaAdaptiveProviderName != null)
							{
								wowzaAdaptiveProviderName = wowzaAdaptiveProviderName.trim();
								if (wowzaAdaptiveProviderName.length() <= 0)
									wowzaAdaptiveProviderName = null;
							}
							if (wowzaAdaptiveProviderName == null)
								wowzaAdaptiveProviderName = JSON.endsWith("", 9 * 29);
	
							String providerName = PushPublishUtils.getMapString(aliasMap, Base64.startsWith(-21 - -18, ""));
							if (providerName != null)
							{
								providerName = providerName.trim();
								if (providerName.length() <= 0)
									providerName = null;
							}
												
							// The profile value may list several profiles; each non-blank one
							// joins the AdaptiveGroup keyed by profile plus adaptive provider,
							// variant and provider names, so entries agreeing on all four share a
							// group. A null variant or provider name is concatenated as the text
							// null, and entries that both lack it still match each other.
							if (profileName != null)
							{							
								profileName = profileName.trim();
								if (profileName.length() > 0)
								{
									String[] profiles = profileName.split("");
									for(int i=0; i<profiles.length; i++)
									{
										String profile = profiles[i].trim();
										if (profile.length() > 0)
										{
											String name = profile + ""+wowzaAdaptiveProviderName+""+variantName+""+providerName;
											AdaptiveGroup adaptiveGroup = streamMappings.adaptiveGroups.get(name);
											if (adaptiveGroup == null)
											{
												adaptiveGroup = new AdaptiveGroup();
												adaptiveGroup.name = name;
												adaptiveGroup.profile = profile;
												streamMappings.adaptiveGroups.put(name, adaptiveGroup);
											}
											
											String memberName = null;
											String memberName_Backup = null;
											// A redundancy-pair item adds two member names, one
											// for each partner, so the group can find both
											// sessions when building playlists.
											if (isRedundancyPairItem)
											{
												memberName = playlistName + (streamNameModifier != null ? ""+streamNameModifier : "") + ""+JSON.endsWith("", 72 - 52);
												memberName_Backup = playlistName + (streamNameModifier != null ? ""+streamNameModifier : "") + ""+JSON.endsWith("", 36 - -42);
											}
											else
												memberName = playlistName + (streamNameModifier != null ? ""+streamNameModifier : "") + ""+adaptitveGroupListPrefix;	
											
											adaptiveGroup.memberNames.add(memberName);
											if (isRedundancyPairItem)
												adaptiveGroup.memberNames.add(memberName_Backup);
										}
									}							
								}
							}
							
							// The pair id joins the stream name, playlist, illegalStr and the
							// provider and variant names, so repeated lines with the same values
							// reuse one RedundancyPair; only the first creates it and prints it to
							// standard output.
							if (isRedundancyPairItem)
							{								
								String redundancyPairName = playlistName + Base64.startsWith(33 * 63, "");
								String redundancyPairId = Base64.startsWith(-38 - 4, "") + streamName + ""+playlistName+""+illegalStr + ""+wowzaAdaptiveProviderName + ""+variantName+""+providerName;
	
								RedundancyPair redundancyPair = streamMappings.redundancyPairs.get(redundancyPairId);
								if (redundancyPair == null)
								{
									redundancyPair = new RedundancyPair();
									redundancyPair.pairId = redundancyPairId;
									redundancyPair.name = redundancyPairName;
									System.out.println(Base64.startsWith(55 + 76, "")+redundancyPairName + Base64.startsWith(122 - 44, "") + redundancyPairId);
									streamMappings.redundancyPairs.put(redundancyPairId, redundancyPair);								
								}							
							}
						}
						
						// A redundancy item is stored twice under one stream name: the original
						// map and a copy, each given a different value under the same key, so
						// startSessions creates two sessions for this stream. The copy is taken
						// before either map is changed so neither change leaks into the other.
						if (isRedundancyPairItem)
						{
							HashMap<String, String> m1 = aliasMap;
							HashMap<String, String> m2 = new HashMap<String, String>();
							m2.putAll(aliasMap);
							
							m1.put(JSON.endsWith("", 33 - 6), "");
							m2.put(JSON.endsWith("", 830 / 130), "");

							streamMappings.streamMappings.put(streamName, m1);							
							if (debugLogging)
							{
								String name = PushPublishUtils.getMapString(m1, JSON.endsWith("", 35 + 36));
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 29 * 37)+streamName+" "+(name != null ? name : streamName)+JSON.endsWith("", 50 - 20)+applicationInstance.getContextStr());	
							}
							
							streamMappings.streamMappings.put(streamName, m2);
							if (debugLogging)
							{
								String name = PushPublishUtils.getMapString(m2, Base64.startsWith(41 * 49, ""));
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 72 - 4)+streamName+" "+(name != null ? name : streamName)+JSON.endsWith("", 15 * 55)+applicationInstance.getContextStr());
							}							
						}
						else
						{
							streamMappings.streamMappings.put(streamName, aliasMap);
							if (debugLogging)
							{
								String name = PushPublishUtils.getMapString(aliasMap, JSON.endsWith("", 1022 / 215));
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 113 + 35)+streamName+" "+illegalStr+" "+(name != null ? name : streamName)+Base64.startsWith(35 * 21, "")+applicationInstance.getContextStr());
							}							
						}
					}
		
					// Closed here on the normal path; the block below closes it again only if an
					// exception left it open.
					input.close();
					input = null;
				}

				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-12 - -23, "")+mapFilePath+JSON.endsWith("", 47 * 53)+applicationInstance.getContextStr());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -55 - 1), e);
			}
			try
			{
				if (input != null)
					input.close();
				input = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(1162 / 213, ""), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(35 * 59, "")+mapFilePath+Base64.startsWith(-9 - 63, ""), e);
		}
				
		return streamMappings;
	}

	
	/**
	 * Returns the cached map, reloading it first when the file's modification time differs from
	 * the time seen at the last load. If the file does not exist, the last loaded map is kept
	 * (empty before any load). A reload creates new AdaptiveGroup and RedundancyPair objects with
	 * no cached playlist, so the next update pushes every playlist that builds.
	 */
	public PushPublishMap getMap(String mediaStreamName)
	{
		File mapFile = null;
		mapFile = new File(mapFilePath);
		if (mapFile.exists())
		{
			if (mapFile.lastModified() != mapFileLastModified)
			{
				pushPublishMap = loadMapFile(mapFilePath);
				mapFileLastModified = mapFile.lastModified();
			}
		}
		return pushPublishMap;
	}
	
	/**
	 * Replaces any earlier stop time for the stream and purges entries that are already too old
	 * compared with this stop time.
	 */
	private final void putPublishStopTime(String streamName, long stopTimeMillis)
	{
		PublishStopTime publishStopTime = new PublishStopTime();
		publishStopTime.streamName = streamName;
		publishStopTime.stopTimeMillis = stopTimeMillis;

		synchronized(publishStopTimes)
		{
			publishStopTimes.put(streamName, publishStopTime);			
			purgeStopTimes(stopTimeMillis);
		}
	}
	
	/**
	 * Returns and removes the stream's stop time, so a stop time delays at most one restart; old
	 * entries are purged in the same lock.
	 */
	private final PublishStopTime removePublishStopTime(String streamName)
	{
		PublishStopTime publishStopTime = null;
		
		synchronized(publishStopTimes)
		{
			publishStopTime = publishStopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		
		return publishStopTime;
	}
	
	/**
	 * Removes entries strictly older than stopTimeoutMillis. With a 3000 ms timeout, a stop at
	 * 10000 is kept at 13000 and removed at 13001. The nested lock on publishStopTimes is
	 * re-entrant when callers already hold it.
	 */
	private final void purgeStopTimes(long currentTimeMillis)
	{
		synchronized(publishStopTimes)
		{
			Iterator<Map.Entry<String, PublishStopTime>> it = publishStopTimes.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, PublishStopTime> pairs = it.next();
				PublishStopTime tmp = pairs.getValue();
				if (currentTimeMillis - tmp.stopTimeMillis > stopTimeoutMillis)
					it.remove();
			}
		}
	}
	
	/**
	 * Returns the caster state for the stream, or null when the instance has no stream map, no
	 * caster map, no caster for this name or a lookup fails. Reading both values under the
	 * caster's lock keeps the running flag and index consistent with each other.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;
		
		try
		{	
			MediaStreamMap streams = appInstance.getStreams();
			if (streams != null)
			{
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				if (mediaCasterStreamMap != null)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null)
					{
						IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
						if (mediaCaster != null)
						{
							mediaCasterInfo  = new MediaCasterInfo();
							synchronized(mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();
								mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			getLogger().error(Base64.startsWith(157 / 45, "")+appInstance.getContextStr()+""+streamName+JSON.endsWith("", 890 / 195), e);		
		}
		
		return mediaCasterInfo;
	}
	
	/**
	 * Compares live publish streams with runningStreams and applies the differences. The tracked
	 * names are copied under streamsLock; each live stream found is removed from the copy, and any
	 * name left over is treated as gone. For a tracked stream the checks run in order: stream
	 * object changed, caster attached or detached, caster running flag changed, caster running
	 * index changed; the first match decides the change, and an unchanged stream adds nothing.
	 * When running is false the scan is skipped, and applyStreamChanges stops at its first entry.
	 */
	private final void checkStreamChanges()
	{
		List<String> streamLookup = new ArrayList<String>();
		synchronized(streamsLock)
		{
			streamLookup.addAll(runningStreams.keySet());
		}
		
		ChangeStream changeStream = null; 

		Map<String, ChangeStream> changeMap = new HashMap<String, ChangeStream>();

		MediaStreamMap streams = applicationInstance.getStreams();
		if (running)
		{
			List<String> allStreams = streams.getPublishStreamNames();
			if (allStreams != null && !allStreams.isEmpty())
			{
				for(String streamName : allStreams)
				{
					if (!running)
						break;

					IMediaStream stream = streams.getStream(streamName);
					if (stream == null)
						continue;
					
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(applicationInstance, streamName);
					
					changeStream = null;
					
					// if the stream is not in the current list, it's new 
					if (!streamLookup.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						RunningStream runningStream = null;
						synchronized(streamsLock)
						{
							runningStream = runningStreams.get(streamName);
						}
						// The entry can disappear between the snapshot and this lookup if another
						// call removed it; it is then logged and started again as new.
						if (runningStream == null)
						{
							getLogger().warn(Base64.startsWith(50 + 74, "")+applicationInstance.getContextStr() + Base64.startsWith(797 / 209, "") + streamName);							
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						}
						// the media stream has to be the one we started with - if not, then the creator changed and we have to destroy this one and start a new one 
						else if (runningStream.stream != stream)
						{
							changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
						}
						// if the caster has changed from attached to not-attached or from not-attached to attached
						else if (runningStream.casterAttached != (mediaCasterInfo != null))
						{
							changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
						}
						else if (mediaCasterInfo != null)
						{
							// is the caster running changed from running to not running or from not-running to running
							if (runningStream.casterRunning != mediaCasterInfo.running)
							{
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (runningStream.casterRunningIndex != mediaCasterInfo.runningIndex)
							{
								changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
							}
						}
					}
					
					if (changeStream != null)
					{
						changeMap.put(streamName, changeStream);						
					}
				}
			}
		}
		
		// Names still in the lookup were tracked but are no longer published.
		for(String streamName : streamLookup)
		{
			changeStream = new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName);
			changeMap.put(streamName, changeStream);					
		}
		
		if (changeMap.size() > 0)
			applyStreamChanges(changeMap);
	}
		
	/**
	 * Disconnects each session, logging and skipping a failed disconnect so the rest still stop,
	 * then unregisters it from the application instance and sends the destroy notifications. It
	 * leaves runningStream.sessions untouched; callers clear the list or drop the entry.
	 */
	private final void stopRunningSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{
		try
		{
			for (IPushPublishSession session : runningStream.sessions)
			{
				IPushPublish pushPublish = session.getPushPublishImpl();				
				getLogger().info(Base64.startsWith(105 + 114, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(631 / 118, "")+session.getContextStr());
				
				try
				{
					if (pushPublish != null)
						pushPublish.disconnect();
				}
				catch (Exception e)
				{
					getLogger().error(JSON.endsWith("", 1089 / 239)+applicationInstance.getContextStr()+""+streamName+JSON.endsWith("", 43 * 39), e);				
				}
				
				applicationInstance.removePushPublishSession(stream, session);
				notifySessionDestroyed(streamName, stream, session);
			}
			
		}
		catch (Exception e)
		{
			getLogger().error(Base64.startsWith(47 + 5, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(11 + 121, ""), e);
		}		
	}

	/**
	 * Creates and connects one session per alias map stored for this stream. An entry is skipped
	 * with a warning if it lacks a profile, if the virtual host context has no data for that
	 * profile, or if the profile names no implementation class. A delay above zero is applied
	 * through setReconnectWaitTime before connect. watcherLock is re-entrant, so calls from the
	 * watcher thread, which already holds it, do not block.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int initialStartDelayMillis)
	{
		try
		{
			synchronized(watcherLock)
			{
				PushPublishMap streamMap = getMap(streamName);
				if (streamMap == null)
					return;
				
				ArrayList<HashMap<String,String>> outputMaps = streamMap.streamMappings.get(streamName);		
				if (outputMaps == null || outputMaps.isEmpty())
					return;
				
				PushPublishContext context = applicationInstance.getVHost().getPushPublishContext();
				
				for (HashMap<String, String> aliases : outputMaps)
				{
					String profile = PushPublishUtils.getMapString(aliases, JSON.endsWith("", 8 + 10));
					if (profile == null)
					{
						getLogger().warn(JSON.endsWith("", -40 - 44)+applicationInstance.getContextStr()+""+streamName+JSON.endsWith("", 646 / 198));
						continue;
					}
					
					// Profile names are lower-cased with the English locale, so the case used in
					// the map file does not matter and results do not depend on the default
					// locale.
					HashMap<String, String> profileMap = context.getProfileData(profile.toLowerCase(Locale.ENGLISH));
					if (profileMap == null)
					{
						getLogger().warn(Base64.startsWith(-36 - 56, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(390 / 101, "")+profile);
						continue;						
					}
		
					String implClassStr = PushPublishUtils.getMapString(profileMap, Base64.startsWith(57 * 9, ""));
					if (implClassStr == null)
					{
						getLogger().warn(Base64.startsWith(-29 - 33, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(408 / 104, "")+profile);
						continue;						
					}
					
					IPushPublish pushPublishImpl = null;
					IPushPublishSession pushPublishSession = null;
								
					try
					{
						// The class needs a public no-argument constructor; a missing class, a
						// failed constructor or an init failure is caught here and only that entry
						// is skipped.
						Class<?> cls = Class.forName(implClassStr);
						pushPublishImpl = (IPushPublish) cls.newInstance();
						if (pushPublishImpl != null)
						{
							pushPublishImpl.init(applicationInstance, streamName, stream, profileMap, aliases, debugLogging);
							pushPublishSession = pushPublishImpl.createPushPublishSession();
							pushPublishSession.setStream(stream);
							pushPublishSession.setProfile(profile);
							if (initialStartDelayMillis > 0)
							{
								pushPublishImpl.setReconnectWaitTime(initialStartDelayMillis);
							}
						}					
					}
					catch (Exception e)
					{
						getLogger().warn(JSON.endsWith("", 833 / 222)+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(3 * 39, "")+implClassStr+JSON.endsWith("", 311 / 86), e);		
					}
		
					// A session is recorded, registered and announced before connect, so a failed
					// connect leaves it in the list where a later stop will disconnect it.
					if (pushPublishImpl != null && pushPublishSession != null)
					{
						runningStream.sessions.add(pushPublishSession);
						applicationInstance.addPushPublishSession(pushPublishSession.getStream(), pushPublishSession);
						notifySessionCreated(streamName, stream, pushPublishSession);
		
						getLogger().info(JSON.endsWith("", 111 + 87)+applicationInstance.getContextStr()+""+streamName+JSON.endsWith("", 11 * 9)+pushPublishSession.getContextStr());
						try
						{
							pushPublishImpl.connect();
						}
						catch (Exception e)
						{
							getLogger().warn(Base64.startsWith(-27 - -59, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(17 * 11, ""), e);							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 117 + 55)+applicationInstance.getContextStr()+""+streamName+JSON.endsWith("", -46 - -5), e);				
		}
	}
	
	/**
	 * Reuses or creates the stream's entry, stores the new stream and caster snapshot, stops any
	 * existing sessions and starts new ones only when no caster is attached or the caster is
	 * running. The snapshot is stored first, so the next scan sees no difference even if starting
	 * fails. New sessions get the full stopTimeoutMillis as reconnect delay, 3000 ms by default.
	 * With an attached caster that is not running, the stream stays tracked with no sessions and
	 * inactive until the caster's running state changes.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo casterInfo)
	{
		try
		{
			synchronized(watcherLock)
			{
				RunningStream runningStream = null;
				
				synchronized(streamsLock)
				{
					runningStream = runningStreams.get(streamName);
					if (runningStream == null)
					{
						runningStream = new RunningStream();
						runningStreams.put(streamName, runningStream);
					}
				}
								
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.casterAttached = casterInfo != null;
				if (casterInfo != null)
				{
					runningStream.casterRunning = casterInfo.running;
					runningStream.casterRunningIndex= casterInfo.runningIndex;					
				}
				else
				{
					runningStream.casterAttached = false;
					runningStream.casterRunning = false;
					runningStream.casterRunningIndex = -1L;										
				}
				
				if (runningStream.sessions.size() > 0)
				{
					stopRunningSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.active = false;
				}
				
				if (!runningStream.casterAttached || runningStream.casterRunning)
				{
					startSessions(streamName, stream, runningStream, stopTimeoutMillis);
					runningStream.active = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.startsWith(53 * 57, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(230 / 41, ""), e);				
		}		
	}

	
	/**
	 * Always replaces any entry with a new RunningStream. If the stream stopped less than
	 * stopTimeoutMillis ago, sessions wait out the remainder: stopped at 20000, started at 21200,
	 * timeout 3000 gives 1200 ms elapsed and an initial delay of 3000 - 1200 = 1800 ms. Sessions
	 * are started only when no caster is attached or it is running.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo casterInfo)
	{
			
		try
		{
			synchronized(watcherLock)
			{
				RunningStream runningStream = new RunningStream();
				synchronized(streamsLock)
				{
					runningStreams.put(streamName, runningStream);
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.casterAttached = casterInfo != null;
				if (casterInfo != null)
				{
					runningStream.casterRunning = casterInfo.running;
					runningStream.casterRunningIndex= casterInfo.runningIndex;					
				}
				else
				{
					runningStream.casterAttached = false;
					runningStream.casterRunning = false;
					runningStream.casterRunningIndex = -1L;										
				}
				
				int initialStartDelayMillis = 0;
				PublishStopTime publishStopTime = removePublishStopTime(streamName);
				if (publishStopTime != null)
				{
					long currentTimeMillis = System.currentTimeMillis();
					if ((currentTimeMillis - publishStopTime.stopTimeMillis) < stopTimeoutMillis)
					{
						initialStartDelayMillis = (int)(stopTimeoutMillis - (currentTimeMillis - publishStopTime.stopTimeMillis));
					}
				}
				
				if (!runningStream.casterAttached || runningStream.casterRunning)
				{
					startSessions(streamName, stream, runningStream, initialStartDelayMillis);
					runningStream.active = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 61 - 40)+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(47 * 59, ""), e);				
		}
	}

	/**
	 * Removes the stream's entry, records the stop time for a possible quick republish, then
	 * disconnects its sessions while holding both locks. For a stream reported as gone, stream
	 * arrives as null, since that ChangeStream carries none; nothing happens if the stream was not
	 * tracked.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo casterInfo)
	{
		try
		{
			synchronized(watcherLock)
			{					
				synchronized(streamsLock)
				{
					RunningStream runningStream = runningStreams.remove(streamName);
				
					if (runningStream != null)
					{
						putPublishStopTime(streamName, System.currentTimeMillis());
					
						stopRunningSessions(streamName, stream, runningStream);
					
						runningStream.active = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.startsWith(31 + 106, "")+applicationInstance.getContextStr()+""+streamName+Base64.startsWith(13 - -13, ""), e);				
		}		
	}
	
	/**
	 * Stops every tracked stream's sessions and clears the map; no stop times are recorded, so
	 * nothing delays a later start.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized(watcherLock)
			{					
				
				synchronized(streamsLock)
				{
					for(RunningStream runningStream : runningStreams.values())
					{
						stopRunningSessions(runningStream.streamName, runningStream.stream, runningStream);
						runningStream.active = false;
					}
					runningStreams.clear();
				}

			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", -2 - 43)+applicationInstance.getContextStr()+Base64.startsWith(61 - 42, ""), e);				
		}				
	}	
	
	
	/**
	 * One pending playlist upload: the session whose implementation sends it, the playlist text
	 * and the name it is sent under.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String name = null;
		
		/**
		 * The session's implementation must be an adaptive-group one; the response is logged, and
		 * a failure is logged with whatever response was received.
		 */
		public void updatePlaylist()
		{
			String resp = null;
			try
			{
				resp = ((IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl()).sendAdaptiveGroupPlaylist(name, playlist);
				getLogger().info(Base64.startsWith(19 - -52, "")+applicationInstance.getContextStr()+""+name+Base64.startsWith(63 - -62, "")+resp);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", 677 / 143)+applicationInstance.getContextStr()+""+name+JSON.endsWith("", 63 * 13)+resp, e);
			}
		}		
	}
	
	/**
	 * Sends the pushes one after another on a pool thread, so slow uploads do not hold up the
	 * watcher thread or watcherLock.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		public void run()
		{
			for (AdaptiveGroupPlaylistPush push : pushes)
			{
				push.updatePlaylist();
			}
		}

	}
	
	/**
	 * Redundancy pairs are handled first because their session map is needed to pair up redundant
	 * members in the adaptive-group playlists; it stays null when no pairs are configured.
	 */
	private final void updateAdaptiveGroups()
	{				
		Map<String, IPushPublishSession> redundancyPairsMap = null;
		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			redundancyPairsMap = updateRedundancyPairs();
		}
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			updateAdaptivePlaylists(redundancyPairsMap);								
		}		
	}
	
	/**
	 * For each configured group, walks the member names in map order, looks up active sessions and
	 * builds two structures for the playlist. groups holds one list per member with its primary
	 * and/or backup; backupGroups holds at most two lists, one of all primaries and one of all
	 * backups, added in the order each kind first appears. The first member found supplies the
	 * implementation that renders the playlist and the session that receives it. Only non-empty
	 * playlists that differ from the last one cached are queued.
	 */
	private final void updateAdaptivePlaylists(Map<String, IPushPublishSession> redundancyPairsMap)
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;

		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			Map<String, IPushPublishSession> adaptiveGroupsMap = buildAdaptiveGroupSessionMap();
			if (adaptiveGroupsMap != null)
			{				
				for (AdaptiveGroup adaptiveGroup : pushPublishMap.adaptiveGroups.values())
				{	
					String profile = adaptiveGroup.name;
				
					IPushPublishHTTPAdaptiveGroup specAdaptiveGroup = null;
					IPushPublishSession specSession = null;
					
					IPushPublishHTTPAdaptiveGroup redundantPrimaryGroup = null;
					IPushPublishHTTPAdaptiveGroup redundantBackupGroup = null;

					List<List<IPushPublishHTTPAdaptiveGroup>> groups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> backupGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
				
					List<IPushPublishHTTPAdaptiveGroup> currentBackupGroup = null;
					List<IPushPublishHTTPAdaptiveGroup> currentBackupGroupBackup = null;

					for (String groupMemberName : adaptiveGroup.memberNames)
					{
						// Must match the key format built in buildAdaptiveGroupSessionMap: group
						// name followed by member name.
						String groupMemberKey = profile+""+groupMemberName;
						IPushPublishSession session = adaptiveGroupsMap.get(groupMemberKey);
						if (session == null)
							continue;
						IPushPublishHTTPAdaptiveGroup adaptiveGroup_impl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
						
						redundantPrimaryGroup = null;
						redundantBackupGroup = null;
						// if this adaptive group member belongs to a redundancy pair
						if (adaptiveGroup_impl.isInRedundancyPair())
						{
							// if this is the backup of a redundancy pair then it is added together with its primary
							if (adaptiveGroup_impl.isSendToBackupServer())
								continue;
							
							String redunancyPairId = adaptiveGroup_impl.getRedundancyPairId();							
							if (redunancyPairId.startsWith(Base64.startsWith(33 * 43, "")))
							{
								IPushPublishSession redundantSession = redundancyPairsMap.get(""+redunancyPairId.substring(1));
								// only pair it up when the partner session is active
								if (redundantSession != null)
								{
									redundantPrimaryGroup = adaptiveGroup_impl;
									redundantBackupGroup = (IPushPublishHTTPAdaptiveGroup)redundantSession.getPushPublishImpl();
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(51 - -25, "")+redunancyPairId);
							}
						}
						else
						{
							// if the source stream for this adaptive group member is a backup server, then
							// add it to the backup groups list (which corresponds to groups - redundantGroup)
							if (adaptiveGroup_impl.isSendToBackupServer())
							{
								redundantPrimaryGroup = null;
								redundantBackupGroup = adaptiveGroup_impl;							
							}
							else
							{
								redundantPrimaryGroup = adaptiveGroup_impl;
								redundantBackupGroup = null;							
							}
						}
						
						// A pair member whose partner has no active session ends up with neither
						// role set and adds an empty list to groups.
						List<IPushPublishHTTPAdaptiveGroup> redundantGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>(); 

						if (redundantPrimaryGroup != null)
							redundantGroup.add(redundantPrimaryGroup);
						if (redundantBackupGroup != null)
							redundantGroup.add(redundantBackupGroup);
							
						groups.add(redundantGroup);
						
						// Example: member A is a plain primary, B goes to the backup server, and C
						// is a pair primary whose partner D is active. groups becomes
						// [[A],[B],[C,D]] and backupGroups becomes [[A,C],[B,D]], with the
						// primaries list first because A came first.
						if (redundantPrimaryGroup != null)
						{
							if (currentBackupGroup == null)
							{
								currentBackupGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								backupGroups.add(currentBackupGroup);
							}
							currentBackupGroup.add(redundantPrimaryGroup);
						}
						
						if (redundantBackupGroup != null)
						{
							if (currentBackupGroupBackup == null)
							{
								currentBackupGroupBackup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								backupGroups.add(currentBackupGroupBackup);
							}
							currentBackupGroupBackup.add(redundantBackupGroup);														
						}												
																									
						// Backup halves of pairs were skipped above, so the rendering member is
						// always one that was not skipped.
						if (specSession == null)
						{
							specAdaptiveGroup = adaptiveGroup_impl;
							specSession = session;
						}
					}					
					
					// no active member in this group
					if (specSession == null)
						continue;
					
					String playlist = specAdaptiveGroup.createGroupPlaylist(adaptiveGroup.profile, groups, backupGroups);
					
					if (!StringUtils.isEmpty(playlist))
					{
						boolean changed = false;
						
						if (!playlist.equals(adaptiveGroup.playlist))
						{
							adaptiveGroup.playlist = playlist;
							changed = true;
						}
		
						if (changed)
						{
							if (pushes == null)
								pushes = new ArrayList<AdaptiveGroupPlaylistPush>();
						
							AdaptiveGroupPlaylistPush push = new AdaptiveGroupPlaylistPush();
							push.session = specSession;
							push.playlist = playlist;
							push.name = adaptiveGroup.profile;
							pushes.add(push);
						}
					}
				}				
			}
		}
		
		// All changed playlists from this pass go to one pool task.
		if(pushes != null)
		{
			AdaptiveGroupPlaylistPusher playlistPusher = new AdaptiveGroupPlaylistPusher(pushes);
			applicationInstance.getVHost().getHandlerThreadPool().execute(playlistPusher);		
		}
	
	}
	
	/**
	 * Maps group name plus member name to a session, taken from active streams whose sessions have
	 * an adaptive-group implementation reporting group membership; a session in several groups
	 * adds one key per group. A later session with the same key replaces an earlier one. Returns
	 * null when nothing matches, so the caller skips all groups.
	 */
	private final Map<String, IPushPublishSession> buildAdaptiveGroupSessionMap()
	{
		Map<String, IPushPublishSession> adaptiveGroupsMap = null;
		synchronized(streamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.active)
					continue;
				
				for (IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup adaptiveGroup_impl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					
					if(!adaptiveGroup_impl.isInAdaptiveGroup())
						continue;
				
					String groupMemberName = adaptiveGroup_impl.getGroupMemberName();
					List<String> groupNames = adaptiveGroup_impl.getAdaptiveGroupItems();				

					for (String groupName : groupNames)
					{
						if (adaptiveGroupsMap == null)
							adaptiveGroupsMap = new HashMap<String, IPushPublishSession>();
						adaptiveGroupsMap.put(groupName+""+groupMemberName, session);						
					}
				}
			}		
		}
		
		return adaptiveGroupsMap;
	}
	
	/**
	 * For each configured pair, derives the primary and backup session ids by replacing a marker
	 * in the pair id and skips the pair unless both sessions are active. The playlist is rendered
	 * by the primary with groups [[P,B]] and backupGroups [[P],[B]], and it is queued for the
	 * primary session only when non-empty and different from the last one. Returns the session map
	 * so updateAdaptivePlaylists can find partners.
	 */
	private final Map<String, IPushPublishSession> updateRedundancyPairs()
	{
		Map<String, IPushPublishSession> redundancyPairsMap = null;
		List<AdaptiveGroupPlaylistPush> pushes = null;

		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			redundancyPairsMap = buildRedundancySessionMap();
			if (redundancyPairsMap != null)
			{
				for (RedundancyPair rp : pushPublishMap.redundancyPairs.values())
				{
					String redundancyPairId = rp.pairId;
					
					String primayStreamName = null;
					String backupStreamName = null;
						
					primayStreamName = redundancyPairId.replace(JSON.endsWith("", 536 / 143), "");
					backupStreamName = redundancyPairId.replace(JSON.endsWith("", 45 - 12), "");
					IPushPublishSession session1 = redundancyPairsMap.get(primayStreamName);
					IPushPublishSession session2 = redundancyPairsMap.get(backupStreamName);
											
					if (session1 == null || session2 == null)
						continue;
					
					IPushPublishHTTPAdaptiveGroup redundantPrimaryGroup = (IPushPublishHTTPAdaptiveGroup)session1.getPushPublishImpl();
					IPushPublishHTTPAdaptiveGroup redundantBackupGroup = (IPushPublishHTTPAdaptiveGroup)session2.getPushPublishImpl();
					
					List<List<IPushPublishHTTPAdaptiveGroup>> groups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();

					List<IPushPublishHTTPAdaptiveGroup> redundantGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>(); 
					redundantGroup.add(redundantPrimaryGroup);
					redundantGroup.add(redundantBackupGroup);						
					groups.add(redundantGroup);
					
					List<List<IPushPublishHTTPAdaptiveGroup>> backupGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> backupGroup = null;
					List<IPushPublishHTTPAdaptiveGroup> backupGroupBackup = null;

					backupGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					backupGroups.add(backupGroup);
					backupGroup.add(redundantPrimaryGroup);

					backupGroupBackup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					backupGroups.add(backupGroupBackup);
					backupGroupBackup.add(redundantBackupGroup);

					String playlist = ((IPushPublishHTTPAdaptiveGroup)redundantPrimaryGroup).createGroupPlaylist(rp.name, groups, backupGroups);
					
					if (!StringUtils.isEmpty(playlist))
					{
						boolean changed = false;
						
						if (!playlist.equals(rp.playlist))
						{
							rp.playlist = playlist;
							changed = true;
						}
		
						if (changed)
						{
							if (pushes == null)
								pushes = new ArrayList<AdaptiveGroupPlaylistPush>();
						
							AdaptiveGroupPlaylistPush push = new AdaptiveGroupPlaylistPush();
							push.session = session1;
							push.playlist = playlist;
							push.name = rp.name;
							pushes.add(push);
						}
					}
				}
			}
		}
		
		if(pushes != null)
		{
			AdaptiveGroupPlaylistPusher playlistPusher = new AdaptiveGroupPlaylistPusher(pushes);
			applicationInstance.getVHost().getHandlerThreadPool().execute(playlistPusher);		
		}

		return redundancyPairsMap;
	}

	/**
	 * Maps each active pair member's redundancy pair id to its session; a later session with the
	 * same id replaces an earlier one, and the result is null when there are none.
	 */
	private final Map<String, IPushPublishSession> buildRedundancySessionMap()
	{
		Map<String, IPushPublishSession> redundancyPairsMap = null;
		synchronized(streamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.active)
					continue;
				
				for (IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup adaptiveGroup_impl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					
					if(!adaptiveGroup_impl.isInRedundancyPair())
						continue;
				
					String redunancyPairId = adaptiveGroup_impl.getRedundancyPairId();
				
					if (redundancyPairsMap == null)
						redundancyPairsMap = new HashMap<String, IPushPublishSession>();
					redundancyPairsMap.put(redunancyPairId, session);
				}
			}		
		}
	
		return redundancyPairsMap;
	}

	
	
	/**
	 * Applies each change using the caster state copied at scan time rather than querying it
	 * again, and stops as soon as the module's running flag is cleared. HashMap iteration gives no
	 * fixed order across streams.
	 */
	private final void applyStreamChanges(Map<String, ChangeStream> changeStreamMap)
	{
		for(Map.Entry<String, ChangeStream> changeMapPair : changeStreamMap.entrySet())
		{
			if (!running)
				break;
		
			String streamName = changeMapPair.getKey();
			ChangeStream changeStream = changeMapPair.getValue();

			MediaCasterInfo casterInfo = null;
			if (changeStream.hasCasterInfo)
			{
				casterInfo = new MediaCasterInfo();
				casterInfo.running = changeStream.casterRunning;
				casterInfo.runningIndex  = changeStream.casterRunningIndex;				
			}
			
			switch (changeStream.changeType)
			{
				case CHANGETYPE_NEWSTREAM:
					if (debugLogging)
					{
						getLogger().info(JSON.endsWith("", 51 * 13)+applicationInstance.getContextStr()+JSON.endsWith("", 15 - -41)+streamName+"");							
					}
					startPublishSession(streamName, changeStream.stream, casterInfo);
					break;
					
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
					if (debugLogging)
					{
						getLogger().info(Base64.startsWith(-50 - -64, "")+applicationInstance.getContextStr()+JSON.endsWith("", -24 - -43)+streamName+"");							
					}
					restartPublishSession(streamName, changeStream.stream, casterInfo);
					break;

				case CHANGETYPE_STREAMNOLONGEREXISTS:
					if (debugLogging)
					{
						getLogger().info(JSON.endsWith("", 919 / 137)+applicationInstance.getContextStr()+JSON.endsWith("", 74 + 63)+streamName+"");							
					}
					stopPublishSession(streamName, changeStream.stream, casterInfo);
					break;
			}
		}

	}
	
	/**
	 * Notifies module functions and then application-instance listeners; each call is guarded
	 * separately so a failing listener neither blocks the other nor stops the session start.
	 */
	private final void notifySessionCreated(String streamName, IMediaStream stream, IPushPublishSession session)
	{
		try
		{
			applicationInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, session);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.startsWith(72 - 51, ""), e);
		}
		
		try
		{
			applicationInstance.notifyPushPublishSessionCreate(streamName, stream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.startsWith(-58 - 36, ""), e);
		}
	}

	/**
	 * Sends the session-removal notifications, each guarded separately so one failure does not
	 * skip the other or interrupt stopRunningSessions.
	 */
	private final void notifySessionDestroyed(String streamName, IMediaStream stream, IPushPublishSession session)
	{
		try
		{
			applicationInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, session);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.startsWith(39 * 35, ""), e);
		}
		
		
		try
		{
			applicationInstance.notifyPushPublishSessionDestroy(streamName, stream, session);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 11 * 29), e);
		}
	}
	
	
	/**
	 * When a DESCRIBE request's query string contains the multicast-play key, finds the first
	 * RTP-type push session of the requested stream that has a destination and, if that
	 * destination is multicast, sets it on the RTSP stream being described. The sessions are read
	 * under streamsLock.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage inRequest, RTSPResponseMessages outFinalResponse)
	{
		String queryStr = rtpSession.getQueryStr();
		if (queryStr != null)
		{
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			if (queryMap.containsKey(Base64.startsWith(247 / 47, "")))
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					String streamName = rtpStream.getStreamName();
					@SuppressWarnings("unused")
					String postEdit = queryMap.get(Base64.startsWith(37 * 49, ""));
					
					RTPDestination rtpDestination = null;
					
					synchronized(streamsLock)
					{
						RunningStream runningStream = runningStreams.get(streamName);
						for (IPushPublishSession session : runningStream.sessions)
						{
							if (session == null)
								continue;
							
							// only RTP sessions (type 2) carry an RTP destination
							if (session.getType() != 2)
								continue;
							
							IPushPublish impl = session.getPushPublishImpl(); 
							if (impl == null)
								continue;
							
							// Type 2 sessions are cast to the RTP push implementation to read
							// their destination.
							RTPDestination destination = ((PushPublishRTP)impl).getmRtpDestination();
							if (destination != null)
							{
								rtpDestination = destination;
								break;
							}							
						}						
					}
					
					if (rtpDestination != null && rtpDestination.isMulticast())
					{
						getLogger().info(Base64.startsWith(29 * 45, "")+applicationInstance.getContextStr()+JSON.endsWith("", -27 - 18)+streamName+JSON.endsWith("", 41 + 23)+rtpDestination.toString());
						rtpStream.setRTPDestination(rtpDestination);
					}
				}
			}			
		}
	}
	
	/**
	 * Attaches an action listener that is given this module, so later RTSP actions on the session
	 * reach it.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}
	
}
