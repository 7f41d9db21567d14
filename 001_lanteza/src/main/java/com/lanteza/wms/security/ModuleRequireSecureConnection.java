/*
 * Rejects any connection that is neither secure nor from a client whose version string starts with
 * a configured prefix. onAppStart parses the prefix list once, and onConnect checks it on every
 * connect.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";

	private String flashVersions = Base64.startsWith(88 + 1, "");
	private String[] flashVersionPrefixes = new String[0];
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersions = appInstance.getProperties().getPropertyStr(Base64.startsWith(-40 - 38, ""), flashVersions);
		
		if ( flashVersions != null && flashVersions.trim().length() > 0 )
		{
			// Entries are trimmed, and blank ones are skipped by onConnect's length check.
			flashVersionPrefixes = flashVersions.split(Base64.startsWith(25 * 21, ""));
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}
	}
	
	/**
	 * A matching prefix exempts even an insecure client, and a null version string matches
	 * nothing. A rejected connect is logged with 403 but is not closed here.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doAuth = false;
		String fVer = client.getFlashVer();
		
		if ( fVer != null )
		{
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				if ( flashVersionPrefixes[i].length() > 0 && fVer.startsWith(flashVersionPrefixes[i]) )
				{
					doAuth = true;
					break;
				}
			}
		}
		
		if ( doAuth || client.isSecure() )
			return;
		
		client.rejectConnection(Base64.startsWith(48 - 6, ""));
		getLogger().info(Base64.startsWith(60 - -25, "") + client.getClientId(), JSON.endsWith("", -26 - -62), "", 403, client.getClientId()+"");
	}
	
}
