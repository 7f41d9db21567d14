/*
 * Holds the state of one RTP media track (audio, video or a whole multiplexed stream) inside an
 * RTPStream, and drives the track through its RTSP lifecycle. announce picks a depacketizer name.
 * setup parses the client Transport header into remote ports or interleave channels and, when
 * publishing, starts the depacketizer. record or play then calls bind, which opens the UDP ports.
 * Incoming packets reach the depacketizer through the two inner handler classes, and outgoing
 * packets leave through sendRTPMessage and sendRCTPMessage, either framed on the RTSP TCP
 * connection or sent as UDP datagrams. shutdown closes the ports and releases them. Most mutable
 * fields are guarded by the owning RTPStream's stream lock, so a stream must be attached before
 * those accessors are used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Attribute names, kept as public string constants, for track and stream info entries.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";

	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame; setSamplesPerFrame can change it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
    /**
     * 14 is the static RTP payload type for MPEG audio; 96 and 97 fall in the dynamic payload type
     * range (96-127).
     */
    public static final int RTPMAPTYPE_MP3 = 14;
    public static final int RTPMAPTYPE_H264 = 96;
    public static final int RTPMAPTYPE_AAC = 97;
    
    /**
     * Receives RTP packets for this track, from its UDP port or from the session's interleave
     * table, and feeds them to the enclosing track's dePacketizer. As a non-static inner class, it
     * reads that field through the outer instance rather than through the track reference it
     * stores.
     */
    class HandleRTPMessage implements IRTPMessageHandler
    {
    	private RTPTrack track = null;
    	
    	public HandleRTPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}

        /**
         * The depacketizer runs under the stream lock, so packets and control calls such as setup
         * and shutdown never overlap. The I/O counters are updated outside the lock. Direct
         * messages are processed under the lock again; the cast requires the attached IMediaStream
         * to be a MediaStream.
         */
        public void handleMessage(SocketAddress socketAddress, byte[] data, int offset, int length)
        {
        	RTPStream rtpStream = track.getRTPStream();
        	Object lock = rtpStream.getStreamLock();
        	
        	synchronized(lock)
        	{
        		rtpStream.touch();

    			// Before setup creates a depacketizer in publish mode, or after shutdown clears
    			// it, the packet is dropped but still counted below.
    			if (dePacketizer != null)
    				dePacketizer.handleRTPPacket(socketAddress, track, data, offset, length);
        	}

            // Session-level and stream-level counters each count one message of length bytes,
            // whether or not a depacketizer consumed it.
            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            IMediaStream stream = rtpStream.getStream();
            if (stream != null)
            {
            	stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
            }
        }
    }

    /**
     * RTCP counterpart of HandleRTPMessage with the same locking and counting. It calls
     * handleRTCPPacket instead, and it is registered on the RTCP port or on the RTCP interleave
     * channel.
     */
    class HandleRTCPMessage implements IRTPMessageHandler
    {
    	RTPTrack track = null;
    	
    	public HandleRTCPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
		

        public void handleMessage(SocketAddress socketAddress, byte[] data, int offset, int length)
		{
        	RTPStream rtpStream = track.getRTPStream();
        	Object lock = rtpStream.getStreamLock();

        	synchronized(lock)
        	{
        		rtpStream.touch();

        		if (dePacketizer != null)
        			dePacketizer.handleRTCPPacket(socketAddress, track, data, offset, length);
        	}
        	
            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            IMediaStream stream = rtpStream.getStream();
            if (stream != null)
            {
            	stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
            }
        }
    }

    /**
     * This initial value is overwritten by the constructor, which takes the track id explicitly.
     */
    private String trackId = Base64.startsWith(537 / 77, "sicge|b");
	private RTPStream stream = null;
	private Map<String, String> trackInfo = new HashMap<String, String>();
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
    /**
     * Both handlers are created once per track and reused by every bind and by attachToWMSSession,
     * so re-binding never changes handler identity.
     */
    private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
    private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
    
    /**
     * Created in setup only in publish mode, and set back to null by shutdown after its own
     * shutdown is called.
     */
    private IRTPDePacketizer dePacketizer = null;
    

    private String dePacketizerName = null;
    private int timescale = 0;
	private int channelCount = 1;
    private String sampleType = "";
    private String announceData = "";
    /**
     * True when the client asked for interleaved transport or when setup auto-allocates
     * interleaving. It switches sending to '$'-framed TCP writes, and it makes bind skip opening
     * UDP sockets.
     */
    private boolean interleaved = false;
    /**
     * Set only when setup chose interleave channels itself; getTransportStr then reports those
     * channels to the client.
     */
    private boolean autoAllocatedInterleave = false;
    private byte[] codecConfig = null;
    private byte[] sps = null;
    private List<byte[]> pps = null;
    private int samplesPerFrame = SAMPLES_PERFRAME;
    /**
     * setup sets this to true only for a publish over a non-interleaved multicast bind address;
     * otherwise it keeps its default until set.
     */
    private boolean waitForFirstEnd = true;
    /**
     * A null host or outHost means the stream-level value is used by getHost and getOutHost.
     */
    private String host = null;
    private String outHost = null;
    private long ssrc = 0;
    private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;

	/**
	 * A true flag means the next TCP send failure on that channel is logged. The first failure
	 * clears the flag so later ones stay silent, and bind sets it again.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	/**
	 * Created lazily by bind and kept across re-binds; unbind shuts them down and drops them.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	// remote RTP/RTCP ports (or interleaved channels) taken from the SETUP transport
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	// local RTP/RTCP ports
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
    /**
     * Defaults are overridden by the connection info in extractCodecConfigFromTrackInfo (values >=
     * 0) or by a TTL transport parameter in setup (values > 0).
     */
    private int rtpTTL = 63;
    private int rtcpTTL = 63;
    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;
	/**
	 * setup turns this off when the transport lists only one port or channel; bind then opens no
	 * RTCP port, and getTransportStr omits the second number.
	 */
	private boolean rtcpEnabled = true;
	/**
	 * bind copies this to the packetizer. For MPEG-TS output, setup may flip it according to the
	 * transport prefix.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set when setup reuses the stream's existing RTPDestination. bind then opens no ports, and
	 * getTransportStr describes that destination.
	 */
	private boolean destinationReused = false;
	private String rtspSetupUrl = null;
	
	/**
	 * Built on first use from the stream's out host and the remote port numbers, then cached. A
	 * later port change does not rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	// packetizer associated to this track
	private IRTPPacketizer packetizer = null;

	/**
	 * Stays true until the first successful profile-level-id decode, so the validity warnings are
	 * logged at most once per track.
	 */
	private boolean profileLevelIdChecked = true;

	/**
	 * -1 means not set.
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;

	/**
	 * Each new track takes the next SSRC from the process-wide generator singleton; setSSRC can
	 * replace it later.
	 */
	public RTPTrack(String trackId)
    {
    	this.trackId = trackId;
    	this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }
    
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Falls back to the stream's out host when no track-level value is set; the stream must be
	 * attached.
	 */
	public String getOutHost()
	{
		return outHost == null ? stream.getOutHost() : outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * isStreamTrack, isAudio and isVideo compare trackType with 0, 8 and 9. Any other value makes
	 * all three false, so extractCodecConfigFromTrackInfo and getBitrate do nothing type-specific
	 * for it.
	 */
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackType == 8;
		}
	}

	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return this.trackType == 9;
		}
	}
	
	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}
	
	/**
	 * The keys are copied under the lock, so the caller can iterate the returned list without
	 * holding it or racing addTrackInfo.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> trackKeys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			trackKeys.addAll(trackInfo.keySet());
		}
		
		return trackKeys;
	}
	
	/**
	 * A duplicate key replaces the earlier value.
	 */
	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}
    
    public String getTrackInfo(String key)
    {
    	String value = null;
		synchronized(stream.getStreamLock())
		{
			value = (String)trackInfo.get(key);
		}
		
		return value;
    }
    
    /**
     * Returns -1 when no IMediaStream is attached; parseVideoDimensions passes this id to the
     * config parser.
     */
    public int getVideoCodecId()
    {
		int videoCodecId = -1;
		IMediaStream istream = stream.getStream();
        if (istream != null)
        	videoCodecId = istream.getPublishVideoCodecId();
        return videoCodecId;
    }

    public int getAudioCodecId()
    {
		int audioCodecId = -1;
		IMediaStream istream = stream.getStream();
        if (istream != null)
        	audioCodecId = istream.getPublishAudioCodecId();
        return audioCodecId;
    }
    
    /**
     * Fills the four dimension fields from the codec config, only for video tracks that already
     * have one. If the parser returns null, the fields keep their values. The getters call it
     * while holding the stream lock; the nested synchronized blocks here and in isVideo re-enter
     * the same monitor.
     */
    private final void parseVideoDimensions()
    {
		if (isVideo())
		{
			byte[] configBytes = this.codecConfig;
			if (configBytes != null)
			{
				ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), configBytes);
				if (videoInfo != null)
				{
					synchronized(stream.getStreamLock())
					{
						frameWidth = videoInfo.getFrameWidth();
						frameHeight = videoInfo.getFrameHeight();
						displayWidth = videoInfo.getDisplayWidth();
						displayHeight = videoInfo.getDisplayHeight();
					}
				}
			}
		}
    }
    
    /**
     * Parses lazily while displayWidth is not positive, so every call re-parses until a value is
     * found. When no display width is known, it returns the frame width. Example: a config giving
     * a frame of 1920 and a display of 0 returns 1920.
     */
    public int getDisplayWidth()
	{
    	int dw = 0;
    	
		synchronized(stream.getStreamLock())
		{
	    	if (displayWidth <= 0)
	    		parseVideoDimensions();
	    	
	    	if (this.displayWidth > 0)
	    		dw = displayWidth;
	    	else
	    		dw = frameWidth;
		}
		
		return dw;
	}
    
    /**
     * Re-parses on each call while frameWidth stays <= 0; it returns 0 if neither parsing nor a
     * setter has produced a value.
     */
    public int getFrameWidth()
	{
    	int fw = 0;
		synchronized(stream.getStreamLock())
		{
	        if (frameWidth <= 0)
	        	parseVideoDimensions();
	
	    	fw = this.frameWidth;
		}
		
		return fw;
	}
    
    /**
     * A positive value set here stops the lazy parse in getFrameWidth and is also the fallback for
     * getDisplayWidth.
     */
    public void setFrameWidth(int width)
    {
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = width;
		}
    }
              
    public void setDisplayWidth(int width)
    {
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = width;
		}
    }

    public int getDisplayHeight()
	{
    	int dh = 0;
    	
		synchronized(stream.getStreamLock())
		{
	    	if (displayHeight <= 0)
	    		parseVideoDimensions();
	    	
	    	if (this.displayHeight > 0)
	    		dh = displayHeight;
	    	else
	    		dh = frameHeight;
		}
		
		return dh;
	}

    public int getFrameHeight()
	{
		int fh = 0;
		synchronized(stream.getStreamLock())
		{
		    if (frameHeight <= 0)
		    	parseVideoDimensions();
	
			fh = this.frameHeight;
		}
	
		return fh;
	}
    
    public void setDisplayHeight(int height)
    {
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = height;
		}
    }

    public void setFrameHeight(int height)
    {
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = height;
		}
    }

    /**
     * Only checks for a config's presence; it does not check whether SPS or PPS could be derived.
     */
    public boolean isCodecConfig()
    {
		boolean gotConfig = false;
		synchronized(stream.getStreamLock())
		{
			gotConfig = this.codecConfig != null;
		}
		
		return gotConfig;
    }

	/**
	 * Returns the array reference the track holds, so callers must not modify it.
	 */
	public byte[] getSPS()
	{
		byte[] sps = null;
		
		synchronized(stream.getStreamLock())
		{
			sps = this.sps;
		}
		
		return sps;
	}


	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		
		synchronized(stream.getStreamLock())
		{
			pps = this.pps;
		}
		
		return pps;
	}


    public byte[] getCodecConfig()
	{
		byte[] config = null;
		
		synchronized(stream.getStreamLock())
		{
			config = this.codecConfig;
		}
		
		return config;
	}
    
	/**
	 * SPS and PPS are cleared first and then derived again from the new config with
	 * breakApartAVCC. A null config, or one that yields no parts, leaves both null.
	 */
	public void setCodecConfig(byte[] config)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = config;
			this.pps = null;
			this.sps = null;

			if (this.codecConfig != null)
			{
				H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (h264Parts != null)
				{
					this.pps = h264Parts.ppss;
					this.sps = h264Parts.sps;
				}
			}
		}
	}
	
	/**
	 * Hex-decodes one track info entry; returns null when that entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		
		String configStr = getTrackInfo(JSON.endsWith("", 452 / 85));
		if (configStr != null)
			configBytes = BufferUtils.decodeHexString(configStr);
		
		return configBytes;
	}
	
	/**
	 * Returns the profile-level-id track entry as raw bytes. It returns null when the stream is
	 * set to ignore it, when the entry is missing, or when hex decoding throws. On the first
	 * successful decode, a 3-byte value is checked as profile_idc, constraint flags and level_idc.
	 * Example: bytes 0x42 0xE0 0x1F give profileIdc 66 and levelIdc 31.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdRet = null;
    	
		String profileLevelId = getTrackInfo(Base64.startsWith(26 - -23, ""));
		RTPStream rtpStream = getStream();
		boolean isRTPIgnoreProfileLevelId = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		
		if (!isRTPIgnoreProfileLevelId)
		{
			if (profileLevelId != null)
			{
				try
				{
					profileLevelIdRet = BufferUtils.decodeHexString(profileLevelId.replace("", "").replace("", ""));
				}
				catch(Exception e)
				{
					profileLevelIdRet = null;
				}
				
				if (profileLevelIdRet != null && profileLevelIdChecked)
				{
					// Cleared before the checks, so even a value that later changes is validated
					// only once.
					profileLevelIdChecked = false;
					
					if (profileLevelIdRet.length == 3)
					{
						// The mask turns the signed byte into 0-255; without it, 0xE0 would read
						// as -32.
						int profileIdc = profileLevelIdRet[0] & 0xFF;
						int levelIdc = profileLevelIdRet[2] & 0xFF;

						boolean isValidProfileIdc = H264Utils.isValidProfile(profileIdc);
						boolean isValidLevelIdc = H264Utils.isValidLevel(levelIdc);
						
						if (!isValidProfileIdc)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.startsWith(110 + 72, "") + profileIdc + JSON.endsWith("\tovg ", -20 - 24) + BufferUtils.encodeHexString(profileLevelIdRet));
						if (!isValidLevelIdc)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.startsWith(-12 - -61, "") + levelIdc + JSON.endsWith("", 6 + 126) + BufferUtils.encodeHexString(profileLevelIdRet));
					}
					else
					{
						// Any length other than 3 only logs a warning; the bytes are still
						// returned.
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 20 + 101) + BufferUtils.encodeHexString(profileLevelIdRet));
					}
				}
			}
		}
		
		return profileLevelIdRet;
	}

	
	/**
	 * Rebuilds the codec config from track info. For video, Base64 parameter sets are sorted into
	 * SPS and PPS and combined into an AVC config. For audio, a Base64 config applies for a
	 * matching sample type, and a hex config entry then takes precedence. Finally, host, TTL and
	 * address count are read from the connection info. An existing codecConfig is replaced only by
	 * a non-null result, but video SPS and PPS are overwritten even with null.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> pps = null;

		if (isVideo())
		{
	    	if (codecConfig == null)
	    	{
		    	String sparamsets = this.getTrackInfo(JSON.endsWith("", -45 - -56));

		    	// the stream may be configured to ignore the SDP parameter sets
		    	if (this.getStream().isRTPIgnoreSPropParameterSets())
					sparamsets = null;
		    	
		    	if (sparamsets != null)
				{
			    	int ppsCount = 0;
			    	String[] spropparam = sparamsets.split(JSON.endsWith("", 19 * 25));
					for (int s = 0; s < spropparam.length; s++)
					{
						if (spropparam[s].trim().length() > 0)
						{
							// Entries that are blank or decode to null are skipped.
							byte[] buffer = Base64.decode(spropparam[s].trim());
							if (buffer != null)
							{
								// The NAL unit type is the low 5 bits of the first byte. Example:
								// 0x67 & 0x1F = 7 gives an SPS, and 0x68 & 0x1F = 8 gives a PPS. A
								// later SPS replaces an earlier one, while every PPS is kept in
								// order.
								int nalType = buffer[0] & 0x1F;
								if (nalType == 7)
								{
									sps = buffer;
								}
								else if (nalType == 8)
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									
									pps.add(buffer);
									ppsCount++;
								}
							}
						}
					}
					
					// At least one SPS and one PPS are needed. The profile-level-id bytes,
					// possibly null, are passed along, and a formatting exception is logged,
					// leaving codecConfig unchanged.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.startsWith(-17 - 47, ""), e);
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.startsWith(41 * 53, ""));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 39 - 8));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.startsWith(-43 - 55, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			String trackSampleType = getTrackInfo(JSON.endsWith("", 101 + 86));
			if (trackSampleType != null)
			{
				if (trackSampleType.equalsIgnoreCase(JSON.endsWith("", -14 - 13)))
				{
			    	String configString = this.getTrackInfo(Base64.startsWith(18 + 2, ""));
			    	if (configString != null)
			    	{
			    		codecConfig = Base64.decode(configString);
			    	}
				}
			}

	    	// When present, this hex entry overrides the Base64 config decoded above, whatever the
	    	// sample type.
	    	String configStr = this.getTrackInfo(Base64.startsWith(36 + 59, ""));
	    	if (configStr != null)
	    		codecConfig = BufferUtils.decodeHexString(configStr);
		}

		if (codecConfig != null)
			this.codecConfig = codecConfig;
		
		// Video SPS and PPS are assigned even when null, so a failed extraction clears values set
		// earlier by setCodecConfig.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}
		
    	// Track-level connection info is preferred; stream-level info is used only when the track
    	// has none.
    	String streamInfo = this.getTrackInfo(JSON.endsWith("", 100 + 87));
    	if (streamInfo == null)
    		streamInfo = this.getStream().getStreamInfo(Base64.startsWith(44 + 38, ""));
    	
    	if (streamInfo != null)
		{
			String[] attributes = streamInfo.split(JSON.endsWith("", 1063 / 231));
			// The address part is the third attribute; with fewer attributes, host and TTL stay as
			// they were.
			if (attributes.length >= 3)
			{
				String mInfo = attributes[2];
				
				// A compound address is read as host, then TTL, then address count, each optional.
				// An unparsable or negative TTL or count is ignored, while 0 is accepted, unlike
				// the TTL parameter in setup.
				if (mInfo.indexOf("") >= 0)
				{
					String[] mInfoAttributes = mInfo.split("");
					if (mInfoAttributes.length > 0)
						this.host = mInfoAttributes[0];
					if (mInfoAttributes.length > 1)
					{
						int mTTL = -1;
						
						try{mTTL = Integer.parseInt(mInfoAttributes[1]);}catch(Exception e){}
						if (mTTL >= 0)
							this.rtpTTL = this.rtcpTTL = mTTL;
					}
					if (mInfoAttributes.length > 2)
					{
						int addressCount = -1;
						
						try{addressCount = Integer.parseInt(mInfoAttributes[2]);}catch(Exception e){}
						if (addressCount >= 0)
							this.rtpAddressCount = this.rtcpAddressCount = addressCount;
					}
				}
				else
					this.host = mInfo;
			}
		}
	}

	/**
	 * Remote port accessors synchronize on the track itself, not on the stream lock used by most
	 * other accessors.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no vhost; the cast requires the vhost's RTP context to be
	 * an RTPContext.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return (RTPContext) vhost.getRTPContext();
			
		return null;
	}
	
	/**
	 * Opens the UDP ports for publish or play. Reused destinations and interleaved tracks open
	 * none, but they still pass rtpWrapped to the packetizer and re-arm the send-error logging.
	 * Ports are created once, while the handler, TTL and address count are applied again on every
	 * call before RTPPort.bind.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (!destinationReused && !interleaved)
		{
			String bindAddr = getBindHost();
			String outAddr = getOutHost();
			if (outAddr == null)
				outAddr = getRTPStream().getOutHost();
			
			boolean isMulticast = false;
			
	    	// Publishing judges multicast by the local bind address; playing judges it by the
	    	// address being sent to.
	    	if (getRTPStream().isModePublish())
	    	{
	    		if (NetworkUtils.isAddressMulticast(bindAddr))
	    			isMulticast = true;
	    	}
	    	else if (NetworkUtils.isAddressMulticast(outAddr))
	    		isMulticast = true;
	    	
	    	// Unicast tracks without a local port get a fresh pair, with RTCP one above RTP.
	    	// Multicast tracks keep whatever local port numbers they already have.
	    	if (!isMulticast && this.rtpInPortNum < 0)
			{
				this.rtpInPortNum = getRTPContext().acquireUDPPortPair();
				this.rtcpInPortNum = this.rtpInPortNum + 1;
			}
	    	
			// RTPPort.bind receives 1 for publish and 2 for play.
			int mode = getRTPStream().isModePublish() ? 1 : 2;
	    	
		    if (rtpPort == null)
		    {
		    	rtpPort = new RTPPort(bindAddr, this.rtpInPortNum, outAddr, this.rtpOutPortNum, isMulticast);
		    	rtpPort.setTrack(this);
		    }
		    
		    if (rtpPort != null)
		    {
		    	rtpPort.setHandler(rtpMessageHandler);		    	
		    	rtpPort.setTTL(this.rtpTTL);
		    	rtpPort.setAddressCount(this.rtpAddressCount);
		    	rtpPort.bind(mode);
		    }
		    
		    // No RTCP socket is opened when setup disabled RTCP.
		    if (isRTCP())
		    {
			    if (rtcpPort == null)
			    {		
			    	rtcpPort = new RTPPort(bindAddr, this.rtcpInPortNum, outAddr, this.rtcpOutPortNum, isMulticast);
			    	rtcpPort.setTrack(this);
			    }

			    if (rtcpPort != null)
			    {
			    	rtcpPort.setHandler(rtcpMessageHandler);
			    	rtcpPort.setTTL(this.rtcpTTL);
			    	rtcpPort.setAddressCount(this.rtcpAddressCount);
			    	rtcpPort.bind(mode);
			    }
		    }
		}
		
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged  = true;
	}
	
	/**
	 * Shuts down and forgets both ports, then returns the local port numbers to the context. An
	 * even RTP port with RTCP exactly one above is released as a single pair; otherwise each
	 * number is released on its own. Example: 6970/6971 releases 6970 once; 6971/6972 releases
	 * 6971 and 6972.
	 */
	public void unbind()
	{
    	if (rtpPort != null)
    		rtpPort.shutdown();
    	rtpPort = null;
  	
    	if (rtcpPort != null)
    		rtcpPort.shutdown();
    	rtcpPort = null;
    	
    	// Ports at 0 or -1 were never acquired, so nothing is released; both numbers still reset
    	// to -1 so a later bind or addPorts acquires anew.
    	if (this.rtpInPortNum > 0)
    	{
    		RTPContext rtpContext = getRTPContext();
			if (this.rtpInPortNum%2==0 && this.rtpInPortNum+1 == this.rtcpInPortNum)
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
			}
    	}
		this.rtpInPortNum = -1;
		this.rtcpInPortNum = -1;
	}
	
	/**
	 * The status argument is not used; the ports are released before the depacketizer is shut down
	 * and dropped.
	 */
	public void shutdown(RTPRequestStatus status)
	{
    	unbind();
    	
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}
    
	/**
	 * A multicast track host is bound directly. Otherwise RTSP streams bind to the stream's RTSP
	 * bind IP, and other streams fall back to the track host, which may be null or empty.
	 */
	private final String getBindHost()
	{
		String bindHost = null;

		boolean isBindHostMulticast = false;
    	
    	String hostStr = this.getHost();
    	if (hostStr != null && hostStr.length()>0)
    		isBindHostMulticast = NetworkUtils.isAddressMulticast(hostStr);

    	boolean useStreamBindAddr = false;

		if (!isBindHostMulticast)
		{
			if (stream.isRTSP())
				useStreamBindAddr = true;
		}
		
    	if (useStreamBindAddr)
    		bindHost = stream.getRTSPBindIpAddress();
    	else
    		bindHost = getHost();
    	return bindHost;
	}
	
	/**
	 * Acquires a pair only when both local ports are unset (<= 0). Example: after setup resets
	 * both to 0, a context returning 7000 gives 7000 and 7001.
	 */
	public void addPorts()
	{
		if (this.rtpInPortNum <= 0 && this.rtcpInPortNum <= 0)
		{
			this.rtpInPortNum = getRTPContext().acquireUDPPortPair();
			this.rtcpInPortNum = this.rtpInPortNum + 1;
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}

	public RTPPort getRTPPort()
    {
    	return this.rtpPort;
    }
    
	public RTPPort getRTCPPort()
    {
    	return this.rtcpPort;
    }

	/**
	 * Routes interleaved packets arriving on the session to this track, using the channel numbers
	 * that setup parsed into the remote port fields. It does nothing when the track is not
	 * interleaved, so it must follow setup.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * Takes no channel, so it does not limit the clearing to this track's two channels.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}


	/**
	 * Binding happens only on a real start; a paused record or play and pause itself leave the
	 * ports as they are.
	 */
	public void record(RTPRequestStatus status, boolean pause)
	{
		if (!pause)
			bind();
	}

	public void play(RTPRequestStatus status, boolean pause)
	{
		if (!pause)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

    
    public String getSampleType()
    {
    	String sampleTypeStr = null;
		synchronized(stream.getStreamLock())
		{
			sampleTypeStr = this.sampleType;
		}

		return sampleTypeStr;
    }
    
    public void setSampleType(String sampleType)
    {
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
    }
    
    public RTPStream getRTPStream()
    {
    	return stream;
    }
	    
	/**
	 * Unlike unbind, this only drops the references; it neither shuts the ports down nor releases
	 * their numbers.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Handles an RTSP SETUP in two stages. First, the best-matching transport is parsed into
	 * flags, remote ports or channels, and TTL; errors here are logged. Then, under the stream
	 * lock, the publish path creates and starts the depacketizer, the play path reuses a
	 * destination or auto-allocates interleaving, and socket-based tracks get local ports.
	 * Exceptions in the second stage are swallowed silently.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			boolean isMulticast = false;
			
			String udpTransport = null;
			
			if (transport != null)
			{
				// The stream chooses which of the client's offered transports to use before any
				// parameter is read.
				String rtpTransport = getRTPStream().transportFindBestMatch(transport);
				
				String[] params = rtpTransport.split(JSON.endsWith("", 90 - 44));
				
				for (int i = 0; i < params.length; i++)
				{
					String param = params[i].trim();
					
					if (param.length() > 0)
					{
						// The first parameter, if non-empty, is kept as the transport spec for the
						// outbound checks below.
						if (i == 0)
							udpTransport = param;
	
						if (param.startsWith(Base64.startsWith(29 * 37, "")))
							isMulticast = true;
						else if (param.startsWith(JSON.endsWith("", 587 / 140)))
							isMulticast = false;
						else if (param.startsWith(Base64.startsWith(47 - 60, "")))
						{
							// For a port parameter, the value after its separator is split into
							// RTP and RTCP numbers. Two numbers set both remote ports; one number
							// sets RTP only and disables RTCP. Example: 5000 and 5001 give ports
							// 5000/5001, while 5000 alone gives 5000 with RTCP off. A parse
							// failure keeps earlier values, so an RTP port may be set even when
							// the RTCP number fails.
							int idx = param.indexOf("");
							if (idx >= 0)
								param = param.substring(0, idx);
							
							idx = param.indexOf("");
							if (idx < 0)
								idx = param.indexOf("");
						
							if (idx >= 0)
							{
								String rtpRTCPPortsStr = param.substring(idx+1);
								String[] rtpRTCPPorts = rtpRTCPPortsStr.split(Base64.startsWith(37 + 37, ""));
								if(rtpRTCPPorts.length >= 2)	// RTP and RTCP
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(rtpRTCPPorts[0]);
										this.rtcpOutPortNum = Integer.parseInt(rtpRTCPPorts[1]);
									}
									catch(Exception e){}
								}
								else if (rtpRTCPPorts.length >= 1)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(rtpRTCPPorts[0]);
										setRTCP(false);
									}
									catch(Exception e){}
								}
							}
						}
						else if (param.startsWith(JSON.endsWith("", 9 - -18)))
						{
							// Only a positive TTL is applied, and it sets the RTP and RTCP TTL
							// together.
							int idx = param.indexOf("");
						
							if (idx >= 0)
							{
								String ttlStr = param.substring(idx+1);
								
								int mTTL = -1;
								try{mTTL = Integer.parseInt(ttlStr);}catch(Exception e){}
								if (mTTL > 0)
									this.rtpTTL = this.rtcpTTL = mTTL;
							}
						}
						else if (param.startsWith(JSON.endsWith("", 21 + 66)))
						{
							// Interleaving is switched on as soon as the parameter appears, even
							// if no channel number parses. The channel numbers land in the remote
							// port fields, from which the send methods and attachToWMSSession take
							// them.
							interleaved = true;
							
							int idx = param.indexOf("");
							if (idx < 0)
								idx = param.indexOf("");
						
							if (idx >= 0)
							{
								String rtpRTCPPortsStr = param.substring(idx+1);
								String[] rtpRTCPPorts = rtpRTCPPortsStr.split(Base64.startsWith(41 + 35, ""));
								
								if(rtpRTCPPorts.length >= 2)	// RTP and RTCP
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(rtpRTCPPorts[0]);
										this.rtcpOutPortNum = Integer.parseInt(rtpRTCPPorts[1]);
									}
									catch(Exception e){}
								}
								else if (rtpRTCPPorts.length >= 1)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(rtpRTCPPorts[0]);
										setRTCP(false);
									}
									catch(Exception e){}
								}
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				Object lock = stream.getStreamLock();
				
				synchronized(lock)
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer item is looked up by the name announce resolved; with
						// no name or no matching item, none is created.
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast1 = false;
							String _bindAddr = getBindHost();
							if (_bindAddr != null)
								isMulticast1 = NetworkUtils.isAddressMulticast(_bindAddr);

							// Only a non-interleaved multicast bind address waits for the first
							// end; unicast and interleaved RTSP publishes do not.
							setWaitForFirstEnd(!isInterleaved() && isMulticast1);
						}
							
						
						// When no item is found, the warning is logged and dePacketizer keeps its
						// current value, which startup is then called on if non-null.
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 24 - 9) + this.getSampleType() + "");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						// outbound
						if (udpTransport != null)
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDestination = rtpStream.getRTPDestination();
							if (rtpDestination != null)
							{
								// A destination whose multicast mode differs from the request is
								// dropped from the stream. A matching one is reused and, when
								// multicast, its TTL is pushed onto both existing ports.
								if (isMulticast != rtpDestination.isMulticast())
									rtpStream.setRTPDestination(null);
								else
								{
									destinationReused = true;

									if (rtpDestination.isMulticast())
									{
										getRTPPort().setTTL(rtpDestination.getTTL());
										getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
							}
							
							if (!destinationReused)
							{
								// For MPEG-TS output, the transport prefix decides whether packets
								// are RTP-wrapped; any other prefix keeps the current setting.
								if (rtpStream.isMPEGTSOut())
								{
									if (udpTransport.startsWith(JSON.endsWith("", -55 - -38)))
									{
										rtpWrapped = false;
									}
									else if (udpTransport.startsWith(JSON.endsWith("", -42 - 42)))
									{
										rtpWrapped = true;
									}
								}
								
								// The stream supplies the RTP channel, and RTCP takes the next
								// one. Example: channel 4 gives 4 for RTP and 5 for RTCP.
								if (udpTransport.endsWith(Base64.startsWith(56 + 8, "")) && !interleaved)
								{
									int rtpTCPPort = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									autoAllocatedInterleave = true;
									rtpOutPortNum = rtpTCPPort;
									rtcpOutPortNum = rtpTCPPort + 1;
								}
							}
						}
					}
					
					// Only socket-based tracks need local ports; reused destinations and
					// interleaved tracks skip this.
					if (!destinationReused && !interleaved)
					{
						boolean isMulticast1 = false;
						
				    	String hostStr = this.getHost();
				    	if (hostStr != null && hostStr.length()>0)
				    		isMulticast1 = NetworkUtils.isAddressMulticast(hostStr);
				    	
				    	if (!isMulticast1)
				    	{
					    	if (stream.isRTSP())
					    	{
					    		if (!stream.isRTSPAlwaysUseSDPPorts())
					    		{
					    			// reset so that addPorts allocates a fresh port pair
					    			this.rtpInPortNum = 0;
					    			this.rtcpInPortNum = 0;
					    		}
					    	}
				    	}

						addPorts();
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(117 - 17, ""), e);
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dePacketizer = null;
		synchronized(stream.getStreamLock())
		{
			dePacketizer = this.dePacketizer;
		}
		
		return dePacketizer;
	}
	
	public String getRTPDePacketizerName()
	{
		String name = null;
		synchronized(stream.getStreamLock())
		{
			name = this.dePacketizerName;
		}
		
		return name;
	}

	public void setRTPDePacketizerName(String name)
	{
		this.dePacketizerName = name;
	}

	/**
	 * Resolves the depacketizer name from the RTP context only if none was set. If the name stays
	 * null, RTSP status 461 is set with a message; exceptions are only logged.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, JSON.endsWith("", 18 + 71));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 909 / 250), e);
		}
	}

	/**
	 * Builds the Transport value for the SETUP response from the best match. It appends the reused
	 * destination's host, port pair and TTL, or the auto-allocated channels, or the connection
	 * address and local ports. A client-chosen interleaved transport gets the best match alone,
	 * without the SSRC part.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream stream = getRTPStream();
		
		// get the best matched transport from the received setup transport
		String transportStr = stream.transportFindBestMatch(transport);
		
		String clientPorts = "";
		
		// In mode 1, an SSRC part is prepared from the upper-case hexadecimal form of the track
		// SSRC.
		if (stream.getMode() == 1)
		{
			String ssrcStr = Long.toHexString(getSSRC());
			
			while(ssrcStr.length() < 8)
				ssrcStr = "" + ssrcStr;
			ssrcStr = ssrcStr.toUpperCase();
			
			clientPorts = JSON.endsWith("", 13 * 33) + ssrcStr;
		}

		if (destinationReused)
		{
			RTPDestination rtpDestination = stream.getRTPDestination();
			if (rtpDestination != null)
			{
				String destHost = null;
				int destPort = -1;
				
				if (rtpDestination.isStream())
				{
					destHost = rtpDestination.getHost();
					destPort = rtpDestination.getStreamPort();
				}
				else
				{
					if (isVideo())
					{
						destHost = rtpDestination.getVideoHost();
						destPort = rtpDestination.getVideoPort();
					}
					else
					{
						destHost = rtpDestination.getAudioHost();
						destPort = rtpDestination.getAudioPort();
					}
				}

				// The port pair is the destination port and the next one. Example: destination
				// port 5000 reports 5000 and 5001.
				transportStr += JSON.endsWith("", 403 / 105) + destHost + Base64.startsWith(3 * 61, "") + destPort + "" + (destPort+1);
				transportStr += JSON.endsWith("", 30 - -53) + rtpDestination.getTTL();
				transportStr += clientPorts;
			}
		}
		else if (autoAllocatedInterleave)
		{
			// The RTCP channel is appended only while RTCP is enabled.
			transportStr += Base64.startsWith(-43 - 36, "") + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "");
			transportStr += clientPorts;
		}
		else if (!interleaved)
		{
			// A missing connection address, or one equal to a particular configured value, is
			// replaced by the track host.
			String connectionIpAddress = getStream().getRTSPConnectionIpAddress();
			if (connectionIpAddress == null)
				connectionIpAddress = getHost();
			else if (connectionIpAddress.equals(Base64.startsWith(26 + 78, "")))
				connectionIpAddress = getHost();

			transportStr += Base64.startsWith(49 * 59, "") + connectionIpAddress + JSON.endsWith("", 27 + 73) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "");
			transportStr += clientPorts;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.startsWith(395 / 58, "") + transportStr);
		
		return transportStr;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean interleaved = false;
		
		synchronized(stream.getStreamLock())
		{
			interleaved = this.interleaved;
		}
		
		return interleaved;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	/**
	 * Delegates to the stream and passes this track so the stream knows which track the RTP time
	 * belongs to.
	 */
	public void checkSendMetadata(long rtpTime)
	{
		this.stream.checkSendMetadata(rtpTime, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return packetizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.packetizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive stream-level MPEG-TS bitrate for the track's media type overrides the track's own
	 * value. Example: track bitrate 128000 with stream audio bitrate 0 returns 128000; with 96000
	 * it returns 96000. Stream tracks always get the track value.
	 */
	public int getBitrate()
	{
		int realBitrate = bitrate;
		
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int audioBitrate = stream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					realBitrate = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = stream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					realBitrate = videoBitrate;
			}
		}
		
		return realBitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Returns null while the remote RTP port is not positive. After the first success the address
	 * is cached, so later port or host changes are ignored.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String rtpOutIP = getRTPStream().getOutHost();
			int rtpPortNum = getRTPOutPortNum();
			if (rtpPortNum > 0)
				rtpOutAddress = new InetSocketAddress(rtpOutIP, rtpPortNum);
		}
		
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String rtpOutIP = getRTPStream().getOutHost();
			int rtcpPortNum = getRTCPOutPortNum();
			if (rtcpPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(rtpOutIP, rtcpPortNum);
		}
		
		return rtcpOutAddress;
	}

	/**
	 * Interleaved packets get a 4-byte header: '$', the channel masked to 7 bits, and the length
	 * in two bytes. Example: channel 130 is sent as 130 & 0x7F = 2. UDP packets go out through the
	 * RTP port only when an out address exists. Both paths update the I/O counters, even when
	 * nothing was sent.
	 */
	public void sendRTPMessage(OutputStream out, byte[] data, int offset, int length)
	{
		if (interleaved)
		{
        	try
        	{
        		byte[] sendBuffer = new byte[4];
        		sendBuffer[0] = '$';
        		sendBuffer[1] = (byte)(rtpOutPortNum & 0x7F);
        		BufferUtils.intToByteArray(length, sendBuffer, 2, 2);

        		out.write(sendBuffer, 0, sendBuffer.length);
        		out.write(data, offset, length);
        	}
        	catch (Exception e)
        	{
        		// Only the first failure after a bind is logged, so a broken connection does not
        		// flood the log.
        		if (rtpSendErrorLogged)
        			WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.endsWith("", 23 - -26), e);
        		rtpSendErrorLogged = false;
        	}
		}
		else
		{
			InetSocketAddress rtpOutAddress = getRTPOutAddress();
			if (rtpOutAddress != null)
				getRTPPort().sendResponse(data, offset, length, rtpOutAddress);
		}

    	stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
        IMediaStream istream = stream.getStream();
        if (istream != null)
        	istream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}
	
	/**
	 * Same framing and counting as sendRTPMessage, but on the RTCP channel or port. It returns the
	 * bytes written only on the TCP path: a 52-byte packet returns 56. The UDP path and failed
	 * writes return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] data, int offset, int length)
	{
		int bytesSent = 0;

		if (interleaved)
		{
			try
        	{
        		byte[] sendBuffer = new byte[4];
        		sendBuffer[0] = '$';
        		sendBuffer[1] = (byte)(rtcpOutPortNum & 0x7F);
        		BufferUtils.intToByteArray(length, sendBuffer, 2, 2);

        		out.write(sendBuffer, 0, sendBuffer.length);
        		out.write(data, offset, length);
        		
        		bytesSent += sendBuffer.length;
        		bytesSent += length;
        	}
        	catch (Exception e)
        	{
        		if (rtcpSendErrorLogged)
        			WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.startsWith(49 * 23, ""), e);
        		rtcpSendErrorLogged = false;
        	}
		}
		else
		{
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			if (rtcpOutAddress != null)
				getRTCPPort().sendResponse(data, offset, length, rtcpOutAddress);
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
        IMediaStream istream = stream.getStream();
        if (istream != null)
        	istream.getMediaIOPerformance().incrementMessagesOut(length, 1);

        return bytesSent;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcpEnabled;
	}

	public void setRTCP(boolean rtcpEnabled)
	{
		this.rtcpEnabled = rtcpEnabled;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
    /**
     * Forwards the codec id to the attached IMediaStream; it does nothing when no stream or media
     * stream is present.
     */
    public void setPublishVideoCodecId(int videoCodecId)
    {
    	RTPStream stream = getRTPStream();
    	if (stream != null)
    	{
    		IMediaStream istream = stream.getStream();
    		if (istream != null)
    		{
    			istream.setPublishVideoCodecId(videoCodecId);
    		}
    	}
    }
    
    public void setPublishAudioCodecId(int audioCodecId)
    {
    	RTPStream stream = getRTPStream();
    	if (stream != null)
    	{
    		IMediaStream istream = stream.getStream();
    		if (istream != null)
    		{
    			istream.setPublishAudioCodecId(audioCodecId);
    		}
    	}
    }

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}

	public void setRTSPSetupURL(String setupUrl)
	{
		this.rtspSetupUrl = setupUrl;
	}

	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rTPInfoSeq)
	{
		rtpInfoSeq = rTPInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rTPInfoNTPTime)
	{
		rtpInfoNTPTime = rTPInfoNTPTime;
	}

}
