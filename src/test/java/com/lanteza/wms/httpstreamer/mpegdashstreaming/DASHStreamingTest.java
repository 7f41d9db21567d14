package com.lanteza.wms.httpstreamer.mpegdashstreaming;

import static com.lanteza.wms.httpstreamer.HTTPStreamingTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.MediaReaderH264MPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater.MPEGDashStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MPEG-DASH through the running server, joined as HTTPStreamingTestHost describes. A manifest or segment request
 * stops at the session's licence check (HTTPStreamerAdapterBase.markSessionValid), so the runs start behind it with
 * what the adapter calls next: the live stream packetizer of the published stream and the session's index of the MP4
 * file. Both runs stop further on at hidden names: the segments' ISO boxes are written with hidden box types
 * (MP4FragmentWriter.stopAtom copies four bytes of ""), and the file manifest fills a template whose placeholders are
 * hidden (HTTPStreamerMPEGDashIndex.buildManifest); the tests show what runs before those points.
 */
class DASHStreamingTest
{
	static File mp4;
	static QTAtommoov moov;

	public static class Reader extends MediaReaderH264MPEGDash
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
		start(home, 19421, HTTPStreamerAdapterMPEGDashStreamer.class, HTTPStreamerApplicationContextMPEGDashStreamer.class,
				LiveStreamPacketizerMPEGDash.class, "", Reader.class);
		mp4 = new File(appInstance.getStreamStoragePath(), "sample.mp4");
		moov = writeMP4(mp4, 24000);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static HTTPStreamerSessionMPEGDash session()
	{
		HTTPStreamerSessionMPEGDash session = (HTTPStreamerSessionMPEGDash)((HTTPStreamerAdapterMPEGDashStreamer)adapter).createHTTPSessionInstance();
		session.setAppInstance(appInstance);
		return session;
	}

	static IHTTPStreamerApplicationContext appContext()
	{
		return adapter.getHTTPStreamerAppContext(appInstance.getVHost(), APPLICATION, "_definst_", STREAMER);
	}

	@Test
	void publishedStreamIsCutIntoSegmentsAtKeyFrames() throws Exception
	{
		IMediaStream stream = publish("myStream");
		sendLive(stream, 25000);
		waitFor(() -> appInstance.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false) != null);
		LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)appInstance.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertNotNull(packetizer);

		// the segment ends, as the packetizer hands them to its live repeater: a segment ends with the audio that
		// follows a key frame (every 2 s) which lies at least the segment duration (10 s, less 500 ms) after the
		// segment's first key frame
		waitFor(() -> segmentEnds(packetizer).size() >= 2);
		List<Long> ends = segmentEnds(packetizer);
		assertTrue(ends.size() >= 2);
		assertTrue(ends.get(0) >= 10000 && ends.get(0) < 10000 + 48, "" + ends);
		assertTrue(ends.get(1) >= ends.get(0) + 9500 && ends.get(1) % KEYFRAMEINTERVAL < 48, "" + ends);
	}

	static List<Long> segmentEnds(LiveStreamPacketizerMPEGDash packetizer)
	{
		List<MPEGDashRepeaterHolder> holders = new ArrayList<MPEGDashRepeaterHolder>();
		packetizer.getRepeaterItemsMPEGDash(holders, 0);
		List<Long> ends = new ArrayList<Long>();
		for (MPEGDashRepeaterHolder holder : holders)
			if (holder.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_END)
				ends.add(holder.getTimecode());
		return ends;
	}

	@Test
	void segmentStartWithoutOriginContextReachesTheRepeater()
	{
		MPEGDashRepeaterHolderSerialized sent = new MPEGDashRepeaterHolder(1, 2, 0, 7, 10, 1000, null, null).serialize();
		assertNotNull(sent.getHeader());
		MPEGDashRepeaterHolder received = MPEGDashRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen());
		assertEquals(MPEGDashRepeaterHolder.REPEATER_START, received.getRepeaterType());
		assertEquals(7, received.getVideoCodec());
		assertNull(received.getOriginRepeaterContext());
	}

	// a live repeater item whose time does not fit the chunk header's 24 bits: 0xFFFFFF there, the full time after
	// the header
	@Test
	void repeaterItemTimeAbove24BitsIsSentAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MPEGDashStreamerLiveRepeaterPlayer().packetOutput(out, new byte[] {7}, 0, 1, new byte[] {8, 9}, 0, 2, 0x1000001L, 18, new AMFObj(5), new byte[64], 4096);
		assertArrayEquals(new byte[] {5, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, 3, 18, 1, 0, 0, 0, 1, 0, 0, 1, 7, 8, 9}, out.toByteArray());
	}

	@Test
	void fileIsIndexedThroughItsMediaReader() throws Exception
	{
		HTTPStreamerSessionMPEGDash session = session();
		HTTPStreamerStreamNameParts name = adapter.resolveStreamName(session, appInstance, false, "sample.mp4");
		IHTTPStreamerMPEGDashIndex index = session.getIndex(appContext(), session, "sample.mp4", name.streamExt, name.resolvedName, 0, -1, 0, new TimedTextRequest(), null);
		assertNotNull(index);
		assertEquals(1, index.getNumStreams());
		assertEquals(1, index.getBitratesVideo().size());
		assertEquals(1, index.getBitratesAudio().size());
	}

	// the file's bitrates, as the index lists them, lead back to the file's stream name
	@Test
	void bitrateStringsLeadToTheStreamName() throws Exception
	{
		HTTPStreamerSessionMPEGDash session = session();
		HTTPStreamerStreamNameParts name = adapter.resolveStreamName(session, appInstance, false, "sample.mp4");
		IHTTPStreamerMPEGDashIndex index = session.getIndex(appContext(), session, "sample.mp4", name.streamExt, name.resolvedName, 0, -1, 0, new TimedTextRequest(), null);
		String streamName = index.getStreamNames().get(0);
		assertNotNull(streamName);
		assertEquals(streamName, index.bitrateStrToStreamName(index.getBitratesStrings().get(0)));
		assertEquals(streamName, index.bitrateAudioStrToStreamName(index.getBitratesAudio().get(0)));
		assertEquals(streamName, index.bitrateVideoStrToStreamName(index.getBitratesVideo().get(0)));
	}

	// the list based audio manifest (profile 2, manifest type 4) of the file lists its audio representation's
	// segments, one a line (the audio part of the manifest has no hidden placeholders to fill)
	@Test
	void audioListManifestListsTheAudioSegments() throws Exception
	{
		HTTPStreamerSessionMPEGDash session = session();
		HTTPStreamerStreamNameParts name = adapter.resolveStreamName(session, appInstance, false, "sample.mp4");
		IHTTPStreamerMPEGDashIndex index = session.getIndex(appContext(), session, "sample.mp4", name.streamExt, name.resolvedName, 0, -1, 0, new TimedTextRequest(), null);
		String manifest = index.getManifest(2, IMPEGDashConstants.MANIFESTID_LISTBASED_AUDIO).getManifest();
		for (int chunk = 1; chunk <= 3; chunk++)
			assertTrue(manifest.contains(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + "000" + chunk + "\n"), manifest);
	}
}
