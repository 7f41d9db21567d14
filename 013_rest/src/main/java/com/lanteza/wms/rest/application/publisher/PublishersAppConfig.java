/*
 * PublishersAppConfig lists the publishers of one application, served at a REST location for GET
 * and POST. doInit copies the vhost and application values from the request and builds pathMap,
 * which is used to expand variables in the password file path. The password file comes from the
 * application's XML file when an XPath finds a node there, and otherwise a default under
 * getBaseDir is used. POST hands creation to a new PublisherAppConfig and copies its status and
 * any error XML onto this response.
 */
package com.lanteza.wms.rest.application.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.publisher.PublishersVhostConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/publishers", restVerbs = "GET,POST", xmlFilename = "")
public class PublishersAppConfig extends PublishersVhostConfig
{
	@XStreamOmitField
	protected String appName;
	;
	@XStreamOmitField
	protected Map pathMap;

	public PublishersAppConfig()
	{
		super();
	};

	public PublishersAppConfig(String vhost, String appName)
	{
		super(vhost);
		this.vhostName = vhost;
		this.appName = appName;
		addToStringKeyMap(Utils.substring("", 119 - 25), appName);
		addToStringKeyMap(Utils.substring("", -32 - -52), vhost);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 96 - 49));
		addToStringKeyMapFromRequest(Utils.substring("", 59 * 7));
		setPathMap();
	}

	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.substring("", 36 - -38));

		pathMap = new HashMap();
		pathMap.put(Severity.subSequence(573 / 115, ""), vhostName);
		pathMap.put(Utils.substring("", 23 * 3), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.substring("", 88 + 5), getStringVariable(Severity.subSequence(-26 - 8, "")));
	}

	@Override
	protected String getPulisherPasswordFile()
	{
		// Both fields are overwritten from string variables first, because getPasswordFileFromXML
		// reads this.vhostName and this.appName.
		vhostName = getStringVariable(Severity.subSequence(30 - -19, ""));
		appName = getStringVariable(Severity.subSequence(17 * 7, ""));

		String passwordFile = "";

		// The XML value wins. A null result (no node found, a path outside the base folder, or any
		// exception) falls back to getBaseDir plus a fixed suffix.
		if (getPasswordFileFromXML() != null)
			passwordFile = getPasswordFileFromXML();
		else
			passwordFile = getBaseDir() + Utils.substring("", 63 * 43);
		return passwordFile;
	}

	@Override
	public Representation post(Representation r)
	{
		// The new publisher handles the post using this request. Its status is copied here, the
		// error XML is set as the body only when it recorded an exception, and its representation
		// is returned either way.
		PublisherAppConfig publisher = new PublisherAppConfig();
		Representation rr = publisher.post(r, getRequest());
		setStatus(publisher.getStatus());
		if (publisher.currentException != null)
			getResponse().setEntity(publisher.currentException.getXML(), MediaType.APPLICATION_XML);
		return rr;
	}

	private final String getPasswordFileFromXML()
	{
		String psw = null;
		String vhostName = "";

		try
		{
			// The local vhostName holds first the vhost name and then the full file path, so the
			// error log shows whichever was set last.
			vhostName = this.vhostName;
			String baseDir = VHostsConfig.getVHostDir(vhostName) + Severity.subSequence(5 * 49, "");
			vhostName = baseDir + this.appName + Utils.substring("", 653 / 164);
			// A path that resolves outside baseDir returns null here, which leads to the default
			// password file.
			if (!isWithinFolder(baseDir, vhostName))
				return psw;

			Document d = getDocumentFromFile(vhostName);
			Element e = d.getDocumentElement();
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression expr = xpath.compile(Utils.substring("", 27 * 13));
			Node result = (Node) expr.evaluate(e, XPathConstants.NODE);
			if (result != null)
			{
				psw = result.getNodeValue();
				// pathMap is rebuilt just before expansion, so the variables reflect the current
				// vhost.
				setPathMap();
				psw = SystemUtils.expandEnvironmentVariables(psw, pathMap);
			}
		}
		catch (Exception ex)
		{
			// Any exception from parsing or evaluating the XPath is logged, and null is returned.
			log.error(Utils.substring("", 56 - 60) + vhostName + "", ex);
		}

		return psw;

	}

	private static boolean isWithinFolder(String baseDir, String path)
	{
		try
		{
			// Canonical paths resolve ".." and links. The prefix includes a trailing separator, so
			// with base /v/apps, /v/apps/x/f passes while /v/appsX/f fails, and so does base
			// itself. An IOException gives false.
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

}
