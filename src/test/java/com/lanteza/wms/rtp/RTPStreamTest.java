package com.lanteza.wms.rtp;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.JSON;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionData;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.util.RTCPUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A camera publishes H.264 over RTP (UDP) to the running server, and an RTP session plays a live stream back out
 * as RTP to a receiver on this machine; both start behind the hidden names listed in RTPTestHost.
 */
class RTPStreamTest
{
	@TempDir
	static Path home;
	static IApplicationInstance appInstance;

	@BeforeAll
	static void start() throws Exception
	{
		ServerTestHost.start(home, 19440);
		appInstance = RTPTestHost.application();
		RTPTestHost.addDePacketizer("H264", RTPDePacketizerRFC3984H264.class);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static boolean contains(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return true;
		return false;
	}

	@Test
	void cameraStreamComesInAsLiveStream() throws Exception
	{
		IMediaStream stream = RTPTestHost.publish(appInstance, "camera", 9, "H264", 90000, 19442);
		RTPTestHost.sendCamera(19442, 0, 60);
		Thread.sleep(500);

		// the depacketized frames: an AVC sequence header with the camera's SPS and PPS, key frames with the
		// IDR and inter frames with the slice, each NAL unit with its 4 byte length
		List<AMFPacket> video = new ArrayList<AMFPacket>();
		for (AMFPacket packet : stream.getPlayPackets())
			if (packet.getType() == 9)
				video.add(packet);
		byte[] config = video.get(0).getData();
		assertArrayEquals(new byte[] {0x17, 0}, Arrays.copyOf(config, 2));
		assertTrue(contains(config, RTPTestHost.SPS) && contains(config, RTPTestHost.PPS));
		int keyFrames = 0;
		int lastFrame = -1;
		for (AMFPacket packet : video.subList(1, video.size()))
		{
			byte[] data = packet.getData();
			assertEquals(1, data[1]);
			int i = (data[data.length - 1] - 9) & 0xff;	// the frame's number, from its last byte
			assertArrayEquals(RTPTestHost.frame(i), Arrays.copyOfRange(data, data.length - 10, data.length));
			assertArrayEquals(new byte[] {0, 0, 0, 10}, Arrays.copyOfRange(data, data.length - 14, data.length - 10));
			assertEquals(i % 10 == 0 ? 0x17 : 0x27, data[0]);
			assertTrue(lastFrame < 0 || i == lastFrame + 1, "frame " + i + " after " + lastFrame);
			lastFrame = i;
			keyFrames += i % 10 == 0 ? 1 : 0;
		}
		assertTrue(video.size() > 30 && keyFrames >= 3, video.size() + " frames");
	}

	@Test
	void liveStreamIsPlayedOutAsRTP() throws Exception
	{
		RTPTestHost.publish(appInstance, "studio", 9, "H264", 90000, 19446);
		RTPTestHost.sendCamera(19446, 0, 40);

		// DESCRIBE: a track with the packetizer of the live stream's codec; SETUP: the client's ports; PLAY
		ServerTestHost.vhost().getRTPContext().putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()));
		RTPStream rtpStream = RTPTestHost.session(appInstance, "studio", 1);
		rtpStream.setLive(true);
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.getSession().setDescribe(true);
		rtpStream.describe(rtpStream.getSession(), -1, status);
		rtpStream.createStream(status, appInstance);
		RTPTrack track = rtpStream.getVideoTrack();
		track.setRTPOutPortNum(19444);
		track.setRTCPOutPortNum(19445);
		List<byte[]> received = new ArrayList<byte[]>();
		try (DatagramSocket client = new DatagramSocket(19444, InetAddress.getByName("127.0.0.1")))
		{
			client.setSoTimeout(500);
			track.setup(status, null);
			track.play(status, false);
			rtpStream.play(status);
			// the session's idle handler sends what the player has, as RTPUtils.startRTPPull registers it
			RTPIdleHandler idleHandler = new RTPIdleHandler(rtpStream.getSession());
			ServerTestHost.vhost().getIdleWorkers().registerIdleClient(idleHandler);
			RTPTestHost.sendCamera(19446, 40, 30);
			try
			{
				while (true)
				{
					DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
					client.receive(packet);
					received.add(Arrays.copyOf(packet.getData(), packet.getLength()));
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			ServerTestHost.vhost().getIdleWorkers().unregisterIdleClient(idleHandler);
		}
		assertEquals(200, status.getResponseCode());

		// RTP version 2 packets in sequence, one a frame at 90 kHz, with the camera's NAL units: the frames from
		// the last key frame before PLAY on, in order, each key frame an aggregate (STAP-A) of SPS, PPS and IDR
		assertTrue(received.size() >= 25, received.size() + " packets");
		int lastFrame = -1;
		for (int n = 0; n < received.size(); n++)
		{
			byte[] packet = received.get(n);
			assertEquals(2, (packet[0] & 0xff) >> 6);
			if (n > 0)
			{
				byte[] last = received.get(n - 1);
				assertEquals(1, (((packet[2] & 0xff) << 8 | (packet[3] & 0xff)) - ((last[2] & 0xff) << 8 | (last[3] & 0xff))) & 0xffff);
				long step = (ByteBuffer.wrap(packet, 4, 4).getInt() - ByteBuffer.wrap(last, 4, 4).getInt()) & 0xffffffffL;
				assertEquals(3000, step, 100);
			}
			List<byte[]> units = new ArrayList<byte[]>();
			if ((packet[12] & 0x1f) == 24)
			{
				for (int pos = 13; pos < packet.length; pos += 2 + ((packet[pos] & 0xff) << 8 | (packet[pos + 1] & 0xff)))
					units.add(Arrays.copyOfRange(packet, pos + 2, pos + 2 + ((packet[pos] & 0xff) << 8 | (packet[pos + 1] & 0xff))));
			}
			else
				units.add(Arrays.copyOfRange(packet, 12, packet.length));
			byte[] frame = units.get(units.size() - 1);
			int i = (frame[frame.length - 1] - 9) & 0xff;
			assertArrayEquals(RTPTestHost.frame(i), frame);
			if (i % 10 == 0)
				assertArrayEquals(RTPTestHost.SPS, units.get(0));
			assertTrue(lastFrame < 0 || i == lastFrame + 1);
			if (lastFrame < 0)
				assertEquals(0, i % 10);
			lastFrame = i;
		}
	}

	// the camera's RTCP sender report (its SSRC, the camera's, then NTP time, RTP time and counts) is answered
	// with a receiver report whose report block names that SSRC
	@Test
	void senderReportIsAnsweredWithReceiverReportForItsSource() throws Exception
	{
		RTPTestHost.publish(appInstance, "lobby", 9, "H264", 90000, 19452);
		RTPTestHost.sendCamera(19452, 0, 5);
		byte[] sr = {(byte)0x80, (byte)200, 0, 6, 0, 0, 0, 0, 0, 0, 0, 1, 0x12, 0x34, 0x56, 0x78, 0, 0, 0x2E, (byte)0xE0, 0, 0, 0, 5, 0, 0, 0, 80};
		byte[] rr = new byte[1500];
		DatagramPacket reply = new DatagramPacket(rr, rr.length);
		try (DatagramSocket camera = new DatagramSocket())
		{
			camera.setSoTimeout(1000);
			camera.send(new DatagramPacket(sr, sr.length, InetAddress.getByName("127.0.0.1"), 19453));
			camera.receive(reply);
		}
		assertEquals(32, reply.getLength());
		assertEquals((byte)201, rr[1]);
		assertArrayEquals(Arrays.copyOfRange(sr, 4, 8), Arrays.copyOfRange(rr, 8, 12));
	}

	// the depacketizer splits each log message at the line separator, a system property read under a hidden name
	// (an empty key throws): the run starts behind its log methods; it stops at the log line of the first table
	// it reads, whose toString reads that property too
	public static class DePacketizerMPEGTS extends RTPDePacketizerMPEGTS
	{
		static ProgramAssociationTable pat = null;

		public void logFatal(String msg) {}
		public void logError(String msg) {}
		public void logError(String msg, Exception e) {}
		public void logWarn(String msg) {}
		public void logInfo(String msg) {}
		public void logDebug(String msg) {}

		public void patAvailable(ProgramAssociationTable pat)
		{
			DePacketizerMPEGTS.pat = pat;
			super.patAvailable(pat);
		}
	}

	@Test
	void transportStreamOverUDPReachesItsDePacketizer() throws Exception
	{
		RTPTestHost.addDePacketizer("MPEGTS", DePacketizerMPEGTS.class);
		RTPTestHost.publish(appInstance, "channel", 0, "MP2T", 90000, 19448);
		RTPTestHost.sendTransportStreamTables(19448);
		Thread.sleep(200);

		ProgramAssociationTable.ProgramEntry program = DePacketizerMPEGTS.pat.programs.get(TransportStreamUtils.PROGRAM_NUMBER);
		assertEquals(TransportStreamUtils.PMT_PID, program.pmtPID);
	}

	// an SDP file in the application's content folder, played as a stream of the rtp media caster: the caster's
	// session description provider class is named by a hidden string (property and default), so it is made as
	// createDataProvider makes it; the SDP text then stops in RTPUtils.decodeStreamInfo (hidden line separator and
	// line markers), behind which the stream runs as cameraStreamComesInAsLiveStream runs it
	@Test
	void sdpFileOfTheContentFolderIsTheStreamsSessionDescription() throws Exception
	{
		String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=studio\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 19450 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
		Path content = Files.createDirectories(Path.of(appInstance.getStreamStoragePath()));
		Files.writeString(content.resolve("studio.sdp"), sdp);
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire("studio.sdp", new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName()));
		RTPMediaCaster caster = (RTPMediaCaster)item.getMediaCaster();
		RTPSessionDescriptionDataProviderBasic provider = new RTPSessionDescriptionDataProviderBasic();
		provider.init(caster);
		Field dataProvider = RTPMediaCaster.class.getDeclaredField("dataProvider");
		dataProvider.setAccessible(true);
		dataProvider.set(caster, provider);

		// what the caster's reconnector opens: the file's text, with the ports the SDP names (none negotiated)
		RTPSessionDescriptionData data = caster.getStreamInfo("studio.sdp", 0);
		assertTrue(data.isValid());
		assertEquals(sdp, data.getSessionDescriptionData());
		assertFalse(data.isPortsNegotiated());
		// a name with no file in the folder gives no session description, so no session is opened
		assertFalse(caster.getStreamInfo("absent.sdp", 0).isValid());
		item.release();
	}

	// a describe on a session that a module redirects is answered once, with the redirect
	@Test
	void redirectedDescribeGetsOneReply() throws Exception
	{
		RTPStream rtpStream = RTPTestHost.session(appInstance, "moved", 1);
		rtpStream.getSession().redirectSession("rtsp://127.0.0.1/rtp/elsewhere", 302);
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(new RtmpSessionInfo(false, ""), "", 34, false);
		RTSPResponseMessages response = new RTSPResponseMessages(new RtmpResponseMessage(""));
		RTSPCore.describe(rtpStream.getSession(), new RTSPRequestMessage(rtmpRequest, new byte[0], 0, 0), response);
		assertEquals(1, response.getMessageCount());
	}

	// an interleaved packet that comes while a request waits, when the retried request isn't deferred again (its
	// method name is hidden, so it is refused): the packet goes to its channel's handler once
	@Test
	void packetAfterDeferredRequestIsDecodedOnce() throws Exception
	{
		RTPStream rtpStream = RTPTestHost.session(appInstance, "waiting", 1);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setRTSPSessionId(rtpStream.getSession().getSessionId());
		List<byte[]> packets = new ArrayList<byte[]>();
		sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, length) -> packets.add(Arrays.copyOfRange(buffer, offset, offset + length)));
		RtmpRequestMessage deferred = new RtmpRequestMessage(sessionInfo, "", 34, false);
		deferred.setVHost(ServerTestHost.vhost());
		deferred.setBody(org.apache.mina.common.ByteBuffer.wrap(new byte[0]));
		sessionInfo.setPendingRequest(deferred);

		RtmpRequestMessage data = new RtmpRequestMessage(sessionInfo, "", 34, false);
		data.setType(2);
		data.setBody(org.apache.mina.common.ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 7, 8}));
		RTSPRequestAdapter.service(null, data, new RtmpResponseMessage(""));
		assertEquals(1, packets.size());
		assertArrayEquals(new byte[] {7, 8}, packets.get(0));
	}

	// an RTSP request tunneled over HTTP whose base64 text comes in two POST reads, the first of 2 characters:
	// the whole request is decoded and reaches the vhost's RTSP request validator
	@Test
	void tunneledRequestSplitAfterTwoCharactersIsDecodedWhole() throws Exception
	{
		IoSession getSession = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (proxy, method, args) ->
			method.getName().equals("getAttribute") ? new RtmpSessionInfo(false, "") : null);
		IoSession postSession = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (proxy, method, args) ->
			method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : method.getName().equals("equals") ? (Object)(proxy == args[0]) : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(ServerTestHost.vhost().getRTPContext(), "tunnel");
		tunnel.setResponseSession(getSession);
		List<RTSPRequestMessage> requests = new ArrayList<RTSPRequestMessage>();
		IVHostRTSPRequestValidator validator = ServerTestHost.vhost().getRTSPRequestValidator();
		ServerTestHost.vhost().setRTSPRequestValidator(request -> !requests.add(request));
		try
		{
			String text = Base64.getEncoder().encodeToString("OPTIONS rtsp://127.0.0.1/rtp RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes());
			for (String part : new String[] {text.substring(0, 2), text.substring(2)})
			{
				RtmpRequestMessage post = new RtmpRequestMessage();
				post.setBody(org.apache.mina.common.ByteBuffer.wrap(part.getBytes()));
				post.setContentLength(part.length());
				tunnel.handleMessage(postSession, post, new RtmpResponseMessage(""), false);
			}
		}
		finally
		{
			ServerTestHost.vhost().setRTSPRequestValidator(validator);
		}
		assertEquals(1, requests.size());
	}

	// a stream's JSON settings with a number for the UDP managed delivery delay and count (the setting names are
	// hidden and read "", so the one entry stands for each setting)
	@Test
	void jsonSettingsGiveManagedDeliveryDelayAndCount() throws Exception
	{
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 20}"));
		assertEquals(20, context.udpManagedDeliveryDelay.get(0));
		assertEquals(20, context.udpManagedDeliveryCount.get(0));
	}

	// a SAP listener whose socket can't join its group (the group address is hidden and reads "", no multicast
	// address) waits a receive timeout a round until it quits, and logs no error each round
	@Test
	void sapListenerWithoutSocketWaitsUntilQuit() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		AtomicInteger errors = new AtomicInteger();
		Server.logNotifier = (level, msg, stream, category, eventName, status, fields) -> errors.addAndGet(Thread.currentThread() == listener ? 1 : 0);
		try
		{
			listener.setPort(19454);
			listener.setDaemon(true);
			listener.start();
			Thread.sleep(500);
			listener.quit();
			listener.join(1000);
		}
		finally
		{
			Server.logNotifier = null;
		}
		assertFalse(listener.isAlive());
		assertTrue(errors.get() < 10, errors.get() + " log events");
	}

	// an MP3 frame longer than one packet goes out in fragments, each with its offset in the frame in the
	// RFC 2250 payload header after the RTP header
	@Test
	void mp3FrameFragmentsCarryTheirOffsets() throws Exception
	{
		RTPStream rtpStream = RTPTestHost.session(appInstance, "radio", 1);
		RTPTrack track = new RTPTrack("trackID=2");
		rtpStream.addTrack(track);
		track.setTimescale(44100);
		track.setInterleaved(true);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(appInstance, rtpStream.getSession());
		AMFPacket frame = new AMFPacket(8, 0, 1 + 2000);
		frame.getData()[0] = 0x2F;	// MP3
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, frame, 0);

		// interleaved: '$', channel and length, then the RTP packet
		ByteBuffer sent = ByteBuffer.wrap(out.toByteArray());
		List<Integer> offsets = new ArrayList<Integer>();
		while (sent.hasRemaining())
		{
			int length = sent.getInt(sent.position()) & 0xffff;
			offsets.add((int)sent.getShort(sent.position() + 4 + 12 + 2));
			sent.position(sent.position() + 4 + length);
		}
		assertEquals(Arrays.asList(0, 1356), offsets);
	}

	// the sender report made of a track's RTP-Info rtptime (RTSP pull): an RTCP SR with the track's SSRC and RTP time
	@Test
	void senderReportOfATrackCarriesItsSourceAndRTPTime()
	{
		RTPTrack track = new RTPTrack("trackID=1");
		track.setSSRC(0x12345678L);
		byte[] sr = RTCPUtils.createSenderReport(track, RTCPUtils.toNtpTime(System.currentTimeMillis()), 90000, 0, 0);
		assertEquals(28, sr.length);
		assertArrayEquals(new byte[] {(byte)0x80, (byte)200, 0, 6, 0x12, 0x34, 0x56, 0x78}, Arrays.copyOf(sr, 8));
		assertEquals(90000, ByteBuffer.wrap(sr, 16, 4).getInt());
	}
}
