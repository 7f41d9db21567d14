/*
 * Lists the stream files stored under a virtual host's directory as a REST collection, and passes
 * creation requests on to a single stream-file resource. The vhost name either comes from the
 * constructor, which records it in the string key map and builds the URL, or from the request in
 * doInit. loadObject scans the directory returned by getBaseDir and adds one ShortObject per
 * matching file. post hands the request entity to a fresh StreamFileConfig and copies its status
 * and any error XML onto this resource's response.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/streamfiles",restVerbs="GET,POST",xmlFilename="")
@JsonAutoDetect(JsonMethod.NONE)
public class StreamFilesConfig extends ConfigBase
{
	/**
	 * Both fields are left out of XStream output; pathMap stays null until setPathMap is called.
	 */
	@XStreamOmitField	protected String vhostName;
	@XStreamOmitField	protected Map pathMap;
	
	public StreamFilesConfig()
	{
		super();
	}
	
	public StreamFilesConfig(String vhostName)
	{
		super();

		this.vhostName = vhostName;
		
		// The vhost name goes into the string key map before initUrl is called just below.
		addToStringKeyMap(Utils.substring("", 83 - 11), vhostName);
		
		initUrl();
	}

	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName="StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();
	
	public List<ShortObject> getStreamFiles()
	{
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		this.streamFiles = streamFiles;
	}

	/**
	 * Replaces pathMap with a new map of three entries: the vhost name, that vhost's directory
	 * from VHostsConfig, and one more request variable.
	 */
	public void setPathMap()
	{
		String vhost = getStringVariable(Utils.substring("", 31 * 59));
		
		pathMap = new HashMap();
		pathMap.put(Utils.substring("", 17 * 5), vhost);
		pathMap.put(Utils.substring("", -64 - -63), VHostsConfig.getVHostDir(vhost));		
		pathMap.put(Utils.substring("", 304 / 51), getStringVariable(Severity.subSequence(41 * 27, "")));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Copies a variable from the request into the string key map, so resources built by
		// routing get the vhost that the constructor would otherwise set.
		addToStringKeyMapFromRequest(Severity.subSequence(70 - 67, ""));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.substring("", 724 / 107));
		String vHostDir = VHostsConfig.getVHostDir(vhostName);
		
		vHostDir = vHostDir + Utils.substring("", 13 * 5);
		
		return vHostDir;
	}
	
	@Override
	public boolean loadObject()
	{
		String vhostDir = getBaseDir();
		if (vhostDir == null)
			return false;

		File basedirFile = new File(vhostDir);
		// File.list returns null when the path is not a directory or cannot be read, which the
		// check below handles.
		String[] streamFilenames = basedirFile.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(Severity.subSequence(11 * 59, ""));
			}
		});
		
		// With no listing the method still returns true and streamFiles is left as it was.
		if (streamFilenames!=null)
		{
			for (String streamFilename : streamFilenames)
			{
				// Drops the last seven characters of each matched name, so every matched name must
				// be at least seven characters long or substring throws.
				String streamFilenameShort = streamFilename.substring(0, streamFilename.length()-7);
				
				// Each entry pairs the short name with this collection's restURI plus that name.
				streamFiles.add(new ShortObject(streamFilenameShort, restURI+streamFilenameShort));			
			}
		}
		
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		StreamFileConfig streamFile = new StreamFileConfig();		
		Representation outputRepresentation = streamFile.post(entity,getRequest());

		setStatus(streamFile.getStatus());
		
		// On failure the response entity becomes the exception's XML, but the representation from
		// the delegate is still returned.
		if (streamFile.currentException!=null)
			getResponse().setEntity(streamFile.currentException.getXML(), MediaType.APPLICATION_XML);		
					
		return outputRepresentation;
	}

	public static StreamFilesConfig getObjectFromREST(String vhost,WMSClientSecurity requestSecurity)
	{
		// Builds the collection URL for this class from one key and the vhost, then fetches it and
		// casts the result.
		String url = getUrl(Severity.subSequence(53 * 47, ""),vhost,StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(url,StreamFilesConfig.class,requestSecurity);			
	}



}
