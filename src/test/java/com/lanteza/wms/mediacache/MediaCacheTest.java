/*
 * Exercises the HTTP byte reader behind the media cache in two ways: once on a real loopback
 * socket with no proxy set, and once inside an HTTP cache item whose source info lends out a stub
 * reader from a pool. The second test wires media cache, source, item and source info by hand in
 * that order, so that the debug flag reaches the source info.
 */
package com.lanteza.wms.mediacache;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.GenericPool;
import com.lanteza.wms.mediacache.impl.IMediaCacheHTTPByteReader;
import com.lanteza.wms.mediacache.impl.MediaCacheHTTPByteReader;
import com.lanteza.wms.mediacache.impl.MediaCacheHTTPByteReaderResult;
import com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPImpl;
import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;
import com.lanteza.wms.mediacache.model.MediaCache;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class MediaCacheTest
{
	@Test
	void readerWithoutProxyConnectsToItsDestination() throws Exception
	{
		// Port 0 lets the system choose a free port, and with a backlog of 1 the connection
		// completes in the listen queue even though accept is never called.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
			reader.setDestinationAddress("127.0.0.1", server.getLocalPort());
			reader.connect();
			assertTrue(reader.isOpen());
			reader.close();
		}
	}

	static class HTTPItem extends MediaCacheItemHTTPImpl
	{
		/**
		 * SourceInfo's owner field is assigned directly, which lets the test give the item a
		 * source info holding its own reader pool.
		 */
		void setSourceInfo(SourceInfo sourceInfo)
		{
			this.sourceInfo = sourceInfo;
		}
	}

	@Test
	void debugLoggedReadUnderOneMillisecondReturnsItsBytes()
	{
		// the source answers a 4-byte range at once: elapsed time 0 ms
		MediaCache mediaCache = new MediaCache();
		mediaCache.setDebugLog(true);
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setMediaCache(mediaCache);
		HTTPItem item = new HTTPItem();
		item.setMediaCacheSource(source);
		// SourceInfo is an inner class, so it needs an enclosing item instance.
		MediaCacheItemHTTPImpl.SourceInfo sourceInfo = item.new SourceInfo(item, "origin", "127.0.0.1", 80);
		IMediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader()
		{
			@Override
			public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len)
			{
				MediaCacheHTTPByteReaderResult result = new MediaCacheHTTPByteReaderResult();
				result.status = 206;
				result.buffer = new byte[] {1, 2, 3, 4};
				result.contentLength = len;
				result.elapseTime = 0;
				return result;
			}
		};
		// Each borrow from this size-1 pool yields the same stub, so the item's read goes through
		// read below.
		sourceInfo.readerPool = new GenericPool<IMediaCacheHTTPByteReader>(() -> reader, 1);
		item.setSourceInfo(sourceInfo);
		assertTrue(sourceInfo.isDebugLog());
		// The stub sets contentLength to the requested len (4) and returns four bytes, so the
		// result's len of 4 comes from that answer.
		assertEquals(4, item.read(null, 0, 4).len);
	}
}
