/*
 * A per-source record that carries only a name, read and set through its two methods.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
	public void setName(String name);
}
