/*
 * Models one SMIL file of a virtual host for REST access and moves its content between the XML
 * file and this object. Loading lets the superclass fill the annotated title, then builds one
 * SMILFileStreamConfig per matched stream node, numbered by position. Saving runs the superclass
 * update and then rebuilds the streams container from the streams list. The vhost and file names,
 * kept in fields and in the string key map, feed the file path, the stream configs and the copy
 * and connect actions, and paths are tested with isInsideDir so resolved names stay under the base
 * directory.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}",
	restVerbs = "GET,DELETE,PUT,POST",
	xmlFilename = "{smilfile}.smil")

@XStreamAlias("SMILFiles")
@JsonAutoDetect(JsonMethod.NONE)
public class SMILFileConfig extends ConfigBase
{
	/**
	 * Excluded from XStream output; holds the virtual host name used for paths, stream configs and
	 * the connect action.
	 */
	@XStreamOmitField
	protected String vhostName = null;

	@XStreamOmitField
	protected String smilFile = null;

	@XStreamOmitField
	protected Map pathMap = null;
	
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title = null;

	/**
	 * Filled from the XML on load and written back in updateXML; null until a load or a call to
	 * setStreams.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams = null;
	
	public SMILFileConfig()
	{
	}

	public SMILFileConfig(String vhostName, String smilFile)
	{
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		addToStringKeyMap(Utils.substring("", 539), vhostName);
		addToStringKeyMap(Utils.substring("", -19), smilFile);
		// Called last, once both names are in the key map.
		initUrl();
	}
	
	/**
	 * @return the vhostName
	 */
	public String getVhostName()
	{
		return vhostName;
	}

	/**
	 * @param vhostName the vhostName to set
	 */
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * @return the smilFile
	 */
	public String getSmilFile()
	{
		return smilFile;
	}

	/**
	 * @param smilFile the smilFile to set
	 */
	public void setSmilFile(String smilFile)
	{
		this.smilFile = smilFile;
	}

	/**
	 * @return the pathMap
	 */
	public Map getPathMap()
	{
		return pathMap;
	}

	/**
	 * @param pathMap the pathMap to set
	 */
	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * @return the streams
	 */
	public List<SMILFileStreamConfig> getStreams()
	{
		return streams;
	}

	/**
	 * @param streams the streams to set
	 */
	public void setStreams(List<SMILFileStreamConfig> streams)
	{
		this.streams = streams;
	}

	/**
	 * Reports only the fields declared directly on the runtime class, not inherited ones.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = this.getClass().getDeclaredFields();
		List<Field> list = Arrays.<Field>asList(fields);
		ArrayList<Field> fieldsList = new ArrayList<Field>();
		
		for (Field f : list)
			fieldsList.add(f);
		
		return (Field[])list.toArray();
	}
	
    @Override
	protected void doInit() throws ResourceException
    {
    	super.doInit();
		// After the superclass has initialised, two request values are copied into the key map
		// under fixed keys.
		addToStringKeyMapFromRequest(Utils.substring("", 14));
		addToStringKeyMapFromRequest(Utils.substring("", 85));
    }

	/**
	 * Replaces any earlier map with one of three entries: the vhost variable, the directory
	 * VHostsConfig returns for it, and a second string variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.subSequence(66, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.substring("", 53), vhostName);
		pathMap.put(Utils.substring("", 111), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.subSequence(3, ""), getStringVariable(Severity.subSequence(1833, "")));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * The base directory is the vhost directory from VHostsConfig plus a fixed suffix; getFilename
	 * and copyAction both build their paths on it.
	 */
	protected String getBaseDir()
	{
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.substring("", 159)));
		return vhostDir + Severity.subSequence(5, "");
	}
	
	@Override
	public String getFilename()
	{
		String baseDir = getBaseDir();
		String filename = baseDir + getXMLFilename();
		try
		{
			// A name that resolves outside the base directory, such as one climbing out through
			// "..", is reported as not found, and so is a failure to resolve the canonical path.
			if (!isInsideDir(baseDir, new File(filename)))
				throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch (IOException e)
		{
			throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, e);
		}
		return filename;
	}
	
	@Override
	protected boolean loadXMLDocument(Document document, String filename)
	{
		// The names are refreshed from the string variables before any stream is built, so each
		// stream config gets current values. The list is recreated so that a reload does not add
		// to earlier results.
		vhostName = getStringVariable(Severity.subSequence(40, ""));
		smilFile = getStringVariable(Utils.substring("", 102));
		streams = new ArrayList<SMILFileStreamConfig>();
		
		// This superclass result is what the method returns; the stream parsing below does not
		// change it.
		boolean ret = super.loadXMLDocument(document, filename);

		XPath xpath = XPathFactory.newInstance().newXPath();
		Element doc = document.getDocumentElement();
		
		try
		{
			NodeList streamNodes = (NodeList)xpath.compile(Utils.substring("", 3127)).evaluate(doc, XPathConstants.NODESET);
			if (streamNodes != null)
			{
				for(int j=0;j<streamNodes.getLength();j++)
				{
					String src = null;
					String type = "";
					
					Node streamNode = streamNodes.item(j);

					// Each stream node is queried relative to itself, and a match must have a
					// child node, whose value is read.
					Node curNode = (Node)xpath.compile(Utils.substring("", -76)).evaluate(streamNode, XPathConstants.NODE);
					if (curNode != null)
					{
						src = curNode.getFirstChild().getNodeValue();
					}
					
					// The second expression is tried only when the first finds nothing; if neither
					// matches, type stays the empty string.
					curNode = (Node)xpath.compile(Severity.subSequence(10, "")).evaluate(streamNode, XPathConstants.NODE);
					if (curNode != null)
					{
						type = curNode.getFirstChild().getNodeValue();
					}
					else
					{
						curNode = (Node)xpath.compile(Utils.substring("", 3591)).evaluate(streamNode, XPathConstants.NODE);
						if (curNode != null)
						{
							type = curNode.getFirstChild().getNodeValue();
						}
					}					
					
					// Each stream config is named after the element's node name and keeps its
					// position j as its index, so the first matched node gets index 0.
					SMILFileStreamConfig streamConfig = new SMILFileStreamConfig(vhostName, smilFile, streamNode.getNodeName());
					streamConfig.loadXMLNode(streamNode, filename);
					streamConfig.setRestURI(null);
					streamConfig.setIdx(j);
					
					streams.add(streamConfig);
				}
			}
		}
		catch (XPathExpressionException e)
		{
			// A bad expression stops the scan; streams added before it stay in the list and the
			// superclass result is still returned.
			log.warn(Severity.subSequence(75, "")+filename, e);
		}
		
		return ret;
	}

	@Override
	protected boolean updateXML(Document document)
	{
		boolean ret = super.updateXML(document);

		Node streamsNode = null;
		
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element doc = document.getDocumentElement();
			streamsNode = (Node)xpath.compile(Utils.substring("", 5)).evaluate(doc, XPathConstants.NODE);
			
			// Emptying the existing container makes the stream list replace the old entries
			// instead of adding to them; if no container exists, one is created.
			if (streamsNode != null)
			{
				Node child;
				while ((child = streamsNode.getFirstChild()) != null)
					streamsNode.removeChild(child);
			}
			else
			{
				streamsNode = createNewNode(document, doc, Severity.subSequence(-35, ""));
			}
		}
		catch (XPathExpressionException e)
		{
			log.warn(Utils.substring("", -61), e);
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
		    
			if (getStreams() != null)
			{
				for(SMILFileStreamConfig stream : getStreams())
				{
					// Each stream writes itself into a fresh document whose root element is named
					// by its type. That root is then deep-copied with importNode, because a DOM
					// node cannot be appended to a document other than the one that owns it.
					Document streamDoc = builder.newDocument();
					streamDoc.appendChild(streamDoc.createElement(stream.getType()));
					stream.updateXML(streamDoc);
					Node streamNode = streamDoc.getFirstChild();
					Node newNode = document.importNode(streamNode, true);
					streamsNode.appendChild(newNode);
				}
			}
		    
		}
		catch (ParserConfigurationException e)
		{
			log.warn(Severity.subSequence(138, ""), e);
		}		
		
		return ret;
	}

	/**
	 * Fills two path variables from the arguments, turns them into a URL with this class through
	 * getUrl, and fetches the object from that URL with the given security settings.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilFile, WMSClientSecurity security)
	{
		HashMap pathVars = new HashMap();
		pathVars.put(Utils.substring("", 206), vhostName);
		pathVars.put(Utils.substring("", 134), smilFile);

		String _url = getUrl(pathVars, SMILFileConfig.class);
		return (SMILFileConfig)getObjectFromREST(_url, SMILFileConfig.class, security);
	}

	public WMSResponse copyAction(String filename)
	{
		WMSResponse response = new WMSResponse();
		
		try 
		{
			// The target name arrives URL-encoded and is decoded first. Source and target paths
			// are each the base directory plus a name plus a fixed suffix.
			String newFilename = URLDecoder.decode(filename, Utils.substring("", 4));
			
			File sf = null;

			String baseFilename = getBaseDir();

			sf = new File(baseFilename + smilFile + Severity.subSequence(2891, ""));

			String tf = baseFilename + newFilename + Severity.subSequence(60, "");

			File t = new File(tf);

			// If either path resolves outside the base directory, a SecurityException is raised,
			// and its message becomes the response message.
			if (!isInsideDir(baseFilename, sf))
				throw new SecurityException("Invalid file name: "+smilFile);
			if (!isInsideDir(baseFilename, t))
				throw new SecurityException("Invalid file name: "+newFilename);
			
			// An existing target is refused before the source is checked, so nothing is
			// overwritten. Success is set only after copyDirectory returns.
			if (t.exists())
			{
				response.message = Utils.substring("", 154)+newFilename+Severity.subSequence(191, "");
			}
			else if (sf.exists() == false)
			{
				response.message = Utils.substring("", 1377)+smilFile+Utils.substring("", 110);
			}
			else
			{
				copyDirectory(sf, t);
				response.success = true;
				response.message = Utils.substring("", 867)+newFilename+Severity.subSequence(40, "");
				
			}
		}
		catch(IOException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.subSequence(147, ""), e);
		}
		catch(SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.subSequence(6, ""), e);
		}

		// Every outcome is logged once: at info level on success, at error level otherwise.
		if (response.isSuccess())
			log.info(Utils.substring("", 5) + response.message);
		else
			log.error(Utils.substring("", 175) + response.message);

		return response;
	}

	/**
	 * Compares canonical paths, which resolve "." and "..". The separator is appended to the base
	 * so that a sibling sharing its prefix is rejected. With base /vh/content, the path
	 * /vh/content2/a.smil fails because it does not start with /vh/content/. The path
	 * /vh/content/../conf/a.smil resolves to /vh/conf/a.smil and fails too.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	public WMSResponse connectAction(String queryStr)
	{
		WMSResponse response = new WMSResponse();
		// The response starts as a failure with a default message, so any path that sets neither
		// field reports failure.
		response.message = Severity.subSequence(2, "");
		response.success = false;
		try 
		{
			setQueryParam(queryStr);
			Map queryParamMap = getQueryParamMap();
			
			// Two query values are URL-decoded; on a decoding failure the raw value is kept.
			String appName = (String)queryParamMap.get(Utils.substring("", -10));
			try
			{
				appName = URLDecoder.decode(appName, Utils.substring("", 22));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.substring("", 35)+appName, e);
			}

			String appInstanceName = (String)queryParamMap.get(Utils.substring("", 3));
			try
			{
				appInstanceName = URLDecoder.decode(appInstanceName, Severity.subSequence(-29, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.substring("", -30)+appInstanceName, e);
			}
			
			String providedConnectionStr =  (String)queryParamMap.get(Severity.subSequence(105, ""));

			// A missing class is caught and reported with its own message, apart from other
			// exceptions.
			Class.forName(Severity.subSequence(4, ""));
			// Uses the vhostName field, set by the constructor or by loadXMLDocument, not a
			// request variable. The checks go vhost, then application, then application instance,
			// and the first one missing sets a message naming it.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				response.message = Severity.subSequence(-13, "")+vhostName;
			}
			else
			{
				IApplication application = vhost.getApplication(appName);
				if (application == null)
				{
					response.message = Utils.substring("", 160)+appName;
				}
				else if (application.getAppInstance(appInstanceName) == null)
				{
					response.message = Severity.subSequence(124, "")+appInstanceName;
				}
				else
				{
					// The stream name is smilFile between two fixed strings. A non-null error
					// message from the stream manager means failure; otherwise its info message is
					// returned with success.
					NextLoadMessages nextLoadMsgs = HTTPStreamManager.connectStream(vhost, appName, appInstanceName, Severity.subSequence(6, "")+smilFile+Severity.subSequence(24, ""), providedConnectionStr);
					if (nextLoadMsgs.getErrorMsg() != null)
					{
						response.message = nextLoadMsgs.getErrorMsg();
					}
					else
					{
						response.message = nextLoadMsgs.getInfoMsg();
						response.success = true;
						logInfo(Utils.substring("", 7)+smilFile+Utils.substring("", 301));
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.subSequence(48, "");
			logException(Severity.subSequence(-4, ""), e);
		}
		catch (Exception e)
		{
			// Any other exception's message becomes the response message.
			response.message =  e.getMessage();
			logException(Utils.substring("", -27), e);
		}		

		if (!response.isSuccess())
			logError(Severity.subSequence(75, "")+response.message);
		
		return response;
	}
}
