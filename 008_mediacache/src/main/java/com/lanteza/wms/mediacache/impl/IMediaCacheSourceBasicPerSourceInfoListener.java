/*
 * Callback pair told when a per-source info record is added or removed.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
}
