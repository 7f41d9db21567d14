/*
 * Exposes one push-publish source stream of a virtual host over REST as JSON and XStream XML, and
 * stores its settings in the vhost's map file. In that file, each stream is a line that starts
 * with the source stream name, followed by a JSON object of options. Fields marked with
 * WMSJSONVariable are the stored options. loadObjectFromFile reads the stream's line into
 * extraOptions through loadExtraOptions, then moves each known entry into its field.
 * saveObjectToFile rebuilds the map from the file plus the non-default field values and rewrites
 * the whole file, while deleteObject drops the stream's lines. saveObjectToFile refreshes
 * vhostName and sourceStreamName from request variables before writing.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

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

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

/**
 * Because auto-detection is off, only fields carrying JsonProperty take part in JSON, and unknown
 * JSON properties are ignored rather than rejected. WMSConfig supplies the REST path template and
 * the name of the map file that getFilename appends to the vhost directory.
 */
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SourceStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig> {
	/**
	 * Kept out of XStream output and, having no JsonProperty, out of JSON as well. It selects the
	 * vhost directory and the stream list that exists() consults.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Identifies the stream: it is matched against the first token of each map-file line and is
	 * written as that line's prefix. It has no WMSJSONVariable, so it never lands inside the JSON
	 * options.
	 */
	@JsonProperty(value = "sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

	@JsonProperty(value = "profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name = "profile")
	protected String profile;
	@JsonProperty(value = "streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name = "streamName")
	protected String streamName;
	@JsonProperty(value = "host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name = "host")
	protected String host;
	@JsonProperty(value = "port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name = "port")
	protected String port;
	@JsonProperty(value = "application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name = "application")
	protected String applicationName;
	@JsonProperty(value = "applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name = "applicationInstance")
	protected String applicationInstance;
	@JsonProperty(value = "userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name = "userName")
	protected String userName;
	@JsonProperty(value = "password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name = "password")
	protected String password;

	@JsonProperty(value = "akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name = "akamai.network")
	protected String akamai_network;
	@JsonProperty(value = "akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name = "akamai.streamId")
	protected String akamai_streamId;
	/**
	 * On save, a boolean with a declared default is written only when it differs from that
	 * default, so false here leaves no entry in the file.
	 */
	@JsonProperty(value = "akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name = "akamai.sendToBackupServer", hasDefault = true, defaultBoolean = false)
	protected boolean akamai_sendToBackupServer = false;
	/**
	 * Defaults to true, so on save an entry is written only when this is set to false.
	 */
	@JsonProperty(value = "akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name = "akamai.HDNetwork", hasDefault = true, defaultBoolean = true)
	protected boolean akamai_HDNetwork = true;
	@JsonProperty(value = "akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name = "akamai.hostId")
	protected String akamai_hostId;
	@JsonProperty(value = "akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name = "akamai.eventName")
	protected String akamai_eventName;

	@JsonProperty(value = "adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name = "adaptiveGroups")
	protected String adaptiveGroups;

	@JsonProperty(value = "cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name = "cupertino.renditions")
	protected String cupertino_renditions;

	@JsonProperty(value = "sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name = "sendStreamCloseCommands", hasDefault = true, defaultBoolean = false)
	protected boolean sendStreamCloseCommands = false;
	@JsonProperty(value = "sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name = "sendOriginalTimecodes", hasDefault = true, defaultBoolean = false)
	protected boolean sendOriginalTimecodes = false;
	@JsonProperty(value = "originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name = "originalTimecodeThreshold")
	protected String originalTimecodeThreshold;

	@JsonProperty(value = "videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name = "videoPort")
	protected String videoPort;
	@JsonProperty(value = "audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name = "audioPort")
	protected String audioPort;
	@JsonProperty(value = "streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name = "streamWaitTimeout")
	protected String streamWaitTimeout;
	@JsonProperty(value = "rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name = "rtpWrap")
	protected String rtpWrap;
	/**
	 * On save, 63 matches defaultInt and is omitted, while 64 differs and is stored as the string
	 * "64".
	 */
	@JsonProperty(value = "timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name = "timeToLive", hasDefault = true, defaultInt = 63)
	protected int timeToLive = 63;

	/**
	 * After a load, this holds only the option entries that no annotated field claimed, or null if
	 * none are left. During a save, it is rebuilt as the full map that gets written.
	 */
	@JsonProperty(value = "extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	@JsonProperty(value = "debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name = "debugLog", hasDefault = true, defaultBoolean = false)
	protected boolean debugLog = false;
	@JsonProperty(value = "debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name = "debugPackets", hasDefault = true, defaultBoolean = false)
	protected boolean debugPackets = false;

	public PushPublishStreamConfig() {
		super();
		// Registers field-key mappings with the base class, using keys produced by Utils.substring
		// and Severity.subSequence.
		addFieldForKeyMap(Utils.substring("", 95 + 21), "");
		String fieldKey = Severity.subSequence(346 / 66, "");
		addFieldForKeyMap(fieldKey, fieldKey);
	}

	public PushPublishStreamConfig(String vhostName, String sourceStreamName) {
		super();
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;

		// vhostName and sourceStreamName enter the string key map before initUrl is called, which
		// is the order this constructor keeps.
		addToStringKeyMap(Utils.substring("", 62 - 44), vhostName);

		addToStringKeyMap(Utils.substring("", -17 - 29), sourceStreamName);

		initUrl();

		addFieldForKeyMap(Severity.subSequence(601 / 190, ""), "");
		String fieldKey = Utils.substring("", 813 / 188);
		addFieldForKeyMap(fieldKey, fieldKey);
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceStreamName() {
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName) {
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		this.videoPort = videoPort;
	}

	public String getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(String audioPort) {
		this.audioPort = audioPort;
	}

	public String getRtpWrap() {
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap) {
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network() {
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network) {
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId() {
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId) {
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer() {
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer) {
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork() {
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork) {
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands() {
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) {
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout) {
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public HashMap<String, Object> getExtraOptions() {
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions) {
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets() {
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId() {
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId) {
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName() {
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName) {
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	/**
	 * On a REST request, copies two request values into the string key map after the base class
	 * has initialised.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();

		String firstKey = Utils.substring("", 53*5);
		addToStringKeyMapFromRequest(firstKey);

		String secondKey = Severity.subSequence(1063 / 166, "");
		addToStringKeyMapFromRequest(secondKey);
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	protected String getBaseDir() {
		// Side effect: overwrites vhostName from a request variable every time a path is built, so
		// getFilename and deleteObject use the request's vhost rather than any value set earlier.
		vhostName = getStringVariable(Utils.substring("", 1171 / 235));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.substring("", 495 / 73);
	}
	
	public String getFilename() {
		return getBaseDir() + "" + getXMLFilename();
	}
	
	// True when the vhost's push publish map lists this source stream
	protected boolean exists() {
		boolean exists = false;
		// Loads the vhost's full stream list. If that load fails, the stream is reported as
		// absent.
		PushPublishStreamsConfig pushPublishConfig = new PushPublishStreamsConfig(vhostName);

		exists = pushPublishConfig.loadObject();
		if (exists) {
			exists = false;
			if (pushPublishConfig.getSourceStreams() != null) {
				for (ShortObject map : pushPublishConfig.getSourceStreams()) {
					// Uses OR so that one match anywhere in the list is enough, and duplicate ids
					// do no harm.
					exists |= map.getId().equals(sourceStreamName);
				}
			}
		}

		return exists;
	}	
	
	protected boolean loadObjectFromFile(String path) {
		// Fills extraOptions from the stream's line first, because each annotated field below is
		// populated by taking its entry out of that map.
		loadExtraOptions(path);
		
		try {
			for (Field field : getDeclaredFields()) {
				WMSJSONVariable wmsVar = null;
				Object value = null;
				if ((wmsVar = field.getAnnotation(WMSJSONVariable.class)) != null) {
					String key = wmsVar.name();
					String name = field.getName().replace("", "");
					if (key.isEmpty())
						key = name;
					// When PushPublishUtils returns a matching key, that entry is removed from the
					// map and becomes the field's value. When it returns null, the field keeps its
					// initial value and its name goes into missingVariables.
					String mapKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), key);
					if (mapKey != null)
						value = extraOptions.remove(mapKey);
					if (value != null) {
						// Stored values may be JSON numbers or booleans, so they are turned into
						// strings before parsing. For example, 64 becomes "64" for
						// Integer.parseInt. Boolean.parseBoolean gives true only for "true" in any
						// case.
						value = value + "";
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt((String)value));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong((String)value));
						else if (field.getType() == String.class)
							field.set(this, (String)value);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean((String)value));
						// Also drops an entry stored under the exact key, in case the matched map
						// key differed from it.
						extraOptions.remove(key);
					}
					else
						super.missingVariables.add(name);
				}
			}
			// Leftover entries are options without a field. An empty remainder becomes null, so
			// extraOptions reads as absent.
			if (extraOptions.size() == 0)
				extraOptions = null;
		}
		catch (Exception e) {
			logException(Severity.subSequence(386 / 126, ""), e);
		}		
		
		// Returns true even when reading or parsing fails; such failures are only logged.
		return true;
	}
	
	// Reads the JSON options stored for this source stream in the map file
	@SuppressWarnings("unchecked")
	private final void loadExtraOptions(String path) {
		try {
			File f = new File(path);
			if (f.exists()) {
				// Records the file's last-modified time as the object's version string.
				version = f.lastModified() + "";
				FileInputStream fstream = new FileInputStream(path);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				
				while ((line = br.readLine()) != null) {
					line = line.trim();
					// Blank lines and lines starting with '-' or '#' are skipped as comments.
					if (line.length() != 0 && line.charAt(0) != '-' && line.charAt(0) != '#') {
						String[] tokens = line.split("");
						// A line counts as this stream's only when its first token equals
						// sourceStreamName and more tokens follow. If several lines match, the
						// last one parsed wins.
						if (tokens.length > 1 && tokens[0].equals(sourceStreamName)) {
							ObjectMapper mapper = new ObjectMapper();
							// Lenient parsing accepts option objects with unquoted field names and
							// single-quoted strings.
							mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
							mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
							extraOptions = (HashMap<String, Object>)mapper.readValue(tokens[1], HashMap.class);
						}
					}
				}
				br.close();
			}
		} catch (Exception e) {
			logException(Severity.subSequence(772 / 248, ""), e);
		}
		
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		return super.saveNewObject();
	}
	
	protected WMSResponse saveObjectToFile(String path) {
		WMSResponse response = new WMSResponse();
		
		// In trade show mode, nothing is written, yet success is reported with a message.
		if (inTradeShowMode) {
			log.warn(Utils.substring("", 1664 / 239) + path + Severity.subSequence(41*3, ""));
			response.success = true;
			response.message = Severity.subSequence(1094 / 224, "");
			return response;
		}
		
		vhostName = getStringVariable(Severity.subSequence(28 + 13, ""));
		sourceStreamName = getStringVariable(Utils.substring("", 74 - 6));
		
		// Starts from an empty map, which stays empty if the file has no line for this stream. Any
		// extraOptions set on this object beforehand are replaced by what the file holds.
		extraOptions = new HashMap<String, Object>();
		
		loadExtraOptions(path);
		// One entry is removed from the loaded options before the fields are merged in.
		String removedKey = Utils.substring("", 96 - 46);
		extraOptions.remove(removedKey);
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			for (Field field : getDeclaredFields()) {
				WMSJSONVariable wmsVar = null;
				String value = null;
				if ((wmsVar = field.getAnnotation(WMSJSONVariable.class)) != null) {
					String name = field.getName();
					String key = wmsVar.name();
					if (key.isEmpty())
						key = name;
					// A null saveFieldList means every annotated field is considered. Otherwise
					// unlisted fields are skipped, and the values already loaded from the file
					// stay untouched for them.
					if (saveFieldList == null || saveFieldList.contains(name)) {
						value = null;
						if (field.get(this) != null)
							value = field.get(this).toString();
						// Null and empty values are never written, so an entry loaded from the
						// file for that key is kept as it was.
						if (value != null && !value.isEmpty()) {
							// Only values that differ from their declared default are written
							boolean valueNotDefault = !wmsVar.hasDefault();
							if (!valueNotDefault) {
								if (field.getType() == int.class)
									valueNotDefault = wmsVar.defaultInt()!=field.getInt(this);
								else if (field.getType() == long.class) {
								}
								else if (field.getType() == String.class) {
								}
								else if (field.getType() == boolean.class)
									valueNotDefault = wmsVar.defaultBoolean()!=field.getBoolean(this);
							}
							if (valueNotDefault) {
								extraOptions.put(key, value);
							}
						}
						
					}
				}
			}

			
			// Builds the stream's single line: the source stream name followed by the JSON
			// serialization of the merged options.
			String stringValue = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);
			
			// lineEnd comes from a system property and is appended after each line copied from the
			// existing file.
			String lineEnd = System.getProperty(Utils.substring("", 120 + 14));
			String contents = "";
			File f = new File(path);
			// A new file holds just this stream's line, with no line ending after it.
			if (!f.exists()) {
				f.createNewFile();
				contents = stringValue;
				
			}
			else {
				boolean found = false;
				FileInputStream fstream = new FileInputStream(path);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					// Blank and comment lines are copied through unchanged apart from trimming.
					// Every line that belongs to this stream is replaced by the new line.
					if (line.length() != 0 && line.charAt(0) != '-' && line.charAt(0) != '#') {
						String[] tokens = line.split("");
						if (tokens.length > 1 && tokens[0].equals(sourceStreamName)) {
							line = stringValue;
							found = true;
						}
					}
					contents+=line + lineEnd;
				}
				br.close();
				
				// A stream not already in the file is appended as the last line, without a line
				// ending.
				if (!found) {
					contents += stringValue;
				}
			}
			
			// Opens without append, so the whole file is rewritten with the rebuilt contents.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(path), false));
			bw.write(contents);
			bw.close();
			
			// Success is set only after the write; if an exception occurs it is logged and the
			// response is returned without success being set here.
			response.success = true;
		}
		catch (Exception e) {
			log.error(Utils.substring("", -34 - -22) + path, e);
		}
		
		return response;
	}
	
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		// In trade show mode, the file is left unchanged but success is still reported.
		if (inTradeShowMode) {
			logWarn(Utils.substring("", 23*43) + sourceStreamName + Utils.substring("", 51+120));
			response.success = true;
			response.message = Severity.subSequence(-49-54, "");
			return response;
		}

		// The read and rewrite run under readWriteLockObj, so callers that synchronize on the same
		// object cannot interleave with it.
		synchronized (readWriteLockObj) {
			try {
				// lineEnd is read from a system property and appended after every line that is
				// kept.
				String lineEnd = System.getProperty(Severity.subSequence(374/87, ""));

				String contents = "";
				FileInputStream fstream = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() != 0 && line.charAt(0) != '-' && line.charAt(0) != '#') {
						String[] tokens = line.split("");
						if (tokens.length > 1 && tokens[0].equals(sourceStreamName)) {
							// Every line belonging to this stream is dropped. All other lines,
							// including comments, are kept in order, trimmed.
							line = null;
						}
					}
					if (line != null)
						contents+=line + lineEnd;
				}
				br.close();

				// getFilename is called again here and refreshes vhostName from the request before
				// the file is truncated and rewritten.
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				bw.write(contents);
				bw.close();

				response.success = true;
			} 
			catch (Exception e) {
				log.error(Utils.substring("", 813/219) + sourceStreamName, e);
			}
		}
		return response;
	}
	
	
	/**
	 * Fills the two path placeholders from vhostName and id, builds the URL from the class's
	 * WMSConfig template, and fetches the stream's configuration from that URL.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String id, WMSClientSecurity security) {
		HashMap<String, Object> idMap = new HashMap<String, Object>();
		String firstKey = Utils.substring("", 127 + 63);
		idMap.put(firstKey, vhostName);
		String secondKey = Utils.substring("", 282/49);
		idMap.put(secondKey, id);
		String url = ConfigBase.getUrl(idMap, PushPublishStreamConfig.class);
		PushPublishStreamConfig cfg = (PushPublishStreamConfig)getObjectFromREST(url, PushPublishStreamConfig.class, security);
		return cfg;
	}

	@Override
	public int compareTo(PushPublishStreamConfig other) {
		// Orders configs by source stream name using String's lexicographic comparison.
		return sourceStreamName.compareTo(other.sourceStreamName);
	}
	
	@Override
	public boolean equals(Object other) {
		// Only the exact class or a String is compared: a config equals another config with the
		// same source stream name, or the name string itself. Anything else, including subclasses,
		// is unequal.
		if (other.getClass() == PushPublishStreamConfig.class)
			return sourceStreamName.equals(((PushPublishStreamConfig)other).sourceStreamName);
		else if (other.getClass() == String.class)
			return sourceStreamName.equals(((String)other));
		return false;
	}

}
