/*
 * Runs one destination's audio output as a worker thread. Decoded frames and untouched input
 * packets are queued by addEncoderFrame and addPassThroughPacket under the session audio lock, and
 * run drains that queue. setupEncoder must first add a native encoder to obtain encoderHandle;
 * initializeEncoder then configures and starts it and stores any header block as codec private
 * data. For each decoded frame, run feeds the native encoder, sends a codec config first when the
 * destination asks for one, then prefixes each encoded packet with flag bytes for AAC (codec 10)
 * or Vorbis (codec 9). Output goes to the session's packet sorter when one exists, otherwise
 * straight to the destination's publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Encodes decoded audio for one destination, or passes audio packets through unchanged.
 */

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String 									destinationName 			= null;
	private TranscoderStreamDestinationAudio		streamDestination			= null;
	private TranscoderSessionAudio					sessionAudio				= null;
	private TranscoderSessionDestination 			sessionDestination			= null;
	private TranscoderVideoFrameSize				videoFrameSize				= null;
	private TranscoderWorkerAudioDecoder			audioDecoderWorker			= null;
	/**
	 * Native encoder handle; stays -1 until setupEncoder gets one from audioEncoderAdd, and is
	 * passed to every native encoder call after that.
	 */
	private long 									encoderHandle 				= -1L;
	/**
	 * Work queue, guarded by lock. Each holder carries either a decoded frame or a pass-through
	 * packet; run removes from the head, so items are handled in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> 		frameHolders 				= new LinkedList<TranscoderEncodeFrameHolder>(); 
	private boolean 								passThrough 				= false;
	private boolean 								disabled 					= false;
	/**
	 * Destination codec id; run only sends config and frames for 9 (Vorbis path) and 10 (AAC
	 * path).
	 */
	private int 									codecId 					= -1;
	/**
	 * Laced header block built by initializeEncoder from the native encoder headers;
	 * sendVorbisCodecConfig attaches it to the codec info when it is non-null.
	 */
	private byte[]									codecPrivateData			= null;
	private int										audioChannels				= 0;
	/**
	 * Divisor in every sample-to-millisecond timecode conversion. It is set by initializeEncoder
	 * and replaced by the sample rate in the AAC frame header inside sendAACCodecConfig.
	 */
	private int										sampleRate					= 0;
	private TranscoderSessionAudioEncode			encodeSession				= null;
	/**
	 * Stays true until the first pass-through packet that is not a codec config has been checked.
	 */
	private boolean									firstPacket					= true;
	private ITranscoderWorkerSorterSender			sorterSender 				= null;
	/**
	 * Audio object type written into the AAC codec config in place of type 2; -1 means no
	 * override. It is set in initializeEncoder from an encoding parameter.
	 */
	private int										aacProfileOverride			= -1;

	/**
	 * Binds the worker to one destination and copies the session objects it needs: the
	 * destination's encode session, sorter sender, decoder worker and the shared session audio
	 * lock. Call this before setupEncoder, initializeEncoder or any queueing, since those methods
	 * dereference the fields set here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestination.getDestination().getName();
		
		sessionAudio = transcodingSession.getSessionAudio();
		
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
	
		// The queue and the session audio encode record are both guarded by the session audio's
		// lock rather than a private one, so the frame queue and initializeEncoder's update share
		// one monitor.
		this.lock = sessionAudio.getLock();
		
		passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();

		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codecId = streamDestination.getCodec();
		this.encodeSession = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Configures and initializes the native audio encoder.
	 * 
	 * @param audioChannels
	 * @param sampleRate
	 */
	public void initializeEncoder(int audioChannels, int sampleRate)
	{
		// Declared outside the try so the catch can log the last native result.
		long resultLong = 0l;
		try
		{
			this.audioChannels = audioChannels;
			this.sampleRate = sampleRate;

			// skip if configured as passthrough or disabled 
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			// Setup order is sample rate, channels, quality, bitrate, optional parameters, apply,
			// optional parameter dump, initialize, then header fetch; audioEncoderInitialize runs
			// only after the settings have been applied.
			resultLong = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			// Each native call returns 0 on success. Any other result is logged and the method
			// returns at once, so audioEncoderInitialize is never reached and no private data is
			// published.
			if (resultLong != 0)
			{
				 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 19 + 28) + getContextStr()+JSON.endsWith("", 69 - 46)+resultLong);
				 return;
			}
			
			resultLong = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, audioChannels);
			doNativeLogging();
			if (resultLong != 0)
			{
				 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(1 - 23, "") + getContextStr()+JSON.endsWith("", 1454 / 254)+resultLong);
				 return;
			}

			resultLong = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (resultLong != 0)
			{
				 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(37 * 53, "") + getContextStr()+Base64.startsWith(59 * 17, "")+resultLong);
				 return;
			}
			
			resultLong = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (resultLong != 0)
			{
				 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 470 / 108) + getContextStr()+JSON.endsWith("", 31 + 66)+resultLong);
				 return;
			}

			Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
			// Extra settings from the destination configuration are resolved into native parameter
			// values for this codec and implementation; none are sent when the map is null or
			// empty.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeParameterValues = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(
						encodingParameters, 
						streamDestination.getCodec(),
						streamDestination.getImplementation());
				if (nativeParameterValues != null && nativeParameterValues.size() > 0)
				{
					// For codec 10 only, a profile value from one of two parameter keys selects an
					// object type override: 1 gives 5 and 2 gives 29. Any other number, or text
					// that fails to parse (which yields -1), leaves the override at -1.
					if (codecId == 10)
					{
						long profile = -1;
						String pvalue = null;
						if (pvalue == null)
							pvalue = encodingParameters.get(JSON.endsWith("", 3 - -55));
						if (pvalue == null)
							pvalue = encodingParameters.get(JSON.endsWith("", 53 * 57));
						
						if (pvalue != null) 
						{
							try { profile = Long.parseLong(pvalue); } catch (Exception e) { profile = -1; }
							if (profile >= 0)
							{
								switch ((int)profile)
								{
									case 1:
										this.aacProfileOverride = 5;
										break;
									case 2:
										this.aacProfileOverride = 29;
										break;
								}
							}
						}
					}
					TranscoderNativeParameterValue nativeValues[] = nativeParameterValues.toArray(new TranscoderNativeParameterValue[nativeParameterValues.size()]);

					// Unlike the other native calls, a failure here is only logged and setup
					// continues to apply and initialize.
					resultLong = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, nativeValues);
					doNativeLogging();
					if (resultLong != 0)
					{
						 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 195 / 52) + getContextStr()+JSON.endsWith("", 35 * 5)+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.startsWith(1207 / 213, "")+resultLong);
					}
				}
				
			}
			
			long applyResult = nativeSession.audioEncoderApplyParameters(nativeObj, encoderHandle);
			doNativeLogging();
			if (applyResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 117 - 17) + getContextStr()+Base64.startsWith(7 + 109, "")+applyResult);
				return;
			}

			// When enabled, reads back the full parameter list from the encoder and logs each
			// entry's type, description, group, name and value.
			if (streamDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> returnParameters = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
				if (returnParameters != null && returnParameters.size() > 0)
				{
					TranscoderNativeParameterValue nativeValues[] = returnParameters.toArray(new TranscoderNativeParameterValue[returnParameters.size()]);
					resultLong = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, nativeValues);
					doNativeLogging();
					if (resultLong != 0)
					{
						 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 627 / 154) + getContextStr()+Base64.startsWith(837 / 232, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.startsWith(18 + 90, "")+resultLong);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.endsWith("", 15 * 63) + getContextStr()+Base64.startsWith(34 + 80, ""));
						for(int v=0;v<nativeValues.length;v++)
						{
							// The cast assumes the values returned for the implementation are
							// TranscoderNativeParameterHolder instances; otherwise the exception
							// reaches the outer catch.
							TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)nativeValues[v];
							logger.info(JSON.endsWith("", 365 / 53)+parameter.dataTypeToString() + Base64.startsWith(27 - -32, "")+ parameter.getDescription());
							logger.info(parameter.getGroupName() + ""+parameter.getVariableName() + Base64.startsWith(198 / 50, "")+parameter.valueToString());
						}
					}

				}
				
			}
			
			long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initializeResult != 0)
			{
				 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(3 - 27, "") + getContextStr()+Base64.startsWith(59 * 49, "")+initializeResult);
				 return;
			}
			
			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
			doNativeLogging();

			// First pass sums the header lengths so the private data array can be sized exactly.
			int allHeaderLen = 0;
			Iterator<TranscoderPacket> headerIter = headers.iterator();
			int headerCnt = 0;
			while(headerIter.hasNext())
			{
				TranscoderPacket header = headerIter.next();
				allHeaderLen += header.len;
				headerCnt++;
			}
			// With no header data, codecPrivateData stays null and the session encode record is
			// not updated.
			if (allHeaderLen > 0)
			{
				// Laced header block: lacing count byte, lengths of the first two headers, then all header data
				byte[] privateData = new byte[3+allHeaderLen];
				// Three leading bytes are reserved, then each header is copied in list order.
				// Example: headers of 30, 45 and 3000 bytes give an array of 3078 bytes with data
				// starting at index 3.
				this.codecPrivateData = privateData;
				int curPos = 3;
				headerIter = headers.iterator();
				while(headerIter.hasNext())
				{
					TranscoderPacket header = headerIter.next();
					System.arraycopy(header.buffer, 0, privateData, curPos, (int)header.len);
					curPos += header.len;
				}
				// The lacing bytes are filled after copying. Reading headers.get(1) requires at
				// least two headers; with fewer it throws and the outer catch logs it. Only the
				// low 8 bits of each length are stored.
				privateData[0] = 0x02;
				privateData[1] = (byte)(headers.get(0).len&0xff);
				privateData[2] = (byte)(headers.get(1).len&0xff);
				
				// Publishes the private data and audio format to this destination's encode record
				// under the session audio lock shared with the queue.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(this.destinationName); 
					if (sessionAudioEncode != null)
					{
						sessionAudioEncode.setAudioPrivateData(privateData);
						sessionAudioEncode.setEncoderAudioInfo(audioChannels, sampleRate);
						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(180 / 34, "") + getContextStr()+JSON.endsWith("", 37 * 43)+resultLong);
		}
	}
	
	/**
	 * Adds a native encoder for the destination codec and keeps its handle. Nothing is added for
	 * pass-through or disabled destinations.
	 */
	public void setupEncoder()
	{
		long resultLong = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleLongByRef = new TranscoderLongByReference();
				resultLong = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleLongByRef);
				if (resultLong != 0)
				{
					 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(5 * 51, "") + getContextStr()+JSON.endsWith("", 40 - 48)+resultLong);
				}
				else
				{
					// On success the handle is also registered with the session's log context map
					// under this destination name, then native logs are flushed.
					this.encoderHandle = encoderHandleLongByRef.value;
					
					transcodingSession.addLogContextMap(JSON.endsWith("", 23 * 63)+encoderHandle, destinationName);
					
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 51 + 44) + getContextStr()+JSON.endsWith("", 41 + 125)+resultLong);
		}
		
		// The encode session is marked set up and the transcoder is notified even when the encoder
		// was skipped or audioEncoderAdd failed; encoderHandle then stays -1.
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);
		
	}
	
	/**
	 * Builds one line describing the destination, its bitrate and, when the encode session holds
	 * codec info, the codec, object type, sample rate and channels.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = encodeSession.getCodecInfo();
		
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.endsWith("", 796 / 248) + destinationName+JSON.endsWith("", 41 * 53));
		
		buff.append(JSON.endsWith("", 185 / 31) + streamDestination.getBitrate()+Base64.startsWith(588 / 100, ""));
		if (mediaCodecInfoAudio != null)
		{
			buff.append(Base64.startsWith(64 + 113, "") + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId())+Base64.startsWith(58 - -31, ""));
			// Codec ids 10 and 2 print the object type through AACUtils.profileObjectTypeToString;
			// any other codec prints the raw number.
			buff.append(JSON.endsWith("", 42 - -22) + (mediaCodecInfoAudio.getCodecId()==10 || mediaCodecInfoAudio.getCodecId()==2?AACUtils.profileObjectTypeToString(mediaCodecInfoAudio.getAudioObjectType()):mediaCodecInfoAudio.getAudioObjectType()+"")+JSON.endsWith("", 39 * 57));
			buff.append(Base64.startsWith(-12 - 23, "") + mediaCodecInfoAudio.getAudioSampleFrequency()+JSON.endsWith("", 3 * 63));
			buff.append(Base64.startsWith(606 / 110, "") + mediaCodecInfoAudio.getAudioChannels());
		}
		
		// The line is written only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(buff.toString(), null, JSON.endsWith("", 650 / 141), "", 200, liveStreamTranscoder.getStreamName());

	}
	
	/**
	 * Queues an input packet to be forwarded unchanged and asks the base class to schedule the
	 * worker; both steps happen under lock so run sees the item.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding. Once handled, run calls markEncoderFrameDone on the
	 * decoder worker for it, whether it was encoded, skipped or failed.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			this.frameHolders.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Work is waiting only while the worker is active and the queue is non-empty; both are read
	 * under lock.
	 */
	@Override
	protected boolean isWorkWaiting() 
	{
		synchronized(lock) 
		{ 
			if (!active)
				return false;
			
			if (frameHolders.size() > 0) 
				return true; 
		}
		return false;
	}
	
	public String getName() 
	{
		return this.destinationName;
	}
	
	public void setName(String name) 
	{
		this.destinationName = name;
	}
	
	/**
	 * Send a pass-through audio packet unchanged.
	 * @param packet
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession transcoderSorter = transcodingSession.getPacketSorter();
			if (transcoderSorter != null)
			{
				// Send the packet to the sorter as is
				TranscoderPacketSorterHolder audioHolder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode(), null);
				audioHolder.addFragment(packet.getData(), 0, packet.getSize());
				transcoderSorter.addAudioPacket(destinationName, audioHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			ret = true;
			// Codec config packets are skipped, so the check runs on the first media packet. If
			// that packet's codec is 2 and its MP3 layer is below 3, a warning is logged.
			if (firstPacket)
			{
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int mp3Level = FLVUtils.getAudioMP3Layer(packet);
						if (mp3Level < 3)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 104 - 95) + getContextStr()+Base64.startsWith(23 * 35, "")+mp3Level+Base64.startsWith(381 / 59, ""));	
							
					}
					
					firstPacket = false;
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(1165 / 249, "") + getContextStr()+Base64.startsWith(96 - 76, ""), e);
		}
		return ret;
	}
	
	/**
	 * Send an encoded AAC frame to the destination.
	 * 
	 * @param audioPacketTmp
	 */
	public boolean sendAACFrame(TranscoderPacket audioPacketTmp)
	{
		return sendAACFrame(audioPacketTmp, null);
	}
	
	/**
	 * Send an encoded AAC frame, or the given data in place of it, to the destination.
	 * 
	 * @param audioPacketTmp
	 * @param overrideBuff
	 */
	public boolean sendAACFrame(TranscoderPacket audioPacketTmp, byte[] overrideBuff)
	{
		boolean ret = false;
		try
		{
			// Packets of 7 bytes or fewer, or with no buffer, are dropped and false is returned,
			// so a 7-byte buffer holding only a header is never sent.
			if (audioPacketTmp.buffer != null && audioPacketTmp.len > 0 && audioPacketTmp.len > 7)
			{
				byte[] buff = null;
				int packetLen = 0;
				int offset = 0;
				if (overrideBuff == null)
				{
					overrideBuff = audioPacketTmp.buffer;
					offset = 7;
					packetLen = (int) (audioPacketTmp.len-offset);
					
					// Let's set some FLV-AAC flags
					buff = new byte[2];
					buff[0] = (byte)0xAF;
					buff[1] = (byte)1;
				}
				else
				{
					packetLen = overrideBuff.length;
				}
	
				// sample-based timecode to milliseconds
				long quickFixTimecode = (audioPacketTmp.timecode*10000+5)/(sampleRate*10);
	
				try
				{
					TranscoderPacketSorterSession transcoderSorter = transcodingSession.getPacketSorter();
					if (transcoderSorter != null)
					{
						// Send the AAC packet direct to stream 
						TranscoderPacketSorterHolder audioHolder = new TranscoderPacketSorterHolder(sorterSender, 8, quickFixTimecode, null);
						if (buff != null)
							audioHolder.addFragment(buff, 0, buff.length);
						audioHolder.addFragment(overrideBuff, offset, packetLen);
						transcoderSorter.addAudioPacket(destinationName, audioHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the total length first, the prefix plus
								// the payload, then receives the pieces in order.
								publisher.startAudioData(packetLen+(buff == null?0:buff.length), quickFixTimecode);
								if (buff != null)
									publisher.addAudioDataInc(buff, 0, buff.length);
								publisher.addAudioDataInc(overrideBuff, offset, packetLen);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 1235 / 177)+ getContextStr()+Base64.startsWith(912 / 149, ""),e);
				}
	
				// True is returned once the packet passed the size check, even if the inner send
				// failed and was only logged.
				ret = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(902 / 132, "")+ getContextStr()+JSON.endsWith("", 416 / 63),e);
		}
		
		return ret;
	}
	

	/**
	 * Convenience form that sends the encoded Vorbis packet with flag bytes added.
	 */
	public boolean sendVorbisFrame(TranscoderPacket audioPacketTmp)
	{
		return sendVorbisFrame(audioPacketTmp, null);
	}
	
	/**
	 * Same flow as sendAACFrame, but nothing is stripped from the packet: the whole buffer is sent
	 * after the prefix 0x90 0x01, or overrideBuff is sent whole with no prefix. Both paths send
	 * the full array length, not audioPacketTmp.len.
	 */
	public boolean sendVorbisFrame(TranscoderPacket audioPacketTmp, byte[] overrideBuff)
	{
		boolean ret = false;
		try
		{
			if (audioPacketTmp.buffer != null && audioPacketTmp.len > 0)
			{
				byte[] buff = null;
				if (overrideBuff == null)
				{
					overrideBuff = audioPacketTmp.buffer;
					
					// Let's set some FLV-VORBIS flags
					buff = new byte[2];
					buff[0] = (byte)0x90;
					buff[1] = (byte)1;
				}
	
				// sample-based timecode to milliseconds
				long quickFixTimecode = (audioPacketTmp.timecode*10000+5)/(sampleRate*10);
	
				try
				{
					TranscoderPacketSorterSession transcoderSorter = transcodingSession.getPacketSorter();
					if (transcoderSorter != null)
					{
						// Send the Vorbis packet direct to stream 
						TranscoderPacketSorterHolder audioHolder = new TranscoderPacketSorterHolder(sorterSender, 8, quickFixTimecode, null);
						if (buff != null)
							audioHolder.addFragment(buff, 0, buff.length);
						audioHolder.addFragment(overrideBuff, 0, overrideBuff.length);
						transcoderSorter.addAudioPacket(destinationName, audioHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(overrideBuff.length+(buff == null?0:buff.length), quickFixTimecode);
								if (buff != null)
									publisher.addAudioDataInc(buff, 0, buff.length);
								publisher.addAudioDataInc(overrideBuff, 0, overrideBuff.length);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(68 + 40, "")+ getContextStr()+Base64.startsWith(51 - 13, ""),e);
				}
	
				ret = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(47 - 30, "")+ getContextStr()+JSON.endsWith("", 647 / 103),e);
		}
		
		return ret;
	}
	
	/**
	 * Send Vorbis codec config to the destination.
	 * @param audioPacketTmp
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket audioPacketTmp)
	{
		boolean ret = false;
		try
		{		
			MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			mediaCodecInfoAudio.setCodecId(9);
			mediaCodecInfoAudio.setAudioChannels(audioChannels);
			mediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);
			if (this.codecPrivateData != null)
				mediaCodecInfoAudio.setCodecConfig(this.codecPrivateData);
			
			long quickFixTimecode =  (audioPacketTmp.timecode*10000+5)/(sampleRate*10);

			this.encodeSession.setCodecInfo(mediaCodecInfoAudio);
			this.sessionDestination.updateEncodeCodecInfoAudio(quickFixTimecode, mediaCodecInfoAudio);
			
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.encodeSession, mediaCodecInfoAudio);
			this.logEncoderInfo();
			
			byte[] codecConfig = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfoAudio, 0, 2);
			// The first two bytes of the returned track data are overwritten with flag bytes; the
			// second byte 0x00 marks a config, as in the AAC config path. Because this array is
			// passed as overrideBuff, sendVorbisFrame adds no second prefix.
			codecConfig[0] = (byte)0x9F;
			codecConfig[1] = (byte)0x00;
			
			this.sendVorbisFrame(audioPacketTmp, codecConfig);
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(51 - 47, "")+ getContextStr()+JSON.endsWith("", 51 + 44), e);
		}
		
		return ret;
	}
	
	/**
	 * Send AAC codec config to the destination.
	 * @param audioPacketTmp
	 */
	public boolean sendAACCodecConfig(TranscoderPacket audioPacketTmp)
	{
		boolean ret = false;
		try
		{
			if (audioPacketTmp.buffer != null)
			{
				AACFrame frame = AACUtils.decodeFrame(audioPacketTmp.buffer, 0);
				if (frame != null)
				{
					// The header's sample rate replaces the configured one, so this and later
					// timecode conversions use the rate the encoder actually produced.
					this.sampleRate = frame.getSampleRate();
					
					byte[] configData = new byte[2];
					int profileObjectType = frame.getProfileObjectType();
					// The override applies only when the encoder reported object type 2. Example:
					// reported 2 with override 29 writes 29 into both the config bytes and the
					// codec info; a reported 5 is kept unchanged.
					if (profileObjectType == 2 && this.aacProfileOverride > 0)
						profileObjectType = this.aacProfileOverride;
					frame.setProfileObjectType(profileObjectType);
					AACUtils.encodeAACCodecConfig(frame, configData, 0);
					
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					
					mediaCodecInfoAudio.setCodecId(10);
					mediaCodecInfoAudio.setAudioChannels(audioChannels);
					mediaCodecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
					mediaCodecInfoAudio.setAudioObjectType(profileObjectType);
					mediaCodecInfoAudio.setCodecConfig(configData);
					
					long quickFixTimecode =  (audioPacketTmp.timecode*10000+5)/(sampleRate*10);

					this.encodeSession.setCodecInfo(mediaCodecInfoAudio);
					this.sessionDestination.updateEncodeCodecInfoAudio(quickFixTimecode, mediaCodecInfoAudio);
					
					this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.encodeSession, mediaCodecInfoAudio);
					this.logEncoderInfo();
					
					byte[] theCodecConfig = new byte[2+configData.length];
					// Set the Codec Config flag
					theCodecConfig[0] = (byte)0xAF;
					theCodecConfig[1] = (byte)0x00;
					System.arraycopy(configData, 0, theCodecConfig, 2, configData.length);
					
					this.sendAACFrame(audioPacketTmp, theCodecConfig);
					
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(-52 - 25, "")+ getContextStr()+Base64.startsWith(63 - 34, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Set the audio codec id on the destination's published stream.
	 * @param codecId
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}
		}
	}
	
	/**
	 * Drains the queue one item per loop pass and exits when the worker is inactive, the queue is
	 * empty, or more than maxCycleCount items were taken in this run. On exit it clears isRunning
	 * and calls runIfNeeded while still holding lock.
	 */
	@Override
	public void run()
	{
		int lastPos =0;
		
		// decoder frame count, used to wrap the decoder frame index
		long totalFrames = sessionAudio.getDecoderTotalFrames(); 
		while(true)
		{
			try
			{	
				TranscoderEncodeFrameHolder nextFrame = null;
				boolean doAudioDecoderStop = false;
				synchronized(lock)
				{
					if (!active || lastPos > maxCycleCount)
						doAudioDecoderStop = true;
					else
					{
						if (frameHolders.size() > 0)
						{
							lastPos++;
							nextFrame = this.frameHolders.remove(0);
						}
						else
							doAudioDecoderStop = true;
					}
					if (doAudioDecoderStop)
					{
						
						isRunning = false;
						this.runIfNeeded();
						return;
					}
				}
				
				// An item holds either a decoded frame or a pass-through packet; each part is
				// checked separately and handled when present.
				if (nextFrame.encoderNextFrame != null)
				{
					boolean doAudioEncode = true;
					
					// A disabled destination still reaches markEncoderFrameDone, so the decoder
					// frame is released without being encoded.
					if (disabled)
						doAudioEncode = false;
					
					if (doAudioEncode)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							
							// The native encoder may return zero, one or several encoded packets
							// for one sample buffer; all are sent in order.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, nextFrame.encoderNextFrame.decoderNextFrame%totalFrames, packets);
							doNativeLogging();

							Iterator<TranscoderPacket> packetsIter = packets.iterator();
							while(packetsIter.hasNext())
							{
								TranscoderPacket encodedPacket = packetsIter.next();
								
								TranscoderPacket packet = encodedPacket;
								// send the codec config if this is the first encoded packet
								boolean didSendCodecConfig = this.sessionDestination.isSendPublisherCodecConfigAudio();
								if (didSendCodecConfig)
								{
									this.setPublishCodec(codecId);
									
									switch(codecId)
									{
										case 9:
											didSendCodecConfig = !sendVorbisCodecConfig(packet);
											break;
										case 10:
											didSendCodecConfig = !sendAACCodecConfig(packet);
											break;
										// For codecs other than 9 and 10 the flag is cleared, and
										// the frame switch below sends nothing for them.
										default:
											didSendCodecConfig = false;
											break;
									}
									
									this.sessionDestination.setSendPublisherCodecConfigAudio(didSendCodecConfig);
								}
								
								
								if (!didSendCodecConfig)
								{
									switch(codecId)
									{
										case 9:
											sendVorbisFrame(packet);
											break;
										case 10:
											sendAACFrame(packet);
											break;
									}
									
								}
								
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.startsWith(-27 - 26, "")+ getContextStr()+JSON.endsWith("", 94 - 52), e); 
						}
					}
					
					// Always reports the frame done, even after an encode exception, so the
					// decoder worker is not left waiting on this destination.
					this.audioDecoderWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.decoderNextFrame);
				}
				
				if (nextFrame.packet != null)
					sendPassThroughPacket(nextFrame.packet);
				
				// Called after every dequeued item, encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			
			}
			catch(Exception e)
			{
				// Exceptions are logged and the loop continues with the next item instead of
				// ending the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.startsWith(694 / 227, "")+ getContextStr()+JSON.endsWith("", 55 * 23), e); 
			}
		}
	}

	
	/**
	 * Returns the pass-through setting copied from the destination in init.
	 */
	public boolean isPassThrough()
	{
		return this.passThrough;
	}	
	
}
