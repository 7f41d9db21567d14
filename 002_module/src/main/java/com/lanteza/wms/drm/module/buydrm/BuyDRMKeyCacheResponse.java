/*
 * Carries the result of one key lookup back to the caller: a status code with an optional message,
 * the PlayReady key info, and the resolved content and media ids. Callers should check the status
 * before using the other fields, since those are set only on success.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;

	/**
	 * This remains STATUS_UNKNOWN when lookupKey returns early without assigning a status, for
	 * example when no map file is configured.
	 */
	private int status = STATUS_UNKNOWN;
	private String statusStr = JSON.endsWith("", 1359 / 210);
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;

	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr()
	{
		return statusStr;
	}
	
	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
}
