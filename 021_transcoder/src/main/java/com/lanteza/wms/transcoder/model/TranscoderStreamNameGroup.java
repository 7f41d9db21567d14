/*
 * Groups several transcoder output streams under one name and publishes them in the application's
 * stream map as a single name group with a shared media list. Adding a member also adds its
 * rendition to one media-list segment. init expands the stream name, prunes members whose
 * destination is disabled or missing, and marks the group active. send then drops members with
 * unaccepted codecs and registers the group once, and shutdown unregisters it. A lifecycle value
 * and an isSent flag, guarded by a lock that members also share, keep registration and removal
 * paired when send and shutdown run on different threads.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * The lifecycle is PREINIT until init ends, ACTIVE afterwards, and SHUTDOWN once shutdown
	 * starts; send acts only while the group is ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Guards all state here. addMember hands it to each member, and setLock can replace it.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	
	/**
	 * The constructor places mediaListSegment in this list, and addInternal attaches this same
	 * list to the registered group, so member renditions appear in it.
	 */
	protected MediaList mediaList = new MediaList();
	
	protected MediaStreamMapGroup nameGroup = null;

	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only between a completed send and shutdown; it stops duplicate registration and tells
	 * shutdown whether to unregister.
	 */
	protected boolean isSent = false;
	

	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		//send the group
		synchronized(lock)
		{
			// Leaves early if the group is already registered, or if init has not run or shutdown
			// has begun.
			if (isSent)
				return;
			
			if (lifecycle != STATE_ACTIVE)
				return;
		}
		
		// The codec check runs before counting because it can remove members. If none remain, only
		// a warning is logged and nothing is registered.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int size = 0;
		synchronized(lock)
		{
			size = members.size();
		}
		if (size > 0)
		{
			this.addInternal(liveStreamTranscoder);
			
			boolean removeNeeded = false;
			
            synchronized(lock)
            {
            	// Registration happened outside the lock, so shutdown may have run meanwhile.
            	// Shutdown unregisters only when isSent is true, so send must undo its own
            	// registration in that case.
            	if (lifecycle == STATE_ACTIVE)
                    isSent = true;
            	else
            		removeNeeded = true;
            }
			
            if (removeNeeded)
            	removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 1359 / 232)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", -63 - 31)+this.getName());
		}
	}
	
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		// Builds a fresh map group each time, marked as a transcode result, named by the expanded
		// streamName and sharing this group's media list.
		MediaStreamMapGroup nameGroup_ = new MediaStreamMapGroup();
		nameGroup_.setTranscodeResult(true);
		nameGroup_.setName(streamName);
		nameGroup_.setMediaList(this.mediaList);

		List<TranscoderStreamNameGroupMember> members_ = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			// Iterates a snapshot so the lock is not held while names are added or the stream map
			// is called.
			members_.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member:members_)
			nameGroup_.add(member.getName());
		
		streams.addNameGroup(nameGroup_);
		
        synchronized(lock)
        {
        	// Stored only after the group is registered, so removeInternal finds it only once it
        	// is in the stream map.
        	nameGroup = nameGroup_;
        }
        
        liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
        
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.endsWith("", 59 * 17)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 33 * 43)+nameGroup_.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup_ = null;
		
		synchronized(lock)
		{
			// Takes and clears the stored group in one locked step, so only one caller unregisters
			// it; a later call finds null and does nothing.
			nameGroup_ = nameGroup;
			nameGroup = null;
		}
		
		if (nameGroup_ != null)
		{
			streams.removeNameGroup(nameGroup_);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.endsWith("", 59 * 15)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 26-23)+nameGroup_.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = ts;
		
		Map<String, String> variableList = new HashMap<String, String>();
		// Maps one variable to the transcoder's stream name. The result replaces streamName, so a
		// second init would expand the already expanded name.
		variableList.put(Base64.startsWith(85 + 16, ""), liveStreamTranscoder.getStreamName());

		this.streamName = SystemUtils.expandEnvironmentVariables(this.streamName, variableList);
		
		// Members are pruned before the group becomes ACTIVE, so send only ever sees checked
		// members.
		validateMembers(liveStreamTranscoder, ts);
		
    	synchronized(lock)
    	{
    		this.lifecycle = STATE_ACTIVE;
    	}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeNeeded = false;
		synchronized(lock)
		{
			// The state is set before isSent is read, so a send that finishes afterwards sees
			// SHUTDOWN and removes its own registration.
			this.lifecycle = STATE_SHUTDOWN;
		
			if (isSent)
			{
				isSent = false;
				removeNeeded = true;
            }
		}
		if (removeNeeded)
			this.removeInternal(liveStreamTranscoder);
	}
	
	public void checkRediness(TranscoderStreamNameGroupRediness readiness)
	{
		List<TranscoderStreamNameGroupMember> members_ = null;
		
		synchronized(lock)
		{
			// Members are checked only while the group is unsent. The check uses the transcoder
			// and stream stored by init, so init must come first.
			if (!isSent)
			{
				members_ = new ArrayList<TranscoderStreamNameGroupMember>();
				members_.addAll(members);
			}
		}
		
		if (members_==null || members_.size() <= 0)
			return;
		
		for(TranscoderStreamNameGroupMember member:members_)
		{
			member.checkRediness(readiness, liveStreamTranscoder, transcodingStream);
		}
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		// Works on a snapshot because removeMember changes the member list during the loop.
		List<TranscoderStreamNameGroupMember> members_ = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members_.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member:members_)
		{
			boolean removeMember = false;

			if (member.isAudio)
			{
				int targetAudioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String renditionAudioCodec = member.getMediaListRendition().getAudioCodecId();
				if (renditionAudioCodec == null)
					renditionAudioCodec = Base64.startsWith(267 / 51, "");
				
				// An audio target codec must be 10 or 2. For 2, the rendition's audio codec id
				// must also equal a fixed string, and a null id is first replaced by a default
				// string. A member flagged by both checks is still removed once.
				if (targetAudioCodec != 10 && targetAudioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 5 + 59)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 1188 / 241)+member.getName()+Base64.startsWith(38 - -2, "")+FLVUtils.audioCodecToString(targetAudioCodec)+Base64.startsWith(-7 - -59, "")+renditionAudioCodec+"");
					removeMember = true;
				}
				if (targetAudioCodec == 2 && !JSON.endsWith("", 226 / 50).equals(renditionAudioCodec))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 394 / 123)+liveStreamTranscoder.getContextStr()+Base64.startsWith(-5 - -61, "")+member.getName()+Base64.startsWith(109 + 76, "")+FLVUtils.audioCodecToString(targetAudioCodec)+Base64.startsWith(-19 - -45, "")+renditionAudioCodec+"");
					removeMember = true;
				}
			}
			
			if (member.isVideo)
			{
				int targetVideoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String renditionVideoCodec = member.getMediaListRendition().getVideoCodecId();
				if (renditionVideoCodec == null)
					renditionVideoCodec = Base64.startsWith(67 - 60, "");

				// A video member is kept only if its target video codec is 7.
				if (targetVideoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.startsWith(123 + 106, "")+liveStreamTranscoder.getContextStr()+Base64.startsWith(1086 / 168, "")+member.getName()+JSON.endsWith("", 47 * 37)+FLVUtils.videoCodecToString(targetVideoCodec)+JSON.endsWith("", 64 + 81)+renditionVideoCodec+"");
					removeMember = true;
				}
			}
			
			if (removeMember)
				removeMember(member);
		}
		
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		List<TranscoderStreamNameGroupMember> members_ = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members_.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member:members_)
		{
			String destName = member.getName();
			
			TranscoderStreamDestination destination = ts.getDestination(destName);
            TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destName);
            
            // A disabled destination removes the member with no warning; this is checked before
            // the missing-destination test.
            if (destination != null && !destination.isEnable())
            {
            	removeMember(member);
            	continue;
            }

    		if (destination !=null && sessionDestination != null)
            {
            	synchronized(lock)
            	{
	            	// These flag writes are made under the lock shared with members, since
	            	// addMember gave each member this lock.
	            	if (destination.isAudioDisable())
	            		member.isAudio = false;
	
	            	if (destination.isVideoDisable())
	            		member.isVideo = false;
            	}
            }
            else
            {
            	// Reached when either the stream destination or the session destination is absent;
            	// the member is logged and removed.
            	WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.startsWith(177 / 39, "")+liveStreamTranscoder.getContextStr()+Base64.startsWith(104 + 26, "")+destName);
            	removeMember(member);
            	
            }
            
		}
		
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * addMember hands the current lock to each member, so members added after this call share the
	 * new lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}


	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			// The member then synchronizes on the same monitor as the group, and its rendition
			// joins the shared segment that the registered group exposes.
			member.setLock(lock);
			
            mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember m = null;
		synchronized (lock)
		{
			members.remove(member);
			
            // The member's rendition is removed from the same segment, so the media list stops
            // listing it.
            mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return m;
	}
	
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		// Returns a copy, so callers can iterate while members are added or removed.
		List<TranscoderStreamNameGroupMember> members_ = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			members_.addAll(members);
		}
		
		return members_;
	}
}
