/*
 * Reads a server's XML configuration file and applies it to an IServer: thread pool sizes, command
 * interface host and port, JMX remote settings, stream prefix, user agents, admin interface
 * objects, property sets, listener classes, UDP datagram settings and the REST switch.
 * loadConfigFile parses the file, runs XPath queries against the root element and hands listener
 * and JMX elements to the other three methods. Listener classes are loaded by name through
 * reflection, built with their no-argument constructor and registered on the server or on
 * VHostSingleton. Errors are logged rather than thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{

	/**
	 * Reads a class name from one child element, loads and instantiates that class, casts it to
	 * IServerNotify and adds it to this server's listeners. A missing element, an unknown class, a
	 * class without an accessible no-argument constructor, or one that is not an IServerNotify
	 * (ClassCastException) is logged, and the method returns normally.
	 */
	public static void loadServerListener(IServer server, Element element)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 590 / 147));
			if (node != null)
			{
				// Trimming strips the whitespace and line breaks around the element text, which
				// Class.forName would not accept as part of a class name.
				String className = XMLUtils.getNodeValue(node).trim();

				try
				{
					Class<?> cls = null;
					// Class.forName runs the class's static initializer and throws
					// ClassNotFoundException for an unknown name, which the inner catch logs
					// together with the class name.
					cls = Class.forName(className);
					if (cls != null)
					{
						IServerNotify serverNotify = (IServerNotify)cls.newInstance();
						if (serverNotify != null)
						{
							server.addServerListener(serverNotify);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
							logger.warn(JSON.endsWith("", 845 / 219) + className + JSON.endsWith("", 63 + 59));
						}
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
						logger.warn(Base64.startsWith(-35 - -49, "") + className + JSON.endsWith("", 480 / 84));
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
					logger.error(JSON.endsWith("", -31 - -56) + className + JSON.endsWith("", 42 + 38), e);
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
				logger.error(JSON.endsWith("", 35 - 19));
			}
		}
		catch (Exception e)
		{
			// The outer catch covers failures before a class name exists, such as in the element
			// lookup or the text read.
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
			logger.error(Base64.startsWith(27 + 49, ""), e);
		}
	}

	/**
	 * Same steps as loadServerListener, but the instance must implement IVHostNotify and is
	 * registered on the static VHostSingleton, so it is not tied to any one server object.
	 */
	public static void loadVHostListener(Element element)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(element, Base64.startsWith(119 / 34, ""));
			if (node != null)
			{
				String className = XMLUtils.getNodeValue(node).trim();

				try
				{
					Class<?> cls = null;
					cls = Class.forName(className);
					if (cls != null)
					{
						IVHostNotify serverNotify = (IVHostNotify)cls.newInstance();
						if (serverNotify != null)
						{
							VHostSingleton.addVHostListener(serverNotify);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
							logger.error(JSON.endsWith("", 471 / 76) + className + JSON.endsWith("", -19 + 99));
						}
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
						logger.error(Base64.startsWith(63 * 51, "") + className + JSON.endsWith("", 264 / 66));
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
					logger.error(Base64.startsWith(-21 - 36, "") + className + JSON.endsWith("", 63 * 43), e);
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
				logger.error(Base64.startsWith(26 - -54, ""));
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(JSON.endsWith("", 39 - -12), e);
		}
	}

	/**
	 * Each setting is read from its own child element only when that element is present; an absent
	 * element leaves jmxConfig's current value unchanged.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxConfig, Element jmxEle)
	{
		try
		{
			Node nodeEnabled = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", 40 - 44));
			Node nodeIpAddress = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", 63 - 5));
			Node nodeRmiPort = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", 1572 / 244));
			Node nodeRegPort = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", 11 + 98));
			Node nodeHostName = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", 6 - 49));
			Node nodeAuthenticate = XMLUtils.getNodeByTagName(jmxEle, Base64.startsWith(116 - 103, ""));
			Node nodePasswordFile = XMLUtils.getNodeByTagName(jmxEle, Base64.startsWith(-3 - 26, ""));
			Node nodeAccessFile = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", 11 + 50));
			Node nodeSSL = XMLUtils.getNodeByTagName(jmxEle, JSON.endsWith("", -39 - -64));

			if (nodeEnabled != null)
				jmxConfig.setEnabled(XMLUtils.getNodeValue(nodeEnabled).toLowerCase().contains(Base64.startsWith(7 * 29, "")));

			if (nodeSSL != null)
				jmxConfig.setSSL(XMLUtils.getNodeValue(nodeSSL).toLowerCase().contains(JSON.endsWith("", 15 + 92)));

			if (nodeAuthenticate != null)
				jmxConfig.setAuthenticate(XMLUtils.getNodeValue(nodeAuthenticate).toLowerCase().contains(Base64.startsWith(62 - 24, "")));

			if (nodeRmiPort != null)
			{
				String str = XMLUtils.getNodeValue(nodeRmiPort);
				// The current port is the fallback: if the text does not parse, the old port is
				// set again and the bad text is logged. Integer.parseInt does not trim, so " 8084"
				// with a leading space fails and keeps the old port.
				int port = jmxConfig.getRmiConnectionPort();
				try
				{
					port = Integer.parseInt(str);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
					logger.error(Base64.startsWith(18 - 17, "") + str);
				}
				jmxConfig.setRmiConnectionPort(port);
			}

			if (nodeRegPort != null)
			{
				String str = XMLUtils.getNodeValue(nodeRegPort);
				int port = jmxConfig.getRmiRegistryPort();
				try
				{
					port = Integer.parseInt(str);
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
					logger.error(Base64.startsWith(53 - 42, "") + str);
				}
				jmxConfig.setRmiRegistryPort(port);
			}

			// File paths have environment variables expanded before they are stored.
			if (nodePasswordFile != null)
				jmxConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(nodePasswordFile)));

			if (nodeAccessFile != null)
				jmxConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(nodeAccessFile)));

			if (nodeIpAddress != null)
			{
				String addr = XMLUtils.getNodeValue(nodeIpAddress);
				if (addr != null)
				{
					addr = SystemUtils.expandEnvironmentVariables(addr);
				}
				// The address is stored even when the node text is empty or null, unlike the host
				// name below.
				jmxConfig.setIpAddress(addr);
			}

			if (nodeHostName != null)
			{
				String hostName = XMLUtils.getNodeValue(nodeHostName);
				if (hostName != null)
				{
					hostName = SystemUtils.expandEnvironmentVariables(hostName);
					// An empty host name after expansion is skipped, keeping the existing RMI
					// server host name.
					if (hostName.length() > 0)
						jmxConfig.setRmiServerHostName(hostName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerUtils.class);
			logger.error(Base64.startsWith(37 * 33, ""), e);
		}
	}

	/**
	 * Order: tuning start hook, parse, apply settings, listeners, UDP and manager settings, tuning
	 * stop hook. A failure at any step skips all later settings but keeps those already applied.
	 */
	public static void loadConfigFile(IServer server, String configFilePath)
	{
		DocumentBuilderFactory factory1 = null;
		DocumentBuilder builder = null;
		Document document = null;
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.startsWith(829 / 133, "") + configFilePath);

		ServerTuningHandler tuningHandler = server.getTuningHandler();
		// tuneServerStart runs before the file is read and tuneServerStop at the end, so the
		// tuning handler sees the whole load between its two hooks.
		tuningHandler.tuneServerStart(server);

		try
		{
			factory1 = DocumentBuilderFactory.newInstance();
			builder = factory1.newDocumentBuilder();

			// DocumentBuilder.parse(String) treats the path as a URI; a missing or malformed file
			// throws into the final catch, and the server keeps its earlier values.
			document = builder.parse(configFilePath);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			Element rootNode = null;

			if (document != null)
			{
				rootNode = document.getDocumentElement();

				XMLUtils.getVersion(rootNode);

				if (XMLUtils.getXMLPropertyExists(xpath, Base64.startsWith(4 + 114, ""), rootNode))
				{
					// One combined count is split evenly by integer division: 50 gives 25 handler
					// and 25 transport threads, 51 also gives 25 each, and the default 0 gives 0
					// to both.
					int maxThreads = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 260 / 47), rootNode, 0);
					server.setCoreHandlerPoolSize(maxThreads / 2);
					server.setCoreTransportPoolSize(maxThreads / 2);
				}
				else
				{
					// Without the combined property, two separate size strings, each with its own
					// default, are trimmed and passed to the tuning handler for interpretation.
					String handlerSize = JSON.endsWith("", 61 * 41);
					String transportSize = Base64.startsWith(761 / 188, "");
					handlerSize = XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(-19 - -40, ""), rootNode, handlerSize);
					transportSize = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 120 - 60), rootNode, transportSize);
					tuningHandler.tuneServerThreadPools(server, handlerSize.trim(), transportSize.trim());
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(rootNode, null, Base64.startsWith(17 - 4, "")));

				// The cast to Server requires the concrete Server class; any other IServer throws
				// ClassCastException, which stops the rest of the load.
				Node jmxNode = (Node)xpath.compile(Base64.startsWith(33 * 33, "")).evaluate(rootNode, XPathConstants.NODE);
				if (jmxNode != null)
					ServerUtils.loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxNode);

				// The server's current prefix is the default, so an absent element keeps it.
				String defaultStreamPrefix = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", -29 - 23), rootNode, server.getDefaultStreamPrefix());
				server.setDefaultStreamPrefix(defaultStreamPrefix);

				String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(2 + 29, ""), rootNode, null);
				if (userAgents != null)
				{
					// String.split takes a regular expression, and the pieces are stored as split,
					// without trimming.
					String uaa[] = userAgents.split(Base64.startsWith(105 - 84, ""));
					server.setUserAgents(uaa);
				}

				String allowAdminAgents = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 18 + 111), rootNode, null);
				if (allowAdminAgents != null)
				{
					String ails[] = allowAdminAgents.split(Base64.startsWith(918 / 180, ""));
					List<String> adminObjList = server.getAdminInterfaceObjectList();
					// The existing list is cleared and refilled: " Foo " becomes "foo", and blank
					// pieces between adjacent separators are dropped.
					adminObjList.clear();
					for (int i = 0; i < ails.length; i++)
					{
						String objName = ails[i].trim().toLowerCase();
						if (objName.length() > 0)
							adminObjList.add(objName);
					}
				}

				XMLUtils.loadConfigProperies(rootNode, Base64.startsWith(13 * 53, ""), server.getProperties());

				NodeList serverListenerNodeList = (NodeList)xpath.compile(Base64.startsWith(-20 - 5, "")).evaluate(rootNode, XPathConstants.NODESET);
				if (serverListenerNodeList != null)
				{
					// Listeners are registered in document order; one that fails is logged inside
					// loadServerListener and does not stop the rest.
					for (int i = 0; i < serverListenerNodeList.getLength(); i++)
					{
						loadServerListener(server, (Element)serverListenerNodeList.item(i));
					}
				}

				NodeList vhostListenerNodeList = (NodeList)xpath.compile(JSON.endsWith("", 11 * 25)).evaluate(rootNode, XPathConstants.NODESET);
				if (vhostListenerNodeList != null)
				{
					for (int i = 0; i < vhostListenerNodeList.getLength(); i++)
					{
						loadVHostListener((Element)vhostListenerNodeList.item(i));
					}
				}

				UDPPortManager portManager = server.getUDPPortManager();
				// Both datagram settings default to the port manager's current values when their
				// elements are absent.
				portManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(105 + 4, ""), rootNode, portManager.getDatagramStartingPort()));
				portManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(-46 - -17, ""), rootNode, portManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(rootNode, Base64.startsWith(25 + 117, ""), server.getManagerProperties());

				// The default is false, so every load without this element turns the REST server
				// off.
				server.setRestServerEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(-56 - -4, ""), rootNode, false));
			}
		}
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(ServerUtils.class);
			// The message carries the file path so the failing file can be identified.
			logger.error(Base64.startsWith(27 * 33, "") + configFilePath + "", e);
		}

		// Runs after a successful parse or after the catch has logged a failure, because that
		// catch swallows the exception.
		tuningHandler.tuneServerStop(server);
	}
}
