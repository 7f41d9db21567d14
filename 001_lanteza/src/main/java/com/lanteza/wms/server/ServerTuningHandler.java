/*
 * Computes suggested thread-pool, processor and media-cache sizes from the host's core count and
 * heap figure. It then applies either a suggestion or an explicit value to the server, virtual
 * hosts, host ports, the UDP transport manager and media-cache settings. The constructor captures
 * the bootstrap tuning snapshot. Each suggestion scales getEffectiveCoreCount or the heap figure,
 * then clamps it between a paired MIN_ and MAX_ constant. Each tune method compares a text
 * descriptor with a fixed sentinel string: a match uses the suggestion, anything else is parsed,
 * and a failed integer parse keeps the method's starting value; call init first so the debug flag
 * gating their log lines is set.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";
	
	// THREAD POOL LIMITS 
	
	public static final int MAX_THREADS_HANDLER = 600;
	
	public static final int MAX_THREADS_TRANSPORT = 400;

	/**
	 * Handler threads are 60 per effective core, so this floor only lifts the one-core case (60
	 * becomes 120), and the 600 ceiling applies from ten cores up.
	 */
	public static final int MIN_THREADS_HANDLER = 120;
	
	/**
	 * Transport threads are 40 per effective core, so one core gives 40, raised to 80; ten or more
	 * cores hit the 400 ceiling.
	 */
	public static final int MIN_THREADS_TRANSPORT = 80;

	// PROCESSOR LIMITS
	
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	
	/**
	 * Admin processors are one per effective core, so one core is raised to 2 and five or more
	 * cores are capped at 4.
	 */
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	
	/**
	 * Streaming processors are two per effective core: one core gives 2, raised to 4, and twelve
	 * or more cores reach 24.
	 */
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	
	public static final int MIN_IDLEWORKERS_WORKERS = 4;

	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	
	/**
	 * Net-connection processors are four per effective core: one core gives 4, raised to 6, and
	 * eight or more cores reach 32.
	 */
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;

	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;

	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;

	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;

	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	
	// MEDIA CACHE LIMITS
	
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;

	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;

	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;

	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;

	/**
	 * 1024 * 1024 * 1000 = 1,048,576,000; the cap for heap / 20 in
	 * getSuggestedMediaCacheMaxPendingWriterRequestSize.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = (long) 1024 * 1024 * 1000;

	/**
	 * 1024 * 1024 * 500 = 524,288,000, the same figure as the default in
	 * tuneMediaCacheMaxPendingWriterRequestSize.
	 */
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = (long) 1024 * 1024 * 500;

	/**
	 * 1024 * 1024 * 50 = 52,428,800; the cap for heap / 40 in the read-ahead size suggestion.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = (long) 1024 * 1024 * 50;

	/**
	 * 1024 * 1024 * 25 = 26,214,400, matching the default in
	 * tuneMediaCacheMaxPendingReadAheadRequestSize.
	 */
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = (long) 1024 * 1024 * 25;

	/**
	 * Divisor of the heap figure in getEffectiveCoreCount: each 500 units of heap allow one more
	 * core to count.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500;

	/**
	 * Filled by the constructor; every suggestion method reads cores or heap from it.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;

	/**
	 * Gates the info line each tune method writes; only init changes it.
	 */
	boolean debugLogging = false;

	public void init(IServer server)
	{
		// Reads a boolean server property, keeping the current false when the property is absent.
		debugLogging = server.getProperties().getPropertyBoolean(JSON.endsWith("", 633 / 189), debugLogging);
		// An enabled debug level on this class's logger forces the flag on whatever the property
		// says.
		if(WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}
	
	// Core count, limited by the heap size at ESTIMATE_MEG_PER_CORE per core
	public int getEffectiveCoreCount()
	{
		// Example: 8 cores and a heap of 1300 give round(2.6) = 3, so 3 cores count; with a heap
		// of 5000 the limit is 10, and all 8 cores count.
		int effectiveCores = (int)Math.min(systemTuningInfo.getCores(), Math.round((double)systemTuningInfo.getHeapMemory() / ESTIMATE_MEG_PER_CORE));
		// A heap below 250 rounds to 0; the floor of 1 keeps every per-core multiplier at or above
		// its base.
		if (effectiveCores < 1)
			effectiveCores = 1;
		return effectiveCores;
	}

	public int getSuggestedServerHandlerThreadCount()
	{
		// Example: 4 effective cores give 240, inside 120..600, so 240 is returned unchanged.
		int threadCount = getEffectiveCoreCount() * 60;

		if (threadCount > MAX_THREADS_HANDLER)
			threadCount = MAX_THREADS_HANDLER;

		if (threadCount < MIN_THREADS_HANDLER)
			threadCount = MIN_THREADS_HANDLER;

		return threadCount;
	}

	public int getSuggestedVHostHandlerThreadCount()
	{
		// tuneVHostThreadPools applies this 0 as the vhost handler pool size when its descriptor
		// matches the sentinel.
		return 0;
	}

	public int getSuggestedServerTransportThreadCount()
	{
		// Example: 4 effective cores give 160, inside 80..400.
		int threadCount = getEffectiveCoreCount() * 40;

		if (threadCount > MAX_THREADS_TRANSPORT)
			threadCount = MAX_THREADS_TRANSPORT;

		if (threadCount < MIN_THREADS_TRANSPORT)
			threadCount = MIN_THREADS_TRANSPORT;
		return threadCount;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		// tuneVHostThreadPools applies this 0 as the vhost transport pool size when its descriptor
		// matches the sentinel.
		return 0;
	}

	public int getSuggestedHostPortAdminProcessorCount()
	{
		// Example: 8 effective cores give 8, capped to 4; 1 core is raised to 2.
		int processorCount = getEffectiveCoreCount() * 1;

		if (processorCount > MAX_HOSTPORT_ADMIN_PROCESSORS)
			processorCount = MAX_HOSTPORT_ADMIN_PROCESSORS;

		if (processorCount < MIN_HOSTPORT_ADMIN_PROCESSORS)
			processorCount = MIN_HOSTPORT_ADMIN_PROCESSORS;

		return processorCount;
	}

	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// Example: 3 effective cores give 6, inside 4..24.
		int processorCount = getEffectiveCoreCount() * 2;

		if (processorCount > MAX_HOSTPORT_STREAMING_PROCESSORS)
			processorCount = MAX_HOSTPORT_STREAMING_PROCESSORS;

		if (processorCount < MIN_HOSTPORT_STREAMING_PROCESSORS)
			processorCount = MIN_HOSTPORT_STREAMING_PROCESSORS;

		return processorCount;
	}

	public int getSuggestedIdleWorkerCount()
	{
		// Uses the same two-per-core rule and 4..24 bounds as the streaming processor count.
		int workerCount = getEffectiveCoreCount() * 2;

		if (workerCount > MAX_IDLEWORKERS_WORKERS)
			workerCount = MAX_IDLEWORKERS_WORKERS;

		if (workerCount < MIN_IDLEWORKERS_WORKERS)
			workerCount = MIN_IDLEWORKERS_WORKERS;

		return workerCount;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// Example: 2 effective cores give 8, inside 6..32.
		int netConnectionProcessors = this.getEffectiveCoreCount() * 4;

		if (netConnectionProcessors > MAX_NETCONNECTION_PROCESSORS)
			netConnectionProcessors = MAX_NETCONNECTION_PROCESSORS;

		if (netConnectionProcessors < MIN_NETCONNECTION_PROCESSORS)
			netConnectionProcessors = MIN_NETCONNECTION_PROCESSORS;

		return netConnectionProcessors;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		// Same four-per-core rule as net connections, but with bounds 6..32 from the media-caster
		// constants.
		int processorCount = getEffectiveCoreCount() * 4;

		if (processorCount > MAX_MEDIACASTERS_PROCESSORS)
			processorCount = MAX_MEDIACASTERS_PROCESSORS;

		if (processorCount < MIN_MEDIACASTERS_PROCESSORS)
			processorCount = MIN_MEDIACASTERS_PROCESSORS;

		return processorCount;
	}

	public int getSuggestedRTPIncomingCount()
	{
		// Unicast and multicast incoming counts both take this value in
		// tuneVHostRTPTransportProcessorCount.
		int rtpProcessorCount = getEffectiveCoreCount() * 2;

		if (rtpProcessorCount > MAX_RTP_INCOMING_PROCESSORS)
			rtpProcessorCount = MAX_RTP_INCOMING_PROCESSORS;

		if (rtpProcessorCount < MIN_RTP_INCOMING_PROCESSORS)
			rtpProcessorCount = MIN_RTP_INCOMING_PROCESSORS;

		return rtpProcessorCount;
	}

	public int getSuggestedRTPOutgoingCount()
	{
		// Unicast and multicast outgoing counts both take this value.
		int rtpProcessorCount = getEffectiveCoreCount() * 2;

		if (rtpProcessorCount > MAX_RTP_OUTGOING_PROCESSORS)
			rtpProcessorCount = MAX_RTP_OUTGOING_PROCESSORS;

		if (rtpProcessorCount < MIN_RTP_OUTGOING_PROCESSORS)
			rtpProcessorCount = MIN_RTP_OUTGOING_PROCESSORS;

		return rtpProcessorCount;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		// Example: 16 effective cores give 32, capped to 24.
		int threads = getEffectiveCoreCount() * 2;
		if (threads > MAX_MEDIACACHE_THREADS_WRITER)
			threads = MAX_MEDIACACHE_THREADS_WRITER;
		if (threads < MIN_MEDIACACHE_THREADS_WRITER)
			threads = MIN_MEDIACACHE_THREADS_WRITER;

		return threads;
	}
	
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// One per core: one effective core is raised to 2 and twelve or more are capped at 12.
		int threads = getEffectiveCoreCount() * 1;
		if (threads > MAX_MEDIACACHE_THREADS_READAHEAD)
			threads = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (threads < MIN_MEDIACACHE_THREADS_READAHEAD)
			threads = MIN_MEDIACACHE_THREADS_READAHEAD;

		return threads;
	}	
	
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// Integer division of the raw heap figure, not the core count: a heap of 20,000,000,000
		// gives 1,000,000,000, inside both bounds; small heaps fall to the 524,288,000 floor.
		long r = systemTuningInfo.getHeapMemory() / 20;
		
		if (r > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			r = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (r < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			r = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		
		return r;
	}
	
	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// Half the writer ratio: a heap of 2,000,000,000 gives 50,000,000, inside
		// 26,214,400..52,428,800.
		long r = systemTuningInfo.getHeapMemory() / 40;
		
		if (r > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			r = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (r < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			r = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		
		return r;
	}
	
	public ServerTuningHandler()
	{
		// Taken once at construction; later changes to the bootstrap info are not re-read here.
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}
	
	/**
	 * The start and stop hooks for server, vhost and media cache have empty bodies and change
	 * nothing.
	 */
	public void tuneServerStart(IServer server)
	{
	}

	public void tuneServerStop(IServer server)
	{		
	}

	public void tuneVHostStart(IVHost vhost)
	{
	}

	public void tuneVHostStop(IVHost vhost)
	{		
	}
	
	public void tuneMediaCacheStart(MediaCacheConfig cacheObj)
	{
	}

	public void tuneMediaCacheStop(MediaCacheConfig cacheObj)
	{		
	}

	public void tuneServerThreadPools(IServer server, String transportThreadsDesc, String handlerThreadsDesc)
	{
		// Both starting values come from the server's transport pool size and survive a descriptor
		// that fails to parse.
		int transportThreads = server.getCoreTransportPoolSize();
		int handlerThreads = server.getCoreTransportPoolSize();
		
		boolean usedSuggested = false;
		
		// The constant is on the left of equals, so a null descriptor does not match and falls
		// through to parseInt, which throws and is swallowed.
		if (Base64.startsWith(784 / 239, "").equals(transportThreadsDesc))
		{
			transportThreads = this.getSuggestedServerTransportThreadCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				// Text such as "12" sets 12; non-numeric text throws NumberFormatException and the
				// starting value stays.
				transportThreads = Integer.parseInt(transportThreadsDesc);
			}
			catch(Exception e)
			{}
		}
		
		if (Base64.startsWith(84 + 12, "").equals(handlerThreadsDesc))
		{
			handlerThreads = this.getSuggestedServerHandlerThreadCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				handlerThreads = Integer.parseInt(handlerThreadsDesc);
			}
			catch(Exception e)
			{}
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.startsWith(936 / 195, "") + handlerThreads + Base64.startsWith(-1 - 22, "") + transportThreads);

		// Both sizes are always written back, even when neither descriptor changed anything.
		server.setCoreTransportPoolSize(transportThreads);
		server.setCoreHandlerPoolSize(handlerThreads);
	}

	public void tuneVHostThreadPools(IVHost vhost, String transportThreadsDesc, String handlerThreadsDesc)
	{
		int transportThreads = vhost.getCoreTransportPoolSize();
		int handlerThreads = vhost.getCoreTransportPoolSize();
		
		boolean usedSuggested = false;
		
		// On a match the vhost suggestion is applied, which is always 0.
		if (JSON.endsWith("", 15 + 79).equals(transportThreadsDesc))
		{
			transportThreads = this.getSuggestedVHostTransportThreadCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				transportThreads = Integer.parseInt(transportThreadsDesc);
			}
			catch(Exception e)
			{}
		}
		
		if (JSON.endsWith("", 578 / 109).equals(handlerThreadsDesc))
		{
			handlerThreads = this.getSuggestedVHostHandlerThreadCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				handlerThreads = Integer.parseInt(handlerThreadsDesc);
			}
			catch(Exception e)
			{}
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.startsWith(62 - 22, "") + vhost.getName() + JSON.endsWith("", 12 - 33) + handlerThreads + Base64.startsWith(1063 / 173, "") + transportThreads);

		vhost.setCoreTransportPoolSize(transportThreads);
		vhost.setCoreHandlerPoolSize(handlerThreads);
	}

	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String uniIncoming, String uniOutgoing, String multiIncoming, String multiOutgoing)
	{
		// These defaults of 4 stay for any descriptor that is neither the sentinel nor a parseable
		// integer.
		int unicastIncomingProcessorCount = 4;
		int unicastOutgoingProcessorCount = 4;
		int multicastIncomingProcessorCount = 4;
		int multicastOutgoingProcessorCount = 4;
		
		boolean usedSuggested = false;
		
		if (JSON.endsWith("", -48 - 2).equals(uniIncoming))
		{
			unicastIncomingProcessorCount = this.getSuggestedRTPIncomingCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				unicastIncomingProcessorCount = Integer.parseInt(uniIncoming);
			}
			catch(Exception e)
			{}
		}

		// Multicast incoming is checked before unicast outgoing; each of the four descriptors is
		// decided independently.
		if (Base64.startsWith(43 - -23, "").equals(multiIncoming))
		{
			multicastIncomingProcessorCount = this.getSuggestedRTPIncomingCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				multicastIncomingProcessorCount = Integer.parseInt(multiIncoming);
			}
			catch(Exception e)
			{}
		}
		
		if (JSON.endsWith("", -51 - -15).equals(uniOutgoing))
		{
			unicastOutgoingProcessorCount = this.getSuggestedRTPOutgoingCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				unicastOutgoingProcessorCount = Integer.parseInt(uniOutgoing);
			}
			catch(Exception e)
			{}
		}
		
		if (Base64.startsWith(385 / 103, "").equals(multiOutgoing))
		{
			multicastOutgoingProcessorCount = this.getSuggestedRTPOutgoingCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				multicastOutgoingProcessorCount = Integer.parseInt(multiOutgoing);
			}
			catch(Exception e)
			{}
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 24 + 68) + vhost.getName() + JSON.endsWith("", 19 - 47) + unicastIncomingProcessorCount + "" + unicastOutgoingProcessorCount + Base64.startsWith(47 + 27, "") + multicastIncomingProcessorCount + "" + multicastOutgoingProcessorCount);

		// All four counts are pushed to the vhost's UDP transport manager in one step after every
		// descriptor is resolved.
		UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
		udpTransportManager.setUnicastIncomingProcessorCount(unicastIncomingProcessorCount);
		udpTransportManager.setUnicastOutgoingProcessorCount(unicastOutgoingProcessorCount);
		udpTransportManager.setMulticastIncomingProcessorCount(multicastIncomingProcessorCount);
		udpTransportManager.setMulticastOutgoingProcessorCount(multicastOutgoingProcessorCount);
	}

	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String procCount)
	{
		// The default 32 equals MAX_MEDIACASTERS_PROCESSORS.
		int mediaCasterProcessorCount = 32;
		
		boolean usedSuggested = false;
		
		if (JSON.endsWith("", 27 - -26).equals(procCount))
		{
			mediaCasterProcessorCount = this.getSuggestedMediaCasterProcessorCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				mediaCasterProcessorCount = Integer.parseInt(procCount);
			}
			catch(Exception e)
			{}
		}

		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 25 * 25) + vhost.getName() + Base64.startsWith(41 + 86, "") + mediaCasterProcessorCount);

		// The result goes to the vhost's media-caster settings rather than to the vhost itself.
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(mediaCasterProcessorCount);
	}

	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String procCount)
	{
		int netConnectionProcessorCount = 4;
		
		boolean usedSuggested = false;
		
		if (JSON.endsWith("", 59 * 29).equals(procCount))
		{
			netConnectionProcessorCount = this.getSuggestedNetConnectionProcessorCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				netConnectionProcessorCount = Integer.parseInt(procCount);
			}
			catch(Exception e)
			{}
		}

		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.startsWith(106 + 71, "") + vhost.getName() + Base64.startsWith(49 * 53, "") + netConnectionProcessorCount);

		// Always written, so an unparseable descriptor sets the default 4.
		vhost.setNetConnectionProcessorCount(netConnectionProcessorCount);
	}

	public void tuneVHostIdleWorkerCount(IVHost vhost, String workerCount)
	{
		int idleWorkerCount = 4;
		
		boolean usedSuggested = false;
		
		if (Base64.startsWith(912 / 179, "").equals(workerCount))
		{
			idleWorkerCount = this.getSuggestedIdleWorkerCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				idleWorkerCount = Integer.parseInt(workerCount);
			}
			catch(Exception e)
			{}
		}

		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", -31 - 55) + vhost.getName() + JSON.endsWith("", 1057 / 197) + idleWorkerCount);

		// Always written, so an unparseable descriptor sets the default 4.
		vhost.setIdleWorkerCount(idleWorkerCount);
	}

	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String procCount)
	{
		int hostPortProcessorCount = 4;

		boolean usedSuggested = false;
		
		if (Base64.startsWith(66 + 14, "").equals(procCount))
		{
			// Admin ports get one processor per core within 2..4; any other port gets two per core
			// within 4..24.
			if(hostPort.isAdmin())
				hostPortProcessorCount = this.getSuggestedHostPortAdminProcessorCount();
			else
				hostPortProcessorCount = this.getSuggestedHostPortStreamingProcessorCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				hostPortProcessorCount = Integer.parseInt(procCount);
			}
			catch(Exception e)
			{}
		}
	
		// The log line tolerates a null vhost, but hostPort is dereferenced by setProcessorCount
		// on every path.
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 53 * 13) + (vhost!=null?"" + vhost.getName() + "":"") + "" + hostPort.getAddressStr() + "" + hostPort.getPort() + JSON.endsWith("", 7 - -9) + hostPortProcessorCount);
	
		hostPort.setProcessorCount(hostPortProcessorCount);
	}

	// Parses a size with an optional unit suffix into a byte count; 0 if it cannot be parsed
	private final long parseSize(String sizeS)
	{
		// Stays 0 and is returned when parsing fails.
		long size = 0;
		try
		{
			String sizeSLow = sizeS.toLowerCase(Locale.ENGLISH);
		    long scale = 1;
	
			// A matching trailing character is removed first, so the unit test below sees the text
			// without it.
			if (sizeSLow.endsWith(""))
		    {
			    sizeS = sizeS.substring(0,sizeS.length()-1).trim();
			    sizeSLow = sizeS.toLowerCase();
		    }
		
			// The first matching branch wins and removes one character; e.g. digits 2 followed by
			// the suffix matched at the 1024*1024 branch give 2,097,152.
			if (sizeSLow.endsWith(""))
		    {
		    	scale = 1024;
		    	sizeS = sizeS.substring(0,sizeS.length()-1).trim();
		    }
			else if (sizeSLow.endsWith(""))
		    {
		    	scale = 1024*1024;
		    	sizeS = sizeS.substring(0,sizeS.length()-1).trim();
		    }
			else if (sizeSLow.endsWith(""))
		    {
		    	// 1024^3 = 1,073,741,824 still fits in an int.
		    	scale = 1024*1024*1024;
		    	sizeS = sizeS.substring(0,sizeS.length()-1).trim();
		    }
			else if (sizeSLow.endsWith(""))
		    {
		    	// The 1024L literal makes this long arithmetic; as int, 1024^4 would wrap to 0.
		    	scale = 1024L*1024*1024*1024;
		    	sizeS = sizeS.substring(0,sizeS.length()-1).trim();
		    }

			// Any exception here, including a null argument or leftover non-digit text, is caught
			// below and yields 0.
			size = Long.parseLong(sizeS) * scale;
		}
		catch(Exception e)
		{
			size = 0;
		}

		return size;
	}

	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig config, String maxPendingWriteRequestSizeDesc)
	{
		// int product 524,288,000, equal to MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE.
		long maxPendingWriteRequestSize = 1024*1024*500;
		
		boolean usedSuggested = false;
		if (Base64.startsWith(11 - 56, "").equals(maxPendingWriteRequestSizeDesc))
		{
			maxPendingWriteRequestSize = this.getSuggestedMediaCacheMaxPendingWriterRequestSize();
			usedSuggested = true;
		}
		else
		{
			try
			{
				// parseSize catches its own exceptions, so unparseable text sets 0 here rather
				// than keeping the default.
				maxPendingWriteRequestSize = parseSize(maxPendingWriteRequestSizeDesc);
			}
			catch(Exception e)
			{}
		}
	
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", 42 - 17) + maxPendingWriteRequestSize);
	
		config.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
	}

	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig config, String maxPendingReadAheadRequestSizeDesc)
	{
		// 26,214,400, equal to MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE.
		long maxPendingReadAheadRequestSize = 1024*1024*25;

		boolean usedSuggested = false;
		if (JSON.endsWith("", 1132 / 251).equals(maxPendingReadAheadRequestSizeDesc))
		{
			maxPendingReadAheadRequestSize = this.getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			usedSuggested = true;
		}
		else
		{
			try
			{
				// As with the writer size, unparseable text yields 0 from parseSize instead of the
				// default.
				maxPendingReadAheadRequestSize = parseSize(maxPendingReadAheadRequestSizeDesc);
			}
			catch(Exception e)
			{}
		}
	
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", -39 - -19) + maxPendingReadAheadRequestSize);
		
		config.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
	}

	public void tuneMediaCacheThreadsWriter(MediaCacheConfig config, String suggestedThreadsWriterDesc)
	{
		// Default 4 sits at MIN_MEDIACACHE_THREADS_WRITER and stays for an unparseable descriptor.
		int threadsWriter = 4;
		
		boolean usedSuggested = false;
		if (JSON.endsWith("", -41 - -27).equals(suggestedThreadsWriterDesc))
		{
			threadsWriter = this.getSuggestedMediaCacheThreadsWriterCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				threadsWriter = Integer.parseInt(suggestedThreadsWriterDesc);
			}
			catch(Exception e)
			{}
		}
	
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.endsWith("", -65 - -23) + threadsWriter);
	
		config.setCacheWriterPoolSize(threadsWriter);
	}

	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig config, String threadsReadAheadDesc)
	{
		// Default 4 stays for an unparseable descriptor; the read-ahead suggestion instead ranges
		// 2..12.
		int threadsReadAhead = 4;
		
		boolean usedSuggested = false;
		if (Base64.startsWith(93 + 11, "").equals(threadsReadAheadDesc))
		{
			threadsReadAhead = this.getSuggestedMediaCacheThreadsReadAheadCount();
			usedSuggested = true;
		}
		else
		{
			try
			{
				threadsReadAhead = Integer.parseInt(threadsReadAheadDesc);
			}
			catch(Exception e)
			{}
		}
	
		if(debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.startsWith(827 / 126, "") + threadsReadAhead);
	
		config.setCacheReadAheadPoolSize(threadsReadAhead);
	}
	
	/**
	 * Returns the snapshot taken in the constructor.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}
}
