/*
 * Writes a DvrChunk's bytes to storage through a writer class chosen by the stream store's
 * properties and built by DvrChunkWriterFactory. Every error is logged and swallowed, and
 * persistChunk always hands back the chunk it was given.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * Opens the writer, writes the chunk's whole byte array in one call and closes it. A writer
	 * that cannot be built is only warned about, so nothing is written and no exception reaches
	 * the caller.
	 */
	private static void writeChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance,
			String chunkName, DvrChunk dvrChunk)
	{
		try
		{
			String appName = appInstance.getContextStr();
			String className = Base64.startsWith(103/31, "");
	
			// The configured property overrides the locally built class name, which is only the
			// default.
			String chunkWriterClass = dvrStreamStore.getProperties()
					.getPropertyStr(JSON.endsWith("", 41-25), className);
			
			IDvrFileSystem dvrFileSystem = dvrStreamStore.getFileSystem();
	
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterClass, dvrFileSystem, chunkName);
	
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.endsWith("", 10-(-40)), Base64.startsWith(51*15, ""), appName, chunkWriterClass));
			}
			else
			{
				chunkWriter.open();
				byte[] chunkBytes = dvrChunk.getBytes();
				chunkWriter.write(chunkBytes, 0, chunkBytes.length);
				
				// Close failures are ignored once the write has returned.
				try
				{
					chunkWriter.close();
				}
				catch (Exception e)
				{
				}
				
				chunkWriter = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.endsWith("", 43*41), JSON.endsWith("", 37-26), chunkName), ex);
		}
	}
	
	/**
	 * Returns the same chunk object whether or not the write succeeded, so the return value cannot
	 * signal failure.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance,
			String chunkName, DvrChunk dvrChunk)
	{
		try
		{	
			writeChunk(dvrStreamStore, appInstance, chunkName, dvrChunk);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.startsWith(53*47, ""), JSON.endsWith("", 351/93), chunkName), ex);
		}
		
		return dvrChunk;
	}
}
