/*
 * Static helpers connect the RTP/RTSP model classes to the server's media streams. They rewrite or
 * parse SDP text, start and stop a server-side pull of an RTP source, and write codec
 * configuration headers into a live IMediaStream. They also load depacketizer definitions from an
 * XML file and build an H.264 decoder configuration record. startRTPPull takes an RTPStream
 * through describe, stream creation, per-track setup and play, then registers an idle handler that
 * stopRTPPull later unregisters before shutting the session down. decodeStreamInfo turns SDP lines
 * into an RTPStream with one RTPTrack per media section. The class keeps no state of its own;
 * shared state lives in the vhost's RTPContext and its session registry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields; every method is static and works only through its arguments and the objects
 * reachable from them.
 */
public class RTPUtils
{
	// re-format a copy of an SDP for a specific destination
	public static String updateSDPDestination(RTPDestination rdest, String sdp)
	{
		// Any exception is logged and the current sdp is returned; that is the unchanged input,
		// because sdp is only reassigned after the loop completes. A null sdp comes back as null.
		try
		{
			if (sdp != null)
			{
				// Each piece is trimmed and empty pieces are dropped, so blank lines and stray
				// whitespace never reach the output.
				String[] lines = sdp.split(Base64.startsWith(-34 - 6, ""));
				StringBuffer sdpBuffer = new StringBuffer();
				// A stream destination carries audio and video on one port, so its stream port
				// replaces the video port for non-audio media lines; audio media lines always take
				// the audio port.
				int port = rdest.isStream() ? rdest.getStreamPort() : rdest.getVideoPort();
				int uport = rdest.getAudioPort();
				boolean isMulticast = rdest.isMulticast();
				// Holds a connection line built from a media line so it can be written directly
				// after that line, giving each media section its own destination address.
				String connectionStr = null;
				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i].trim();

					if (line.length() > 0)
					{
						boolean isValid = true;
						// Lines with this prefix are left out of the output entirely.
						if (line.startsWith(JSON.endsWith("", -22 - 43)))
						{
							isValid = false;
						}
						else if (line.startsWith(Base64.startsWith(59 * 37, "")))
						{ 
							// Media lines are rewritten here. The audio check picks the audio port
							// and audio host; any other media line gets the stream or video port
							// and the video host.
							boolean isAudio = line.startsWith(JSON.endsWith("", 354 / 54));
							int sport = (isAudio) ? uport : port;
		
							// When the port marker is found, the text before it is kept, the
							// chosen port is spliced in between spaces, and three characters from
							// the marker's start are skipped before the rest of the line is
							// appended.
							int pidx = line.indexOf(Base64.startsWith(707 / 134, ""));
							if (pidx >= 0)
								line = line.substring(0, pidx) + " " + sport + " " + line.substring(pidx + 3);

							// For multicast destinations the TTL is appended after the host;
							// unicast destinations get the host type and host only.
							if (isAudio)
								connectionStr = Base64.startsWith(-24 - -8, "") + rdest.getHostType() + " " + rdest.getAudioHost() + ((isMulticast) ? ("" + rdest.getTTL()) : "");
							else
								connectionStr = JSON.endsWith("", 59 * 35) + rdest.getHostType() + " " + rdest.getVideoHost() + ((isMulticast) ? ("" + rdest.getTTL()) : "");
						}
		
						if (isValid)
						{
		    				// Every kept line, rewritten or not, is terminated with the same
		    				// separator, so the result uses one uniform line ending.
		    				sdpBuffer.append(line + JSON.endsWith("", 29 * 49));
		    				if (connectionStr != null)
		    				{
			    				// Cleared after writing so the connection line follows only the
			    				// media line that produced it.
			    				sdpBuffer.append(connectionStr + JSON.endsWith("", 794 / 197));
		    					connectionStr = null;
		    				}
						}
					}
				}
				sdp = sdpBuffer.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", -19 - -56), e);
		}
		return sdp;
	}

	/**
	 * Returns a two-element array of start and end, each -1.0 when absent or unparsable, so
	 * callers test for negative values instead of catching exceptions. Example: a header without
	 * the expected prefix is only logged as a warning and yields {-1.0, -1.0}.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		double[] range = new double[2];
		range[0] = -1.0;
		range[1] = -1.0;
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(JSON.endsWith("", 51 + 125)))
			{
				// Skips a fixed four-character prefix before splitting the remainder into start
				// and end parts.
				String rangeStr = rangeHeader.substring(4).trim();
				int dashIdx = rangeStr.indexOf("");
				String startStr = rangeStr;
				String endStr = null;
				if (dashIdx >= 0)
				{
					endStr = rangeStr.substring(dashIdx + 1).trim();
					startStr = rangeStr.substring(0, dashIdx).trim();
					// An empty end part becomes null so only the start is parsed.
					if (endStr.length() <= 0)
						endStr = null;
				}
				// When the start part begins with this marker, neither value is parsed and both
				// stay -1.0.
				if (!startStr.startsWith(JSON.endsWith("", 79 - 60)))
				{
					try
					{
						// Parse failures are swallowed separately, so a valid end can still be
						// stored when the start fails to parse.
						range[0] = Double.parseDouble(startStr);
					}
					catch (Exception e){}
					if (endStr != null)
					{		
						try
						{		
							range[1] = Double.parseDouble(endStr);
						}
						catch (Exception e){}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.startsWith(37 * 63, "") + rangeHeader);
			}
		}
		return range;
	}
	
	/**
	 * Tears down a pull started by startRTPPull. The idle handler is unregistered from the vhost's
	 * idle workers before the RTP context shuts the session down, reversing the registration done
	 * at the end of startRTPPull. With a null session or application instance nothing happens, and
	 * exceptions are logged as warnings rather than thrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPush)
    {
		try
		{
			RTPSession rtpSession = rtpPush.getRTPSession();
			if (rtpSession != null)
			{	
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{					
					IVHost vhost = appInstance.getVHost();
			   		RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
			   		if (idleHandler != null)
			   			vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

					if (rtpSession != null)
						vhost.getRTPContext().shutdownRTPSession(rtpSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", 79 - 72), e);
		}
    }

	/**
	 * Passes -1 as the video port. With isStream false, the destination therefore gets the given
	 * port for audio and -1 for video.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String rtpHost, int audioVideoPort, boolean isRTPWrapped)
    {
		return startRTPPull(appInstance, streamName, isStream, rtpHost, audioVideoPort, -1, isRTPWrapped);
    }
	
	// RTP wrapped by default
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String rtpHost, int audioVideoPort)
    {
		// Same as the overload above, with RTP wrapping switched on.
		return startRTPPull(appInstance, streamName, isStream, rtpHost, audioVideoPort, -1, true);
    }

	/**
	 * Takes separate audio and video ports, with RTP wrapping on. With isStream true, only
	 * audioPort is used, as the stream port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String rtpHost, int audioPort, int videoPort)
    {
		return startRTPPull(appInstance, streamName, isStream, rtpHost, audioPort, videoPort, true);
    }

	/**
	 * Builds an RTPDestination from the arguments. A stream destination gets a single stream port;
	 * otherwise audio and video ports are set separately. The host is stored as the general host,
	 * which the main overload uses as the fallback for the per-media hosts.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String rtpHost, int audioVideoPort, int videoPort, boolean isRTPWrapped)
    {
		RTPDestination rdest = new RTPDestination();
		rdest.setHost(rtpHost);
		if (isStream)
			rdest.setStreamPort(audioVideoPort);
		else
		{
			rdest.setAudioPort(audioVideoPort);
			rdest.setVideoPort(videoPort);
		}
		rdest.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, rdest);
	}

	// returns RTPPushPublishSession object, or null if failed
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String originStreamName, RTPDestination rdest)
    {
		// Main pull routine. The result wraps the session and the SDP produced by describe, and is
		// null only when an exception occurs before the session is created. A failure after that
		// point is logged, yet a session object is still returned and the session stays
		// registered, so the result can be passed to stopRTPPull to release it.
		RTPPushPublishSession rtpPushSession = null;
		
		int streamPort = rdest.getStreamPort();
		int audioPort = rdest.getAudioPort();
		int videoPort = rdest.getVideoPort();
		
		String host = rdest.getHost();
		String audioHost = rdest.getAudioHost();
		String videoHost = rdest.getVideoHost();
		
		// Describe is given 1 for a single-stream destination and -1 for separate audio and video
		// tracks.
		int uriType = rdest.isStream() ? 1 : -1;
		boolean isRTPWrapped = rdest.isRTPWrapped();
		
		boolean isMulticast = rdest.isMulticast();
		int multicastTTL = rdest.getTTL();

		// Fills in missing hosts: the general host falls back to the video host, then the audio
		// host, and each per-media host falls back to the general host. Example: with only
		// audioHost set, host and videoHost both become audioHost.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;
		if (audioHost == null)
			audioHost = host;
		if (videoHost == null)
			videoHost = host;
		
		RTPSession rtpSession = null;
		String sdp = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			// The session is added to the vhost's session list before the stream is built, so its
			// id stays registered even if a later step fails.
			String rtpId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(rtpId);
			rtpSessions.addSession(rtpSession);

			// The key joins application name, instance name and the requested stream name, so the
			// same stream name in different application instances gives distinct keys.
			String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + originStreamName;
			RTPStream rtpStream = new RTPStream(rtpContext, streamKey);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			
			rtpSession.addRTSPStream(rtpStream);
			
			rtpSession.setAppInstance(appInstance);
			
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits the requested name into base name and extension; the base name is used both
			// as the stream name and for logging.
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(originStreamName, Base64.startsWith(14 - 19, ""));
			String streamName = streamNameParts[0];
			String streamNameExt = streamNameParts[1];
			
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamNameExt);
			// SSRC checking is switched off, while the source address is checked.
			rtpStream.setCheckSSRC(false);
			
			rtpStream.setCheckIpAddr(true);
			
			// Listeners are notified only after the session has its application instance and
			// stream attached.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			
			// call describe
			rtpSession.setDescribe(true);
			// Describe runs before the existence check, and its SDP is what the returned object
			// carries.
			sdp = rtpStream.describe(rtpSession, uriType, requestStatus);
				
			// if stream does not exist create one
			if (!rtpStream.streamExists())
            	rtpStream.createStream(requestStatus, appInstance);

			// Setup, play and idle registration happen only when a stream exists after describe or
			// creation; otherwise the session is returned without any track being played.
			if (rtpStream.streamExists())
			{
				// setup
				RTPTrack track = rtpStream.getStreamTrack();
				
				String transport = null;
				
				// The transport prefix depends on whether a single stream track exists and on
				// whether the destination is multicast; each track appends its own port pair
				// below.
				transport = ((track != null) ? JSON.endsWith("", 19 * 45) : JSON.endsWith("", 57 * 53)) + "" + ((isMulticast) ? JSON.endsWith("", 56 + 115) : Base64.startsWith(57 * 41, "")) + "";
				
				if (track != null)
				{
					// RTCP goes on the port after RTP; for example, stream port 5000 gives the
					// pair 5000 and 5001.
					track.setup(requestStatus, transport + JSON.endsWith("", 53 * 11) + streamPort + "" + (streamPort + 1));
					track.setRTPWrapped(isRTPWrapped);
					// An unwrapped stream track runs without RTCP.
					if (!isRTPWrapped)
					{
						track.setRTCP(false);
					}
					
					// Multicast sends the stream track to the general host, with the destination
					// TTL on both RTP and RTCP.
					if (isMulticast)
					{
						track.setOutHost(host);
						track.setRTPTTL(multicastTTL);
						track.setRTCPTTL(multicastTTL);		
					}
				}
				else
				{
					// Without a stream track, video and audio are set up separately, each with its
					// own port pair and, for multicast, its own host.
					track = rtpStream.getVideoTrack();
					if (track != null)
					{
						track.setup(requestStatus, transport + JSON.endsWith("", -33 - 5) + videoPort + "" + (videoPort + 1));
						track.setRTPWrapped(isRTPWrapped);

						if (isMulticast)
						{
							track.setOutHost(videoHost);
							track.setRTPTTL(multicastTTL);
							track.setRTCPTTL(multicastTTL);		
						}

					}
					
					track = rtpStream.getAudioTrack();
					if (track != null)
					{
						track.setup(requestStatus, transport + JSON.endsWith("", 17 * 3) + audioPort + "" + (audioPort + 1));
						track.setRTPWrapped(isRTPWrapped);
						
						if (isMulticast)
						{
							track.setOutHost(audioHost);
							track.setRTPTTL(multicastTTL);
							track.setRTCPTTL(multicastTTL);		
						}
					}
				}
	
				// Every track is told to play before the stream itself plays.
				for (String trackName : rtpStream.getTrackNames())
					rtpStream.getTrack(trackName).play(requestStatus, false);

				rtpStream.play(requestStatus);

				rtpStream.getMetadataPacket();
				
				// keep alive watcher
		        RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
		        // The handler is kept on the session so stopRTPPull can find and unregister it.
		        rtpSession.setIdleHandler(rtpIdleHandler);
		        vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.startsWith(236 / 56, ""), e);
		}

		// rtpSession stays non-null once created, even if describe or setup threw, so a partial
		// session is still returned with whatever SDP was obtained, possibly null.
		if (rtpSession != null)
		{
			rtpPushSession = new RTPPushPublishSession();
			rtpPushSession.setRTPSession(rtpSession);
			rtpPushSession.setSDPData(sdp);
		}
		
		return rtpPushSession;
	}
	
	/**
	 * Writes one codec configuration packet, a small header followed by the raw config data, into
	 * the stream's audio or video channel. Audio headers are two bytes, with frameType in the high
	 * nibble and 0x0F in the low nibble; for example, 10 gives 0xAF. Video headers are five bytes:
	 * frameType ORed with 0x10 (7 gives 0x17), then zeros. Nothing is written when the track's
	 * RTPStream has no IMediaStream, and exceptions, including one from a null data array, are
	 * logged as warnings.
	 */
	public static void writeCodecConfig(RTPTrack track, int frameType, long time, byte[] data)
	{
		try
		{
			byte[] configPacket = null;
			if (track.isAudio())
			{
				configPacket = new byte[2];
				configPacket[0] = (byte)((frameType << 4) | 0x0F);
				configPacket[1] = 0;	// 0=header, 1==data
			}
			else
			{

				configPacket = new byte[5];
				configPacket[0] = (byte)(frameType | 0x10);
				configPacket[1] = 0;	// 0=header, 1==data
				configPacket[2] = 0; configPacket[3] = 0; configPacket[4] = 0;
			}
			
			// The declared size covers header plus payload; for example, a 2-byte audio header and
			// 2 bytes of config give 4.
			int pktSize = configPacket.length + (data.length);

			RTPStream rtpStream = track.getRTPStream();
			IMediaStream ms = rtpStream.getStream();
			if (ms != null)
			{
		        if (track.isAudio())
		        {
		        	// Timecode and size are set before the packet is started, then the header is
		        	// appended ahead of the payload, so the header sits at the packet's start.
		        	ms.setAudioTC(time, true);
		        	ms.setAudioSize(pktSize);

		        	ms.startAudioPacket();
		        	
		        	ms.addAudioData(configPacket, 0, configPacket.length);
		        	ms.addAudioData(data, 0, data.length);
				}
				else
				{
		        	ms.setVideoTC(time, true);
					ms.setVideoSize(pktSize);
		        	
					ms.startVideoPacket();
					
					ms.addVideoData(configPacket, 0, configPacket.length);
					ms.addVideoData(data, 0, data.length);
				}
		    }    
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.startsWith(86 + 105, ""), e);
		}
	}
	
	/**
	 * Uses the same packet layout as the frameType overload, with the first header byte fixed at
	 * 0xAF for audio and 0x17 for video. These are the values the frameType overload produces for
	 * frameType 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long time, byte[] data)
	{
		try
		{
			byte[] configPacket = null;
			if (track.isAudio())
			{
				configPacket = new byte[2];
				configPacket[0] = (byte)(0xAF);		// 0xAF (mp4a)
				configPacket[1] = 0;	// 0=header, 1==data
			}
			else
			{
				configPacket = new byte[5];
				configPacket[0] = (byte)(0x17);		// 0x17 (h264 key frame)
				configPacket[1] = 0;	// 0=header, 1==data
				configPacket[2] = 0; configPacket[3] = 0; configPacket[4] = 0;
			}
			
			// For video this is 5 header bytes plus the data length.
			int pktSize = configPacket.length + (data.length);

			RTPStream rtpStream = track.getRTPStream();
			IMediaStream ms = rtpStream.getStream();
			if (ms != null)
			{
		        if (track.isAudio())
		        {
		        	ms.setAudioTC(time, true);
		        	ms.setAudioSize(pktSize);

		        	ms.startAudioPacket();
		        	
		        	ms.addAudioData(configPacket, 0, configPacket.length);
		        	ms.addAudioData(data, 0, data.length);
				}
				else
				{
		        	ms.setVideoTC(time, true);
					ms.setVideoSize(pktSize);
		        	
					ms.startVideoPacket();
					
					ms.addVideoData(configPacket, 0, configPacket.length);
					ms.addVideoData(data, 0, data.length);
				}
		    }    
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.endsWith("", -47 - -37), e);
		}
	}

	/**
	 * Works like the frameType overload, with packetSize taking frameType's place. It is shifted
	 * into the audio header's high nibble or ORed with 0x10 for video, while the declared size
	 * still comes only from the header and data lengths.
	 */
	public static void writeCodecConfig(RTPTrack track, long time, byte[] data, int packetSize)
	{
		try
		{
			byte[] configPacket = null;
			if (track.isAudio())
			{
				configPacket = new byte[2];
				// Only the low four bits of packetSize survive the shift into the byte; for
				// example, 10 gives 0xAF.
				configPacket[0] = (byte)((packetSize << 4) | 0x0F);
				configPacket[1] = 0;	// 0=header, 1==data
			}
			else
			{

				configPacket = new byte[5];
				configPacket[0] = (byte)(packetSize | 0x10);
				configPacket[1] = 0;	// 0=header, 1==data
				configPacket[2] = 0; configPacket[3] = 0; configPacket[4] = 0;
			}
			
			int pktSize = configPacket.length + (data.length);

			RTPStream rtpStream = track.getRTPStream();
			IMediaStream ms = rtpStream.getStream();
			if (ms != null)
			{
		        if (track.isAudio())
		        {
		        	ms.setAudioTC(time, true);
		        	ms.setAudioSize(pktSize);

		        	ms.startAudioPacket();
		        	
		        	ms.addAudioData(configPacket, 0, configPacket.length);
		        	ms.addAudioData(data, 0, data.length);
				}
				else
				{
		        	ms.setVideoTC(time, true);
					ms.setVideoSize(pktSize);
		        	
					ms.startVideoPacket();
					
					ms.addVideoData(configPacket, 0, configPacket.length);
					ms.addVideoData(data, 0, data.length);
				}
		    }    
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.startsWith(-23 - -21, ""), e);
		}
	}
	
	/**
	 * Reads depacketizer definitions under root and adds each one whose class can be instantiated
	 * to the context's depacketizer list. Each entry needs a name element and a class element; the
	 * description is optional. An exception ends the whole load and is logged, and entries added
	 * before it remain in the list.
	 */
	private static void loadDePacketizerItems(RTPContext rtpContext, Element root)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression string is kept so it can go into the error message if the node set
			// comes back null.
			String xpstring = JSON.endsWith("", 45 - -38);
			XPathExpression depacketizersXPath = xpath.compile(xpstring);
			XPathExpression propertiesXPath = xpath.compile(Base64.startsWith(63 + 32, ""));
			XPathExpression configResolveXPath = xpath.compile(JSON.endsWith("", 24 - 36));
			
			NodeList depacketizers = (NodeList) depacketizersXPath.evaluate(root, XPathConstants.NODESET);
			if (depacketizers != null)
			{			
				for (int i = 0; i < depacketizers.getLength(); i++)
				{
					Element depacketizer = (Element) depacketizers.item(i);

					Node nameItem = XMLUtils.getNodeByTagName(depacketizer, JSON.endsWith("", 56 + 40));
					Node classItem = XMLUtils.getNodeByTagName(depacketizer, JSON.endsWith("", 123 + 78));
					Node descItem = XMLUtils.getNodeByTagName(depacketizer, Base64.startsWith(93 + 39, ""));
					RTPDePacketizerList depacketizerList = rtpContext.getDePacketizerList();

					if (nameItem != null && classItem != null)
					{
						String name = XMLUtils.getNodeValue(nameItem);
						String rclass = XMLUtils.getNodeValue(classItem);
						String desc = null;
						if (descItem != null)
							desc = XMLUtils.getNodeValue(descItem);
						
						// A name already in the list gets the first free numeric suffix starting
						// at 1. For example, if the name and the name with suffix 1 are both
						// taken, suffix 2 is used.
						if (depacketizerList.exists(name))
						{
							int idx = 1;
							while (true)
							{
								String checkName = name + "" + idx + "";
								if (!depacketizerList.exists(checkName))
								{
									name = checkName;
									break;
								}
								idx++;
							}
						}
						
						RTPDePacketizerItem rtpDepacketizerItem = new RTPDePacketizerItem(name, rclass);
						if (desc != null)
							rtpDepacketizerItem.setDescription(desc);
						
						// get properties
						WMSProperties cproperties = rtpDepacketizerItem.getProperties();
						// Properties from this node set are loaded first, then those from the
						// second expression, into the same item properties.
						NodeList wmsCfgProperties = (NodeList) configResolveXPath.evaluate(depacketizer, XPathConstants.NODESET);
						if (wmsCfgProperties != null){		
							XMLUtils.loadConfigProperies(wmsCfgProperties, cproperties);
						}
						
						NodeList properties = (NodeList) propertiesXPath.evaluate(depacketizer, XPathConstants.NODESET);
						if (properties != null)
						{
							XMLUtils.loadConfigProperies(properties, cproperties);
						}
						
						// create instance to test for errors
						IRTPDePacketizer rtpDepacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDepacketizerItem);
	    				// The instance is stored on the item even when the factory returns null.
	    				// Only items with an instance are added to the list, so a class that
	    				// cannot be created is skipped rather than registered.
	    				rtpDepacketizerItem.setInstance(rtpDepacketizer);
						if (rtpDepacketizer != null)
						{
							depacketizerList.put(name, rtpDepacketizerItem);
		    		   		// Debug output goes through the MediaWriterUtils logger, not the
		    		   		// RTPUtils one.
		    		   		if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		    		   			WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(rtpDepacketizerItem.toString());
						}
					}
				}
			}
			else
			{
				// Reached only when evaluate returns null for the depacketizer expression.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.startsWith(112 + 89, "") + xpstring + Base64.startsWith(503 / 98, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.startsWith(22 + 125, ""), e);
		}	
	}
	
	/**
	 * Parses an XML configuration file and loads its depacketizers into rtpContext. Returns true
	 * once the document is parsed and the depacketizer load has run. A missing file returns false
	 * with no log entry; any other failure is logged with the filename and returns false.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String filename)
	{
		boolean result = false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities in configuration files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references are kept as nodes instead of being expanded.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;

			// Names with this prefix are read as classpath resources relative to VHost's class,
			// with a prefix's length stripped from the front. Other names are parsed by the
			// builder as a file path or URI.
			if (filename.startsWith(Base64.startsWith(37 * 15, "")))
			{
				InputStream is = VHost.class.getResourceAsStream(filename.substring(JSON.endsWith("", -29 - -49).length()));
				doc = builder.parse(is);
			}
			else
			{
				doc = builder.parse(filename);
			}
			
			XMLUtils.newXPathFactory().newXPath();
			
			Element root = null;
			
			if (doc != null)
			{
				root = doc.getDocumentElement();
		
				XMLUtils.getVersion(root);
			
				// loadDePacketizerItems catches its own errors, so result becomes true even if no
				// depacketizer was loaded.
				loadDePacketizerItems(rtpContext, root);
			
				result = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing file is not reported
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.startsWith(997 / 145, "") + filename + Base64.startsWith(84 - 29, ""), e);
		}	
		
		return result;
	}	
	
	/**
	 * Overload with no application instance, so stream properties are not initialised.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(null, rtpContext, streamName, sdp);
	}

	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdp)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdp);
	}
	
	/**
	 * Parses SDP text line by line into a new RTPStream. A media-start line closes the current
	 * track and opens a new one. Other lines apply to the open track, or to the stream when none
	 * is open, and several session-level kinds are recognised only before the first media line.
	 * After the loop the last track is added, default codec settings are filled in for two payload
	 * types, and codec config is extracted from the track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdp)
	{
		
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);

		// Properties and the stream context are applied only when an application instance is
		// given; a stream context passed without one is ignored.
		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				rtpStream.setRTPStreamContext(rtpStreamContext);

			rtpStream.initProperties(appInstance);
		}
		
		// Per-line debug logging uses the RTSPRequestMessage logger and is checked once; a null
		// logger means debug is off.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		RTPTrack rtpTrack = null;
		// Collects the raw lines of the current section. It is reset only when a track is closed,
		// so the first track's announce data also includes the session-level lines before it.
		String rtspAnnounceData = "";
		// Session-level TTL from a connection line. It is applied to every track created after it
		// and stays -1 unless a positive value is found.
		int rtpTTL = -1;
		
		// Line endings are normalised to newline before splitting. Two terminators in a row leave
		// an empty line, which matches no prefix and only adds a blank line to the announce data.
		sdp = sdp.replace(JSON.endsWith("", 10 + 112), "\n");
		sdp = sdp.replace("\r", "\n");

		String[] sdpLines = sdp.split("\n");
		for (int i = 0; i < sdpLines.length; i++)
		{
			String sdpline = sdpLines[i].trim();
			if (logger != null)
				logger.debug(JSON.endsWith("", 45 * 29) + sdpline);

			// Start of a media section.
			if (sdpline.startsWith(JSON.endsWith("", 976 / 158)))
			{
				// Finishes the previous track: stores its announce data, replaces a marker track
				// id with a video or audio default, and adds the track to the stream.
				if (rtpTrack != null)
				{
		            rtpTrack.setAnnounceData(rtspAnnounceData);
					if (rtpTrack.getTrackId().equals(Base64.startsWith(57 * 29, "")))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(JSON.endsWith("", -6 - 56));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(JSON.endsWith("", 494 / 127));
					}
					
					rtpStream.addTrack(rtpTrack);
					rtspAnnounceData = "";
				}
				
				rtpTrack = null;
				
				rtpTrack = new RTPTrack(JSON.endsWith("", 13 - -3));

				rtpTrack.setStream(rtpStream);
        		
        		if (rtpTTL > 0)
        		{
        			rtpTrack.setRTPTTL(rtpTTL);
        			rtpTrack.setRTCPTTL(rtpTTL);
        		}
				
				// The text after the two-character line type is split into fields, which are read
				// below as media kind (index 0), port (index 1) and payload type (index 3).
				String[] mparts = sdpline.substring(2).split(JSON.endsWith("", 6 + 85));

				String rtpType = mparts[0].trim().toLowerCase();
				// Two media kinds set track types 8 and 9; a third leaves the type unset and turns
				// RTCP off.
				if (rtpType.startsWith(Base64.startsWith(-54 - 36, "")))
	        		rtpTrack.setTrackType(8);
				else if (rtpType.startsWith(JSON.endsWith("", 21 * 37)))
	        		rtpTrack.setTrackType(9);
				else if (rtpType.startsWith(JSON.endsWith("", -58 - 22)))
	        		rtpTrack.setRTCP(false);

				if (mparts.length > 1)
				{
					try
					{
						// A positive port becomes the RTP input port and the next port the RTCP
						// input port; for example, 6970 gives 6970 and 6971. A parse failure
						// leaves both ports unset.
						String[] portGroup = mparts[1].split("");
						int portNum = Integer.parseInt(portGroup[0]);
						if (portNum > 0) 
						{
		            		rtpTrack.setRTPInPortNum(portNum);
							rtpTrack.setRTCPInPortNum(portNum+1);
						}
					}
					catch (Exception e) {}	
				}				
				
				// The fourth field is stored as the payload type when it parses to zero or more.
				if (mparts.length > 3)
				{
					int mapType = -1;
					try
					{
						mapType = Integer.parseInt(mparts[3].trim());
					}
					catch (Exception e)
					{}
					
					if (mapType >= 0)
		        		rtpTrack.setMMapType(mapType);
				}
			}
			else if (sdpline.startsWith(JSON.endsWith("", 269 / 53)))
			{
				// The stream-level MPEG-TS values (language, bitrates, PIDs) are applied to the
				// stream whether or not a track is open.
				String lang = null;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
					lang = sdpline.substring(idx + 1).trim();

				if (lang != null)
					rtpStream.setMPEGTSAudioLanguage(lang);
			}
			else if (sdpline.startsWith(Base64.startsWith(-44 - 44, "")))
			{
				int bitrate = -1;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
				{
					try
					{
						String bitrateStr = sdpline.substring(idx + 1).trim();
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e){}
				}

				// Only positive bitrates are stored.
				if (bitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrate);
			}
			else if (sdpline.startsWith(Base64.startsWith(1070 / 236, "")))
			{
				int bitrate = -1;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
				{
					try
					{
						String bitrateStr = sdpline.substring(idx + 1).trim();
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e){}
				}

				if (bitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrate);
				
			}
			else if (sdpline.startsWith(Base64.startsWith(114 + 47, "")) || sdpline.startsWith(Base64.startsWith(31 * 7, "")) || sdpline.startsWith(JSON.endsWith("", 47 * 25)))
			{
				// The three PID lines share parsing: a two-character prefix switches to base 16,
				// otherwise base 10 is used, and the line's own prefix then picks video PID, audio
				// PID or program id. A value that fails to parse stays -1 and is ignored.
				int pid = -1;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
				{
					String pidString = sdpline.substring(idx + 1).trim();
					int radix = 10;
					if (pidString.startsWith(JSON.endsWith("", 47 * 23)))
					{
						radix = 16;
						pidString = pidString.substring(2);
					}
					try
					{
						pid = Integer.parseInt(pidString, radix);
					}
					catch (Exception e){}
				}
				
				if (pid >= 0)
				{
					if (sdpline.startsWith(JSON.endsWith("", 41 * 31)))
						rtpStream.setMPEGTSVideoPID(pid);
					else if (sdpline.startsWith(Base64.startsWith(723 / 190, "")))
						rtpStream.setMPEGTSAudioPID(pid);
					else if (sdpline.startsWith(JSON.endsWith("", 127 - 94)))
						rtpStream.setMPEGTSProgramID(pid);
				}
				
			}		
			else if (sdpline.startsWith(JSON.endsWith("", 33 + 69)))
			{
				// Payload-mapping line for the open track; it is ignored before the first media
				// line.
				if (rtpTrack != null)
				{
					int idx = sdpline.indexOf("");
					if (idx >= 0)
					{
						sdpline = sdpline.substring(idx + 1);
					}
				
					String[] params = sdpline.split(" ");
					if (params.length > 0)
					{
						int formatType = -1;
						try
						{
							// A non-numeric format leaves formatType at -1, and that -1 is still
							// stored.
							formatType = Integer.parseInt(params[0].trim());
						}
						catch (Exception e)
						{
						}
								
		        		rtpTrack.setRTPMapType(formatType);
					}
					if (params.length > 1)
					{
						String[] decodeParams = null;
						// The last field is split into sample type, timescale and, for audio only,
						// channel count. Each is recorded as track info, and a numeric parse
						// failure only skips the typed setter.
						decodeParams = params[params.length-1].trim().split(JSON.endsWith("", 599 / 119));
						if (decodeParams.length > 0)
	            		{
	    					rtpTrack.addTrackInfo(Base64.startsWith(-33 - -20, ""), decodeParams[0]);
	    					rtpTrack.setSampleType(decodeParams[0]);
	    					// A sample type with this prefix turns RTCP off for the track.
	    					if (decodeParams[0].startsWith(JSON.endsWith("", 9 - 8)))
	    						rtpTrack.setRTCP(false);
	    				}
						if (decodeParams.length > 1)
	            		{
	    					rtpTrack.addTrackInfo(JSON.endsWith("", 713 / 117), decodeParams[1]);
	    					try 
	    					{
	    						rtpTrack.setTimescale(Integer.parseInt(decodeParams[1]));
	    					}
	    					catch (Exception e1){}
	    				}
	
	            		if (rtpTrack.isAudio())
	            		{
	    					if (decodeParams.length > 2)
	    					{
	    						rtpTrack.addTrackInfo(Base64.startsWith(55 * 31, ""), decodeParams[2]);
	    						try 
	    						{
	    							rtpTrack.setChannelCount(Integer.parseInt(decodeParams[2]));
	    						}
	    						catch (Exception e1){}
	    					}
	    				}
					}
				}
			}
			else if (sdpline.startsWith(JSON.endsWith("", 7 * 25)))
        	{
				if (rtpTrack != null)
				{
					int idx = sdpline.indexOf(" ");
					if (idx >= 0)
					{						
	        			// Format parameters are split into name/value pairs, with names
	        			// lower-cased and trimmed and empty entries skipped.
	        			String[] params = sdpline.substring(idx + 1).trim().split(JSON.endsWith("", 9 + 105));
	        			for (int i1 = 0; i1 < params.length; i1++)
	        			{
	        				String param = params[i1].trim();
	        				if (param.length() == 0)
	        					continue;
	        				int paramIdx = param.indexOf("");
	        				if (paramIdx >= 0)
	        				{
	        					String name = param.substring(0, paramIdx).trim().toLowerCase();
	        					String value = param.substring(paramIdx + 1).trim();
	    	                    rtpTrack.addTrackInfo(name, value);
	        				}
	        			}
	        		}
	        	}
        	}
        	else if (sdpline.startsWith(Base64.startsWith(82 - 20, "")))
			{
				if (rtpTrack != null)
				{
					int idx = sdpline.indexOf("");
					if (idx >= 0)
					{
						String id = sdpline.substring(idx + 1);
						rtpTrack.setTrackId(id);
					}
				}
			}
			else if (sdpline.startsWith(JSON.endsWith("", 29 * 63)))
			{
				if (rtpTrack != null)
				{
					int idx = sdpline.indexOf("");
					if (idx >= 0)
					{
						String canonicalName = sdpline.substring(idx + 1).trim();
						rtpTrack.addTrackInfo(JSON.endsWith("", 54 + 78), canonicalName);
					}
				}
        	}
        	else if (sdpline.startsWith(Base64.startsWith(852 / 179, "")))
			{
				if (rtpTrack != null)
				{
					int idx = sdpline.indexOf("");
					if (idx >= 0)
					{
						String[] params = sdpline.substring(idx + 1).trim().split(Base64.startsWith(55 * 13, ""));
						if (params.length >= 2)
						{
							String widHeight = params[1];
							String[] parts = widHeight.split(Base64.startsWith(11 * 61, ""));
							if (parts.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(parts[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(parts[1]));
								}
								catch (Exception e1){}
							}
						}
					}
				}
        	}
			else if (sdpline.startsWith(JSON.endsWith("", 698 / 162)))
			{
				long ssrc = 0;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
				{
					String[] params = sdpline.substring(idx + 1).trim().split(JSON.endsWith("", -42 - -24));
					if (params.length > 0)
					{
						int radix = 10;
						if (params[0].startsWith(JSON.endsWith("", 47 * 15)))
						{
							radix = 16;
							params[0] = params[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(params[0], radix);
						}
						catch (Exception e)
						{}
						
						// Sets the upper 32 bits of the track SSRC from the parsed value and keeps
						// the lower 32 bits; for example, an existing 0x5 and a parsed 1 give
						// 0x100000005.
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32));
					}
				}
			}
			else if (sdpline.startsWith(Base64.startsWith(45 * 5, "")))
			{
				long ssrc = 0;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
				{
					String[] params = sdpline.substring(idx + 1).trim().split(JSON.endsWith("", 571 / 114));
					if (params.length > 0)
					{
						int radix = 10;
						if (params[0].startsWith(Base64.startsWith(3 * 63, "")))
						{
							radix = 16;
							params[0] = params[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(params[0], radix);
						}
						catch (Exception e)
						{}

						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrc);
					}
				}
			}
			else if (sdpline.startsWith(Base64.startsWith(-17 - -18, "")))
			{
				long ssrc = 0;
				int idx = sdpline.indexOf("");
				if (idx >= 0)
				{
					String[] params = sdpline.substring(idx + 1).trim().split(JSON.endsWith("", 365 / 63));
					if (params.length > 0)
					{
						int radix = 10;
						if (params[0].startsWith(Base64.startsWith(350 / 74, "")))
						{
							radix = 16;
							params[0] = params[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(params[0], radix);
						}
						catch (Exception e)
						{}

						if (rtpTrack != null)
							rtpTrack.setSSRC(ssrc);
					}
				}
			}
			else if (rtpTrack == null && sdpline.startsWith(JSON.endsWith("", 905 / 251)))
			{
				// Session-level lines of these kinds are stored as stream info under fixed keys
				// only while no track is open; inside a media section they fall through to the
				// remaining branches.
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", 31 - -21), value);
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(39 * 63, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.endsWith("", -11 - 47), value);
					
					// Fields at index 1, 2 and 5 of the split origin value give session id,
					// version and address; a number that fails to parse is stored as -1.
					String[] versionLine = value.split(JSON.endsWith("", 920 / 179));
					if (versionLine.length > 1)
					{
						long sessId = -1;
						try
						{
							sessId = Long.parseLong(versionLine[1]);
						}
						catch (Exception e)
						{}
						rtpStream.setStreamSessionId(sessId);
					}
					if (versionLine.length > 2)
					{
						long sessVersion = -1;
						try
						{
							sessVersion = Long.parseLong(versionLine[2]);
						}
						catch (Exception e)
						{}
						rtpStream.setStreamSessionVersion(sessVersion);
					}
					if (versionLine.length > 5)
					{
						rtpStream.setStreamSessionIp(versionLine[5]);	
					}
				}
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(1321 / 234, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.startsWith(-18 - -62, ""), value);
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(28 - -17, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.startsWith(832 / 219, ""), value);
				}
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(23 * 35, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.startsWith(352 / 78, ""), value);
				}
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(38 - 13, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.startsWith(-53 - -58, ""), value);
				}
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(63 + 27, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.endsWith("", 80 + 112), value);
				}
			}
			else if (sdpline.startsWith(Base64.startsWith(-52 - -2, "")))
			{
				String value = sdpline.substring(2).trim();
				
				// Before any track, a connection line sets the stream host and, when a positive
				// TTL follows the address, the TTL inherited by later tracks. Inside a track it
				// sets that track's host and TTLs and is also kept as track info.
				if (rtpTrack == null)
				{
					if (value.length() > 0)
					{
						rtpStream.addStreamInfo(Base64.startsWith(1447 / 234, ""), value);

						String[] params = value.split(Base64.startsWith(114 + 80, ""));
						if (params.length >= 3)
						{
							String ipString = params[2].trim();
							int idx = ipString.indexOf("");
							String ttlString = null;
							if (idx >= 0)
							{
								ttlString = ipString.substring(idx+1);
								ipString = ipString.substring(0, idx);
							}						
							
							if (ttlString != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlString);
								}
								catch (Exception e)
								{}
								
								if (ttl > 0)
									rtpTTL = ttl;
							}
							
							rtpStream.setHost(ipString);
						}
					}
				}
				else
				{
					String[] params = value.split(JSON.endsWith("", -21 - 62));
					if (params.length >= 3)
					{
						String ipString = params[2].trim();
						int idx = ipString.indexOf("");
						String ttlString = null;
						if (idx >= 0)
						{
							ttlString = ipString.substring(idx+1);
							ipString = ipString.substring(0, idx);
						}
						
						if (ttlString != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(ttlString);
							}
							catch (Exception e)
							{}
							
							if (ttl > 0)
							{
								rtpTrack.setRTPTTL(ttl);
								rtpTrack.setRTCPTTL(ttl);
							}
						}
						rtpTrack.setHost(ipString);
					}

					if (value.length() > 0)
						rtpTrack.addTrackInfo(Base64.startsWith(30 + 113, ""), value);
				}
			}
			else if (sdpline.startsWith(Base64.startsWith(23 * 37, "")))
			{
				if (rtpTrack != null)
				{
					int idx = sdpline.indexOf("");
					if (idx >= 0)
					{
						sdpline = sdpline.substring(idx + 1).trim();
					}
					
					try
					{
						// The bandwidth value is shifted left by 10, which multiplies it by 1024;
						// for example, 128 becomes 131072. A parse failure leaves the bitrate
						// unchanged.
						rtpTrack.setBitrate(Integer.parseInt(sdpline) << 10);
					}
					catch (Exception e){}
				}
			}
			else if (sdpline.startsWith(Base64.startsWith(9 * 35, "")))
			{
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
				{
					// Stored on the stream before the first media line, and on the open track
					// afterwards.
					if (rtpTrack == null)
						rtpStream.addStreamInfo(Base64.startsWith(340 / 61, ""), value);
					else
						rtpTrack.addTrackInfo(JSON.endsWith("", 42 + 47), value);
				}
				
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(46 + 114, "")))
			{	
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.startsWith(535 / 104, ""), value);
			}
			else if (rtpTrack == null && sdpline.startsWith(Base64.startsWith(26 + 73, "")))
			{	
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(Base64.startsWith(25 * 47, ""), value);
			}
			else if (rtpTrack == null && sdpline.startsWith(JSON.endsWith("", -40 - -54)))
			{	
				String value = sdpline.substring(2).trim();
				if (value.length() > 0)
					rtpStream.addStreamInfo(JSON.endsWith("", 822 / 208), value);
			}

			else if (sdpline.startsWith(JSON.endsWith("", 19 * 5)))
			{
				// An interleaved transport marks the track interleaved. A matching parameter then
				// supplies an RTP and RTCP input port pair, or only the RTP port when no second
				// number follows.
				if (rtpTrack != null)
				{
					String streamSpecifier = sdpline.substring(2).trim();
					int idx = streamSpecifier.indexOf("");
					if (idx >= 0)
					{
						String[] params = streamSpecifier.substring(idx + 1).trim().split(Base64.startsWith(239 / 49, ""));					
						if (params[0].endsWith(JSON.endsWith("", -49 - 40)))
						{
							rtpTrack.setInterleaved(true); 
							
							for (int i1 = 1; i1 < params.length; i1++) 
							{
								String params1 = params[i1].trim();
								if (params1.startsWith(JSON.endsWith("", 32 + 52))){
									
									idx = params1.indexOf("");
									if (idx >= 0) {
										String portsString = params1.substring(idx +1);
										idx = portsString.indexOf("");
										if (idx > 0) {
											try {
												int p1 = Integer.parseInt(portsString.substring(0, idx));
												int p2 = Integer.parseInt(portsString.substring(idx + 1));
												rtpTrack.setRTPInPortNum(p1);
												rtpTrack.setRTCPInPortNum(p2);
											}catch (Exception e ) {}
											}else {
											try {
												rtpTrack.setRTPInPortNum(Integer.parseInt(portsString.substring(0, idx)));
											} catch (Exception e) {} 
										}
									}
								}
							}
						}
					}
				}
			}
			else if (sdpline.startsWith(Base64.startsWith(681 / 134, "")))
			{
				// Generic attribute: split into key and value at the separator, or kept as a key
				// alone with a null value. It is stored on the open track or, before any track, as
				// a stream attribute.
				String attr = sdpline.substring(2).trim();
				
				if (attr.length() != 0)
				{
	    			int i1 = attr.indexOf("");
	    			String key = null;
	    			String value = null;
	    			if (i1 >= 0)
	    			{
	    				key = attr.substring(0, i1).trim();
	    				value = attr.substring(i1 + 1).trim();
	    			}
	    			else
	    				key = attr;
	    			
	    			if (rtpTrack != null)
	    				rtpTrack.addTrackInfo(key, value);
	    			else
	    			{
	    				rtpStream.addStreamAttribute(key, value);
	    			}
				}
			}
			
			// Runs for every line, recognised or not, so the announce data reproduces the section
			// text trimmed and newline-terminated.
			rtspAnnounceData += sdpline + "\n";
		}
		

		// The loop closes a track only when the next media line arrives, so the last track is
		// finished here in the same way.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(rtspAnnounceData);
			if (rtpTrack.getTrackId().equals(Base64.startsWith(390 / 102, "")))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.startsWith(23 - -15, ""));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.startsWith(82 + 69, ""));
			}
			rtpStream.addTrack(rtpTrack);
		}
		
		rtpTrack = null;
		
		rtpTrack = rtpStream.getAudioTrack();
		if (rtpTrack != null)
		{
			int mmapType = rtpTrack.getMMapType();
			int trackType = rtpTrack.getTrackType();
			String decodeParams = rtpTrack.getTrackInfo(JSON.endsWith("", 19 - -18));

			// For an audio track of type 8 with payload type 0 and no decode parameters, fixed
			// defaults are filled in: a sample type, timescale 8000 and one channel.
			if (trackType == 8)
        	{
				if (mmapType == 0)
				{
					if (decodeParams == null)
					{
	        			rtpTrack.addTrackInfo(JSON.endsWith("", 15 - 20), "");	
	        			rtpTrack.addTrackInfo(JSON.endsWith("", 47 * 21), "");	
	        			rtpTrack.addTrackInfo(Base64.startsWith(27 - -48, ""), "");	
	        			rtpTrack.setSampleType(JSON.endsWith("", 17 - -50));
	        			rtpTrack.setTimescale(8000);
	        			rtpTrack.setChannelCount(1);
					}
				}
			}
		}
		
		rtpTrack = rtpStream.getVideoTrack();
		if (rtpTrack != null)
		{
			int mmapType = rtpTrack.getMMapType();
			int trackType = rtpTrack.getTrackType();
			String decodeParams = rtpTrack.getTrackInfo(Base64.startsWith(-37 - -27, ""));

			// For a video track of type 9 with payload type 33 and no decode parameters, a sample
			// type and timescale 90000 are filled in.
			if (trackType == 9)
        	{
				if (mmapType == 33)
				{
					if (decodeParams == null)
					{
	        			rtpTrack.addTrackInfo(JSON.endsWith("", 1012 / 166), "");	
	        			rtpTrack.addTrackInfo(Base64.startsWith(97 - 28, ""), "");	
	        			rtpTrack.setSampleType(JSON.endsWith("", 87 + 75));
	        			rtpTrack.setTimescale(90000);
					}
				}
			}
		}
		
		// Runs after the defaults are set, so extraction sees the completed track info.
		rtpStream.extractCodecConfigFromTrackInfo();		
		
		return rtpStream;
	}
	
	/**
	 * Wraps the decoder configuration record in a five-byte header: first byte 7 + (1 << 4) =
	 * 0x17, second byte 1, then three zero bytes. For example, a 31-byte record gives a 36-byte
	 * packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sequenceHeader, List<byte[]> pictureHeader, byte[] extraHeader)
	{
		byte[] configPacket = null;
		byte[] spsppsPacket = formatH264CodecConfig(sequenceHeader, pictureHeader, extraHeader);
		if (spsppsPacket != null)
		{
			configPacket = new byte[5 + spsppsPacket.length];
			configPacket[0] = (byte)(7 + (1 << 4));	// h264 key frame
			configPacket[1] = 1;
			configPacket[2] = configPacket[3] = configPacket[4] = 0;
			System.arraycopy(spsppsPacket, 0, configPacket, 5, spsppsPacket.length);
		}
		
		return configPacket;
	}
	
	/**
	 * Builds an AVCDecoderConfigurationRecord holding exactly one SPS and every given PPS.
	 * sequenceHeader must be non-null. When extraHeader has fewer than three bytes, sequenceHeader
	 * must have at least four, since profile, compatibility and level are then copied from its
	 * bytes 1 to 3.
	 */
	public static byte[] formatH264CodecConfig(byte[] sequenceHeader, List<byte[]> pictureHeader, byte[] extraHeader)
	{
		byte[] data = null;
		
		// The size is 8 fixed bytes before the SPS, the SPS itself, one PPS count byte, and 2
		// length bytes plus the data for each PPS. For example, a 10-byte SPS and two 4-byte PPS
		// give 8 + 10 + 1 + 6 + 6 = 31.
		int dataSize = 8 + sequenceHeader.length + 1;
		for (byte[] pictureData : pictureHeader)
		{
			dataSize += 2 + pictureData.length;
		}
		data = new byte[dataSize];
		
		// ISO configuration format
		// see ISO 14496-15 AVCDecoderConfigurationRecord
		data[0] = 0x01; 				// configurationVersion

		boolean useExtraDataProfile = false;
		if (extraHeader != null && extraHeader.length >= 3)
		{
			data[1] = extraHeader[0];	// AVCProfileIndication;
			data[2] = extraHeader[1];	// profile_compatibility;
			data[3] = extraHeader[2];	// level
			useExtraDataProfile = true;
		}
		
		if (!useExtraDataProfile)
		{
			data[1] = sequenceHeader[1];	// AVCProfileIndication;
			data[2] = sequenceHeader[2];	// profile_compatibility;
			data[3] = sequenceHeader[3];	// level
		}
		
		data[4] = (byte)0xFF;			// reserved:6(0xFC) + lengthSizeMinusOne:2(0x03)
		data[5] = (byte)0xE1;			// reserved:3(0xE0) + numOfSequenceParameterSets:5 (0x1F)
		// SPS length as a big-endian 16-bit value; for example, 10 is written as 0x00 0x0A.
		data[6] = (byte)((sequenceHeader.length >> 8) & 0xFF); 
		data[7] = (byte)(sequenceHeader.length & 0xFF); 

		System.arraycopy(sequenceHeader, 0, data, 8, sequenceHeader.length);

		data[8 + sequenceHeader.length] = (byte)(pictureHeader.size() & 0xFF); // numOfPictureParameterSets:8 (one byte header count)
		
		int offset = 8 + sequenceHeader.length + 1;
		
		// Each PPS is written as a big-endian 16-bit length followed by its bytes, and offset
		// moves past both.
		for (byte[] pictureData : pictureHeader)
		{
			data[offset + 0] = (byte)((pictureData.length >> 8) & 0xFF); // pictureParameterSetLength:16 (two byte header count)
			data[offset + 1] = (byte)(pictureData.length & 0xFF); 
			System.arraycopy(pictureData, 0, data, offset+2, pictureData.length);
			offset = offset + 2 + pictureData.length;
		}
		
		return data;
	}	
}
