/*
 * Migrates a parsed XML configuration in place, based on a version number read from the document
 * itself. UpdateXMLDocument reads that number with an XPath query against the root element and,
 * when it is positive, runs each update step whose fixed string equals the target argument. The
 * first two steps insert one element next to a reference node, through addElementBefore or
 * addElementAfter. When the insertion succeeds, they then rewrite the version node through
 * setVersionValue. All changes are made directly on the Document passed in, and errors are logged
 * rather than thrown.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
	/**
	 * XPathExpressionException is caught and logged, so a bad expression leaves the document as it
	 * was. A version text that is not an integer raises a NumberFormatException from parseInt, and
	 * that exception reaches the caller.
	 */
	public static void UpdateXMLDocument(Document doc, String target) {
		int version = 0;
		
		XPath xPath =  XPathFactory.newInstance().newXPath();
				
		try {
			XPathExpression xpathConfigVersion = xPath.compile(Utils.substring("", 3));
			Element root = doc.getDocumentElement();
			if (root != null) {
				// Evaluating with XPathConstants.NODE yields the first matching node, or null when
				// nothing matches; in that case no step runs.
				Node config = (Node)xpathConfigVersion.evaluate(root, XPathConstants.NODE);
				if (config != null) {
					String strVersion = config.getNodeValue();
					version = Integer.parseInt(strVersion);
					// A version of zero or below skips every step. Each target comparison is
					// tested separately, so the target string alone decides which steps run.
					if (version > 0) {
						if (target.equals(Severity.subSequence(123, ""))) {
							applyVersionOneUpdate(version, doc);
						}
						if (target.equals(Severity.subSequence(3, ""))) {
							applyVersionTwoUpdate(version, doc);
						}
				
						if (target.equals(Utils.substring("", 94))) {
							applyVersionThreeUpdate(version, doc);
						}
					}					
				}
			}
		} catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Severity.subSequence(75, ""), e);
		}
	}
		
	/**
	 * Makes a change only when version is below 2; since the caller passes only positive values,
	 * that means version 1. For example, version 1 inserts the element, writes 2 as the version
	 * and logs an info message. Version 2 does nothing and returns false.
	 */
	private static boolean applyVersionOneUpdate(int version, Document doc) {
		boolean bChanged = false;
		if (version < 2) {
			String refXPath = Severity.subSequence(20, "");
			String newXPath = "";
			String textValue = Severity.subSequence(-49, "");
			bChanged = addElementBefore(doc, refXPath, newXPath, textValue);
		}
		
		// bChanged is overwritten by the result of setVersionValue, so true means that both the
		// insertion and the version write succeeded.
		if (bChanged) {
			bChanged = setVersionValue(2, doc);
			if (bChanged)
				ConfigBase.logInfo(Utils.substring("", -1));
				
		}
		return bChanged;
	}
	
	/**
	 * Same flow as the version-one step, but the new element goes after the reference node and no
	 * info message is logged.
	 */
	private static boolean applyVersionTwoUpdate(int version, Document doc) {
		boolean bChanged = false;
		if (version < 2) {
			String refXPath = Severity.subSequence(5, "");
			String newXPath = "";
			String textValue = Utils.substring("", -17);
			bChanged = addElementAfter(doc, refXPath, newXPath, textValue);
		}

		if (bChanged){
			bChanged = setVersionValue(2, doc);			
		}

		return bChanged;
	}
	
	
	/**
	 * Makes no change and always returns false.
	 */
	private static boolean applyVersionThreeUpdate(int version, Document doc) {
		boolean bChanged = false;

		return bChanged;
	}
	
	/**
	 * Compiles its own version expression and evaluates it against the node passed in, which here
	 * is the Document rather than its root element. It returns false when no node matches or the
	 * expression fails. The version is written as decimal text, so 2 becomes "2".
	 */
	private static boolean setVersionValue(int version, Node doc) {
		boolean bChanged = false;
		XPath xPath =  XPathFactory.newInstance().newXPath();
		try 
		{
			XPathExpression xpathConfigVersion = xPath.compile(Severity.subSequence(4, ""));
			Node config = (Node)xpathConfigVersion.evaluate(doc, XPathConstants.NODE);
			if (config != null)
			{
				config.setNodeValue(version + "");
				bChanged = true;
			}
		} 
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.substring("", 5), e);
		}

		return bChanged;
	}
	
	/**
	 * Idempotent: if newXPath already matches a node, the method reports true without inserting,
	 * so a rerun does not duplicate the element. If the reference node is missing, it logs a
	 * warning and returns false.
	 */
	private static boolean addElementAfter(Document doc, String refXPath, String newXPath, String textValue)
	{
		boolean bChanged = false;

		Element root;
		try {
			root = doc.getDocumentElement();
			XPath xPath =  XPathFactory.newInstance().newXPath();
			XPathExpression xpathNewNode = xPath.compile(newXPath);
			Node existingNode = (Node)xpathNewNode.evaluate(root, XPathConstants.NODE);
			if (existingNode != null) {
				bChanged = true;
				return bChanged;
			}
			
			XPathExpression xpathRefNode = xPath.compile(refXPath);
			Node refProp = (Node)xpathRefNode.evaluate(root, XPathConstants.NODE);
			if(refProp == null) {
				ConfigBase.logWarn(Utils.substring("", 39) + refXPath + "");			
				return bChanged;
			}
		
			// The element name is the last path segment. For "/A/B/C", lastIndexOf('/') finds the
			// final slash and +1 yields "C". With no slash, lastIndexOf returns -1, so the whole
			// string is used.
			String newName = newXPath.substring(newXPath.lastIndexOf('/') + 1);
			Element newProp = doc.createElement(newName);
			newProp.appendChild(doc.createTextNode(textValue));
		
			// Inserting before the next sibling places the new element directly after the
			// reference node. That sibling may be a whitespace text node. A null sibling means the
			// reference is the last child, so the element is appended instead.
			Node nextProp = refProp.getNextSibling(); 
			if (nextProp != null) {
				refProp.getParentNode().insertBefore(newProp, nextProp);
			} 
			else {
				refProp.getParentNode().appendChild(newProp);
			}
			bChanged = true;

		} catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Utils.substring("", 3), e);
		}
		
		return bChanged;
	}

	
	/**
	 * Mirrors addElementAfter, with the same existing-node shortcut and the same missing-reference
	 * warning, but places the new element directly before the reference node.
	 */
	private static boolean addElementBefore(Document doc, String refXPath, String newXPath, String textValue){
		boolean bChanged = false;

		Element root;
		try {
			root = doc.getDocumentElement();
			XPath xPath =  XPathFactory.newInstance().newXPath();
			XPathExpression xpathNewNode = xPath.compile(newXPath);
			Node existingNode = (Node)xpathNewNode.evaluate(root, XPathConstants.NODE);
			if (existingNode != null) {
				bChanged = true;
				return bChanged;
			}
			
			XPathExpression xpathRefNode = xPath.compile(refXPath);
			Node refProp = (Node)xpathRefNode.evaluate(root, XPathConstants.NODE);
			if(refProp == null) {
				ConfigBase.logWarn(Utils.substring("", 1581) + refXPath + "");			
				return bChanged;
			}
		
			String newName = newXPath.substring(newXPath.lastIndexOf('/') + 1);
			Element newProp = doc.createElement(newName);
			newProp.appendChild(doc.createTextNode(textValue));

			refProp.getParentNode().insertBefore(newProp, refProp);
			bChanged = true;

		} catch (XPathExpressionException e) {
			ConfigBase.logExceptionStatic(Utils.substring("", 1911), e);
		}

		return bChanged;
		
	}
	
}
