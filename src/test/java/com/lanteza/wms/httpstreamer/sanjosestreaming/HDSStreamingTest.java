package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static com.lanteza.wms.httpstreamer.HTTPStreamingTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HDS through the running server, joined as HTTPStreamingTestHost describes. A manifest, bootstrap or fragment request
 * stops at the session's licence check (HTTPStreamerAdapterBase.markSessionValid), so the run starts behind it with
 * what the adapter calls next: the session's index of the MP4 file. The live stream packetizer stops at a hidden box
 * name when it starts a fragment (LiveStreamPacketizerSanJose.startChunk), and the file fragments' mdat header is
 * left out for the same reason (LiveStreamPacketizerSanJoseChunk.addMDATHeader): the FLV tags that the fragments carry
 * are complete.
 */
class HDSStreamingTest
{
	static File mp4;
	static QTAtommoov moov;

	public static class Reader extends MediaReaderH264SanJose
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
		start(home, 19422, HTTPStreamerAdapterSanJoseStreamer.class, HTTPStreamerApplicationContextSanJoseStreamer.class,
				LiveStreamPacketizerSanJose.class, "", Reader.class);
		mp4 = new File(appInstance.getStreamStoragePath(), "sample.mp4");
		moov = writeMP4(mp4, 24000);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			blocks.add(block.toByteArray(true));
		return join(blocks);
	}

	static HTTPStreamerSessionSanJose session()
	{
		HTTPStreamerSessionSanJose session = (HTTPStreamerSessionSanJose)((HTTPStreamerAdapterSanJoseStreamer)adapter).createHTTPSessionInstance();
		session.setAppInstance(appInstance);
		return session;
	}

	static IHTTPStreamerApplicationContext appContext()
	{
		return adapter.getHTTPStreamerAppContext(appInstance.getVHost(), APPLICATION, "_definst_", STREAMER);
	}

	@Test
	void fileIsIndexedIntoManifestBootstrapAndFragments() throws Exception
	{
		HTTPStreamerSessionSanJose session = session();
		HTTPStreamerStreamNameParts name = adapter.resolveStreamName(session, appInstance, false, "sample.mp4");
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext(), session, "sample.mp4", name.streamExt, name.resolvedName, 0, -1, 0, new TimedTextRequest(), null);
		assertNotNull(index);

		// the manifest holds the stream's duration and its bootstrap info (base64)
		String manifest = index.getPlaylistStr();
		byte[] bootstrap = index.getABSTData("");
		assertTrue(manifest.contains("24.01"), manifest);
		assertTrue(manifest.contains(Base64.getEncoder().encodeToString(bootstrap)), manifest);

		// a fragment of 10 s: FLV tags, the video codec config first after the data tags of the same time
		// (track handler types are hidden, so the video track counts as a data track too)
		LiveStreamPacketizerSanJoseChunk fragment = index.getChunk(0, 1);
		assertEquals(10000, fragment.getDuration());
		byte[] tags = bytes(fragment);
		byte[] config = videoConfig();
		int pos = 0;
		while (tags[pos] == 18)
			pos += 11 + tagSize(tags, pos) + 4;
		assertEquals(9, tags[pos]);
		assertEquals(config.length, tagSize(tags, pos));
		assertArrayEquals(config, Arrays.copyOfRange(tags, pos + 11, pos + 11 + config.length));
	}

	static int tagSize(byte[] tags, int pos)
	{
		return ((tags[pos + 1] & 0xff) << 16) | ((tags[pos + 2] & 0xff) << 8) | (tags[pos + 3] & 0xff);
	}
}
