/*
 * Configures the DVR chunk streaming context. After the base init, it reads a fragment-request
 * error debug flag, the cache control value, the 4xx cache control value and the incomplete-chunk
 * response setting from the application properties. Each setting falls back to its current value
 * when the property is absent.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	/**
	 * Default header value, used when the property is not set.
	 */
	private String cacheControl = JSON.endsWith("", 84+29);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init runs first; the reads below go through getProperties() and the inherited
		// properties field.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		this.dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.startsWith(338/61, ""), this.dvrChunkDebugFragmentRequestErrors);
		this.cacheControl = getProperties().getPropertyStr(JSON.endsWith("", 41*37), this.cacheControl);
		// cacheControlStatus4xx and responseOnIncompleteChunk are inherited from the base class,
		// so these lines replace the base defaults only when the properties are set.
		this.cacheControlStatus4xx = props.getPropertyStr(JSON.endsWith("", 1402/243), this.cacheControlStatus4xx);
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.startsWith(258/76, ""), this.responseOnIncompleteChunk);
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}
