package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static com.lanteza.wms.httpstreamer.HTTPStreamingTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HLS through the running server: the HLS streamer, its live stream packetizer and the MP4 reader joined to the
 * vhost and application as HTTPStreamingTestHost describes. A playlist or chunk request stops at the session's
 * licence check (HTTPStreamerAdapterBase.markSessionValid), so the runs start behind it, with what the adapter calls
 * next: the live packetizer of the published stream, and the session's index of the MP4 file.
 */
class HLSStreamingTest
{
	static File mp4;
	static QTAtommoov moov;

	// the MP4 reader, opened just behind the atom parse that stops at the first (hidden) atom name
	public static class Reader extends MediaReaderH264Cupertino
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
		start(home, 19420, HTTPStreamerAdapterCupertinoStreamer.class, HTTPStreamerApplicationContextCupertinoStreamer.class,
				LiveStreamPacketizerCupertino.class, "cupertino", Reader.class);
		mp4 = new File(appInstance.getStreamStoragePath(), "sample.mp4");
		moov = writeMP4(mp4, 24000);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			blocks.add(block.toByteArray(true));
		return join(blocks);
	}

	static List<String> durations(String playlist)
	{
		List<String> durations = new ArrayList<String>();
		for (String line : playlist.split("\n"))
			if (line.matches("\\d+\\.\\d+"))
				durations.add(line);
		return durations;
	}

	// an MPEG-TS segment: 188 byte packets with the sync byte, the PAT (PID 0) first
	static void assertTransportStream(byte[] ts)
	{
		assertTrue(ts.length > 188 * 4);
		assertEquals(0, ts.length % 188);
		for (int i = 0; i < ts.length; i += 188)
			assertEquals(0x47, ts[i] & 0xff);
		assertEquals(0, ((ts[1] & 0x1f) << 8) | (ts[2] & 0xff));
	}

	@Test
	void publishedStreamIsPacketizedIntoPlaylistAndChunks() throws Exception
	{
		IMediaStream stream = publish("myStream");
		sendLive(stream, 25000);

		waitFor(() -> appInstance.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false) != null);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertNotNull(packetizer);
		waitFor(() -> packetizer.getChunkCount() >= 2);
		assertTrue(packetizer.getChunkCount() >= 2);
		// the playlist's tags and chunk names are hidden strings; its chunk durations are written
		assertEquals(Arrays.asList("10.0", "10.0"), durations(packetizer.getPlaylistStr()).subList(0, 2));
		LiveStreamPacketizerCupertinoChunk first = packetizer.getChunkByFilename("media_" + packetizer.getFirstChunkId() + ".ts");
		assertNotNull(first);
		assertEquals(10000, first.getDuration(), 200);
		assertTransportStream(bytes(first));
	}

	// an H.265 key frame of a live stream: its PES carries the H.265 access unit delimiter, the VPS, SPS and PPS of the
	// stream's hvcC and the frame's NAL unit, as an Annex B byte stream
	@Test
	void liveH265KeyFrameIsPacketizedWithItsParameterSets()
	{
		byte[] hvcc = join(Arrays.asList(hex("01016000000000000000000000f000fcfdf8f800000f03"),
				hex("a0000100044001aabb"), hex("a1000100044201ccdd"), hex("a2000100034401ee")));
		AMFPacket config = new AMFPacket(9, 0, 5 + hvcc.length);
		System.arraycopy(join(Arrays.asList(hex("1c00000000"), hvcc)), 0, config.getData(), 0, 5 + hvcc.length);
		AMFPacket frame = new AMFPacket(9, 0, 15);
		System.arraycopy(hex("1c01000000000000062601112233"), 0, frame.getData(), 0, 14);
		frame.getData()[14] = 0x44;

		CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
		packetizer.videoCodecConfigIngest(config);
		byte[] ts = packetizer.videoPacketToTS(new CupertinoPacketHolder(frame, 9, 12, false, 0, 0));
		assertNotNull(ts);
		String expected = "00000001460150" + "000000014001aabb" + "000000014201ccdd" + "000000014401ee" + "00000001260111223344";
		StringBuilder hexTs = new StringBuilder();
		for (byte b : ts)
			hexTs.append(String.format("%02x", b));
		assertTrue(hexTs.toString().contains(expected));
	}

	@Test
	void fileIsIndexedIntoPlaylistAndAES128Chunks() throws Exception
	{
		IHTTPStreamerApplicationContext appContext = adapter.getHTTPStreamerAppContext(appInstance.getVHost(), APPLICATION, "_definst_", STREAMER);
		HTTPStreamerSessionCupertino session = (HTTPStreamerSessionCupertino)((HTTPStreamerAdapterCupertinoStreamer)adapter).createHTTPSessionInstance();
		session.setAppInstance(appInstance);
		HTTPStreamerStreamNameParts name = adapter.resolveStreamName(session, appInstance, false, "sample.mp4");
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "sample.mp4", name.streamExt, name.resolvedName, 0, -1, 0, new TimedTextRequest(), null);
		assertNotNull(index);
		assertEquals(3, index.getIndexCount());
		assertEquals(Arrays.asList("10.0", "10.0", "4.01"), durations(index.getPlaylistStr(CupertinoStreamingRendition.createAudioVideoRendition())));

		CupertinoStreamingRendition rendition = CupertinoStreamingRendition.createAudioVideoRendition();
		byte[] clear = bytes(index.getChunk("media_1.ts", rendition, 0, false));
		assertTransportStream(clear);

		// the key file's setting names are hidden: the key comes in as the index would take it from the key file
		byte[] key = hex("00112233445566778899aabbccddeeff");
		byte[] iv = hex("0f0e0d0c0b0a09080706050403020100");
		CupertinoEncInfo encInfo = new CupertinoEncInfo("00112233445566778899aabbccddeeff", key, "https://keys.example/key");
		encInfo.setEncIVBytes(iv);
		encInfo.setEncMethodIfNotSet();
		for (int i = 0; i < index.getIndexCount(); i++)
			index.getIndexItem(i).setEncInfo(encInfo);
		LiveStreamPacketizerCupertinoChunk encrypted = index.getChunk("media_1.ts", rendition, 0, false);
		assertEquals(encInfo.getEncMethod(), encrypted.getEncMethod());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(clear, cipher.doFinal(bytes(encrypted)));
	}

	// after a reset (as when the timecodes jumped back) the stream's data packets go on from their new, earlier time
	@Test
	void dataPacketsGoOnAfterTheStreamIsReset()
	{
		List<Long> dataTimecodes = new ArrayList<Long>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			@Override
			public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
			{
				dataTimecodes.add(holder.getTimecode());
			}
		};
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class},
				(proxy, method, args) -> method.getReturnType() == int.class ? -1 : null);
		for (long timecode : new long[] {5000, 1000})
		{
			AMFPacket packet = new AMFPacket(18, 0, 4);
			packet.addDataEx(new byte[] {2, 0, 1, 'x'}, 0, 0, 4);
			packet.setAbsTimecode(timecode);
			handler.handlePacket(stream, packet, false);
			handler.resetStream(stream);
		}
		assertEquals(Arrays.asList(5000L, 1000L), dataTimecodes);
	}

	// a chunk whose encryption can't start (no key bytes) keeps its clear blocks: it is marked as not filled
	@Test
	void chunkThatCannotBeEncryptedIsMarkedNotFilled()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo("", null, "https://keys.example/key"));
		assertFalse(chunk.isFillSuccessful());
	}

	// the chunk's last caption (four commands, two a frame) is moved onto the frame from which its commands fit into the
	// frames left, the one at 100 ms: it starts on that frame, and all its commands go out
	@Test
	void lastCaptionOfAChunkStartsOnTheFrameItIsAlignedTo() throws Exception
	{
		CEA608Command[] commands = new CEA608Command[4];
		for (int i = 0; i < commands.length; i++)
			commands[i] = new CEA608Command((short)1, (short)(0x1420 + i));
		TimedTextCEA608Set captions = new TimedTextCEA608Set(Arrays.asList(new TimedTextCEA608(150, 1000, commands)));
		MediaReaderH264Cupertino reader = new MediaReaderH264Cupertino() {{
			captionMaxCommandsPerFrame = 2;
			captionsDelegate = (IVODTimedTextDelegate)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVODTimedTextDelegate.class}, (proxy, method, args) -> null);
		}};
		Field provider = MediaReaderH264Cupertino.class.getDeclaredField("cea608Provider");
		provider.setAccessible(true);
		provider.set(reader, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ITimedTextProviderCEA608.class},
				(proxy, method, args) -> method.getName().equals("getCEA608Data") ? captions : null));

		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		for (long t = 0; t < 3 * VIDEOFRAME; t += VIDEOFRAME)
		{
			byte[] frame = videoFrame(t);
			AMFPacket packet = new AMFPacket(9, 0, frame.length);
			packet.addDataEx(frame, 0, 0, frame.length);
			packet.setAbsTimecode(t);
			packets.add(new MediaReaderH264Packet(packet, t, t / VIDEOFRAME, 0, isKeyFrame(t)));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeDuration = 3 * VIDEOFRAME;
		Method insertCaptions = MediaReaderH264Cupertino.class.getDeclaredMethod("insertCaptions", List.class, MediaReaderH264Chunk.class);
		insertCaptions.setAccessible(true);
		insertCaptions.invoke(reader, packets, chunk);

		int[] seiMessages = new int[packets.size()];
		for (int i = 0; i < seiMessages.length; i++)
			seiMessages[i] = H264SEIMessages.extractSEIMessages(packets.get(i).getPacket(), 4).getMessageCount();
		assertArrayEquals(new int[] {0, 1, 1}, seiMessages);
	}

	// a copy of the encryption info (same key and IV bytes) is found as a hash key of the original
	@Test
	void clonedEncInfoIsFoundAsHashKey()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo("00112233445566778899aabbccddeeff", hex("00112233445566778899aabbccddeeff"), "https://keys.example/key");
		encInfo.setEncIVBytes(hex("0f0e0d0c0b0a09080706050403020100"));
		assertTrue(new HashSet<CupertinoEncInfo>(Arrays.asList(encInfo)).contains(encInfo.clone()));
	}

	// SAMPLE-AES as the HLS encryptor applies it to each sample, checked against AES-CBC with the key and IV: a video NAL
	// unit keeps its first 32 bytes, then one block in ten is encrypted while more than 16 bytes remain; an AAC frame
	// keeps 16 bytes, then its whole blocks are encrypted; the CBC chain starts anew with the IV for each sample
	@Test
	void sampleAESEncryptsTheSamplesPatterns() throws Exception
	{
		byte[] key = hex("00112233445566778899aabbccddeeff");
		byte[] iv = hex("0f0e0d0c0b0a09080706050403020100");
		CupertinoEncInfo encInfo = new CupertinoEncInfo(CupertinoEncInfo.METHOD_SAMPLE_AES, "00112233445566778899aabbccddeeff", key, "https://keys.example/key");
		encInfo.setEncIVBytes(iv);
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		encryptor.init(encInfo, 0);
		assertTrue(encryptor.isSampleEncryptor());

		byte[] nal = new byte[32 + 16 + 144 + 16 + 10];
		byte[] frame = new byte[16 + 32 + 7];
		for (int i = 0; i < nal.length; i++)
			nal[i] = (byte)(i * 7 + 1);
		for (int i = 0; i < frame.length; i++)
			frame[i] = (byte)(i * 5 + 3);

		assertArrayEquals(nal, decrypt(key, iv, encryptor.encryptVideoNALUnit(nal, 0, nal.length), new int[]{32, 32 + 16 + 144}));
		assertArrayEquals(frame, decrypt(key, iv, encryptor.encryptAudioFrame(10, frame, 0, frame.length, 0), new int[]{16, 32}));
		byte[] encrypted = encryptor.encryptAudioFrame(10, frame, 0, frame.length, 0);
		assertArrayEquals(Arrays.copyOf(frame, 16), Arrays.copyOf(encrypted, 16));
		assertArrayEquals(Arrays.copyOfRange(frame, 48, 55), Arrays.copyOfRange(encrypted, 48, 55));
		assertFalse(Arrays.equals(Arrays.copyOfRange(frame, 16, 48), Arrays.copyOfRange(encrypted, 16, 48)));
	}

	// decrypts the 16 byte blocks at the given positions as one CBC chain
	static byte[] decrypt(byte[] key, byte[] iv, byte[] data, int[] blocks) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] clear = data.clone();
		for (int pos : blocks)
			System.arraycopy(cipher.update(data, pos, 16), 0, clear, pos, 16);
		return clear;
	}
}
