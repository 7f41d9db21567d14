package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the handler of an authentication method named in the virtual host's authentication
 * list; null when the method is not listed or its class can't be made.
 */
public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		return createInstance(appInstance.getVHost(), method);
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		if (method == null)
			return null;
		AuthenticationItem item = vhost.getAuthenticationList().get(method);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory.createInstance: method not found: " + method);
			return null;
		}
		try
		{
			IAuthenticate authenticate = (IAuthenticate)Class.forName(item.getClassName()).newInstance();
			authenticate.init(item);
			return authenticate;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance: " + method + " " + item.getClassName(), e);
		}
		return null;
	}
}
