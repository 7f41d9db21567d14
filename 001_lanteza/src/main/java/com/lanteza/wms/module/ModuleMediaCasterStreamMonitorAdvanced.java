/*
 * Watches every stream fed by a media caster and forces a reset of casters whose streams turn
 * unhealthy. onAppStart reads the timeout and tolerance settings and then registers the module as
 * the application's media caster validator, so the server calls onValidateMediaCastersStart, then
 * onValidateMediaCaster once per caster, then onValidateMediaCastersStop. Each validate call runs
 * a per-stream MediaStreamMonitor, kept in the monitors map, and queues failing casters in
 * badStreams. The stop callback drains that queue and calls forceReset, either per caster or, when
 * name-group resetting is enabled, on every caster reachable through shared name groups.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster {

	/**
	 * Each setting below starts with a built-in default that onAppStart may overwrite from
	 * application properties; getOrCreateMonitor copies the values into each new monitor, so later
	 * changes never reach monitors that already exist.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;									/**stream timeout until the stream starts sending data*/
	protected int streamMonitorStreamTimeout = 12000;										/**stream timeout for stopped streams*/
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
	protected int streamMonitorVideoStartTimeout = 0;										/**Amount of time to wait for the video to start, if no video is received*/
	protected int streamMonitorVideoTimeout = 0;											/**Amount of time to wait for the video*/
	protected int streamMonitorAudioStartTimeout = 0;										/**Amount of time to wait for the audio to start, if no audio is received*/
	protected int streamMonitorAudioTimeout = 0;												/**Amount of time to wait for the audio*/
	protected boolean streamMonitorResetNameGroups = false;									/**reset all streams of a name group together*/
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * One monitor per stream, created lazily during validation and removed when the stream is
	 * destroyed or the application stops; every access synchronizes on the map itself.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>(); 
	/**
	 * Casters found unhealthy in the current validation pass; filled by onValidateMediaCaster and
	 * emptied by onValidateMediaCastersStop, both under this set's lock.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public void onAppStart(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.endsWith("", 2 + 107) + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();
		
		// Every lookup passes the field's current value as the default, so a missing property
		// keeps the built-in value.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.endsWith("", 27 - 40), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.endsWith("", 853 / 126), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.startsWith(59 * 39, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.endsWith("", 72 + 118), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(JSON.endsWith("", -22 - 24), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.startsWith(-9 - -5, ""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.endsWith("", 12 + 97), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.endsWith("", 158 / 45), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(JSON.endsWith("", 35 * 39), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.startsWith(31 - 6, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.endsWith("", -61 - 57), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.endsWith("", 1479 / 247), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.startsWith(39 * 17, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.startsWith(64 + 20, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.startsWith(4 + 21, ""), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.endsWith("", -53 - 57), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.startsWith(49 - -51, ""), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.startsWith(27 * 17, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.startsWith(181 / 33, ""), streamMonitorDebug);
        
		// With debug enabled, each effective setting is logged once, after all properties are
		// read.
		if (streamMonitorDebug)
        {
        	getLogger().info(Base64.startsWith(46 - -28, "") + streamMonitorStreamStartTimeout); 
        	getLogger().info(JSON.endsWith("", 19 * 35) + streamMonitorStreamTimeout); 
        	getLogger().info(JSON.endsWith("", -24 - 32) + streamMonitorVideoStartTimeout); 
        	getLogger().info(JSON.endsWith("", 784 / 212) + streamMonitorVideoTimeout); 
        	getLogger().info(JSON.endsWith("", 27 * 59) + streamMonitorAudioStartTimeout);         	 
        	getLogger().info(JSON.endsWith("", 585 / 166) + streamMonitorAudioTimeout); 
    		getLogger().info(Base64.startsWith(45 - 57, "") + streamMonitorVideoTCToleranceEnable);
    		getLogger().info(JSON.endsWith("", -31 - 2) + streamMonitorVideoTCPosTolerance);
    		getLogger().info(JSON.endsWith("", 288 / 88) + streamMonitorVideoTCNegTolerance);
    		getLogger().info(Base64.startsWith(-42 - -19, "") + streamMonitorAudioTCToleranceEnable);
    		getLogger().info(Base64.startsWith(51 * 21, "") + streamMonitorAudioTCPosTolerance);
    		getLogger().info(Base64.startsWith(788 / 246, "") + streamMonitorAudioTCNegTolerance);
    		getLogger().info(Base64.startsWith(57 - -48, "") + streamMonitorDataTCToleranceEnable);
    		getLogger().info(JSON.endsWith("", 963 / 237) + streamMonitorDataTCPosTolerance);
    		getLogger().info(JSON.endsWith("", 54 + 123) + streamMonitorDataTCNegTolerance);
    		getLogger().info(JSON.endsWith("", 25 * 7) + streamMonitorAVSyncToleranceEnable);
    		getLogger().info(Base64.startsWith(-20 - -11, "") + streamMonitorAVSyncTolerance);
    		getLogger().info(JSON.endsWith("", -11 - -38) + streamMonitorResetNameGroups);
        }
		
		// Registration comes last so that no validation callback can build a monitor before the
		// settings above are loaded.
		appInstance.setMediaCasterValidator(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance) 
	{
		int monitorCount = 0;
		synchronized(monitors)
		{
			// The size is read inside the same lock as the clear, so the logged count matches
			// exactly what was removed.
			monitorCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(JSON.endsWith("", 2 - 17) + appInstance.getContextStr() + JSON.endsWith("", -26 - -35) + monitorCount);
		
		// Unregistering stops further validation callbacks from reaching this module after
		// shutdown.
		appInstance.setMediaCasterValidator(null);		
	}
	
	public void onStreamCreate(IMediaStream stream) {
	}

	public void onStreamDestroy(IMediaStream stream) 
	{
		synchronized(monitors)
		{
			// Dropping the entry means a stream with the same identity created later gets a fresh
			// monitor built from the current settings.
			monitors.remove(stream);
		}
	}

	/**
	 * Lookup and insertion share one lock, so two validation calls for the same stream cannot
	 * create two monitors; init runs before put, so no other caller sees a monitor that is not yet
	 * bound to its stream.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(JSON.endsWith("", 124 + 20) + appInstance.getContextStr() + JSON.endsWith("", 21 * 17) + stream.getName());
				
				monitor = new MediaStreamMonitor();
				
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				// The debug flag is only ever switched on here, never cleared.
				if (streamMonitorDebug)
					monitor.debugLog = true;
				monitor.init(stream);
				
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Builds the key used to look up name groups: the stream's extension directly followed by its
	 * name. When the caster has no stream yet, a fixed name and the base extension are used
	 * instead.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.endsWith("", 97 - 63);
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt+""+streamName;
	}
	
	

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance) 
	{
		
	}
	
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster) 
	{
		// Returns true when this module did not check the caster and false whenever a monitor
		// examined it, whatever the health result.
		boolean validateComplete = true;
		// Casters of type 1, and casters without a stream, are not monitored and leave
		// validateComplete true.
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// monitor() updates the health state before it is read on the next line.
				monitor.monitor();
				int healthState = monitor.getHealthState();
				
				// states other than 0 and 1 queue the caster for a reset
				if (healthState != 0 && healthState != 1)
				{
					getLogger().info(Base64.startsWith(101 - 23, "")+appInstance.getContextStr()+Base64.startsWith(301 / 60, "")+MediaStreamMonitor.healthStateToName(healthState)+JSON.endsWith("", 423 / 77)+getStreamKey(mediaCaster));
					synchronized(this.badStreams)
					{
						this.badStreams.add(mediaCaster);
					}
				}
				else if (healthState == 0)
				{
					// State 0 marks the caster's stream as running; state 1 neither marks it nor
					// queues it.
					mediaCaster.setStreamRunning(true);
				}
				validateComplete = false;
			}
		}
		
		return validateComplete;
	}
	
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance) 
	{
		// These stay null when there is nothing to reset, which the checks after the lock rely on.
		Set<String> streamNames = null;
		Set<IMediaCaster> unmappedBadStreams = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// Only the collecting happens under the lock; the forceReset calls further down run after
		// it is released.
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					// multiple names can exist in the same name group
					// in streaming this means that the names should be reset as a group
					
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In group mode a caster with no stream is dropped from the queue without
						// a reset, unlike the direct-reset branch, which resets every queued
						// caster.
						if (mediaCaster.getStream() == null)
							continue;
						
						Set<MediaStreamMapGroup> mediaStreamMapGroups = streamMap.getNameGroups(getStreamKey(mediaCaster));
						// A key that belongs to no name group falls back to a direct reset of that
						// one caster.
						if (mediaStreamMapGroups == null)
						{
							if (unmappedBadStreams == null)
								unmappedBadStreams = new HashSet<IMediaCaster>();
							unmappedBadStreams.add(mediaCaster);
						}
						else
						{
							for(MediaStreamMapGroup mediaStreamMapGroup : mediaStreamMapGroups)
							{
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									streamNames = new HashSet<String>();
								}
								nameGroups.add(mediaStreamMapGroup);
								// The first group found creates both sets together, so nameGroups
								// is never null when streamNames is not.
								streamNames.addAll(mediaStreamMapGroup.getNames());
							}
						}
					}
				}
				else
				{
					// Just reset the streams directly with no regard to name groups
					unmappedBadStreams = new HashSet<IMediaCaster>();	
					unmappedBadStreams.addAll(badStreams);
				}
				
				// Clearing here means each queued caster is handled once per pass and the next
				// pass starts empty.
				badStreams.clear();
			}
		}
		
		if (streamNames != null)
		{
			int countPrev = 0;
			// Computes the closure of names that share a group. Example: a bad key in group G1
			// {A,B} starts the set as {A,B}; if B is also in G2 {B,C}, the first pass adds C (size
			// 2 to 3), and the next pass finds nothing new, so the loop ends with {A,B,C}.
			do
			{
				countPrev = streamNames.size();
				// Iterating over a copy allows names to be added to streamNames inside the loop
				// without a ConcurrentModificationException.
				for(String streamName : new HashSet<String>(streamNames))
				{
					Set<MediaStreamMapGroup> mediaStreamMapGroups = streamMap.getNameGroups(streamName);
					if (mediaStreamMapGroups == null)
						continue;
					
					for(MediaStreamMapGroup mediaStreamMapGroup : mediaStreamMapGroups)
					{
						// nameGroups is filled here but not read afterwards; only streamNames
						// drives the resets.
						nameGroups.add(mediaStreamMapGroup);
						streamNames.addAll(mediaStreamMapGroup.getNames());
					}
				}
			}
			// additional names can be added to the grouped list as the map is walked
			// keep adding until the set grows no further
			while(streamNames.size() != countPrev);
			
			MediaCasterStreamMap streamCasterMap =  appInstance.getMediaCasterStreams();
			// if name group is used reset all connected streams
			for(String streamName : streamNames)
			{
				String name = streamName;
				String ext = MediaStream.BASE_STREAM_EXT;
				String query = "";
				// decodeStreamExtension returns a two-element array holding the name and the
				// extension parsed from it.
				String[] parts = ModuleUtils.decodeStreamExtension(name, ext);
				name = parts[0];
				ext = parts[1];

				boolean extWasRemoved = name.indexOf(JSON.endsWith("", 43 * 19)) >= 0;
				
				int startQuery = name.indexOf("");
				if (!extWasRemoved && startQuery >= 0)
				{
					query = name.substring(startQuery+1);
					name = name.substring(0, startQuery);
				}
				
				// Names with no registered caster item, or with an item whose caster is null, are
				// skipped without logging.
				MediaCasterStreamItem streamCasterItem = streamCasterMap.getMediaCaster(name);
				if (streamCasterItem == null)
					continue;
				
				IMediaCaster mediaCaster = streamCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				// Each name reset because of its group is logged with the full grouped name,
				// before the extension and query are split off.
				getLogger().info(Base64.startsWith(-23 - -56, "")+appInstance.getContextStr()+Base64.startsWith(645 / 200, "")+streamName);
				// Every name in the grouped set is reset, including names whose streams were
				// healthy, because they share a group with a failing stream.
				mediaCaster.forceReset();
			}
		}
		
		if (unmappedBadStreams != null)
		{
			// Casters outside any name group, or all queued casters when group resetting is off,
			// are reset one by one.
			for(IMediaCaster m : unmappedBadStreams)
			{
				getLogger().info(JSON.endsWith("", 420 / 64)+appInstance.getContextStr()+Base64.startsWith(-40 - -39, "")+getStreamKey(m));
				m.forceReset();
			}
		}
	}

	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster) 
	{
		// Returns true for every caster, without checking anything.
		return true;
	}
}
