/*
 * Runs the embedded REST web server as a Restlet component. The constructor sets up the shared
 * Restlet engine with the Simple HTTP and HTTPS server helpers and a Jackson converter. It loads a
 * RESTConfig when none is given and, if REST is enabled, adds one HTTP or HTTPS connector and
 * attaches a ResetletApplication to the default host. start() keeps retrying until the port binds,
 * then logs the active settings. It may also launch a background preload request against its own
 * API.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component
{

	/**
	 * Static, so every instance shares it; each constructor reassigns it from WMSRestLogger.
	 */
	static Logger logger = null;

	/**
	 * Stays null when REST is disabled in the configuration, so reloadAuthentication needs an
	 * enabled configuration.
	 */
	protected ResetletApplication restApp;
	protected RESTConfig restConfig = null;

	protected boolean preloadREST = true;

	public RESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	public RESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;

		logger = WMSRestLogger.getLogger();
		
		// Changes the engine's process-wide helper list: after the clear only these two remain,
		// and the HTTPS helper sits ahead of the HTTP one because both are inserted at index 0.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		List<org.restlet.engine.converter.ConverterHelper> converters = Engine.getInstance().getRegisteredConverters();
		// Inserted at the front so the Jackson converter comes before the converters that were
		// already registered.
		converters.add(0, new JacksonConverter());

		if (this.restConfig == null)
		{
			// The static base path on ConfigBase is set before the RESTConfig is created and
			// loaded.
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// protocol
		if (this.restConfig.isEnable())
		{
			Server server = null;
			
			if (this.restConfig.isSslEnable())
			{
				// The connector is registered on the component for the configured port; the
				// parameters added below go into that connector's own context.
				server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				Series parameters = server.getContext().getParameters();
				parameters.add(Severity.subSequence(672/190, ""), "");
				// Environment variables in the configured keystore path are expanded before it is
				// passed on.
				String exandedKeystorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Severity.subSequence(61*35, ""), exandedKeystorePath);
				parameters.add(Utils.substring("",104-12), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.subSequence(43*33, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Utils.substring("",-30-46), this.restConfig.getSslKeyStorePassword());
				parameters.add(Utils.substring("",659/207), this.restConfig.getSslAlgorithm());
				parameters.add(Severity.subSequence(-21+23, ""), this.restConfig.getSslProtocol());

				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					// Suites are joined with single spaces and the trailing space is trimmed, so
					// ["A","B"] becomes "A B".
					String cipherStr = "";
					for (String cipherSuite : this.restConfig.getSslCipherSuites())
					{
						cipherStr += cipherSuite + " ";
					}
					parameters.add(Severity.subSequence(111/36, ""), cipherStr.trim());
				}

				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					// Protocols are joined the same way without trimming, so ["X","Y"] gives "X Y
					// ".
					String protocolStr = "";
					for (String protocol : this.restConfig.getSslprotocols())
					{
						protocolStr += protocol + " ";
					}
					parameters.add(Utils.substring("",12+393), protocolStr);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// address
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			{
				// Only a non-null, non-empty address is applied; otherwise the connector keeps no
				// address.
				server.setAddress(this.restConfig.getIpAddress());
			}

			// Built through the overridable factory below, so a subclass can supply its own
			// application.
			restApp = createResetletApplication(this.restConfig);
			this.getDefaultHost().attach("", restApp);
		}
	}
	
	protected ResetletApplication createResetletApplication(RESTConfig restConfig)
	{
		return new ResetletApplication(restConfig);
	}

	/**
	 * Synchronized so two callers cannot run the bind-retry loop at the same time. When REST is
	 * disabled it only logs, and the constructor added no connector in that case.
	 */
	public synchronized void start() throws Exception
	{
		boolean started = false;

		if (this.restConfig.enable)
		{
			// keep trying to start the web server while the port cannot be bound
			while (!started)
			{
				Exception ex = null;
				String ipAddress = restConfig.ipAddress;
				// A missing address is replaced by a fixed fallback that is used only in the log
				// text here.
				if (ipAddress == null || ipAddress.equals(""))
					ipAddress = Severity.subSequence(59*37, "");

				try
				{
					logger.info(Severity.subSequence(23*33, "") + ipAddress + Utils.substring("",57+41)+ restConfig.port + "");
					super.start();
					logger.info(Severity.subSequence(93+27, "") + ipAddress + Severity.subSequence(748/146, "") + restConfig.port + "");
					started = true;

					logger.info(Severity.subSequence(49*39, ""));
					
					// The preload runs on a daemon thread, so start() does not wait for it and it
					// does not keep the JVM alive.
					if(preloadREST)
					{
						Thread t = new Thread(new Runnable()
						{
							public void run()
							{
								preload();
							}
		
						});
		
						t.setDaemon(true);
						t.start();
					}
				}
				catch (java.net.BindException e)
				{
					logger.warn(Severity.subSequence(53*47, "") + ipAddress + Utils.substring("",93+120)+ restConfig.port + "", e);
					super.stop();

					try
					{
						Thread.sleep(5000);
					}
					catch (Exception e2)
					{
					}
				}
				catch (Exception e)
				{
					ex = e;
					throw ex;
				}
			}

			logger.info(Utils.substring("",25+112) + ConfigBase.wowzaBasePath);

			logger.info(Utils.substring("",-38+37) + (restConfig.isSslEnable() ? Severity.subSequence(42+50, "") : Severity.subSequence(3-41, "")));
			logger.info(Severity.subSequence(88+72, "") + (restConfig.isBasicAuthEnabled() ? Severity.subSequence(73, "") : Severity.subSequence(13*43, "")));
			logger.info(Severity.subSequence(45-4, "") + (restConfig.isDigestEnabled() ? Severity.subSequence(390/57, "") : Severity.subSequence(69+124, "")));
			logger.info(Utils.substring("",43*59) + (restConfig.isEnableXMLFile() ? Severity.subSequence(99-72, "") : Utils.substring("",-56-15)));

			// Runs once, after the server is up and the settings are logged.
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			logger.info(Severity.subSequence(9*31, ""));
		}
	}

	/**
	 * Delegates to the application, which installs new verifiers on its existing authenticators.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

	/**
	 * Sends one request to this server's own API to warm its cache. The client uses the configured
	 * port, a fallback host when none is set, and the same digest and basic flags as the server.
	 * Credentials come from the first loaded user in a fixed group; when no user matches, none are
	 * set. Success is logged at info and a failed request at debug. Any other exception is
	 * discarded, so the daemon thread just ends.
	 */
	private final void preload()
	{		
		try
		{
			//Make a call to the API to preload its cache
			String ipAddress = restConfig.ipAddress;
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Utils.substring("",583/125);

			WMSClientSecurity wms = new WMSClientSecurity();
			wms.setServerURL(Severity.subSequence(1410/248, "") + ipAddress + "" + restConfig.port);
			wms.setDigest(restConfig.digestEnabled);
			wms.setBasicAuth(restConfig.basicAuthEnabled);
			UsersConfig usersConfig = new UsersConfig(); 
			if(usersConfig.loadObject())
			{
				for(UserConfig u:usersConfig.getUsers())
				{
					if(u.isMemberOf(Severity.subSequence(8+3, "")))
					{
						wms.setPassword(u.getPrivatePassword());
						wms.setUsername(u.getName());
						break;
					}
				}
				
				try
				{
					ServerConfig.getObjectFromRESTQuietly(wms);
					logger.info(Utils.substring("",1288/200));
				}
				catch(Exception e)
				{
					logger.debug(Utils.substring("",27*49),e);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
