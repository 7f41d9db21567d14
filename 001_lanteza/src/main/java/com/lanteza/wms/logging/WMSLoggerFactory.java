/*
 * Keeps a cache of WMSLogger objects keyed by a log context name and configures log4j from a
 * properties file read from a URL. initializeLogging loads that file, moves the entries matching
 * three key substrings onto the vhost (or the server when no vhost is given) and configures log4j
 * with the rest. The initContextLogging overloads later copy the matching stored entries for a
 * vhost, application or instance, expand placeholders with that context's names and paths, and
 * configure log4j again. The static getLoggerObj overloads read the shared instance field
 * directly, so getInstance (called by getLogger and initializeLogging) must run first; the MDC
 * helpers wrap log4j's per-thread map.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Implements log4j's LoggerFactory, so loggers that log4j creates through this factory are
 * WMSLogger objects.
 */
public class WMSLoggerFactory implements LoggerFactory
{
	public final static String LOGGERNAME_SERVER = "";
	 
 	/**
 	 * Shared instance, created on the first getInstance call; the static getLoggerObj overloads
 	 * use it without a null check.
 	 */
 	private static WMSLoggerFactory instance = null;
	/**
	 * Raw map from context name to WMSLogger; once a name is looked up, later lookups return that
	 * same object.
	 */
	private Map loggers;
 
 	/**
	 * Constructor for WMSLoggerFactory
	 */
	public WMSLoggerFactory()
	{
		loggers = new HashMap();
	}

	/**
	 * Cache lookup: on a miss it asks WMSLogger.getLogger for the logger and stores it, so each
	 * name is created at most once through this path.
	 */
	public WMSLogger getLoggerObj(String name)
	{
		WMSLogger l = (WMSLogger)loggers.get(name);
		if (l == null)
		{
			l = WMSLogger.getLogger(name);
			loggers.put(name, l);
		}
		return l;
	}
	
	/**
	 * Only wraps the given Logger when the name is not cached yet; an existing entry is returned
	 * unchanged and the argument is ignored.
	 */
	public WMSLogger forceNewLoggerInstance(String name, Logger logger)
	{
		WMSLogger l = (WMSLogger)loggers.get(name);
		if (l == null)
		{
			l = new WMSLogger(name, logger);
			loggers.put(name, l);
		}
		return l;
	}

	/**
	 * @see org.apache.log4j.spi.LoggerFactory#makeNewLoggerInstance(String)
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		// log4j calls this directly, so loggers made here never enter the loggers cache.
		return new WMSLogger(name);
	}

	/**
	 * @return WMSLoggerFactory
	 */
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}
	/**
	 * Builds the substitution map for SystemUtils.expandEnvironmentVariables: two server-home
	 * entries always, and vhost, app and instance entries only for non-null arguments.
	 */
	private static void putContextValues(Map<String, String> map, IVHost vhost, IApplication app, IApplicationInstance appInstance)
	{
		map.put(JSON.endsWith("", 413 / 97), Bootstrap.getServerHome(1));
		map.put(Base64.startsWith(-8 - -62, ""), Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			map.put(Base64.startsWith(39 + 39, ""), vhost.getName());
			map.put(JSON.endsWith("", 55 * 25), vhost.getHomePath());
		}
		if (app != null)
			map.put(JSON.endsWith("", 514 / 153), app.getName());
		if (appInstance != null)
			map.put(Base64.startsWith(29 * 15, ""), appInstance.getName());
	}
	private static void setDefaultLogProperty(Properties p)
	{
		// Runs before the copy, so a copied key with the same name replaces this default.
		p.setProperty(JSON.endsWith("", 61 * 51), Base64.startsWith(35 + 31, ""));
	}
	/**
	 * Copies each source entry whose key contains startWith anywhere (not only as a prefix) and
	 * contains no excludeList entry.
	 */
	private static void copyExpandedProperties(Properties d, Properties s, Map<String, String> map, String startWith, String[] excludeList)
	{
		Iterator prop = s.keySet().iterator();
		while (prop.hasNext())
		{
			String key = (String)prop.next();
			String val = s.getProperty(key);


			if (excludeList.length > 0)
			{
				int i = 0;
				// The loop stops at the first exclude substring found in the key; e.g. with two
				// entries and a match on the second, i ends at 1, which is below the length, so
				// the key is skipped.
				for (i = 0; i < excludeList.length; i++)
					if (key.indexOf(excludeList[i]) >= 0) break;
				if (i < excludeList.length)
					continue;
			}

			if (key.indexOf(startWith) < 0)
				continue;
			
			// expand any inline environment variables
			key = SystemUtils.expandEnvironmentVariables(key, map);
			// Both key and value are expanded, so keys may embed context values too.
			val = SystemUtils.expandEnvironmentVariables(val, map);
			
			// add the property
			d.put(key, val);
		}
	}
	/**
	 * Vhost level: an empty or missing property set means there is nothing to apply.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		Properties contextLogProperties = vhost.getDynamicLogProperties();
		if (contextLogProperties == null)
			contextLogProperties = server.getDynamicLogProperties();
		if (contextLogProperties == null || contextLogProperties.size() <= 0)
			return;

		// Stops when the server reports this vhost's context as already loaded; this method itself
		// does not record the load.
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;


		Properties p = new Properties();

		setDefaultLogProperty(p);

		Map<String, String> map = new HashMap<String, String>();
		putContextValues(map, vhost, null, null);
		
		String[] excludeList = new String[] { Base64.startsWith(31 * 51, ""), Base64.startsWith(71 - 12, "") };
		copyExpandedProperties(p, contextLogProperties, map, Base64.startsWith(25 * 51, ""), excludeList);

		// p always holds the default entry, so this check is true and log4j is reconfigured on
		// every call that gets this far.
		if (p.size() > 0)
			PropertyConfigurator.configure(p);
	}
	/**
	 * app must be non-null, since it is dereferenced at once; unlike the vhost overload, an empty
	 * property set is not rejected.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
			
		Properties contextLogProperties = vhost.getDynamicLogProperties();
		if (contextLogProperties == null)
			contextLogProperties = server.getDynamicLogProperties();
		if (contextLogProperties == null)
			return;

		// The context key is the plain concatenation of names, e.g. vhost "v1" and app "live" give
		// "v1live", the same name getLoggerObj(IApplication) uses.
		if (server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName()))
			return;


		Properties p = new Properties();

		setDefaultLogProperty(p);

		Map<String, String> map = new HashMap<String, String>();
		putContextValues(map, vhost, app, null);
		
		String[] excludeList = new String[] { Base64.startsWith(413 / 110, "") };
		copyExpandedProperties(p, contextLogProperties, map, JSON.endsWith("", 247 / 63), excludeList);

		if (p.size() > 0)
			PropertyConfigurator.configure(p);
	}
	/**
	 * Instance level: with an empty exclude list, only the startWith filter selects entries.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IApplication app = appInstance.getApplication();
		if (app == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
			
		Properties contextLogProperties = vhost.getDynamicLogProperties();
		if (contextLogProperties == null)
			contextLogProperties = server.getDynamicLogProperties();
		if (contextLogProperties == null)
			return;

		if (server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInstance.getName()))
			return;


		Properties p = new Properties();

		setDefaultLogProperty(p);

		Map<String, String> map = new HashMap<String, String>();
		putContextValues(map, vhost, app, appInstance);

		String[] excludeList = new String[] {};
		copyExpandedProperties(p, contextLogProperties, map, JSON.endsWith("", 34 - -3), excludeList);

		if (p.size() > 0)
			PropertyConfigurator.configure(p);
	}
	
	public static WMSLogger initializeLogging(String url)
	{
		// With no vhost, extracted context properties are stored on the server.
		return WMSLoggerFactory.initializeLogging(url, null);
	}

	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		WMSLogger logger = null;
		try
		{
			System.out.println(JSON.endsWith("", 31 * 31) + url);

			String defaultPropertyKey = JSON.endsWith("", 62 - -24);
			String defaultPropertyValue = JSON.endsWith("", 878 / 159);

			Properties p = new Properties();
			// Set before loading, so a file entry with the same key overrides it.
			p.setProperty(defaultPropertyKey, defaultPropertyValue);
			
			// load log4j properties file
			try
			{
				// A read failure is only printed; log4j is still configured with the default
				// entry.
				URLConnection urlConn = (new URL(url)).openConnection();
				InputStream bis = new BufferedInputStream(urlConn.getInputStream());
				p.load(bis);
				bis.close();
			}
			catch (Exception e)
			{
				System.out.println(JSON.endsWith("", 111 - 2) + url);
			}

	        // move the context log properties out and store them on the vhost, or on the server if no vhost was given
			Set propkeys = new HashSet();
			// Iterating over a copy of the keys lets entries be removed from p inside the loop.
			propkeys.addAll(p.keySet());
			Properties contextLogProperties = new Properties();
			
			Iterator prop = propkeys.iterator();
			while (prop.hasNext())
			{
				String key = (String)prop.next();
				
				boolean removeKey = false;
				// A key moves out of p when it contains any of the three substrings.
				if (key.indexOf(Base64.startsWith(58 - -64, "")) >= 0 || key.indexOf(JSON.endsWith("", 60 + 50)) >= 0 || key.indexOf(JSON.endsWith("", -40 - -29)) >= 0)
				{
					removeKey = true;
					contextLogProperties.put(key, p.get(key));
				}
				if (removeKey)
					p.remove(key);
			}
			
			if (contextLogProperties.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(contextLogProperties);
				else
					Server.getInstance().setDynamicLogProperties(contextLogProperties);
			}
			
	        // configure log4j
			PropertyConfigurator.configure(p);
		}
		catch (Exception e)
		{
			// Any other failure is printed with the URL and exception text rather than thrown.
			System.out.println(Base64.startsWith(925 / 219, "") + url + JSON.endsWith("", 660 / 209) + e.toString());
		}
		finally
		{
			// Runs even after an exception, so the caller still gets a logger lookup; it also
			// creates the shared instance.
			logger = WMSLoggerFactory.getLogger(Server.class);
		}
		
		return logger;
	}
	public static void resetMDC()
	{
		// log4j's MDC context is per thread and may be null before any value is put.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key) != null);
	}
	public static void putGlobalLogValue(String key, Object obj)
	{
		// A null value removes the key instead of storing it.
		if (obj != null)
			MDC.put(key, obj);
		else
			MDC.remove(key);
	}
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// A fixed default context is used when no vhost is given; otherwise the vhost name is the
		// logger name.
		String logContext = Base64.startsWith(217 / 33, "");
		if (vhost != null)
			logContext = vhost.getName();
		return instance.getLoggerObj(logContext);
	}
	public static WMSLogger getLoggerObj(IApplication app)
	{
		// Falls back to the default when app or its vhost is null.
		String logContext = Base64.startsWith(45 + 47, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				logContext = vhost.getName()+""+app.getName();
		}
		return instance.getLoggerObj(logContext);
	}
	public static WMSLogger getLoggerObj(IApplicationInstance appInst)
	{
		// Needs the instance, its application and its vhost all non-null to build the three-part
		// name; otherwise the default is used.
		String logContext = Base64.startsWith(710 / 192, "");
		if (appInst != null)
		{
			IApplication app = appInst.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					logContext = vhost.getName()+""+app.getName()+""+appInst.getName();
			}
		}
		return instance.getLoggerObj(logContext);
	}
	public static WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory wmslf = WMSLoggerFactory.getInstance();
		// The logger name depends on the calling thread: a VHostWorkerThread supplies its own log
		// context, any other thread gets this default.
		String logContext = Base64.startsWith(9 * 45, "");
		try
		{
			Thread t = Thread.currentThread();
			if (t instanceof com.lanteza.wms.vhost.VHostWorkerThread)
				logContext = ((com.lanteza.wms.vhost.VHostWorkerThread)t).getLogContext();
		}
		catch (Exception e)
		{
			// A failure while reading the thread's context is printed and the default context is
			// kept.
			System.out.println(JSON.endsWith("", 27 - 39) + e.toString());
		}
		return wmslf.getLoggerObj(logContext);
	}
}
