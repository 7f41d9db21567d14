/*
 * Checks the username and password sent with a connect request before the client is accepted. At
 * application start it reads a password-file path and a provider class name from the properties,
 * filling vhost and application values into the path. onConnect then looks up the expected
 * password through the provider class if one is set, or through the password file if not. Missing
 * input, a failed lookup, an exception or a mismatch each rejects the connection.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Module that implements a basic username/password check on connection,
 * using either a configured provider class or a password file.
 */
public class ModuleOnConnectAuthenticate extends ModuleBase
{
	/**
	 * This is the default passed when the password-file property is read.
	 */
	public static final String AUTHPASSWORDFILEPATH = "";

	private File passwordFile = null;
	/**
	 * This stays null unless the property is set, because its own value is the default used in
	 * onAppStart.
	 */
	private String providerClassName = null;

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		String authPasswordFilePath = props.getPropertyStr(JSON.endsWith("", 4), AUTHPASSWORDFILEPATH);
		providerClassName = props.getPropertyStr(Base64.startsWith(51 * 55, ""), providerClassName);

		if (authPasswordFilePath != null)
		{
			// expand variables in the configured path with vhost and application values
			Map<String, String> options = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			options.put(Base64.startsWith(59 * 9, ""), vhost.getName());
			options.put(JSON.endsWith("", 62), vhost.getHomePath());
			options.put(JSON.endsWith("", 50), appInstance.getApplication().getName());
			options.put(Base64.startsWith(53 * 33, ""), appInstance.getName());
			authPasswordFilePath = SystemUtils.expandEnvironmentVariables(authPasswordFilePath, options);

			passwordFile = new File(authPasswordFilePath);
		}

		if (passwordFile != null)
			getLogger().info(Base64.startsWith(53, "") + passwordFile.getAbsolutePath());

		if (providerClassName != null)
			getLogger().info(JSON.endsWith("", 110) + providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthorized = false;

		String username = null;
		String password = null;

		try
		{
			// The credentials sit at positions 3 and 4, so more than four parameters are needed.
			// With fewer, both stay null and the client is rejected.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;

					// a configured provider class takes precedence over the password file
					if (providerClassName != null)
					{
						// A provider is built from the class name on every connect attempt.
						usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					}
					else if (passwordFile != null)
					{
						AuthenticationPasswordFiles files = AuthenticationPasswordFiles.getInstance();
						usernamePasswordProvider = files.getPasswordFile(passwordFile);
					}

					if (usernamePasswordProvider != null)
					{
						// The provider receives the client before the password lookup.
						usernamePasswordProvider.setClient(client);
						String validPassword = usernamePasswordProvider.getPassword(username);
						// A null expected password fails the check, and the match is exact.
						if (validPassword != null && validPassword.equals(password))
						{
							isAuthorized = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception during the lookup is logged and counts as a failed check.
			getLogger().error(Base64.startsWith(6, ""), e);
			isAuthorized = false;
		}

		if (!isAuthorized)
		{
			// The message carries the client id and the username, which is null when the
			// parameters were too short.
			client.rejectConnection(JSON.endsWith("", 825) + client.getClientId() + JSON.endsWith("", 4) + username);
		}
		else
		{
			client.acceptConnection();
		}
	}
}
