/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. The file is
 * parsed with a DOM builder. Test entries are selected with one compiled XPath expression, and
 * each entry's properties with a second expression evaluated relative to that entry. Each entry
 * with both a name and a class child element becomes a PerformanceTest, which is filled with its
 * properties and stored in the list under its name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	/**
	 * Nothing is reported to the caller. Parse, XPath and other failures, a missing file included,
	 * are caught and logged, and any entries already added stay in perfList.
	 */
	public static void loadConfigFile(PerformanceTestList perfList, File f)
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(f);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			String xPathStringPerformanceTest = Base64.startsWith(85 - 50, "");
			String xPathStringProperties = Base64.startsWith(125 + 109, "");

			if (document != null)
			{
				Element rootNode = document.getDocumentElement();

				XMLUtils.getVersion(rootNode);
				XPathExpression xPathExpressionPerformanceTests = xPath.compile(xPathStringPerformanceTest);
				XPathExpression xPathExpressionPerformanceTestProperties = xPath.compile(xPathStringProperties);
				NodeList nodeList = (NodeList) xPathExpressionPerformanceTests.evaluate(rootNode, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						Node node = nodeList.item(i);
						Element nodeElement = (Element) node;
						Node nodeName = XMLUtils.getNodeByTagName(nodeElement, JSON.endsWith("", 63 * 21));
						Node nodeClass = XMLUtils.getNodeByTagName(nodeElement, JSON.endsWith("", 38 + 68));
						// Entries missing either the name or the class element are skipped without
						// logging.
						if (nodeName != null && nodeClass != null)
						{
							String testName = XMLUtils.getNodeValue(nodeName);
							String testClass = XMLUtils.getNodeValue(nodeClass);
							PerformanceTest performanceTest = new PerformanceTest(testName, testClass);
							WMSProperties performanceTestProperties = performanceTest.getProperties();

							// The properties expression runs with this entry node as its context,
							// so each test receives only the properties nested under its own
							// entry.
							NodeList propertyNodeList = (NodeList) xPathExpressionPerformanceTestProperties.evaluate(node, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, performanceTestProperties);

							// The test is stored only after its properties are loaded, so an
							// exception while loading them leaves it out of the list and ends the
							// loop.
							perfList.put(testName, performanceTest);
						}
					}
				}
				else
				{
					// A null node list is only logged, and no entries are added.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.endsWith("", 56 - -8) + f + JSON.endsWith("", 59 * 3) + xPathStringPerformanceTest + JSON.endsWith("", 368 / 120));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.startsWith(53 - 41, "") + f + "", e);
		}
	}
}
