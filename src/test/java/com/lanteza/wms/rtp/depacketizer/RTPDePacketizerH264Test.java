package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;

// RTP packets of an H.264 stream (RFC 6184) depacketized into the FLV video packets of the published media stream
public class RTPDePacketizerH264Test
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4};	// baseline 320x240
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x33, 0x12, (byte)0xF0, 0x07};
	static final byte[] SLICE = {0x41, (byte)0x9A, 0x21, 0x6C, 0x42, 0x7F};

	// the video (or audio) packets (timecode, bytes) that the depacketizer writes into the media stream
	static class VideoRecorder implements InvocationHandler
	{
		WMSProperties properties = new WMSProperties();
		List<byte[]> packets = new ArrayList<byte[]>();
		List<Long> timecodes = new ArrayList<Long>();
		ByteArrayOutputStream current = null;
		long timecode = 0;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("getProperties"))
				return properties;
			if (name.equals("setVideoTC") || name.equals("setAudioTC"))
				timecode = (Long)args[0];
			else if (name.equals("startVideoPacket") || name.equals("startAudioPacket"))
				close();
			else if (name.equals("addVideoData") || name.equals("addAudioData"))
			{
				if (current == null)
					current = new ByteArrayOutputStream();
				current.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
			}
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			if (type == double.class)
				return 0.0;
			return null;
		}

		void close()
		{
			if (current != null)
			{
				packets.add(current.toByteArray());
				timecodes.add(timecode);
			}
			current = null;
		}
	}

	static byte[] rtp(int seq, long timestamp, boolean marker, byte[] payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[8] = 0x12; packet[9] = 0x34; packet[10] = 0x56; packet[11] = 0x78;
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	static byte[] stapA(byte[]... nalUnits)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(24);
		for (byte[] nal : nalUnits)
		{
			out.write(nal.length >> 8);
			out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	static byte[] lengthPrefixed(byte[] nal)
	{
		return concat(new byte[] {0, 0, 0, (byte)nal.length}, nal);
	}

	private VideoRecorder recorder = new VideoRecorder();
	private RTPTrack track = new RTPTrack("trackID=1");
	private IRTPDePacketizer dePacketizer = null;

	private void publish() throws Exception
	{
		publish(9, 90000, "H264", RTPDePacketizerRFC3984H264.class);
	}

	private void publish(int trackType, int timescale, String name, Class<?> dePacketizerClass) throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "camera");
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, recorder);
		// the media stream the application instance gives a publishing RTP stream
		Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(rtpStream, stream);
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem(name, dePacketizerClass.getName()));
	}

	private void receive(byte[] packet)
	{
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void aggregatedKeyFrameBecomesCodecConfigAndVideoPacket() throws Exception
	{
		publish();
		receive(rtp(1, 9000, true, stapA(SPS, PPS, IDR)));
		receive(rtp(2, 12000, true, SLICE));	// the next timestamp completes the key frame,
		receive(rtp(3, 15000, true, SLICE));	// which is held back one frame (B-frame time offsets) and then sent
		recorder.close();

		assertEquals(2, recorder.packets.size());

		// AVC sequence header: key frame, H.264, packet type 0, then the decoder configuration record
		byte[] config = recorder.packets.get(0);
		assertArrayEquals(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E}, Arrays.copyOf(config, 9));
		assertArrayEquals(concat(new byte[] {0, (byte)SPS.length}, SPS), Arrays.copyOfRange(config, 11, 13 + SPS.length));
		assertArrayEquals(concat(new byte[] {1, 0, (byte)PPS.length}, PPS), Arrays.copyOfRange(config, 13 + SPS.length, config.length));

		// the key frame: NAL units with 4 byte lengths after the 5 byte video tag header, 100 ms at 90 kHz
		byte[] frame = recorder.packets.get(1);
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0}, Arrays.copyOf(frame, 5));
		byte[] nalUnits = Arrays.copyOfRange(frame, 5, frame.length);
		byte[] idr = lengthPrefixed(IDR);
		assertArrayEquals(idr, Arrays.copyOfRange(nalUnits, nalUnits.length - idr.length, nalUnits.length));
		assertEquals(100L, (long)recorder.timecodes.get(1));
	}

	@Test
	public void fragmentedNalUnitIsReassembled() throws Exception
	{
		publish();
		receive(rtp(1, 9000, true, stapA(SPS, PPS)));
		// FU-A: indicator (NRI of the IDR, type 28), header with start / end bits and the IDR type
		byte[] body = Arrays.copyOfRange(IDR, 1, IDR.length);
		receive(rtp(2, 9000, false, concat(new byte[] {0x7C, (byte)0x85}, Arrays.copyOfRange(body, 0, 4))));
		receive(rtp(3, 9000, true, concat(new byte[] {0x7C, 0x45}, Arrays.copyOfRange(body, 4, body.length))));
		receive(rtp(4, 12000, true, SLICE));
		receive(rtp(5, 15000, true, SLICE));
		recorder.close();

		byte[] frame = recorder.packets.get(recorder.packets.size() - 1);
		byte[] idr = concat(new byte[] {0, 0, 0, (byte)IDR.length, 0x65}, body);
		assertArrayEquals(idr, Arrays.copyOfRange(frame, frame.length - idr.length, frame.length));
	}

	@Test
	public void packetsAfterLongSequenceGapWaitForNextTimestamp() throws Exception
	{
		publish();
		receive(rtp(1, 9000, true, stapA(SPS, PPS, IDR)));
		receive(rtp(5, 12000, true, SLICE));	// packets 2 to 4 lost: the slice is dropped
		receive(rtp(6, 15000, true, stapA(SPS, PPS, IDR)));
		receive(rtp(7, 18000, true, SLICE));
		receive(rtp(8, 21000, true, SLICE));
		recorder.close();

		assertEquals(3, recorder.packets.size());
		for (byte[] packet : recorder.packets)
			assertEquals(0x17, packet[0]);
	}

	// an MPEG-4 LATM audio track (RFC 3016) whose session description carries no stream mux configuration: the
	// default one (AAC LC, 32 kHz, stereo) goes out as the AAC sequence header before the first frame
	@Test
	public void latmTrackWithoutConfigSendsDefaultCodecConfig() throws Exception
	{
		publish(8, 32000, "MP4A-LATM", RTPDePacketizerMPEG4LATM.class);
		byte[] frame = {0x21, 0x10, 0x05, 0x60};
		receive(rtp(1, 1024, true, concat(new byte[] {(byte)frame.length}, frame)));
		recorder.close();

		assertEquals(2, recorder.packets.size());
		assertArrayEquals(new byte[] {(byte)0xAF, 0, 0x12, (byte)0x90}, recorder.packets.get(0));
		assertArrayEquals(concat(new byte[] {(byte)0xAF, 1}, frame), recorder.packets.get(1));
	}

	// the timecode a depacketizer gives RTCP event listeners: its last RTP timestamp in milliseconds (100 ms at 90 kHz)
	@Test
	public void adjustedTimecodeIsTheLastPacketsTimestamp() throws Exception
	{
		Class<?>[] dePacketizers = {RTPDePacketizerRFC2190H263.class, RTPDePacketizerScreenCodec.class, RTPDePacketizerSorensonVideo3.class,
				RTPDePacketizerSpeex.class, RTPDePacketizerG711ALaw.class, RTPDePacketizerRFC2250MP3.class, RTPDePacketizerRFC2250MPEG2.class,
				RTPDePacketizerRFC3106MPEG4.class};
		for (Class<?> dePacketizerClass : dePacketizers)
		{
			track = new RTPTrack("trackID=1");
			publish(9, 90000, dePacketizerClass.getSimpleName(), dePacketizerClass);
			receive(rtp(1, 9000, true, new byte[] {0, 0, 0, 0, 0, 0, (byte)0x80, 2, 0, 0, 0, 0}));
			assertEquals(100L, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track), dePacketizerClass.getSimpleName());
		}
	}

	// a duplicate of a packet that the packet sorter still buffers replaces it: later packets are still held for the
	// buffer time (500 ms) and go out in sequence order
	@Test
	public void packetSorterKeepsBufferingAfterDuplicatePacket() throws Exception
	{
		List<Integer> sent = new CopyOnWriteArrayList<Integer>();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer((IRTPDePacketizer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
				sent.add((int)((byte[])args[2])[3]);
			return null;
		}));
		IntConsumer receive = seq -> sorter.handleRTPPacket(null, track, rtp(seq, 3000, true, SLICE), 0, 12 + SLICE.length);
		receive.accept(1);
		receive.accept(1);	// a duplicate while packet 1 is buffered
		Thread.sleep(700);
		receive.accept(3);
		Thread.sleep(100);
		receive.accept(2);	// out of order, within the buffer time
		Thread.sleep(700);
		sorter.shutdown(track);
		assertEquals(Arrays.asList(1, 2, 3), sent);
	}
}
