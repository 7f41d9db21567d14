/*
 * Keeps one application instance's registry of media streams and of the objects attached to them.
 * Streams are stored under a 64-bit key that puts a connection ID in the high 32 bits and a
 * per-connection index in the low bits. Published names map to streams, live packetizers and DVR
 * recorders are keyed by a type name plus a stream name, and stream names can be collected into
 * groups. Two read/write locks split the state: streamLock guards the stream table and both
 * license tables, and streamNamesLock guards the name table and all name-group structures;
 * packetizers, recorders and listeners each synchronize on their own collection. Index allocation
 * reserves a key with a null value that getStream later fills, and destroyStream clears the key
 * together with its license holders. Lifecycle events go to the application's module functions and
 * to IMediaStreamNotify listeners, and status messages for players are queued on each client's
 * response list.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each table is read or changed only while its lock or monitor is held, and module and listener
 * callbacks are made after that lock is released.
 */
public class MediaStreamMap
{
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;
	public static final int MAXSTREAMINDEX = 65536;
	
	/**
	 * Stream table keyed by (connection ID << 32) + stream index, or by the bare index for
	 * clientless streams. A key may map to null while getNextStreamIndex has reserved it and no
	 * stream is stored yet, so readers skip nulls. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to stream, guarded by streamNamesLock; a later setStreamName for the same
	 * name replaces the earlier stream.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	
	/**
	 * License holders per stream key, then per product ID; addLicense fills it and destroyStream
	 * removes and releases a key's map. Guarded by streamLock rather than a monitor of its own.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer, then per product ID, released by removeLiveStreamPacketizer;
	 * also guarded by streamLock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Reverse index from a stream name to every group that lists it; null until initNameGroups
	 * runs under the write lock of streamNamesLock, so readers check for null first.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups in insertion order, searched linearly by hash, ID or group name.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Advanced by addNameGroup and getNextNameGroupId, both under the write lock of
	 * streamNamesLock, so two callers never get the same value; it starts at 1.
	 */
	protected long nameGroupId = 1L;		// unique ID for name groups
	
	/**
	 * Milliseconds a removed group is kept: 0 removes it at once, a positive value defers removal
	 * to doWatchdog, and a negative value makes a delayed removal neither drop nor record the
	 * group.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	
	// delay removal list entry
	class NameGroupHolder		
	{
		/**
		 * Time of the removal request in milliseconds since the epoch; -1 until
		 * removeNameGroupEntry sets it.
		 */
		long timestamp = -1L;
		MediaStreamMapGroup group = null;
	}
	
	/**
	 * Pending delayed removals keyed by group name, so a second request for the same name replaces
	 * the entry and restarts its timer; addNameGroup cancels a pending entry for its name. Guarded
	 * by streamNamesLock.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	/**
	 * Guards streams, streamLicenses and packetizerLicenses; getStreamListLock hands out this same
	 * lock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup, nameGroupDelayRemoveMap and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	/**
	 * May be null: the notification and name helpers check it, while the packetizer, recorder and
	 * license paths need it to be set.
	 */
	protected IApplicationInstance appInstance = null;

	/**
	 * Guarded by its own monitor; the notify methods copy it before calling any listener.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Running counter for clientless indexes; getNextStreamIndex() uses only its low 16 bits.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
	/**
	 * Packetizers keyed by makePacketizerKey(streamName, packetizerName); the map is also the
	 * monitor, and getLiveStreamPacketizerLock returns it.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders keyed by makeDvrRecorderKey(streamName, recorderType), guarded by
	 * synchronizing on the map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	
	/**
	 * Returns list of Stream names published by the application instance
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> streamNames = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Copies the keys under the read lock so the caller can iterate without holding it; if
			// the copy throws, the method returns null instead of a list.
			streamNames = new ArrayList<String>(this.streamNames.keySet()); // defensive copy
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 22 - 24) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return streamNames;
	}
	
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		
		try	{
			ret.addAll(streams.values());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 546 / 121) + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		// Drops the null placeholders that getNextStreamIndex leaves for reserved keys; walking
		// from the end keeps the remaining positions valid while removing by index.
		for(int i=ret.size()-1; i>=0; i--)
		{
			if (ret.get(i) == null)
				ret.remove(i);
		}
		
		return ret;
	}
	
	/**
	 * Lookup only: with create false the result comes from the client's stream cache.
	 */
	public IMediaStream getStream(IClient conn, int streamIndex)
	{
		return getStream(conn, streamIndex, false);
	}
	
	
	/**
	 * Create the stream on the server without a clientId.
	 * @param streamType Stream type for the stream that will be created
	 * @param createIndex stream index to create
	 * @return The newly created stream, or an already existing stream if the streamId is already assigned 
	 */
	public IMediaStream getStreamClientless(int createIndex, String streamType)
	{
		IMediaStream stream = null;

		// The bare index is the key, so clientless streams share the key space of
		// getNextStreamIndex() and removeStream(int).
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(createIndex));
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 382 / 74) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null)
		{
			// The stream is built outside the lock, and the put replaces whatever the key held,
			// including a null reservation.
			stream = MediaStreamFactory.createStream(streamType, this, createIndex);
			streamLock.writeLock().lock();
			try	
			{
				streams.put(new Long(createIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(-9 - 57, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		
		// notify all listeners of the newly created stream
		if (appInstance != null)
		{
			// Reached whether the stream was found or just created, so an existing stream is
			// announced again; module functions hear first, then the IMediaStreamNotify listeners.
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}			
		return stream;
	}
	
	/**
	 * Finds or creates a client-bound stream. With create false the result is the client's cached
	 * stream for the key; with create true a missing or reserved key gets a new stream that is
	 * tied to the client, cached and announced.
	 */
	public IMediaStream getStream(IClient conn, int createIndex, boolean create)
	{
		IMediaStream stream = null;
	
		// Key = client ID shifted into the high 32 bits plus the index; client 5, index 3 gives 5
		// * 4294967296 + 3 = 21474836483. Without a connection the bare index is the key.
		long createIndexExt = createIndex;
		if (conn != null)
			createIndexExt = (((long) (conn.getClientId())) << 32) + createIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(createIndexExt));	// only one pub stream per connection
			if (!create)
			{
				// Casts to Client, so conn must be a Client; if conn is null the call throws, the
				// catch logs it, and the table value found just before is what remains.
				Map<Long, IMediaStream> streamCache = ((Client)conn).getStreamCache();
				// Each access in this class to a client's stream cache synchronizes on the cache
				// itself.
				synchronized(streamCache) {	
					stream = streamCache.get(new Long(createIndexExt));	// get play stream from the cache
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -55 - -63) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			// A default type text, replaced by the connection's own stream type when it has one.
			String streamType = JSON.endsWith("", 61 * 5);
			String connStreamType = (conn == null) ? null : conn.getStreamType();
			if(connStreamType != null)
				streamType = connStreamType;
			// The factory gets the plain index, while the table and the client cache use the
			// packed key.
			stream = MediaStreamFactory.createStream(streamType, this, createIndex);
			
			streamLock.writeLock().lock();
			try	
			{
				// Replaces a null reservation from getNextStreamIndex(IClient), which completes
				// the allocate-then-create sequence.
				streams.put(new Long(createIndexExt), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 1379 / 244) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (conn != null) // add stream to the client object so we can associate it with the correct connection
			{
				// set the client buffer time on the stream
				stream.setBufferTime(conn.getBufferTime());
				
				// The buffer time, packetizer list and transcoder list all come from the
				// connection and are set before the stream is registered and announced.
				stream.setLiveStreamPacketizerList(conn.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(conn.getLiveStreamTranscoderList());
				
				((Client)conn).registerStream(stream);
				stream.setClient(conn);
				
				Map<Long, IMediaStream> streamCache = ((Client)conn).getStreamCache();
				synchronized(streamCache) {	
					// Caching is what lets later calls with create false find this stream;
					// removeStream(IClient, int) takes the entry out again.
					streamCache.put(new Long(createIndexExt), stream);
				}
			}

			if (appInstance != null)
			{
				// Listeners hear only about streams created in this call, not about ones found in
				// the table.
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}			
		}
		
		return stream;
	}
	
	
	public IMediaStream getStream(INetConnection conn, int createIndex)
	{
		return getStream(conn, createIndex, false);
	}
	
	/**
	 * Same key packing as the IClient overload but with the net connection ID and no stream cache,
	 * so lookups read the table. Creating a stream here tells the module functions but not the
	 * IMediaStreamNotify listeners.
	 */
	public IMediaStream getStream(INetConnection conn, int createIndex, boolean create)
	{
		IMediaStream stream = null;
	
		long createIndexExt = createIndex;
		if (conn != null)
			createIndexExt = (((long) (conn.getNetConnectionId())) << 32) + createIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(createIndexExt));	// only one pub stream per connection
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -61 - 14) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			if (conn != null)
			{
				// A default type text, overridden by the connection's stream type when set.
				String streamType = Base64.startsWith(41 * 31, "");
				String connStreamType = conn.getStreamType();
				if(connStreamType != null)
					streamType = connStreamType;
				stream = MediaStreamFactory.createStream(streamType, this, createIndex);
			}
			else
			{
				Class<?> streamClass;
				try
				{
					// Without a connection the stream class is loaded by name and built with its
					// no-argument constructor; any exception from loading is ignored here.
					streamClass = Class.forName(JSON.endsWith("", 548 / 160));
					if (streamClass != null)
						stream = (IMediaStream) streamClass.newInstance();
				}
				catch (Exception e) 
				{
				}
				
				// Records the plain index as the stream's source index.
				stream.setSrc(createIndex);
			}
			
			streamLock.writeLock().lock();
			try	
			{
				streams.put(new Long(createIndexExt), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 40 - 57) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (conn != null) // add stream to the client object so we can associate it with the correct connection
			{
				// Ties the stream to the net connection; destroyStream later calls
				// unregisterStream on the stream's net connection.
				conn.registerStream(stream);
			}
			
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}
		
		return stream;
	}
	
	/**
	 * Returns the stream currently published under the name, or null when none is.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 270 / 60) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}
	
	/**
	 * Maps the name to the stream without any check, replacing an earlier stream with that name.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try	
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(27 - -45, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Drops the name whatever stream it maps to; the two-argument overload removes it only for a
	 * matching stream.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(518 / 121, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds a stream's table key from its source index and its client's ID; a stream with no
	 * client gets the bare index. Two streams count as the same stream here when these keys are
	 * equal.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long createIndexExt = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			createIndexExt = (((long) (client.getClientId())) << 32) + createIndexExt;
		return createIndexExt;
	}
	
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream innerStream = streamNames.get(streamName);
			
			if (innerStream != null) // only remove the name if it maps to the same stream
			{
				// If another stream has since been set under this name, its key differs and the
				// entry is kept.
				if (streamToIndex(stream) == streamToIndex(innerStream))
					streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 115 + 12) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Finds the lowest free index, starting at 1, for this net connection and reserves its key
	 * with a null value. getStream(conn, index, true) later replaces the null, since a null counts
	 * as no stream.
	 */
	public int getNextStreamIndex(INetConnection conn)
	{
		int idx = 0;
		while (true)
		{
			// Connection 2 and idx 1 give key 8589934593; if that is taken, idx 2 gives
			// 8589934594, and so on.
			long id = (((long) (conn.getNetConnectionId())) << 32) + (++idx);
			Long id2 = new Long(id);
			streamLock.readLock().lock();
			try
			{
				// A quick check under the read lock skips taken keys without blocking other
				// readers.
				if (streams.containsKey(id2))
					id2 = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(47 - 3, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (id2 == null)
				continue;

            // lock the queue before adding to make sure the slot is available before returning 
			streamLock.writeLock().lock();
			try
			{
				// Checked again under the write lock because another thread may have reserved the
				// key after the read lock was released; only the thread whose put runs returns
				// this index.
				if (streams.containsKey(id2))
					id2 = null;
				else
					streams.put(id2, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 908 / 142) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		    
           	// A null id2 means the key was taken, so the loop moves on to the next index.
           	if (id2 != null)
           		return idx;
		}
	}
	
	/**
	 * Same allocation as the INetConnection overload but keyed by the client ID, matching the keys
	 * that getStream(IClient, …) uses.
	 */
	public int getNextStreamIndex(IClient conn)
	{
		int idx = 0;
		while (true)
		{
			long id = (((long) (conn.getClientId())) << 32) + (++idx);
			Long id2 = new Long(id);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id2))
					id2 = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 465 / 122) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (id2 == null)
				continue;
			
            // lock the queue before adding to make sure the slot is available before returning 
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(id2))
					id2 = null;
				else
					streams.put(id2, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(1135 / 164, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		    
           	if (id2 != null)
           		return idx;
		}
	}
	
	/**
	 * Takes clientless indexes from the shared counter instead of scanning from 1, so indexes
	 * rotate through 1 to 65535 and a freed one is not handed out again until the counter comes
	 * round.
	 */
	public int getNextStreamIndex()
	{
		int idx = 0;
		// When every index from 1 to 65535 is taken, the loop keeps going until one is freed.
		while (true)
		{
			// Masking keeps the low 16 bits: counter 65537 gives 1, and 65536 gives 0, which is
			// skipped.
			idx = (int) (nextStreamId.incrementAndGet() & 0xFFFF);
			if (idx == 0) // never hand out a stream id of 0
				continue;
			
			Long id2 = new Long(idx);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id2))
					id2 = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(1328 / 210, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (id2 == null)
				continue;

            // lock the queue before adding to make sure the slot is available before returning 
			streamLock.writeLock().lock();
			try
			{
				// Second check under the write lock closes the gap between the read-lock check and
				// the reservation.
				if (streams.containsKey(id2))
					id2 = null;
				else
					streams.put(id2, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(517 / 132, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		    
           	if (id2 != null)
           		return idx;
		}
	}
	
	/**
	 * Counts table entries, including null reservations that have no stream yet, so it can exceed
	 * getStreams().size().
	 */
	public int getCount()
	{
		int ret = 0;
		streamLock.readLock().lock();
		try	{
			ret = streams.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 38 - 30) + e.toString());
		}
		finally	{
			streamLock.readLock().unlock();
		}	

		return ret;
	}


	/**
	 * Removes a net-connection stream by its packed key; the reason text appears only in the
	 * warning when no stream is found.
	 */
	public void removeStream(INetConnection conn, int streamIndex)
	{
		long id = (((long) (conn.getNetConnectionId())) << 32) + streamIndex;
		destroyStream(id, JSON.endsWith("", -1 + 60));
	}
	
	/**
	 * Drops the client cache entry first, so lookups with create false stop returning the stream,
	 * then destroys it by its packed key.
	 */
	public void removeStream(IClient conn, int streamIndex)
	{
		long id = (((long) (conn.getClientId())) << 32) + streamIndex;
		
		Map<Long, IMediaStream> streamCache = ((Client)conn).getStreamCache();
		synchronized(streamCache) {	
			streamCache.remove(new Long(id));
		}
		destroyStream(id, JSON.endsWith("", 57 - -45));
	}
	
	/**
	 * Clientless streams use the bare index as their key.
	 */
	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex, JSON.endsWith("", 1040 / 157));
	}
	
	/**
	 * Tears down one key: announce, shut the stream down, remove it from the table with its
	 * licenses, release those licenses, detach it from client and net connection, and log. A key
	 * with no stream, such as an unused reservation, is logged as a warning and still removed.
	 */
	private final void destroyStream(long id, String reason)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(594 / 128, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream != null)
		{
			if (appInstance != null)
			{
				// Module functions and listeners hear of the destroy before shutdown, while the
				// stream is still in the table.
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			
			stream.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.startsWith(48 + 79, "") + reason + JSON.endsWith("", 34 - 26) + id);	
		}

		Map<Integer, LicenseHolder> licenseMap = null;
		
		Long streamId = new Long(id);
		streamLock.writeLock().lock();
		try
		{
			// Key and license map leave together under one write lock; addLicense checks the table
			// under the same lock, so afterwards it finds no stream and adds nothing.
			streams.remove(streamId);
			licenseMap = streamLicenses.remove(streamId);
		}
		catch (Exception e)	{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -18 - -33) + e.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}
		// Licenses are released after the lock is dropped, since release calls into the server and
		// application license counters.
		if (licenseMap != null)
			releaseLicenses(licenseMap);

		if (stream != null)
		{
			// The client is cast to Client; its registration and its play and publish lists for
			// this stream are all cleared.
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(stream);
			
			// Logs the destroy together with the stream and its source index.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
				null,
				stream,
				JSON.endsWith("", 85 + 80),
				"",
				200,
				stream.getSrc() + "");
		}
	}
	
	public String getAppName()
	{
		// Falls back to a fixed text when the map has no application instance; getAppInstanceName
		// does the same.
		if(appInstance != null)
			return appInstance.getApplication().getName();
		else
			return JSON.endsWith("", 1008 / 220);
	}
	
	public String getAppInstanceName()
	{
		if(appInstance != null)
			return appInstance.getName();
		else
			return Base64.startsWith(749 / 210, "");
	}
	
	public IVHost getVHost()
	{
		if(appInstance != null)
			return appInstance.getVHost();
		else
			return null;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	// notify the players only if this stream is the one currently registered under its name
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean isLastPlayStream = false;
		
		String streamName = stream.getName();
		IMediaStream innerStream = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			innerStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(14 - 54, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if (innerStream != null)
		{
			// Compared by table key, not by reference; if the name is no longer registered at all,
			// nothing is sent.
			isLastPlayStream = streamToIndex(innerStream) == streamToIndex(stream);
		}

		if (isLastPlayStream)
			notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Copies the table under the read lock, then filters outside it, keeping non-null play streams
	 * whose name equals the given name; callers then build messages without holding streamLock.
	 */
	private final List<IMediaStream> getPlayingStreamsByName(String streamName)
	{
		List<IMediaStream> streamsByName = new ArrayList<IMediaStream>(); // name specific list
		List<IMediaStream> mapStreams = new ArrayList<IMediaStream>();	// thread safe copy
		
		streamLock.readLock().lock();
		try {
			// thread safe copy
			mapStreams.addAll(streams.values());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 1179 / 203) + e.toString());
		}
		finally	{
			streamLock.readLock().unlock();
		}
			
		for (IMediaStream stream : mapStreams)
		{
			if (stream == null || !stream.isPlay())
				continue;

			String playStreamName = stream.getName();
			if (!playStreamName.equals(streamName))	// this stream isn't playing the stream, go to the next.
				continue;

			// the play stream is playing the published stream name
			streamsByName.add(stream);
		}
		
		mapStreams.clear();
		mapStreams = null;
		
		return streamsByName;
	}
	
	/**
	 * Resets each player of the name without a file lookup, then queues a status message for each
	 * one whose client is still connected; players without a client are reset but get no message.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> streams = getPlayingStreamsByName(streamName);
			
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				streamPlay.resetNoLookup();			// reset state, don't lookup filename
			
			IClient client = stream.getClient();
			if (client == null)		// no netconnection
				continue;
			
			// The client ID goes into the message body as a double, the AMF number type.
			double clientId = (double) (client.getClientId());

			if (!client.isConnected())	// this will determine if the client is connected or in the process of shutting down
				continue;
			
			// The response reuses the play stream's AMF data object and is addressed to the
			// player's source index.
			ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.startsWith(100 / 32, ""), 0.0);
			respFunc.setSrc(stream.getSrc());
			
            AMFDataObj dataObj = new AMFDataObj();
            dataObj.put(Base64.startsWith(217 / 38, ""), new AMFDataItem(JSON.endsWith("", 19 * 61)));
            dataObj.put(Base64.startsWith(3 * 57, ""), new AMFDataItem(JSON.endsWith("", 55 * 31)));
            // The third body entry joins the stream name with a fixed text.
            dataObj.put(Base64.startsWith(-25 - 28, ""), new AMFDataItem(streamName + JSON.endsWith("", 121 - 21)));
            dataObj.put(JSON.endsWith("", -60 - 8), new AMFDataItem(clientId));
            // Queued on the client's response list, not written to the connection here.
            respFunc.addBody(dataObj);	
            
            ((Client)client).getRespFunctions().add(respFunc);
		}		
	}
	
	/**
	 * Returns the smallest object encoding among clients playing the stream's name, using -1 as
	 * the not-yet-set marker; with no client it returns 0. Players at 3 and 0 give 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int ret = -1;
		List<IMediaStream> streams = getPlayingStreamsByName(stream.getName());
			
		for (IMediaStream s : streams)
		{
			IClient client = s.getClient();
			if (client == null)		// no netconnection
				continue;
			
			int objectEncoding = client.getObjectEncoding();
			
			if (ret == -1)
				ret = objectEncoding;
			else if (objectEncoding < ret)
				ret = objectEncoding;
		}

		if (ret == -1)
			ret = 0;
		
		return ret;
	}
	
	/**
	 * Queues the message for every connected player of the stream's name, stamped with the
	 * timecode and each player's source index; a type of 0 sets message type 18 and any other
	 * value sets 15.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer message, int type)
	{
		List<IMediaStream> streams = getPlayingStreamsByName(stream.getName());
			
		for (IMediaStream s : streams)
		{
			IClient client = s.getClient();
			if (client == null)
				continue;
			if (!client.isConnected()) //this will determine if connected or is shutting down
				continue;
			
			ResponseFunction respFunc = new ResponseFunction(client, s.getRespAMFDataObj());
			respFunc.createBroadcastMessage(message);
			respFunc.setSrc(s.getSrc());
			respFunc.setTimecode(timecode);
			respFunc.setType(type == 0 ? 18 : 15);
			
            ((Client)client).getRespFunctions().add(respFunc);
		}		
	}

	
	// Notify all streams that a new publisher has joined
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> streams = getPlayingStreamsByName(stream.getName());
	
		for (IMediaStream playStream : streams)
		{
			IMediaStreamPlay streamPlay = playStream.getPlayer();
			// Players are fully reset with reset(true), where the unpublish path uses
			// resetNoLookup.
			if (streamPlay != null)
				streamPlay.reset(true);
			
			// construct and send the status message to the subscriber
			IClient client = playStream.getClient();
			if (client == null)		// no netconnection
				continue;
			
			// send only if still connected
			double clientId = (double) (client.getClientId());
			if (!client.isConnected()) //this will determine if connected or is shutting down
				continue;
			
			// Built like the unpublish message but with its own texts and with the publisher's
			// name in the third entry.
			ResponseFunction respFunc = new ResponseFunction(client, playStream.getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.endsWith("", -60 - -5), 0.0);
			respFunc.setSrc(playStream.getSrc());
			
            AMFDataObj dataObj = new AMFDataObj();
            dataObj.put(Base64.startsWith(476 / 76, ""), new AMFDataItem(JSON.endsWith("", 106 + 6)));
            dataObj.put(Base64.startsWith(11 * 35, ""), new AMFDataItem(Base64.startsWith(1126 / 168, "")));
            dataObj.put(JSON.endsWith("", 35 * 45), new AMFDataItem(stream.getName() + Base64.startsWith(53 * 63, "")));
            dataObj.put(Base64.startsWith(29 * 21, ""), new AMFDataItem(clientId));
            respFunc.addBody(dataObj);	
            
            ((Client)client).getRespFunctions().add(respFunc);
		}
	}
	
	
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
		    mediaStreamListeners.remove(listener);
		}
	}
	
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> curList = null;
		
		synchronized (mediaStreamListeners)
		{
			// thread safe copy
			curList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		Iterator<IMediaStreamNotify> iterator = curList.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onMediaStreamCreate(stream);
		}
	}
	
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> curList = null;
		
		synchronized (mediaStreamListeners)
		{
			// thread safe copy
			curList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		Iterator<IMediaStreamNotify> iterator = curList.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onMediaStreamDestroy(stream);
		}
	}
	
	/**
	 * Puts the packetizer name in front of the stream name; findPacketizerKeys matches keys by how
	 * they end.
	 */
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Returns the keys that end with the stream name, from a copy of the key set taken under the
	 * map's monitor.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> ret = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		
		synchronized (liveStreamPacketizers)
		{
			// thread safe copy
			keys.addAll(liveStreamPacketizers.keySet());	
		}
		
		String packetizerKey = "" + streamName;
		for (String key : keys)
		{
			if (key.endsWith(packetizerKey))
				ret.add(key);
		}
		
		return ret;
	}
	
	/**
	 * Removes every packetizer registered for the stream name, cutting the packetizer name from
	 * the front of each key and passing it to the two-argument overload.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);
		for (String key : keys)
		{
			int packetizerSepIdx = key.indexOf("");
			if (packetizerSepIdx < 0)
				continue;
			
			String packetizerName = key.substring(0, packetizerSepIdx);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Unregisters and tears down one packetizer: notify the application, shut it down, give its ID
	 * back to the server's generator, and release its licenses. Returns the removed packetizer, or
	 * null if none was registered under the key.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer ret = null;
		String mapKey = makePacketizerKey(streamName, packetizerName);
		
		synchronized (liveStreamPacketizers)		// removing from original list
		{
			// Removed under the monitor first, so no other lookup can fetch the packetizer while
			// it shuts down.
			ret = liveStreamPacketizers.remove(mapKey);
		}
		if (ret != null) // a packetizer was registered under the mapKey
		{
			appInstance.notifyLiveStreamPacketizerDestroy(ret);
			ret.shutdown();
			int packetizerId = ret.getLiveStreamPacketizerId();
			// Only positive IDs go back to the generator.
			if (packetizerId > 0 )
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			
			Map<Integer, LicenseHolder> licenseMap = null;

			// remove the license count from the server and application
			streamLock.writeLock().lock();
			try {
				// The packetizer license table shares streamLock with the stream tables.
				licenseMap = packetizerLicenses.remove(ret);
			}
			catch (Exception e)	{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(92 - 6, "") + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}
			if (licenseMap != null)
				releaseLicenses(licenseMap);
			
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(97 + 126, "") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.endsWith("", 21 * 49) + packetizerName);
		}

		return ret;
	}
	
	/**
	 * The map doubles as the lock; callers that synchronize on it block the lookups, inserts and
	 * removals in this class.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Finds the packetizer for a stream and packetizer name, creating one from the vhost's
	 * definition when create is true. Returns null when none exists and create is false, when no
	 * definition has that name, or when its class cannot be loaded.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer packetizer = null;
		boolean createPacketizer = false;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String mapKey = makePacketizerKey(streamName, packetizerName);
		
		synchronized (liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(mapKey);
		}
		if (packetizer == null && create) // no packetizer associated with the mapKey
		{
			try
			{
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(19 * 55, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 21 + 116) + packetizerName + "" + streamName);
					return packetizer;
				}
		
				String packetizerClassName = liveStreamPacketizerItem.getBaseClass();
	
				// The class named in the definition is loaded and built with its no-argument
				// constructor outside the monitor.
				Class<?> packetizerClass = Class.forName(packetizerClassName);
				if (packetizerClass != null)
				{
					packetizer = (ILiveStreamPacketizer) packetizerClass.newInstance();
	
					// assign an unique id to the LiveStreamPacketizer
					int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
					synchronized (liveStreamPacketizers)
					{
						ILiveStreamPacketizer innerPacketizer = liveStreamPacketizers.get(mapKey);
						if (innerPacketizer == null)
						{
							liveStreamPacketizers.put(mapKey, packetizer);
							packetizer.setLiveStreamPacketizerId(packetizerId);
							createPacketizer = true;
						}
						else
						{
							packetizer = innerPacketizer;
							Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 35 * 21) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(511 / 123, "") + packetizerName + "" + streamName + JSON.endsWith("", 7 * 31) + packetizerClassName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 36 + 59) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(526 / 156, "") + packetizerName + "" + streamName + JSON.endsWith("", 31 - -5), e);
			}
		}
		
		// Only the thread that inserted the packetizer runs the create notice, init and init
		// notice, in that order and outside the monitor; a concurrent lookup can therefore get the
		// packetizer before init has finished.
		if (createPacketizer && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);
			packetizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);		// initialize the newly created packetizer
			appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 124 + 1) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 1140 / 238) + packetizerName + "" + streamName);
		}

		return packetizer;
	}
	
	/**
	 * Creates the group list and reverse index on first use; each caller holds the write lock of
	 * streamNamesLock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Linear search comparing toHashString values, so a different object with the same contents
	 * matches. Returns null when nothing matches or no group was ever set up.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup curGroup = null;
		if (nameGroups != null)
		{
			String groupHash = group.toHashString();
			for (MediaStreamMapGroup localGroup : nameGroups)
			{
				String localGroupHash = localGroup.toHashString();
				if (groupHash.equals(localGroupHash))
				{
					curGroup = localGroup;
					break;
				}
			}
		}
		return curGroup;
	}
	
	/**
	 * Linear search by group ID; removeNameGroup(int) calls it under the write lock.
	 */
	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		MediaStreamMapGroup curGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup localGroup : nameGroups)
			{
				if (groupId == localGroup.getId())
				{
					curGroup = localGroup;
					break;
				}
			}
		}
		return curGroup;
	}
	
	/**
	 * Get the next stream name group ID that can be used to identify name groups
	 * <p>
	 * 
	 * @return the next unique name group ID
	 */
	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		long id = -1L;
		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -54 - 55) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return id;
	}
	
	/**
	 * Add a stream name group to the stream map, replacing a group with the same hash.
	 * <p>
	 * 
	 * @param nameGroup the name group to add
	 * @return the added name group
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup oldNameGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
		
			// A group with the same hash is removed at once, ignoring the removal delay, before
			// the new one is added.
			oldNameGroup = findNameGroupByHash(nameGroup);	// find the hash
			if (oldNameGroup != null)
				removeNameGroupEntry(oldNameGroup, false);
			
			// Cancels any pending delayed removal recorded under this group name, so doWatchdog
			// does not act on it later.
			nameGroupDelayRemoveMap.remove(nameGroup.getName());
			
			// The method returns the group passed in, not the one it replaced.
			oldNameGroup = nameGroup;
			
			// A negative ID marks a group that has none yet; it then takes the next counter value.
			if (nameGroup.getId() < 0L)
			{
				nameGroup.setId(nameGroupId);		// give the nameGroup object an ID
				nameGroupId++;
			}
				
			nameGroups.add(nameGroup);
			
			// Each listed name points back to this group in the reverse index, with the name's set
			// created on first use.
			Set<String> nameGroupStreamNames = nameGroup.getNames();
			for (String streamName : nameGroupStreamNames)
			{
				Set<MediaStreamMapGroup> streamGroups = streamNameToGroup.get(streamName);
				if (streamGroups == null)
				{
					streamGroups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, streamGroups);
				}
				
				streamGroups.add(nameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(9 * 25, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return oldNameGroup;
	}
	
	/**
	 * Removes a group from the list and from the reverse index, dropping a name's set once it is
	 * empty. With delay true and a non-zero delay time nothing is removed now: a positive time
	 * records the group for doWatchdog, and a negative one does nothing. With delay 5000 and a
	 * request at t=1000, the group stays until a watchdog run after t=6000.
	 */
	private final void removeNameGroupEntry(MediaStreamMapGroup nameGroup, boolean delay)
	{
		boolean doRemove = true;
		
		// if there is a removal delay
		if (delay && nameGroupRemoveDelayTime != 0)
		{
			doRemove = false;
			
			// set group for later removal
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder entry = new NameGroupHolder();
				entry.timestamp = System.currentTimeMillis();
				entry.group = nameGroup;
				// Keyed by group name; a later request for the same name replaces the entry and
				// its timestamp.
				nameGroupDelayRemoveMap.put(nameGroup.getName(), entry);
			}
		}
		
		if (doRemove)
		{	
			nameGroups.remove(nameGroup);
	
			Set<String> nameGroupStreamNames = nameGroup.getNames();
			for (String streamName : nameGroupStreamNames)
			{
				Set<MediaStreamMapGroup> streamGroups = streamNameToGroup.get(streamName);
				if (streamGroups == null)
					continue;
				
				streamGroups.remove(nameGroup);
				if (streamGroups.size() <= 0)
					streamNameToGroup.remove(streamName);
			}
		}
	}
	
	// Remove name group by the name group ID
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup existingGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
		
			// Returns the group found even when its removal is deferred by the delay time; null
			// when no group has this ID.
			existingGroup = findNameGroupById(groupId);
			if (existingGroup != null)
				removeNameGroupEntry(existingGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -62 - -37) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return existingGroup;
	}
	
	// Remove name group by the name group
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup existingGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
		
			// Matches by hash, so the argument need not be the registered object; the registered
			// group is the one removed and returned.
			existingGroup = findNameGroupByHash(nameGroup);
			if (existingGroup != null)
				removeNameGroupEntry(existingGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 63 * 45) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}	
		
		return existingGroup;
	}
	
	/**
	 * Return's the list of MediaStreamMapGroup's in the MediaStreamMap
	 * @return MediaStreamMapGroup's that are part of the MediaStreamMap
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> ret = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Returns a copy, or null when no group was ever added or removed, since the list is
			// created lazily.
			if (nameGroups != null)
			{
				ret = new HashSet<MediaStreamMapGroup>();
				ret.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -14 - -11) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}	

		return ret;
	}
	
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup ret = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup group : nameGroups)
				{
					// Returning from inside the try still runs finally, so the read lock is
					// released; a null groupName throws once a group exists, is logged, and yields
					// null.
					if (groupName.equals(group.getName()))
						return group;
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(-39 - -53, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}	

		return ret;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> ret = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				// A copy of the groups that list the name, or null when none do.
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					ret = new HashSet<MediaStreamMapGroup>();
					ret.addAll(groups);
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(41 * 47, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}	

		return ret;
	}
	
	/**
	 * Collects into one set, through addNamesToSet, the names of every group that lists
	 * streamName; null when no group lists it.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> ret = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					if (ret == null)
						ret = new HashSet<String>();
						
					for (MediaStreamMapGroup group : groups)
					{
						group.addNamesToSet(ret);
					}
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(-2 - -56, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}	

		return ret;	
	}
	
	/**
	 * Recorder type in front of the stream name, the same layout as packetizer keys.
	 */
	private final String makeDvrRecorderKey(String streamName, String recorderType)
	{
		return recorderType + "" + streamName;
	}

	/**
	 * Finds or creates the DVR recorder for a stream and recorder type, following the packetizer
	 * pattern, and during creation counts a license for product ID 3 when the recorder carries a
	 * license holder.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderType, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean createRecorder = false;
		DvrRecorderItem dvrRecorderItem = null;
		
		// The log context starts from the recorder type and is replaced by the application's
		// context when there is an application instance; the stream name is appended either way.
		String logContext = recorderType + "";
		if(this.appInstance != null)
			logContext = this.appInstance.getContextStr() + "";
		logContext += streamName;

		IApplicationInstance appInstance = getAppInstance();
		
		String mapKey = makeDvrRecorderKey(streamName, recorderType);
		
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(mapKey);
		}
		if (dvrRecorder == null && create) // no recorder associated with the mapKey
		{
			try
			{
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderType);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -2 - -35) + logContext + Base64.startsWith(117 - 70, "") + recorderType);
					return dvrRecorder;
				}
		
				String dvrRecorderClass = dvrRecorderItem.getBaseClass();
				
				Class<?> dvrRecorderClassType = Class.forName(dvrRecorderClass);
				if (dvrRecorderClassType != null)
				{
					dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClassType.newInstance();
	
					// assign an unique id to the recorder
					int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
					synchronized (dvrRecorders)
					{
						ILiveStreamDvrRecorder innerRecorder = dvrRecorders.get(mapKey);
						if (innerRecorder == null)
						{
							dvrRecorders.put(mapKey, dvrRecorder);
							dvrRecorder.setDvrRecorderId(dvrRecorderId);
							createRecorder = true;
						}
						else
						{
							dvrRecorder = innerRecorder;
							Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
						}
					}
					
					// License counting runs on whichever recorder this call ends up holding.
					LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
					if (licenseHolder != null)
					{
						// licensing
						int productID = 3;
						// Two BigInteger values from MediaStreamBase.sinfo are turned into byte
						// arrays whose bytes are then read cyclically with offsets.
						BigInteger biPubKey1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(42 - 7, ""));
						BigInteger biPubKey2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(66 + 42, ""));			
						byte[] pubKey1 = biPubKey1.toByteArray();
						byte[] pubKey2 = biPubKey2.toByteArray();
						// Two copies of ModuleConnect.lc are made: the first goes unchanged to
						// validation, the second is XORed byte by byte with pubKey1 at index (i +
						// 11) modulo its length and goes to accept or reject.
						byte[] obfuscationKey = new byte[ModuleConnect.lc.length];
						byte[] obfuscationKey2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, obfuscationKey, 0, ModuleConnect.lc.length);
						System.arraycopy(ModuleConnect.lc, 0, obfuscationKey2, 0, ModuleConnect.lc.length);
						for (int i = 0; i < obfuscationKey2.length; i++)
						{
							obfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
						}
	
						boolean canAddConnection = false;
						int curKeyIdx = 0;
						
						LicenseCounter packetizerStringCount = Server.getInstance().getLicenseCounter(productID);
						LicenseCounter packetizerAppStringCount = ((ApplicationInstance) appInstance).getLicenseCounter(productID);
				
						// The server-wide counter's monitor is held while the application counter
						// validates and then accepts or rejects, so another thread using the same
						// server counter cannot get between the check and the update.
						synchronized (packetizerStringCount)
						{
							canAddConnection = packetizerAppStringCount.validateNewConnection(licenseHolder, obfuscationKey);
							if (canAddConnection)
								packetizerAppStringCount.acceptConnection(licenseHolder, obfuscationKey2);
							else
								packetizerAppStringCount.rejectConnection(licenseHolder, curKeyIdx, obfuscationKey2);
						}
				
						// A fresh copy gets four XOR passes and is compared with the first copy;
						// any differing byte logs both values and ends the process with
						// System.exit(1).
						if (obfuscationKey != null)
						{
							byte[] deobfuscationKey = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey, 0, ModuleConnect.lc.length);
							
							// make sure obfuscationKey is the same as passed in
							for (int i = 0; i < ModuleConnect.lc.length; i++)
							{
								deobfuscationKey[i] ^= pubKey2[(i + 3) % pubKey2.length];
								deobfuscationKey[i] ^= pubKey1[(i + 8) % pubKey1.length];
								deobfuscationKey[i] ^= pubKey2[(i + 2) % pubKey2.length];
								deobfuscationKey[i] ^= pubKey1[(i + 1) % pubKey1.length];
													
								if (deobfuscationKey[i] != obfuscationKey[i])
								{
									WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.startsWith(34 + 44, "") + obfuscationKey[i] + "" + deobfuscationKey[i]);
									System.exit(1);
								}
							}
						}
								
						// A fresh copy is XORed with pubKey1 at (i + 11) and pubKey2 at (i + 8)
						// and compared with the second copy; a mismatch logs the index, both
						// values, the intermediate bytes and the array lengths, then exits with
						// status 1.
						if (obfuscationKey2 != null)
						{
							byte[] deobfuscationKey2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey2, 0, ModuleConnect.lc.length);
							for (int i = 0; i < ModuleConnect.lc.length; i++)
							{	
								// check that reverse obfuscation works correctly
								byte origByte = deobfuscationKey2[i];
								byte firstPass = deobfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
								byte secondPass = deobfuscationKey2[i] ^= pubKey2[(i + 8) % pubKey2.length];
								
								if (obfuscationKey2[i] != deobfuscationKey2[i])
								{
									WMSLoggerFactory.getLogger(null).error(Base64.startsWith(59 * 29, "") + i + Base64.startsWith(21 - 40, "") + obfuscationKey2[i] + JSON.endsWith("", 55 * 37) + deobfuscationKey2[i] + Base64.startsWith(33 * 63, "") + origByte + "" + firstPass + "" + secondPass + "" + JSON.endsWith("", 20 - -36) + pubKey1.length + "" + pubKey2.length + JSON.endsWith("", 35 + 121) + obfuscationKey2.length + "" + ModuleConnect.lc.length + "" + deobfuscationKey2.length + "");
									System.exit(1);
								}
							}
						}
					
						// A rejected license only logs a warning with the context substituted in;
						// the recorder is still initialized and returned.
						if (!canAddConnection)
						{
							WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.endsWith("", 50 - -49), logContext));
						}
						else
						{
							// On acceptance the server counter's current total is printed to
							// standard output.
							long currentCon = Server.getInstance().getLicenseCounter(productID).getCurrent();
							System.out.println(Base64.startsWith(11 * 47, "") + currentCon);
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(112 + 4, "") + logContext + JSON.endsWith("", 613 / 155) + dvrRecorderClass);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(74 + 47, "") + logContext + JSON.endsWith("", 949 / 242), e);
			}
		}
		
		// Create notice, init and init notice run only for the thread that inserted the recorder.
		if (createRecorder && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, recorderType, appInstance, dvrRecorderItem);		// initialize the newly created recorder
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 39 - 1) + logContext + Base64.startsWith(867 / 224, "") + recorderType);
		}

		return dvrRecorder;
	}
	
	/**
	 * Same suffix search as findPacketizerKeys, over a copy of the recorder keys.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> ret = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		
		synchronized (dvrRecorders)
		{
			// thread safe copy
			keys.addAll(dvrRecorders.keySet());	
		}
		
		String packetizerKey = "" + streamName;
		for (String key : keys)
		{
			if (key.endsWith(packetizerKey))
				ret.add(key);
		}
		
		return ret;
	}

	/**
	 * Removes every recorder of the stream, cutting the recorder type from the front of each key.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = findDvrRecorderKeys(streamName);
		for (String key : keys)
		{
			int packetizerSepIdx = key.indexOf("");
			if (packetizerSepIdx < 0)
				continue;
			
			String recorderType = key.substring(0, packetizerSepIdx);
			removeDvrRecorder(streamName, recorderType);
		}
	}

	/**
	 * Unregisters one recorder, notifies the application, shuts it down, and if it has a license
	 * holder disconnects it from the product 3 counters. Returns null when none was registered.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderType)
	{
		String mapKey = makeDvrRecorderKey(streamName, recorderType);
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(mapKey);
		}
		
		if (dvrRecorder == null)
			return null;

		appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
		dvrRecorder.shutdown();
		String logContext = this.appInstance.getContextStr() + "" + streamName;
		
		LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
		if (licenseHolder != null)
		{
			// Uses the recorder's own application instance for the application counter, not the
			// map's.
			IApplicationInstance appInstance = dvrRecorder.getAppInstance();
			
			// remove the license count from the server and application
			int productID = 3;
			BigInteger biPubKey1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 11 * 33));
			BigInteger biPubKey2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(5 - 43, ""));			
			byte[] pubKey1 = biPubKey1.toByteArray();
			byte[] pubKey2 = biPubKey2.toByteArray();
			// Disconnect gets a copy of ModuleConnect.lc XORed with pubKey1 at (i + 11), the same
			// transform applied to the key passed to acceptConnection on creation.
			byte[] deobfuscationKey2 =  new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey2, 0, ModuleConnect.lc.length);
			for (int i = 0; i < deobfuscationKey2.length; i++)
			{
				deobfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
			}
	
			LicenseCounter packetizerStringCount = Server.getInstance().getLicenseCounter(productID);
			LicenseCounter packetizerAppStringCount = ((ApplicationInstance) appInstance).getLicenseCounter(productID);
	
			synchronized (packetizerStringCount)
			{
				packetizerAppStringCount.disconnect(licenseHolder, deobfuscationKey2);
			}
	
			// Same two-pass self check as in getDvrRecorder, compared against the key just passed
			// to disconnect; a mismatch exits the process.
			byte[] deobfuscationKey22 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey22, 0, ModuleConnect.lc.length);
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{	
				// check that reverse obfuscation works correctly
				byte origByte = deobfuscationKey22[i];
				byte firstPass = deobfuscationKey22[i] ^= pubKey1[(i + 11) % pubKey1.length];
				byte secondPass = deobfuscationKey22[i] ^= pubKey2[(i + 8) % pubKey2.length];
				
				if (deobfuscationKey2[i] != deobfuscationKey22[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(5 * 47, "") + i + Base64.startsWith(47 * 21, "") + deobfuscationKey2[i] + JSON.endsWith("", 220 / 33) + deobfuscationKey22[i] + Base64.startsWith(15 - 10, "") + origByte + "" + firstPass + "" + secondPass + "" + JSON.endsWith("", 733 / 130) + pubKey1.length + "" + pubKey2.length + Base64.startsWith(19 * 29, "") + deobfuscationKey2.length + "" + ModuleConnect.lc.length + "" + deobfuscationKey22.length + "");
					System.exit(1);
				}
			}
		}

		return dvrRecorder;
	}

	/**
	 * Snapshot of all recorders taken under the map's monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> ret = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				// thread safe copy
				ret.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.startsWith(109 + 83, "") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Disconnects each product's holder from the server and application counters in turn; a
	 * failure for one product is logged and the loop moves on to the next. Both callers run it
	 * after releasing streamLock.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap)
	{
		// disconnect all outstanding licenses
		for (int productID : licenseMap.keySet())
		{
			LicenseHolder licenseHolder = licenseMap.get(productID);
			if (licenseHolder == null)
				continue;

			try
			{
				BigInteger biPubKey1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(-57 - -16, ""));
				BigInteger biPubKey2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(63 * 11, ""));			
				byte[] pubKey1 = biPubKey1.toByteArray();
				byte[] pubKey2 = biPubKey2.toByteArray();
				byte[] deobfuscationKey2 =  new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < deobfuscationKey2.length; i++)
				{
					deobfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
				}
		
				LicenseCounter packetizerStringCount = Server.getInstance().getLicenseCounter(productID);
				// Uses the map's application instance, so stream and packetizer licenses are
				// released from this application's counter.
				LicenseCounter packetizerAppStringCount = ((ApplicationInstance) appInstance).getLicenseCounter(productID);
		
				synchronized (packetizerStringCount)
				{
					packetizerAppStringCount.disconnect(licenseHolder, deobfuscationKey2);
				}
		
				byte[] deobfuscationKey22 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey22, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{	
					// check that reverse obfuscation works correctly
					byte origByte = deobfuscationKey22[i];
					byte firstPass = deobfuscationKey22[i] ^= pubKey1[(i + 11) % pubKey1.length];
					byte secondPass = deobfuscationKey22[i] ^= pubKey2[(i + 8) % pubKey2.length];
					
					if (deobfuscationKey2[i] != deobfuscationKey22[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(98 + 78, "") + i + Base64.startsWith(483 / 157, "") + deobfuscationKey2[i] + Base64.startsWith(1109 / 176, "") + deobfuscationKey22[i] + JSON.endsWith("", 317 / 74) + origByte + "" + firstPass + "" + secondPass + "" + Base64.startsWith(28 + 98, "") + pubKey1.length + "" + pubKey2.length + JSON.endsWith("", 1031 / 182) + deobfuscationKey2.length + "" + ModuleConnect.lc.length + "" + deobfuscationKey22.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 106 + 96) + e.toString());
			}
		}
	}
	
	/**
	 * Attaches a license holder for the product to a stream in the table and counts it only the
	 * first time. Later calls return the existing holder; a stream whose key is missing or holds a
	 * null reservation gets null.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int productID)
	{
		boolean dispatchProductLicense = false;
		
		LicenseHolder licenseHolder = null;
		boolean canAddConnection = false;
		int curKeyIdx = 0;

		// The key is rebuilt with streamToIndex and must equal the key the stream was stored
		// under.
		long streamId = streamToIndex(stream);
		
		Long longStreamId = new Long(streamId);
		Integer intProductId = new Integer(productID);
		streamLock.writeLock().lock();
		try	
		{
			// Checked under the write lock, so no holder is added for a key that destroyStream is
			// removing.
			IMediaStream innerStream = streams.get(longStreamId);
			if (innerStream != null)
			{
				Map<Integer, LicenseHolder> licenseMap = streamLicenses.get(longStreamId);
				if (licenseMap == null)
				{
					licenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(longStreamId, licenseMap);
				}
				licenseHolder = licenseMap.get(intProductId);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenseMap.put(intProductId, licenseHolder);
					dispatchProductLicense = true;
				}
				else
				{
					// already running consume license
					dispatchProductLicense = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(313 / 63, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Counting happens outside streamLock and only for a newly made holder; a rejected holder
		// stays in the map and is still returned.
		if (licenseHolder != null && dispatchProductLicense)
		{
			try
			{
				BigInteger biPubKey1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", -48 - -58));
				BigInteger biPubKey2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 7 * 63));			
				byte[] pubKey1 = biPubKey1.toByteArray();
				byte[] pubKey2 = biPubKey2.toByteArray();
				byte[] obfuscationKey = new byte[ModuleConnect.lc.length];
				byte[] obfuscationKey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, obfuscationKey, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, obfuscationKey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < obfuscationKey2.length; i++)
				{
					obfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
				}

				LicenseCounter packetizerStringCount = Server.getInstance().getLicenseCounter(productID);
				LicenseCounter packetizerAppStringCount = ((ApplicationInstance) appInstance).getLicenseCounter(productID);
		
				// As in getDvrRecorder, the server counter's monitor spans the validate and the
				// accept or reject.
				synchronized (packetizerStringCount)
				{
					canAddConnection = packetizerAppStringCount.validateNewConnection(licenseHolder, obfuscationKey);
					if (canAddConnection)
						packetizerAppStringCount.acceptConnection(licenseHolder, obfuscationKey2);
					else
						packetizerAppStringCount.rejectConnection(licenseHolder, curKeyIdx, obfuscationKey2);
				}
		
				if (obfuscationKey != null)
				{
					byte[] deobfuscationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey, 0, ModuleConnect.lc.length);
					
					// make sure obfuscationKey is the same as passed in
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						deobfuscationKey[i] ^= pubKey2[(i + 3) % pubKey2.length];
						deobfuscationKey[i] ^= pubKey1[(i + 8) % pubKey1.length];
						deobfuscationKey[i] ^= pubKey2[(i + 2) % pubKey2.length];
						deobfuscationKey[i] ^= pubKey1[(i + 1) % pubKey1.length];
											
						if (deobfuscationKey[i] != obfuscationKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(40 + 84, "") + obfuscationKey[i] + "" + deobfuscationKey[i]);
							System.exit(1);
						}
					}
				}
						
				if (obfuscationKey2 != null)
				{
					byte[] deobfuscationKey2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey2, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{	
						// check that reverse obfuscation works correctly
						byte origByte = deobfuscationKey2[i];
						byte firstPass = deobfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
						byte secondPass = deobfuscationKey2[i] ^= pubKey2[(i + 8) % pubKey2.length];
						
						if (obfuscationKey2[i] != deobfuscationKey2[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 23 - -49) + i + Base64.startsWith(527 / 144, "") + obfuscationKey2[i] + JSON.endsWith("", 21 * 39) + deobfuscationKey2[i] + Base64.startsWith(320 / 103, "") + origByte + "" + firstPass + "" + secondPass + "" + JSON.endsWith("", 1414 / 254) + pubKey1.length + "" + pubKey2.length + JSON.endsWith("", 901 / 201) + obfuscationKey2.length + "" + ModuleConnect.lc.length + "" + deobfuscationKey2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(31 * 53, "") + e.toString());
			}
		}

		return licenseHolder;
	}
	
	/**
	 * Same as the stream overload but keyed by the packetizer object, with no check that it is
	 * registered; removeLiveStreamPacketizer releases these holders.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int productID)
	{
		boolean dispatchProductLicense = false;
		
		LicenseHolder licenseHolder = null;
		boolean canAddConnection = false;
		int curKeyIdx = 0;

		Integer intProductId = new Integer(productID);
		streamLock.writeLock().lock();
		try	
		{
			Map<Integer, LicenseHolder> licenseMap = packetizerLicenses.get(packetizer);
			if (licenseMap == null)
			{
				licenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licenseMap);
			}
			licenseHolder = licenseMap.get(intProductId);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenseMap.put(intProductId, licenseHolder);
				dispatchProductLicense = true;
			}
			else
			{
				// already running consume license
				dispatchProductLicense = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 38 + 93) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (licenseHolder != null && dispatchProductLicense)
		{
			try
			{
				BigInteger biPubKey1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(1 - 3, ""));
				BigInteger biPubKey2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(126 - 105, ""));			
				byte[] pubKey1 = biPubKey1.toByteArray();
				byte[] pubKey2 = biPubKey2.toByteArray();
				byte[] obfuscationKey = new byte[ModuleConnect.lc.length];
				byte[] obfuscationKey2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, obfuscationKey, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, obfuscationKey2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < obfuscationKey2.length; i++)
				{
					obfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
				}

				LicenseCounter packetizerStringCount = Server.getInstance().getLicenseCounter(productID);
				LicenseCounter packetizerAppStringCount = ((ApplicationInstance) appInstance).getLicenseCounter(productID);
		
				synchronized (packetizerStringCount)
				{
					canAddConnection = packetizerAppStringCount.validateNewConnection(licenseHolder, obfuscationKey);
					if (canAddConnection)
						packetizerAppStringCount.acceptConnection(licenseHolder, obfuscationKey2);
					else
						packetizerAppStringCount.rejectConnection(licenseHolder, curKeyIdx, obfuscationKey2);
				}
		
				if (obfuscationKey != null)
				{
					byte[] deobfuscationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey, 0, ModuleConnect.lc.length);
					
					// make sure obfuscationKey is the same as passed in
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						deobfuscationKey[i] ^= pubKey2[(i + 3) % pubKey2.length];
						deobfuscationKey[i] ^= pubKey1[(i + 8) % pubKey1.length];
						deobfuscationKey[i] ^= pubKey2[(i + 2) % pubKey2.length];
						deobfuscationKey[i] ^= pubKey1[(i + 1) % pubKey1.length];
											
						if (deobfuscationKey[i] != obfuscationKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(31 * 21, "") + obfuscationKey[i] + "" + deobfuscationKey[i]);
							System.exit(1);
						}
					}
				}
						
				if (obfuscationKey2 != null)
				{
					byte[] deobfuscationKey2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, deobfuscationKey2, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{	
						// check that reverse obfuscation works correctly
						byte origByte = deobfuscationKey2[i];
						byte firstPass = deobfuscationKey2[i] ^= pubKey1[(i + 11) % pubKey1.length];
						byte secondPass = deobfuscationKey2[i] ^= pubKey2[(i + 8) % pubKey2.length];
						
						if (obfuscationKey2[i] != deobfuscationKey2[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 519 / 128) + i + Base64.startsWith(14 - 22, "") + obfuscationKey2[i] + Base64.startsWith(120 - 77, "") + deobfuscationKey2[i] + JSON.endsWith("", 352 / 68) + origByte + "" + firstPass + "" + secondPass + "" + Base64.startsWith(-50 - -6, "") + pubKey1.length + "" + pubKey2.length + JSON.endsWith("", 44 - 6) + obfuscationKey2.length + "" + ModuleConnect.lc.length + "" + deobfuscationKey2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(123 - 95, "") + e.toString());
			}
		}

		return licenseHolder;
	}
	
	/**
	 * Drops delayed name groups whose time has run out; with a delay time of 0 or less it does
	 * nothing, so entries recorded earlier stay pending.
	 */
	public void doWatchdog()
	{
		// removal delay - check if entries are to be deleted
		if (nameGroupRemoveDelayTime > 0)
		{
			long currentTime = System.currentTimeMillis();					// current time
			
			streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0)
				{
					for (Iterator<Map.Entry<String, NameGroupHolder>> it = nameGroupDelayRemoveMap.entrySet().iterator(); it.hasNext();)
					{
						Map.Entry<String, NameGroupHolder> entry = it.next();
						NameGroupHolder nameGroupEntry = entry.getValue();		
					
						// With delay 3000 and a request at 10000, a run at 13000 keeps the group
						// (13000 is not greater than 13000) and a run at 13001 removes it.
						if (currentTime > nameGroupEntry.timestamp + nameGroupRemoveDelayTime)
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.startsWith(92 - 10, "") + nameGroupEntry.group.getName());
							removeNameGroupEntry(nameGroupEntry.group, false);
							// Removing through the iterator keeps the loop valid while entries are
							// dropped.
							it.remove();
						}
					}
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -62 - -26) + e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}	

		}
	}
	
	/**
	 * Gets the removal delay for name groups. Removed name groups are kept for this time before they are dropped from the map.
	 * <p>
	 * 
	 * @return the removal delay in milliseconds
	 */
	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}
	
	/**
	 * Sets the removal delay for name groups. Removed name groups are kept for this time before they are dropped from the map.
	 * <p>
	 * 
	 * @param millis the removal delay in milliseconds
	 */
	public void setNameGroupRemoveDelayTime(int millis)
	{
		// Pending entries keep their timestamps, so a new value also changes when doWatchdog drops
		// groups already waiting.
		nameGroupRemoveDelayTime = millis;
	}

}
