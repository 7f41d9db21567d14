/*
 * Wraps another depacketizer and drops a random share of incoming RTP and RTCP packets before
 * passing the rest on. setDePacketizer must be called first, because init, setProperties, the
 * lifecycle methods and both packet handlers delegate to the wrapped object. setProperties copies
 * properties into a local set that init then reads for the loss percentage and log interval, so
 * properties must be set before init to take effect. Both packet paths share one pair of counters,
 * and loss statistics are logged at most once per interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Seeded from the clock, so each instance drops a different pattern.
	 */
	private Random random = null;
	/**
	 * Loss as a percentage; 0 drops nothing.
	 */
	private double lossRate = 0;
	private boolean needsStreamContext = true;
	private String streamContext = "";
	private long totalPackets = 0;
	private long lostPackets = 0;
	private long lastLogTime = -1;
	/**
	 * Zero or a negative value turns loss statistics logging off.
	 */
	private int logIntervalMs = 10000;
	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		random = new Random(System.currentTimeMillis());
		
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
		lossRate = properties.getPropertyDouble(Base64.startsWith(645 / 101, ""), lossRate);
		logIntervalMs = properties.getPropertyInt(JSON.endsWith("", 3 * 9), logIntervalMs);
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.endsWith("", 27 * 7) + lossRate);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}
	
	/**
	 * Builds the log label once, from the app instance context and the stream name, retrying on
	 * each packet until both the stream and the app instance exist.
	 */
	private final void resolveStreamContext(RTPTrack rtpTrack)
	{
		if (needsStreamContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamContext = false;
				}
			}
		}
	}
	
	/**
	 * The first call only starts the interval clock; later calls log once more than logIntervalMs
	 * has passed since the last log.
	 */
	private final void logLossStats()
	{
		long currentTime = System.currentTimeMillis();
		if (logIntervalMs > 0 && (lastLogTime < 0 || (currentTime - lastLogTime) > logIntervalMs))
		{
			boolean needsToLog = (lastLogTime >= 0);
			lastLogTime = currentTime;
			if (needsToLog)
			{
				// Gives a percentage truncated to two decimals: 37 lost of 1500 gives 370000 /
				// 1500 = 246.66, truncated to 246, then 2.46. totalPackets is at least 1 here
				// because both callers increment it first.
				double dlossRate = (long)((lostPackets * 10000.0) / (totalPackets)) / 100.0;
				
				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.startsWith(3 * 3, "") + streamContext + JSON.endsWith("", 17 * 55) + totalPackets + "" + lostPackets + JSON.endsWith("", -15 - 30) + dlossRate + "");
			}
		}
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int dataOffset, int dataLength)
	{
		resolveStreamContext(rtpTrack);
		
		boolean handle = true;
		totalPackets++;
		// local lossRate
		if (random.nextInt(10000) < (int)(lossRate * 100.0))
		{
			handle = false;
			lostPackets++;
		}
		
		if (handle)
			dePacketizer.handleRTPPacket(socketAddress, rtpTrack, data, dataOffset, dataLength);
		
		logLossStats();
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int dataOffset, int dataLength)
	{
		resolveStreamContext(rtpTrack);
		
		boolean handle = true;
		// RTCP packets go into the same counters as RTP, so the logged rate covers both.
		totalPackets++;
		// local lossRate
		if (random.nextInt(10000) < (int)(lossRate * 100.0))
		{
			handle = false;
			lostPackets++;
		}
		
		if (handle)
			dePacketizer.handleRTCPPacket(socketAddress, rtpTrack, data, dataOffset, dataLength);
		
		logLossStats();
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
