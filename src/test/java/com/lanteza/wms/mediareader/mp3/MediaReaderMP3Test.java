package com.lanteza.wms.mediareader.mp3;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3DeserializeFrameResult;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameTextInformation;
import com.lanteza.wms.mediareader.MediaReaderTestHost;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaReaderMP3Test
{
	static final int FRAMES = 10;
	// MPEG-1 layer 3, 128 kbit/s, 44100 Hz, stereo, no CRC, no padding: 417 byte frames
	static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x00};
	static final int FRAMELENGTH = 417;

	// an ID3v2.3 tag with a title, silent frames (all zero side info), an ID3v1 tag
	static byte[] mp3File() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] title = "\0Test Title".getBytes("ISO-8859-1");
		int tagSize = 10 + title.length;
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)tagSize});
		out.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte)title.length, 0, 0});
		out.write(title);
		for (int i = 0; i < FRAMES; i++)
		{
			out.write(HEADER);
			byte[] body = new byte[FRAMELENGTH - 4];
			body[body.length - 1] = (byte)i;
			out.write(body);
		}
		byte[] v1 = new byte[128];
		System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, v1, 0, 3);
		System.arraycopy("Artist".getBytes("ISO-8859-1"), 0, v1, 33, 6);
		out.write(v1);
		return out.toByteArray();
	}

	@Test
	void readsFramesIntoTimedAudioPackets(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("sample.mp3").toFile();
		Files.write(file.toPath(), mp3File());
		MediaReaderTestHost host = new MediaReaderTestHost(file);

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", item);
		IMediaReader reader = MediaReaderFactory.getInstance(null, readers, "mp3");
		assertTrue(reader instanceof MediaReaderMP3);

		// the random access reader class is a hidden name: the run starts behind it
		((MediaReaderMP3)reader).randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		reader.init(host.appInstance, host.stream, "mp3", dir.toString(), "sample");
		reader.open(dir.toString(), "sample");
		assertTrue(reader.isOpen());
		assertEquals(Math.round(1000.0 * 1152 * FRAMES / 44100), reader.getDuration());

		AMFDataList tags = new AMFDataList(((ByteBuffer)reader.getMetadata().get(0)).array());
		assertEquals("Test Title", ((AMFDataObj)tags.get(1)).getString("TIT2"));

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		for (int i = 0; i < FRAMES + 2; i++)
			reader.writePackets(packets, cursor, writeControl, new PlaylistReaderWriteResults(), new long[8], new FastPlaySettings());

		assertEquals(FRAMES, packets.size());
		for (int i = 0; i < FRAMES; i++)
		{
			AMFPacket packet = packets.get(i);
			byte[] data = packet.getData();
			assertEquals(8, packet.getType());
			assertEquals(1 + FRAMELENGTH, packet.getSize());
			assertArrayEquals(HEADER, new byte[]{data[1], data[2], data[3], data[4]});
			assertEquals((byte)i, data[FRAMELENGTH]);
			assertEquals(i * 1152L * 1000 / 44100, packet.getAbsTimecode());
		}
	}

	// two text frames without a closing zero: each value ends with its own frame
	@Test
	void id3FrameBodyEndsWithItsFrame() throws Exception
	{
		byte[] b = {'T', 'I', 'T', '2', 0, 0, 0, 3, 0, 0, 0, 'A', 'B', 'T', 'P', 'E', '1', 0, 0, 0, 3, 0, 0, 0, 'C', 'D'};
		ID3DeserializeFrameResult first = ID3V2FrameBase.deserializeFrame(b, 0, b.length);
		assertEquals(13, first.len);
		assertEquals("AB", ((ID3V2FrameTextInformation)first.frame).getValue());
		ID3DeserializeFrameResult second = ID3V2FrameBase.deserializeFrame(b, 13, b.length);
		assertEquals("CD", ((ID3V2FrameTextInformation)second.frame).getValue());
	}

	// the full 8 byte body and the 4 byte body without the offset to the next tag
	@Test
	void recommendedBufferSizeReadsWholeBody()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(new byte[]{0, 0x10, 0, 1, 0, 0, 0, 0x20}, 0, 8);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(32, frame.getOffsetToNextTag());

		frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(new byte[]{0, 0x20, 0, 1}, 0, 4);
		assertEquals(8192, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
	}

	// the last timestamp ends the frame body
	@Test
	void synchronizedTextKeepsLastEntry()
	{
		byte[] b = {0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 10, 'b', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(b, 0, b.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
		assertEquals(20, frame.getContentDescriptors().get(1).getTimecode());
	}
}
