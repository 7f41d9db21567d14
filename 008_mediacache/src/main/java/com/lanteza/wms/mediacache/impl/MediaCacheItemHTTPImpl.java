/*
 * Turns a media name into an HTTP URL and serves the item's bytes from that remote host. init
 * rewrites the name according to source properties, parses the URL into host, port and path, and
 * gets or creates a SourceInfo shared by every item of the source that resolves to the same host.
 * A HEAD request through a pooled reader then fills status, length and lastModified. Each read
 * borrows a reader from the shared pool, fetches a byte range and returns the reader afterwards.
 * init must run first: while sourceInfo is null, reads return 0.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * An item answers exists and length from the HEAD result stored at init time; it does not ask the
 * server again on later calls.
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = "";
	
	/**
	 * One instance is kept per host key in MediaCacheSourceBasic and shared by every item
	 * resolving to that key. As an inner class it reads httpReaderFactoryClass and maxPoolSize
	 * from the item that created it, so later items' values for these have no effect on it.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Null until init runs; the pool getters and acquireReader/releaseReader dereference it,
		 * so they need init to have completed first.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		
		protected String name;
		protected boolean debugLog;
		
		/**
		 * -1 means no report yet, so the first doDebugLog call always reports.
		 */
		protected long debugPoolLastReport = -1;
		/**
		 * Guards only debugPoolLastReport, so concurrent readers agree on whose call emits the
		 * report.
		 */
		protected Object lock = new Object();
		
		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		
		protected IMediaCacheItem mediaCacheItem = null;
		protected WMSProperties properties = new WMSProperties();
		
		/**
		 * The proxy starts equal to the destination, so connections go straight to the host unless
		 * setProxyAddress changes them. debugLog starts from the cache-wide flag, and a source
		 * property may then override it, using the cache value as the fallback.
		 */
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name,String host,int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			this.proxyHost = host;
			this.proxyPort = port;
			this.debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			this.debugLog=mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.startsWith(57 * 27, ""), debugLog);
		}
		
		/**
		 * Emits at most one pool report per 5000 ms across threads. With calls at t=0, 3000 and
		 * 5001, only the first and third report, because 5001-0 > 5000. The decision is made under
		 * the lock and the logging runs outside it, so threads do not wait on the logger.
		 */
		public void doDebugLog()
		{
			long t = System.currentTimeMillis();
			boolean doReport = false;
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || t-debugPoolLastReport > 5000)
				{
					debugPoolLastReport = t;
					doReport = true;
				}
			}
			if (doReport)
				WMSLoggerFactory.getLogger(null).info(Base64.startsWith(57 * 39, "")+mediaCacheItem.getMediaCacheSource().getName()+JSON.endsWith("", 666 / 125)+this.getHost()+""+this.getPort()+Base64.startsWith(37 * 33, "")+getReaderPoolMaxSize()+Base64.startsWith(10 + 34, "")+getReaderPoolActiveCount());
		}

		
		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		
		/**
		 * The factory takes its settings by value here, so later setter calls on this SourceInfo
		 * do not reach the pool that already exists; configure everything before calling this.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory mc_http_factory = null;
			
			// Any failure in loading, instantiating or casting the named class is logged, and the
			// factory stays null so the default is used.
			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class<?> factoryClass = Class.forName(httpReaderFactoryClass);
					if (factoryClass != null)
					{						
						mc_http_factory = (IMediaCacheItemHTTPReaderFactory)factoryClass.newInstance();
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 54 - -59)+host+""+port+JSON.endsWith("", 40 + 3)+httpReaderFactoryClass);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(32 - -49, "")+host+""+port+Base64.startsWith(19 * 23, "")+httpReaderFactoryClass+JSON.endsWith("", 63 * 57),e);
				}
			}
			
			// The default factory is the fallback both when no class is named and when loading the
			// named class failed.
			if (mc_http_factory == null)
				mc_http_factory = new MediaCacheItemHTTPReaderFactory();
			
			if (mc_http_factory != null)
			{
				mc_http_factory.setMediaCacheItem(mediaCacheItem);
				mc_http_factory.setDestinationAddress(host, port);
				mc_http_factory.setProxyAddress(proxyHost, proxyPort);
				mc_http_factory.setRequestFullURL(requestFullURL);
				mc_http_factory.setReadTimeout(httpReadTimeout);
				mc_http_factory.setConnectionTimeout(httpConnectionTimeout);
				mc_http_factory.setReadRetries(httpReadRetries);
				mc_http_factory.setSendBufferSize(httpSendBufferSize);
				mc_http_factory.setReceiveBufferSize(httpReceiveBufferSize);
				mc_http_factory.addProperties(properties);
				mc_http_factory.init();
				// The pool capacity is the creating item's maxPoolSize: 25 unless a source
				// property or setMaxPoolSize changed it.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(mc_http_factory, maxPoolSize);
			}
		}
		
		/**
		 * Has an effect on readers only if called before init, because init passes these
		 * properties to the factory.
		 */
		public void addSourceProperties(WMSProperties props)
		{
			properties.putAll(props);
		}

		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}
		
		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}

		/**
		 * Returns null instead of throwing when the pool fails, so every caller must check for
		 * null before using the reader.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
            try
            {
                reader = readerPool.acquire();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(Base64.startsWith(98 + 52, "")+host+""+port+JSON.endsWith("", 309 / 101),e);
            }
            
			return reader;
		}

		/**
		 * Release errors are logged and swallowed, so cleanup paths never throw from here.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
            try
            {
                readerPool.release(reader);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 9 * 13)+host+""+port+Base64.startsWith(-7 - -61, ""),e);
            }
		}
		
		
		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}
		
		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}

	protected String mediaName = null;
	protected SourceInfo sourceInfo = null;

	/**
	 * Filled by decodeURL; port keeps 80 when the URL names no explicit port.
	 */
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	/**
	 * Per-host reader pool capacity, read when a new SourceInfo builds its pool.
	 */
	protected int maxPoolSize = 25;
	
	/**
	 * Key for the shared SourceInfo; set to host after a successful parse.
	 */
	protected String hostId = null;

	/**
	 * Last status from the HEAD request. It starts at 200, and exists() reads it.
	 */
	protected long status = 200;
	
	/* upstream options */
	protected boolean requestFullURL = false;
	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;

	/**
	 * Reader factory class loaded by reflection in SourceInfo.init; null selects the default
	 * factory.
	 */
	protected String httpReaderFactoryClass = null;
	
	public MediaCacheItemHTTPImpl()
	{
	}

	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		this.mediaName = mediaName;

		IMediaCacheSource mediaCacheSource = this.getMediaCacheSource();
		
		WMSProperties sourceProperties = mediaCacheSource.getProperties();
		if (sourceProperties != null)
		{
			// Each lookup falls back to the current field value, so an absent property keeps the
			// default.
			proxyHost = sourceProperties.getPropertyStr(JSON.endsWith("", -14 - -11), proxyHost);
			proxyPort = sourceProperties.getPropertyInt(Base64.startsWith(-23 - -45, ""), proxyPort);
			requestFullURL = sourceProperties.getPropertyBoolean(JSON.endsWith("", 606 / 173), requestFullURL);
			maxPoolSize = sourceProperties.getPropertyInt(JSON.endsWith("", 82 - 6), maxPoolSize);
			httpReadTimeout = sourceProperties.getPropertyInt(Base64.startsWith(49 * 5, ""), httpReadTimeout);
			httpConnectionTimeout = sourceProperties.getPropertyInt(Base64.startsWith(53 - 52, ""), httpReadTimeout);
			httpReadRetries = sourceProperties.getPropertyInt(Base64.startsWith(1234 / 226, ""), httpReadRetries);
			httpSendBufferSize = sourceProperties.getPropertyInt(JSON.endsWith("", 1396 / 209), httpSendBufferSize);
			httpReceiveBufferSize = sourceProperties.getPropertyInt(JSON.endsWith("", 51 - 49), httpReceiveBufferSize);
			httpReaderFactoryClass = sourceProperties.getPropertyStr(Base64.startsWith(45 * 19, ""), httpReaderFactoryClass);
		}


		// Null when the source is not the basic kind; the strip prefix is then empty and
		// substring(0) keeps the whole name.
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic) mediaCacheSource;


		boolean result = false;

		// srcPrefix is prepended to the resolved name, while srcPrefix2 is only stripped, by its
		// length, from the front of mediaName.
		String srcPrefix = mediaCacheSource.getSourcePath();
		String srcPrefix2 = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		
		String itemName = mediaName;
		
		WMSProperties props = getMediaCacheSource().getProperties();

		// the part of mediaName after the prefix is URL-encoded
		boolean isEncodeURL = props.getPropertyBoolean(JSON.endsWith("", 56 - 15), false);

		// the part of mediaName after the prefix is Base64-encoded
		boolean isEncodeURLBase64 = props.getPropertyBoolean(JSON.endsWith("", 35 * 17), false);
		boolean encodedURLBase64 = false;
		if (isEncodeURL)
		{
			// mediaName must be at least as long as srcPrefix2, otherwise substring throws, and
			// nothing in init catches that. With a prefix of length 4, "abcdclip.mp4" leaves
			// "clip.mp4".
			itemName = mediaName.substring(srcPrefix2.length());
			try
			{
				// If decoding fails, the undecoded text is kept and only a debug line is logged.
				itemName = URLDecoder.decode(itemName, JSON.endsWith("", 17 + 89));
			}
			catch (Exception eb)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(37 - 19, "") + itemName);
			}
			
			// The source path is prepended only when the decoded text lacks the marker, so a value
			// that is already complete is used as it stands.
			if (itemName.indexOf(Base64.startsWith(32 - -18, "")) < 0) itemName = srcPrefix + itemName; 
		}
		else if (isEncodeURLBase64)
		{
			itemName = mediaName.substring(srcPrefix2.length());
			
			if (itemName.indexOf("") >= 0 || itemName.indexOf("") >= 0)
				encodedURLBase64 = true;
			
			try
			{
				// The flag passed to Base64.decode is 16 when encodedURLBase64 was set and 0
				// otherwise; on failure the encoded text is kept.
				byte[] ba = Base64.decode(itemName, encodedURLBase64 ? 16 : 0);
				itemName = new String(ba, JSON.endsWith("", -4 + 16));
			}
			catch (Exception eb)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 53 * 43) + itemName);
			}
			
			if (itemName.indexOf(Base64.startsWith(3 * 37, "")) < 0) itemName = srcPrefix + itemName; 
		}
		else
		{
			// With a source path S and a prefix of length 4, mediaName "abcdclip.mp4" becomes S +
			// "clip.mp4". When S is null or empty, itemName stays the full mediaName.
			if (srcPrefix != null && srcPrefix.length() > 0)
				itemName = srcPrefix + mediaName.substring(srcPrefix2.length());
		}
		

		boolean isFixAmazonS3URL = props.getPropertyBoolean(JSON.endsWith("", 38 - -33), false);
		boolean isAmazonS3URLBucketInPath = props.getPropertyBoolean(Base64.startsWith(57 - -58, ""), true);
				
		
		// The bucket rewrite runs after prefix handling, so it sees the complete URL.
		if (isFixAmazonS3URL)
		{
			itemName = fixAmazonS3URL(itemName, isAmazonS3URLBucketInPath);
		}

		// Only a URL that parses leads to a SourceInfo and a HEAD request; otherwise result stays
		// false.
		if (this.decodeURL(itemName))
		{
			if (this.host != null)
				this.hostId = this.host;
			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(Base64.startsWith(634 / 125, "") + this.hostId + JSON.endsWith("", 453 / 65) + itemName);

			// The key is the host alone, so items on the same host but a different port share the
			// first item's SourceInfo and its port.
			this.sourceInfo = this.getSourceInfo(mediaCacheSourceBasic, this.hostId);

			if (this.sourceInfo != null && this.getItemInfo())
				result = true;
		}

		// The parent init runs even when parsing or HEAD failed, so base state is always set up.
		// The method returns true only when both steps succeed.
		boolean parentResult = super.init(mediaName, mediaCacheStoreItem);

		return result ? parentResult : false;
	}

	/**
	 * Finds the host, which lies three characters past a marker and runs to the next separator. It
	 * then takes a bucket name either from the host or from the first path segment, and rebuilds
	 * the URL with the bucket on the other side. When no bucket is found, or either search fails,
	 * the name is returned unchanged.
	 */
	protected String fixAmazonS3URL(String itemName, boolean isAppName)
	{
		String newItemName = itemName;

		int istart = itemName.indexOf(JSON.endsWith("", 41 * 55));
		if (istart >= 0)
		{
			int islash = itemName.indexOf("", istart + 3);
			if (islash >= 0)
			{
				String urlStart = itemName.substring(0, istart + 3);
				String urlHost = itemName.substring(istart + 3, islash);
				String urlHostLC = urlHost.toLowerCase();
				String urlPath = itemName.substring(islash + 1);

				String s3appname = "";

				boolean foundS3Bucket = false;

				// path or host based bucket
				int i = urlHostLC.indexOf(JSON.endsWith("", 51 * 9));
				// Host form: the text before the marker is the bucket, and the host keeps what
				// follows one character after it.
				if (i >= 0)
				{
					foundS3Bucket = true;
					s3appname = urlHost.substring(0, i);
					urlHost = urlHost.substring(i + 1);
				}
				else if (urlHostLC.indexOf(JSON.endsWith("", 276 / 46)) >= 0)
				{
					// Path form requires i > 0, so a path whose first segment is empty is left
					// alone.
					i = urlPath.indexOf("");
					if (i > 0)
					{
						foundS3Bucket = true;
						s3appname = urlPath.substring(0, i);
						urlPath = urlPath.substring(i + 1);
					}
				}

				if (foundS3Bucket)
				{
					// isAppName true puts the bucket in front of the host; false moves it to the
					// start of the path.
					if (isAppName)
						newItemName = urlStart + s3appname + "" + urlHost + "" + urlPath;
					else
						newItemName = urlStart + urlHost + "" + s3appname + "" + urlPath;

				}
			}
		}

		return newItemName;
	}

	/**
	 * Fills status, length and lastModified, and returns true when those values are known, even
	 * for a non-2xx status, which only makes exists() false. When no reader can be had or HEAD
	 * returns null, the result is false and status keeps its previous value.
	 */
	protected boolean getItemInfo()
	{
		boolean result = false;

		IMediaCacheHTTPByteReader reader = null;

		try
		{
			// When length and lastModified are already set, no HEAD is sent and the status is
			// taken as 200.
			if (this.length >= 0 && this.lastModified > 0)
			{
				this.status = 200;
				result = true;
			}
			else
			{
				reader = sourceInfo.acquireReader();

				if (reader != null)
				{
					MediaCacheHTTPByteReaderResult httpResult = reader.head(path);

					if (httpResult != null)
					{
						this.status = httpResult.status;

						this.length = httpResult.contentLength;
						this.lastModified = httpResult.lastModified;

						// A status outside 200..299 is logged, but result still becomes true, so
						// init succeeds and exists() reports false.
						if (this.status < 200 || this.status >= 300)
							WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(-29 - -23, "")+host+path+JSON.endsWith("", 116 + 109) + status);

						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 70 - 56) + this.length);

						result = true;
						
						if (sourceInfo.isDebugLog())
						{
							WMSLoggerFactory.getLogger(null).info(Base64.startsWith(13 - 1, "")+sourceInfo.getHost()+""+sourceInfo.getPort()+path+
									Base64.startsWith(889 / 158, "")+httpResult.status+
									JSON.endsWith("", 110 + 79)+httpResult.tries+
									JSON.endsWith("", 23 * 51)+httpResult.contentLength+
									Base64.startsWith(53 * 47, "")+httpResult.lastModified+
									JSON.endsWith("", 29 * 57)+httpResult.elapseTime
									);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(107 + 106, "") + e.toString());
		}

		// Release happens after the try block, so the reader goes back to the pool even when head
		// throws.
		if (reader != null)
		{
			sourceInfo.releaseReader(reader);
			reader = null;
		}

		return result;
	}

	/**
	 * Uses java.net.URL. On a malformed name it logs, returns false and leaves host, port and path
	 * as they were.
	 */
	protected boolean decodeURL(String itemName)
	{
		boolean result = false;

		try
		{
			URL url = new URL(itemName);

			this.host = url.getHost();

			// URL.getPort returns -1 when no port is written, so the 80 default stays.
			if (url.getPort() > 0)
				this.port = url.getPort();

			if (url.getPath() != null)
				this.path = url.getPath();

			// The query text is appended to the path, so the server sees the same request
			// parameters.
			if (url.getQuery() != null)
				this.path += "" + url.getQuery();

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1327 / 223)+itemName+JSON.endsWith("", 19 * 11),e);
		}

		return result;
	}

	/**
	 * Lookup and creation happen under the source's lock, so concurrent items for one host build
	 * only one SourceInfo and one pool. Setters, then properties, then init, then publishing is
	 * the required order: init copies the settings into the factory, and publishing last keeps a
	 * half-built instance out of the map.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String node)
	{
		SourceInfo sourceInfo = null;

		synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
		{
			sourceInfo = (SourceInfo) mediaCacheSourceBasic.getPerSourceInfo(node);
			if (sourceInfo == null)
			{
				sourceInfo = new SourceInfo(this, node,this.host,this.port);
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				
				sourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
				
				sourceInfo.init();
				mediaCacheSourceBasic.addPerSourceInfo(node, sourceInfo);
			}
		}

		return sourceInfo;
	}

	/*
	 * Base IMediaCacheItem Methods
	 */

	@Override
	public boolean exists()
	{
		// Only 2xx counts as existing; the 200 default means an item whose HEAD was skipped
		// exists.
		return this.status >= 200 && this.status < 300;
	}

	@Override
	public long length()
	{
		// Returns 0 instead of the stored length when the item does not exist.
		return exists() ? this.length : 0;
	}


	@Override
	public MediaCacheReadResult read(MediaCacheReadContext ctx, long startPosition, long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		
		// Passes a result with no buffer, so the reader's own buffer is handed over without
		// copying, and offset points past its header.
		result.len = read(result, ctx, startPosition, 0, len);
		
		return result;
	}
	

	@Override
	public long read(MediaCacheReadContext ctx, long startPosition, byte[] b, long offset, long len)
	{
		long readLen = 0;
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = b;
		result.offset = offset;
		
		// The caller's buffer is set first, so the bytes are copied into b at offset.
		result.len = read(result, ctx, startPosition, offset, len);
		
		readLen = result.len;
		
		return readLen;
	}
	
	/**
	 * Returns the byte count from the reader, or 0 when there is no sourceInfo, no reader or no
	 * HTTP result.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext ctx, long startPosition, long offset, long len)
	{
		long readLen = 0;

		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult httpResult = null;
		
		// A local copy keeps one SourceInfo for the whole call, for both acquire and release.
		SourceInfo sourceInfo = this.sourceInfo;

		try
		{
			if (sourceInfo != null)
			{
				reader = sourceInfo.acquireReader();
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(null).error(
							Base64.startsWith(37 - -47, "")+getMediaCacheSource().getName()+
							JSON.endsWith("", 566 / 144)+startPosition+
							""+len+
							JSON.endsWith("", 33 * 37) + sourceInfo.getHost() + "" + sourceInfo.getPort()+path
					);
				}
				else
				{
					// The cast keeps only the low 32 bits of len, so len must fit in an int.
					httpResult = reader.read(path, startPosition, (int)len);

					if (httpResult != null)
					{
						readLen = httpResult.contentLength;
						
						// The caller's buffer needs room for contentLength bytes from offset; if
						// it does not, arraycopy throws, and the catch below logs it.
						if (result.buffer != null)
						{
							System.arraycopy(httpResult.buffer, (int)httpResult.headerLength, result.buffer, (int)result.offset, (int)httpResult.contentLength);
							result.len = httpResult.contentLength;
						}
						else
						{
							// Takes over the reader's buffer; the content starts at headerLength.
							result.buffer = httpResult.buffer;
							result.offset = httpResult.headerLength;
							result.len = httpResult.contentLength;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 562 / 134)+ getMediaCacheSource().getName()+Base64.startsWith(1027 / 211, "")+startPosition+""+len+JSON.endsWith("", 33 * 43) + sourceInfo.getHost() + "" + sourceInfo.getPort()+path);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57 * 35)+startPosition+""+len+Base64.startsWith(22 + 73, ""),e);
		}


        // The reader is released outside the try block, so it returns to the pool even after an
        // exception.
        if (reader != null)
        {
            try
            {
            	sourceInfo.releaseReader(reader);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1510 / 242, ""),e);
            }
        	reader = null;
        }


		if (httpResult != null && sourceInfo != null && sourceInfo.isDebugLog())
		{
			// When roffset > 0, a read counts as full only if it matches the reader's range and
			// ends within length. roffset 1000, rlen 500, start 1000, len 500 and length 4000 give
			// true, because 1500 <= 4000; start 1200 gives false.
			boolean isfullread = (httpResult.roffset > 0) ? (startPosition == (long) httpResult.roffset && len == (long) httpResult.rlen
					&& ((long) httpResult.roffset + (long) httpResult.rlen <= length)) : true;
			
			// The rate is len*8*1000*100 divided by max(elapseTime,1)*1024, then by 100.0, which
			// gives two decimals; max avoids division by zero. len 1048576 with elapseTime 1000
			// gives 8192.0.
			WMSLoggerFactory.getLogger(null).info(
				Base64.startsWith(42 - 43, "")+getMediaCacheSource().getName()+
				Base64.startsWith(37 * 45, "")+isfullread+
				""+startPosition+
				""+len+
				""+httpResult.roffset+
				""+httpResult.rlen+
				""+length+
				Base64.startsWith(15 * 49, "") + sourceInfo.getHost() + "" + sourceInfo.getPort()+path+
				JSON.endsWith("", 486 / 126)+httpResult.status+
				JSON.endsWith("", -15 - 41)+httpResult.tries+
				Base64.startsWith(102 + 38, "")+((long)len*8*1000*100)/((Math.max(httpResult.elapseTime, 1)*1024))/100.0+
				Base64.startsWith(-39 + 90, "")+httpResult.elapseTime
			);
			// Adds the pool status report, which is throttled inside doDebugLog.
			sourceInfo.doDebugLog();
		}

		return readLen;
	}

	
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	/**
	 * Takes effect only if it runs before SourceInfo.init builds the pool. init also overwrites it
	 * from the source properties.
	 */
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}
	
	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Read only when a new SourceInfo is created; init can overwrite it from the source
	 * properties.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
