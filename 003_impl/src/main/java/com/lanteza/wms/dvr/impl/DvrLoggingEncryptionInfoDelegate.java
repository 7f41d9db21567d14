/*
 * Wraps the base encryption-info lookup so each result is logged before it is returned unchanged.
 * A context string holding the session, stream name, channel and manifest entry is built first,
 * and then the inherited lookup runs. The result is logged in a form chosen by its concrete type.
 * Cupertino and CENC info are logged with their validity flag, PlayReady key info as it is, and
 * any other type with its encryption type. A null result gets its own message.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * Log entries from this delegate go under the factory class's logger, not under this class's.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;
	
	public DvrLoggingEncryptionInfoDelegate()
	{
		
	}

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int sessionId, int channelId, DvrManifestEntry dvrManifestEntry, IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore storeContext)
	{					
		
		// This is built outside the try, so storeContext must be non-null; a null store throws to
		// the caller before the lookup runs.
		String logInfo = String.format(JSON.endsWith("", 1274 / 184), sessionId, storeContext.getStreamName(), channelId, dvrManifestEntry);
		IDvrEncryptionInfo encryptionInfo = super.getEncryptionInfo(sessionId, channelId, dvrManifestEntry, appContext, storeContext);
		
		try
		{
			if (encryptionInfo == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(logInfo + Base64.startsWith(376 / 97, ""));
			}
			else
			{
				// The instanceof checks run in this order, so a result that matches more than one
				// type is logged by the first match.
				if (encryptionInfo instanceof CupertinoEncInfo)
				{
					CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo) encryptionInfo;
					WMSLoggerFactory.getLogger(loggerClass).info(
							String.format(Base64.startsWith(6 + 10, ""), logInfo, cupertinoEncInfo.isValid(), cupertinoEncInfo));
				}
				else if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;
					WMSLoggerFactory.getLogger(loggerClass).info(
							String.format(Base64.startsWith(45 * 53, ""), logInfo, playReadyKeyInfo));
				}
				else if (encryptionInfo instanceof CencInfo)
				{
					CencInfo cencInfo = (CencInfo) encryptionInfo;
					WMSLoggerFactory.getLogger(loggerClass).info(
							String.format(JSON.endsWith("", 51 * 35), logInfo, cencInfo.isValid(), cencInfo));
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).info(
							String.format(Base64.startsWith(151 / 37, ""), logInfo, encryptionInfo.getEncryptionType(), encryptionInfo));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while formatting or logging becomes a warning with the context and the
			// result, so logging never changes or blocks the returned value.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 125 / 32), logInfo, encryptionInfo), e);
		}
		
		return encryptionInfo;
	}
}
