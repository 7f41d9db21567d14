/*
 * Base class for RTP depacketizers that holds shared per-stream state and helpers that subclasses
 * call while parsing packets. init stores the context and item and reads settings from the
 * properties merged in by setProperties, so setProperties must come first. The check methods lock
 * onto the first remote host and SSRC they see and reject later packets that differ.
 * handleRTPPacket turns the RTP-Info NTP time into milliseconds for the RTCP handler, and
 * handleSTUN answers ICE binding requests on the same port.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer {

	/**
	 * Returns the payload length with trailing RTP padding removed. The padding flag is bit 5 of
	 * the first header byte, and the last byte holds the pad count: srcLen 100 with last byte 4
	 * gives 96. A count larger than the packet is clamped to 0.
	 */
	protected int removeRTPPadding(byte buffer[], int srcOffset, int srcLen) {
		int len = srcLen;
		int padding = 0;
		if (srcLen > 0) {
			boolean hasPadding = ((buffer[srcOffset + padding] >> 5) & 0x01) == 1;
			if (hasPadding) {
				padding = buffer[srcOffset + (srcLen - 1)] & 0xff;
				len -= padding;
				if (len < 0)
					len = 0;
			}
		}
		return len;
	}

	/**
	 * Only the first call per instance reaches the track, so the first codec seen becomes the
	 * published one; setAudioCodecId below works the same way.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId) {
		if (!setVideoCodecId) {
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId) {
		if (!setAudioCodecId) {
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * One SSRC shared by the RTP and RTCP checks: whichever packet arrives first fixes it, and -1
	 * means none has been seen yet.
	 */
	private long expectedSSRC = -1;
	/**
	 * One flag covers both the host and SSRC warnings from checkRTPSSRC and the host warning from
	 * checkRTCPSSRC, so only the first of these is logged.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpSSRCWarned = false;

	protected boolean debugLog = false;

	// RTP SSRC / remote host checking
	private boolean rtpInitPending = true;
	private boolean checkRTPSSRCEnabled = true;
	private String rtpRemoteHost = null;

	// RTCP SSRC / remote host checking
	private boolean rtcpInitPending = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteHost = null;

	// RTCP processing
	protected int rtcpMissingWarningTime = 6 * 1000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	@Override
	public void setProperties(WMSProperties props) {
		properties.putAll(props);
	}
	
	@Override
	public WMSProperties getProperties() {
		return properties;
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Reads the warning window after setProperties has filled properties, keeping the 6000 ms
		// default when the key is absent.
		rtcpMissingWarningTime = properties.getPropertyInt(JSON.endsWith("", 1296 / 221), rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog() {
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only records a start time. Later calls warn once the window has passed and
	 * then reset the clock, so the warning repeats at most once per window.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.startsWith(19 * 63, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	public boolean checkRTPSSRC(SocketAddress sockAddr,RTPTrack rtpTrack, byte buffer[], int srcOffset, int srcLen)
	{
		boolean remoteHostOk = true;
		boolean ssrcOk = true;
		
		// On the first packet the stream's check flags are read and, if IP checking is on, the
		// sender's address is pinned; afterwards these settings stay fixed.
		if(rtpInitPending)
		{
			checkRTPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if(sockAddr != null && sockAddr instanceof InetSocketAddress)
				{
					rtpRemoteHost = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
				}
			}
			rtpInitPending = false;
		}
		
		if(rtpRemoteHost != null)
		{
			// A sockAddr that is null or not an InetSocketAddress skips the host comparison and
			// counts as matching.
			if(sockAddr != null && sockAddr instanceof InetSocketAddress)
			{
				String remoteHostName = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
				if(!remoteHostName.equals(rtpRemoteHost))
				{
					remoteHostOk = false;
				}
			}
			
			if(!remoteHostOk)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", -20 - -28)+((InetSocketAddress)sockAddr).getAddress().getHostAddress()+""+rtpRemoteHost);
					mismatchWarned = true;
				}
			}
		}
		
		if(checkRTPSSRCEnabled)
		{
			// Reads the 4-byte SSRC at byte offset 8 of the packet.
			long ssrc = BufferUtils.byteArrayToLong(buffer, srcOffset+8, 4);
			if(expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
			}
			else if (ssrc != expectedSSRC)
			{
				ssrcOk = false;
			}
			
			if(!ssrcOk)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.startsWith(40 + 83, "")+Long.toHexString(expectedSSRC)+""+Long.toHexString(ssrc));
					mismatchWarned = true;
				}
			}
		}
		
		return remoteHostOk && ssrcOk;
	}

	public boolean checkRTCPSSRC(SocketAddress sockAddr,RTPTrack rtpTrack, byte buffer[], int srcOffset, int srcLen)
	{
		boolean remoteHostOk = true;
		boolean ssrcOk = true;
		
		if(rtcpInitPending)
		{
			checkRTCPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if(rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if(sockAddr != null && sockAddr instanceof InetSocketAddress)
				{
					rtcpRemoteHost = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
				}
			}
			rtcpInitPending = false;
		}
		
		if(rtcpRemoteHost != null)
		{
			if(sockAddr != null && sockAddr instanceof InetSocketAddress)
			{
				String remoteHostName = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
				if(!remoteHostName.equals(rtcpRemoteHost))
				{
					remoteHostOk = false;
				}
			}
			
			if(!remoteHostOk)
			{
				if(!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.startsWith(-12 + 115, "")+((InetSocketAddress)sockAddr).getAddress().getHostAddress()+""+rtcpRemoteHost);
					mismatchWarned = true;
				}
			}
		}
		
		if(checkRTCPSSRCEnabled)
		{
			// In RTCP the sender SSRC sits at offset 4, right after the 4-byte common header.
			long ssrc = BufferUtils.byteArrayToLong(buffer, srcOffset+4, 4);
			if(expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
			}
			else if (ssrc != expectedSSRC)
			{
				ssrcOk = false;
			}
			
			if(!ssrcOk)
			{
				if(!rtcpSSRCWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 3 + 120)+Long.toHexString(expectedSSRC)+""+Long.toHexString(ssrc));
					rtcpSSRCWarned = true;
				}
			}
		}
		
		return remoteHostOk && ssrcOk;
	}

	/**
	 * Loads the notify class named in properties by reflection, gives it the timecode provider and
	 * registers it on the passed handler. Nothing happens without an application instance or the
	 * property, and reflection errors are logged rather than thrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider rtpTimecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack) 
	{
		if(rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpEventNotifyClass = properties.getPropertyStr(JSON.endsWith("", 104 + 31));
			if(rtcpEventNotifyClass != null)
			{
				try
				{
					Class<?> wrapperClass = Class.forName(rtcpEventNotifyClass);
					if(wrapperClass != null)
					{
						IRTCPEventNotify rtpEventNotify = (IRTCPEventNotify)wrapperClass.newInstance();
						if(rtpEventNotify != null)
						{
							rtpEventNotify.setTimecodeProvider(rtpTimecodeProvider);
							rtcpHandler.addEventListener(rtpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.startsWith(33 - -16, "")+rtcpEventNotifyClass);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.startsWith(49 * 63, "")+rtcpEventNotifyClass);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.startsWith(31 * 13, ""), ex);
				}			
			}
		}
	}

	/**
	 * Returns the payload start moved past an RTP header extension when the X bit (bit 4 of byte
	 * 0) is set. The 16-bit length at srcData+2 counts 32-bit words after the 4-byte extension
	 * header, so a length of 2 skips (2+1)*4 = 12 bytes.
	 */
	public int skipRTPExtensions(byte buffer[], int srcOffset, int srcLen, int srcData)
	{
		int dataOffset = srcData;
		// check for extension bit
		boolean hasExtension = srcLen > 0 && ((buffer[srcOffset + 0] >> 4) & 0x01) == 1;
		if (hasExtension) {
			int extLenOffset = dataOffset + 2;
			if (extLenOffset >= 0 && extLenOffset + 1 < srcLen) {
				int extLenValue = ((buffer[srcOffset + extLenOffset] & 0xff) << 8) + (buffer[srcOffset + (extLenOffset+1)] & 0xff);
				dataOffset += ((extLenValue + 1) << 2);
				// An extension that would run past the packet is treated as corrupt, and the
				// original offset is returned.
				if(dataOffset >= srcLen)
					dataOffset = srcData; // roll back error
			}
		}
		
		return dataOffset;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return receiverReportHandler;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len) {
		long rtpInfoSeq = rtpTrack.getRTPInfoSeq();
		
		// Runs only while an RTP-Info sequence is pending (not -1) and the packet holds at least
		// the 12-byte fixed RTP header.
		if (rtpInfoSeq >= 0 && len >= 12)
		{
			long seqi = BufferUtils.byteArrayToLong(buffer, offset+2, 2);
			if (seqi == rtpInfoSeq)
			{
				long ssrc = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
				long rtpInfoNTPTime = rtpTrack.getRTPInfoNTPTime();
				// A leading zero byte keeps BigInteger from reading a 64-bit NTP value with its
				// top bit set as negative.
				byte buf[] = new byte[1+8];
				buf[0] = 0;
				BufferUtils.longToByteArray(rtpInfoNTPTime, buf, 1, 8);
				BigInteger t = new BigInteger(buf);
				BigDecimal _t = new BigDecimal(t);
				// Dividing by 2^32 turns the 32.32 fixed-point NTP value into seconds. The
				// quotient always terminates, so the BigDecimal division cannot throw. For
				// example, 0x0000000180000000 gives 1.5 s, which rounds to 1500 ms.
				BigDecimal _tsec = _t.divide(new BigDecimal(4294967296.0));
				long tsec = Math.round(_tsec.doubleValue()*1000.0);
				rtcpHandler.setTimeSyncValues(rtpTrack, tsec, ssrc);
				// Clearing the sequence makes the sync values be set only once per RTP-Info.
				rtpTrack.setRTPInfoSeq(-1);
			}
		}
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int srcOffset, int srcLen) {
		
	}
	
	/**
	 * Returns true when the buffer is a STUN message, so the caller should not treat it as RTP.
	 */
	public boolean handleSTUN(SocketAddress sockAddr, RTPTrack rtpTrack, RTPPort rtpPort, byte[] buffer, int srcOffset, int srcLen) 
	{
		boolean isStunMessage = false;
		
		if (STUNMessage.isSTUNMessage(buffer, srcOffset, srcLen))
		{
			isStunMessage = true;

			int _u = 20;
			// The mask keeps the low 10 bits of the message type, and bytes 8 to 19 are the
			// 12-byte transaction ID reused in the reply.
			int stunSignal = BufferUtils.byteArrayToInt(buffer, srcOffset, 2) & 0x03ff;
			byte[] iceHash = new byte[12];
			System.arraycopy(buffer, srcOffset+8, iceHash, 0, iceHash.length);
			String iceParam = Integer.toHexString(stunSignal);
			while(iceParam.length()<4)
				iceParam = "0"+iceParam;
			// Walks the attributes after the 20-byte header. Each is a 2-byte type and a 2-byte
			// length, with values padded to 4 bytes: length 5 at _u 24 ends at 29, which is padded
			// to 32.
			while(_u+4<=srcLen)
			{
				int stunAttr = BufferUtils.byteArrayToInt(buffer, srcOffset+_u, 2);
				_u += 2;
				int stunLen = BufferUtils.byteArrayToInt(buffer, srcOffset+_u, 2);
				_u += 2;
				if (_u+stunLen>srcLen)
					break;
				if (stunAttr == 6)
				{
					if (stunLen>0)
					{
						byte[] userBytes = new byte[stunLen];
						System.arraycopy(buffer, srcOffset+_u, userBytes, 0, userBytes.length);
					}
				}
				_u += stunLen;
				if(_u%4!=0)
				{
					_u += (4-(_u%4)); 
				}
			}
			// For a binding request (0x0001), sends a binding request of its own first, then a
			// success response (0x0101) that carries the sender's mapped address under the same
			// transaction ID.
			if (stunSignal == 0x0001)
			{
				long tiebreaker = 111111L;
				String sdpGlobalIceCredentials = Base64.startsWith(122 - 20, "");
				String sdpGlobalIceUfrag = JSON.endsWith("", 51 * 39);
				String userName = sdpGlobalIceUfrag;
				
				STUNMessage req = new STUNMessage(0x0001);
				req.addAttributeUsername(userName);
				req.addAttributeICEControlled(BufferUtils.longToByteArray(tiebreaker));
				req.addAttributePriority(0x1eff);
				req.addAttributeMessageIntegrity(sdpGlobalIceCredentials.getBytes());
				req.addAttributeFingerprint();
				
				byte[] resp = req.serialize();
	        	rtpPort.sendResponse(resp, 0, resp.length);

				STUNMessage resp2 = new STUNMessage(0x0101, iceHash);
				resp2.addAttributeMappedAddress(sockAddr, true);
				resp2.addAttributeMessageIntegrity(sdpGlobalIceCredentials.getBytes());
				resp2.addAttributeFingerprint();
				
				byte[] resp2bytes = resp2.serialize();
	        	rtpPort.sendResponse(resp2bytes, 0, resp2bytes.length);
			}
		}
		
		return isStunMessage;
	}	

}
