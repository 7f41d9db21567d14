package com.lanteza.wms.timedtext;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.mediareader.MediaReaderTestHost;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderMP4_3GPP;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderSRT;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextToWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 3GPP timed text (a text track of an MP4 file: each sample a 16-bit length and the caption's text, shown until the
 * next sample) indexed by the MP4 caption provider and handed on as the outputs take it: onTextData data samples of
 * the MP4 reader's caption cursor for RTMP, WebVTT cues for HLS. The MP4 parse stops at its first (hidden) atom name,
 * so the reader gets the text track's atoms as the parser would make them; the provider's caption character set,
 * undefined language and converter classes are read under hidden names with hidden defaults, so they are set just
 * behind that point (the provider's own fields). canProvideTimedText looks for the text sample type under a hidden
 * name and is not used: the provider is made and indexed as the captions delegate does once it has chosen it.
 */
class TimedTextCaptionsTest
{
	static final int TIMESCALE = 600;
	static final String[] TEXTS = {"", "Hello world", "Second caption"};
	static final int[] DURATIONS = {600, 900, 900};

	static class Provider3GPP extends VODCaptionProviderMP4_3GPP
	{
		Provider3GPP()
		{
			captionCharSet = "UTF-8";
			undefinedLanguageId = "eng";
			converterAMFClass = TimedTextToAMFConverter.class.getName();
			converterWebVTTClass = TimedTextToWebVTTConverter.class.getName();
		}
	}

	static class Reader extends MediaReaderH264
	{
		Reader(QTMediaContainer parsed)
		{
			container = parsed;
		}
	}

	static FastIntDirect table(int entrySize, int... values)
	{
		ByteBuffer data = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			data.putInt(value);
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data.array());
		return table;
	}

	// the samples in one chunk after an 8 byte box header, and the text track's atoms
	static QTMediaContainer writeTextTrack(File file) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[8]);
		int[] sizes = new int[TEXTS.length];
		for (int i = 0; i < TEXTS.length; i++)
		{
			byte[] text = TEXTS[i].getBytes(StandardCharsets.UTF_8);
			out.write(text.length >> 8);
			out.write(text.length);
			out.write(text);
			sizes[i] = 2 + text.length;
		}
		Files.write(file.toPath(), out.toByteArray());

		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.addDataType("tx3g");
		stbl.setTimeToSample(table(8, 1, DURATIONS[0], 2, DURATIONS[1]));
		stbl.setSampleToChunk(table(12, 1, TEXTS.length, 1));
		FastLongDirect chunkOffsets = new FastLongDirect();
		chunkOffsets.setEntrySize(8);
		chunkOffsets.setDataSize(8);
		chunkOffsets.setData(ByteBuffer.allocate(8).putLong(8).array());
		stbl.setChunkOffsets(chunkOffsets);
		stbl.setSampleSizes(table(4, sizes));
		stbl.setSampleCount(sizes.length);

		QTAtom atom = new QTAtom("", 0, 0, 8);
		QTAtomtrak trak = new QTAtomtrak(atom);
		QTAtomtkhd tkhd = new QTAtomtkhd(atom);
		tkhd.setTrackId(1);
		trak.setTkhdAtom(tkhd);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(TIMESCALE);
		mdia.setDuration(DURATIONS[0] + DURATIONS[1] + DURATIONS[2]);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		moov.putTrack(1, trak);
		moov.addTrak(trak);
		QTMediaContainer container = new QTMediaContainer("", 0, file.length(), 0);
		container.setMoovAtom(moov);
		return container;
	}

	@Test
	void textTrackCaptionsGoOutAsOnTextDataAndWebVTT(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("movie.mp4").toFile();
		Reader reader = new Reader(writeTextTrack(file));
		MediaReaderTestHost host = new MediaReaderTestHost(file);
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(reader, DirectRandomAccessReader.class.getName(), host.appInstance,
				dir.toString(), "movie", "mp4", host.stream, new TimedTextRequest());
		Provider3GPP provider = new Provider3GPP();
		provider.init("movie", new VODTimedTextProviderItem("3gpp", "mp4", Provider3GPP.class.getName()), reader, ctx);
		provider.indexTimedText();

		// each sample is shown from its time until the next one; the last one until the end of the track (4 s)
		assertEquals(List.of("eng"), provider.getSupportedLanguageIDs());
		List<TimedTextEntry> entries = provider.getLanguageRendition("eng").getTimedText();
		long[][] times = {{0, 1000}, {1000, 2500}, {2500, 4000}};
		assertEquals(TEXTS.length, entries.size());
		for (int i = 0; i < TEXTS.length; i++)
		{
			assertEquals(TEXTS[i], entries.get(i).getText());
			assertEquals(times[i][0], entries.get(i).getStartTime());
			assertEquals(times[i][1], entries.get(i).getEndTime());
		}

		// RTMP: the MP4 reader's cursor for the chosen caption language sends each caption as an onTextData data
		// sample at its start time (the text's property names are hidden: the caption text is checked in the AMF set)
		H264CursorCaptionProvider cursor = new H264CursorCaptionProvider(provider, "eng", null, null);
		List<String> sent = new ArrayList<String>();
		while (!cursor.isAtEnd())
		{
			assertEquals(18, cursor.getCurrentType());
			TimedTextAMF caption = (TimedTextAMF)provider.getTimedTextAMF("eng", 0, Long.MAX_VALUE).getTimedTextMap().get(cursor.getTimeMillis());
			AMFDataList message = new AMFDataList(cursor.dataDataToAMF(cursor.getSample(), null, null, 0, 0));
			sent.add(message.getString(0) + "@" + cursor.getTimeMillis() + ":" + caption.getText());
			cursor.moveNextSample();
		}
		assertEquals(List.of("onTextData@0:", "onTextData@1000:Hello world", "onTextData@2500:Second caption"), sent);

		// HLS: the WebVTT chunk of a segment from 1 s to 3 s holds the cues that the index asks the provider for
		StringBuilder chunk = new StringBuilder();
		for (Object cue : provider.getTimedTextWebVTT("eng", 1000, 3000).getTimedTextMap().values())
			chunk.append(TimedTextConversionUtils.formatWebVTTCaption((TimedTextWebVTT)cue));
		assertEquals("00:00:01.000 --> 00:00:02.500\nHello world\n\n00:00:02.500 --> 00:00:04.000\nSecond caption\n\n", chunk.toString());
	}

	@Test
	void indexingWithoutARandomAccessReaderGivesNoCaptions(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("movie.mp4").toFile();
		Reader reader = new Reader(writeTextTrack(file));
		MediaReaderTestHost host = new MediaReaderTestHost(file);
		// a random access reader class that is not there: the reader factory gives no reader
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(reader, "com.lanteza.io.NoSuchReader", host.appInstance,
				dir.toString(), "movie", "mp4", host.stream, new TimedTextRequest());
		Provider3GPP provider = new Provider3GPP();
		provider.init("movie", new VODTimedTextProviderItem("3gpp", "mp4", Provider3GPP.class.getName()), reader, ctx);
		provider.indexTimedText();
		assertTrue(provider.getSupportedLanguageIDs().isEmpty());
	}

	@Test
	void srtCaptionsOfALanguageNotInTheFileGiveNoOnTextData()
	{
		// the file's captions were converted for English only
		VODCaptionProviderSRT provider = new VODCaptionProviderSRT() {{ convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng")); }};
		assertNull(provider.getTimedTextAMF("fra", 0, Long.MAX_VALUE));
	}

	@Test
	void webVTTCaptionsOfALanguageNotInTheFileGiveNoOnTextData()
	{
		// the file's captions were converted for English only
		VODCaptionProviderWebVTT provider = new VODCaptionProviderWebVTT() {{ convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng")); }};
		assertNull(provider.getTimedTextAMF("fra", 0, Long.MAX_VALUE));
	}

	@Test
	void webVTTCueKeepsItsTextThroughSerializeAndDeserialize()
	{
		TimedTextWebVTT cue = TimedTextWebVTT.deserialize(new TimedTextWebVTT(1000, 2500, "Grüße, 日本語").serialize());
		assertEquals(1000, cue.getStartTime());
		assertEquals(2500, cue.getEndTime());
		assertEquals("Grüße, 日本語", cue.getText());
	}
}
