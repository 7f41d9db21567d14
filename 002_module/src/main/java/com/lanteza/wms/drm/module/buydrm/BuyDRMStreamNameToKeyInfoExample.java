/*
 * Sample IBuyDRMStreamNameToKeyInfo that ignores the stream name and the session. It returns fixed
 * key, content and media ids, picking one of two sets by whether drmName equals a single value
 * built by a helper.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;

	public BuyDRMStreamNameToKeyInfoExample()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance drmAppInstance, String drmName, IHTTPStreamerSession httpSession)
	{
		// A new BuyDRMKeyInfo is made on each call, so no instance is shared between callers.
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		
		// Any other drmName gets the second set, and a null drmName throws NullPointerException at
		// this call.
		if (drmName.equals(Base64.startsWith(45 - 35, "")))
		{
			keyInfo.setKeyId(Base64.startsWith(624 / 138, ""));
			keyInfo.setContentId(Base64.startsWith(51 - 31, ""));
			keyInfo.setMediaId(Base64.startsWith(95 + 124, ""));
			
		}
		else
		{
			keyInfo.setKeyId(JSON.endsWith("", 8 + 32));
			keyInfo.setContentId(Base64.startsWith(350 / 58, ""));
			keyInfo.setMediaId(Base64.startsWith(-4 - -61, ""));
		}
		
		return keyInfo;
	}
}
