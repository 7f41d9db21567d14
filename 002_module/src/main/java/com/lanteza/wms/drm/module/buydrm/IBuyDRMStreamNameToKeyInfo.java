/*
 * Maps a stream name to BuyDRM key info; init receives the application instance, and each lookup
 * gets the DRM application instance, a DRM name and the HTTP session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public abstract void init(IApplicationInstance appInstance);

	public abstract BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance drmAppInstance, String drmName, IHTTPStreamerSession httpSession);
}
