package com.lanteza.wms.mediareader.h264;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.MediaReaderTestHost;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackAtomBase;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaReaderH264Test
{
	// a recorded stream as RTMP packets: H.264 (an IDR frame, then two frames shown 33 ms late) and AAC
	static final byte[] VIDEOCONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe0, 0};
	static final byte[] AUDIOCONFIG = {(byte)0xAF, 0, 0x12, 0x10};
	static final byte[][] VIDEO = {{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 1}, {0x27, 1, 0, 0, 33, 0, 0, 0, 1, 0x41}, {0x27, 1, 0, 0, 33, 0, 0, 0, 1, 0x41}};
	static final int[] VIDEOTIME = {0, 33, 66};
	static final byte[][] AUDIO = {{(byte)0xAF, 1, 0x21, 10}, {(byte)0xAF, 1, 0x21, 11}, {(byte)0xAF, 1, 0x21, 12}, {(byte)0xAF, 1, 0x21, 13}};
	static final int[] AUDIOTIME = {0, 23, 46, 69};

	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addDataEx(data, 0, 0, data.length);
		return packet;
	}

	// what MediaWriterH264 does with the packets once its files are open (their open mode is a hidden name)
	static QTWriterContext record(File file) throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		context.setOutPath(file.getPath());
		RandomAccessFile dstFile = new RandomAccessFile(file, "rw");
		RandomAccessFile tmpFile = new RandomAccessFile(file.getPath() + ".tmp", "rw");
		context.setTmpOut(tmpFile);
		QTWriterUtils.writeNewFileHeader(dstFile, context);
		QTWriterContextTrack videoTrack = context.getVideoTrack();
		QTWriterContextTrack audioTrack = context.getAudioTrack();
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(null, videoTrack, 0, packet(9, VIDEOCONFIG));
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audioTrack, 0, packet(8, AUDIOCONFIG));
		int v = 0;
		int a = 0;
		while (v < VIDEO.length || a < AUDIO.length)
		{
			if (a >= AUDIO.length || (v < VIDEO.length && VIDEOTIME[v] <= AUDIOTIME[a]))
			{
				byte[] data = VIDEO[v];
				long offset = videoTrack.millisToTimecode(VIDEOTIME[v] + data[4]) - videoTrack.millisToTimecode(VIDEOTIME[v]);
				videoTrack.addPacket(dstFile, data, 5, data.length - 5, v == 0, videoTrack.millisToTimecode(VIDEOTIME[v]), offset);
				v++;
			}
			else
			{
				byte[] data = AUDIO[a];
				audioTrack.addPacket(dstFile, data, 2, data.length - 2, false, audioTrack.millisToTimecode(AUDIOTIME[a]));
				a++;
			}
		}
		// writes the samples; the movie atom is left out: the atom names are hidden and a failed atom header
		// takes the writer back to the start of the atom
		QTWriterUtils.flush(dstFile, tmpFile, context);
		dstFile.close();
		tmpFile.close();
		return context;
	}

	static byte[] rows(QTWriterContextTrackAtomBase table)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < table.getBlockCount(); i++)
		{
			byte[] block = table.getBlock(i);
			out.write(block, 0, block.length);
		}
		return out.toByteArray();
	}

	static FastIntDirect intTable(int entrySize, byte[] data)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	// the track atoms that the parser makes of the writer's sample tables
	static QTAtomtrak track(QTAtommoov moov, int trackId, QTWriterContextTrack written, String dataType)
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.addDataType(dataType);
		stbl.setTimeToSample(intTable(8, rows(written.getSTTS())));
		stbl.setSampleToChunk(intTable(12, rows(written.getSTSC())));
		FastLongDirect chunkOffsets = new FastLongDirect();
		chunkOffsets.setEntrySize(8);
		chunkOffsets.setDataSize(8);
		chunkOffsets.setData(rows(written.getSTCO()));
		stbl.setChunkOffsets(chunkOffsets);
		byte[] sizes = rows(written.getSTSZ());
		stbl.setSampleSizes(intTable(4, sizes));
		stbl.setSampleCount(sizes.length / 4);
		if (written.getSTSS().getItemCount() > 0)
		{
			FastLongDirect syncSamples = new FastLongDirect();
			syncSamples.setData(rows(written.getSTSS()));
			stbl.setSyncSamples(syncSamples);
		}
		stbl.setCttsValues(intTable(8, rows(written.getCTTS())));

		QTAtom atom = new QTAtom("", 0, 0, 8);
		QTAtomtrak trak = new QTAtomtrak(atom);
		QTAtomtkhd tkhd = new QTAtomtkhd(atom);
		tkhd.setTrackId(trackId);
		trak.setTkhdAtom(tkhd);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(written.getTimescale());
		mdia.setDuration(written.getDuration());
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		trak.setTrackIndex(trackId - 1);
		moov.putTrack(trackId, trak);
		moov.addTrak(trak);
		return trak;
	}

	@Test
	void recordedStreamIsReadBackIntoTimedPackets(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("sample.mp4").toFile();
		QTWriterContext written = record(file);

		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		QTAtomtrak videoTrak = track(moov, 1, written.getVideoTrack(), "avc1");
		AVCCData avcc = new AVCCData();
		avcc.setCodecSpecificBytes(((QTWriterCodecConfigH264)written.getVideoTrack().getCodecConfigs().get(0)).getH264CodecConfig());
		videoTrak.getMdiaAtom().getMinfAtom().getStblAtom().addAVCCData(avcc);
		QTAtomtrak audioTrak = track(moov, 2, written.getAudioTrack(), "mp4a");
		ESDSData esds = new ESDSData();
		esds.specData = ((QTWriterCodecConfigAAC)written.getAudioTrack().getCodecConfigs().get(0)).getAACCodecConfig();
		audioTrak.getMdiaAtom().getMinfAtom().getStblAtom().addESDSData(esds);

		MediaReaderTestHost host = new MediaReaderTestHost(file);
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		readers.getMediaReaderDefs().put("mp4", item);
		MediaReaderH264 reader = (MediaReaderH264)MediaReaderFactory.getInstance(null, readers, "mp4");

		// the random access reader class is a hidden name: the run starts behind it
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		reader.setTrackIndexAudio(1);
		reader.init(host.appInstance, host.stream, "mp4", dir.toString(), "sample");
		reader.open(dir.toString(), "sample");
		// the parse stops at the first atom name (hidden); open goes on behind it with the parsed atoms
		QTMediaContainer container = new QTMediaContainer("", 0, file.length(), 0);
		container.setMoovAtom(moov);
		reader.container = container;
		reader.cursor = new H264Cursor(moov.getVideoTrack(reader.trackIndexVideo), moov.getAudioTrack(reader.trackIndexAudio), moov.getDataTrack(reader.trackIndexData), reader.cursorType);
		reader.readMetadata();
		assertEquals(VIDEOTIME[2] + VIDEO[2][4], reader.getDuration());

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		for (int i = 0; i < 10; i++)
			reader.writePackets(packets, cursor, writeControl, new PlaylistReaderWriteResults(), new long[8], new FastPlaySettings());

		// the frames come back as they were recorded, in time order (video first at equal times);
		// codec config packets (second byte 0) aside
		List<AMFPacket> frames = new ArrayList<AMFPacket>();
		for (AMFPacket packet : packets)
			if (packet.getData()[1] == 1)
				frames.add(packet);
		int[][] expected = {{9, 0}, {8, 0}, {8, 1}, {9, 1}, {8, 2}, {9, 2}, {8, 3}};
		assertEquals(expected.length, frames.size());
		for (int i = 0; i < expected.length; i++)
		{
			AMFPacket frame = frames.get(i);
			int n = expected[i][1];
			byte[] recorded = expected[i][0] == 9 ? VIDEO[n] : AUDIO[n];
			assertEquals(expected[i][0], frame.getType());
			assertEquals(expected[i][0] == 9 ? VIDEOTIME[n] : AUDIOTIME[n], frame.getAbsTimecode());
			assertArrayEquals(recorded, Arrays.copyOf(frame.getData(), frame.getSize()));
		}
	}

	@Test
	void h265CodecStringFallsBackToProfileAndLevel()
	{
		// no hvcC to read the codec string from (none, or one that doesn't decode): profile and level name it
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(12);
		info.setVideoProfile(1);
		info.setVideoLevel(93);
		assertTrue(info.toCodecsStr().endsWith("193"), info.toCodecsStr());
		info.setCodecConfig(new byte[] {1});
		assertTrue(info.toCodecsStr().endsWith("193"), info.toCodecsStr());
	}

	@Test
	void adtsScanFromAnOffsetStaysInsideTheChunk()
	{
		// the chunk runs from 10 to 40: no frame in it leaves the start where it was; two ADTS frames of 9 bytes at 13 are found
		byte[] chunk = new byte[40];
		assertEquals(10, AACUtils.decodeFirstChunkAACP(chunk, 10, chunk.length));
		byte[] adts = {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x01, 0x3F, (byte)0xFC, 5, 5};
		System.arraycopy(adts, 0, chunk, 13, 9);
		System.arraycopy(adts, 0, chunk, 22, 9);
		assertEquals(13, AACUtils.decodeFirstChunkAACP(chunk, 10, chunk.length));
	}

	@Test
	void hintDataEntryAfterANoOpEntryIsReadFromItsOwnSixteenBytes()
	{
		// one packet (count, reserved, 12-byte packet entry) with two data entries: a no-op, then 3 immediate bytes
		byte[] sample = new byte[4 + 12 + 16 + 16];
		sample[1] = 1;
		sample[15] = 2;
		sample[32] = 1;
		sample[33] = 3;
		sample[34] = 7;
		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(sample, 0, sample.length);
		assertEquals(1, entries.hintEntries[0].dataEntries[1].dataSource);
		assertEquals(3, entries.hintEntries[0].dataEntries[1].dataSize);
		assertEquals(7, entries.hintEntries[0].dataEntries[1].data[0]);
	}
}
