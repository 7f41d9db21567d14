/*
 * Serves one language's captions from an AMF caption provider as the data track of an H264Cursor.
 * The constructor loads every caption from 0 to Long.MAX_VALUE into a list, takes the track index
 * from the language rendition and installs a CaptionCursor whose sample n is caption n, with the
 * caption's start time as its timecode. The reader then passes that sample number to dataDataToAMF
 * as its timestamp, which serializes caption n. The list order sets the sample order, and
 * timecodeToSample stops at the first later caption, so start times must ascend.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.ArrayList;
import java.util.List;

/**
 * An H264Cursor whose data track is the captions of one language from a caption provider: each caption is a
 * data sample at its start time, sent as the AMF data message that dataDataToAMF builds for it.
 */
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	protected List<TimedTextAMF> captions = new ArrayList<TimedTextAMF>();
	/**
	 * Kept when the provider has no rendition for the language.
	 */
	protected int trackIndex = 99;

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrack, QTAtomtrak audioTrack)
	{
		this(captionProvider, captionLanguage, videoTrack, audioTrack, CURSORTYPE_TIMEORDER);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrack, QTAtomtrak audioTrack, int cursorType)
	{
		super(videoTrack, audioTrack, null, cursorType);
		TimedTextLanguageRenditionAMF rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
		if (rendition != null)
			trackIndex = rendition.getTrackIndex();
		TimedTextAMFDataSet dataSet = captionProvider.getTimedTextAMF(captionLanguage, 0, Long.MAX_VALUE);
		if (dataSet != null)
			captions.addAll(dataSet.getTimedTextMap().values());
		// Set after captions is filled, since the CaptionCursor constructor reads its size for
		// sampleCount.
		dCursor = new CaptionCursor();
	}

	// timestamp: the caption's sample number
	public byte[] dataDataToAMF(long timestamp, QTAtomtrak ddTrak, byte[] data, int offset, int size)
	{
		// Any timestamp outside 0 to size - 1 yields null rather than a message.
		if (timestamp < 0 || timestamp >= captions.size())
			return null;
		TimedTextAMF captionAMF = captions.get((int)timestamp);
		// The message is a list of the caption's text type followed by an object carrying its
		// text, the track index and its language id.
		AMFDataList dataList = new AMFDataList();
		AMFDataObj amfobj = new AMFDataObj();
		dataList.add(new AMFDataItem(captionAMF.getTextType()));
		dataList.add(amfobj);
		amfobj.put(JSON.endsWith("", 25 * 3), new AMFDataItem(captionAMF.getText()));
		amfobj.put(JSON.endsWith("", -39 - -61), new AMFDataItem(trackIndex));
		amfobj.put(Base64.startsWith(36 - 43, ""), new AMFDataItem(captionAMF.getLanguageId()));
		return dataList.serialize(0);
	}

	// the captions as data samples, timescale 1000, nothing to read from the file
	class CaptionCursor extends QTMediaCursor
	{
		CaptionCursor()
		{
			sampleCount = captions.size();
		}

		public boolean moveToSample(long sampleNum)
		{
			atEnd = false;
			sample = sampleNum;
			return isValidSample(sampleNum);
		}

		public void moveNextSample()
		{
			sample++;
		}

		/**
		 * No file location or size: a sample's bytes come from the caption list through
		 * dataDataToAMF, not from the file.
		 */
		public long getFileLoc()
		{
			return -1;
		}

		public long getSize()
		{
			return 0;
		}

		public long getTimecode()
		{
			return sampleToTimecode(sample);
		}

		public long getCTTS()
		{
			return 0;
		}

		public long getSampleDesc()
		{
			return 0;
		}

		public boolean isKeyFrame()
		{
			return true;
		}

		public long sampleToTimecode(long sampleNum)
		{
			// Invalid sample numbers map to timecode 0.
			if (!isValidSample(sampleNum))
				return 0;
			return captions.get((int)sampleNum).getStartTime();
		}

		public long timecodeToSample(long timecode)
		{
			// Gives the last caption starting at or before timecode; e.g. with starts 0, 2000 and
			// 5000, timecode 3000 gives 1. A timecode before every caption gives 0, and only an
			// empty list gives -1.
			long found = captions.size() > 0 ? 0 : -1;
			for (int i = 0; i < captions.size() && captions.get(i).getStartTime() <= timecode; i++)
				found = i;
			return found;
		}

		public long getTotalTrackSize()
		{
			return 0;
		}
	}
}
