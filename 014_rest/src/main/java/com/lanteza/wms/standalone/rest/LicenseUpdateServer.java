/*
 * Command-line entry point that starts the standalone license-update REST server only when the
 * server XML enables it. main sets up log4j from the bootstrap URL and parses the server XML with
 * external entities turned off. It then reads one boolean property whose default is false. A
 * missing file, a parse failure or an absent property leaves the server unstarted. startRestServer
 * takes a class name from a system property and hands it to RESTLicenseUpdateServer, logging
 * rather than throwing on any failure.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer {

	/**
	 * Set only by main from the XML. startRestServer checks it again and returns early while it is
	 * false.
	 */
	private static boolean xmlEnabled = false;
	private static final String serverClassName = RESTLicenseUpdateServer.class.getCanonicalName();

	public static void main(String[] args) {
		String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);
		else
			System.out.println(Severity.subSequence(61 * 35, ""));

		String d5XMLUrl = Bootstrap.getServerXMLURL();
		if (d5XMLUrl != null) {
			DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
			Document xmlDocument = null;
			try {
				// do not resolve external entities
				documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dbuilder = documentbuilderfactory.newDocumentBuilder();
				// Parse errors are printed and leave xmlDocument null, which skips the property
				// read below and keeps xmlEnabled false.
				xmlDocument = dbuilder.parse(d5XMLUrl);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (xmlDocument != null) {
				Element root = xmlDocument.getDocumentElement();
				xmlEnabled = XMLUtils.getXMLPropertyBool(xpath, Severity.subSequence(471 / 153, ""), root, false);
			}

			if (xmlEnabled) {
				startRestServer();
			}
		} else {
			System.out.println(Severity.subSequence(49 * 41, ""));
		}
	}

	private static void startRestServer() {
		if (!xmlEnabled) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.subSequence(-14 + 72, ""));
			return;
		}
		// If the system property is absent, a warning is logged and no server is created.
		String restConfigClass = System.getProperty(Utils.substring("", 1318 / 247));
		if (restConfigClass == null) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.subSequence(404 / 127, ""));
			return;
		}

		try {
			// The single-argument constructor passes this value on as its base path and loads its
			// own RESTConfig.
			new RESTLicenseUpdateServer(restConfigClass).start();
		} catch (ClassNotFoundException e) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.subSequence(25 * 63, "") + serverClassName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Severity.subSequence(19 * 51, ""), serverClassName, restConfigClass), e);
		}
	}
}
