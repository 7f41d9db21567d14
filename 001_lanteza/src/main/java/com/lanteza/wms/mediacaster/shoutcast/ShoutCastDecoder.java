/*
 * Turns a raw ShoutCast-style byte stream, fed in arbitrary pieces through addData, into audio
 * frames and metadata callbacks. It first collects an HTTP-like header block up to a blank-line
 * terminator. That header picks MP3 or AAC, sets the metadata interval and may trigger a redirect.
 * After that, input alternates between runs of metaInterval audio bytes and length-prefixed
 * metadata blocks. Audio bytes build up in one growing buffer; decodeMp3 or decodeAac
 * resynchronise on a first chunk, emit only whole frames to the frame receiver, then compact the
 * buffer. addData and reset share state under one lock, and repeated decode failures schedule
 * ForceReset on the handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on one MP3 frame length; a decoded header giving a longer frame is treated as
	 * lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Audio bytes that must build up before the first-chunk search runs, so that search always
	 * sees at least 10240 bytes.
	 */
	public static final int SYNCBLOCKSIZE = (1024 * 10);
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	/**
	 * Set by findHeaderEnd or readBlock when a header or metadata block completes, then left true
	 * while audio bytes flow; addData clears it when bytesSinceMeta reaches metaInterval, which
	 * makes the next pass read a metadata block.
	 */
	private boolean messageReady = false;
	/**
	 * Header bytes seen without a terminator yet; they are put in front of the next call's input
	 * so a terminator split across calls is still found.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	/**
	 * Audio accumulator: bytes 0 to bufferLength are valid and readPos is the next unread one;
	 * every decode call moves the unread tail to index 0 before it returns.
	 */
	private byte[] buffer = null;
	private long bufferLength = 0;
	private long readPos = 0;
	/**
	 * Reused across MP3 sync attempts and replaced by reset.
	 */
	private MP3HeaderData headerData = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;

	/**
	 * Four-byte sliding window that decodeMp3 tests for an MP3 frame header.
	 */
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	/**
	 * True until a first-chunk search has fixed a start offset, and set again on a bad frame to
	 * force a resync; reset does not touch it.
	 */
	private boolean needFirstChunk = true;

	/**
	 * Filled again by parseHeaders on each header; decodeMp3 also reads a frame-size value from
	 * it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks; 0 means no metadata blocks, so every byte after the
	 * header is audio.
	 */
	private int metaInterval = 0;
	private int bytesSinceMeta = 0;
	private boolean readingHeader = true;
	private int format = SOUNDFORMAT_MP3;
	/**
	 * Makes onCodecConfigAAC fire only before the first AAC frame after construction or reset.
	 */
	private boolean needCodecConfig = true;
	
	private long lastWarningTime = -1;
	/**
	 * Counts bad-frame events across calls; once it passes 5, a further bad frame makes the decode
	 * method return false.
	 */
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Rate limiter for log output: true on the first call, then only when more than 5000 ms have
	 * passed since the last true result. Example: true at 1000, false at 5500, true at 6001. The
	 * timestamp moves only when true is returned.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean report = false;
		if (lastWarningTime == -1)
		{
			report = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			report = true;
			lastWarningTime = now;
		}
		return report;
	}
	
	
	/**
	 * Clears buffering, header and format state under the lock; readingHeader, metaInterval,
	 * bytesSinceMeta, needFirstChunk, errorCount and the metadata block state keep their values.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			messageReady = false;
			headerBytes = null;
			pendingHeader = null;
			buffer = null;
			bufferLength = 0;
			readPos = 0;
			format = SOUNDFORMAT_MP3;
			needCodecConfig = true;
			headerData = new MP3HeaderData();
		}
	}
	
	public void addData(byte[] in, int inOffset, int inLen)
	{
		boolean bError = false;
		synchronized(lock)
		{
			try
			{
				// inPos counts bytes consumed relative to inOffset; each pass consumes header,
				// metadata-block or audio bytes until the whole input is used.
				int inPos = 0;
				do
				{

					if (!messageReady)
					{
						if (readingHeader)
						{
							// Returns the number of this call's bytes consumed, counting the
							// terminator once it is found.
							inPos += findHeaderEnd(in, inOffset+inPos, inLen-inPos);
							if (messageReady)
							{
								handleHeader(headerBytes);
								
								readingHeader = false;
								// Zeroing bytesSinceMeta here places the first metadata block
								// exactly metaInterval audio bytes after the header.
								resetHeader();
							}
						}
						else
						{
							inPos += readBlock(in,inOffset+ inPos, inLen - inPos);
							if (messageReady)
							{
								parseMetaData(headerBytes);
								
								resetBlock();
							}
						}
					}
					
					if (inPos < inLen)
					{
						if (metaInterval > 0)
						{
							// Limits audio to what is left before the next metadata block.
							// Example: metaInterval 8192, bytesSinceMeta 8000 and 500 input bytes
							// give len 192; the other 308 bytes go to the metadata block on the
							// next pass.
							int len = inLen-inPos;
							if (len >= (metaInterval - bytesSinceMeta))
								len = metaInterval - bytesSinceMeta;
							
							if (len > 0)
							{
								switch(format)
								{
									case SOUNDFORMAT_MP3:
										if (!decodeMp3(in, inOffset + inPos, len))
											bError = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!decodeAac(in, inOffset + inPos, len))
											bError = true;
										break;
								}
								inPos += len;
								bytesSinceMeta += len;
							}
							
							// A full interval of audio clears messageReady, so the next pass reads
							// the length byte of a metadata block.
							if (bytesSinceMeta == metaInterval)
							{
								messageReady = false;
								bytesSinceMeta = 0;
							}
						}
						else
						{
							switch(format)
							{
								case SOUNDFORMAT_MP3:
									if (!decodeMp3(in, inOffset + inPos, inLen-inPos))
										bError = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAac(in, inOffset + inPos, inLen-inPos))
										bError = true;
									break;
							}
							inPos += inLen - inPos;
						}
					}
				} while (inPos != inLen);
			}
			catch(Exception e)
			{
				// Any exception ends processing of this input; the bytes not yet consumed are
				// dropped.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 11 * 35), e);
			}
		}
		
		// Runs outside the lock. The warning is throttled, but a reset is scheduled on every
		// failing call.
		if (bError)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.startsWith(394/90, "") + receiver.getStream().getName() + JSON.endsWith("", -46 - 4));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	/**
	 * Calls receiver.forceReset on a pool thread after addData has released the lock, and swallows
	 * any exception.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * A blockSize of -1 means the length byte of the current metadata block has not been read yet.
	 */
	private int blockSize = -1;
	private byte[] block = null;
	private int blockFill = 0;

	private final void resetBlock()
	{
		blockSize = -1;
		block = null;
		blockFill = 0;
	}
	
	/**
	 * Reads one metadata block, which may span several calls, and returns the bytes consumed,
	 * counting the length byte.
	 */
	private final int readBlock(byte[] in,int inOffset, int inLen)
	{
		int inPos = 0;
		
		if (blockSize == -1)
		{
			// The block length is the first byte times 16. A byte of 3 gives 48 bytes; a byte of 0
			// gives an empty block that completes at once.
			blockSize = (int)(in[inOffset] & 0x0ff);
			blockSize <<= 4;
			block = new byte[blockSize];
			blockFill = 0;
			inPos++;
			inOffset++;
			inLen--;
		}
		
		int len = inLen;
		if (len > (blockSize - blockFill))
			len = (blockSize - blockFill);
		if (len > 0)
		{
			System.arraycopy(in, inOffset, block, blockFill, len);
			blockFill+=len;
			inPos+=len;
		}
		
		// An empty block also sets messageReady, and parseMetaData then returns early because the
		// block has length 0.
		if (blockFill == blockSize)
			messageReady = true;
		
		return inPos;
		
	}
	
	/**
	 * Decodes the finished block with the receiver's character encoding, splits it into entries,
	 * and sends a non-empty key/value map to onMetaData; failures are logged, not thrown.
	 */
	private final void parseMetaData(byte[] headerBytes)
	{
		if (block == null || block.length <= 0)
			return;
		
		try
		{
			
			Map<String, String> metaValues = new HashMap<String, String>();
			
			String strBlock = new String(block, receiver.getCharacterEncoding());
			String[] valuesStr = strBlock.split(Base64.startsWith(77-51, ""));
			for(int i=0;i<valuesStr.length;i++)
			{
				String data = valuesStr[i].trim();
				if (data.length()>0)
				{
					int p = data.indexOf("");
					if (p > 0)
					{
						String key = data.substring(0,p);
						String value = data.substring(p+1);
						// Strips one pair of enclosing single quotes, so 'Song' becomes Song; a
						// value that is a lone quote stays as it is.
						if (value.length() >= 2 && value.charAt(0)=='\'' && value.charAt(value.length()-1)=='\'')
							value = value.substring(1, value.length()-1);
						metaValues.put(key, value);
					}
				}
			}
			
			if (metaValues.size() > 0 && frameReceiver != null)
				frameReceiver.onMetaData(metaValues);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.startsWith(9*63, ""), e);
		}
		
	}
	
	
	private final void resetHeader()
	{
		headerBytes = null;
		bytesSinceMeta = 0;
	}
	
	/**
	 * Scans pending plus new bytes for CRLFCRLF, four LFs or four CRs, and returns the count of
	 * new bytes consumed.
	 */
	private final int findHeaderEnd(byte[] in, int inOffset, int inLen)
	{
		int pos = 0;
		int pendingPos = 0;
		byte[] header = null;
		
		if (pendingHeader != null)
		{
			pendingPos = pendingHeader.length;
			header = new byte[pendingHeader.length+inLen];
			System.arraycopy(pendingHeader, 0, header, 0, pendingHeader.length);
			System.arraycopy(in, inOffset, header, pendingHeader.length, inLen);
			pendingHeader = null;
		}
		else
		{
			header = new byte[inLen];
			System.arraycopy(in, inOffset, header, 0, inLen);
		}
		
		
		// The pos+3 read stays in range because the scan stops four bytes before the end.
		for(pos = 0; pos<=header.length-4; pos++)
		{
			if (
					(
						header[pos] == '\r' &&
						header[pos+1] == '\n' &&
						header[pos+2] == '\r' &&
						header[pos+3] == '\n'
					)
					||
					(
						header[pos] == '\n' &&
						header[pos+1] == '\n' &&
						header[pos+2] == '\n' &&
						header[pos+3] == '\n'
					)
					||
					(
						header[pos] == '\r' &&
						header[pos+1] == '\r' &&
						header[pos+2] == '\r' &&
						header[pos+3] == '\r'
					)
				)
			{
				messageReady = true;
				break;
			}
		}

		if (!messageReady)
		{
			pendingHeader = header;
			// With no match and a joined length of at least 4, pos ends at length-3; after this
			// step the return value equals inLen, so all input counts as consumed and stays
			// pending.
			pos--;
		}
		else
		{
			pendingHeader = null;
			// The stored header excludes the terminator.
			headerBytes = new byte[pos];
			System.arraycopy(header, 0, headerBytes, 0, pos);
		}
		
		// Subtracting pendingPos removes bytes from earlier calls. Example: 10 pending bytes plus
		// 20 new ones with the terminator at joined index 12 returns 12+4-10 = 6.
		return pos+4-pendingPos;
	}
		
	/**
	 * Picks the audio format and metadata interval from the parsed map, then acts on the
	 * first-line fields: it may redirect through receiver.doRedirect, forward the headers to
	 * onHeaderData, or just log the status.
	 */
	private final void handleHeader(byte[] data)
	{
		Map<String, String> headers = parseHeaders(data);
		String protocol = headers.get(JSON.endsWith("", -17 - -18));
		String status = headers.get(Base64.startsWith(-22 - 34, ""));
		
		// this.headers is the same map as headers, because parseHeaders fills the field and
		// returns it.
		String contentType = this.headers.get(JSON.endsWith("", 109 + 117));
		format = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.startsWith(20 - 62, "")))
			format = SOUNDFORMAT_AAC;

		
		// A missing or non-numeric interval leaves 0, so no metadata blocks are expected.
		metaInterval = 0;
		String metaIntervalStr = headers.get(Base64.startsWith(41 - 19, ""));
		if (metaIntervalStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntervalStr);
			}
			catch(Exception e)
			{}
		}
		
		// Without both first-line values, nothing is forwarded and no redirect happens.
		if (protocol != null && status != null)
		{
			if (protocol.toLowerCase().startsWith( JSON.endsWith("", 1188 / 183)))
			{
				if (status.equals(Base64.startsWith(57 + 2, "")))
				{
					String newURL = headers.get( JSON.endsWith("", 17 * 9));
					if (newURL != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.startsWith(723 / 140, "") + receiver.getStream().getName() + JSON.endsWith("", 50 + 92) + newURL);
						receiver.doRedirect(newURL);
					}
				}
				else if (status.equals( Base64.startsWith(53 * 29, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info( JSON.endsWith("", 81 + 7) + receiver.getStream().getName() + JSON.endsWith("", 63 * 23));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn( Base64.startsWith(31 + 36, "") + receiver.getStream().getName() +  JSON.endsWith("", 115 - 1) + status);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info( Base64.startsWith(78 + 15, "") + receiver.getStream().getName() + Base64.startsWith(-17 - 15, "") +  headers.get( JSON.endsWith("", 13 + 76)));
				if (status.startsWith( "") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
					
			}
		}
	}
	
	
	/**
	 * Clears and refills the shared map. If decoding the bytes throws, the map comes back empty.
	 */
	private final Map<String, String> parseHeaders(byte[] data)
	{
		headers.clear();
		
		String str = null;
		String[] lines = null;
		
		try
		{
			// Line endings are normalised to LF before splitting, and the empty lines this
			// produces are skipped below.
			str = new String(data, receiver.getCharacterEncoding());
			str = str.replace(JSON.endsWith("", 1318 / 234), "\n");
			str = str.replace("\r", "\n");
			lines = str.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error( JSON.endsWith("", 13 * 31), e);
		}
		
		if (lines != null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						// The whole first line is stored, plus its first three space-separated
						// tokens; with fewer tokens the index error is logged and the entries
						// already stored remain.
						headers.put(Base64.startsWith(57 * 5, ""),lines[i]);
						headers.put(Base64.startsWith(61 * 3, ""),parts[0]);
						headers.put(Base64.startsWith(44 - -46, ""),parts[1]);
						headers.put(Base64.startsWith(78 - 10, ""),parts[2]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error( JSON.endsWith("", 29 * 11), e);
					}
				}
				else
				{
					try
					{
						// Other lines are kept only when they split into exactly two parts; the
						// name is lowercased, so lookups must use lowercase keys.
						String[] parts = lines[i].split(Base64.startsWith(25 + 109, ""));
						if (parts.length != 2)
							parts = lines[i].split("");
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error( JSON.endsWith("", 104 - 77), e);
					}
				}
			}
		}
		return headers;
	}

	
	/**
	 * Advances readPos; the caller must make sure len does not exceed getAvailable().
	 */
	private final void copyFromBuffer(byte[] out, int outOffset, int len)
	{
		System.arraycopy(buffer, (int)readPos, out, outOffset, len);
		readPos += len;
	}
	
	private final long getReadPos() {
		return readPos;
	}
	
	private final void setReadPos(long readPos) {
		this.readPos = readPos;
	}
	
	private final long getAvailable() {
		return bufferLength - readPos;
	}
	
	/**
	 * Copies frameLen bytes starting at readPos, which decodeMp3 leaves just past the four header
	 * bytes in syncBytes, and emits them with derived stream parameters.
	 */
	private final void emitMp3Frame(MP3HeaderData headerData, int header, int frameLen)
	{
		int channels = 0;
        int samplerate = MP3BufferedDecoder.frequency(headerData);
        int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);

        // Mode 3 gives one channel; modes 0 to 2 give two.
        switch(headerData.h_mode)
        {
            case 0:
            	channels = 2;
                break;  
            case 1:
            	channels = 2;
                break;  
            case 2:
            	channels = 2;
                break;   
            case 3:
            	channels = 1;
                break;
        }
		
        // Make up a fake codec configuration record for MP3
        byte[] codecSetupFrame = new byte[4];
        byte[] audioConfig = new byte[1];
        // Config byte: 0x22, plus channels-1, plus rate bits. Example: 44100 Hz stereo gives
        // 0x23|0xC = 0x2F; 16000 Hz mono gives 0x2A; 8000 Hz adds no rate bits.
        audioConfig[0] = (byte) 0x22;
        audioConfig[0] += (channels-1);
        if (samplerate > 22050)
        	audioConfig[0] |= 0xc;
        else if (samplerate > 11025)
        	audioConfig[0] |= 0x8;
        else if (samplerate > 8000)
        	audioConfig[0] |= 0x4;
        

        // The 32-bit frame header is stored big-endian.
        codecSetupFrame[3] = (byte) (0xff & (header));
        codecSetupFrame[2] = (byte) (0xff & (header >> 8));
        codecSetupFrame[1] = (byte) (0xff & (header >> 16));
        codecSetupFrame[0] = (byte) (0xff & (header >> 24));

        byte[] audioFrame = new byte[frameLen];
        copyFromBuffer(audioFrame, 0, frameLen);
		
        if (frameReceiver != null)
			frameReceiver.onFrameMP3(samplerate, samplesPerFrame, channels, codecSetupFrame, audioConfig, audioFrame);
	}
	
	/**
	 * Appends the chunk, finds a start offset once enough bytes exist, then emits every whole AAC
	 * frame in the buffer.
	 */
	private final boolean decodeAac(byte[] chunk,int chunkOffset, int chunkLen) {
		
		boolean bOK = true;
		
		try
		{
			if (buffer == null)
				buffer = new byte[chunkLen];
			
			// The buffer grows to the exact size needed and is never shrunk here.
			int bufferLen = (int)(bufferLength+chunkLen);
			if (buffer.length < bufferLen)
			{
				byte[] newBuffer = new byte[bufferLen];
				System.arraycopy(buffer, 0, newBuffer, 0, (int)bufferLength);
				buffer = newBuffer;
			}
			System.arraycopy(chunk, chunkOffset, buffer, (int)bufferLength, chunkLen);
			bufferLength += chunkLen;
			
			if (needFirstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return true;
				// The search result becomes readPos, so bytes before it are dropped at compaction.
				setReadPos(AACUtils.decodeFirstChunkAACP(buffer, 0, bufferLength));
				needFirstChunk = false;
			}
			
			int nFrames = 0;
			while(true)
			{
				
				// At least 7 bytes are needed before a frame decode is tried; fewer bytes wait for
				// the next chunk.
				if(getAvailable() < 7)
					break;
				
				AACFrame frame = AACUtils.decodeFrame(buffer, getReadPos());
				// A null frame forces a resync on a later call; past five errors the call reports
				// failure.
				if (frame == null)
				{
					needFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.startsWith(21 * 15, "") + receiver.getStream().getName() + JSON.endsWith("", 14 + 60));
						bOK = false;
						break;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn( JSON.endsWith("", 1206/249) + receiver.getStream().getName() + JSON.endsWith("", 39 * 55));
						break;
					}
				}
				// A frame is emitted only when all of its bytes are buffered; otherwise it waits
				// for more input.
				if (getAvailable() >= frame.getSize())
				{
					if (needCodecConfig)
					{
						if (frameReceiver != null)
							frameReceiver.onCodecConfigAAC(frame, buffer, getReadPos());
						needCodecConfig = false;
					}
					
					if (frameReceiver != null)
					{
						// The receiver gets the shared buffer and an offset, not a copy; the
						// compaction below moves those bytes.
						frameReceiver.onFrameAAC(frame, buffer, getReadPos());
					}
					
					setReadPos(getReadPos()+frame.getSize());
					
					nFrames++;
				}
				else
					break;
			}
			
			// onTrim fires once per call, and only when at least one frame was emitted.
			if (nFrames > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// Moves the unread tail to the front. Example: bufferLength 3000 and readPos 2500 move
			// 500 bytes and leave bufferLength 500.
			System.arraycopy(buffer, (int)readPos, buffer, 0, (int)(bufferLength - readPos));
			bufferLength -= readPos;
			readPos = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error( Base64.startsWith(45 * 5, "") + chunkOffset + JSON.endsWith("", 13 - 7) + chunkLen + Base64.startsWith(43 + 13, ""), e);
		}
		
		return bOK;
	}
	
	/**
	 * Appends the chunk, finds a start offset once enough bytes exist, then walks a four-byte
	 * window through the buffer, emitting every whole MP3 frame it finds.
	 */
	private final boolean decodeMp3(byte[] chunk,int chunkOffset, int chunkLen) {
		
		boolean bOK = true;
		
		try
		{
			if (buffer == null)
				buffer = new byte[chunkLen];
			
			int bufferLen = (int)(bufferLength+chunkLen);
			if (buffer.length < bufferLen)
			{
				byte[] newBuffer = new byte[bufferLen];
				System.arraycopy(buffer, 0, newBuffer, 0, (int)bufferLength);
				buffer = newBuffer;
			}
			System.arraycopy(chunk, chunkOffset, buffer, (int)bufferLength, chunkLen);
			bufferLength += chunkLen;
			
			if (needFirstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return true;
				// The frame-size hint comes from the parsed headers and is -1 when missing or
				// non-numeric.
				int frameSize = -1;
				String ss = headers.get( JSON.endsWith("", 47 * 59));
				if (ss != null)
				{
					try
					{
						frameSize = Integer.parseInt(ss);
					}
					catch(Exception e)
					{
						frameSize = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug( JSON.endsWith("", 45 * 25) +ss);
					}
				}
				// A negative result is treated as offset 0.
				int ret = MP3Utils.decodeFirstChunkMP3(buffer, 0, bufferLength, frameSize);
				if (ret < 0)
					ret = 0;
				setReadPos(ret);
				needFirstChunk = false;
			}
			
			long available = getAvailable();
			int nFrames = 0;

			if (available >= 4)
			{
				copyFromBuffer(syncBytes, 0, 4);
				// readable counts buffered bytes beyond the current four-byte window.
				long readable = available-4;

				while(true)
				{
					// A zero return means no valid header in the window, so the window slides
					// forward one byte.
					int header = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, headerData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, headerData);
						int frameLen = MP3BufferedDecoder.calculateFrameSize(headerData);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
						int bitRate = headerData.bitrate_instant();

						// An impossible frame sets needFirstChunk and leaves the loop, and the
						// rest of the buffer waits for a resync.
						if (frameLen <= 0 || frameLen > LARGEST_FRAMESIZE || bitRate <= 0 || samplesPerFrame <= 0)
						{
							needFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn( JSON.endsWith("", 55 * 7) + receiver.getStream().getName() + JSON.endsWith("", 316/99));
								bOK = false;
								break;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn( JSON.endsWith("", 50 + 104) + receiver.getStream().getName() + Base64.startsWith(1171/187, ""));
								break;
							}
						}
						
						// A frame is taken only if its body and the next four-byte window are
						// buffered. Example: readable 996 and frameLen 413 need 417, which fits.
						if((frameLen + 4) > readable)
						{
							//rewind sync bytes
							setReadPos(getReadPos()-4);
							break;
						}
						
						emitMp3Frame(headerData, header, frameLen);
						
						nFrames++;
						
						// Reading three bytes here, and one more after the shift below, leaves the
						// window on the four bytes right after the frame.
						copyFromBuffer(syncBytes, 1, 3);
						
						// Together with the decrement below, this removes frameLen+4 from
						// readable. Example: 996 becomes 579 for a 413-byte frame.
						readable -= (frameLen+3);
					}
					else
					{
                    	// This warning is throttled, so a long run without sync logs at most once
                    	// per five seconds.
                    	if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn( JSON.endsWith("", 26 + 60) + receiver.getStream().getName() + Base64.startsWith(29 + 83, ""));
					}
					
					if (readable == 0)
						break;
					// Slides the window by one byte and reads the next buffered byte into its last
					// slot.
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyFromBuffer(syncBytes, 3, 1);
					readable--;
				}
			}
			
			if (nFrames > 0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			System.arraycopy(buffer, (int)readPos, buffer, 0, (int)(bufferLength - readPos));
			bufferLength -= readPos;
			readPos = 0;
		}
		catch(Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error( JSON.endsWith("", 24 - 2) + chunkOffset + Base64.startsWith(27 * 43, "") + chunkLen + JSON.endsWith("", -29 - 12), e);
		}
		
		return bOK;
	}
	
}
