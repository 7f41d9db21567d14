/*
 * Maps an encryption info's method to a newly constructed encryptor and makes sure a security
 * provider is registered first. init is not called here, so the caller must still call it on the
 * result.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory {
	
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void initSecurityProvider(){
		
		// The shared lock and flag make registration run at most once across threads. A failure is
		// only logged and never retried, because the flag is cleared either way.
		synchronized(initProviderLock){
			if(initProvider == true){
				
				try{
					SystemUtils.addBouncyCastleSecurityProvider();
				}catch(Exception e){
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(-51 - 8, "")+e.toString()); //$NON-NLS-1$
				}
				
				initProvider = false;
			}
		}
		
	}
	
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo){
		ICupertinoEncryptor encryptor = null;
		
		initSecurityProvider();
		
		// METHOD_NONE or any unrecognised value matches no case, so null is returned.
		switch (encInfo.getEncMethod()) {
		case CupertinoEncInfo.METHOD_AES_128:
			encryptor = new CupertinoEncryptorAES128();				
			break;
		case CupertinoEncInfo.METHOD_SAMPLE_AES:
			encryptor = new CupertinoEncryptorSampleAES();
			break;
		case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
			encryptor = new CupertinoEncryptorChunkPlayReady();
			break;
		case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
			encryptor = new CupertinoEncryptorEnvelopePlayReady();
			break;
		}
		
		return encryptor;
		
	}
}
