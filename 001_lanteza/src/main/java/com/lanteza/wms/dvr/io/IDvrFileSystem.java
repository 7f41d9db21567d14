/*
 * Abstracts the storage behind a DVR store. It holds a base path and one stream container, and it
 * covers creating, moving and deleting the whole store, managing containers and their artifacts,
 * renaming, existence checks, absolute path resolution and file sizes. Most operations report
 * success as a boolean.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * A fixed forward slash, independent of java.io.File.separator.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newName);
	public boolean delete(String name);
	public boolean delete(String container, String name);
	public String[] listContainerArtifacts(String name);
	public String[] listContainers();
	public boolean createContainer(String name);
	public boolean rename(String oldName, String newName);
	public boolean exists(String name);
	public boolean exists(String container, String name);
	public boolean doesStreamContainerExist(String name);
	public String getAbsolutePath(String name);
	public String getBasePath();
	public long getSize(String path);
}
