package com.lanteza.wms.bootstrap;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

// Starts the server: finds its home folders, sets up logging from conf/log4j.properties and starts the Server.
// Settings (system properties): wms.home (install home, default the working folder), wms.confighome (home of
// conf/ and logs/, default wms.home), wms.configurl (central configuration URL, default none),
// wms.nativelibpath (native libraries, default <wms.home>/lib-native), wms.runmode (service or standalone).
public class Bootstrap
{
	public static final int APPHOME = 1;
	public static final int CONFIGHOME = 2;

	public static final String PROP_APPHOME = "wms.home";
	public static final String PROP_CONFIGHOME = "wms.confighome";
	public static final String PROP_CONFIGURL = "wms.configurl";
	public static final String PROP_NATIVELIBPATH = "wms.nativelibpath";
	public static final String PROP_RUNMODE = "wms.runmode";

	public static final String CONF_DIR = "conf";

	private static BootstrapTuningConfig tuningConfig = null;

	public static void main(String[] args)
	{
		// make the homes known as ${wms.home} and ${wms.confighome} to the config files
		System.setProperty(PROP_APPHOME, getServerHome(APPHOME));
		System.setProperty(PROP_CONFIGHOME, getServerHome(CONFIGHOME));

		String log4jURL = getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);
		else
			System.out.println("Bootstrap: logging configuration not found: " + getConfPath("log4j.properties"));

		try
		{
			Server.getInstance().startServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap.main: server start failed", e);
			System.exit(1);
		}
	}

	// APPHOME: install home; CONFIGHOME: home of conf/ and logs/
	public static String getServerHome(int which)
	{
		String home = System.getProperty(PROP_APPHOME);
		if (home == null || home.length() == 0)
			home = System.getProperty("user.dir");
		if (which == CONFIGHOME)
		{
			String configHome = System.getProperty(PROP_CONFIGHOME);
			if (configHome != null && configHome.length() > 0)
				home = configHome;
		}
		return new File(home).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIGURL);
		return (url == null || url.length() == 0) ? null : url;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getServerXMLURL()
	{
		return getConfFileURL("Server.xml");
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfFileURL("log4j.properties");
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		if (path == null || path.length() == 0)
			path = getServerHome(APPHOME) + File.separator + "lib-native";
		return path;
	}

	// win, osx or linux
	public static String getNativeOS()
	{
		if (SystemUtils.IS_OS_WINDOWS)
			return "win";
		if (SystemUtils.IS_OS_MAC_OSX)
			return "osx";
		return "linux";
	}

	// 64 or 32 (bits)
	public static String getNativeArchitecture()
	{
		return System.getProperty("os.arch", "").indexOf("64") >= 0 ? "64" : "32";
	}

	public static boolean isNativeWindows()
	{
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isRunModeService()
	{
		return "service".equalsIgnoreCase(System.getProperty(PROP_RUNMODE));
	}

	// settings of conf/Tune.xml; empty settings (machine defaults) when the file is missing
	public static synchronized BootstrapTuningConfig getTuningConfig()
	{
		if (tuningConfig == null)
		{
			BootstrapTuningConfig config = new BootstrapTuningConfig();
			File tuneFile = new File(getConfPath("Tune.xml"));
			if (tuneFile.exists())
			{
				try
				{
					Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tuneFile);
					XPath xpath = XPathFactory.newInstance().newXPath();
					config.setHeapSize(emptyToNull(xpath.evaluate("/Root/Tune/HeapSize/text()", document)));
					config.setGarbageCollector(emptyToNull(xpath.evaluate("/Root/Tune/GarbageCollector/text()", document)));
				}
				catch (Exception e)
				{
					System.out.println("Bootstrap.getTuningConfig: " + tuneFile + ": " + e.toString());
				}
			}
			tuningConfig = config;
		}
		return tuningConfig;
	}

	private static String emptyToNull(String value)
	{
		return (value == null || value.trim().length() == 0) ? null : value.trim();
	}

	private static String getConfPath(String fileName)
	{
		return getServerHome(CONFIGHOME) + File.separator + CONF_DIR + File.separator + fileName;
	}

	// file URL of a file in conf/, null if it is missing
	private static String getConfFileURL(String fileName)
	{
		File file = new File(getConfPath(fileName));
		return file.exists() ? file.toURI().toString() : null;
	}
}
