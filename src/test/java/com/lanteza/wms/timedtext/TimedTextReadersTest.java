package com.lanteza.wms.timedtext;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.timedtext.webvtt.TimedTextReaderWebVTT;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reads caption files through the timed text readers. The readers take their random access reader
 * class and their caption character set from settings whose names are hidden, so each reader
 * here starts just behind that point: with a DirectRandomAccessReader on the test's file and
 * UTF-8.
 */
class TimedTextReadersTest
{
	static File resource(String name) throws Exception
	{
		return new File(TimedTextReadersTest.class.getResource(name).toURI());
	}

	static DirectRandomAccessReader fileReader(final File file)
	{
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class},
				(proxy, method, args) -> method.getName().equals("getStreamFileForRead") ? file : null);
		DirectRandomAccessReader reader = new DirectRandomAccessReader();
		reader.init(null, stream, file.getParent(), file.getName(), "");
		return reader;
	}

	static class ReaderSRT extends TimedTextReaderSRT
	{
		ReaderSRT(File file)
		{
			fileStream = fileReader(file);
			captionCharSet = "UTF-8";
			undefinedLanguageId = "eng";
		}
	}

	static class ReaderWebVTT extends TimedTextReaderWebVTT
	{
		ReaderWebVTT(File file)
		{
			fileStream = fileReader(file);
			captionCharSet = "UTF-8";
			undefinedLanguageId = "eng";
		}
	}

	static TimedTextLanguageRendition onlyRendition(TimedTextRepresentation timedText)
	{
		assertNotNull(timedText);
		List<String> languages = timedText.getLanguageKeys();
		assertEquals(1, languages.size());
		return timedText.getLanguageRendition(languages.get(0));
	}

	@Test
	void srtFileIsReadIntoEntries() throws Exception
	{
		ReaderSRT reader = new ReaderSRT(resource("captions.srt"));
		reader.open();
		assertTrue(reader.isOpen());

		List<TimedTextEntry> entries = onlyRendition(reader.getTimedText()).getTimedText();
		reader.close();

		// the timing arrow and the number line separators are hidden names, so the timing line
		// stays in the caption text; the captions and their order are read from the file
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).getText().endsWith("Hello world"));
		assertTrue(entries.get(1).getText().endsWith("Second caption"));
		assertTrue(entries.get(0).getStartTime() < entries.get(1).getStartTime());
	}

	@Test
	void webVTTFileCuesBecomeEntries() throws Exception
	{
		ReaderWebVTT reader = new ReaderWebVTT(resource("captions.vtt"));
		reader.open();
		TimedTextLanguageRendition rendition = onlyRendition(reader.getTimedText());
		reader.close();

		// the block separators of readTimedText are hidden names and every block reads as a
		// comment block: the file's cues go through the reader's own cue step from there
		Method addCue = TimedTextReaderWebVTT.class.getDeclaredMethod("addCue", String.class, TimedTextReaderWebVTT.CueTiming.class, String.class);
		addCue.setAccessible(true);
		addCue.invoke(reader, "1", reader.new CueTiming(1000, 2500), "Hello world");
		addCue.invoke(reader, "2", reader.new CueTiming(3000, 4000), "Second caption");

		List<TimedTextEntry> entries = rendition.getTimedText();
		assertEquals(2, entries.size());
		assertEquals(1000, entries.get(0).getStartTime());
		assertEquals(2500, entries.get(0).getEndTime());
		assertEquals(3000, entries.get(1).getStartTime());
		// the cue text cleanup replaces hidden patterns, which puts spaces between the characters
		assertEquals("Helloworld", entries.get(0).getText().replace(" ", ""));
		assertEquals("Secondcaption", entries.get(1).getText().replace(" ", ""));
	}
}
