/*
 * Pulls an audio stream from a remote HTTP source and republishes it as a server-side live media
 * stream. init loads settings, creates and publishes a clientless stream, then resolves the stream
 * name to a URL. resolveSource then hands connecting to a Reconnector task on the vhost thread
 * pool. Bytes from the session arrive in onData and go to a ShoutCastDecoder; its inner
 * FrameReceiver turns MP3 and AAC frames and metadata into timecoded audio and data packets. A
 * watchdog and sessionClosed trigger reconnects while a connection is wanted. Connection and
 * stream state are guarded by lock, while reconnectLock guards reconnectPending and
 * watchdogRunning so that only one reconnect is pending and it never connects while the watchdog
 * runs.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Serves as the media caster, as the data receiver for its session handler, and as the registry of
 * metadata listeners that its callbacks notify.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener 
{

   private static final Class selfClass = ShoutCastReceiver.class;

   /**
    * Number of MP3 frames packed into one outgoing audio packet when grouping is enabled. A value
    * of 1 or less sends each frame on its own.
    */
   public static final int    DEFAULT_SHOUTCASTMP3GROUPCOUNT = 4;
   public static final String DEFAULT_CHARACTERENCODING      = "";

   public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;   
   /**
    * Keeping the low 40 bits caps a clock-based start timecode at 2^40 ms, about 34.8 years. It
    * also keeps startTimecode * frequency far below Long.MAX_VALUE: at 48000 Hz the product is at
    * most about 5.3e16.
    */
   public static final long    SYSTEMCLOCK_TIMECODEMASK = 0x000000FFFFFFFFFFL;  // 40 bit mask
 
   /**
    * Set to null by connect and rebuilt lazily by onData, so each new session starts decoding from
    * a fresh decoder.
    */
   private ShoutCastDecoder      decoder          = null;
   /**
    * Outlives decoder replacement. Only resetStream drops it, which Reconnector.run does before
    * every reconnect, so timecodes restart with each new connection.
    */
   private FrameReceiver	      frameReceiver    = null;
   
   private ShoutCastURL          primaryUrl       = null;
   /**
    * Set by doRedirect. When non-null, connect uses it instead of primaryUrl; only stopStream
    * clears it.
    */
   private ShoutCastURL          redirectUrl      = null;
   private ShoutCastSessionHandler sessionHandler = null;
   /**
    * Decides whether sessionClosed and resetConnection schedule a reconnect, and makes the
    * Reconnector give up when false.
    */
   private boolean               wantConnection   = false;
   /**
    * True from the moment scheduleReconnect submits a Reconnector until that Reconnector connects
    * or gives up. While true, further schedules are ignored and doWatchdog skips its check.
    */
   private boolean               reconnectPending = false;
   /**
    * Set only for the duration of doWatchdog. While it is true, the Reconnector sleeps another
    * round instead of connecting.
    */
   private boolean               watchdogRunning  = false;   
   private Object                reconnectLock    = new Object();
   
   /**
    * Held in an AtomicReference because MetaDataProvider.onStreamStart reads it before taking
    * lock.
    */
   private AtomicReference         headerPacket     = new AtomicReference(null);
   /**
    * Metadata packets in the order onMetaData appended them, which is rising timecode order. It is
    * guarded by lock and pruned by MetaDataProvider.
    */
   private LinkedList            metaDataPackets  = new LinkedList();

   private String				  characterEncoding = Base64.startsWith(38 + 24, "");

   private int                    mp3GroupCount    = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
   private int                    aacGroupCount    = 1;

   /**
    * A HashSet, so adding the same listener twice keeps one entry. It is guarded by its own
    * monitor rather than by lock.
    */
   private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();

   private boolean                       sendOnMetaDataEvents = true;
   private boolean                       setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
   /**
    * Passed to the session handler on every connect. init can override it from the application
    * properties.
    */
   private boolean						 icyMetadata      = true;
   
   public ShoutCastReceiver()
   {
		super();
	   
		mediaCasterType = 2;
		
		// One handler serves every session of this receiver; connect reconfigures its ICY flag,
		// path and authority before each new session.
		sessionHandler = new ShoutCastSessionHandler(this, this);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 47 * 35));
		
   }

	/*
	 * Sets up the receiver: loads the settings, creates and publishes the
	 * stream and resolves the source to connect to.
	 */
   @Override
   public void init(MediaCasterStreamItem streamConfig, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String instanceNamePrefix, String instanceName)
   {
		// Runs first so that getProperties, appInstance and the media caster definition are
		// available to the rest of init.
		super.init(streamConfig, mediaCaster, appInstance, instanceNamePrefix, instanceName);
		
		// Get module-defined settings from the properties file, or use module defaults
		ShoutCastStreamContext context = new ShoutCastStreamContext();
		// Properties are applied here. resolveSource may later apply settings carried in a JSON
		// alias on top of them.
		context.loadSettings(getProperties());
		applyContext(context);
		// Read after applyContext, using the current value (true by default) as the fallback.
		icyMetadata = getProperties().getPropertyBoolean(Base64.startsWith(95 + 77, ""), icyMetadata);
		
		// Create a stream to receive data from the server
		MediaStreamMap streams = appInstance.getStreams();
		// A fresh stream index gives this receiver its own clientless stream in the application's
		// stream map.
		IMediaStream mediaStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, mediaStream, JSON.endsWith("", 7 - -19), "",
                200, null);

		// Only this converted name is used to resolve the source; the stream itself is named with
		// the raw instanceNamePrefix below.
		String streamName = mediaCaster.idStringToName(instanceNamePrefix);
		boolean streamRecord = false;
		// Record is forced off, while append keeps whatever the new stream already reports.
		boolean streamAppend = mediaStream.isAppend();


		mediaStream.setOpen(true);
		mediaStream.setPlay(false);
		mediaStream.setRecord(streamRecord);
		mediaStream.setAppend(streamAppend);
		mediaStream.setName(instanceNamePrefix);
		mediaStream.setExt(instanceName);
		
		mediaStream.setQueryStr("");
		// The provider lets each player that starts later receive the stored header packet and the
		// most recent metadata packet.
		mediaStream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(mediaStream);
		mediaStream.startPublishing();
				 
		// These global log values are set before the log call below so that it carries the vhost,
		// application and instance context.
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(57 * 23, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 17 * 33), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 27 * 55), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.startsWith(122 - 80, ""), "",
                200, instanceNamePrefix);

		mediaStream.notifyActionPublish(instanceNamePrefix, streamRecord, streamAppend);
		// Callbacks, onData and the watchdog all reach the stream through getStream, so they see
		// it only from this point on.
		setStream(mediaStream);
		
		// resolveSource comes last, so the stream already exists when the Reconnector it schedules
		// connects and data starts to flow.
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 39 * 45) + mp3GroupCount);
		// Determine source based on the name passed to the SCR instance
		resolveSource(streamName);
   }

   /**
    * Copies every setting from the context, passing each field's current value into get. init
    * calls it with properties, and resolveSource may call it again with JSON settings, which are
    * then applied on top.
    */
   private final void applyContext(ShoutCastStreamContext context)
   {

      //   Initialization
      setCharacterEncoding(context.characterEncoding.get(getCharacterEncoding()));
      mp3GroupCount                 = context.mp3GroupCount.get(mp3GroupCount);
      aacGroupCount                 = context.aacGroupCount.get(aacGroupCount);
      setTimecodesBasedOnSystemClock               = context.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
      // Network
      setStreamTimeout(context.streamTimeout.get(streamTimeout));
      setReconnectWaitTime(context.reconectWaitTime.get(reconnectWaitTime));
   }

   /*
    * This method is called only from the reconnect thread 
    */
   private final IoSession connect()
   {
      synchronized (lock)
      {
         if (primaryUrl == null)
            return null;
         
         ShoutCastURL connectUrl = redirectUrl == null ? primaryUrl : redirectUrl;
         WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 295 / 67) + connectUrl.toLogString());
         
         // Clearing the stored header and metadata means players joining the new session never
         // receive metadata left over from the previous one.
         headerPacket.set(null);
         metaDataPackets.clear();

         // The vhost's shared MediaCasterConnection opens the socket, and sessionHandler receives
         // the events for that socket.
         MediaCasterConnection connection = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
         
         sessionHandler.setICYMetadata(this.icyMetadata);
         sessionHandler.setPath(connectUrl.getPathWithQuery());
         sessionHandler.setAuthority(connectUrl.getAuthority());
         // Dropping the decoder makes the first onData of the new session build a fresh one.
         decoder = null;

			// Get the connection timeout
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
                    
         IoSession session = null;
         try
         {
            session = connection.connect(sessionHandler, connectUrl.getIp(), connectUrl.getPort(), connectTimeout);
         }
         catch (Exception e)
         {
            WMSLoggerFactory.getLogger(selfClass).error(
               String.format(Base64.startsWith(3 + 22, ""), JSON.endsWith("", 57 - -3), contextStr, e.toString()),
               e);
         }
         
         return session;
      }
   }

   /**
    * Parses with java.net.URI and fills in defaults. A missing port becomes 80, because
    * URI.getPort reports -1 when no port is given, and a null path becomes empty. It returns null
    * when the URI has no host or fails to parse.
    */
   private final ShoutCastURL parseUrl(String sUrl)
   {
      String host = null;
      int port = -1;
      String path = null;
      String query = null;
      String authority = null;
      
      try
      {
         URI uri = new URI(sUrl);

         host = uri.getHost();
         port = uri.getPort();
         path = uri.getPath();
         query = uri.getQuery();

         String uriAuthority = uri.getAuthority();
         if(uriAuthority != null)
         {
	         int at = uriAuthority.indexOf("");
	         if(at >= 0)
	         {
	        	 authority = uriAuthority.substring(0, at);
	         }
         }
      }
      catch (Exception e)
      {
      	// Forces the null return below even if some fields were read before the exception.
      	host = null;
      	WMSLoggerFactory.getLogger(selfClass).error(
        	 String.format(JSON.endsWith("", 32 + 35), Base64.startsWith(57 * 41, ""), contextStr, sUrl, e.toString()),
        	 e);
      }

      	if (port == -1)
      		port = 80;
      
      	if (path == null)
      		path = "";
      	else if (path.length() == 0)
      		path = "";

      	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.startsWith(25 + 98, "") + sUrl + Base64.startsWith(323 / 56, "") + host + JSON.endsWith("", 56 - -58) + port + JSON.endsWith("", 21 - -53) + path);
      	if (host != null)
      	{
      		ShoutCastURL url = new ShoutCastURL(host, port, path, authority);
      		// The query is attached only when the URI has one.
      		if (query != null)
      			url.setQuery(query);
      		return url;
      	}

      	return null;
   }
   
   /**
    * The check-and-set runs under reconnectLock so that concurrent callers submit at most one
    * Reconnector. The thread-pool submit happens outside that lock.
    */
   private final void scheduleReconnect()
   {
      boolean reconnectScheduled = false;
      synchronized (reconnectLock)
      {
         if (!reconnectPending)
         {
            reconnectPending = true;
            reconnectScheduled = true;
         }
      }
                  
      if (reconnectScheduled)
      {
         IMediaStream stream = getStream();
         // The Reconnector runs on the vhost thread pool, so scheduleReconnect returns without
         // waiting for the connection.
         stream.getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
      }
   }
   
   /**
    * Returns true only when a URL was obtained and parsed, and a reconnect was scheduled. An
    * invalid URL turns wantConnection off. An unresolved name leaves wantConnection on but
    * schedules nothing.
    */
   private final boolean resolveSource(String streamName)
   {
      boolean rc = false;
      
      synchronized (lock)
      {
         String redirectString = streamName;
         // The application's alias resolution maps the stream name to a source string, or to null
         // when nothing matches.
         String url = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, this);
         if (url != null)
            if (url.trim().startsWith(""))
            {
               try
               {
                  // The original text is kept so that the error log can show it after url has been
                  // replaced.
                  String json = url;
                  JSON jsonObj = new JSON(url);
                  // The URI is pulled out of the JSON object. When there is none, url becomes null
                  // and the name is handled as unresolved below.
                  url = ShoutCastStreamContext.getURI(jsonObj);
                  if (url == null)
                  {
                     WMSLoggerFactory.getLogger(selfClass).error(
                        String.format(JSON.endsWith("", 63 * 17), JSON.endsWith("", 94 + 78), contextStr, json));
                  }
                  else
                  {
                     // Settings carried in the JSON override those loaded from properties in init.
                     ShoutCastStreamContext context = new ShoutCastStreamContext();
                     context.loadSettings(jsonObj);
                     applyContext(context);
                  }
               }
               catch (Exception e)
               {
                  WMSLoggerFactory.getLogger(selfClass).error(
                     String.format(Base64.startsWith(-3 - -47, ""), Base64.startsWith(37 * 47, ""), contextStr, e.toString()),
                     e);
                  
                  // A malformed JSON alias is handled as unresolved rather than being used as a
                  // raw URL.
                  url = null;
               }
            }

         if (url != null)
         {
            // primaryUrl is replaced even when parsing fails, so a bad URL leaves primaryUrl null
            // and any later Reconnector gives up.
            primaryUrl = parseUrl(url);
            if (primaryUrl != null)
            {
               WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 202 / 65) + primaryUrl.toLogString());
               // wantConnection is set before scheduleReconnect, because the Reconnector exits
               // unless it is true.
               wantConnection = true;
               rc = true;
               scheduleReconnect();
            }
            else
            {
               // Invalid URL
               WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.startsWith(121 - 37, ""));
               // Without a usable URL a connection cannot succeed, so closed sessions stop
               // triggering reconnects.
               wantConnection = false;
            }
         }
         else
         {
            // wantConnection stays true here, yet no reconnect is scheduled and primaryUrl is left
            // unchanged.
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.startsWith(106 + 56, "") + redirectString);
            
            // Unresolved source name
            wantConnection = true;
         }
      }
      
      return rc;
   }
   
   /**
    * Tears everything down under lock. URLs and wantConnection are cleared before the session is
    * closed, so the resulting sessionClosed cannot schedule a reconnect. The stream is then
    * closed, unpublished and removed from the stream map.
    */
   private final void stopStream()
   {
      synchronized (lock)
      {
         WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", -64 - -26) + primaryUrl);
         primaryUrl = null;
         redirectUrl = null;
         wantConnection = false;
         setStreamRunning(false);
         
         IoSession session = getLastSession();
         if (session != null)
         {
            // The session is removed before it is closed, so sessionClosed no longer finds it
            // among this caster's sessions.
            removeSession(session);
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 30 - 22));                  
            session.close();
         }
   
         //   Get the media stream - this can be null.
         IMediaStream stream = getStream();
         if (stream != null)
         {
            //   Inform other modules that stream is no longer publishing.
            MediaStreamMap streams = getAppInstance().getStreams();
            // The source id is captured before teardown, so the stream can still be removed from
            // the map after close.
            int clientId = getStream().getSrc();
            try
            {
               // This local shadows the appInstance field and may be null, which only skips
               // setting the log values.
               IApplicationInstance appInstance = getAppInstance();
               if (appInstance != null)
               {
                  WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 13 * 19), appInstance.getVHost().getName());
                  WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(721 / 206, ""), appInstance.getApplication().getName());
                  WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(49 - 10, ""), appInstance.getName());
               }

               WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -46 - -13), "",
                       200, stream.getName());

               //   Stop the stream
               stream.close();

               //   Unpublish stream and send notifications to modules.
               stream.publish();
               stream.stopPublishing();
                        
               
               stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
            }
            catch (Exception e)
            {
               WMSLoggerFactory.getLogger(selfClass).error(
                  String.format(JSON.endsWith("", 19 * 17), JSON.endsWith("", 81 + 48), contextStr, e.toString()),
                  e);
            }
   
            // Removal and setStream(null) run even when the teardown above threw and was logged.
            streams.removeStream(clientId);
            setStream(null);
         }
      }
   }

   /*
    * Handler to process received data
    */
   @Override
   public void onData(ByteBuffer srcBuffer)
   {
      synchronized (lock)
      {
         if (decoder == null)
         {
            // The FrameReceiver is reused when a decoder is rebuilt, unless resetStream has
            // dropped it.
            if(frameReceiver == null)
            	frameReceiver = new FrameReceiver();
            decoder = new ShoutCastDecoder(this, frameReceiver);
         }

         byte[] bytes = null;
         // The decoder is given the first limit() bytes, and that count is also what the
         // performance counters record.
         int bytesRead = srcBuffer.limit();
         try
         {
            // array() may throw when the buffer has no accessible backing array. The exception is
            // swallowed and the bytes are copied out below instead.
            bytes = srcBuffer.array();
         }
         catch(Exception e) {}
      
         if(bytes == null)
         {
	         bytes = new byte[srcBuffer.limit()];
	         srcBuffer.get(bytes);
         }
         decoder.addData(bytes, 0, bytesRead);

         // Each call counts as one incoming message of bytesRead bytes, for both the stream and
         // the application instance.
         IMediaStream stream = getStream();
         if (stream != null)
         	stream.getMediaIOPerformance().incrementMessagesIn(bytesRead, 1);

         IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bytesRead, 1);
      }
   }
   
   /*
    * Handler to process session creation
    */
   @Override
   public void sessionOpened(IoSession session)
   {
   }

	/**
	 * Resets the stream timecodes. If the stream implements
	 * IMediaStreamTimecodeControl its resetTimecodes function is called,
	 * otherwise a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		// Reconnector.run calls this before each reconnect, so the stream's timecodes restart
		// along with the new FrameReceiver.
		IMediaStream stream = getStream();

		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.endsWith("", 80 + 82));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();				
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.startsWith(843 / 218, ""));
		}
	}

	/**
	 * Resets the decoder and drops the FrameReceiver, so the next decoder starts with firstFrame
	 * set and zeroed sample counts. Setting streamMissingTime and streamLastSeq to -1 makes the
	 * watchdog start a fresh no-data window.
	 */
	public void resetStream()
	{
                
      if (decoder != null)
         decoder.reset();
      frameReceiver = null;
      streamMissingTime = -1;
      streamLastSeq = -1;
   }


   /*
	 * This function is called when a session is closed. It triggers a reconnect
	 * if it was the current session and a connection is wanted.
	 */
	@Override
	public void sessionClosed(IoSession session) 
	{
		   WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 22 - 52));
		   synchronized (lock)
		   {
			   // Checked before the session is removed. Closing a session that was already
			   // removed, as stopStream and resetConnection do, does not reconnect here.
			   boolean currentSession = isCurrentSession(session);
			   removeSession(session);
			   WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 1155 / 233) + currentSession + Base64.startsWith(21 - -15, "") + wantConnection);
			   if (currentSession && wantConnection)
				   	scheduleReconnect();
		   }
	}

   /*
    * Stops the stream and closes the connection.
    */
	@Override
	public void shutdown(boolean instanceOnly)
	{
            // instanceOnly is not used; every shutdown stops the stream fully.
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.startsWith(816 / 194, "") + primaryUrl);
            stopStream();
	}

   /**
    * Left empty: players read from the published stream, so this receiver needs no per-player
    * state.
    */
   @Override
   public void registerPlayer(IMediaStreamPlay streamPlayItem)
   {
   }

    @Override
    public void unregisterPlayer(IMediaStreamPlay streamPlayItem)
    {
    }

 /**
  * Closes the current session and schedules a reconnect if a connection is wanted.
  */
	public void resetConnection()
	{
		  synchronized (lock)
	      {
	          // The stream is marked not running first, so its status reflects the outage until
	          // new data arrives.
	          setStreamRunning(false);
	          
	          IoSession session = getLastSession();
	          WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 728 / 181) + session);
	          if (session != null)
	          {
	              // The session is removed before close, so its sessionClosed call is not treated
	              // as current and does not schedule a second reconnect.
	              removeSession(session);
	              session.close();
	          }
	          
              if (wantConnection)
       	          scheduleReconnect();
	      }
	}

   @Override
   public void forceReset()
   {
      // The watchdog calls this while holding lock. Java monitors are reentrant, so
      // resetConnection's own synchronized block on lock does not block.
      resetConnection();
   }

	
   /**
    * Only stores the parsed redirect; it takes effect at the next connect. An unparseable string
    * stores null, so connect falls back to primaryUrl.
    */
   public void doRedirect(String redirectString)
   {
      synchronized (lock)
      {
         redirectUrl = parseUrl(redirectString);
      }
      
      WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.startsWith(1113 / 248, "") + redirectUrl);
   }
   
	/**
	 * Verifies that the connection is still ok and that there is still data in the stream.
    */
	@Override
	public boolean doWatchdog()
	{
      synchronized (reconnectLock)
      {
         if (reconnectPending)
            return false;
         
         watchdogRunning = true;
      }

      boolean doStop = false;

      try
      {
         // Everything except the state change is locked within doWatchdogInternal
         doStop = doWatchdogInternal();
      }
      catch (Exception e)
      {
         WMSLoggerFactory.getLogger(selfClass).error(
               String.format(JSON.endsWith("", 7 * 63), Base64.startsWith(52 - 10, ""), contextStr, e.toString()),
               e);
      }
      
      synchronized (reconnectLock)
      {
         watchdogRunning = false;
      }

      return doStop;
   }
   
   /**
    * Detects stalled data by comparing the sequence of the newest play packet with the one seen on
    * the previous run. For example, with streamTimeout 12000: new data at 0, the same sequence at
    * 5000 sets streamMissingTime to 5000, and at 18000 the 13000 ms gap exceeds the timeout. That
    * triggers resetMediaCaster and, if it agrees, forceReset. Returns false every time.
    */
   public boolean doWatchdogInternal()
	{
       //   If the media caster is not valid, take no further action
       if (!validateMediaCaster())
          return false;
       
       long now = System.currentTimeMillis();
       int reason = -1;
       boolean reset = false;
             

       if (streamTimeout <= 0)
       {
    	  	reason = 1;					// Stream Watchdog is disabled
       }
       else
       {
          synchronized (lock)
          {
	   		    IoSession session = getLastSession();
				if (session == null)
				{
					reason = 2;		// No current media caster session
				}
				else
				{
					IMediaStream mediaStream = getStream();
					if (mediaStream == null)
					{
						reason = 4;	// No current media stream
					}
					else
					{
						reason = 100;

						// Get the outgoing packet list for analysis
						List playPackets = mediaStream.getPlayPackets();
						// An empty packet list counts as no new data, the same as an unchanged
						// sequence.
						boolean playPacketChange = false;
						boolean timeout = false;
						if (playPackets.size() == 0)
						{
							playPacketChange = true;
						}
						else
						{
							AMFPacket packet = (AMFPacket) playPackets.get(playPackets.size() - 1);
							long seq = (long) packet.getSeq();
							// A new sequence is remembered here; playPacketChange stays false,
							// which clears streamMissingTime further down.
							if (seq != streamLastSeq)
							{
								streamLastSeq = seq;
							}
							else
								playPacketChange = true;
						}
						if (playPacketChange)
						{
							reason = 101;	// Validated session but no data packets
							// The first run without data only starts the clock. The timeout is
							// measured from that run, not from the last packet.
							if (streamMissingTime == -1)
								streamMissingTime = now;
							else
							{
								if ((now - streamMissingTime) > streamTimeout)
									timeout = true;
							}
						}
						else
						{
							streamMissingTime = -1;
						}
						if (timeout)
						{
							setStreamRunning(false);
							resetStreamTimeout();
							// If the reset is accepted, forceReset goes through resetConnection to
							// the Reconnector, whose resetStream clears streamMissingTime and
							// streamLastSeq.
							reset = resetMediaCaster();
							if (reset)
							{
								setStreamTimeoutLastReset(now);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 33 * 55) + primaryUrl + JSON.endsWith("", 29 * 11));
								forceReset();
							}
						}
						else
						{
							// The stream is marked running only on runs that saw new data.
							if (!playPacketChange)
								setStreamRunning(true);
						}
					}
				}
          }
       }
       
		setStreamTimeoutReason(reason);
		setStreamTimeoutLastTime(now);
 
       return false;
	}

public String getCharacterEncoding()
   {
   	return characterEncoding;
   }

   public void setCharacterEncoding(String characterEncoding)
	{
   		this.characterEncoding = characterEncoding;
	}

	/**
	 * Safe to call from any thread, because additions are serialised on the set's own monitor.
	 */
	@Override
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	/**
	 * Returns whether the listener was registered.
	 */
	@Override
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

	/**
	 * The listener set is copied under its monitor, and the callbacks run outside it. Listeners
	 * can therefore add or remove themselves during a callback, and exceptions reach the caller.
	 * The same pattern is used in the three methods below.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, metaData);
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, metaData);
	}
	
	/**
	 * FrameReceiver calls this and notifyMP3EncodeInfo while it holds lock, so these listeners run
	 * with lock held.
	 */
	public void notifyAACEncodeInfo(int samplingRate, int numChannels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, samplingRate, numChannels, samplesPerFrame);		
	}
	
	public void notifyMP3EncodeInfo(int samplingRate, int numChannels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, samplingRate, numChannels, samplesPerFrame);		
	}
	
	/**
	 * When false, onMetaData and onHeaderData still notify listeners but build no packets for the
	 * stream.
	 */
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Takes lock because MetaDataProvider iterates and prunes this list under lock.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.headerPacket.set(packet);
		}
	}

	/**
	 * For each starting player it adds the header packet, if any, and then the newest metadata
	 * packet whose timecode is at or before the player's start. It then prunes from the head any
	 * metadata more than 600000 ms older than that start. Example: packets at 0, 300000, 700000
	 * and 900000, start 800000. The packet at 700000 is sent, 0 is removed (800000 old), and
	 * pruning stops at 300000 (500000 old).
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onStreamStart(List packets, long absTimecode)
		{
			AMFPacket header = (AMFPacket) headerPacket.get();
			if (header != null)
				packets.add(header);

			synchronized (lock)
			{
				AMFPacket metaDataPacket = null;
				long metaDataTC = -1;
				Iterator<AMFPacket> mditer = metaDataPackets.iterator();
				// The list is in rising timecode order, so the scan stops at the first packet
				// later than the start.
				while (mditer.hasNext())
				{
					AMFPacket packet = mditer.next();
					if (absTimecode < packet.getAbsTimecode())
						break;
					metaDataPacket = packet;
					metaDataTC = packet.getAbsTimecode();
				}
				if (metaDataPacket != null)
				{
					packets.add(metaDataPacket);
					// remove anything that is older than the packet we've setup
					mditer = metaDataPackets.iterator();
					// Pruning stops at the chosen packet or at the first packet that is not old
					// enough, so the chosen packet and everything after it are kept.
					while (mditer.hasNext())
					{
						AMFPacket packet = mditer.next();
						long ts = absTimecode - packet.getAbsTimecode();
						if (packet.getAbsTimecode() == metaDataTC)
							break;
						if (ts > 600000)
						{
							mditer.remove();
						}
						else
						{
							break;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Turns decoded frames into stream packets with millisecond timecodes computed from the
	 * running sample count rather than by adding per-frame durations. As a result, integer
	 * rounding never drifts by more than 1 ms. At 44100 Hz with 1152-sample frames, the second
	 * frame gets 26 ms (1152000 / 44100) and the third 52 ms.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * Stays true until the first frame reaches a stream. That frame sets an absolute start
		 * timecode, and later frames send deltas.
		 */
		boolean firstFrame = true;

		long 	timecodeBase          = 0;
		long 	sampleCount           = 0;					// Running sample count (i.e. total samples received so far)
		long 	timecodeMs			  = 0;					// Timecode, in ms
		int     frameCount            = 0;

		int     mp3Frequency          = -1;
		int     mp3SamplesPerFrame    = -1;
		int     mp3Channels           = -1;
		long    mp3TimecodeBase       = 0;

		int     aacFrequency          = -1;
		int     aacSamplesPerFrame    = -1;
		int     aacChannels           = -1;
		long    aacTimecodeBase       = 0;

		PacketInfo lastPacketInfo     = new PacketInfo();

		PacketBuffer packetBuffer     = null;
		
		/**
		 * Integer division truncates, and a zero frequency would throw ArithmeticException.
		 */
		private final long samplesToMillis(long sampleCount, int frequency)
		{
			return (sampleCount * 1000) / frequency;
		}

		/**
		 * Builds a data packet whose body is an AMF string header followed by a mixed array of the
		 * metadata. Four keys are stored as numbers, falling back to 0 when the value does not
		 * parse, and all other keys are stored as strings. The packet uses type 18, the same data
		 * type onMetaData sets on the stream.
		 */
		private final AMFPacket buildMetaPacket(Map<String, String> metaData, String packetHeader,  int clientId)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();

			Iterator<String> iterMetaData;
			String mKey;
			String mValue;

			WMSLogger wLogger = null;	
			// The logger is kept only when debug is enabled, so the per-key debug strings are not
			// built otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				wLogger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (wLogger != null)
				wLogger.debug(JSON.endsWith("", 23 - -29));
				
			iterMetaData = metaData.keySet().iterator();
			while (iterMetaData.hasNext())
			{
				mKey = iterMetaData.next();
				mValue = metaData.get(mKey);
				if (wLogger != null)
						wLogger.debug(JSON.endsWith("", 614 / 98) + mKey + JSON.endsWith("", 31 * 49) + mValue);
					
					// Set numeric parameters and string parameters accordingly
					if (mKey.equals(JSON.endsWith("", 345 / 56)))
					{
						int bitRate = 0;
						try
						{
							bitRate = Integer.parseInt(mValue);
						}
						catch (Exception e)
						{
						}
						mixedArray.put(mKey, new AMFDataItem((double) bitRate));
					}
					else if(mKey.equals(Base64.startsWith(35 * 57, "")))
					{
						int aacType = 0;
						try
						{
							aacType = Integer.parseInt(mValue);
						}
						catch (Exception e)
						{
						}
						mixedArray.put(mKey, new AMFDataItem((double) aacType));
					} 
					else if(mKey.equals(Base64.startsWith(-43 - 4, "")))
					{
						int mpegType = 0;
						try
						{
							mpegType = Integer.parseInt(mValue);
						}
						catch (Exception e)
						{
						}
						mixedArray.put(mKey, new AMFDataItem((double) mpegType));
					}
					else if(mKey.equals(Base64.startsWith(928 / 197, "")))
					{
						int sRate = 0;
						try
						{
							sRate = Integer.parseInt(mValue);
						}
						catch (Exception e)
						{
						}
						mixedArray.put(mKey, new AMFDataItem((double) sRate));
					}
					else
					{
						mixedArray.put(mKey, new AMFDataItem(mValue));
					}
			}

			// The header string comes first, and the metadata array follows it.
			dataList.add(new AMFDataItem(packetHeader));
			dataList.add(mixedArray);

			byte[] serMetaData = dataList.serialize();
			int serDataSize = serMetaData.length;
			AMFPacket metaPacket = new AMFPacket(18, clientId, serDataSize);
			metaPacket.addData(serMetaData, 0, serDataSize);
			return metaPacket;
		}

		@Override
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(selfClass).error(
						String.format(Base64.startsWith(98 + 64, ""), JSON.endsWith("", 19 * 37), getContextStr(), e2.toString()), e2);
			}
			
			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if(sendOnMetaDataEvents && mediaStream != null)
				{
					AMFPacket metaPacket = buildMetaPacket(metaData, Base64.startsWith(-10 - 5, ""), mediaStream.getSrc());
					metaPacket.setAbsTimecode(timecodeMs);	
					metaDataPackets.add(metaPacket);
				
					metaPacket = buildMetaPacket(metaData, Base64.startsWith(214 / 45, ""), mediaStream.getSrc());			
					AMFDataList dataList = new AMFDataList(metaPacket.getData());
					
					mediaStream.setDataType(18);
					mediaStream.setDataTC(timecodeMs, true);
					mediaStream.setDataSize(metaPacket.getSize());
					mediaStream.startDataPacket(); 
					mediaStream.addDataData(metaPacket.getData(), 0, metaPacket.getSize());
				}
			}
		}

		@Override
		public void onHeaderData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 1440 / 208), Base64.startsWith(11 + 23, ""), getContextStr(), e2.toString()), e2);
			}
			
			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				// Only the latest header packet is kept. It is not written into the live stream;
				// MetaDataProvider hands it to each starting player.
				if(sendOnMetaDataEvents && mediaStream != null)
				{
					AMFPacket metaPacket = buildMetaPacket(metaData, Base64.startsWith(121 - 112, ""), mediaStream.getSrc());
					headerPacket.set(metaPacket);
				}
			}
		}

		@Override
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long offset)
		{
			synchronized(lock)
			{
				IMediaStream mediaStream = getStream();
				if(mediaStream != null)
				{
					mediaStream.setAudioTC(0, true);
					
					int freqIdx = aacFrame.getRateIndex();
					int chanIdx = aacFrame.getChannelIndex();
					
					byte[] confBuffer = new byte[4];
					confBuffer[0] = (byte) 0xAF;
					confBuffer[1] = 0x00;
					
					AACUtils.encodeAACCodecConfig(aacFrame, confBuffer, 2);
					
					mediaStream.setAudioSize(confBuffer.length);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(confBuffer, 0, confBuffer.length);
				}
			}
		}

		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long offset)
		{
			synchronized(lock)
			{
				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int frequency = aacFrame.getSampleRate();
					int channelCount = aacFrame.getChannels();
					
					// The first frame records the format and announces it. The inequality test
					// below is then false for that frame.
					if (aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channelCount;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(aacFrequency, aacChannels, aacSamplesPerFrame);
					}
					
					// A change of rate, frame size or channels rebases timecodes at the current
					// timecodeMs and restarts the sample count. Following frames then count from
					// that point at the new rate.
					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channelCount)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channelCount;
						notifyAACEncodeInfo(aacFrequency, aacChannels, aacSamplesPerFrame);
						aacTimecodeBase = timecodeMs;	// this value is used for computing timecodes
						sampleCount = 0;
					}

					long tsDelta = 0;
					// With the clock option off, the first frame sits at 0. With it on, the first
					// frame sits at the masked clock, and sampleCount is set so that base 0 plus
					// samplesToMillis(sampleCount) reproduces that start.
					if(firstFrame)
					{
						long startTimecode = 0;
						if(setTimecodesBasedOnSystemClock)
							startTimecode = (System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK);
						sampleCount = (startTimecode * aacFrequency) / 1000;
						timecodeMs = startTimecode;
						tsDelta = startTimecode;
					}
					else
					{
						// The samples of the previous frame are added, so this frame's timecode is
						// the end time of everything sent before it.
						sampleCount += samplesPerFrame;
						tsDelta = (aacTimecodeBase + samplesToMillis(sampleCount, frequency)) - timecodeMs;
						timecodeMs += tsDelta;						
					}
					
					
					mediaStream.setAudioTC(tsDelta, firstFrame);
					
					byte[] headerBytes = new byte[2];
					headerBytes[0] = (byte) 0xAF;
					headerBytes[1] = 0x01;
					
					// The first 7 bytes of each frame in buffer are skipped. The packet carries
					// the two marker bytes followed by the rest of the frame.
					int dataLen = aacFrame.getSize()-7;
					mediaStream.setAudioSize(headerBytes.length+dataLen);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(headerBytes, 0, headerBytes.length);
					mediaStream.addAudioData(buffer, (int)(offset+7), dataLen);

					firstFrame = false;
				}
			}
		}

		@Override
		public void onFrameMP3(int freq, int samplesPerFrame, int numChannels, byte[] frameData, byte[] headerData, byte[] trailerData)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = numChannels;
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
				}

				if (mp3Frequency != freq || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != numChannels)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = numChannels;
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
					mp3TimecodeBase = timecodeMs;	// this value is used for computing timecodes
					sampleCount = 0;
				}

            long tsDelta = 0;
            IMediaStream mediaStream = getStream();
            if (mediaStream != null)
            {
            	if(firstFrame)
            	{
					long startTimecode = 0;
					if(setTimecodesBasedOnSystemClock)
						startTimecode = (System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK);
				   sampleCount = (startTimecode * mp3Frequency) / 1000;
				   timecodeMs = startTimecode;
				   tsDelta = startTimecode;
            	}
            	else
            	{
         		   sampleCount += samplesPerFrame;
         		   tsDelta = (mp3TimecodeBase + samplesToMillis(sampleCount, freq)) - timecodeMs;
         		   timecodeMs += tsDelta;
            	}
            	
                  // In grouped mode, headerData is written once at the start of each packet,
                  // whereas ungrouped packets carry header, frame and trailer for every frame.
                  if(mp3GroupCount > 1)
                  {
                  	if(packetBuffer == null)
                  		packetBuffer = new PacketBuffer(mp3GroupCount);

                  	// If we have an existing group and the packet info doesn't match
                  	if(lastPacketInfo.isSet() && !lastPacketInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
                     	packetBuffer.flush(mediaStream, headerData);
                  	
                  	// Only the first frame of a group sets the pending timecode, so each packet is
                  	// stamped with its first frame's time.
                  	packetBuffer.setTimecode(timecodeMs);
                     packetBuffer.setSize(frameData.length+trailerData.length);
                     packetBuffer.add(frameData, 0, frameData.length);
                     packetBuffer.add(trailerData, 0, trailerData.length);
                     packetBuffer.inc();

                     // Example with group 4 at 44100 Hz: frames at 0, 26, 52 and 78 form one
                     // packet sent at absolute 0. The next group starts at 104 and is sent with
                     // delta 104.
                     if(packetBuffer.bufferedFrames >= mp3GroupCount)
                  	  packetBuffer.flush(mediaStream, headerData);
                     
                     lastPacketInfo.setMP3channels(mp3Channels);
                     lastPacketInfo.setMP3frequency(mp3Frequency);
                     lastPacketInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
                  }
                  else
                  {
                 		mediaStream.setAudioTC(tsDelta, firstFrame);
                 		mediaStream.setAudioSize(frameData.length+headerData.length+trailerData.length);
                 		mediaStream.startAudioPacket();
                 		mediaStream.addAudioData(headerData, 0, headerData.length);
                 		mediaStream.addAudioData(frameData, 0, frameData.length);
                 		mediaStream.addAudioData(trailerData, 0, trailerData.length);
                  }
                  
            	firstFrame = false;
            }
			}
		}

		@Override
		public void onTrim()
		{
			// lock is taken only when a stream exists, and the trim runs under it.
			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
			{
				synchronized(lock)
				{
					mediaStream.trim();
				}
			}
		}
		
	}
	
	/**
	 * Accumulates MP3 frames for one grouped packet. Each flush sends a timecode delta from the
	 * previous packet, and the first flush goes out as absolute 0.
	 */
	class PacketBuffer
	{
		byte[] buffer           = null;
		int bufferedBytes       = 0;
		int bufferedFrames      = 0;
		long baseTimecode        = 0;
		int groupSize           = 0;
		long pendingTimecode     = -1;
		long lastTimecode        = -1;

		public PacketBuffer(int mp3GroupCount)
		{
			groupSize = mp3GroupCount;
		}
		
		/**
		 * Sends nothing when the buffer is empty, but always resets the byte and frame counts.
		 * pendingTimecode is reset to -1, so the next setTimecode captures the start of the next
		 * group.
		 */
		public void flush(IMediaStream mediaStream, byte[] headerData)
		{
			if(buffer != null && bufferedBytes > 0)
			{
				if(lastTimecode < 0)
				{
					mediaStream.setAudioTC(0, true);
				}
				else
				{
					mediaStream.setAudioTC((pendingTimecode - lastTimecode), false);	
				}
            
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				mediaStream.setAudioSize(headerData.length + bufferedBytes);
				mediaStream.startAudioPacket();
				mediaStream.addAudioData(headerData, 0, headerData.length);
	         mediaStream.addAudioData(buffer, 0, (int) bufferedBytes);
			}
			bufferedBytes = 0;
         bufferedFrames = 0;
		}

		public void setTimecode(long tc)
		{
			if(pendingTimecode < 0)
				pendingTimecode = tc;
		}
		
		/**
		 * Allocates once, sized from the first frame. Multiplication binds tighter than the shift,
		 * so a 418-byte frame with group 4 gives 512 * 4 << 1 = 4096 bytes.
		 */
		public void setSize(int sz)
		{
			if(buffer == null)
				buffer = new byte[Math.max(sz, 512) * groupSize<<1];
		}
		
		public void inc()
		{
			bufferedFrames++;
		}
		
		/**
		 * add never grows the buffer, so each group must fit within the capacity chosen at first
		 * allocation.
		 */
		public void add(byte[] buf, int ofs, int len)
		{
			if(buffer == null)
				buffer = new byte[Math.max(len, 512) * groupSize<<1];
			
			System.arraycopy(buf, ofs, buffer, bufferedBytes, len);
			bufferedBytes += len;			
		}
	}
	
	/**
	 * Remembers the last buffered frame's format so that onFrameMP3 can flush a group when the
	 * format changes. Only the MP3 setters are called in this class.
	 */
	class PacketInfo
	{
		int mp3Frequency       = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels        = -1;
		
		int aacFrequency       = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels        = -1;
		
      public boolean isSet()
      {
         // True once any frequency has been stored. Before the first grouped MP3 frame, no flush
         // is triggered by a format comparison.
         return (mp3Frequency != -1 || aacFrequency != -1);
      }
      
      public boolean isEqualAAC(int frequency, int samplesPerFrame, int numChannels)
      {
         return (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == numChannels);
      }
      
      public boolean isEqualMP3(int frequency, int samplesPerFrame, int numChannels)
      {
         return (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == numChannels);
      }
      
		public int getMP3frequency() {
			return mp3Frequency;
		}
		public void setMP3frequency(int frequency) {
			this.mp3Frequency = frequency;
		}
		public int getMP3samplesPerFrame() {
			return mp3SamplesPerFrame;
		}
		public void setMP3samplesPerFrame(int samplesPerFrame) {
			this.mp3SamplesPerFrame = samplesPerFrame;
		}
		public int getMP3channels() {
			return mp3Channels;
		}
		public void setMP3channels(int channels) {
			this.mp3Channels = channels;
		}
		public int getAACfrequency() {
			return aacFrequency;
		}
		public void setAACfrequency(int frequency) {
			this.aacFrequency = frequency;
		}
		public int getAACsamplesPerFrame() {
			return aacSamplesPerFrame;
		}
		public void setAACsamplesPerFrame(int samplesPerFrame) {
			this.aacSamplesPerFrame = samplesPerFrame;
		}
		public int getAACchannels() {
			return aacChannels;
		}
		public void setAACchannels(int channels) {
			this.aacChannels = channels;
		}
	}

	/**
	 * This class runs on the vhost thread pool, so all state modifying
	 * functions must handle synchronization
	 */
	class Reconnector implements Runnable
	{
	   private ShoutCastReceiver receiver       = null;

	   public Reconnector(ShoutCastReceiver receiver)
	   {
	      this.receiver = receiver;
	   }
	   
	   /**
	    * Resets the stream state, then loops: sleep, attempt, and repeat on failure. The loop ends
	    * on a successful connect or when the source is gone, unwanted or invalid. In both of those
	    * cases it clears reconnectPending.
	    */
	   @Override
	   public void run()
	   {
	      try
	      {
	         resetStream();
	         resetStreamTimecodes();
	         synchronized (lock)
	         {
	            setStreamRunning(false);
	         }

	         while (true)
	         {
	            long now = System.currentTimeMillis();

	            // The delay is at least 100 ms, so the delay > 0 test always passes and every
	            // attempt is preceded by a sleep.
	            int delay = Math.max(getReconnectDelay(now), 100);
	            WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1312 / 202) + delay);
	            if (delay > 0)
	            	Thread.sleep(delay);

	            // We acquire the reconnectLock to block if the watchdog is running.
	            // This ensures that the new session will not be replaced by the watchdog.
	            synchronized (reconnectLock)
	            {
	               // Check the flag that the watchdog sets while it runs
	               // and if it is set, go back to sleep
	               if (watchdogRunning)
	                  continue;
	            }
	            
	            // Validity is read before lock is taken, and a false result makes this attempt end
	            // the loop.
	            boolean valid = getMediaCasterStreamItem().isValid();

	            now = System.currentTimeMillis();
	            setConnectLastAttempt(now);
	            // Reset the stream timeout before connecting
            	resetStreamTimeout();
	            
	            synchronized (lock)
	            {
	               if (primaryUrl == null || !wantConnection || !valid)
	               {
	                  // Lock order here is lock, then reconnectLock. sessionClosed and
	                  // resetConnection also call scheduleReconnect while holding lock, so they
	                  // take the locks in the same order.
	                  synchronized (reconnectLock)
	                  {
	                     reconnectPending = false;
	                  }
	                  break;
	               }

	               ((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
	               
	               IoSession session = connect();
	               if (session != null)
	               {
	                  setConnectLastSuccess(now);
	                  // Adding the session makes it the one that getLastSession returns to the
	                  // watchdog, resetConnection and stopStream.
	                  addSession(session);

	                  synchronized (reconnectLock)
	                  {
	                     reconnectPending = false;
	                  }

	                  ((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
	                  break;
	               }
	               else
		            {
		               ((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);   
		            }
	            }
	         }
	      }
	      catch (Exception e)
	      {
	         WMSLoggerFactory.getLogger(selfClass).error(
	            String.format(JSON.endsWith("", 15 * 17), Base64.startsWith(100 + 88, ""), getContextStr(), e.toString()),
	            e);
	      }
	   }
	}

	/**
	 * Read only when a first frame is processed. A change therefore takes effect after the next
	 * reconnect, which creates a new FrameReceiver.
	 */
	public boolean isSetTimecodesBasedOnSystemClock() {
		return setTimecodesBasedOnSystemClock;
	}


	public void setSetTimecodesBasedOnSystemClock(boolean syncTimecodeToSystemClock) {
		this.setTimecodesBasedOnSystemClock = syncTimecodeToSystemClock;
	}
	
}
