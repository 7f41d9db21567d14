package com.lanteza.wms.httpstreamer.smoothstreaming;

import static com.lanteza.wms.httpstreamer.HTTPStreamingTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;
import com.lanteza.wms.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Smooth Streaming through the running server, joined as HTTPStreamingTestHost describes. A manifest or fragment
 * request stops at the session's licence check (HTTPStreamerAdapterBase.markSessionValid), so the run starts behind
 * it with what the adapter calls next: the session's index of the MP4 file. Its fragments' ISO boxes are written with
 * hidden box types (MP4FragmentWriter.stopAtom), and the live stream packetizer cannot be made: its packet handler
 * parses a hidden constant as a number (SmoothStreamingPacketHandler.audioAdjFactor).
 */
class SmoothStreamingTest
{
	static File mp4;
	static QTAtommoov moov;

	public static class Reader extends MediaReaderH264SmoothStreamer
	{
		public Reader()
		{
			randomAccessReaderClass = DirectRandomAccessReader.class.getName();
			setTrackIndexAudio(1);
		}

		@Override
		public void open(String basePath, String fileName)
		{
			super.open(basePath, fileName);
			container = container(mp4, moov);
			cursor = new H264Cursor(moov.getVideoTrack(trackIndexVideo), moov.getAudioTrack(trackIndexAudio), moov.getDataTrack(trackIndexData), cursorType);
			readMetadata();
		}
	}

	@BeforeAll
	static void startServer(@TempDir Path home) throws Exception
	{
		start(home, 19423, HTTPStreamerAdapterSmoothStreamer.class, HTTPStreamerApplicationContextSmoothStreamer.class,
				LiveStreamPacketizerSmoothStreaming.class, "", Reader.class);
		mp4 = new File(appInstance.getStreamStoragePath(), "sample.mp4");
		moov = writeMP4(mp4, 24000);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static HTTPStreamerSessionSmoothStreamer session()
	{
		HTTPStreamerSessionSmoothStreamer session = (HTTPStreamerSessionSmoothStreamer)((HTTPStreamerAdapterSmoothStreamer)adapter).createHTTPSessionInstance();
		session.setAppInstance(appInstance);
		return session;
	}

	static IHTTPStreamerApplicationContext appContext()
	{
		return adapter.getHTTPStreamerAppContext(appInstance.getVHost(), APPLICATION, "_definst_", STREAMER);
	}

	@Test
	void fileIsIndexedIntoManifest() throws Exception
	{
		HTTPStreamerSessionSmoothStreamer session = session();
		HTTPStreamerStreamNameParts name = adapter.resolveStreamName(session, appInstance, false, "sample.mp4");
		IHTTPStreamerSmoothStreamerIndex index = session.getIndex(session, appContext(), name.streamExt, name.resolvedName, 0, -1, 0, null);
		assertNotNull(index);
		assertEquals(2, index.getAllEntries().size());

		// duration and fragment durations in 100 ns units: 24.01 s, a video fragment per key frame (2 s); the video's
		// codec private data (SPS and PPS after start codes)
		String manifest = index.getPlaylistStr();
		List<String> lines = Arrays.asList(manifest.split("\n"));
		assertTrue(manifest.contains("240100000"), manifest);
		assertEquals(12, Collections.frequency(lines, "20000000"), manifest);
		assertTrue(manifest.contains("00000001" + hex(SPS) + "00000001" + hex(PPS)), manifest);
	}

	// the multicast authorizer that the module and the server listener start per configured host (their property
	// names are hidden, so it is acquired here as they do); it answers on its fixed port 9430
	@Test
	void multicastAuthorizerAnswersRequests() throws Exception
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = authorizers.acquireAuthorizer("127.0.0.1");
		try (DatagramSocket client = new DatagramSocket())
		{
			client.setSoTimeout(5000);
			// "SL", 0, 0, type 0 (request), sequence 7, state 1, name "live" and no remote address
			byte[] request = {'S', 'L', 0, 0, 0, 0, 0, 0, 7, 0, 1, 0, 4, 0, 'l', 'i', 'v', 'e'};
			client.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
			DatagramPacket response = new DatagramPacket(new byte[1500], 1500);
			client.receive(response);
			byte[] expected = request.clone();
			expected[4] = 1;
			assertArrayEquals(expected, Arrays.copyOf(response.getData(), response.getLength()));
		}
		finally
		{
			assertTrue(authorizers.releaseAuthorizer(id));
		}
	}

	// a live repeater item whose time does not fit the chunk header's 24 bits: 0xFFFFFF there, the full time after
	// the header, and the count it returns covers them all
	@Test
	void repeaterItemTimeAbove24BitsIsSentAsExtendedTimestamp() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new SmoothStreamerLiveRepeaterPlayer().packetOutput(out, new byte[] {7}, 0, 1, new byte[] {8, 9}, 0, 2, 0x1000001L, 18, new AMFObj(5), new byte[64], 4096);
		assertArrayEquals(new byte[] {5, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, 3, 18, 1, 0, 0, 0, 1, 0, 0, 1, 7, 8, 9}, out.toByteArray());
		assertEquals(out.size(), written);
	}

	static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
