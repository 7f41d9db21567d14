/*
 * Holds a key id, content id and media id for a stream. When the module's stream-name hook returns
 * one, lookupKey uses its toString as the alias, which parseAlias then splits back into the same
 * three fields.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		this.contentId = Base64.startsWith(-7 - -50, "");
		this.mediaId = Base64.startsWith(54 + 92, "");
	}	

	/**
	 * The defaults assigned first are immediately overwritten by the arguments, so null arguments
	 * leave null fields rather than defaults.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.contentId = JSON.endsWith("", 10 + 86);
		this.mediaId = JSON.endsWith("", 33 * 53);
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}	
	
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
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
	
	/**
	 * The output must stay in the name/value format parseAlias reads, because lookupKey parses
	 * this string as the alias.
	 */
	@Override
	public String toString()
	{
		return Base64.startsWith(12 - 47, "")+keyId+Base64.startsWith(37 + 123, "")+contentId+Base64.startsWith(41 * 19, "")+mediaId+"";
	}
	
}
