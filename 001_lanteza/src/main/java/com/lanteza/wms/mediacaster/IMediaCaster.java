/*
 * Declares the contract for a component that feeds one IMediaStream for an application instance.
 * It is set up once through init, tracks MINA IoSessions and registered players, and exposes the
 * connect, reconnect and stream-timeout bookkeeping that a watchdog can read. getLock returns the
 * monitor that MediaCaster uses to guard its shared state, and setStreamRunning with
 * getStreamRunningIndex lets callers tell one run of the stream from the next.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster 
{
	// general
    public static final int STREAMTIMEOUTREASON_UNKNOWN 				= 0;
    public static final int STREAMTIMEOUTREASON_NOTIMEOUT 				= 1;
    public static final int STREAMTIMEOUTREASON_NOSESSION 				= 2;
    public static final int STREAMTIMEOUTREASON_NOURL					= 3;
    public static final int STREAMTIMEOUTREASON_NOSTREAM				= 4;
    public static final int STREAMTIMEOUTREASON_RECONNECTRUNNING		= 5;
    public static final int STREAMTIMEOUTREASON_NORTSPSESSION			= 6;
    public static final int STREAMTIMEOUTREASON_GOOD 					= 100;
    public static final int STREAMTIMEOUTREASON_MISSING 				= 101;
	
    /**
     * Type codes stored through setMediaCasterType; MediaCaster starts at UNKNOWN (0).
     */
    public static final int MEDIACASTERTYPE_UNKNOWN						= 0;
    public static final int MEDIACASTERTYPE_LIVEREPEATER				= 1;
    public static final int MEDIACASTERTYPE_SHOUTCAST					= 2;
    public static final int MEDIACASTERTYPE_RTPLIVE						= 3;
    
    /**
     * MediaCasterFactory calls this right after reflective construction. MediaCaster reads
     * properties from both mediaCasterDef and appInstance here, so neither may be null.
     */
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
    
    public IVHost getVHost();
	
	public String getMediaCasterId();
	public void setMediaCasterId(String mediaCasterId);

	public IMediaStream getStream();
	public void setStream(IMediaStream stream);

	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);

	public void shutdown(boolean immediate);

	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	
	public int getIdleTimeout();
	
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	
	public MediaCasterStreamItem getMediaCasterStreamItem();
	
	/**
	 * In MediaCaster the base forceReset only logs a warning and doWatchdog returns false.
	 */
	public void forceReset();
	public boolean doWatchdog();
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public long getStreamMissingTime();
	public long getStreamLastSeq();
	public int getStreamTimeoutReason();
	public long getStreamTimeoutLastTime();
	public long getStreamTimeoutLastReset();
	public boolean isSession();
	public boolean isStream();
	public long getConnectLastAttempt();
	public long getConnectLastSuccess();
	public long getConnectLastForceReset();
	public boolean isStreamIsRunning();
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);

	/**
	 * Callers can hold this monitor around several calls, such as isSession and isStream, to see
	 * one consistent state; Java monitors are reentrant, so those calls still work inside it.
	 */
	public Object getLock();
	public void setStreamRunning(boolean streamIsRunning);
	public long getStreamRunningIndex();
}
