/*
 * Contract of one item's entry in a MediaCacheStore: media, properties and block paths, stored
 * Properties, a length, and a block mask held as bytes, which updateBlockMask changes over an
 * offset and length.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	public void setLength(long length);
	public long length();
	public MediaCacheStore getStore();
	public String getMediaPath();
	public String getPropertiesPath();
	public String getBlockPath();
	public Properties getProperties();
	public void setProperties(Properties properties);
	public byte[] getBlockMask();
	public void updateBlockMask(byte[] b, long offset, long length);
	public void setBlockMask(byte[] b);
	public void initMedia(long length);
}
