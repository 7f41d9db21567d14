package com.lanteza.wms.mediacache;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.mediacache.impl.MediaCacheHTTPByteReader;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class MediaCacheTest
{
	@Test
	void readerWithoutProxyConnectsToItsDestination() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
			reader.setDestinationAddress("127.0.0.1", server.getLocalPort());
			reader.connect();
			assertTrue(reader.isOpen());
			reader.close();
		}
	}
}
