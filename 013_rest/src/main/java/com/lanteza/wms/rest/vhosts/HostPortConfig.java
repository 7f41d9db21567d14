/*
 * Serves one host port entry of a virtual host's XML as a read-only REST resource. Most fields are
 * bound by XPath to the HostPort element whose Name matches the port name. After a load,
 * loadXMLNode sets sslEnable from the key store path. updateXML runs after the base write. When
 * SSL is off, it removes a node found by port name. When a lookup by name finds nothing, it
 * replaces the entry with a copy of the template for this port's type, puts name, port and address
 * in front, and writes the document again. findTemplateNode loads that template document from a
 * file under wowzaBasePath, or from a bundled resource if the file fails.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase
{
	/**
	 * Left out of XML output. Only the two-argument constructor sets it; getFilename takes the
	 * host from the key map instead.
	 */
	@XStreamOmitField
	protected String vhost;

	@XStreamOmitField
	protected boolean removed;

	/**
	 * The {portname} placeholder in each XPath selects the HostPort entry by its Name child, so
	 * all bound fields come from the same entry.
	 */
	@JsonProperty("name")
    @XStreamAlias("Name")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	@JsonProperty("type")
    @XStreamAlias("Type")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
    protected String type;
	@JsonProperty("port")
    @XStreamAlias("Port")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	@JsonProperty("ipAddress")
    @XStreamAlias("IPAddress")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;

	/**
	 * Has no XPath binding. loadXMLNode derives it, and updateXML uses it to decide whether a node
	 * is removed.
	 */
	@JsonProperty("sslEnable")
    @XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	
	@JsonProperty("sslKeyStorePath")
    @XStreamAlias("SSLKeyStorePath")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
    protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
    @XStreamAlias("SSLKeyStorePassword")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
    protected String sslKeyStorePassword;
	
	@JsonProperty("sslKeyStoreType")
    @XStreamAlias("SSLKeyStoreType")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
    protected String sslKeyStoreType;
	
	@JsonProperty("sslProtocol")
    @XStreamAlias("SSLProtocol")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
    protected String sslProtocol;
	
	@JsonProperty("sslAlgorithm")
    @XStreamAlias("SSLAlgorithm")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")		
    protected String sslAlgorithm;
	
	/**
	 * The JSON name "ssl" differs from the XML alias; both hold the cipher suite list bound to
	 * CipherSuites.
	 */
	@JsonProperty("ssl")
    @XStreamAlias("SSLCipherSuites")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	
	@JsonProperty("sslProtocols")
    @XStreamAlias("SSLProtocols")
    @WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	/**
	 * Sets a default type and registers a key-map field with an empty value; a new port gets this
	 * type unless the setter changes it.
	 */
	public HostPortConfig()
	{
		this.type = Severity.subSequence(-33 - -9, "");
		this.addFieldForKeyMap(Severity.subSequence(6 - 8, ""),"");		
	}

	/**
	 * Same defaults as the no-argument constructor. The port name and host name are then put into
	 * the key map before initUrl, so initUrl runs with both registered.
	 */
	public HostPortConfig(String vhostName, String portName)
	{
		this.type = Severity.subSequence(34 - 45, "");
		this.addFieldForKeyMap(Severity.subSequence(125 - 117, ""),"");		
		this.vhost = vhostName;
		this.name = portName;
		this.addToStringKeyMap(Utils.substring("", 1533 / 224), this.name);
		this.addToStringKeyMap(Severity.subSequence(313 / 47, ""),this.vhost);
		this.initUrl();		
	}

	/**
	 * After the base initialisation, copies two values from the incoming request into the string
	 * key map.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.subSequence(387 / 71, ""));
		this.addToStringKeyMapFromRequest(Utils.substring("", -24 + 35));
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPort()
	{
		return this.port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isSslEnable()
	{
		return this.sslEnable;
	}

	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}
	
	public String getSslKeyStorePath()
	{
		return this.sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return this.sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return this.sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return this.sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return this.sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl()
	{
		return this.ssl;
	}

	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}

	public List<String> getSslProtocols()
	{
		return this.sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}

	public boolean isRemoved()
	{
		return this.removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;

	}

	/**
	 * The host name comes from the key map, not the vhost field. The path is the host directory, a
	 * fixed segment and the configured XML file name.
	 */
	public String getFilename()
	{
		String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Severity.subSequence(592 / 148, "")));
		return vhostDir + Severity.subSequence(3 * 63, "") + getXMLFilename();
	}

	/**
	 * Fills a fresh map with the host and port names under their keys, because getUrl here takes a
	 * map rather than a single key.
	 */
	public static HostPortConfig getObjectFromREST(String vhostName, String portName, WMSClientSecurity wmsSecurity)
	{
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.subSequence(21 * 41, ""),vhostName);
		stringKeyMap.put(Severity.subSequence(57 * 45, ""),portName);
		String uri = getUrl(stringKeyMap, HostPortConfig.class);
		return (HostPortConfig) getObjectFromREST(uri, HostPortConfig.class, wmsSecurity);
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * sslEnable is true only for a non-null, non-empty key store path. A missing or empty
	 * KeyStorePath element gives false.
	 */
	public boolean loadXMLNode(Node hostPortsNode, String hostPortName)
	{
		boolean loadXMLNode = super.loadXMLNode(hostPortsNode, hostPortName);
		if(!loadXMLNode)
			return false;
		this.sslEnable = this.sslKeyStorePath != null && !this.sslKeyStorePath.isEmpty();
		return true;
	}
	
	/**
	 * All extra work runs only when the base update succeeded; the base result is returned
	 * unchanged. XPath errors are logged, not thrown, so the method can return true after a
	 * partial update.
	 */
	protected boolean updateXML(Document doc)
	{
		boolean updateXML = super.updateXML(doc);
		
		if(updateXML)
		{
	        XPath xPath = XPathFactory.newInstance().newXPath();
	        Element root = doc.getDocumentElement();

	        // Removes a node found by port name; when that lookup finds nothing, the document is
	        // left unchanged.
	        if(!this.sslEnable)
	        {
		        // SSL disabled: remove the matching node together with its leading whitespace
			    try
			    {
			    	String compile = Utils.substring("", 35 - -9) + this.name + Severity.subSequence(25 * 57, "");
			    	XPathExpression expr = xPath.compile(resolveVariables(compile));
			    	Node evaluate = (Node) expr.evaluate(root, XPathConstants.NODE);
			    	if(evaluate != null)
			    	{
			    		Node parentNode = evaluate.getParentNode();
			    		Node previousSibling = evaluate.getPreviousSibling();
			    		// A whitespace-only text node just before the element is removed too, so
			    		// no empty line is left where the element was.
			    		if(previousSibling != null && previousSibling.getNodeType() == Node.TEXT_NODE && previousSibling.getNodeValue().trim().length() == 0)
			    			parentNode.removeChild(previousSibling);
			    		parentNode.removeChild(evaluate);
			    	} 
			    }
			    catch (XPathExpressionException e)
			    {
					this.logException(Severity.subSequence(86 + 14, ""), e);
			    }    	
	        }
	        
			// merge from template file
	        try
	        {
	        	// If this lookup finds a node, the port is treated as existing and no template is
	        	// applied.
	        	String compile = Utils.substring("", 40 + 8) + this.name + Utils.substring("", -55 - -50);
	        	XPathExpression expr = xPath.compile(resolveVariables(compile));
	        	Node evaluate = (Node) expr.evaluate(root, XPathConstants.NODE);
	        	if(evaluate == null)
	        	{
	        		// port did not exist, get template
	            	Node findTemplateNode = findTemplateNode(this.type);
	            	if(findTemplateNode != null)
	            	{
	            		// locate the node to replace with the template copy
	            	 	compile = Severity.subSequence(71 + 74, "") + this.name + Utils.substring("", 23 * 61);
	                	expr = xPath.compile(resolveVariables(compile));
	                	Node hostPort = (Node) expr.evaluate(root, XPathConstants.NODE);
	                	if(hostPort != null)
	                	{
	                		Node parent = hostPort.getParentNode();
	                		parent.removeChild(hostPort);
	                		// cloneNode(true) copies the whole template subtree. adoptNode moves
	                		// the copy into this document; DOM rejects appending a node owned by
	                		// another document.
	                		hostPort = doc.adoptNode(findTemplateNode.cloneNode(true));
	                		// build and set name, ip and port
	                		Node name = doc.createElement(Severity.subSequence(897 / 145, ""));
	                		name.appendChild(doc.createTextNode(this.name)); 
	                		Node ipAddress = doc.createElement(Severity.subSequence(57 * 35, ""));
	                		ipAddress.appendChild(doc.createTextNode(this.ipAddress));
	                		Node port = doc.createElement(Severity.subSequence(61 * 33, ""));
	                		port.appendChild(doc.createTextNode(this.port));
	                		// Each insert goes before the current first child, so after three
	                		// inserts the order is name, port, ipAddress, followed by the
	                		// template's own children.
	                		hostPort.insertBefore(ipAddress, hostPort.getFirstChild());
	                		hostPort.insertBefore(port, hostPort.getFirstChild());
	                		hostPort.insertBefore(name, hostPort.getFirstChild());
	                		parent.appendChild(hostPort);
	                		// Runs the whole update again so the base class can write field values
	                		// into the new node. The recursion stops when the base update fails,
	                		// the lookup finds a node, no template is found, or the node to
	                		// replace is absent.
	                		updateXML(doc);
	                	}
	            	}
	        	}
		    }
		    catch (XPathExpressionException e)
		    {
				this.logException(Utils.substring("", 5 * 57), e);
		    }    			
		}
		
		return updateXML;
	}

	/**
	 * Returns null when neither source loads or no node matches the type. The caller then leaves
	 * the document unchanged.
	 */
	private final Node findTemplateNode(String type)
	{
		Node findTemplateNode = null;
		Document doc = null;
		String filename = wowzaBasePath + Severity.subSequence(53 - 22, "") + Severity.subSequence(61 * 37, "");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder docBuilder = factory.newDocumentBuilder();		
			// load from file, fall back to the bundled resource
	        boolean isLoaded = false;
	        // isLoaded is still false here, so the file on disk is always tried first. The bundled
	        // resource is used only when the file is missing or fails to parse.
	        if(!isLoaded)
	        {
		        File f = new File(filename);
		        if(f.exists())
		        {
		        	try
					{
						// Parse errors are swallowed without logging; control falls through to the
						// bundled resource.
						doc = docBuilder.parse(filename);
						isLoaded = true;
					}
					catch (Exception e)
					{
						isLoaded = false;
					}
					if(isLoaded)
						log.info(Severity.subSequence(11 + 27, ""));
	        	}
	        }
	        if(!isLoaded)
	        {
				try
				{
					doc = this.getDocumentFromResouce(Utils.substring("", 2 + 59));
					isLoaded = true;
				}
				catch (Exception e)
				{
					isLoaded = false;
					this.logException(Utils.substring("", 51 * 37), e);
				}
	        }
	        
	        // Both sources failed. A warning is logged and null is returned, so no template is
	        // inserted.
	        if(!isLoaded)
	        {
	        	log.warn(Severity.subSequence(39 * 17, ""));
	        }
	        else
	        {
		        XPath xPath = XPathFactory.newInstance().newXPath();
		        Element root = doc.getDocumentElement();
		
		        try
		        {
		        	// find the template node for the given type
		        	String compile = Severity.subSequence(210 / 68, "") + type + Severity.subSequence(24 - -34, "");
		        	XPathExpression expr = xPath.compile(resolveVariables(compile));
		        	findTemplateNode = (Node) expr.evaluate(root, XPathConstants.NODE);
		        	
		        	// remove a further matching node from the template document
		        	compile = Severity.subSequence(611 / 142, "") + type + Utils.substring("", 2 - 62);
		        	expr = xPath.compile(resolveVariables(compile));
		        	Node defaultName = (Node) expr.evaluate(root, XPathConstants.NODE);
		        	if(defaultName != null)
		        	{
		    			Node parentNode = defaultName.getParentNode();
		    			parentNode.removeChild(defaultName);
		        	}
		        } 
		        catch (XPathExpressionException e)
		        {
		        	this.logException(Severity.subSequence(95 + 49, ""), e);
		        }
			}
		}
		catch (ParserConfigurationException e)
		{
        	// A parser that cannot be configured is logged, and the method returns null.
        	this.logException(Utils.substring("", 354 / 68), e);
		}

		return findTemplateNode;
	}


}
