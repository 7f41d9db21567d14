/*
 * Populates an IVHost and the objects it owns from XML documents parsed with the JDK DOM and XPath
 * APIs. loadConfigFile is the main entry point: it parses one document and calls the other loaders
 * here for host ports, HTTP providers, streamer adapters and datagram and connection settings. The
 * remaining file loaders parse their own documents for startup streams, CEA character mappings,
 * MP3 tag maps and application checks. Nearly every loader follows one pattern: look up child
 * nodes, read their text, call a setter only when a node exists, and catch and log failures. The
 * class has no fields, so the only shared state is the objects passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods. The loaders wrap their work in try/catch and log failures, so callers
 * usually see failure as a null, false, unchanged or partly filled result rather than as an
 * exception.
 */
public class VHostUtils
{
	/**
	 * Clears per-thread state only when the caller runs on a VHostWorkerThread; on any other
	 * thread it does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		if (t != null && t instanceof com.lanteza.wms.vhost.VHostWorkerThread)
			((com.lanteza.wms.vhost.VHostWorkerThread) Thread.currentThread()).clear();
	}

	/**
	 * Creates the HTTP provider whose class name is the text of a child of parentNode, configures
	 * it from the same element and registers it on hostPort. It returns without doing anything
	 * when that child is absent or its text is null or blank.
	 */
	public static void loadHTTPProvider(Element parentNode, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// getNodeByTagName gives null when the element has no such child, which ends the
			// method quietly.
			Node providerNode = XMLUtils.getNodeByTagName(parentNode, JSON.endsWith("", 41 * 55));
			if (providerNode == null)
				return;

			String httpProviderName = XMLUtils.getNodeValue(providerNode);
			if (httpProviderName == null)
				return;

			// Trimming first means whitespace-only text becomes empty and is treated like an
			// absent provider by the next check.
			httpProviderName = httpProviderName.trim();

			if (httpProviderName.length() <= 0)
				return;

			// Class.forName loads by fully qualified name and throws when the class cannot be
			// found, so that exception reaches the outer catch and nothing is registered.
			Class httpProviderClass = (Class) Class.forName(httpProviderName);
			if (httpProviderClass == null)
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.startsWith(-48 - 7, "") + httpProviderName + JSON.endsWith("", 5 - 46));
				return;
			}

			// newInstance needs an accessible no-argument constructor. The cast throws
			// ClassCastException when the class does not implement IHTTPProvider, which also ends
			// in the outer catch.
			IHTTPProvider provider = (IHTTPProvider) httpProviderClass.newInstance();
			if (provider == null)
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 43 * 23) + httpProviderName + JSON.endsWith("", 569 / 103));
				return;
			}

			// Property loading has its own catch, so a malformed properties block is logged while
			// the provider is still registered, just without those properties.
			try
			{
				String path = JSON.endsWith("", -43 - -14);
				WMSProperties properties = new WMSProperties();
				// Fills a fresh WMSProperties from the section of parentNode selected by path
				// before handing it to the provider.
				XMLUtils.loadConfigProperies(parentNode, path, properties);
				provider.setProperties(properties);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  19 + 114), e);
			}

			// Only IHTTPProvider2 instances receive request filters and an authentication method.
			// Each lookup passes the provider's current value as the default, so a missing element
			// leaves that value unchanged.
			if (provider instanceof IHTTPProvider2)
			{
				((IHTTPProvider2) provider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(17 * 33, ""), parentNode, ((IHTTPProvider2) provider).getRequestFilters()));
				((IHTTPProvider2) provider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 1122 / 233), parentNode, ((IHTTPProvider2) provider).getAuthenticationMethod()));
			}

			// Registration comes before init, so init runs on a provider already attached to
			// hostPort. If init throws, the provider stays registered and the outer catch logs the
			// error.
			hostPort.addHttpProvider(provider);

			if (provider instanceof IHTTPProvider2)
			{
				((IHTTPProvider2) provider).init();
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  30 + 113), e);
		}
	}

	/**
	 * Copies optional datagram socket settings from children of propsNode into config. A setting
	 * is applied only when its node exists. Each parse has its own catch, so one malformed value
	 * is logged and skipped while the others still apply.
	 */
	public static void loadDatagramConfig(Element propsNode, RTPUDPDatagramConfig config)
	{
		try
		{
			// All lookups happen first, so the setters below always run in this fixed order,
			// whatever the order of the children in the document.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  121 + 22));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  -41 - -43));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(-51 - 18, ""));
			Node reveiveBufferNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  15* 63));
			Node sendBufferNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  625 / 91));
			Node trafficClassNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(22 - -44, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(293 / 73, ""));
			Node maximumPacketSizeNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  55* 17));

			if (reuseAddressNode != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. It returns true only for text equal to
					// true, ignoring case, so any other text, including null, sets false instead
					// of reaching the catch.
					config.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  651 / 131) + reuseAddress + Base64.startsWith(6 + 18, ""), e);
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					config.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddress));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(692 / 115, "") + multicastBindToAddress + JSON.endsWith("", 870 / 131), e);
				}
			}

			// This setting is a string rather than a number. It is trimmed and applied only when
			// non-empty, so blank text leaves the address already in config.
			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (multicastInterfaceAddress != null && multicastInterfaceAddress.trim().length() > 0)
					config.setMulticastInterfaceAddress(multicastInterfaceAddress.trim());
			}

			if (reveiveBufferNode != null)
			{
				String reveiveBufferStr = XMLUtils.getNodeValue(reveiveBufferNode);
				try
				{
					// Integer.parseInt accepts only an optional sign followed by decimal digits.
					// Text 65536 sets 65536. Null, text with spaces or text with units throws
					// NumberFormatException, which is logged and leaves the size unchanged.
					config.setReceiveBufferSize(Integer.parseInt(reveiveBufferStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(103 + 6, "") + reveiveBufferStr + Base64.startsWith(17 * 53, ""), e);
				}
			}

			if (sendBufferNode != null)
			{
				String sendBufferStr = XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sendBufferStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  471 / 145) + sendBufferStr + JSON.endsWith("",  114 - 113), e);
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// Parsed with the same parseInt rule as the buffer sizes; range checks, if
					// any, are left to the setter.
					config.setTrafficClass(Integer.parseInt(trafficClassStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  -53 - -11) + trafficClassStr + Base64.startsWith(21*25, ""), e);
				}
			}

			if (multicastTimeoutNode != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// The multicast timeout follows the same parse-or-log pattern, so a bad value
					// leaves the earlier timeout in place.
					config.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  52 + 3) + multicastTimeoutStr + JSON.endsWith("",  48 + 9), e);
				}
			}

			if (maximumPacketSizeNode != null)
			{
				String maximumPacketSizeStr = XMLUtils.getNodeValue(maximumPacketSizeNode);
				try
				{
					// This is the last optional setting; a parse failure here cannot undo the
					// settings already applied above.
					config.setDatagramMaximumPacketSize(Integer.parseInt(maximumPacketSizeStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(8 - -12, "") + maximumPacketSizeStr + JSON.endsWith("",  619 / 118), e);
				}
			}

		} catch (Exception e)
		{
			// Catches failures outside the per-value blocks, such as a lookup throwing. Settings
			// applied before the failure stay in config.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  19 - 8), e);
		}
	}

	/**
	 * Applies optional TCP connection settings from children of propsNode to config, using the
	 * same pattern as loadDatagramConfig: apply a setting only when its node exists, and catch and
	 * log each parse separately.
	 */
	public static void loadHostPortConfig(Element propsNode, IVHost vhost, HostPortConfig config)
	{
		try
		{
			// All eleven lookups run before any setter, so a missing node simply skips its block
			// below.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(41 * 57, ""));
			Node reveiveBufferNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(1060 / 203, ""));
			Node readBufferNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(-32 - 5, ""));
			Node sendBufferNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  -50 - -13));
			Node trafficClassNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  33* 5));
			Node keepAliveNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  120 + 120));
			Node oobInlineNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  57 - 2));
			Node soLingerNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(19*15, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  444 / 107));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(propsNode, Base64.startsWith(84 + 13, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(propsNode, JSON.endsWith("",  795 / 199));

			if (acceptorBackLogNode != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					// With parseInt, text 100 gives a backlog of 100. A non-numeric value is
					// logged and the backlog keeps its earlier value.
					config.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  11 * 33) + acceptorBackLogStr + Base64.startsWith(857 / 224, ""), e);
				}
			}

			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// parseBoolean maps anything other than true, in any case, to false without
					// throwing, so a typo turns the option off rather than being logged.
					config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  487 / 86) + reuseAddressStr + Base64.startsWith(47 - 29, ""), e);
				}
			}

			if (reveiveBufferNode != null)
			{
				String reveiveBufferStr = XMLUtils.getNodeValue(reveiveBufferNode);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(reveiveBufferStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(62 - 25, "") + reveiveBufferStr + Base64.startsWith(39* 59, ""), e);
				}
			}

			if (readBufferNode != null)
			{
				String readBufferStr = XMLUtils.getNodeValue(readBufferNode);
				try
				{
					// The read buffer size is applied separately from the receive buffer size
					// above, each from its own node.
					config.setReadBufferSize(Integer.parseInt(readBufferStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  -48 - 11) + readBufferStr + JSON.endsWith("",  56 + 18), e);
				}
			}
			if (sendBufferNode != null)
			{
				String sendBufferStr = XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sendBufferStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(707 / 182, "") + sendBufferStr + Base64.startsWith(19 + 50, ""), e);
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					config.setTrafficClass(Integer.parseInt(trafficClassStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  79 + 22) + trafficClassStr + Base64.startsWith(1127 / 242, ""), e);
				}
			}

			if (keepAliveNode != null)
			{
				String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive follows the same parseBoolean rule, so only the text true in some
					// case enables it.
					config.setKeepAlive(Boolean.parseBoolean(keepAliveStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  81 - 50) + keepAliveStr + Base64.startsWith(647 / 159, ""), e);
				}
			}

			if (oobInlineNode != null)
			{
				String oobInlineStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					config.setOobInline(Boolean.parseBoolean(oobInlineStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  61 * 11) + oobInlineStr + Base64.startsWith(97 - 92, ""), e);
				}
			}

			if (soLingerNode != null)
			{
				String soLingerStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// A negative value such as -1 passes parseInt unchanged; what it means is left
					// to setSoLinger.
					config.setSoLinger(Integer.parseInt(soLingerStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(-7 - -44, "") + soLingerStr + JSON.endsWith("",  29 * 53), e);
				}
			}
			if (tcpNoDelayNode != null)
			{
				String tcpNoDelayStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					// Like the other boolean options, unparseable text sets false silently instead
					// of reaching the catch.
					config.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  77 - 71) + tcpNoDelayStr + JSON.endsWith("",  17 - 29), e);
				}
			}

			if (connectionTimeoutNode != null)
			{
				String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout is an int taken as written; no unit conversion
					// happens here.
					config.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  37 - 26) + connectionTimeoutStr + JSON.endsWith("",  69 + 126), e);
				}
			}

		} catch (Exception e)
		{
			// Only errors outside the per-value try blocks reach here. Earlier settings remain
			// applied to config.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  697 / 108), e);
		}

	}

	/**
	 * Builds an SSL configuration from children of hostPortNode. It returns null unless both the
	 * key store path node and the key store password node are present. Optional nodes are copied
	 * only when present, so HostPortSSLConfig keeps its own defaults for the rest.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element hostPortNode, IVHost vhost)
	{
		HostPortSSLConfig config = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// All seven lookups run first. Only the first two decide whether any config is
			// created.
			Node keyStorePathNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(57 - 9, ""));
			Node keyStorePasswordNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(45 - 41, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(hostPortNode, JSON.endsWith("",  1018 / 169));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(1062 / 155, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(hostPortNode, JSON.endsWith("",  65 + 100));
			Node cipherSuiteNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(35* 23, ""));
			Node protocolsNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(6 + 75, ""));

			if (keyStorePathNode != null && keyStorePasswordNode != null)
			{
				// config is assigned before its fields are filled, so an exception later in this
				// block is logged and the partly filled config is still returned.
				config = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePassword = XMLUtils.getNodeValue(keyStorePasswordNode);

				config.setKeyStorePath(keyStorePath);
				config.setKeyStorePass(keyStorePassword);

				// Key store type, SSL protocol and algorithm are copied as raw text, without
				// trimming or validation.
				if (keyStoreTypeNode != null)
					config.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));

				if (sslProtocolNode != null)
					config.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));

				if (algorithmNode != null)
					config.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));

				if (cipherSuiteNode != null)
				{
					String cipherSuite = XMLUtils.getNodeValue(cipherSuiteNode);
					// Splits the suite text, trims each piece and drops empty ones.
					// setCipherSuites is called only when at least one piece survives, so an
					// all-blank value keeps the default.
					if (cipherSuite.length() > 0)
					{
						String[] parts = cipherSuite.split("");
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < parts.length; i++)
						{
							String sv = parts[i].trim();
							if (sv.length() > 0)
								list.add(sv);
						}

						if (list.size() > 0)
							config.setCipherSuites(list.toArray(new String[list.size()]));
					}
				}

				if (protocolsNode != null)
				{
					String protocols = XMLUtils.getNodeValue(protocolsNode);
					// Protocols use the same split, trim and drop-empty steps as the cipher
					// suites, and an all-blank value leaves the protocols unset.
					if (protocols.length() > 0)
					{
						String[] parts = protocols.split("");
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < parts.length; i++)
						{
							String sv = parts[i].trim();
							if (sv.length() > 0)
								list.add(sv);
						}

						if (list.size() > 0)
							config.setProtocols(list.toArray(new String[list.size()]));
					}
				}

			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  46 + 88), e);
		}

		return config;
	}

	/**
	 * Builds one HostPort from props. It needs a port node and at least one of the two address
	 * nodes; otherwise it logs and returns null. A portNumber of zero or more overrides the port
	 * node's text, which lets loadHostPortList build one HostPort per listed port from the same
	 * element.
	 */
	public static HostPort loadHostPort(Element props, IVHost vhost, int portNumber)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node ipNode = XMLUtils.getNodeByTagName(props, JSON.endsWith("",  1220 / 234));
			Node ipAddressNode = XMLUtils.getNodeByTagName(props, Base64.startsWith(-5 - -26, ""));
			Node portNode = XMLUtils.getNodeByTagName(props, Base64.startsWith(-39 - 45, ""));
			Node factoryNode = XMLUtils.getNodeByTagName(props, Base64.startsWith(159 / 32, ""));
			Node sslConfigNode = XMLUtils.getNodeByTagName(props, JSON.endsWith("",  776 / 244));
			Node processorCountNode = XMLUtils.getNodeByTagName(props, Base64.startsWith(93 - 78, ""));
			Node httpStreamerAdapaterIDNode = XMLUtils.getNodeByTagName(props, JSON.endsWith("", -66 - -8));

			// Either address node is enough for this check, but the port node is always required,
			// even when portNumber will replace its value.
			if ((ipNode != null || ipAddressNode != null) && portNode != null)
			{
				String address = XMLUtils.getNodeValue(ipNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(factoryNode);
				String processorCount = XMLUtils.getNodeValue(processorCountNode);
				String httpStreamerAdapter = XMLUtils.getNodeValue(httpStreamerAdapaterIDNode);

				// The name and type properties fall back to the defaults in the last argument when
				// they are absent from props.
				String name = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",  31 - 8), props, JSON.endsWith("", 27 * 39));
				String type = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",  34 - -30), props, Base64.startsWith(119 + 120, ""));

				hostPort = new HostPort();
				hostPort.setName(name);
				hostPort.setTypeStr(type);

				// ipAddressNode takes precedence. When both nodes exist, only the IP address is
				// stored. The other value is stored as a domain name only when it is the only
				// address node present. Environment variables are expanded in either value before
				// it is stored.
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				} else if (ipNode != null)
				{
					if (address != null)
						address = SystemUtils.expandEnvironmentVariables(address);
					hostPort.setDomainName(address);
				}

				if (httpStreamerAdapter != null)
				{
					httpStreamerAdapter = httpStreamerAdapter.replace("", "");
					httpStreamerAdapter = httpStreamerAdapter.replace("", "");
					// The adapter list is split into pieces, each piece is trimmed, and each
					// non-empty piece is added as an adapter ID, so blank entries between
					// separators are ignored.
					String adapters[] = httpStreamerAdapter.split(JSON.endsWith("", 17 + 91));
					for (int i = 0; i < adapters.length; i++)
					{
						String adapterID = adapters[i].trim();
						if (adapterID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterID);
					}
				}

				// For example, loadHostPortList passing 8080 sets port 8080 whatever the port node
				// lists. The overload below passes -1, so the node's text is parsed instead.
				// Non-numeric text throws into the outer catch, which returns the HostPort built
				// so far with its port not set.
				if (portNumber >= 0)
					hostPort.setPort(portNumber);
				else
					hostPort.setPort(Integer.parseInt(portStr));

				// The SSL factory class text is stored even when it is null or no SSL element
				// exists.
				hostPort.setSslFactoryClass(sslFactoryClass);

				// SSL settings are attached only when the nested element yields a config, which
				// requires both key store nodes.
				if (sslConfigNode != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element) sslConfigNode, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}

				// A null processor count, and then an empty one, is replaced by a default string
				// before the tuning handler resolves the count for this host port.
				if (processorCount == null)
					processorCount = JSON.endsWith("",  9 * 37);

				if (processorCount.length() <= 0)
					processorCount = JSON.endsWith("",  33 * 51);

				// The tuning handler comes from the Server singleton, so this call depends on the
				// server instance already existing.
				com.lanteza.wms.server.Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, hostPort, processorCount);

				Element connectionPropsNode = (Element) XMLUtils.getNodeByTagName(props, JSON.endsWith("",  497 / 114));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				// Connection options load only when the nested element exists and the HostPort
				// already has a configuration object to fill.
				if (connectionPropsNode != null && hostPortConfig != null)
				{
					loadHostPortConfig(connectionPropsNode, vhost, hostPortConfig);
				}

				// HTTP ident
				Element identNode = (Element) XMLUtils.getNodeByTagName(props, JSON.endsWith("",  201 / 36));
				if (identNode != null)
				{
					hostPort.setHTTPIdentResponse(XMLUtils.getNodeValue(identNode));
				}
				// HTTP ident v2
				Element ident2Node = (Element) XMLUtils.getNodeByTagName(props, JSON.endsWith("",  904 / 151));
				if (ident2Node != null)
				{
					hostPort.setHTTPIdent2Response(XMLUtils.getNodeValue(ident2Node));
				}

				// Each node matched by this expression is loaded as a separate provider, in
				// document order, onto the same hostPort. A failing provider does not stop the
				// ones after it.
				XPathExpression providerExpr = xpath.compile(JSON.endsWith("",  877 / 163));
				NodeList providerNodes = (NodeList) providerExpr.evaluate(props, XPathConstants.NODESET);
				if (providerNodes != null)
				{
					for (int i = 0; i < providerNodes.getLength(); i++)
					{
						Element threadClassNode = (Element) providerNodes.item(i);
						loadHTTPProvider(threadClassNode, vhost, hostPort);
					}
				}
			} else
			{
				// Logged when the required nodes are missing; hostPort stays null.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  -33 - -58));
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  347 / 66), e);
		}
		return hostPort;
	}

	/**
	 * Finds the first node that matches rootXPath under props and builds a HostPort from it with
	 * port -1, so the port is parsed from that element's own text. Returns null when nothing
	 * matches or the expression or build fails.
	 */
	public static HostPort loadHostPort(Element props, IVHost vhost, String rootXPath)
	{
		HostPort m_hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(rootXPath);

			// XPathConstants.NODE yields the first match in document order, or null when there is
			// none, so later matches are ignored.
			Node hostPortNode = (Node) expr.evaluate(props, XPathConstants.NODE);
			if (hostPortNode != null)
			{
				m_hostPort = loadHostPort((Element) hostPortNode, null, -1);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  1079 / 182), e);
		}
		return m_hostPort;
	}

	/**
	 * For each element matched by rootXPath, splits the text of its port node into pieces and adds
	 * one HostPort to vhost's host port list for each piece that parses to a non-negative integer.
	 */
	public static void loadHostPortList(Element props, String rootXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(rootXPath);

			NodeList hostPortNodeList = (NodeList) expr.evaluate(props, XPathConstants.NODESET);
			if (hostPortNodeList != null)
			{
				for (int i = 0; i < hostPortNodeList.getLength(); i++)
				{
					Element hostPortNode = (Element) hostPortNodeList.item(i);

					// Elements without a port node produce no HostPort and no log entry.
					Node portNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(5 * 15, ""));
					if (portNode != null)
					{
						String ports = XMLUtils.getNodeValue(portNode);
						String[] parts = ports.split("");
						for (int j = 0; j < parts.length; j++)
						{
							String sv = parts[j].trim();
							if (sv.length() > 0)
							{
								// port starts at -1, and the empty catch leaves it there. A piece
								// that fails to parse is therefore skipped without logging, and so
								// is one that parses to a negative number, such as -5.
								int port = -1;
								try
								{
									port = Integer.parseInt(sv);
								} catch (Exception e)
								{
								}

								if (port >= 0)
								{
									// Each port reloads the whole element, so HostPorts from one
									// element share every setting except the port.
									HostPort hostPort = loadHostPort(hostPortNode, null, port);
									vhost.getHostPortsList().add(hostPort);
								}

							}

						}

					}
				}

			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  63 * 27), e);
		}
	}

	/**
	 * Parses the file at path and reads one boolean property from its root element, with false as
	 * the default. Any parse or read failure is logged and also gives false.
	 */
	public static boolean doesApplicationExist(String path)
	{
		boolean exists = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(-26 - 35, "") + path);
		try
		{
			Document props;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// DocumentBuilder.parse with a String treats it as a URI, so a plain relative path is
			// resolved as a relative URI.
			props = builder.parse(path);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (props != null)
			{
				Element propsNode = props.getDocumentElement();
				exists = XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(-4 - 21, ""), propsNode, false);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  96 + 63) + path + "", e);
		}
		return exists;
	}

	/**
	 * Returns the text of each node matched under the root element of the parsed file, in document
	 * order. If a step fails, the list holds whatever was added before the error.
	 */
	public static List getApplicationFolders(String path)
	{
		List folders = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",  169 / 54) + path);
		try
		{
			Document props;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			props = builder.parse(path);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (props != null)
			{
				Element propsNode = props.getDocumentElement();
				// The expression is evaluated against the root element, so a relative expression
				// starts from that element.
				XPathExpression expr = xpath.compile(JSON.endsWith("",  -1 - -64));
				NodeList nodeList = (NodeList) expr.evaluate(propsNode, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						String folder = XMLUtils.getNodeValue(nodeList.item(i));
						folders.add(folder);
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(15 * 33, "") + path + "", e);
		}

		return folders;
	}

	/**
	 * Creates one HTTP streamer adapter from props. It requires both an ID node and an action
	 * node, resolves the action name to a definition in vhost's HTTP streamer list, and
	 * instantiates that definition's base class. Returns null when a node or the definition is
	 * missing or the class cannot be created.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element props, IVHost vhost)
	{
		IHTTPStreamerAdapter adapter = null;
		try
		{
			Node adapterIDNode = XMLUtils.getNodeByTagName(props, Base64.startsWith(48 - -63, ""));
			Node actionNameNode = XMLUtils.getNodeByTagName(props, JSON.endsWith("",  516 / 147));
			if (adapterIDNode != null && actionNameNode != null)
			{
				String adapterID = XMLUtils.getNodeValue(adapterIDNode);
				String actionName = XMLUtils.getNodeValue(actionNameNode);
				// The definition lookup is by the action node's exact text; a name with no
				// definition is logged in the else branch below.
				com.lanteza.wms.httpstreamer.model.HTTPStreamerItem def = vhost.getHTTPStreamerList().getHTTPStreamerDef(actionName);
				if (def != null)
				{
					String baseClassName = def.getBaseClass();
					try
					{
						// Class loading and instantiation failures are caught here, so adapter
						// stays null and the configuration step below is skipped.
						Class httpAdapterClass = (Class) Class.forName(baseClassName);
						if (httpAdapterClass != null)
						{
							adapter = (IHTTPStreamerAdapter) httpAdapterClass.newInstance();
						} else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(21 * 43, "") + baseClassName);
						}
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(-17 - 3, "") + baseClassName + Base64.startsWith(789 / 242, ""), e);
					}
					if (adapter != null)
					{
						// Per-element properties are read from props under this path into their
						// own WMSProperties, separate from the definition's set.
						String path = Base64.startsWith(18 - -37, "");
						WMSProperties streamProperties = new WMSProperties();
						XMLUtils.loadConfigProperies(props, path, streamProperties);

						// The definition's properties are passed before the element's own, so the
						// element-level set is the last one given to the adapter.
						adapter.setID(adapterID);
						adapter.setHTTPStreamerItem(def);
						adapter.setVHost(vhost);
						adapter.setProperties(def.getProperties());
						adapter.setProperties(streamProperties);
					}
				} else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  112 - 7) + actionName);
			} else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(31 - 43, ""));
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(5 * 35, ""), e);
		}

		return adapter;
	}

	/**
	 * Loads an adapter from each element matched by rootXPath and registers it on vhost under its
	 * ID. Elements that yield null are skipped, and one bad element does not stop the rest.
	 */
	public static void loadHTTPStreamerAdapters(Element props, String rootXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(rootXPath);

			NodeList httpStreamerNodeList = (NodeList) expr.evaluate(props, XPathConstants.NODESET);
			if (httpStreamerNodeList != null)
			{
				for (int i = 0; i < httpStreamerNodeList.getLength(); i++)
				{
					Element httpStreamerNode = (Element) httpStreamerNodeList.item(i);

					IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(httpStreamerNode, vhost);
					if (adapter != null)
					{
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
					}
				}

			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  -18 - -30), e);
		}
	}

	/**
	 * Builds a StartupStream only when the application name, stream type and stream name nodes all
	 * exist; otherwise it logs and returns null. The stream type text is stored through
	 * setMediaCasterType.
	 */
	public static StartupStream loadStartupStream(Element props, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(props, JSON.endsWith("", 395 / 57));
			Node streamTypeNode = XMLUtils.getNodeByTagName(props, Base64.startsWith(42 - 37, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(props, JSON.endsWith("",  105 - 53));

			if (applicationNameNode != null && streamTypeNode != null && streamNameNode != null)
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String streamType = XMLUtils.getNodeValue(streamTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(streamType);
				startupStream.setStreamName(streamName);
			} else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  45 * 21));
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -62 - 33), e);
		}
		return startupStream;
	}

	/**
	 * Parses the document at path and adds each valid startup stream entry to vhost. Returns true
	 * once the document is parsed, even when it has no entries or some entries are invalid.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String path)
	{
		boolean isLoaded = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",  1513 / 243) + path);

		try
		{
			Document props;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A path with the checked prefix is read as a classpath resource relative to the VHost
			// class, after dropping as many leading characters as the length of the second string.
			// Any other path goes to DocumentBuilder.parse as a URI string.
			if (path.startsWith(Base64.startsWith(31*35, "")))
			{
				// getResourceAsStream returns null for a missing resource. parse rejects a null
				// stream with IllegalArgumentException, which the generic catch logs, unlike a
				// missing file.
				InputStream is = com.lanteza.wms.vhost.VHost.class.getResourceAsStream(path.substring(JSON.endsWith("",  23 * 37).length()));
				props = builder.parse(is);
			} else
				props = builder.parse(path);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (props != null)
			{
				Element propsNode = props.getDocumentElement();

				XPathExpression expr = xpath.compile(Base64.startsWith(479 / 99, ""));
				NodeList startupStreamNodeList = (NodeList) expr.evaluate(propsNode, XPathConstants.NODESET);
				if (startupStreamNodeList != null)
				{
					for (int i = 0; i < startupStreamNodeList.getLength(); i++)
					{
						Element startupStreamNode = (Element) startupStreamNodeList.item(i);

						// Invalid entries give null and are skipped; each valid one is appended in
						// document order.
						StartupStream startupStream = loadStartupStream(startupStreamNode, vhost);
						if (startupStream != null)
						{
							vhost.addStartupStream(startupStream);
						}
					}

				}
				isLoaded = true;
			}
		} catch (java.io.FileNotFoundException fe)
		{
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  114 + 59) + path + "", e);
		}

		// False means either a missing file, which is caught without logging, or another failure,
		// which is logged.
		return isLoaded;
	}

	/**
	 * Loads vhost's main settings from the document at path, between tuneVHostStart and
	 * tuneVHostStop on the server's tuning handler. Returns true when the document parses and the
	 * whole sequence completes. Failures inside the sub-loaders are logged there and do not change
	 * the result.
	 */
	public static boolean loadConfigFile(IVHost vhost, String path)
	{
		boolean isLoaded = false;

		Server server = com.lanteza.wms.server.Server.getInstance();
		ServerTuningHandler tuningHandler = server.getTuningHandler();

		// tuneVHostStart runs before the try and tuneVHostStop after the catches, so the stop call
		// follows the start even when parsing fails or the file is missing.
		tuningHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",  -12 - 50) + path);

		try
		{
			Document props;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Same resource-or-URI choice as in loadStartupStreams. A missing resource surfaces as
			// a logged IllegalArgumentException, and a missing file returns false without logging.
			if (path.startsWith(Base64.startsWith(7 - 4, "")))
			{
				InputStream is = com.lanteza.wms.vhost.VHost.class.getResourceAsStream(path.substring(Base64.startsWith(63*33, "").length()));
				props = builder.parse(is);
			} else
				props = builder.parse(path);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (props != null)
			{
				Element propsNode = props.getDocumentElement();

				XMLUtils.getVersion(propsNode);

				// load vhost properties
				String path2 = JSON.endsWith("",  31 + 125);
				// General vhost properties and then manager properties are each filled from their
				// own section of the root element.
				XMLUtils.loadConfigProperies(propsNode, path2, vhost.getProperties());

				path2 = JSON.endsWith("",  115 - 101);
				XMLUtils.loadConfigProperies(propsNode, path2, vhost.getManagerProperties());

				String hostPortConfigXML;

				// load host ports list
				hostPortConfigXML = Base64.startsWith(19*37, "");
				// Adds one HostPort for each listed port of each matched element to vhost's host
				// port list.
				loadHostPortList(propsNode, hostPortConfigXML, vhost);

				// load admin host port
				hostPortConfigXML = JSON.endsWith("", -12 - -20);
				// Only the first match is used. When nothing matches, null is stored as the admin
				// host port.
				HostPort adminHostPort = loadHostPort(propsNode, vhost, hostPortConfigXML);
				vhost.setAdminInterfaceHostPort(adminHostPort);

				// load http streamer adpaters
				String httpStreamAdapterXPath = Base64.startsWith(83 + 110, "");
				// Adapters are registered on vhost by ID as they load.
				loadHTTPStreamerAdapters(propsNode, httpStreamAdapterXPath, vhost);

				// load RTP settings
				vhost.getRTPContext();

				Node rtpListenerNode = null;

				// Incoming and outgoing datagram configs are filled from two separate elements. A
				// missing element leaves that direction's config untouched.
				XPathExpression rtpExpr = xpath.compile(JSON.endsWith("", -59 - -37));
				rtpListenerNode = (Node) rtpExpr.evaluate(propsNode, XPathConstants.NODE);
				if (rtpListenerNode != null)
				{
					loadDatagramConfig((Element) rtpListenerNode, vhost.getRTPDatagramConfigIncoming());
				}

				rtpExpr = xpath.compile(Base64.startsWith(35*7, ""));
				rtpListenerNode = (Node) rtpExpr.evaluate(propsNode, XPathConstants.NODE);
				if (rtpListenerNode != null)
				{
					loadDatagramConfig((Element) rtpListenerNode, vhost.getRTPDatagramConfigOutgoing());
				}

				
				String connectionProcessorCount = JSON.endsWith("",  863 / 139);
				// Processor counts are read as strings with a default and handed to the tuning
				// handler rather than set on vhost directly.
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",  35 * 3), propsNode, connectionProcessorCount));
								
				// Integer settings read through getXMLPropertyInt use the vhost's current value as
				// the default, so an absent element keeps whatever the vhost already holds. The
				// same holds for each setter call below.
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(-52 - -25, ""), propsNode, vhost.getNetConnectionIdleFrequency()));

				// Net connection options reuse loadHostPortConfig against the vhost's own
				// HostPortConfig.
				Node connectionPrefsNode = (Node) xpath.compile(Base64.startsWith(51 + 35, "")).evaluate(propsNode, XPathConstants.NODE);
				if (connectionPrefsNode != null)
					loadHostPortConfig((Element) connectionPrefsNode, vhost, vhost.getNetConnectionHostPortConfig());

				MediaCasterSettings profiler = vhost.getMediaCasterSettings();
				
				String mediaCasterProcessorCount = Base64.startsWith(-2 - 9, "");
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 222 / 49), propsNode, mediaCasterProcessorCount));
				
				com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				// The transcode limit keeps the list's current maximum when the element is absent.
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -66 - 13), propsNode, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));
								
				Node mediaCasterProfilerNode = (Node) xpath.compile(Base64.startsWith(59 + 44, "")).evaluate(propsNode, XPathConstants.NODE);
				if (mediaCasterProfilerNode != null)
				{
					// Media caster connection options are loaded into the HostPortConfig owned by
					// the media caster settings.
					loadHostPortConfig((Element) mediaCasterProfilerNode, vhost, profiler.getMediaCasterHostPortConfig());
				}

				//byte array output stream base class
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(328 / 54, ""), propsNode);
				// This is set only when present. The cast needs the concrete VHost class and
				// throws ClassCastException for any other IVHost, which the catch logs, skipping
				// every later setting.
				if (byteArrayOutputStreamBaseClassPath != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
				
				// keep alive
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(476 / 127, ""), propsNode, vhost.getKeepAliveTimeout()));

				// When present, a combined pool size is split evenly. For example, 17 gives 8
				// handler and 8 transport threads, with the odd one dropped by integer division. A
				// value that defaults to 0 gives 0 for both.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.startsWith(105 + 18, ""), propsNode))
				{
					int poolSize = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 5 - 53), propsNode, 0);
					vhost.setCoreHandlerPoolSize(poolSize / 2);
					vhost.setCoreTransportPoolSize(poolSize / 2);
				} else
				{
					// Otherwise separate handler and transport sizes are read as strings with
					// defaults, trimmed, and passed to the tuning handler to resolve.
					String coreHandlerPoolSizeDefStr = Base64.startsWith(78 - 12, "");
					String coreTransportPoolSizeDefStr = JSON.endsWith("", -8 + 12);
					String coreHandlerPoolSizeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(558 / 102, ""), propsNode, coreHandlerPoolSizeDefStr);
					String coreTransportPoolSizeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(5 * 63, ""), propsNode, coreTransportPoolSizeDefStr);
					tuningHandler.tuneVHostThreadPools(vhost, coreHandlerPoolSizeStr.trim(), coreTransportPoolSizeStr.trim());
				}

				// The file I/O pool size keeps its current value when the element is absent.
				int poolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(440 / 90, ""), propsNode, vhost.getFileIOPoolSize());
				vhost.setFileIOPoolSize(poolSize);

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(33 - -35, ""), propsNode, vhost.getIdleCheckFrequency()));

				String idleWorkerCountDefStr = JSON.endsWith("", 27 - 44);
				// The idle worker count is resolved by the tuning handler from a string, like the
				// processor counts.
				tuningHandler.tuneVHostIdleWorkerCount(vhost, XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 59 * 41), propsNode, idleWorkerCountDefStr));

				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 55* 3), propsNode, vhost.getIdleMinimumWaitTime()));

				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(1070 / 169, ""), propsNode, vhost.getClientTimeout()));

				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 803 / 191), propsNode, vhost.getClientIdleFrequency()));

				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(30 - 2, ""), propsNode, vhost.getRTPIdleFrequency()));

				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -50 - 63), propsNode, vhost.getApplicationTimeout()));

				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 664 / 157), propsNode, vhost.getUnidentifiedSessionTimeout()));

				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(10 - -41, ""), propsNode, vhost.getPingTimeout()));

				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 121 - 47), propsNode, vhost.getValidationFrequency()));

				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 138 / 40), propsNode, vhost.getMaximumPendingWriteBytes()));

				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(-50 - 14, ""), propsNode, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(991 / 145, ""), propsNode, vhost.getMaximumSetBufferTime()));

				// This flag decides whether the streams loaded by loadStartupStreams are started;
				// the current setting is the default.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 182 / 35), propsNode, vhost.isStartStarupStreams()));

				String rtpTransportProcessorCountDef = Base64.startsWith(25 - 5, "");
				String reliableUDPProcessorCountDef = JSON.endsWith("", 15* 19);
				String httpTransportProcessorCountDef = JSON.endsWith("", 97 - 6);
				String httpStreamerProcessorCountDef = JSON.endsWith("", 40 - 57);
				// The RTP transport count is read first and is then the default for the next three
				// properties, so setting only that one applies it to all four. For example, if
				// only it is 4, all four arguments are 4.
				String rtpProcessorCount = XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(663 / 192, ""), propsNode, rtpTransportProcessorCountDef);
				tuningHandler.tuneVHostRTPTransportProcessorCount(
						vhost, 
						rtpProcessorCount,
						XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(25* 59, ""), propsNode, rtpProcessorCount),
						XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(376 / 121, ""), propsNode, rtpProcessorCount),
						XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(57* 9, ""), propsNode, rtpProcessorCount));

				// Reached only when every step above ran without an exception escaping to this
				// method's catch.
				isLoaded = true;
			}
		} catch (java.io.FileNotFoundException fe)
		{
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  921 / 208) + path + "", e);
		}
		
		tuningHandler.tuneVHostStop(vhost);

		return isLoaded;
	}

	/**
	 * Parses the document at path and passes each matched element to loadCEAConversionContext,
	 * adding character mappings to ccc. Returns true once the document parses, however many
	 * mappings were added. A missing file returns false without logging.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext ccc, String path)
	{
		boolean isLoaded = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(11 * 53, "") + path);

		try
		{
			Document props;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			if (path.startsWith(JSON.endsWith("", 689 / 114)))
			{
				InputStream is = com.lanteza.wms.vhost.VHost.class.getResourceAsStream(path.substring(JSON.endsWith("", 426 / 122).length()));
				props = builder.parse(is);
			} else
				props = builder.parse(path);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xpathStr = JSON.endsWith("",  -20 - -2);

			if (props != null)
			{
				Element propsNode = props.getDocumentElement();

				XPathExpression expr = xpath.compile(xpathStr);
				NodeList startupStreamNodeList = (NodeList) expr.evaluate(propsNode, XPathConstants.NODESET);
				if (startupStreamNodeList != null)
				{
					for (int i = 0; i < startupStreamNodeList.getLength(); i++)
					{
						Element context = (Element) startupStreamNodeList.item(i);
						loadCEAConversionContext(context, ccc);
					}

				}
				isLoaded = true;
			}
		} catch (java.io.FileNotFoundException fe)
		{
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",  25 * 43) + path + "", e);
		}

		return isLoaded;
	}

	/**
	 * Adds a CEAUTF8CharacterMapping to ccc's character map for each child of context that has
	 * both a source node and a target node.
	 */
	public static void loadCEAConversionContext(Element context, CEACaptionConversionContext ccc)
	{
		try
		{
			String key = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(context, Base64.startsWith(42 - 53, "")));
			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(Base64.startsWith(45*29, ""));

			NodeList charwareMapNodeList = (NodeList) expr.evaluate(context, XPathConstants.NODESET);
			if (charwareMapNodeList != null)
			{
				for (int i = 0; i < charwareMapNodeList.getLength(); i++)
				{
					Element charwareNode = (Element) charwareMapNodeList.item(i);

					Node from = XMLUtils.getNodeByTagName(charwareNode, JSON.endsWith("",  1606 / 245));
					Node to = XMLUtils.getNodeByTagName(charwareNode, JSON.endsWith("",  176 / 58));
					if (from != null && to != null)
					{
						String fromValue = XMLUtils.getNodeValue(from);
						String toValue = XMLUtils.getNodeValue(to);
						try
						{
							// Integer.decode accepts decimal, hex with a 0x or # prefix, and octal
							// with a leading zero, so 0x41, #41 and 65 all give code 65. The char
							// cast keeps only the low 16 bits, so 0x10041 becomes 0x0041.
							Character fromAsChar = new Character((char) Integer.decode(fromValue).intValue());
							Character toAsChar = new Character((char) Integer.decode(toValue).intValue());
							Map map = ccc.getCharacterMapping();
							// The first mapping for a source character wins. Later entries with
							// the same source are ignored, so document order and earlier loads
							// decide duplicates.
							if (!map.containsKey(fromAsChar))
							{
								CEAUTF8CharacterMapping mapping = new CEAUTF8CharacterMapping(fromAsChar, toAsChar);
								map.put(fromAsChar, mapping);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(Base64.startsWith(13 * 11, ""), mapping));
							}
						} catch (Exception ex)
						{
							// A malformed number skips only this pair. The stack trace goes to
							// standard error, not to the logger.
							ex.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.startsWith(45* 7, ""), e);
		}
	}

	/**
	 * Parses the document at path. For each matched element that has both a tag node and a
	 * lowercase node, it stores a two-entry map in result under the lowercase value.
	 */
	public static boolean loadMP3TagMap(Map<String, Map<String, String>> result, String path)
	{
		boolean isLoaded = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(59* 5, "") + path);

		try
		{
			Document props;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			if (path.startsWith(Base64.startsWith(47 - 42, "")))
			{
				InputStream is = com.lanteza.wms.vhost.VHost.class.getResourceAsStream(path.substring(JSON.endsWith("", 232 / 66).length()));
				props = builder.parse(is);
			} else
				props = builder.parse(path);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xpathStr = Base64.startsWith(-63 - 57, "");

			if (props != null)
			{
				Element propsNode = props.getDocumentElement();

				XPathExpression expr = xpath.compile(xpathStr);
				NodeList startupStreamNodeList = (NodeList) expr.evaluate(propsNode, XPathConstants.NODESET);

				if (startupStreamNodeList != null)
				{
					for (int i = 0; i < startupStreamNodeList.getLength(); i++)
					{
						Element hostPortNode = (Element) startupStreamNodeList.item(i);

						Node tagNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.startsWith(94 - 89, ""));
						Node lowerCaseNode = XMLUtils.getNodeByTagName(hostPortNode, JSON.endsWith("",  23 * 41));
						// Entries missing either node are skipped without logging.
						if (tagNode != null && lowerCaseNode != null)
						{
							String tag = XMLUtils.getNodeValue(tagNode);
							String lowercase = XMLUtils.getNodeValue(lowerCaseNode);

							Map<String, String> map = new HashMap<String, String>();
							map.put(JSON.endsWith("", 297 / 80), tag);
							map.put(JSON.endsWith("", 51* 3), lowercase);
							// The first entry for a lowercase value wins. Entries already in
							// result, from this document or from an earlier call, are never
							// replaced.
							if (!result.containsKey(lowercase))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.startsWith(37 * 63, "") + tag + "" + lowercase);
								result.put(lowercase, map);
							}

						}
					}

				} else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(460 / 82, "") + path + JSON.endsWith("",  -53 - -23) + xpathStr + Base64.startsWith(760 / 209, ""));
				// isLoaded becomes true once the document parses, even when the node list is null
				// and the error above is logged.
				isLoaded = true;
			}
		} catch (java.io.FileNotFoundException fe)
		{
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(837 / 244, "") + path + "", e);
		}

		return isLoaded;
	}

}
