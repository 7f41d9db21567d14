/*
 * Process-wide lazily created singleton that caches one BuyDRMStreamNameMapFile per absolute file
 * path. Callers share an entry per file, and the name delimiter is a static setting shared by all
 * of them.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static synchronized BuyDRMStreamNameMapFiles getInstance()
	{
		if (instance == null)
			instance = new BuyDRMStreamNameMapFiles();
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		// Keying by absolute path makes two File objects for the same path, one relative and one
		// absolute, share an entry; the first call creates it and later calls reuse it.
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
