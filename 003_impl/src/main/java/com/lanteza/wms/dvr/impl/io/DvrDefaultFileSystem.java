/*
 * Maps DVR stream storage onto the local file system. init sets the stream directory to
 * basePath/streamContainer, and most name-based methods resolve their names inside that directory
 * through resolveStreamFile, while moveFileSystem and doesStreamContainerExist resolve against
 * basePath, so they act on sibling containers. Two-part names are joined with
 * IDvrFileSystem.separator before lookup. init must run first, because streamDir is null until
 * then and nearly every method dereferences it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
    private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;

	/**
	 * Private and false, and no method in the class changes it, so every debug-logging branch is
	 * skipped.
	 */
	private boolean debugEnabled = false;
	
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;
	
	public String getStreamContainer() {
		return streamContainer;
	}
	
	/**
	 * Resolves streamDir once from the base path; for example, basePath "/data" and container
	 * "live" give /data/live, and later calls rely on that value.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		this.streamDir = resolveBaseFile(streamContainer);
	
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 81+28), JSON.endsWith("", 2689/523), streamDir.getAbsolutePath()));

	}
	
	@Override
	public boolean doesFileSystemExist() 
	{
		boolean exists = streamDir.exists();
		
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.startsWith(455, ""), Base64.startsWith(53-33, ""), exists));		
		
		return exists;
	}

	@Override
	public boolean createFileSystem()
	{
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", -30-60), JSON.endsWith("", 2915), streamDir.getAbsolutePath()));

		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 58-48), streamDir.getAbsolutePath()));
                return false;
            }

            if (debugEnabled)
                WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.startsWith(60, ""), streamDir.getAbsolutePath()));
		}

		if (!streamDir.canWrite())
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 65), streamDir.getAbsolutePath()));
            return false;
        }
		
		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean success = FileUtils.deleteDirectory(streamDir);
		
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 15-85+76), Base64.startsWith(1025/209, ""), success));
		
		return success;	
	}

	public boolean moveFileSystem(String newName)
	{
		
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.startsWith(35*21, ""), JSON.endsWith("", -129/-43), streamDir, newName));
		
		// The destination is resolved against basePath, so newName names a sibling container, and
		// streamDir is not reassigned, so later calls here still address the old path.
		File dst = resolveBaseFile(newName);
		
		boolean success = streamDir.renameTo(dst);
		
		if (!success)
            WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(32+101, "") + dst);

		return success;
	}

	@Override
	public boolean delete(String name)
	{
		boolean success = false;

		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.startsWith(1018/156, "") + name + "");

		File file = resolveStreamFile(name);
		// A missing file returns false, the same result as a failed delete.
		if (file.exists())
			success = file.delete();

		if (debugEnabled)
		{
			if (!success)
			{
                WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(26, "") + file.getAbsolutePath() + JSON.endsWith("",-49 - -7));
			}
			else
			{
                WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("",-28-53) + file.getAbsolutePath());
			}
		}

		return success;
	}

	@Override
	public boolean delete(String container, String name)
	{
		String path = joinPaths(container, name);
		return delete(path);
	}
	
    @Override
    public String[] listContainerArtifacts(String name)
    {
    	// File.list returns null when the name is not a directory or cannot be read, and that null
    	// is passed on to the caller.
    	return resolveStreamFile(name).list();
    }
    
    public String[] listContainers() 
    {
    	// listFiles returns null if streamDir is missing, which produces an empty array; only
    	// subdirectory names are collected.
    	File[] files = streamDir.listFiles();
    	
    	List<String> list = new ArrayList<String>();
    	
    	if (files != null)
    	{
    		for (int i=0; i < files.length;i++)
    		{
    			if (files[i].isDirectory())
    			{
    				list.add(files[i].getName());
    			}
    		}
    	}
    	
    	return list.toArray(new String[list.size()]);
    }
    
	@Override
	public boolean createContainer(String name)
	{
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("",1-38) + name + "");

		File file = resolveStreamFile(name);
		// A path that already exists counts as success, even if it is a regular file rather than a
		// directory.
		if (!file.exists())
		{
			if (!file.mkdirs())
			{
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("",96+38), file.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debugEnabled)
                    WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("",793/214), file.getAbsolutePath()));
			}
		}
		return true;
	}

	public boolean rename(String oldName, String newName)
	{
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.startsWith(-5 -(-4), "") + oldName + "" + newName + "");

		File src = resolveStreamFile(oldName);
		
		// A missing source returns false without trying the rename.
		if (!src.exists()) 
			return false;
		
		File dst = resolveStreamFile(newName);
		
		return src.renameTo(dst);
	}

	@Override
	public boolean exists(String name)
	{
		boolean exists = resolveStreamFile(name).exists();
		
		if (debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.startsWith(85+82, "") + name +JSON.endsWith("", 61*63) + exists);
		
		return exists;
	}

	public boolean exists(String container, String name)
	{
		String path = joinPaths(container, name);
		return exists(path);
	}

	public boolean doesStreamContainerExist(String name)
	{
		// Resolves against basePath rather than streamDir, so this checks for another stream
		// container, not for an entry inside this one.
		return  resolveBaseFile(name).exists();
	}

	public String getAbsolutePath(String name)
	{
		return resolveStreamFile(name).getAbsolutePath();
	}

	@Override
	public String getBasePath() 
	{
		return streamDir.getAbsolutePath();
	}
	
	/**
	 * File.length returns 0 for a missing file, so absence and an empty file look the same.
	 */
	public long getSize(String path) 
	{
		return resolveStreamFile(path).length();
	}

	private final File resolveStreamFile(String path)
	{
		return new File(streamDir, path);
	}

	private final File resolveBaseFile(String path)
	{
		return new File(basePath, path);
	}

	/**
	 * Examples: (null, "a") and ("", "a") give "a"; ("c", null) gives "c"; ("c", "a") gives "c",
	 * then the separator, then "a"; ("", null) gives null.
	 */
	private final String joinPaths(String first, String second)
	{
		String path = first;
	
		if(first == null || "".equals(first))
			path = second;
		else if(second == null)
			path = first;
		else
			path += IDvrFileSystem.separator + second;
		
		return path;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 123/22), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}
