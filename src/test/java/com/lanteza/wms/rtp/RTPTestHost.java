package com.lanteza.wms.rtp;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpTestHost;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * RTP sessions on the running server (ServerTestHost), carried on behind the points where a run stops:
 * - RTSP requests and responses, SDP lines and the RTP transport header are read and written under hidden
 *   names, so an RTSP session never gets past its request parse (and, behind it, the licence information of
 *   the connection counter): a session's RTPStream and RTPTrack are built here with what an SDP / SETUP names
 *   (track type, sample type, clock rate, ports), then run through the RTPStream / RTPTrack calls that
 *   RTSPCore (ANNOUNCE, SETUP, RECORD / DESCRIBE, SETUP, PLAY) and RTPMediaCaster.openRTPSession make;
 * - the depacketizers of the vhost's RTP config file and the packetizer class names of RTPContext are hidden:
 *   the real classes are registered as those would register them;
 * - the stream types file (type names, live flag) is read under hidden names: the application's streams are of
 *   type "live", the RTP play stream type (a hidden name, "") plays through MediaStreamRTPPlay, and a play
 *   session's stream is live as its type's flag would make it;
 * - the live receiver's first-packet licence check is started behind.
 */
public class RTPTestHost
{
	public static final String APPLICATION = "rtp";

	public static IApplicationInstance application() throws Exception
	{
		IApplicationInstance appInstance = RtmpTestHost.application(APPLICATION, MediaStreamLive.class.getName(), MediaStreamRTPPlay.class.getName());
		VHost vhost = (VHost)ServerTestHost.vhost();
		StreamItem live = new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		vhost.getStreamTypes().getStreamDefs().put("live", live);
		appInstance.setStreamType("live");
		return appInstance;
	}

	public static void addDePacketizer(String name, Class<?> dePacketizerClass)
	{
		RTPContext rtpContext = ServerTestHost.vhost().getRTPContext();
		RTPDePacketizerItem item = new RTPDePacketizerItem(name, dePacketizerClass.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
		rtpContext.getDePacketizerList().put(name, item);
	}

	// an RTP session of the application with one stream (mode 1 play, 2 publish)
	public static RTPStream session(IApplicationInstance appInstance, String streamName, int mode)
	{
		RTPContext rtpContext = ServerTestHost.vhost().getRTPContext();
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpContext.getSessions().addSession(session);
		RTPStream rtpStream = new RTPStream(rtpContext, APPLICATION + "/" + streamName);
		rtpStream.setMode(mode);
		rtpStream.setOutHost("127.0.0.1");
		session.addRTSPStream(rtpStream);
		session.setAppInstance(appInstance);
		rtpStream.setAppName(APPLICATION);
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName(streamName);
		rtpStream.setCheckSSRC(false);
		return rtpStream;
	}

	// ANNOUNCE (a session description of one track), SETUP, RECORD of a publishing stream
	public static IMediaStream publish(IApplicationInstance appInstance, String streamName, int trackType, String sampleType, int timescale, int inPort) throws Exception
	{
		RTPStream rtpStream = session(appInstance, streamName, 2);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setSampleType(sampleType);
		track.setTimescale(timescale);
		track.setRTPInPortNum(inPort);
		track.setRTCPInPortNum(inPort + 1);

		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.announce(status);
		rtpStream.createStream(status, appInstance);
		track.setup(status, null);
		track.play(status, false);
		rtpStream.record(status);
		IMediaStream stream = rtpStream.getStream();
		Field receiver = MediaStreamLive.class.getDeclaredField("liveReceiver");
		receiver.setAccessible(true);
		Field check = LiveReceiver.class.getDeclaredField("firstPacketCheck");
		check.setAccessible(true);
		check.set(receiver.get(stream), false);
		return stream;
	}

	// an H.264 camera (RFC 6184): every 10th frame an SPS, PPS and IDR aggregate, else one slice; 30 fps
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	// a slice: first_mb_in_slice 0, slice_type 7 (I) or 5 (P), then bytes that count up to the frame's number + 9
	static byte[] frame(int i)
	{
		byte[] nal = new byte[10];
		nal[0] = (byte)(i % 10 == 0 ? 0x65 : 0x41);
		nal[1] = (byte)(i % 10 == 0 ? 0x88 : 0x98);
		for (int k = 2; k < nal.length; k++)
			nal[k] = (byte)(i + k);
		return nal;
	}

	public static void sendCamera(int port, int from, int count) throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket())
		{
			for (int i = from; i < from + count; i++)
			{
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				if (i % 10 == 0)
				{
					payload.write(24);
					for (byte[] nal : new byte[][] {SPS, PPS, frame(i)})
					{
						payload.write(0);
						payload.write(nal.length);
						payload.write(nal);
					}
				}
				else
					payload.write(frame(i));
				byte[] packet = new byte[12 + payload.size()];
				packet[0] = (byte)0x80;
				packet[1] = (byte)(0x80 | 96);
				packet[2] = (byte)(i >> 8);
				packet[3] = (byte)i;
				long timestamp = i * 3000L;
				for (int b = 0; b < 4; b++)
					packet[4 + b] = (byte)(timestamp >> (24 - 8 * b));
				System.arraycopy(payload.toByteArray(), 0, packet, 12, payload.size());
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(33);
			}
		}
	}

	// an MPEG-TS over UDP source: its PAT and PMT (one H.264 and one AAC stream), sent a few times as a multiplexer
	// repeats them
	public static void sendTransportStreamTables(int port) throws Exception
	{
		byte[] tables = new byte[2 * TransportStreamUtils.TS_PACKETLEN];
		try (DatagramSocket socket = new DatagramSocket())
		{
			for (int i = 0; i < 3; i++)
			{
				TransportStreamUtils.fillPAT(tables, 0, i);
				TransportStreamUtils.fillPMT(tables, TransportStreamUtils.TS_PACKETLEN, i, false, 0x100, 0x101, 0x102,
						TransportStreamUtils.STREAMTYPE_VIDEO_H264, TransportStreamUtils.STREAMTYPE_AUDIO_AAC, null, null, false);
				socket.send(new DatagramPacket(tables, tables.length, InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(33);
			}
		}
	}
}
