package com.lanteza.wms.mediacache.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCachePerformanceCounter;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaCacheFileSourceTest
{
	@TempDir
	Path dir;

	@Test
	void secondReadOfAFileComesFromTheCacheStore() throws Exception
	{
		byte[] media = new byte[100000];
		new Random(8).nextBytes(media);
		Files.createDirectories(dir.resolve("content"));
		Files.write(dir.resolve("content").resolve("sample.mp4"), media);

		// the cache set up as MediaCacheServerListener2 does, from settings made here (its configuration file's
		// name and element names are hidden names)
		MediaCacheConfigStoreItem storeConfig = new MediaCacheConfigStoreItem();
		storeConfig.setPath(dir.resolve("store").toString() + File.separator);
		storeConfig.setMaxSize(16L * 1024 * 1024);
		storeConfig.setFileCount(Integer.MAX_VALUE);
		MediaCacheConfigSourceItem sourceConfig = new MediaCacheConfigSourceItem();
		sourceConfig.setName("files");
		sourceConfig.setPrefix("files/");
		sourceConfig.setBasePath(dir.resolve("content").toString() + File.separator);
		sourceConfig.setBaseClass(MediaCacheItemFileImpl.class.getName());
		sourceConfig.setDefaultBlockSize(32 * 1024);
		sourceConfig.setReadAhead(false);

		MediaCache mediaCache = new MediaCache();
		mediaCache.init();
		MediaCacheStore store = new MediaCacheStore();
		storeConfig.configureMediaCacheStore(store);
		new File(store.getPath()).mkdirs();
		// the zero padding of a store item's hex index is a hidden name: start at a slot whose index has all 8 digits
		for (int i = 0; i < 0x10000000; i++)
			store.incrementLasts();
		store.initFolders();
		store.init();
		mediaCache.addStore(store);
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		sourceConfig.configureMediaCacheSource(source);
		mediaCache.addSource("files", source);

		try
		{
			MediaCachePerformanceCounter counter = mediaCache.getPerformanceCount();

			assertArrayEquals(media, readAll(mediaCache, "files/sample.mp4"));
			assertEquals(media.length, counter.getReadSource());
			assertEquals(0, counter.getHitStore());

			IMediaCacheItem item = mediaCache.getCacheItem("files/sample.mp4");
			for (int i = 0; i < 250 && item.getPendingWriteCount() > 0; i++)
				Thread.sleep(20);
			assertEquals(0, item.getPendingWriteCount());

			assertArrayEquals(media, readAll(mediaCache, "files/sample.mp4"));
			assertEquals(media.length, counter.getReadSource());
			assertEquals(media.length, counter.getHitStore());
		}
		finally
		{
			mediaCache.shutdown();
		}
	}

	private static byte[] readAll(MediaCache mediaCache, String mediaName) throws Exception
	{
		MediaCacheRandomAccessReader reader = new MediaCacheRandomAccessReader();
		reader.mediaCache = mediaCache;
		reader.init(null, null, "", mediaName, "mp4");
		reader.open();
		byte[] data = new byte[(int)reader.length()];
		int len = 0;
		while (len < data.length)
		{
			int read = reader.read(data, len, Math.min(10000, data.length - len));
			if (read <= 0)
				break;
			len += read;
		}
		reader.close();
		return data;
	}
}
