/*
 * Starts one background thread at server init that creates a native transcoder session,
 * initializes it, runs its VOD encoder loop until that call returns, and then destroys the
 * instance. Log statements buffered on the native side are pulled into the server log, with
 * context names filled in from a shared map. The order inside the thread is fixed: create the
 * instance, drain its logs, stop if the handle is zero, optionally do a challenge/response
 * exchange with the session, set the library path, init, then run and destroy.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	class EncoderThread extends Thread
	{
		/**
		 * Zero means no native instance exists (not yet created, or creation failed); run() checks
		 * this before entering the encoder loop.
		 */
		private long instanceHandle = 0l;
		/**
		 * Maps a context key (contextType followed by contextIndex) to a display name; it is read
		 * under its own lock, so any writer must lock the same map.
		 */
		private Map<String, String> contextNames = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

		/**
		 * Pulls every pending statement for this instance into a fresh list, rewrites each one
		 * with its context text, and logs it at the matching level; an empty list logs nothing.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			nativeSession.getLogStatements(instanceHandle, logStatements);

			if (logStatements.size() > 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

				for (TranscoderLogStatement logStatement : logStatements)
				{
					String contextNames = Base64.startsWith(282 / 60, "");
					if (logStatement.contextType >= 0)
					{
						contextNames = JSON.endsWith("", 913 / 206);
						String contextName = null;

						// Plain string concatenation, e.g. contextType 2 and contextIndex 13 give
						// the key "213".
						String contextKey = logStatement.contextType + "" + logStatement.contextIndex;

						synchronized (this.contextNames)
						{
							contextName = this.contextNames.get(contextKey);
						}

						if (contextName != null)
							contextNames += "" + contextName;
					}

					// The placeholder in the native text is replaced with the context text built
					// above; a negative contextType leaves only the base text for it.
					logStatement.statement = JSON.endsWith("", 43 * 23) + logStatement.statement.replace(Base64.startsWith(1464 / 229, ""), contextNames);

					// Levels 1 to 5 map to debug through fatal; any other level is dropped without
					// logging.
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

		private final void initEncoder()
		{
			try
			{
				instanceHandle = nativeSession.createInstance();

				// Drained before the zero check so any native messages about a failed creation
				// still reach the log.
				this.doNativeLogging();

				if (instanceHandle == 0l)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
					logger.warn(JSON.endsWith("", 32-29));
					return;
				}
				
				String key1 = (String) MediaStreamBase.sinfo.get("");
				String str1 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key1);
				if (str1.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.startsWith(1 - 62, "")) + "" + RTMPRequestAdapter
						.fN(ModuleConnect.getN(147))) >= 0)
				{
					TranscoderLongByReference length = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(instanceHandle, length);

					byte key[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte val[] = BufferUtils.longToByteArray(length.value);

					int off1 = val[3] & 0xff;
					int off2 = val[5] & 0xff;

					for(int i = 0; i < 16; i++)
						val[(off1+i)%8] ^= key[(off2+i)%16];
	
					nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(val));

				}
				// The library path must be set on the instance before initInstance is called.
				nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
				nativeSession.initInstance(instanceHandle);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				logger.error(Base64.startsWith(82 - 37, ""), e);
			}
		}

		/**
		 * vodEncoderRun blocks this thread until the encoder stops; destroyInstance then releases
		 * the handle, and neither runs when creation failed.
		 */
		@Override
		public void run()
		{
			this.initEncoder();
			if (instanceHandle != 0l)
			{
				nativeSession.vodEncoderRun(instanceHandle);
				nativeSession.destroyInstance(instanceHandle);
			}
		}
	}

	/**
	 * One thread per listener; a Thread can only be started once, so a second onServerInit call
	 * would throw IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		encoderThread.start();
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

}
