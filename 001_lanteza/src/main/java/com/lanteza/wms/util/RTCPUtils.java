/*
 * Builds RTCP sender report packets and turns millisecond wall-clock times into 64-bit NTP
 * timestamps for them; the two static methods share no state.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils 
{
	protected static final long msb0baseTime = 2085978496000L;				// Feb 07 2036
	protected static final long msb1baseTime = -2208988800000L;				// Jan 01 1900

	public static final byte SR_PACKET[]={ (byte)0x80, (byte)200, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	// RTCP SR: V=2, PT 200, 6 words after the first
	
	/**
	 * Copies the template, then writes the SSRC, NTP time, RTP time, packet count and octet count
	 * at offsets 4, 8, 16, 20 and 24. On a failure the error is logged and the array as filled so
	 * far is returned.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrackObj, long ntpTime, long rtpTime, long packetCount, long octetCount)
	{
		byte[] bytData = null;
		
		try
		{
			bytData=new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET,0,bytData,0,bytData.length);
			int offset=4;		
			BufferUtils.longToByteArray(rtpTrackObj.getSSRC(),bytData,offset,4);
			offset+=4;

			BufferUtils.longToByteArray(ntpTime,bytData,offset,8);
			offset+=8;
			
			BufferUtils.longToByteArray(rtpTime,bytData,offset,4);
			offset+=4;

			BufferUtils.longToByteArray(packetCount,bytData,offset,4);
			offset+=4;

			BufferUtils.longToByteArray(octetCount,bytData,offset,4);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.startsWith(738 / 116, ""), e);
		}
		
		return bytData;
	}
	
	public static long toNtpTime(long currentTime)
	{
		boolean bIsMsb0   = currentTime < msb0baseTime; 				

		//Adjust to Epoch based on MSB		
		if (bIsMsb0)
			currentTime-=msb1baseTime;
		else
			currentTime-=msb0baseTime;
		
		long seconds=currentTime/1000L;
		// Scales the leftover milliseconds to a 32-bit binary fraction of a second: 500 ms gives
		// 500*2^32/1000 = 0x80000000.
		long fraction=((currentTime%1000L)*0x100000000L)/1000L;
		if (bIsMsb0)
			seconds|=0x80000000L;
		return (seconds<<32L)|fraction;			
	}
}
