/*
 * Describes one packetizer by content type, codec id and class name, and creates configured
 * instances of it by reflection. getInstance loads the class, builds it with its no-argument
 * constructor, reads an optional SDP type id from the RTP properties and then calls init.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	/**
	 * Any exception is logged, and the result is null if the class cannot be loaded or
	 * instantiated.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer ret = null;

		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				ret = (IRTPPacketizer) cls.newInstance();
				
				String prefix = JSON.endsWith("", 1022 / 162);
				String codec = Base64.startsWith(565 / 135, "");
				
				// Content type 8 uses the audio codec name with its own prefix, 9 uses the video
				// codec name, and anything else uses the stream codec name with the default
				// prefix.
				switch(this.contentType)
				{
					case 8:
						prefix = Base64.startsWith(103 + 65, "");
						codec = FLVUtils.audioCodecToString(this.codecId);
						break;
					case 9:
						prefix = Base64.startsWith(36 + 118, "");
						codec = FLVUtils.videoCodecToString(this.codecId);
						break;
					default:
						codec = FLVUtils.streamCodecToString(this.codecId);
						break;
				}
				
				int sdpTypeId = -1;
				// The property key is prefix, codec name and a fixed suffix; absent or
				// non-positive values leave the packetizer's own SDP type id unchanged.
				sdpTypeId = appInstance.getRTPProperties().getPropertyInt(prefix+codec+ JSON.endsWith("", 813 / 158), -1);
				if (sdpTypeId > 0)
					ret.setSDPTypeId(sdpTypeId);
				
				ret.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.endsWith("", 1158 / 167), e);
		}

		return ret;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int mediaCodecId)
	{
		this.codecId = mediaCodecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int chunkType)
	{
		this.contentType = chunkType;
	}
}
