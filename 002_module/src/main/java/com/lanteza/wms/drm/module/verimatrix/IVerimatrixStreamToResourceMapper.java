/*
 * Maps a stream name to its Verimatrix resource and key settings, after init with the application
 * instance.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

public interface IVerimatrixStreamToResourceMapper
{
	public abstract void init(IApplicationInstance appInstance);

	public abstract VerimatrixResourceToStream streamToResource(String streamName);
}
