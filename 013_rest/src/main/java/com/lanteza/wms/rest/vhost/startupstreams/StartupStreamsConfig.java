/*
 * Represents the collection of startup streams for one virtual host, read from StartupStreams.xml.
 * loadXMLNode runs the base load, then evaluates an XPath to find the stream elements. For each
 * one it reads the stream name and the combined application value, and builds a
 * StartupStreamConfig that loads its own fields from the same root node. That child gets a URI
 * prefixed with this collection's server part. POST is handed to a new StartupStreamConfig, and
 * StartupStreamConfig.exists uses this class to check whether an entry is present.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(value={JsonMethod.NONE})
@XStreamAlias("StartupStreams")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/startupstreams", restVerbs="GET,POST", xmlFilename="StartupStreams.xml")
public class StartupStreamsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	// Stays null until the first valid stream element is found, and loadXMLNode appends without
	// clearing it.
	@JsonProperty("Streams")
	@XStreamAlias("Streams")
    protected List<StartupStreamConfig> streams;

	public StartupStreamsConfig()
	{
		super();
		this.addFieldForKeyMap(Utils.substring("", 7 * 25), "");
	}
	
	// The host entry is added to the key map before initUrl builds this collection's URL.
	public StartupStreamsConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.subSequence(24 - -63, ""), vhostName);
		this.addFieldForKeyMap(Severity.subSequence(113, ""), "");
		initUrl();
	}
	
	
    protected void doInit()
    	throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Utils.substring("", 85));
    }

	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<StartupStreamConfig> getStreams()
	{
		return streams;
	}

	public void setStreams(List<StartupStreamConfig> streams)
	{
		this.streams = streams;
	}

	public boolean isValid(ConstraintValidatorContext arg0)
	{
		return super.isValid(arg0);
	}

	public boolean hasWarnings()
	{
		return false;
	}

	// Overwrites the vhostName field with the key-map value, so the host passed to the child
	// entries follows what the request supplied.
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.subSequence(828 / 162, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.subSequence(23 * 47, "");
	}

	public String getFilename()
	{
		return getBaseDir() +"" + getXMLFilename();
	}

    // The XPath pass runs even when the base load failed, and the value returned is always the
    // base result. A stream element missing either its name node or its application node is
    // skipped.
    public boolean loadXMLNode(Node rootNode,String xmlVersion)
    {
    	boolean isLoaded = super.loadXMLNode(rootNode, xmlVersion);
        try
        {
        	XPath xpath = XPathFactory.newInstance().newXPath();
        	// The query is resolved against the key map before compiling, so it uses the current
        	// host variables.
        	XPathExpression expr = xpath.compile(resolveVariables(Severity.subSequence(782 / 127, "")));
	    	Object result = expr.evaluate(rootNode, XPathConstants.NODESET);
	    	NodeList nodes = (NodeList) result;
	    	for (int i=0; i < nodes.getLength(); i++) 
	    	{
	    		String streamName = null;
    			String appInstance = null;
	    		Node streamNode = nodes.item(i);
	    		// Each lookup is compiled again on every pass and evaluated relative to the
	    		// current stream element, not the root.
	    		Node streamsNode = (Node)xpath.compile(Severity.subSequence(20, ""))
	    								.evaluate(streamNode, XPathConstants.NODE);
	    		if(streamsNode != null)
	    			streamName = streamsNode.getNodeValue();
	    		Node appNode = (Node)xpath.compile(Severity.subSequence(27 * 39, ""))
	    								.evaluate(streamNode, XPathConstants.NODE);
	    		if(appNode != null)
	    			appInstance = appNode.getNodeValue();

	    		if(streamName != null && appInstance != null)
	    		{
	    			String appInst[] = appInstance.split("");
	    			// Only values that split into exactly two parts become entries; others are
	    			// skipped without any log message.
	    			if(appInst.length == 2)
	    			{
	    				StartupStreamConfig startupStreamConfig = new StartupStreamConfig(vhostName, appInst[0], appInst[1], streamName);
	    				// The child gets the whole root rather than streamNode, and finds its own
	    				// element through its XPath with the names set by its constructor.
	    				startupStreamConfig.loadXMLNode(rootNode, xmlVersion);
	    				// initUrl gives the child its path only; the part that getServerFromUri
	    				// takes from this collection's restURI is placed in front of it.
	    				startupStreamConfig.setRestURI(getServerFromUri(restURI) + startupStreamConfig.getRestURI());
	    				if(streams == null)
	    					streams = new ArrayList<StartupStreamConfig>();
	    				streams.add(startupStreamConfig);
	    			}
	    		}
	    	} 
        }
        catch (XPathExpressionException xpe)
        {
            // An XPath error is only logged, with the XML version added, and streams keeps
            // whatever entries were added before the failure.
            log.warn(Utils.substring("", 176 / 42)+xmlVersion,xpe);
        }            		    	
    	return isLoaded;
    }
    

    // A new StartupStreamConfig, built with the no-argument constructor, parses and handles the
    // body. Its status and any exception XML are copied onto this response.
    public Representation post(Representation entity)
    {
    	StartupStreamConfig startupstream=new StartupStreamConfig();
    	Representation rep=startupstream.post(entity,getRequest());
    	setStatus(startupstream.getStatus());
		if(startupstream.currentException!=null)
			getResponse().setEntity(startupstream.currentException.getXML(), MediaType.APPLICATION_XML);
    	return rep;
    }
    

    // Client-side helper that fetches this collection over REST, building the URL from one key-map
    // entry set to the host name.
    public static StartupStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity securityInfo)
    {
		return (StartupStreamsConfig)getObjectFromREST(getUrl(Severity.subSequence(31, ""), vhostName, StartupStreamsConfig.class), StartupStreamsConfig.class, securityInfo);
    }

}
