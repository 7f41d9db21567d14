package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a DVR chunk is stored: its container (chunk group) and its file name in that container.
 */
public class DvrChunkArtifact
{
	public String container = null;
	public String artifact = null;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return "{container:" + container + ", artifact:" + artifact + ", size:" + size + "}";
	}
}
