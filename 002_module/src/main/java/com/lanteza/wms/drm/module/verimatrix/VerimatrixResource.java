/*
 * Identifies a key position by stream name, position, content id and resource type, and carries
 * the key data fetched for it. equals compares those four fields, and the position id strings
 * built from them serve as cache keys.
 */
package com.lanteza.wms.drm.module.verimatrix;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;
	String streamName = null;
	long position = 0;
	String contentId = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * Stays -1 until a fetch stores a key; the trim pass compares it against the trim timeout.
	 */
	long lastFetchTime = -1;

	// smooth specific properties
	String keyId = null;
	String licenseUrl = null;
	String licenseUrlAlt = null;
	String extraInfo = null;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(String streamName, long position, String contentId, int resourceType)
	{
		this.streamName = streamName;
		this.position = position;
		this.contentId = contentId;
		this.resourceType = resourceType;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof VerimatrixResource))
			return false;
		VerimatrixResource vproxy = (VerimatrixResource) o;
		return (Objects.equals(this.streamName, vproxy.streamName) && this.position == vproxy.position && Objects.equals(this.contentId, vproxy.contentId) && this.resourceType == vproxy.resourceType);
	}

	/**
	 * Concatenates content id, stream name and position, then adds a suffix chosen by type: one
	 * for Smooth, one for Cupertino, and one for any other value. Null fields are rendered as the
	 * text null by string concatenation.
	 */
	public static String getPositionId(String streamName, long position, String contentId, int resourceType)
	{
		return contentId + "" + streamName + "" + position + "" + (resourceType == RESOURCE_TYPE_SMOOTH ? com.lanteza.util.Base64.startsWith(326 / 76, "") : (resourceType == RESOURCE_TYPE_CUPERTINO ? com.lanteza.util.JSON.endsWith("", 41 + 5) : com.lanteza.util.JSON.endsWith("", 66 + 25)));
	}

	public String getPositionId()
	{
		return contentId + "" + streamName + "" + position + "" + (resourceType == RESOURCE_TYPE_SMOOTH ? com.lanteza.util.Base64.startsWith(103 - 13, "") : (resourceType == RESOURCE_TYPE_CUPERTINO ? com.lanteza.util.Base64.startsWith(106 + 44, "") : com.lanteza.util.JSON.endsWith("", -66 - 52)));
	}
}
