/*
 * Builds a DVR chunk reader from a class name given at runtime. The class is loaded and
 * instantiated by reflection, checked against IDvrChunkReader, then initialised with the
 * application, stream, file system and chunk name. When the reader also tracks I/O performance and
 * a stream is given, it is wired to the stream's counter and, if present, the client's counter. A
 * load failure is logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory 
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String chunkName)
	{
		Object obj = null;
		IDvrChunkReader reader = null;
		
		try
		{
			obj = Class.forName(className).newInstance();
			// A class that loads but does not implement the interface is logged and dropped, so
			// the cast below sees null instead of throwing ClassCastException.
			if(!(obj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(63*15, "") + className + JSON.endsWith("", 101-90));
				obj=null;
			}
			reader = (IDvrChunkReader) obj;
		if(reader != null)
		{
			reader.init(appInstance, stream, dvrFileSystem, chunkName);
			// Tracking is set only after init; a null stream, as DvrChunkReaderUtils passes, skips
			// it entirely, and the client counter is also skipped when the stream has no client.
			if(reader instanceof ITrackRandomAccessReaderPerformance && stream!=null)
			{
				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if(client!=null)
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 65+14), e);
		} 

		return reader;
	}
}
