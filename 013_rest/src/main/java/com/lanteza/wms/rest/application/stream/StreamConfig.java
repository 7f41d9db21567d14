/*
 * Holds the Streams section of an application's Application.xml, read with GET and written with
 * PUT. Annotated fields map to XML through xpath or property roots. loadObject first fills the
 * allowed stream-type and packetizer lists from a vhost instance, and loadXMLNode then works out
 * whether the storage directory exists. isValid checks the submitted values against those lists
 * and normalises the packetizer list. saveObject updates the application info cache, can create
 * the storage directory, and then saves.
 */
package com.lanteza.wms.rest.application.stream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Streams")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streams", 
	restVerbs = "GET,PUT",
	xmlFilename = "Application.xml")
public class StreamConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String streamType;
    /**
     * The value may hold variables; it is expanded against the path map in loadXMLNode and
     * saveObject.
     */
    @JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;
    /**
     * This field has no XML mapping; it is used only by saveObject to decide whether to create the
     * directory.
     */
    @JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
    protected boolean createStorageDir;
    /**
     * Computed during loadXMLNode and not read from the XML.
     */
    @JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
    protected boolean storageDirExists;
    @JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
	protected String keyDir;
    @JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
    @WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
    protected List<String> liveStreamPacketizer;
    /**
     * Stored as a named property under the packetizer root, with a default of false.
     */
    @JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;
	
	/**
	 * Filled by loadOptions and left out of XML; a null list disables the matching check in
	 * isValid.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;
	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfig()
	{
		super();
	}
	
	public StreamConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}
	
	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}
	
	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}
	
	public String getKeyDir()
	{
		return keyDir;
	}
	
	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}
	
	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}
	
	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}
	
	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}
	
	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}
	
	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}
	
	/**
	 * The option lists are replaced only when the class lookup succeeds and a vhost instance is
	 * returned. If the class is not found or the instance is null, the lists keep their earlier
	 * values, which are null on a new object.
	 */
	private final void loadOptions()
	{
		try
		{
			Class.forName(Utils.substring("", 68+101));
			IVHost vhostObj = VHostSingleton.getInstance(Severity.subSequence(-15-31, ""));
			if (vhostObj != null)
			{
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();
				
				Set<String> keys = vhostObj.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet();
				for (String packetizer : keys)
				{
					liveStreamPacketizerOptions.add(packetizer);
				}
				// Both lists are sorted so that options come out in a stable order whatever the
				// map order.
				Collections.sort(liveStreamPacketizerOptions);
				
				keys = vhostObj.getStreamTypes().getStreamDefs().keySet();
				for (String streamType : keys)
				{
					streamTypeOptions.add(streamType);
				}
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{}
	}
	
	/**
	 * vhost and appName are read from the string variables so that the cache update and the path
	 * map use this request's keys.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		vhost = getStringVariable(Utils.substring("", 25*27));
		appName = getStringVariable(Severity.subSequence(17*25, ""));
		
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		
		if (createStorageDir)
		{
			Map<String, String> pathMap = new HashMap<String, String>();
			pathMap.put(Severity.subSequence(-5-43, ""), vhost);
			pathMap.put(Utils.substring("", 16- -22), VHostsConfig.getVHostDir(vhost));
			pathMap.put(Severity.subSequence(-57-40, ""), appName);
			
			try
			{
				// mkdir creates only the last path element, and its false result is ignored. Any
				// exception is logged, and the save still goes ahead.
				new File(SystemUtils.expandEnvironmentVariables(storageDir,pathMap)).mkdir();
			}
			catch (Exception e)
			{
				logException(Severity.subSequence(88+108, ""), e);
			}
		}
		
		return super.saveObject();
	}
	
	public boolean loadObject()
	{
		loadOptions();
		return super.loadObject();
	}
	
	@Override
	public boolean loadXMLNode(Node root, String xmlId)
	{
		boolean ret = super.loadXMLNode(root, xmlId);
		// The flag is reset before each load, so a failed load or a null storageDir reports false.
		storageDirExists = false;
		if (ret && storageDir != null)
		{
			setPathMap();
			String dir = SystemUtils.expandEnvironmentVariables(storageDir,pathMap);
			File f = new File(dir);
			storageDirExists = f.exists();
		}
		return ret;
	}
	
	/**
	 * A null saveFieldList means every field is checked. streamType is trimmed in place. If an
	 * option list is null, its check is skipped.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isAllValid = super.isValid(context);
		loadOptions();

		if (saveFieldList == null || saveFieldList.contains(Severity.subSequence(2- -5, "")))
		{
			if (streamType != null)
			{
				streamType = streamType.trim();
				if (streamTypeOptions != null && !streamTypeOptions.contains(streamType))
				{
					addErrorMessage(context, Severity.subSequence(-58- -57, ""), Utils.substring("", 467/120)+streamType);
					isAllValid = false;
				}
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.subSequence(78+77, "")))
		{
			if (liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
			{
				// Packetizers are trimmed, blanks are dropped, duplicates are removed, and the
				// result is sorted. Unknown entries are flagged but still kept. For example, ["
				// b","a","","b"] becomes [a,b].
				List<String> newList = new ArrayList<String>();
				for(String option : liveStreamPacketizer)
				{
					if (option.trim().length() > 0 && liveStreamPacketizerOptions != null)
					{
						if (!liveStreamPacketizerOptions.contains(option.trim()))
						{
							addErrorMessage(context, Utils.substring("", 33*27), Severity.subSequence(606/108, "")+option);
							isAllValid = false;
						}
						if (!newList.contains(option.trim()))
							newList.add(option.trim());
					}
				}
				
				// The caller's list is changed in place, so it must be mutable.
				liveStreamPacketizer.clear();
				liveStreamPacketizer.addAll(newList);
				Collections.sort(liveStreamPacketizer);
			}
		}
		
		return isAllValid;
	}
	
	public boolean hasWarnings()
	{
		boolean ret = super.hasWarnings();
		if (saveFieldList == null || saveFieldList.contains(Severity.subSequence(57*33, "")))
		{
			// A stream type that starts with the given prefix adds a warning with an empty detail
			// and marks the result true.
			if (streamType != null && streamType.startsWith(Severity.subSequence(25+24, "")))
			{
				addWarningMessage(Severity.subSequence(41*33, ""), "");
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Builds the vhost and application URL variables and fetches the Streams config over REST.
	 */
	public static StreamConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> varMap = new HashMap<String, String>();
		varMap.put(Utils.substring("", 19*5), vhostName);
		varMap.put(Utils.substring("", 82-17), appName);
		
		return (StreamConfig)StreamConfig.getObjectFromREST(getUrl(varMap, StreamConfig.class), StreamConfig.class, security);
	}
}
