/*
 * Exposes one live-stream recorder of an application instance as a REST resource that can be read
 * as JSON or XML, written to start a recording, or acted on to stop or split one. Reading
 * (loadObject) takes the vhost, application, instance and recorder names from the request. It
 * walks from the vhost singleton down to the application instance, finds the recorder in the
 * live-stream record manager's map, and copies its settings and running status into the fields.
 * Writing (saveObject) goes the other way: it turns the fields into StreamRecorderParameters and
 * starts a recording under the recorder name. The save, stop and split paths use the same
 * vhost-to-instance walk, and when they fail they log, set a not-found status and return null.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Recorder")
@WMSConfig(
		xmlFilename = "Application.xml", 
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}", 
		restVerbs = "GET,PUT"
		)
public class RecorderConfig extends ApplicationConfigBase implements Comparable<RecorderConfig> {

	@XStreamOmitField
	public static final String SEGMENT_NONE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_DURATION = "";
	
	@XStreamOmitField
	public static final String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_ERROR = "";
	
	@XStreamOmitField
	public static final String OPTION_APPEND = "";
	@XStreamOmitField
	public static final String OPTION_VERSION = "";
	@XStreamOmitField
	public static final String OPTION_OVERWRITE = "";
	
	@XStreamOmitField
	public static final String FORMAT_MP4 = "";
	@XStreamOmitField
	public static final String FORMAT_FLV = "";

	/**
	 * Identity of the recorder; instanceName and recorderName are also the values that loadObject
	 * and the actions use to find it.
	 */
	@JsonProperty ("recorderName")
	@XStreamAlias("RecorderName") 
	protected String recorderName;
	@JsonProperty("instanceName") 
	@XStreamAlias("InstanceName") 
	protected String instanceName;
	@JsonProperty ("applicationName")
	@XStreamAlias("ApplicationName") 
	protected String applicationName;

	/**
	 * Status values filled by loadObject from the running recorder; saveObject does not read them.
	 */
	@JsonProperty ("recorderState")
	@XStreamAlias("RecorderState") 
	protected String recorderState;
	@JsonProperty ("recorderErrorString")
	@XStreamAlias("RecorderErrorString") 
	protected String recorderErrorString;

	@JsonProperty ("defaultRecorder")
	@XStreamAlias("DefaultRecorder") 
	protected boolean defaultRecorder;

	/**
	 * Configuration fields: loadObject copies them from a running recorder, and saveObject
	 * translates them into StreamRecorderParameters.
	 */
	@JsonProperty ("segmentationType")
	@XStreamAlias("SegmentationType") 
	protected String segmentationType;
	@JsonProperty ("outputPath")
	@XStreamAlias("OutputPath") 
	protected String outputPath;
	@JsonProperty ("baseFile")
	@XStreamAlias("BaseFile") 
	protected String baseFile;
	@JsonProperty ("fileFormat")
	@XStreamAlias("FileFormat") 
	protected String fileFormat;
	/**
	 * Holds a class name. loadObject stores the canonical name of the recorder's delegate class,
	 * and saveObject passes the stored name to Class.forName and instantiates the class.
	 */
	@JsonProperty ("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate") 
	protected String fileVersionDelegateName;
	@JsonProperty ("fileTemplate")
	@XStreamAlias("FileTemplate") 
	protected String fileTemplate;

	// From StreamRecorderParameters
	@JsonProperty ("segmentDuration")
	@XStreamAlias("SegmentDuration") 
	protected long segmentDuration;
	/**
	 * saveObject passes on only one of duration, size and schedule, chosen by segmentationType.
	 */
	@JsonProperty ("segmentSize")
	@XStreamAlias("SegmentSize") 
	protected long segmentSize;
	@JsonProperty ("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	@JsonProperty ("recordData")
	@XStreamAlias("RecordData") 
	protected boolean recordData;
	@JsonProperty ("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame") 
	protected boolean startOnKeyFrame;
	@JsonProperty ("option")
	@XStreamAlias("Option") 
	protected String option;
	@JsonProperty ("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero") 
	protected boolean moveFirstVideoFrameToZero;

	/**
	 * Progress of the file being written, copied by loadObject and never sent back by saveObject.
	 */
	@JsonProperty ("currentSize")
	@XStreamAlias("CurrentSize") 
	protected long currentSize;
	@JsonProperty ("currentDuration")
	@XStreamAlias("CurrentDuration") 
	protected long currentDuration;
	@JsonProperty ("currentFile")
	@XStreamAlias("CurrentFile") 
	protected String currentFile;
	/**
	 * Held as formatted text rather than a date; it is empty when loadObject's state check matches
	 * or the recorder has no start time.
	 */
	@JsonProperty ("recordingStartTime")
	@XStreamAlias("RecordingStartTime") 
	protected String recordingStartTime;
	
	/**
	 * A shared, static formatter; Joda formatters are immutable, so every instance can use it at
	 * the same time.
	 */
	private static final DateTimeFormatter recordingStartTimeFormat = DateTimeFormat.forPattern(
			Severity.subSequence(-62 - -17, ""));
	
	/**
	 * The superclass records the vhost and application, and then the instance and recorder names
	 * are stored and added to the key maps. initUrl runs last, after every key has been
	 * registered.
	 */
	public RecorderConfig(String vHostName, String applicationName, String instanceName, String recorderName) {
		super(vHostName, applicationName);
		
		this.instanceName = instanceName;
		this.recorderName = recorderName;

		addFieldForKeyMap(Utils.substring("", 121 + 126), "");
		addToStringKeyMap(Utils.substring("", 13 * 61), instanceName);
		addFieldForKeyMap(Utils.substring("", -4 - 63), "");
		addToStringKeyMap(Severity.subSequence(86 + 77, ""), recorderName);
		
		initUrl();
	}

	/**
	 * No-argument form: it sets no names, so instanceName and recorderName stay null until
	 * loadObject reads them from the request or a setter supplies them.
	 */
	public RecorderConfig() {
		addFieldForKeyMap(Utils.substring("", 383 / 105), "", true);
		addFieldForKeyMap(Utils.substring("", 19 * 63), "", true);
	}
	
	/**
	 * The superclass runs first, then two key values are copied from the request, and setPathMap
	 * is called last, once both are in the key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 7 * 41));
		addToStringKeyMapFromRequest(Severity.subSequence(49 - 4, ""));
		setPathMap();
	}
	
	public boolean isDefaultRecorder() {
		return defaultRecorder;
	}
	
	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getRecorderState() {
		return recorderState;
	}

	public void setRecorderState(String recorderState) {
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString() {
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString) {
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule() {
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule) {
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate() {
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate) {
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime() {
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return this.fileVersionDelegateName;
	}
	
	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}
	
	public String getFileFormat() {
		return this.fileFormat;
	}
	
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when the vhost, application, instance and recorder all resolve; any
	 * missing link leaves rc false without an error.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = false;

		// All four names are read from request variables, replacing any that a constructor or
		// setter supplied.
		vhost = getStringVariable(Severity.subSequence(117 + 41, ""));
		appName = getStringVariable(Severity.subSequence(14 + 75, ""));
		instanceName = getStringVariable(Utils.substring("", -54 - 9));
		recorderName = getStringVariable(Utils.substring("", 74 + 122));

		try
		{
			// A class lookup that runs before any vhost access; if it fails, the
			// ClassNotFoundException is logged and no recorder is read.
			Class.forName(Severity.subSequence(1159 / 213, ""));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
		 		    	// A recorder name missing from the map leaves rc false, so the caller sees
		 		    	// the object as not loaded.
		 		    	Map<String, IStreamRecorder> recorders = vhostObj.getLiveStreamRecordManager().getRecordersMap(appInstanceObj);

		 		    	if (recorders.containsKey(recorderName))
		 		    	{
		 		    		loadObject(recorders.get(recorderName));
		 		    		rc = true;
		 		    	}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Only these three exception types are caught here; each is logged and rc stays false,
			// and any other exception propagates to the caller.
			logException(Severity.subSequence(46 - 49, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.subSequence(57 + 55, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.subSequence(1097 / 191, ""), e);
		}
		
		return rc;
	}

	/**
	 * Copies a running recorder into the fields. The argument is cast to IStreamRecorder, so any
	 * other type throws ClassCastException.
	 */
	public void loadObject(Object object)
	{
		IStreamRecorder recorder = (IStreamRecorder)object;
		
		// Maps the recorder's integer state to one of three strings: -1 and 2 each have their own
		// value, and every other code shares the default.
		switch (recorder.getRecorderState())
		{
		case -1:
			recorderState = Utils.substring("", 544 / 100);
			break;
		case 2:
			recorderState = Utils.substring("", 39 * 45);
			break;
		default:
			recorderState = Severity.subSequence(2 + 17, "");
			break;
		}
		
		// Each comparison ignores case, and any segmentation name that matches none of the three
		// checks gets the fallback value.
		String recorderSegmentationType = recorder.getSegmentationType();
		if (recorderSegmentationType.equalsIgnoreCase(Utils.substring("", 584 / 138)))
			segmentationType = Utils.substring("", 63 - 43);
		else if (recorderSegmentationType.equalsIgnoreCase(Utils.substring("", 20 - -52)))
			segmentationType = Severity.subSequence(442 / 66, "");
		else if (recorderSegmentationType.equalsIgnoreCase(Utils.substring("", -61 - -49)))
			segmentationType = Utils.substring("", 3 * 3);
		else
			segmentationType = Severity.subSequence(32 + 61, "");
		
		// Two versioning names are recognised case-insensitively; everything else falls to the
		// third option value.
		String versioningOption = recorder.getVersioningOption();
		if (versioningOption.equalsIgnoreCase(Severity.subSequence(32 - 2, "")))
			option = Severity.subSequence(43 * 51, "");
		else if (versioningOption.equalsIgnoreCase(Severity.subSequence(-54 - 5, "")))
			option = Severity.subSequence(25 * 31, "");
		else
			option = Utils.substring("", -60 - 44);
		
		// Splits the recorder's paths with java.io.File. For example, a file path /content/a.mp4
		// gives outputPath /content, and a base file path /content/b.mp4 gives baseFile b.mp4.
		outputPath = getParentPath(recorder.getFilePath());
		baseFile = getFileName(recorder.getBaseFilePath());
		// Upper-cased, so a recorder format of mp4 is reported as MP4.
		fileFormat = recorder.getFileFormat().toUpperCase();

		segmentDuration = recorder.getSegmentDuration();
		segmentSize = recorder.getSegmentSize();
		segmentSchedule = recorder.getSegmentScheduleString();
		recordData = recorder.isRecordData();
		startOnKeyFrame = recorder.isStartOnKeyFrame();
		recorderErrorString = recorder.getErrorString();
		moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();

		currentFile = recorder.getCurrentFile();
		currentSize = recorder.getCurrentSize();
		currentDuration = recorder.getCurrentDuration();
		
		// Relies on recorderState having been set by the switch above; when the state matches this
		// value or no start time exists, the time is reported as an empty string.
		if (recorderState.equals(Utils.substring("", 1675 / 242))
				|| recorder.getStartTime() == null)
			recordingStartTime = "";
		else
			recordingStartTime = recorder.getStartTime().toString(recordingStartTimeFormat);

		// Keeps a template already on this object and supplies a default only when it is null or
		// empty.
		fileTemplate = (StringUtils.isEmpty(fileTemplate)) ? Utils.substring("", 49 + 33) : fileTemplate;
		
		// Records the delegate's canonical class name. A LiveStreamRecordFileVersionDelegate also
		// supplies its own template, which replaces the value chosen just above.
		fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
			fileTemplate = ((LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate()).getFileTemplate();
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Orders recorders by name, ignoring case, so Rec1 and rec1 compare as equal.
	 */
	@Override
	public int compareTo(RecorderConfig other) {
		return recorderName.compareToIgnoreCase(other.recorderName);
	}

	/**
	 * Client-side lookup: it builds the resource URL from the server, vhost, application and
	 * instance keys, fetches it with the given security settings and casts the result.
	 */
	public static RecorderConfig getObjectFromREST(String server, String vhost, String applicationName, String instance, WMSClientSecurity wmsClientSecurity)
	{
		Map<String, String> defaultsKeyMap = new HashMap<String, String>();
		defaultsKeyMap.put(Severity.subSequence(-77 + 111, ""), server);
		defaultsKeyMap.put(Severity.subSequence(476 / 154, ""), vhost);
		defaultsKeyMap.put(Utils.substring("", -27 - -4), applicationName);
		defaultsKeyMap.put(Severity.subSequence(-64 - 52, ""), instance);

		// No recorder key is put into the map, so getUrl receives only these four values.
		String url = getUrl(defaultsKeyMap, RecorderConfig.class);
		return (RecorderConfig)getObjectFromREST(url, RecorderConfig.class, wmsClientSecurity);
	}

	/**
	 * Stops the named recorder on its application instance. The actionName argument does not
	 * affect what happens.
	 */
	public WMSResponse stopRecordingAction(String actionName)
	{
		// The message and success flag are set before the lookup. If the vhost, application or
		// instance is missing, this preset message is returned unchanged and nothing is stopped.
		WMSResponse response = new WMSResponse();
		response.message = Utils.substring("", 23 * 35);
		response.success = true;

		try
		{
			Class.forName(Severity.subSequence(1009 / 181, ""));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						// Stopping is done by the manager, using the instance and the recorder
						// name; the message then quotes that name.
						vhostObj.getLiveStreamRecordManager().stopRecording(appInstanceObj, recorderName);
						response.message = Utils.substring("", 1318 / 190) + recorderName + Severity.subSequence(1174 / 219, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// A failed class lookup and any other exception both replace the message; the
			// exception case uses the exception's own text.
			response.message = Utils.substring("", -65 - 1);
			logException(Utils.substring("", 297 / 44), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.substring("", 520 / 147), e);
		}

		// When isSuccess is false, the method logs, sets 404 and returns null instead of a
		// response body.
		if (response.isSuccess())
		{
			logInfo(Severity.subSequence(893 / 243, "") + response.message);
		}
		else
		{
			logError(Utils.substring("", 4 - -32) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * The same lookup as stopRecordingAction, but it calls splitRecording so the manager can start
	 * a new segment for the named recorder.
	 */
	public WMSResponse splitRecordingAction(String actionName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.substring("", -59 - -12);
		response.success = true;

		try
		{
			Class.forName(Utils.substring("", -52 + 64));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						// Splitting uses the same instance and recorder name that
						// stopRecordingAction passes to stopRecording.
						vhostObj.getLiveStreamRecordManager().splitRecording(appInstanceObj, recorderName);
						response.message = Severity.subSequence(607 / 89, "") + recorderName + Severity.subSequence(-57 + 122, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.substring("", 867 / 133);
			logException(Severity.subSequence(27 * 7, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.substring("", 45 + 104), e);
		}

		if (response.isSuccess())
		{
			logInfo(Utils.substring("", 340 / 97) + response.message);
		}
		else
		{
			logError(Utils.substring("", 61 - -59) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * Starts a recording using this object's fields. It returns a response only when
	 * startRecording is reached; otherwise it logs, sets 404 and returns null.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
		
		// Only vhost and appName are read again from the request. instanceName and recorderName
		// keep whatever values the object already holds.
		vhost = getStringVariable(Utils.substring("", 59 * 37));
		appName = getStringVariable(Utils.substring("", -22 + 99));

    	try
    	{
   			Class.forName(Utils.substring("", 38 - 53));
   			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						String id = vhost + "" + appInstanceObj.getContextStr();
						
						// With a null segmentationType, no parameters are built, startRecording is
						// not called, and success is never set in this method.
						if (segmentationType != null)
						{
							StreamRecorderParameters recorderParameters = new StreamRecorderParameters(appInstanceObj);
							// Each recognised type copies only its own setting: schedule, duration
							// or size. The other two stay as the StreamRecorderParameters
							// constructor left them, and an unrecognised type gets the fallback
							// segmentation value.
							if (segmentationType.equals(Utils.substring("", 32 + 48)))
							{
								recorderParameters.segmentationType = Severity.subSequence(-63 - -56, "");
								recorderParameters.segmentSchedule = segmentSchedule;
							}
							else if (segmentationType.equals(Utils.substring("", -17 - -53)))
							{
								recorderParameters.segmentationType = Severity.subSequence(44 - 23, "");
								recorderParameters.segmentDuration = segmentDuration;
							}
							else if (segmentationType.equals(Utils.substring("", 29 * 23)))
							{
								recorderParameters.segmentationType = Utils.substring("", 104 + 36);
								recorderParameters.segmentSize = segmentSize;
							}
							else
							{
								recorderParameters.segmentationType = Severity.subSequence(109 + 38, "");
							}
							
							// The versioning option is compared case-sensitively here, unlike the
							// case-insensitive mapping in loadObject. Two values are recognised
							// and everything else maps to the third.
							if (option.equals(Severity.subSequence(793 / 188, "")))
							{
								recorderParameters.versioningOption = Severity.subSequence(19 * 43, "");
							}
							else if (option.equals(Utils.substring("", 1457 / 252)))
							{
								recorderParameters.versioningOption = Severity.subSequence(10 + 96, "");
							}
							else
							{
								recorderParameters.versioningOption = Utils.substring("", 615 / 148);
							}
		
							recorderParameters.recordData = recordData;
							recorderParameters.startOnKeyFrame = startOnKeyFrame;
							recorderParameters.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
		
							// Empty or null paths are skipped, so the defaults set by the
							// StreamRecorderParameters constructor stay in place.
							if (!StringUtils.isEmpty(outputPath))
								recorderParameters.outputPath = outputPath;
							
							if (!StringUtils.isEmpty(baseFile))
								recorderParameters.outputFile = baseFile;
							
							// Exact, case-sensitive match against one format name; every other
							// value, including other casings, selects the second format.
							if (fileFormat.equals(Severity.subSequence(1094 / 202, "")))
								recorderParameters.fileFormat = Severity.subSequence(523 / 165, "");
							else
								recorderParameters.fileFormat = Utils.substring("", 119 + 111);
							
							if (!StringUtils.isEmpty(fileTemplate))
								recorderParameters.fileTemplate = fileTemplate;
							
							// The class is loaded with initialize set to false through this
							// class's loader. Only classes assignable to
							// IStreamRecorderFileVersionDelegate are created, through their
							// no-argument constructor. Any other class only logs a warning, and
							// any exception is logged; in both cases the recording still starts
							// without a delegate set here.
							if (!StringUtils.isEmpty(fileVersionDelegateName))
							{
								try
								{
									Class<?> clazz = Class.forName(fileVersionDelegateName, false, RecorderConfig.class.getClassLoader());
									if (clazz != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(clazz))
									{
										recorderParameters.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)clazz.newInstance();
									}
									else
									{
										logWarn(Utils.substring("", 970 / 217) + fileVersionDelegateName + Severity.subSequence(657 / 114, "")); 
									}
								}
								catch (Exception e) 
								{
									logException(Severity.subSequence(43 * 37, "") + fileVersionDelegateName + " ", e);
								}
							}
							
							// Reached only after every parameter above has been filled in; success
							// is set only if this call returns without throwing.
							vhostObj.getLiveStreamRecordManager().startRecording(appInstanceObj, recorderName, recorderParameters);
		
							response.success = true;
						}
					}
				}
			}
    	}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.substring("", 1071 / 167);
			logException(Severity.subSequence(1056 / 163, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.substring("", 27 - -11), e);
		}

		// On success, the message is replaced by a fixed text before it is logged.
		if (response.isSuccess())
		{
			response.message = Severity.subSequence(657 / 194, "");
			logInfo(Severity.subSequence(356 / 54, "") + response.message);
		}
		else
		{
			logError(Severity.subSequence(-17 - -6, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}


    /**
     * Returns true without looking the recorder up; loadObject and the actions do that lookup
     * themselves.
     */
    @Override
    public boolean exists()
    {
    	return true;
    }
    
	/**
	 * Returns null for a null path and an empty string for a path with no parent, so a bare name
	 * like a.mp4 gives an empty string.
	 */
	private static String getParentPath(String filePath) {
		
		if (filePath != null) {
			String parentPath = new File(filePath).getParent();
			if (parentPath == null)
				return "";
			return parentPath;
		}
		return null;
	}
	
	/**
	 * Returns the last element of the path, or null for a null path; /content/a.mp4 gives a.mp4.
	 */
	private static String getFileName(String filePath) {
		
		if (filePath != null)
			return new File(filePath).getName();
		else
			return null;
	}
	
}
