/*
 * Runs from open to close: open looks up and opens the media reader, indexFile lets that reader
 * build the chunk items and then attaches one encryption setting to them, fillChunk makes a
 * per-chunk encryptor and has the reader write the chunk, and close releases the reader. Both
 * reader fields are set, read and cleared only under mediaReaderLock, so close waits for a chunk
 * fill in progress. When open finds no usable reader the fields stay null, indexFile adds no
 * reader items and each fillChunk marks its chunk unsuccessful.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

/**
 * The HLS index of one media file: its media reader (the vhost's media reader named after the file extension and
 * "cupertino") splits the file into chunk items and fills each chunk; the key of an encrypted stream comes from the
 * application's modules or from the stream's key file.
 */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	public static final String MEDIAREADER_SUFFIX = "cupertino";

	private IMediaReader baseReader = null;
	private IMediaReaderCupertino mediaReader = null;
	private Object mediaReaderLock = new Object();

	@Override
	public void open()
	{
		// With streamExt "mp4" the reader looked up is "mp4cupertino"; a missing reader is only
		// logged and leaves the index without a reader.
		String readerName = streamExt + MEDIAREADER_SUFFIX;
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readerName);
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).warn("HTTPStreamerCupertinoIndexFile.open: no media reader: " + readerName);
			return;
		}

		// The reader gets a disconnected stream that carries the file's name and extension and
		// this index's HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		String storagePath = appInstance.getStreamStoragePath();
		reader.init(appInstance, stream, readerName, storagePath, streamName);
		reader.open(storagePath, streamName);
		// The type check comes after open, so a reader of the wrong kind has already opened the
		// file and is closed again here before returning.
		if (!(reader instanceof IMediaReaderCupertino))
		{
			reader.close();
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).warn("HTTPStreamerCupertinoIndexFile.open: not an HLS media reader: " + readerName);
			return;
		}

		// Both fields are assigned together under the lock, so fillChunk and close never see one
		// set without the other.
		synchronized (mediaReaderLock)
		{
			baseReader = reader;
			mediaReader = (IMediaReaderCupertino)reader;
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		// Application modules get the first say on the key, and only for
		// HTTPStreamerSessionCupertino sessions. If moduleEncInfo is not valid afterwards, or the
		// session is of another type, the stream's key file is read through
		// LiveStreamPacketizerCupertinoUtils.getEncInfo.
		CupertinoEncInfo moduleEncInfo = new CupertinoEncInfo();
		if (httpSession instanceof HTTPStreamerSessionCupertino)
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, moduleEncInfo, -1, 1);
		if (moduleEncInfo.isValid())
		{
			moduleEncInfo.setEncMethodIfNotSet();
			encInfo = moduleEncInfo;
		}
		else
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

		// One CupertinoEncInfo object is shared by every item and key frame item, so a later
		// change to it reaches all of them; a null result leaves the items' existing encInfo
		// untouched.
		if (encInfo != null)
		{
			encInfo.setEncMethodIfNotSet();
			for (IHTTPStreamerCupertinoIndexItem item : items)
				item.setEncInfo(encInfo);
			for (IHTTPStreamerCupertinoIndexItem item : itemKeyFrames)
				item.setEncInfo(encInfo);
		}
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, boolean createIndependentSegments)
	{
		ICupertinoEncryptor encryptor = null;
		CupertinoEncInfo itemEncInfo = item.getEncInfo();
		// An encryptor is built only for methods reported in the playlist. An item with any other
		// method, or with no encInfo, gets no encryption fields on the chunk and a null encryptor
		// in the reader.
		if (itemEncInfo != null && CupertinoEncInfo.isMethodReportedInPlaylist(itemEncInfo.getEncMethod()))
		{
			try
			{
				encryptor = CupertinoEncryptorFactory.createEncryptor(itemEncInfo);
				if (encryptor != null)
					encryptor.init(itemEncInfo, item.getIndex());
			}
			catch (Exception e)
			{
				// A failed creation or init marks the chunk unsuccessful but does not return: the
				// encryption fields are still copied and the reader still fills the chunk, with a
				// null encryptor.
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.fillChunk: encryptor: ", e);
				encryptor = null;
				chunk.setFillSuccessful(false);
			}
			chunk.setEncMethod(itemEncInfo.getEncMethod());
			chunk.setEncUrl(itemEncInfo.getEncUrl());
			chunk.setEncIVBytes(itemEncInfo.getEncIVBytes());
			chunk.setEncKeyFormat(itemEncInfo.getEncKeyFormat());
			chunk.setEncKeyFormatVersion(itemEncInfo.getEncKeyFormatVersion());
			chunk.setEncPlayReadyHeader(itemEncInfo.getEncPlayReadyHeader());
		}

		try
		{
			synchronized (mediaReaderLock)
			{
				// A closed or never opened index fails the chunk here instead of throwing.
				if (mediaReader == null)
				{
					chunk.setFillSuccessful(false);
					return;
				}
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, rendition, bitrate, getID3FramesHeader(), getID3FramesFooter(), encryptor, createIndependentSegments);
			}
		}
		finally
		{
			// The per-chunk encryptor is closed even when the reader throws.
			if (encryptor != null)
				encryptor.close();
		}
	}

	@Override
	public void close()
	{
		// Clearing both fields makes later fillChunk calls fail their chunks; a second close finds
		// baseReader null and does nothing.
		synchronized (mediaReaderLock)
		{
			if (baseReader != null)
				baseReader.close();
			baseReader = null;
			mediaReader = null;
		}
	}
}
