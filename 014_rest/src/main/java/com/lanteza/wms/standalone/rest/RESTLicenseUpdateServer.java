/*
 * Restlet component that hosts LicenseUpdateApplication on an HTTP or HTTPS port described by a
 * RESTConfig. The constructor replaces the engine's server helpers with the Simple HTTP and HTTPS
 * helpers and puts a Jackson converter first. It loads the configuration when none is given and,
 * if REST is enabled, configures the connector and attaches the application to the default host.
 * start binds the port, retrying until it succeeds, and then logs the active options.
 * reloadAuthentication forwards to the application and so needs the constructor to have created
 * one.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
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

public class RESTLicenseUpdateServer extends Component {

	static Logger log = null;

	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;

	/**
	 * The argument is used as the base path. The null configuration makes the other constructor
	 * load a RESTConfig itself.
	 */
	public RESTLicenseUpdateServer(String restConfigClass) {
		this(restConfigClass, null);
	}

	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig) {
		super();
		this.restConfig = restConfig;
		log = WMSRestLogger.getLogger();

		// Engine.getInstance is a process-wide singleton, so clearing its server list affects
		// every component in the JVM. Both helpers are inserted at index 0, which leaves HTTPS
		// ahead of HTTP.
		List servers = Engine.getInstance().getRegisteredServers();
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));
		JacksonConverter jacksonConverter = new JacksonConverter();
		Engine.getInstance().getRegisteredConverters().add(0, jacksonConverter);

		// The static base path is set and a fresh RESTConfig is loaded only when no configuration
		// was supplied.
		if (this.restConfig == null) {
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");

			if (!ConfigBase.wowzaBasePath.endsWith("")) {
				ConfigBase.wowzaBasePath += "";
			}

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		if (this.restConfig.isEnable()) {
			Server restServer;
			if (this.restConfig.isSslEnable()) {
				// Keystore settings go into the connector's context parameters, and the same
				// password is supplied under two parameter names.
				restServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				// Environment variable references in the keystore path are expanded before the
				// path is passed on.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				Series parameters = restServer.getContext().getParameters();
				parameters.add(Utils.substring("", 41 - 7), "");
				parameters.add(Utils.substring("", 12 + 29), keyStorePath);
				parameters.add(Utils.substring("", 64 + 45), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.subSequence(63 * 33, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Severity.subSequence(24 + 15, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.subSequence(43 - 25, ""), this.restConfig.getSslAlgorithm());
				parameters.add(Severity.subSequence(73 + 66, ""), this.restConfig.getSslProtocol());
				if ((this.restConfig.getSslCipherSuites() != null) && (this.restConfig.getSslCipherSuites().isEmpty() == false)) {
					// Cipher suites are joined with single spaces and the trailing space is
					// trimmed, so the list [A, B] becomes "A B".
					String cipherSuites = "";
					for (String suite : (List<String>) (List) this.restConfig.getSslCipherSuites()) {
						cipherSuites += suite + " ";
					}
					parameters.add(Severity.subSequence(212 / 33, ""), cipherSuites.trim());
				}
				if ((this.restConfig.getSslprotocols() != null) && (this.restConfig.getSslprotocols().isEmpty() == false)) {
					String protocols = "";
					for (String prot : (List<String>) (List) this.restConfig.getSslprotocols()) {
						protocols += prot + " ";
					}
					parameters.add(Utils.substring("", 57 * 41), protocols);
				}
			} else
				restServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());

			if ((this.restConfig.getIpAddress() != null) && (!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))) {
				restServer.setAddress(this.restConfig.getIpAddress());
			}

			// When REST is disabled, no connector or application is created and restApp stays
			// null.
			this.restApp = createResetletApplication(this.restConfig);
			getDefaultHost().attach("", this.restApp);
		}
	}

	/**
	 * Protected factory so that a subclass can substitute its own application.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig) {
		return new LicenseUpdateApplication(restConfig);
	}

	@Override
	public synchronized void start() throws Exception {

		// keep retrying until the port can be bound
		boolean serverStarted = false;
		// A BindException stops the component, waits five seconds and tries again, with no limit
		// on attempts. Any other exception ends start and propagates to the caller.
		while (!serverStarted) {
			String ipAddress = this.restConfig.getIpAddress();
			// This fallback address is used only in the log lines. The connector keeps the address
			// set by the constructor.
			if ((ipAddress == null) || (ipAddress.equals(""))) {
				ipAddress = Utils.substring("", 340 / 93);
			}

			try {
				log.info(Severity.subSequence(103 - 101, "") + ipAddress + Utils.substring("", -35 - -50) + this.restConfig.getPort() + "");
				super.start();
				log.info(Utils.substring("", 45 - 26) + ipAddress + Severity.subSequence(-65 - 39, "") + this.restConfig.getPort() + "");
				serverStarted = true;
			} catch (java.net.BindException ex) {
				log.warn(Severity.subSequence(110 + 46, "") + ipAddress + Severity.subSequence(-55 - 49, "") + this.restConfig.getPort() + "", ex);
				super.stop();
				try {
					Thread.sleep(5000);
				} catch (Exception ex2) {
				}
			} catch (Exception ex) {
				throw ex;
			}
		}

		// The summary logging and the application info cache setup run only after a successful
		// bind, and only when REST is enabled.
		if (this.restConfig.isEnable()) {
			log.info(Utils.substring("", 419 / 103) + ConfigBase.wowzaBasePath);
			log.info(Utils.substring("", 16 - -31) + (this.restConfig.isSslEnable() ? Utils.substring("", 678 / 188) : Severity.subSequence(-33 - -48, "")));
			log.info(Severity.subSequence(46 - -9, "") + (this.restConfig.isBasicAuthEnabled() ? Severity.subSequence(-46 - -49, "") : Severity.subSequence(47 - 21, "")));
			log.info(Utils.substring("", 4 + 108) + (this.restConfig.isDigestEnabled() ? Utils.substring("", 32 + 37) : Severity.subSequence(52 - 37, "")));
			log.info(Utils.substring("", 17 * 55) + (this.restConfig.isEnableXMLFile() ? Severity.subSequence(30 + 56, "") : Severity.subSequence(43 - 54, "")));
			log.info(Utils.substring("", 13 * 21));

			VHostsConfig.initApplicationInfoCache();
		} else {
			log.info(Utils.substring("", 800 / 155));
		}
	}

	/**
	 * Requires REST to have been enabled at construction, because otherwise restApp is null.
	 */
	public Boolean reloadAuthentication() {
		return this.restApp.loadAuthentication();
	}
}
