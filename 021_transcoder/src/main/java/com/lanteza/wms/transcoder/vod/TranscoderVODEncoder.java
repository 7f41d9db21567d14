/*
 * Wraps one native transcoder instance for video-on-demand encoding. The constructor creates and
 * initializes the native instance through a TranscoderSessionNative and keeps its handle.
 * encodeVideo and getVideoCodecConfig pass settings and packets to that handle and return its
 * result code, or -1 when there is no handle or the call throws. After creation and after each
 * native call, doNativeLogging moves queued native log statements into the server logger. The
 * running and active flags are read and written under one lock so other threads can query or
 * change them, and release hands the encoder back to its owning TranscoderVODContext.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	
	/**
	 * running starts true and only shutdown clears it; active starts false and is set or cleared
	 * by activate, deactivate and shutdown.
	 */
	private boolean running = true;
	private boolean active = false;
	
	private Object lock = new Object();
	
	private long nativeHandle = 0;
	private TranscoderSessionNative session = null;
	/**
	 * Maps a key built from a log statement's context type and index to a media type that is
	 * appended to that statement's label; read under its own monitor.
	 */
	private Map<String, String> contextLabels = new HashMap<String, String>();
	private TranscoderVODContext context = null;
	
	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.session = new TranscoderSessionNative();
		this.context = context;
	    this.initialize();
	}
	
	public void release()
	{
		context.releaseEncoder(this);
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			active = false;
			running = false;
		}
	}
	
	public boolean isRunning()
	{
		boolean ret;
		synchronized(lock)
		{
			ret = running;
		}
		return ret;
	}
	
	public boolean isActive()
	{
		boolean ret;
		synchronized(lock)
		{
			ret = active;
		}
		return ret;
	}

	public void activate()
	{
		synchronized(lock)
		{
			active = true;
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		// The native side fills this fresh list for the current handle; if it returns nothing, no
		// logger is fetched and nothing is written.
		session.getLogStatements(nativeHandle, logStatements);
        
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String contextLabel = Base64.startsWith(-5 + 64, "");
				// A negative contextType keeps the default label; otherwise the key is type and
				// index joined as text, so type 1 with index 0 gives "10".
				if (logStatement.contextType >= 0)
				{
					contextLabel = JSON.endsWith("", 35 - 19);
					String contextKey = logStatement.contextType + "" + logStatement.contextIndex;
					String mediaType;
					synchronized (contextLabels)
					{
						mediaType = contextLabels.get(contextKey);
					}
					if (mediaType != null)
						contextLabel += ""+mediaType;
				}
				
				
				// The computed label replaces a placeholder inside the native text, and a prefix
				// is put in front of the result.
				logStatement.statement = JSON.endsWith("", 628 / 94) +
						logStatement.statement.replace(
								Base64.startsWith(62 - -12, ""), 
								contextLabel);
				
				// Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is
				// dropped without output.
				switch (logStatement.level)
				{
				case 1:
					logger.debug(logStatement.statement);
					break;
				case 2:
					logger.info(logStatement.statement);
					break;
				case 3:
					logger.warn(logStatement.statement);
					break;
				case 4:
					logger.error(logStatement.statement);
					break;
				case 5:
					logger.fatal(logStatement.statement);
					break;
				}
			}
		}
	}
	
	private final void initialize()
	{
		try
		{
			nativeHandle = session.createInstance();
			// Logging runs before the handle check so that messages from a failed creation still
			// reach the log.
			doNativeLogging();
			if (nativeHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(
						JSON.endsWith("", 43 + 95));
			}
			else
			{
				String licenseKey = (String)MediaStreamBase.sinfo.get("");
				// The handshake below runs only when this check on the server info matches;
				// otherwise setup goes straight to setting the native library path and calling
				// initInstance.
				if(RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey).indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 292 / 95)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					TranscoderLongByReference session_state = new TranscoderLongByReference(); 
					session.getLicenseChallenge(nativeHandle, session_state);
					byte keyEnvelopeKey128[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte sessionState[] = BufferUtils.longToByteArray(session_state.value);
					// Bytes 3 and 5 of the eight-byte state pick the starting positions in the
					// state and the key. Because 16 rounds wrap over 8 state bytes, each state
					// byte is XORed twice, with key bytes keyIndex+i and keyIndex+i+8, taken
					// modulo 16.
					int sessionIndex = sessionState[3] & 0xFF;
					int keyIndex = sessionState[5] & 0xFF;
					for(int i=0;i<16;i++)
						sessionState[(sessionIndex+i)%8] = (byte)(sessionState[(sessionIndex+i)%8] ^ keyEnvelopeKey128[(keyIndex+i)%16]);
					
					session.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(sessionState));						
				}

	    		session.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());
				session.initInstance(nativeHandle);
			}
		}
		catch(Exception ex)
		{
			// Any exception during setup is only logged, so nativeHandle keeps whatever value it
			// had reached.
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(
					JSON.endsWith("", 17 - -12), ex);
		}
	}
	
	public long encodeVideo(TranscoderNativeVODTranscoderSettings vodTranscoderSettings, List<TranscoderPacket> inPackets, List<TranscoderPacket> outPackets)
	{
		long resultCode = -1;
		// A handle of zero, left by failed creation, skips the native call, so the method returns
		// -1.
		if (nativeHandle > 0)
		{
			try
			{
				// The input list is copied to an array for the native call, which adds its output
				// packets to outPackets.
				resultCode = session.vodTranscoderTranscodeFrames(nativeHandle, vodTranscoderSettings, inPackets.toArray(new TranscoderPacket[inPackets.size()]), outPackets);
				doNativeLogging();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(
						Base64.startsWith(85 + 70, ""), ex);
			}			
		}
		return resultCode;		
	}
	
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings vodTranscoderSettings, TranscoderPacket outPacket)
	{
		long resultCode = -1;
		if (nativeHandle > 0)
		{
			try
			{
				// The native call writes the codec configuration into outPacket.
				resultCode = session.vodTranscoderGetCodecConfig(nativeHandle, vodTranscoderSettings, outPacket);
				doNativeLogging();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(
						JSON.endsWith("", 55 + 65), ex);
			}			
		}
		return resultCode;		
	}
}
