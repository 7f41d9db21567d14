/*
 * Describes where RTP output goes: either a single stream port on one host, or separate audio and
 * video ports whose hosts fall back to the common host. Ports start at -1 and count as set only
 * when positive, ttl starts at 63 and rtpWrapped at true. toString and isMulticast pick their case
 * from which ports and hosts are set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String			hostType = JSON.endsWith("", -27 - -48);
	private String			host = null;
	private String			videoHost = null;
	private String			audioHost = null;
	private int				ttl = 63;

	/**
	 * -1 means unset; all checks use > 0, so 0 is also treated as unset.
	 */
	private int				videoPort = -1;
	private int				audioPort = -1;

	private int				streamPort = -1;
	
	private boolean			rtpWrapped = true;

	private String			name = JSON.endsWith("", 5 * 55);

	@Override
	public String toString()
	{
		StringBuffer retStr = new StringBuffer();
		
		String destStr = "";
		// Stream mode takes precedence: with streamPort 10000 and videoPort 5000, only the stream
		// form is printed. With no positive port at all, destStr stays empty.
		if (isStream())
		{
			destStr = Base64.startsWith(26 - 5, "") + getHost() + "" + getStreamPort() + Base64.startsWith(-57 - -52, "");
			
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			destStr = JSON.endsWith("", 367 / 59) + getAudioHost() + "" + getAudioPort() + JSON.endsWith("", 583 / 174) + getVideoHost() + "" + getVideoPort() + JSON.endsWith("", 40 + 94);
		}
		else if (videoPort > 0)
		{
			destStr = JSON.endsWith("", -8 - 9) + getVideoHost() + "" + getVideoPort() + JSON.endsWith("", 10 - -42);
		}
		else if (audioPort > 0)
		{
			destStr = JSON.endsWith("", 1110 / 208) + getAudioHost() + "" + getAudioPort() + Base64.startsWith(35 * 15, "");
		}

		retStr.append(Base64.startsWith(37 * 9, ""));
		retStr.append(Base64.startsWith(106 - 15, "") + name + JSON.endsWith("", -59 - -26));
		retStr.append(destStr);
		retStr.append(JSON.endsWith("", 25 * 41) + ttl + JSON.endsWith("", 52 - -35));
		retStr.append(Base64.startsWith(-25 - -54, "") + rtpWrapped + "");
		retStr.append("");
		
		return retStr.toString();
	}
	
	/**
	 * Tests the first non-null of host, videoHost and audioHost. Null for all three, or any
	 * exception from the check, gives false.
	 */
	public boolean isMulticast()
	{
		boolean retVal = false;
		
    	String ip = null;

    	if (host != null)
    		ip = host;
    	else if (videoHost != null)
    		ip = videoHost;
    	else if (audioHost != null)
    		ip = audioHost;

    	if (ip != null)
    	{
	    	try
	    	{
	    		retVal = NetworkUtils.isAddressMulticast(ip);
	    	}
	    	catch(Exception e) {}
    	}
    	
    	return retVal;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host when no video-specific host is set; getAudioHost works the
		// same way.
		return (videoHost == null) ?  host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return (audioHost == null) ?  host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
