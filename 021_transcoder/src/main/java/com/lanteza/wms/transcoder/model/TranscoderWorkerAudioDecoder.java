/*
 * Decodes a live stream's audio for a transcoding session and passes the decoded frames to the
 * session's audio encoders. Callers use handlePacket, markEncoderFrameDone and
 * incDecoderCurrentFrame. Each one changes the shared TranscoderSessionAudio under its lock and
 * then calls runIfNeeded. run pops queued packets under that lock and decodes each one outside it
 * through decodePacket. decodePacket reads codec details from codec-config or early media packets,
 * creates the native decoder, sets up the encoders, and on the first decoded frame initializes the
 * encoders and allocates buffers. After that it decodes each frame into a numbered slot and queues
 * that slot to every encoder that is not pass-through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Worker that drains the session's audio packet queue. It shares the session audio lock with the
 * matching encoder workers, so queue state, frame counters and the active flag are read and
 * changed under one monitor.
 */
public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase {
	
	/**
	 * Receives setLogStop(true) once the native decoder has initialized.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	
	/**
	 * Shared audio state: the packet queue, codec info, frame counters and the lock used
	 * throughout this class.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until decodePacket has tried initDecoder with codec info available and at least
	 * one encoder present. It is cleared even if initDecoder only logged a failure.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared once setupEncoder has been called on every encoder, which happens the first time
	 * codec info is available.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Set to false only by initDecoder when MP3 layer 3 has an unsupported sample rate. Frame
	 * decoding then stays off for the life of this worker.
	 */
	private boolean decoderEnabled = true;
	
	/**
	 * MP3 layer and sample rate start as 3 and -1 until a packet header is parsed. If init runs
	 * before that, isSupportedSampleRate(-1) rejects it and the decoder is disabled.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;
	/**
	 * Counts packets that isValidPacket rejected. It is used to log only every 250th skip.
	 */
	private long skippedFrameCount = 0;
	
	/**
	 * contextStr is assigned before super.init, so it is already set while the base initialization
	 * runs. The session audio and its lock are read from transcodingSession afterwards, which
	 * relies on super.init having set that field.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource) {
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Creates the native decoder frame buffers with the session's total frame count, then
	 * allocates each one for the decoded format. A nonzero native result is only logged, and the
	 * allocate step is skipped if create fails. Exceptions are logged, not thrown.
	 */
	private final void allocateDecoderBuffers(int audioCodecId, int channels, int sampleRate) {
		
		try
		{
		 	long result = 0;
		 	// The same total frame count is used later as the modulus for slot numbers
		 	// (decoderNextFrame % totalFrames), so the buffer count and slot range match.
		 	result = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());

			doNativeLogging();
			if (result != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.startsWith(124 - 87, "")+getContextStr()+Base64.startsWith(69 + 85, "")+result);
			}
			else
			{
			 	// Samples per frame: codec 10 and any unlisted codec get 1024, while codecs 1, 2,
			 	// 7, 8 and 11 get 2048. For example, codec 11 at 16000 Hz mono allocates
			 	// 2048-sample buffers even though its codec info reports 320 samples per frame.
			 	long samplesPerFrame = 1024;
				
			 	switch (audioCodecId)
				{
					case 1:
						samplesPerFrame = 2048;
						break;
					case 2:
						samplesPerFrame = 2048;
						break;
					case 7:
					case 8:
						samplesPerFrame = 2048;
						break;
					case 10:
						samplesPerFrame = 1024;
						break;
					case 11:
						samplesPerFrame = 2048;
						break;
				}

				result = nativeSession.audioDecoderBuffersAllocate(nativeObj, samplesPerFrame, channels, sampleRate);

				doNativeLogging();
				if (result != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.startsWith(63 - 25, "")+getContextStr()+JSON.endsWith("", 712 / 200)+result);
				}
			}

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class);
			logger.error(JSON.endsWith("", 1005 / 196)+getContextStr()+JSON.endsWith("", 19 * 43), e);
		}
	}
	
	/**
	 * Only 32000, 44100 and 48000 pass. initDecoder applies this check only to MP3 layer 3.
	 */
	final boolean isSupportedSampleRate(int mp3SampleRate)
	{
		if (mp3SampleRate == 32000 || mp3SampleRate == 44100 || mp3SampleRate == 48000)
			return true;
		return false;
	}

	
	/**
	 * Creates the native decoder, applies its parameters, then initializes it. Each step runs only
	 * when the previous one returned 0, and any nonzero result is logged and ends the chain. On
	 * success it logs the session's codec info for the stream and sets log-stop on the stream
	 * source.
	 */
	private final void initDecoder(int audioCodecId) {
		
		try
		{
			long result = 0;
			// For MP3 the implementation chosen by the transcoder is replaced by the parsed layer
			// number, so layer 1, 2 and 3 streams pick different native implementations.
			int audioImplementation = liveStreamTranscoder.getDecoderAudioImplementation(audioCodecId);
			
			// codec 2: MP3
			if(audioCodecId == 2)
			{
				audioImplementation = mp3Layer;
				// A layer 3 stream at, say, 22050 Hz logs a warning, clears decoderEnabled and
				// returns without creating a native decoder.
				if(mp3Layer == 3 && !isSupportedSampleRate(mp3SampleRate))
				{	                                  
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(JSON.endsWith("", 59 * 21)+getContextStr()+Base64.startsWith(430 / 83, "")+mp3SampleRate+Base64.startsWith(623 / 192, ""));
					decoderEnabled = false;
					return;
				}
			}
		 	
		 	result = nativeSession.audioDecoderCreate(nativeObj, audioCodecId, audioImplementation);
			doNativeLogging();
			if (result != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(JSON.endsWith("", 33 * 49)+getContextStr()+JSON.endsWith("", 35 * 31)+result);
			}
			else
			{
			 	result = nativeSession.audioDecoderApplyParameters(nativeObj);
				doNativeLogging();
				if (result != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.startsWith(51 - 24, "")+getContextStr()+Base64.startsWith(97 + 34, "")+result);
				}
				else
				{
				 	result = nativeSession.audioDecoderInitialize(nativeObj);
					doNativeLogging();
					if (result != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(JSON.endsWith("", 27 - 9)+getContextStr()+Base64.startsWith(397 / 122, "")+result);
					}
					else
					{

						// The summary text is built from whatever codec info decodePacket last
						// stored. It stays empty if none was set.
						MediaCodecInfoAudio originalCodecInfo = sessionAudio.getCodecInfo();
						StringBuffer decoderInfo = new StringBuffer();

						if(originalCodecInfo != null)
						{
							decoderInfo.append(JSON.endsWith("", 109 + 56)+FLVUtils.audioCodecToString(originalCodecInfo.getCodecId())+JSON.endsWith("", 15 - -38));
							// For codecs 10 and 2 the object type is printed through the AAC
							// profile name lookup. Other codecs print the raw number.
							decoderInfo.append(Base64.startsWith(31 * 39, "")+(originalCodecInfo.getCodecId() == 10 || originalCodecInfo.getCodecId() == 2 ? 
									AACUtils.profileObjectTypeToString(originalCodecInfo.getAudioObjectType())
									: originalCodecInfo.getAudioObjectType()+"")+JSON.endsWith("", 7 * 39));
							decoderInfo.append(Base64.startsWith(51 + 39, "")+originalCodecInfo.getAudioSampleFrequency()+JSON.endsWith("", -22 - 30));
							decoderInfo.append(JSON.endsWith("", 85 + 41)+originalCodecInfo.getAudioChannels());
						}

						WMSLogger manageLogger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);

						manageLogger.info(""+decoderInfo.toString()+"", null, Base64.startsWith(-15 - 34, ""), "", 200, liveStreamTranscoder.getStreamName());
						streamSource.setLogStop(true);
					}
				}		
			}


		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class);
			logger.error(JSON.endsWith("", 5 * 39)+getContextStr()+Base64.startsWith(109 + 54, ""), e);
		}
	}

	
	/**
	 * Interface method implementation checks if the decoder has a workload (waiting packets).
	 */
	@Override
	protected boolean isWorkWaiting() {
		// An inactive worker never reports work, whatever is still queued.
		synchronized(lock)
		{
			if (active)
			{
				return sessionAudio.isDecoderWorkWaiting();
			}
			return false;
		}
	}

    /**
     * Wraps the packet, queues it in the shared session audio and asks for a run, all under the
     * session lock so run sees a consistent queue.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet) {
    	synchronized(lock)
    	{
    		sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
    		runIfNeeded();
    	}
    }
	
	/**
	 * Records one encoder's completion of a frame in the session counters, then calls runIfNeeded
	 * in case that frees a decoder slot.
	 */
	public void markEncoderFrameDone(long frameNumber) {
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frameNumber);
    		runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's current decoder frame under the lock, then calls runIfNeeded.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}		
	}
    
	
	/** 
	 * Interface method implementation that decodes next packet. 
	 */
	@Override
	public void run()
    {
        // decodedPackets limits how many packets one call decodes. It stops once it exceeds
        // maxCycleCount, so a single run decodes at most maxCycleCount + 1 packets.
        int decodedPackets = 0;
        long decoderNextFrame = -1;
    	while (true)
    	{
	    	try
	    	{	    		
		        AMFPacket packet = null;
		        boolean decodePacket = true;
		        
		        synchronized(lock)
		        {
			    	// Every exit path clears isRunning and calls runIfNeeded while still holding
			    	// the lock. The running flag and the decision to run again are therefore made
			    	// under the same lock that guards the queue.
			    	if (!active || decodedPackets > maxCycleCount)
			    	{
		                isRunning = false;
			            runIfNeeded();
			            return;
			    	}

			    	// A negative next frame means the session has no free decoder slot. The worker
			    	// stops before popping, so the packet stays queued.
			    	decoderNextFrame = sessionAudio.getDecoderNextFrame();
			    	if (decoderNextFrame < 0)
			    	{
		                isRunning = false;
			            runIfNeeded();
		            	return;
			    	}		    	
			        
					// Stop when the packet buffer is empty, otherwise decode the next packet
			    	TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
					// An empty queue ends this run.
					if (packetHolder == null)
					{
		                isRunning = false;
			            runIfNeeded();
		            	return;
					}
			
					packet = packetHolder.packet;
					
					if (packet != null)
					{					
						// A non-config packet is dropped unpopped-and-uncounted only when the
						// decoder filter is 0xFF. Codec-config packets always go through so
						// decoder setup can still happen.
						if(FLVUtils.isAudioCodecConfig(packet) || sessionAudio.getDecoderFilter() != 0xFF)
						{
							decodePacket = true;
						}
						else
						{
							decodePacket = false;
						}
					}
						
					// Only packets that will be decoded count toward the per-run limit. Filtered
					// packets are consumed without using up the cycle budget.
					if(decodePacket)
					{
						decodedPackets++;
					}

		        }
		    
		        // Decoding runs outside the lock so packet producers and encoders are not blocked
		        // during native calls. A null packet still reaches decodePacket, which ignores it.
		        if (decodePacket)
		        {
		        	decodePacket(packet, decoderNextFrame);
		        }
	 		}
	    	catch (Exception e)
	    	{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class);
				logger.error(Base64.startsWith(49 - -56, "")+getContextStr()+JSON.endsWith("", 110 + 1), e);
	    	}
    	}
    }

    /**
     * Only codec 11 is checked, through SpeexUtils on the payload after the tag header. Every
     * other codec is treated as valid.
     */
    private final boolean isValidPacket(int audioCodecId, byte[] data, int offset, int size, long absTC) {

    	boolean isValid = true;
    	
    	switch (audioCodecId)
    	{
    		// codec 11: Speex
    		case 11:
    			isValid = SpeexUtils.validatePacket(data, offset, size);
    			break;
    	}

    	return isValid;
    }


	/**
	 * Handles one popped packet. It serves pass-through encoders, extracts codec info while setup
	 * is pending, runs the one-time decoder and encoder initialization, decodes the first frame to
	 * learn the output format, and then decodes into slot decoderNextFrame % totalFrames. Native
	 * failures are logged and end processing of this packet only.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame) {
		
		try
		{
		 	long result = 0;
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			
			// The encoder list is read once per packet and used for pass-through delivery, setup,
			// initialization and frame fan-out.
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			boolean decodePacket = true;
			
			// packet type 8: audio data
			if (packet != null && (packet.getType() == 8))
			{
		    	//Pass through packets
		    	if(sessionAudio.getPassThroughCount() > 0)
		    	{
		    		// encCount counts encoders that need decoded audio. If it stays 0, every
		    		// encoder is pass-through, so the frame is counted as sent and marked done for
		    		// all encoders, and native decoding is skipped. Codec info parsing below still
		    		// runs.
		    		int encCount = 0;
					for (Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator(); iter.hasNext();)
					{
						TranscoderWorkerAudioEncoder audioEncoder = iter.next();
				    	if(audioEncoder.isPassThrough())
				    		audioEncoder.addPassThroughPacket(packet);
				    	else
				    		encCount++;
					}
					if(encCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							decodePacket = false;
						}
					}				            		
		    	}
		    	                    			
	            // Checked before the size test so codec-config packets take the parsing branch and
	            // bypass the frame decode path further down.
	            boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);

	            byte[] data = packet.getData();
	            int size = packet.getSize();
            	// Packets of 2 bytes or fewer are ignored entirely, since there would be no
            	// payload after the one- or two-byte tag header.
            	if (size > 2)
            	{
            		long absTC = packet.getAbsTimecode();
            		
        			// The codec id comes from the first byte of the FLV audio tag. headerSize is
        			// where the codec payload starts, for example offset 2 for AAC and 1
        			// otherwise.
        			int audioCodecId = FLVUtils.getAudioCodec(data[0]);
        			
            		int headerSize = 1; 
            		// codec 10: AAC has an extra header byte
            		if (audioCodecId == 10)
            		{
            			headerSize = 2;
            		}
            		            	
            		boolean audioInfoAvailable = false;
            		byte[] tempBuffer = null;
            		// Codec info is marked available for any config packet. For AAC it is stored
            		// only when the AudioSpecificConfig parses, so a config that fails to parse
            		// still triggers init using earlier or absent info.
            		if (codecConfig)
            		{
	                    if (audioCodecId == 10)
	                    {
	                    	// The stored codec config is a copy of the bytes after the tag header.
	                    	// A 7-byte AAC config packet, for example, stores 5 bytes.
	                    	AACFrame tempAACFrame = AACUtils.decodeAACCodecConfig(data, headerSize);
	                    	if (tempAACFrame != null)
	                    	{
	                        	tempBuffer = new byte[packet.getSize()-headerSize];
	                			System.arraycopy(data, headerSize, tempBuffer, 0, tempBuffer.length);
	
	        	                MediaCodecInfoAudio tmpMediaCodecInfoAudio = new MediaCodecInfoAudio();
	        	                tmpMediaCodecInfoAudio.setCodecId(10);
	        	                tmpMediaCodecInfoAudio.setAudioObjectType(tempAACFrame.getProfileObjectType());
	        	                tmpMediaCodecInfoAudio.setAudioSamplesPerFrame(tempAACFrame.getSampleCount());
	        	                tmpMediaCodecInfoAudio.setAudioChannels(tempAACFrame.getChannels());
	        	                tmpMediaCodecInfoAudio.setAudioSampleFrequency(tempAACFrame.getSampleRate());
	        	                tmpMediaCodecInfoAudio.setCodecConfig(tempBuffer);
        	                    sessionAudio.setCodecInfo(tmpMediaCodecInfoAudio);
        	                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(tmpMediaCodecInfoAudio);
	                    	}
	                    }
	                    audioInfoAvailable = true;
            		}
            		else if (decoderInitPending || encoderSetupPending)
            		{
                    	// Non-config packets are parsed only while decoder init or encoder setup
                    	// is pending. After both are done, this per-packet parsing stops. Codecs
                    	// not listed here never set audioInfoAvailable from media packets.
                    	switch (audioCodecId)
                    	{
	                    	case 1:
	                    		{
            	                // The frame is parsed from offset 1 and needs at least 9 bytes in
            	                // total. A frame that does not parse leaves info unavailable, so
            	                // setup waits for a later packet.
            	                if (packet.getSize() < 9)
            	                	break;
            	
            	                AC3Frame tempAC3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
            	                if (tempAC3Frame != null)
            	                {
        	                        MediaCodecInfoAudio tmpMediaCodecInfoAudio = new MediaCodecInfoAudio();
        	                        tmpMediaCodecInfoAudio.setCodecId(1);
        	                        tmpMediaCodecInfoAudio.setAudioObjectType(0);
        	                        tmpMediaCodecInfoAudio.setAudioSamplesPerFrame(tempAC3Frame.getSamplesPerFrame());
        	                        tmpMediaCodecInfoAudio.setAudioChannels(tempAC3Frame.getChannels());
        	                        tmpMediaCodecInfoAudio.setAudioSampleFrequency(tempAC3Frame.getSampleRate());
        	                        tmpMediaCodecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(tempAC3Frame));
            	                    sessionAudio.setCodecInfo(tmpMediaCodecInfoAudio);
            	                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(tmpMediaCodecInfoAudio);
            	                    audioInfoAvailable = true;
            	                }
	                    		}
                    			break;
	                    	case 7:
	                    	case 8:
	                    		{
	                    			// Sample rate follows the RTP audio track's timescale when the
	                    			// stream has one. Channels are always 1 and samples per frame
	                    			// are fixed at 1024.
	                    			int channels = 0x01; // assume one channel
	                    			int sampleRate = 8000; // default to 8 kHz unless the RTP audio track gives a timescale
	                    			
	            					String streamName = liveStreamTranscoder.getStreamName();
	            					if(streamName != null)
	            					{
	            						IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
	                					if(mediaStream != null)
	                					{
	                						RTPStream rtpStream = mediaStream.getRTPStream();
	                						if(rtpStream != null)
	                						{
	        	        						RTPTrack audioTrack = rtpStream.getAudioTrack();
	        	        						if(audioTrack != null)
	        	        	        			{
	        	        	        				sampleRate = audioTrack.getTimescale();
	        	        	        			}
	                						}
	                					}
	            					}

	                    			MediaCodecInfoAudio tmpMediaCodecInfoAudio = new MediaCodecInfoAudio();
	                    			tmpMediaCodecInfoAudio.setCodecId(audioCodecId);
	                    			tmpMediaCodecInfoAudio.setAudioObjectType(0);
	                    			tmpMediaCodecInfoAudio.setAudioSamplesPerFrame(1024);
	                    			tmpMediaCodecInfoAudio.setAudioChannels(channels);
	                    			tmpMediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);
	                    			sessionAudio.setCodecInfo(tmpMediaCodecInfoAudio);
	                    			liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(tmpMediaCodecInfoAudio);
	            					audioInfoAvailable = true;
	            					
	            					break;
	                    		}
	                    	case 11:
	                    		{        
	                            	// Fixed parameters with no header parsing: 16000 Hz, mono, 320
	                            	// samples per frame, object type 1.
	                            	MediaCodecInfoAudio tmpMediaCodecInfoAudio = new MediaCodecInfoAudio();
	                            	tmpMediaCodecInfoAudio.setCodecId(11);
	                            	tmpMediaCodecInfoAudio.setAudioObjectType(1);
	                            	tmpMediaCodecInfoAudio.setAudioSamplesPerFrame(320);
	                            	tmpMediaCodecInfoAudio.setAudioChannels(1);
	                            	tmpMediaCodecInfoAudio.setAudioSampleFrequency(16000);
	                            	sessionAudio.setCodecInfo(tmpMediaCodecInfoAudio);
	                            	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(tmpMediaCodecInfoAudio);
	        	                    audioInfoAvailable = true;
	        	                    break;
	                    		}
	                    	case 2:
	                    		{            	                
            	                // Needs the tag byte plus a 4-byte MP3 header. A header that does
            	                // not sync (syncHeader returns 0) leaves info unavailable.
            	                if(packet.getSize() < 5)
            	                	break;

            	                byte[] mp3Header = new byte[4];
            	                MP3HeaderData header = new MP3HeaderData();
            	                System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
            	                int headerPos = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, header);
            	                if(headerPos == 0)
            	                	break;
            	                
            	    			MP3BufferedDecoder.decodeHeader(headerPos, 0, header);
            	    			int channelsMp3 = 2;
            	    			// Header mode 3 gives one channel. Modes 0 to 2, and any other
            	    			// value, keep the default of two.
            	    			switch(header.h_mode)
            	    			{
            	    				case 0:
            	    					channelsMp3 = 2;
            	    					break;
            	    				case 1:
            	    					channelsMp3 = 2;
            	    					break;
            	    				case 2:
            	    					channelsMp3 = 2;
            	    					break;
            	    				case 3:
            	    					channelsMp3 = 1;
            	    					break;
            	    			}
            	    			
            	                MediaCodecInfoAudio tmpMediaCodecInfoAudio = new MediaCodecInfoAudio();
            	                tmpMediaCodecInfoAudio.setCodecId(2);
            	                tmpMediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
            	                tmpMediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
            	                tmpMediaCodecInfoAudio.setAudioChannels(channelsMp3);
            	                tmpMediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
            	                // The layer and rate are kept for initDecoder, which selects the
            	                // implementation by layer and checks the rate.
            	                mp3Layer = header.h_layer;
            	                mp3SampleRate = MP3BufferedDecoder.frequency(header);
            	                sessionAudio.setCodecInfo(tmpMediaCodecInfoAudio);
            	                liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(tmpMediaCodecInfoAudio);
        	                    audioInfoAvailable = true;
	                    		}
	                    		break;
                    	}
            		}
            				            	
            		// decodePacket is false only when every encoder is pass-through. In that case
            		// no decoder init, encoder setup or decoding takes place.
            		if (decodePacket)
            		{
            			if (audioInfoAvailable)
            			{
            				// Decoder init also waits for at least one encoder. With none,
            				// decoderInitPending stays true and later packets retry.
            				if (sessionAudio.getEncoderCount() > 0 && decoderInitPending)
			                {
			                	initDecoder(audioCodecId);
			                    if (codecConfig)
			                    {
			    				    // After init, a config packet's payload is passed to the
			    				    // native decoder. A nonzero result returns early, leaving
			    				    // decoderInitPending true so the next config packet retries
			    				    // init.
			    				    result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, headerSize, size-headerSize);
			    					doNativeLogging();
			    					if (result != 0)
			    					{
			    						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					                    logger.warn(Base64.startsWith(18 + 101, "")+getContextStr()+JSON.endsWith("", 46 + 19)+result);
					                    return;
			    					}
			                    }
			                    
			                    decoderInitPending = false;
			                }	 
            				
            				// setupEncoder runs once for every encoder, pass-through ones
            				// included, the first time codec info is available.
            				if(encoderSetupPending)
            				{
            					for (Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator(); iter.hasNext();)
            					{
            						TranscoderWorkerAudioEncoder audioEncoder = iter.next();
            		                audioEncoder.setupEncoder();
            					}
        		                encoderSetupPending = false;
            				}
            			}

            			// Codec-config packets are never decoded as audio frames.
            			if (!codecConfig)
				        {
	            			// Frame decoding needs init done, encoders set up, the decoder not
	            			// disabled by the MP3 rate check, and at least one encoder.
	            			if (!decoderInitPending && !encoderSetupPending && decoderEnabled && sessionAudio.getEncoderCount() > 0)
	            			{		
	            				long decoderFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
		            			doNativeLogging();

			            		if (decoderFirstFrameDecoded == 0)
			                	{
			                    	// Init buffers

			                        long firstFrameResult = 0;
			                        // For codecs 7 and 8 the first-frame call gets a synthetic
			                        // 9-byte config instead of packet data: byte 0 is 1, bytes 1
			                        // to 4 hold the sample rate and bytes 5 to 8 the channel
			                        // count. Other codecs use the packet payload itself.
			                        if (audioCodecId == 7 || audioCodecId == 8)
			                        {
			                    		byte[] tempCodecData = new byte[9];
			                        	
			                            int sampleRate = 8000; // default to 8 kHz unless the RTP audio track gives a timescale
		                    			int channels = 0x01; // assume one channel
		                    			
				    					String streamName = liveStreamTranscoder.getStreamName();
				    					if(streamName != null)
				    					{
				    						IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
				                			if(mediaStream != null)
				                			{
				        	    				RTPStream rtpStream = mediaStream.getRTPStream();
												if(rtpStream != null)
												{
				                    				RTPTrack audioTrack = rtpStream.getAudioTrack();
				                    				if(audioTrack != null)
				                    				{
				                    					sampleRate = audioTrack.getTimescale();
				                    				}
												}
				                			}
				    					}
				    					
			                    		int pos = 0;
			                    		tempCodecData[pos++] = 0x01;
			                    		BufferUtils.intToByteArray(sampleRate, tempCodecData, pos, 4);
			                    		pos += 4;
			                    		BufferUtils.intToByteArray(channels, tempCodecData, pos, 4);

			    						firstFrameResult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, tempCodecData, 0L, tempCodecData.length);
			                        }
			                        else
			                        {
			    						firstFrameResult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, headerSize, size-headerSize);
			                        }
			                        doNativeLogging();
			    					if (firstFrameResult != 0)
			    					{
			    						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					                    logger.warn(JSON.endsWith("", 48 + 60)+getContextStr()+Base64.startsWith(3 - 35, "")+firstFrameResult);
					                    return;
			    					}
			    					
	            					// If the native decoder still reports no first frame, this
	            					// packet is consumed without output and the next packet tries
	            					// again.
	            					decoderFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
	            					if (decoderFirstFrameDecoded == 0)
	            					{
			                            return;
	            					}
	            					
				            		// The decoded output's rate and channel count come from the
				            		// native decoder, not from the parsed codec info. They may
				            		// differ, for example when the decoder changes channels.
				            		TranscoderLongByReference sampleRateFirstFrameDecoded = new TranscoderLongByReference();
				            		nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateFirstFrameDecoded);
									doNativeLogging();
	            					int sampleRate = (int)sampleRateFirstFrameDecoded.value;

				            		TranscoderLongByReference channelsFirstFrameDecoded = new TranscoderLongByReference();
				            		nativeSession.audioDecoderGetChannels(nativeObj, channelsFirstFrameDecoded);
									doNativeLogging();
	            					int channels = (int)channelsFirstFrameDecoded.value;

            						// Encoders are initialized with the decoded format before the
            						// decoder buffers are allocated, and the session audio info is
            						// recorded last.
            						for (Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator(); iter.hasNext();)
            						{
            							TranscoderWorkerAudioEncoder audioEncoder = iter.next();
            		                	
            		                    // This might be the first frame, get details from the decoder and initialize encoder
            							audioEncoder.initializeEncoder(channels, sampleRate);
            						}
            						
	            					allocateDecoderBuffers(audioCodecId, channels, sampleRate);
	            					sessionAudio.setDecoderAudioInfo(channels, sampleRate);			            			
			                	}
	                    			
			            		// Reached both for later packets and for the packet that just
			            		// produced the first frame. That packet then also goes through the
			            		// regular frame decode below.
			            		if (decoderFirstFrameDecoded != 0)
			                	{
			            			long decodeResult = 0;
			            			
			            			// Packets that fail validation (Speex only) are skipped and counted
			            			if (isValidPacket(audioCodecId, data, headerSize, size-headerSize, absTC))
			            			{
					            		// The slot index wraps with the buffer count. With 8 total
					            		// frames and decoderNextFrame 19, the frame goes into slot
					            		// 3.
					            		decodeResult = nativeSession.audioDecoderDecodeFrame(nativeObj, data, headerSize, size-headerSize, absTC, decoderNextFrame % totalFrames);
			            			}
			            			else
			            			{
			            				// Logs the first skip and then every 250th. The message
			            				// shows the 1-based count, so the first log reports 1 and
			            				// the next reports 251.
			            				if ((skippedFrameCount % 250) == 0)
			            				{
				    						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			            					logger.warn(JSON.endsWith("", 39 + 25)+getContextStr()+""+FLVUtils.audioCodecToString(audioCodecId)+Base64.startsWith(-43 - 14, "")+(skippedFrameCount+1));
			            				}
			            				skippedFrameCount++;
			            			}
            						
			            			doNativeLogging();
			    					// A rejected packet leaves decodeResult at 0, so its slot is
			    					// still counted and queued to encoders below.
			    					if (decodeResult != 0)
			    					{
			    						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					                    logger.warn(JSON.endsWith("", 36 - 33)+getContextStr()+JSON.endsWith("", -15 - 3)+decodeResult);
					                    return;
			    					}

			            			// Under the lock, the sent-frame count is increased and each
			            			// non-pass-through encoder gets its own TranscoderDecodedFrame
			            			// carrying the slot's frame number.
			            			synchronized(lock)
			            		    {
										sessionAudio.incDecoderSentFrames();
										int encoderCount = 0;
			            				for (Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator(); iter.hasNext();)
			            				{
			            					TranscoderWorkerAudioEncoder audioEncoder = iter.next();
			            					if(audioEncoder.isPassThrough())
			            						continue;
			            					
			            					encoderCount++;
			            					
		    	            				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
		    	            				decodedFrame.decoderNextFrame = decoderNextFrame;
			            					audioEncoder.addEncoderFrame(decodedFrame);
			            				}
			            				// The session is told how many encoders received this
			            				// frame number, for example 2 encoders for frame 19. No
			            				// counter is added when every encoder is pass-through.
			            				if(encoderCount > 0)
			            					sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
			            		    }
			                	}
                			}
				        }
            		}
            	}
 			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.endsWith("", 1211 / 216)+getContextStr()+JSON.endsWith("", 59 - -37), e);
		}
	}
}
