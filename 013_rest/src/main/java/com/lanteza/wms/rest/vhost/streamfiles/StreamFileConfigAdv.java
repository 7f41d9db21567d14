/*
 * Holds the advanced settings of one stream file in a virtual host, backed by a file that is
 * either a JSON map or a single plain-text line. Loading reads the file into the sorted
 * extraOptions map, copies each entry whose key matches a field's WMSJSONVariable name into that
 * field by reflection, and removes it, so only unmatched entries stay in the map. Saving re-reads
 * the same file first, so unknown entries survive, then merges the documented advanced settings
 * and writes the map back. The static getObjectFromREST helpers fill the REST location template
 * and fetch an instance remotely.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFileAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfile}.stream")
public class StreamFileConfigAdv extends ConfigBaseAdv {
	/**
	 * Virtual host name, set by the two-argument constructor and refreshed from request variables
	 * on every load and save.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String streamFile;

	/**
	 * Raw map filled by setPathMap with three entries: the stream file variable, the directory
	 * derived from it, and one further request variable.
	 */
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * Each annotated field below is bound to its file key through WMSJSONVariable during loadJSON,
	 * and carries its XML section, key and declared default in WMSXMLAdvSetting.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Common", name = "uri")
	@WMSJSONVariable(name = "uri")
	protected String uri;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Common", name = "streamTimeout", hasDefault = true, defaultInt = 12000)
	@WMSJSONVariable(name = "streamTimeout")
	protected int streamTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Common", name = "reconnectWaitTime", hasDefault = true, defaultInt = 3000)
	@WMSJSONVariable(name = "reconnectWaitTime")
	protected int reconnectWaitTime;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioPID", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsAudioPID")
	protected String mpegtsAudioPID;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsVideoPID", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsVideoPID")
	protected String mpegtsVideoPID;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsProgramID", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsProgramID")
	protected String mpegtsProgramID;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioLanguage", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "mpegtsAudioLanguage")
	protected String mpegtsAudioLanguage;
	/**
	 * Declares no default (hasDefault = false), so it stays 0 unless the file supplies a value.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioBitrate", hasDefault = false)
	@WMSJSONVariable(name = "mpegtsAudioBitrate")
	protected long mpegtsAudioBitrate;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsVideoBitrate", hasDefault = false)
	@WMSJSONVariable(name = "mpegtsVideoBitrate")
	protected long mpegtsVideoBitrate;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAudioIsAligned", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsAudioIsAligned")
	protected boolean mpegtsAudioIsAligned;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsVideoIsAligned", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsVideoIsAligned")
	protected boolean mpegtsVideoIsAligned;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsAdjustBFrameTimecodes", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsAdjustBFrameTimecodes")
	protected boolean mpegtsAdjustBFrameTimecodes;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsDropIncompleteVideoFrames", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "mpegtsDropIncompleteVideoFrames")
	protected boolean mpegtsDropIncompleteVideoFrames;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsLogIncompleteVideoFrames", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsLogIncompleteVideoFrames")
	protected boolean mpegtsLogIncompleteVideoFrames;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsMapTimeToSystemTime", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsMapTimeToSystemTime")
	protected boolean mpegtsMapTimeToSystemTime;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsMapTimeToSystemTimeWindow", hasDefault = true, defaultLong = 2000L)
	@WMSJSONVariable(name = "mpegtsMapTimeToSystemTimeWindow")
	protected long mpegtsMapTimeToSystemTimeWindow;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MPEG-TS", name = "mpegtsImportAC3", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "mpegtsImportAC3")
	protected boolean mpegtsImportAC3;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpTransportMode", hasDefault = true, defaultString = "udp")
	@WMSJSONVariable(name = "rtpTransportMode")
	protected String rtpTransportMode;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspValidationFrequency", hasDefault = true, defaultLong = 15000L)
	@WMSJSONVariable(name = "rtspValidationFrequency")
	protected long rtspValidationFrequency;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspFilterUnknownTracks", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtspFilterUnknownTracks")
	protected boolean rtspFilterUnknownTracks;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspStreamAudioTrack", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "rtspStreamAudioTrack")
	protected boolean rtspStreamAudioTrack;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspStreamVideoTrack", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "rtspStreamVideoTrack")
	protected boolean rtspStreamVideoTrack;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpDebugSession", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtpDebugSession")
	protected boolean rtpDebugSession;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpIgnoreProfileLevelId", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtpIgnoreProfileLevelId")
	protected boolean rtpIgnoreProfileLevelId;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtpIgnoreSPropParameterSets", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "rtpIgnoreSPropParameterSets")
	protected boolean rtpIgnoreSPropParameterSets;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspBindIpAddress", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "rtspBindIpAddress")
	protected String rtspBindIpAddress;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspRemoveUserInfo", hasDefault = true, defaultBoolean = true)
	@WMSJSONVariable(name = "rtspRemoveUserInfo")
	protected boolean rtspRemoveUserInfo;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspSessionTimeout", hasDefault = true, defaultInt = 8000)
	@WMSJSONVariable(name = "rtspSessionTimeout")
	protected int rtspSessionTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSP", name = "rtspConnectionTimeout", hasDefault = true, defaultInt = 8000)
	@WMSJSONVariable(name = "rtspConnectionTimeout")
	protected int rtspConnectionTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrSecureTokenOriginSharedSecret", hasDefault = true, defaultString = "")
	@WMSJSONVariable(name = "lsrSecureTokenOriginSharedSecret")
	protected String lsrSecureTokenOriginSharedSecret;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrCallFCSubscribe", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "lsrCallFCSubscribe")
	protected boolean lsrCallFCSubscribe;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrRemoveDefaultAppInstance", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "lsrRemoveDefaultAppInstance")
	protected boolean lsrRemoveDefaultAppInstance;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LiveStreamRepeater", name = "lsrResetOnStreamNotFound", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "lsrResetOnStreamNotFound")
	protected boolean lsrResetOnStreamNotFound;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "shoutcastCharacterEncoding", hasDefault = true, defaultString = "8859_1")
	@WMSJSONVariable(name = "shoutcastCharacterEncoding")
	protected String shoutcastCharacterEncoding;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "", hasDefault = true, defaultInt = 4)
	@WMSJSONVariable(name = "")
	protected int shoutcastMP3GroupCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "SHOUTcast-Icecast", name = "shoutcastSetTimecodesBasedOnSystemClock", hasDefault = true, defaultBoolean = false)
	@WMSJSONVariable(name = "shoutcastSetTimecodesBasedOnSystemClock")
	protected boolean shoutcastSetTimecodesBasedOnSystemClock;
	/**
	 * Sorted working copy of the file's entries: after loadJSON it holds only entries no field
	 * consumed, and during a save it is the map that gets written.
	 */
	@XStreamOmitField
	protected TreeMap<String,Object> extraOptions;

	/**
	 * The no-argument form sets no names, so they come from request variables in doInit and from
	 * the loaders.
	 */
	public StreamFileConfigAdv()
	{
		this.initUrl();
	}
	
	/**
	 * Both names are also put in the string key map under computed keys, so the URL setup and
	 * later getStringVariable lookups can see them.
	 */
	public StreamFileConfigAdv(String vHostName, String streamFile)
	{
		this.vhostName = vHostName;
		this.streamFile = streamFile;
		addToStringKeyMap(Utils.substring("", 13 * 61), vHostName);
		addToStringKeyMap(Utils.substring("", -49 - 33), streamFile);
		this.initUrl();
	}
	
	@Override
	protected void subConstructor(boolean isSettings)
	{
		// The base setup runs first, and the list of undocumented-property paths is then replaced
		// with an empty one for this type.
		super.subConstructor(isSettings);
		super.pathsForUndocumentedProperties = new ArrayList<String>();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation must run before two request values are copied into the string
		// key map, which later getStringVariable calls read.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 49 * 33));
		addToStringKeyMapFromRequest(Severity.subSequence(-14 - -63, ""));
	}
	
	public void setPathMap() {
		// The looked-up value is used twice: stored as-is and passed to VHostsConfig.getVHostDir
		// for the directory entry.
		String streamfile = getStringVariable(Utils.substring("", 725 / 110));
		pathMap = new HashMap();
		pathMap.put(Severity.subSequence(-12 - -26, ""), streamfile);
		pathMap.put(Severity.subSequence(975 / 233, ""), VHostsConfig.getVHostDir(streamfile));
		pathMap.put(Severity.subSequence(435 / 69, ""), getStringVariable(Severity.subSequence(-5 - -33, "")));
	}

	/**
	 * Builds the directory that holds the settings file: the virtual host root from VHostsConfig
	 * plus a fixed suffix.
	 */
	protected String getBaseDir() {
		String vhost = getStringVariable(Utils.substring("", 124 - 54));
		String vhostRoot = VHostsConfig.getVHostDir(vhost);
		return vhostRoot + Severity.subSequence(25 * 5, "");
	}

	@Override
	public String getFilename() {
		return getBaseDir() + getXMLFilename();
	}
	
	@Override
	protected boolean loadObjectFromFile(String filePath) {
		return this.loadJSON(filePath);
	}

	protected boolean loadJSON(String filePath) {
		// Names are refreshed from request variables, and extraOptions is reset before
		// loadExtraOptions runs, because the plain-line branch there adds to this map.
		boolean result = false;
		this.vhostName = getStringVariable(Severity.subSequence(13 * 53, ""));
		this.streamFile = getStringVariable(Utils.substring("", 13 * 61));
		this.extraOptions = new TreeMap<String,Object>();
		try
		{
			loadExtraOptions(filePath);
			// Each field with a WMSJSONVariable annotation takes its value from the entry of the
			// same key; a field with no entry is recorded in missingVariables by its Java name.
			for(Field field : this.getDeclaredFields())
			{
				WMSJSONVariable annotation;
				if ((annotation = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String key = annotation.name();
					String name = field.getName();
					// An empty annotation name falls back to the Java field name as the lookup
					// key.
					if(key.isEmpty())
						key = name;
					if(this.extraOptions.containsKey(key))
					{
						// Values are converted from their string form. Example: an entry 8000 for
						// an int field goes through Integer.parseInt, while a non-numeric value
						// throws and aborts the whole load with result false.
						String value = this.extraOptions.get(key).toString();
						if(field.getType() == int.class)
							field.setInt(this, Integer.parseInt(value));
						else if(field.getType() == long.class)
							field.setLong(this, Long.parseLong(value));
						else if(field.getType() == String.class)
							field.set(this, value);
						else if(field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(value));
						// The entry is removed even when the field type is none of the four
						// handled types, in which case the field is left unchanged.
						this.extraOptions.remove(key);
					}
					else
						this.missingVariables.add(name);
				}
			}
			// These blocks run after the reflection loop, so they only see keys that loop left in
			// extraOptions, and each moves one remaining entry into a String field and removes it.
			if(this.extraOptions.containsKey(Utils.substring("", 39 * 5)))
			{
				this.uri = this.extraOptions.get(Severity.subSequence(-10 + 57, "")).toString();
				this.extraOptions.remove(Utils.substring("", 17 * 51));
			}
			if(this.extraOptions.containsKey(Utils.substring("", 46 - 63)))
			{
				this.mpegtsProgramID = this.extraOptions.get(Utils.substring("", 57 * 63)).toString();
				this.extraOptions.remove(Severity.subSequence(54 - 36, ""));
			}
			if(this.extraOptions.containsKey(Utils.substring("", 13 * 7)))
			{
				this.mpegtsVideoPID = this.extraOptions.get(Utils.substring("", 117 - 15)).toString();
				this.extraOptions.remove(Severity.subSequence(-66 - -21, ""));
 			}
			if(this.extraOptions.containsKey(Severity.subSequence(42 + 47, "")))
 			{
				this.mpegtsAudioPID = this.extraOptions.get(Severity.subSequence(22 - 11, "")).toString();
 				this.extraOptions.remove(Utils.substring("", 40 + 67));
 			}
			if(this.extraOptions.containsKey(Utils.substring("", 70 - 17)))
 			{
				this.mpegtsAudioLanguage = this.extraOptions.get(Severity.subSequence(55 * 63, "")).toString();
 				this.extraOptions.remove(Severity.subSequence(31 * 7, ""));
 			}			
			// Reached only if every step above completed; any exception skips it and the method
			// returns false after logging.
			result = true;
		} catch (Exception e) {
			log.warn(Severity.subSequence(-61 - 16, "") + filePath, e); 
		}
		return result;
	}

	/**
	 * Fills extraOptions from the file at filePath, and leaves it untouched when the file does not
	 * exist.
	 */
	private final void loadExtraOptions(String filePath)
	{
		try
		{
			File file = new File(filePath);
			if (file.exists())
			{
				// The file's last-modified time, as a decimal string, becomes the object's
				// version.
				this.version = file.lastModified() + "";
				FileInputStream fstream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				// Only the first line is read, to choose the format; all three streams are closed
				// before parsing.
				String strLine = br.readLine();
				br.close();
				in.close();
				fstream.close();
				if(strLine != null)
				{
					// When this test passes, the whole file is parsed again as a JSON map with
					// unquoted field names allowed, replacing the map the caller created;
					// otherwise the trimmed first line is stored under a single fixed key.
					if(strLine.trim().startsWith(""))
					{
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						this.extraOptions = mapper.readValue(new File(filePath), TreeMap.class);
					}
					else
					{
						this.extraOptions.put(Severity.subSequence(179 / 37, ""), strLine.trim());
					}
				}
			}
		} catch (Exception e)
		{
			log.warn(Severity.subSequence(1272 / 198, "") + filePath, e);
		}
	}

	@Override
	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse result = new WMSResponse();
		// In trade-show mode nothing is written: a warning is logged and a successful response
		// with a message is returned.
		if (inTradeShowMode)
		{
			log.warn(Utils.substring("", 95 + 49) + filePath + Severity.subSequence(1476 / 239, ""));
			result.success = true;
			result.message = Severity.subSequence(1160 / 172, "");
			return result;
		}
		this.vhostName = getStringVariable(Severity.subSequence(-43 - 51, ""));
		this.streamFile = getStringVariable(Severity.subSequence(3 * 19, ""));
		// The file is reloaded into a fresh map so that entries not covered by documented settings
		// are written back unchanged.
		this.extraOptions = new TreeMap<String,Object>();
		loadExtraOptions(filePath);
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		try
		{
			// Only documented settings are merged: enabled ones overwrite their key with the
			// current value, and disabled ones delete their key.
			for (AdvancedSetting setting : this.advancedSettingsList)
			{
				if (setting.documented)
				{
					if (setting.enabled)
						this.extraOptions.put(setting.name, setting.value);
					else
						this.extraOptions.remove(setting.name);
				}
			}
			// When the map holds exactly one entry and it is under a particular key, that value is
			// written as plain text, matching the single-line form loadExtraOptions accepts; any
			// other content is written as JSON.
			if(this.extraOptions.containsKey(Utils.substring("", 7 * 43)) && this.extraOptions.size() == 1)
			{
				BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath), false));
				out.write(this.extraOptions.get(Severity.subSequence(110 - 75, "")).toString());
				out.close();
			}
			else
			{
				// JSON output uses unquoted field names and indentation, with keys in reverse
				// sorted order via descendingMap.
				mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);   
				mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
				mapper.writeValue(new File(filePath), extraOptions.descendingMap());
			}
		} catch (Exception e) {
			log.warn(Severity.subSequence(-60 - 9, "") + filePath, e);
		}
		// Exceptions from the merge and write are logged inside the try and do not change the
		// returned result.
		result.success = true;
		return result;
	}
	
	@Override
	public void initAdvancedSettings(boolean isFlashLiveStream) {
		super.initAdvancedSettings(isFlashLiveStream);
	}

	/**
	 * Fills the {vhost} and {streamfile} placeholders of the class's REST location through getUrl,
	 * then fetches and casts the remote object.
	 */
	public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamfile, WMSClientSecurity wmsClientSecurity)
	{
		HashMap tokenReplacementHashMap = new HashMap();
		tokenReplacementHashMap.put(Utils.substring("", 124 - 80), vhostName);
		tokenReplacementHashMap.put(Utils.substring("", 86 - 60), streamfile);
		String url = getUrl(tokenReplacementHashMap, StreamFileConfigAdv.class);
		return (StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, wmsClientSecurity);
	}
	
	/**
	 * Same as the three-argument form, except that a non-null, non-empty asUser is appended to the
	 * built URL.
	 */
	public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamfile, String asUser, WMSClientSecurity wmsClientSecurity)
	{
		HashMap tokenReplacementHashMap = new HashMap();
		tokenReplacementHashMap.put(Utils.substring("", 7 * 23), vhostName);
		tokenReplacementHashMap.put(Utils.substring("", -27 - -24), streamfile);
		String url = getUrl(tokenReplacementHashMap, StreamFileConfigAdv.class);
		if(asUser != null && !asUser.isEmpty())
			url += "" + asUser;
		return (StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, wmsClientSecurity);
	}
}
