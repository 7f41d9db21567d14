/*
 * Builds the encryptor for a CencInfo's algorithm code, first making sure the crypto provider
 * registration has been attempted once.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory
{
	static public Object initProviderLock = new Object();
	static public boolean initProvider = true;
		
	static private void ensureProviderInit()
	{
		// The lock makes check-and-clear atomic, and the flag is cleared even after a failure, so
		// registration is tried a single time.
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.endsWith("", -43 - 28) + e.toString());
				}
				initProvider = false;
			}
		}
	}
	
	static public ICencEncryptor createEncryptor(CencInfo cencInfo)
	{
		ensureProviderInit();
		
		ICencEncryptor encryptor = null;
		
		int algorithm = cencInfo.getAlgorithm();
		switch (algorithm)
		{
			// Code 1 selects the counter-mode encryptor, initialized directly from cencInfo; any
			// other code is logged and null is returned, so callers must check for null.
			case 1:
				encryptor = new CencEncryptorAESCTR();
				encryptor.init(cencInfo);
				break;
				
			default:
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.startsWith(23 * 57, "")+cencInfo.getAlgorithm());
				break;
		}
		
		return encryptor;
	}
	

}
