package com.lanteza.util;

import java.io.Closeable;
import java.io.File;

public class FileUtils
{
	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Deletes a folder with everything in it; returns true when it is gone.
	 */
	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}

	public static boolean deleteFolder(File dir)
	{
		return deleteDirectory(dir);
	}

	/**
	 * Calls the processor for each file and folder below dir, depth first.
	 */
	public static void traverseDirectory(File dir, IFileProcess process)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, process);
			process.onFile(file);
		}
	}

	/**
	 * Replaces the characters that file systems don't take in a name.
	 */
	public static String toValidFilename(String name)
	{
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	/**
	 * Moves an existing file aside to the first free name name_N.ext, so that a new one can take its place.
	 */
	public static File versionFile(File file)
	{
		if (!file.exists())
			return null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		for (int version = 0; ; version++)
		{
			File versioned = new File(file.getParentFile(), base + "_" + version + ext);
			if (!versioned.exists())
			{
				if (!file.renameTo(versioned))
					throw new IllegalStateException("Could not rename " + file + " to " + versioned);
				return versioned;
			}
		}
	}
}
