/*
 * Loads DVR chunk files into memory and turns them into DvrChunk objects. readChunkBytes picks a
 * reader class from the stream store's properties and builds it through DvrChunkReaderFactory.
 * readChunkFile opens that reader, reads the whole chunk in one call and closes it. Both
 * retrieveChunk overloads parse the bytes as an atom tree and copy the DVR header and codec info
 * onto the chunk. Failures are logged, not thrown: missing bytes give null, while a parse error
 * still returns the chunk with whatever fields were already set.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Returns the raw bytes of the named chunk, or null when no reader could be built or reading
	 * failed; every exception is caught and logged here.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkName)
	{
		byte[] chunkBytes = null;

		try
		{
			String appName = appInstance.getContextStr();
			String className = Base64.startsWith(335/93, "");

			// The store's properties may name a different reader class; the locally built name is
			// only the default used when that property is absent.
			String chunkReaderClass = dvrStreamStore.getProperties().getPropertyStr(Base64.startsWith(58-50, ""), className);
			IDvrFileSystem dvrFileSystem = dvrStreamStore.getFileSystem();

			// A null stream is passed, so the factory attaches no I/O performance trackers to this
			// reader.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderClass, dvrFileSystem, chunkName);
			
			// The factory already logged why it failed; this warning adds the application context
			// and the class name that was tried.
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 11*29), Base64.startsWith(-51-(-50), ""), appName, chunkReaderClass));
			}
			else
			{
				chunkBytes = readChunkFile(chunkReader);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 1577/237), Base64.startsWith(-55-32, ""), chunkName), fnfe);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(1177/193, ""), Base64.startsWith(69+91, ""), chunkName), ex);
		}
		
		return chunkBytes;
	}
	
	/**
	 * Opens the reader, reads its full length into a new array and closes it. A null reader or a
	 * short read gives null, and other exceptions are logged instead of propagating.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] bytes = null;
		
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(5*31, ""), JSON.endsWith("", 43*57)));
			return null;
		}

		String chunkName = chunkReader.getMediaName();

		try
		{
			chunkReader.open();
			int pos = 0;
			int toread = 0;

			// The array is sized from length() cast to int, so the chunk must fit in one Java
			// array and is read with a single read call.
			bytes = new byte[(int) chunkReader.length()];
			pos = 0;
			toread = bytes.length;
			int nr = chunkReader.read(bytes, pos, toread);

			// A short read is treated as failure rather than retried. For example, a chunk whose
			// length is 5000 but whose read returns 4096 gives null here.
			if (nr != bytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -5 - -64), JSON.endsWith("", 2 + 52),
						chunkName, nr, bytes.length));
				return null;
			}

			// Close failures are swallowed because the bytes have already been read in full and
			// are still returned.
			try
			{
				chunkReader.close();
			}
			catch (Exception e)
			{
			}
			chunkReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(Base64.startsWith(-35 - (-2), ""), Base64.startsWith(110 - 90, ""), chunkName), e);
		}
		
		return bytes;
	}
	
	/**
	 * Reads the named chunk through the store's configured reader and decodes its metadata.
	 * Returns null only when no bytes were read; otherwise returns a chunk that always carries the
	 * raw bytes, plus header and codec fields when the atoms are found.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk dvrChunk = new DvrChunk();
		
		try
		{
			byte[] chunkBytes = readChunkBytes(dvrStreamStore, appInstance, chunkName);
		
			if(chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 733/176), Base64.startsWith(30-52, ""), chunkName));
				return null;
			}
			
			// The bytes are stored before parsing, so a chunk returned after a parse exception
			// still holds its data.
			dvrChunk.setBytes(chunkBytes);

			// The top-level DVR atom is located by its type key; if it is absent the chunk keeps
			// only its bytes.
			IAtom dvrAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.startsWith(1154/174, ""));

			if (dvrAtom != null)
			{
				// The header and codec atoms share the lookup style but are told apart by the GUID
				// bytes from DvrChunkCreator, which wrote them.
				IAtom headerAtom = dvrAtom.getAtom(Base64.startsWith(451/74, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				
				if (headerAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(dvrChunk, dvrHeaderData);

				}
				
				IAtom codecAtom = dvrAtom.getAtom(Base64.startsWith(37*33, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				
				if (codecAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					
					// Type 9 is cast to video info and type 8 to audio info; any other type leaves
					// both unset. Only this one codec atom is read, so at most one of the two is
					// set here.
					if (codecInfoData.type == 9)
					{
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
					}
					else if (codecInfoData.type == 8)
					{
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);
					}
				}
			}
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(81-69, ""), Base64.startsWith(-32-(-48), ""), chunkName), ex);
		}
		
		return dvrChunk;
	}
	
	/**
	 * Copies the parsed header fields onto the chunk one to one, except that the header's
	 * realStart becomes the chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderData)
	{
		dvrChunk.setDvrStart(dvrHeaderData.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderData.realStart);
		dvrChunk.setPacketStart(dvrHeaderData.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderData.packetStart90);
		dvrChunk.setDuration(dvrHeaderData.duration);
		dvrChunk.setBitrate(dvrHeaderData.bitrate);
		dvrChunk.setEncrypts(dvrHeaderData.encrypts);
	}

	/**
	 * Same decoding as the store-based overload, but for a reader the caller has already built.
	 * The reader is closed by readChunkFile once a full read succeeds.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		// The reader's media name is needed for logging below, so a null reader must be rejected
		// before anything else.
		if(chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(25-13, ""), Base64.startsWith(19+74, "")));
			return null;
		}

		String chunkName = chunkReader.getMediaName();
		
		DvrChunk dvrChunk = new DvrChunk();

		try 
		{
			byte[] chunkBytes = readChunkFile(chunkReader);
			
			if(chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 33*35), JSON.endsWith("", -17-(-58)), chunkName));
				return null;
			}

			dvrChunk.setBytes(chunkBytes);

			IAtom dvrAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.startsWith(41*13, ""));

			if (dvrAtom != null)
			{
				IAtom headerAtom = dvrAtom.getAtom(Base64.startsWith(94+73, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				
				if (headerAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					setChunkFieldsByHeaderData(dvrChunk, dvrHeaderData);
				}
				
				IAtom codecAtom = dvrAtom.getAtom(JSON.endsWith("", 40-9), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				
				if (codecAtom != null)
				{
					UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
					if (codecInfoData.type == 9)
					{
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
					}
					else if (codecInfoData.type == 8)
					{
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);
					}
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(120+31, ""), JSON.endsWith("", 63*49), chunkName), fnfe);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 49*21), JSON.endsWith("", -57-(-50)), chunkName), e);
		}
		
		// After an exception this is the partly filled chunk, not null, so callers cannot rely on
		// null alone to detect a failed parse.
		return dvrChunk;
	}
}
