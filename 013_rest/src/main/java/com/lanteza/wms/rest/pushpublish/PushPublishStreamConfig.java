/*
 * Manages one source-stream entry of a virtual host's push-publish map text file, declared through
 * WMSConfig with a REST location for GET, POST, PUT and DELETE. Each non-comment line of the map
 * is split, its first part is matched against sourceStreamName, and its second part is parsed
 * leniently as a JSON object into extraOptions. Loading then moves each WMSJSONVariable field's
 * value out of that map into the field, leaving the other keys behind. Saving merges the non-empty
 * annotated fields over the stored options and rewrites the file, replacing or appending the
 * entry, and deleting rewrites it without the entry.
 */
package com.lanteza.wms.rest.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
@XStreamAlias("SourceStream")
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{
	/**
	 * Not serialized; it is set by the constructor and overwritten from the request variables in
	 * getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	private String vhostName;
	
	/**
	 * This is the key matched against each map line; it has no WMSJSONVariable annotation, so the
	 * load and save loops never copy it to or from extraOptions.
	 */
	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	private String sourceStreamName;

	/**
	 * Each WMSJSONVariable field is a String whose annotation name is the key looked up in
	 * extraOptions on load and written on save.
	 */
	@WMSJSONVariable(name="profile")
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	private String profile;
	@WMSJSONVariable(name="streamName")
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	private String streamName;
	@WMSJSONVariable(name="host")
	@JsonProperty("host")
	@XStreamAlias("Host")
	private String host;
	@WMSJSONVariable(name="port")
	@JsonProperty("port")
	@XStreamAlias("Port")
	private String port;

	@WMSJSONVariable(name="application")
	@JsonProperty("application")
	@XStreamAlias("Application")
	private String applicationName;
	@WMSJSONVariable(name="userName")
	@JsonProperty("userName")
	@XStreamAlias("UserName")
	private String userName;
	@WMSJSONVariable(name="password")
	@JsonProperty("password")
	@XStreamAlias("Password")
	private String password;
	@WMSJSONVariable(name="videoPort")
	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	private String videoPort;
	@WMSJSONVariable(name="audioPort")
	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	private String audioPort;
	@WMSJSONVariable(name="rtpWrap")
	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	private String rtpWrap;
		
	/**
	 * After a load this holds only the keys that no annotated field claimed, and it is set to null
	 * when none remain; saveObjectToFile rebuilds it from the file each time.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	/**
	 * Registers key mappings without setting any names, so the vhost and stream names must come
	 * from the request through doInit.
	 */
	public PushPublishStreamConfig()
	{
		this.addFieldForKeyMap(Utils.substring("", 19 * 21), "");
		String key = Severity.subSequence(7 * 11, "");
		this.addFieldForKeyMap(key, key);
	}

	/**
	 * The names are registered as string variables before initUrl, so the URL can be built from
	 * them.
	 */
	public PushPublishStreamConfig(String vhostName, String sourceStreamName)
	{
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;
		
		// These two keys must match the ones getObjectFromREST puts in its parameter map.
		this.addToStringKeyMap(Severity.subSequence(47 * 17, ""), vhostName);
		this.addToStringKeyMap(Utils.substring("", 114 + 74), sourceStreamName);
		this.initUrl();
        
		this.addFieldForKeyMap(Severity.subSequence(23 * 29, ""), "");
		String key = Utils.substring("", -4 - 16);
		this.addFieldForKeyMap(key, key);
	}
	
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getSourceStreamName()
	{
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}

	public String getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}

	public String getRtpWrap()
	{
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	/**
	 * Registers two request attributes as string variables, which getBaseDir and saveObjectToFile
	 * later read back with getStringVariable.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.subSequence(108 - 10, ""));
		this.addToStringKeyMapFromRequest(Utils.substring("", 72 + 118));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Reassigns vhostName from the request variable on every call, so the field follows the
	 * request rather than any earlier setter call.
	 */
	protected String getBaseDir()
	{
		vhostName = (String)this.getStringVariable(Utils.substring("", 39 * 37));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.substring("", 75 - 68);
	}
	
	/**
	 * Joins the per-vhost base directory with the file name returned by getXMLFilename.
	 */
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}
	
	/**
	 * Loads the stream list for the same vhost and is false if that load fails. Otherwise it is
	 * true when any listed id equals sourceStreamName; the |= keeps the scan going over the whole
	 * list.
	 */
	protected boolean exists()
	{
		boolean exists = false;
		
		PushPublishStreamsConfig config = new PushPublishStreamsConfig(vhostName);
		exists = config.loadObject();
		if(exists)
		{
			exists = false;
			List<ShortObject> sourceStreams = config.getSourceStreams();
			if(sourceStreams!=null)
			{
				for (Iterator<ShortObject> iterator = sourceStreams.iterator(); iterator.hasNext();)
				{
					ShortObject shortObj = iterator.next();
					exists |= shortObj.getId().equals(sourceStreamName);
				}
			}
		}
		
		return exists;
	}
	
	/**
	 * Returns true even when the file is absent or parsing fails; failures are only logged.
	 */
	protected boolean loadObjectFromFile(String filename)
	{
		boolean rc = true;
		
		loadExtraOptions(filename);
		
		try
		{
			Field[] fields = this.getDeclaredFields();
			for (Field field : fields)
			{
				WMSJSONVariable annotation = null;
				if ((annotation = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String name = annotation.name();
					String varName = field.getName().replace("", "");
					if (name.isEmpty())
						name = varName;
					
					// PushPublishUtils resolves which stored key corresponds to name, and null
					// means there is no such key.
					String mKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), name);
					
					Object value = null;

					// The value is removed so that only unclaimed keys stay behind as extra
					// options.
					if (mKey != null)
						value = (Object)(extraOptions.remove(mKey));
					
					if (value != null)
					{
						// Concatenating with an empty string turns JSON numbers or booleans into
						// text before they are parsed for primitive fields or stored as a String.
						String strkey = value+"";
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(strkey));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong(strkey));
						else if (field.getType() == String.class)
							field.set(this, strkey);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(strkey));
						
						// This second removal also drops an entry stored under the plain name when
						// mKey was a different spelling.
						extraOptions.remove(name);
					}
					else
						this.missingVariables.add(varName);
				}
			}
			
			// An entry with no unknown keys therefore carries no extraOptions map at all.
			if (extraOptions.size() == 0) 
				extraOptions = null; 
		}
		catch(Exception e)
		{
			logException(Severity.subSequence(121 + 120, ""), e);
		}

		return rc;
	}
	
	/**
	 * Scans the whole file, skipping blank lines and lines starting with '-' or '#'. When several
	 * lines match, the last one wins; when none match, extraOptions is left unchanged. Errors are
	 * logged, not thrown.
	 */
	private final void loadExtraOptions(String filename)
	{
		try
		{
			File mapFile = new File(filename);
			if(mapFile.exists())
			{
				// The file's modification time, as text, becomes the object's version.
				version = mapFile.lastModified()+"";

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
		        BufferedReader br = new BufferedReader(new InputStreamReader(in));
		        String strLine;
		        while ((strLine = br.readLine()) != null)
		        {
		    		strLine = strLine.trim();
		    		if(strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
		    			continue;

		    		String[] s = strLine.split("");
		    		if(s.length > 1)
		    		{
		    			if(s[0].equals(sourceStreamName))
		    			{
							ObjectMapper mapper = new ObjectMapper();
							// The lenient parser accepts unquoted field names and single-quoted
							// strings, which matches the unquoted names that saveObjectToFile
							// writes.
							mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
							mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
							extraOptions = (HashMap<String, Object>) mapper.readValue(s[1], HashMap.class);
		    			}
		    		}
		        }
		        br.close();
			}
		}
		catch(Exception e)
		{
			logException(Utils.substring("", 1163 / 212), e);
		}
	}

	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}

	/**
	 * In trade-show mode this reports success without touching the file.
	 */
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.substring("", 51 * 63) + filename + Severity.subSequence(11 - 31, ""));
			response.success = true;
			response.message = Severity.subSequence(68 + 47, "");
			return response;
		}
		
		// Both names are refreshed from the request variables so that the matching and the written
		// line use the requested stream.
		vhostName = (String)this.getStringVariable(Severity.subSequence(538 / 102, ""));
		sourceStreamName = (String)this.getStringVariable(Severity.subSequence(120 + 14, ""));
		
		// Starting from the options already in the file keeps the keys this class does not model;
		// one fixed key is then dropped before the fields are merged in.
		extraOptions = new HashMap<String, Object>();
		loadExtraOptions(filename);
		extraOptions.remove(Utils.substring("", 226 / 70));
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		try
		{			
			Field[] fields = this.getDeclaredFields();
			for (Field field : fields)
			{
				WMSJSONVariable annotation = null;
				if ((annotation = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String name = field.getName();
					String varName = annotation.name();
					if (varName.isEmpty())
						varName = name;
					
					// saveFieldList filters by the Java field name, not by the JSON key; for
					// example, applicationName is checked by that name even though it is written
					// as "application".
					if (saveFieldList != null && !saveFieldList.contains(name))
						continue;
					
					// Null or empty values are skipped, so a field left empty keeps whatever value
					// the file already held for that key.
					String value = (String)field.get(this);
					if(value != null && !value.isEmpty())
						extraOptions.put(varName, value);
				}
			}
			
			// Field names are written unquoted, which the lenient reader accepts.
			mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);

			String newLine = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);
						
			// The line separator comes from a system property and is appended after every copied
			// line.
			String property = System.getProperty(Severity.subSequence(55 + 42, ""));
			String output = "";
			
			File mapFile = new File(filename);
			// A new file receives just the new entry, with no trailing separator.
			if(!mapFile.exists())
			{
				mapFile.createNewFile();
				output = newLine;
			}
			else
			{
				
				// Every line is trimmed and copied, comments included; each matching line is
				// replaced by the new entry, and the entry is appended only if nothing matched.
				boolean lineFound = false;

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    while ((strLine = br.readLine()) != null)
			    {
			    	strLine = strLine.trim();
			    	if(strLine.length() != 0 && strLine.charAt(0) != '-' && strLine.charAt(0) != '#') 
			    	{
			    		String[] s = strLine.split("");
			    		if(s.length > 1)
			    		{
			    			if(s[0].equals(sourceStreamName))
			    			{
			    				strLine = newLine;
			    				
			    				lineFound = true;
			    			}
			    		}
			    	}
			    	
			    	output += strLine + property;
			    }
			    br.close();
			    
				if(!lineFound)
					output += newLine;
			}
			
		    // The whole file is overwritten; response.success stays false if any step above threw.
		    BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename), false));
		    out.write(output);
		    out.close();
		    
		    response.success = true;
		}
		catch (Exception e)
		{
			log.error(Utils.substring("", 600 / 124) + filename, e);
		}
			
		return response;
	}
	
	/**
	 * The read-filter-rewrite runs under ConfigBase.readWriteLockObj, so other code that holds
	 * this lock cannot interleave with the rewrite. A missing file makes the FileInputStream
	 * throw, which is logged and leaves success false.
	 */
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Utils.substring("", 100 + 117) + sourceStreamName + Utils.substring("", 102 - 47));
			response.success = true;
			response.message = Severity.subSequence(21 - -23, "");
			return response;
		}

		synchronized (ConfigBase.readWriteLockObj)
		{
			try
			{
				String property = System.getProperty(Utils.substring("", 24 - -55));
				String output = "";

				FileInputStream fstream = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String strLine;
			    while ((strLine = br.readLine()) != null)
			    {
			    	strLine = strLine.trim();
			    	if(strLine.length() != 0 && strLine.charAt(0) != '-' && strLine.charAt(0) != '#') 
			    	{
			    		String[] s = strLine.split("");
			    		if(s.length > 1)
			    		{
			    			// Matching lines are nulled and then skipped below; every other line
			    			// is trimmed and written back.
			    			if(s[0].equals(sourceStreamName))
			    				strLine = null;
			    		}
			    	}
		    		
		    		if (strLine != null)
		    			output += strLine + property;
			    }
			    br.close();
			    
			    BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilename()), false));
			    out.write(output);
			    out.close();
			    
			    response.success = true;
			}
			catch (Exception e)
			{
				log.error(Severity.subSequence(-42 - 32, "") + sourceStreamName, e);
			}
		}
		
		return response;
	}
	
	/**
	 * Builds the two URL parameters from the names, resolves this class's REST URL, and fetches
	 * and casts the remote object.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String sourceStreamName, WMSClientSecurity security)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(Utils.substring("", 102 - 64), vhostName);
		params.put(Utils.substring("", 117 + 18), sourceStreamName);
		
		return (PushPublishStreamConfig) getObjectFromREST(getUrl(params, PushPublishStreamConfig.class), PushPublishStreamConfig.class, security);
	}

	/**
	 * Orders entries by sourceStreamName alone.
	 */
	@Override
	public int compareTo(PushPublishStreamConfig o)
	{
		return this.sourceStreamName.compareTo(((PushPublishStreamConfig)o).sourceStreamName);
	}
	
	/**
	 * Equality uses sourceStreamName alone, and a plain String holding the stream name also
	 * compares equal.
	 */
	public boolean equals(Object o)
	{ 
	    if( o == null )
	    	return false;
	    if( o.getClass() == PushPublishStreamConfig.class )
	    	return sourceStreamName.equals(((PushPublishStreamConfig)o).sourceStreamName);
	    else if( o.getClass() == String.class )
	    	return sourceStreamName.equals((String)o);
	    else
	    	return false;
	}
}
