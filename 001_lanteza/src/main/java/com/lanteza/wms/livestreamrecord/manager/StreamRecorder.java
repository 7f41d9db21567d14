/*
 * Controls file recording of one named stream in an application instance by wrapping a live-stream
 * recorder object, either the MP4 or the FLV variant, and driving it through create, start, split,
 * switch and stop. Construction settles the parameters and the debug flags, and registers the
 * parameters' notify listener. startFileRecording then fills in missing output settings, builds
 * and configures the internal recorder, and picks a segmentation mode. While a recording runs,
 * most getters read straight from the internal recorder. After stopRecorder they fall back to
 * values saved at stop time or to the parameters. Lifecycle and segment events go to a
 * synchronized listener list, always walked over a copy.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

@SuppressWarnings("rawtypes")
public class StreamRecorder implements IStreamRecorder
{
	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<StreamRecorder> logClass = StreamRecorder.class;
	
	/**
	 * Settings for the next recording. startFileRecording writes outputPath, outputFile,
	 * fileTemplate and fileVersionDelegate back into this object when they are null, so a caller
	 * that passed its own parameters sees those changes.
	 */
	private StreamRecorderParameters params = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream stream = null;
	private ILiveStreamRecord internalRecorder = null;
	/**
	 * Bridge registered on the internal recorder only when params.notifyListener is non-null. It
	 * is detached and cleared on stop, or when the last listener is removed.
	 */
	private ILiveStreamRecordNotify recordNotify = null;
	/**
	 * Cached state: -1 means a failed start, 0 is the initial value, 1 is set by stopRecorder, and
	 * 2 is set once recording starts. getRecorderState refreshes it from the internal recorder
	 * when one exists.
	 */
	private int recorderState = 0;
	/**
	 * Every change happens under a lock on this list. Notifications iterate over copies from
	 * getLocalListeners.
	 */
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	/**
	 * Both flags come from the application's recorder properties in initialize and default to
	 * false.
	 */
	private boolean debugMode = false;
	private boolean useSimpleFileVersion = false;
	/**
	 * The fields from here to endTime are saved in stopRecorder, so the getters can still report
	 * the finished recording after internalRecorder is set to null.
	 */
	private String lastFile = null;
	private long lastDuration = 0;
	private long lastSize = 0;
	private int lastSegmentNumber = 0;
	private DateTime startTime = null;
	/**
	 * Set only by stopRecorder, so it stays null until the first stop.
	 */
	private DateTime endTime = null;
	/**
	 * Context string captured once at construction and used as the prefix of debug messages.
	 */
	private String contextStr = null;
	
	/**
	 * Forwards segment start and end events from the internal recorder to this recorder's
	 * listeners. The ILiveStreamRecord argument is ignored because the owning StreamRecorder is
	 * stored here.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}
		
		@Override
		public void onSegmentStart(ILiveStreamRecord recorder)
		{
			this.recorder.notifySegmentStart();
		}
		
		@Override
		public void onSegmentEnd(ILiveStreamRecord recorder)
		{
			this.recorder.notifySegmentEnd();
		}	
	}

	/**
	 * Passes null parameters, so initialize builds defaults from appInstance.
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		initialize(appInstance, streamName, null);
	}

	/**
	 * A null params argument behaves like the two-argument constructor.
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		initialize(appInstance, streamName, params);
	}

	@Override
    public void createRecorder()
    {
		// Creating does no recording work; it logs, but only in debug mode, and fires
		// onCreateRecorder.
		debug(logClass, JSON.endsWith("", 59 - 49) + appInstance.getContextStr() + "" + streamName);
		notifyOnCreateRecorder();
    }
	
	@Override
	public void startRecorder()
	{
		// With no stream attached, nothing starts and the state is left unchanged; only a warning
		// is logged.
		if (stream != null)
		{
			startFileRecording();
			debug(logClass, JSON.endsWith("", 20 - 4) + appInstance.getContextStr() + "" + streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+Base64.startsWith(58 - 5, "")+appInstance.getContextStr()+""+streamName);		
		}
	}
	
	@Override
	public void switchRecorder(IMediaStream newStream) 
	{
		debug(logClass, JSON.endsWith("", -46 - 42) + contextStr + "" + streamName + Base64.startsWith(176 / 51, "") + newStream.getName());
		
		// Listeners hear about the switch while getStream still returns the old stream. The old
		// recording then stops and the new stream is started with the same params. Because the
		// first start filled in outputPath and outputFile, the restart reuses that path and file
		// name unless they are reset.
		notifyOnSwtichRecorder(newStream);
		stopRecorder();
		stream = newStream;
		startRecorder();
	}

	@Override
	public void stopRecorder()
	{
		if (internalRecorder != null)
		{
			// The file name, duration, size, segment number and start time below are read after
			// stopRecording, so they describe the final state of the file.
			internalRecorder.stopRecording();
			
			lastFile = internalRecorder.getCurrentFile();
			lastDuration = internalRecorder.getCurrentDuration();
			lastSize = internalRecorder.getCurrentSize();
			lastSegmentNumber = internalRecorder.getSegmentNumber();
			startTime = internalRecorder.getStartTime();
			endTime = DateTime.now();
			// 1 marks "stopped". getRecorderState returns this cached value because
			// internalRecorder is set to null below.
			recorderState = 1;
			
			if (recordNotify != null)
			{
				// Detaching the bridge keeps any late segment events from the discarded recorder
				// away from listeners.
				internalRecorder.removeListener(recordNotify);
				
				recordNotify = null;
			}
			
			debug(logClass, Base64.startsWith(227 / 37, "") + lastFile);
		}
		else
		{
			// Stopping with no active recorder still fires onStopRecorder below.
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+Base64.startsWith(49 * 31, "")+streamName);		
		}
		
		notifyOnStopRecorder();
		
		// Once this is null, every read-through getter switches to the saved values or the params,
		// and the next start builds a fresh recorder.
		internalRecorder = null;
	}
	
	@Override
	public void splitRecorder()
	{
		// Listeners are told before the split is requested, and are told even when no internal
		// recorder exists.
		notifyOnSplitRecorder();
		
		if (internalRecorder != null)
		{
			internalRecorder.splitRecordingNow();
			
			// getCurrentFile is read from the internal recorder right after the split request.
			debug(logClass, JSON.endsWith("", 126 + 74) + streamName + JSON.endsWith("", 9 * 17) + getCurrentFile());
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+Base64.startsWith(43 * 7, "")+streamName);		
		}
	}

	@Override
    public StreamRecorderParameters getRecorderParams()
    {
	    return params;
    }

	/**
	 * Only the reference is replaced; the listener list keeps whatever initialize registered from
	 * the previous params.
	 */
	public void setRecordParams(StreamRecorderParameters recordParams)
	{
		this.params = recordParams;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public int getRecorderState()
	{
		// Internal states -1 and 0 pass through unchanged, and internal 1 becomes 2. Any other
		// internal value, or no internal recorder, leaves the cached value, for example 1 after a
		// stop.
		if (internalRecorder != null)
		{ 
			// map the internal recorder's state to this recorder's state
			switch (internalRecorder.getRecorderState())
            {
				case -1:
					recorderState = -1;
	                break;
				case 0:
					recorderState = 0;
	                break;
				case 1:
					recorderState = 2;
	                break;
				default:
					break;
            }
		}
		
		return recorderState;
	}

	@Override
	public String getRecorderStateString()
	{
		// States -1, 0 and 2 each map to their own string. State 1 (stopped) and any other value
		// fall through to the default string.
		switch(getRecorderState())
		{
			case -1:
				return Base64.startsWith(1220 / 178, "");				
			case 0:
				return JSON.endsWith("", -66 - -40);				
			case 2:
				return Base64.startsWith(849 / 134, "");				
		}
		
		return JSON.endsWith("", -47 - -32);
	}

	@Override
	public void setInternalRecorder(ILiveStreamRecord recorder)
	{
		this.internalRecorder = recorder;
	}

	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener)
	{
	    // Null is ignored and the same argument is returned. A listener added twice is called
	    // twice per event.
	    if (listener != null)
	    {
	    	synchronized(listeners)
	    	{
	    		listeners.add(listener);
	    	}
	    }
	    
		return listener;
	}
	
	@Override
	public boolean removeListener(IStreamRecorderActionNotify listener)
	{
		boolean wasRemoved = false;
		
		synchronized(listeners)
		{
    		wasRemoved = listeners.remove(listener);
		}
		
		// When the last listener is removed, the segment bridge is detached as well. addListener
		// does not reattach it, so segment events stop for listeners added later in the same
		// recording.
		if (listeners.isEmpty() && internalRecorder != null && recordNotify != null)
		{
			internalRecorder.removeListener(recordNotify);
			
			recordNotify = null;
		}
		
		return wasRemoved;
	}

	@Override
	public boolean isStartOnKeyFrame()
	{
		// This getter and the similar ones below return the live recorder's value while recording,
		// and the configured params value otherwise.
		if (internalRecorder != null)
			return internalRecorder.isStartOnKeyFrame();
		
		return params.startOnKeyFrame;
	}

	@Override
	public boolean isRecordData()
	{
		if (internalRecorder != null)
			return internalRecorder.isRecordData();
		
		return params.recordData;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		if (internalRecorder != null)
			return internalRecorder.isMoveFirstVideoFrameToZero();
		
		return params.moveFirstVideoFrameToZero;
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		if (internalRecorder != null)
			return internalRecorder.isSplitOnTcDiscontinuity();
		
		return params.splitOnTcDiscontinuity;
	}

	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
	{
		// Always read from params, even while recording. startFileRecording may have replaced it
		// with a default delegate.
		return params.fileVersionDelegate;
	}

	@Override
	public String getSegmentationType()
	{
		if (internalRecorder != null)
		{
			// Split types 1 to 3 each map to one string, and any other value gets the default
			// string. The configured params value is used only when no recorder exists.
			switch(internalRecorder.getSplitType())
			{
				case 1:
					return Base64.startsWith(91 - 56, "");
				case 2:
					return Base64.startsWith(55 - 5, "");
				case 3:
					return JSON.endsWith("", 14 - -1);
				default:
					return JSON.endsWith("", 456 / 121);
			}
		}
			
		return params.segmentationType;
	}
	
	@Override
	public String getFileFormat()
	{
		if (internalRecorder != null)
		{
			// The format is inferred from the recorder class: the FLV class gives one string and
			// every other class gives the other.
			if (internalRecorder instanceof LiveStreamRecorderFLV)
				return JSON.endsWith("", 27 * 33);
			else
				return JSON.endsWith("", 57 * 53);
		}
		
		return params.fileFormat;
	}

	@Override
    public String getVersioningOption()
    {
		if (internalRecorder != null)
		{
			// The append flag is checked first, so a recorder with both flags set reports the
			// append option.
			if (internalRecorder.isAppendFile())
				return JSON.endsWith("", 43 * 41);
			else if (internalRecorder.isVersionFile())
				return JSON.endsWith("", 9 * 15);
			
			return JSON.endsWith("", 1550 / 233);
		}
			
	    return params.versioningOption;
    }

	@Override
	public long getSegmentSize()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentSize();
			
		return params.segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		// While recording, this returns the current file's duration, not the configured segment
		// duration.
		if (internalRecorder != null)
			return internalRecorder.getCurrentDuration();
			
		return params.segmentDuration;
	}
	
	@Override
	public String getSegmentScheduleString()
	{
		if (internalRecorder != null)
		{
			// Falls back to the configured schedule string when the recorder has no schedule
			// object.
			if (internalRecorder.getSegmentSchedule() == null)
				return params.segmentSchedule;
			
			return internalRecorder.getSegmentSchedule().getEventStr();
		}
		
		return params.segmentSchedule;
	}

	@Override
    public String getFilePath()
    {
		// The live recorder's path is used only when it is non-null; otherwise the path is
		// computed from params.
		if (internalRecorder != null && internalRecorder.getFilePath() != null)
			return internalRecorder.getFilePath();
		
		return getDefaultFilePath();
    }

	@Override
	public String getBaseFilePath()
	{
		if (internalRecorder != null)
			return internalRecorder.getBaseFilePath();
		
		return getDefaultFilePath();
	}
	
	@Override
	public String getCurrentFile()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentFile();
		
		return lastFile;
	}

	@Override
	public long getCurrentSize()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentSize();
				
		return lastSize;
	}

	@Override
	public long getCurrentDuration()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentDuration();
				
		return lastDuration;
	}

	@Override
	public int getSegmentNumber()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentNumber();
				
		return lastSegmentNumber;
	}

	@Override
	public DateTime getStartTime()
	{
		if (internalRecorder != null)
			return internalRecorder.getStartTime();
		
		return startTime;
	}

	@Override
	public DateTime getEndTime()
	{
		// Not read through, so it stays null during the first recording and keeps the previous
		// stop time during later ones.
		return endTime;
	}
	
	@Override
	public String getErrorString()
	{
		if (internalRecorder != null)
			return internalRecorder.getErrorString();
		
		// Errors are visible only while a recorder exists. After a stop, or a start that failed
		// the schedule check, this returns null.
		return null;
	}

	@Override
	public CrontabEvent getSegmentSchedule()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentSchedule();
		
		return null;
	}

	@Override
	public boolean isVersionFile()
	{
		if (internalRecorder != null)
			return internalRecorder.isVersionFile();
		
		// Before recording, both versioning flags come from comparing params.versioningOption with
		// a fixed constant.
		return (params.versioningOption == Base64.startsWith(555 / 81, ""));
	}

	@Override
	public boolean isAppendFile()
	{
		if (internalRecorder != null)
			return internalRecorder.isAppendFile();
		
		return (params.versioningOption == JSON.endsWith("", 473 / 69));
	}

	/**
	 * Looks up a boolean property on the stream type definition. The result is false when
	 * appInstance is null, no definition matches, or the property is absent.
	 */
	public static boolean isLiveRepeaterEdge(String streamName, IApplicationInstance appInstance)
	{
		boolean isEdge = false;
		
		if (appInstance != null)
		{
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);
			if (streamDef != null)
			   isEdge = streamDef.getProperties().getPropertyBoolean(Base64.startsWith(-62 - -61, ""), isEdge);
		}
		
		return isEdge;
	}
	
	/*
	 * Private
	 */
	
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recordParams)
	{
		// appInstance must be non-null, because its properties and context string are read right
		// away.
		WMSProperties streamRecorderProperties = appInstance.getStreamRecorderProperties();
		
		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();

		// When a property is missing, the current field value (false) is kept.
		debugMode = streamRecorderProperties.getPropertyBoolean(JSON.endsWith("", 51 * 43), debugMode);
		useSimpleFileVersion = streamRecorderProperties.getPropertyBoolean(Base64.startsWith(15 * 55, ""), useSimpleFileVersion);
		
		if (recordParams == null)
			this.params = new StreamRecorderParameters(appInstance);
		else
			this.params = recordParams;
		
		// A null notifyListener is skipped by addListener, so default params may leave the list
		// empty.
		this.addListener(this.params.notifyListener);
	}
	
	private final void startFileRecording()
	{
		// initialize reporting variables
		StreamRecorderParameters recordParams = this.params;
		// The possibly remapped name is used only in the logged settings summary, not in the file
		// name.
		String iStreamName = streamName;
		
		boolean appendFile = false;
		
		// map the stream name for live repeater edges
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
			iStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, iStreamName);

		// build the description of the recording settings for the log
		String recordName = JSON.endsWith("", 31 - 25);
		
		// Three segmentation types are matched case-insensitively, and any other value gets a
		// fallback label.
		if (recordParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", 25 * 37)))
			recordName += JSON.endsWith("", 116 - 19);
		else if (recordParams.segmentationType.equalsIgnoreCase(Base64.startsWith(850 / 199, "")))
			recordName += JSON.endsWith("", 233 / 43);
		else if (recordParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", 123 + 88)))
			recordName += JSON.endsWith("", 46 + 75);
		else
			recordName += Base64.startsWith(-26 - 14, "");
		
		recordName += Base64.startsWith(773 / 189, "") + iStreamName;
		
		if (recordParams.fileFormat == JSON.endsWith("", 28 + 91))
			recordName += JSON.endsWith("", 43 * 13);
		else 
			recordName += JSON.endsWith("", 670 / 198);
		
		recordName += JSON.endsWith("", 19 - 2) + recordParams.versioningOption;
		
		// output path
		if (recordParams.outputPath == null)
		{
			if (stream != null)
				recordParams.outputPath = stream.getStreamFileForWrite(stream.getName(), (recordParams.fileFormat == JSON.endsWith("", 21 * 57)) ? JSON.endsWith("", 28 + 31) : JSON.endsWith("", 398 / 97),stream.getQueryStr()).getParent();
			else
				recordParams.outputPath = appInstance.getStreamStorageDir();
		}
		
		// output file name
		if (recordParams.outputFile == null)
		{
			if (stream != null)
				recordParams.outputFile = stream.getStreamFileForWrite(stream.getName(), (recordParams.fileFormat == Base64.startsWith(103 - 84, "")) ? JSON.endsWith("", 5 + 71) : JSON.endsWith("", 98 - 49),stream.getQueryStr()).getName();
			else
				recordParams.outputFile = streamName + "" + recordParams.fileFormat;
		}
		
		recordName += JSON.endsWith("", 14 - -6) + recordParams.outputFile;
		recordName += Base64.startsWith(1085 / 238, "") + recordParams.outputPath;
		recordName += JSON.endsWith("", -27 - 55) + recordParams.startOnKeyFrame;
		recordName += Base64.startsWith(49 * 5, "") + recordParams.moveFirstVideoFrameToZero;
		recordName += Base64.startsWith(46 - 51, "") + recordParams.splitOnTcDiscontinuity;
		recordName += Base64.startsWith(24 + 25, "") + recordParams.recordData;
		recordName += Base64.startsWith(759 / 119, "") + recordParams.segmentDuration;
		recordName += Base64.startsWith(29 * 39, "") + recordParams.segmentSize;
		recordName += JSON.endsWith("", 628 / 155) + recordParams.segmentSchedule;
		
		if (recordParams.notifyListener != null)
			recordName += JSON.endsWith("", 29 * 11) + recordParams.notifyListener.getClass().getSimpleName();
		else
			recordName += Base64.startsWith(338 / 97, "");
		
		recordName += JSON.endsWith("", 21 * 63) + recordParams.fileTemplate;
		if (recordParams.fileVersionDelegate != null)
			recordName += Base64.startsWith(109 - 96, "") + recordParams.fileVersionDelegate.getClass().getSimpleName();
		else 
			recordName += Base64.startsWith(64 + 40, "");
		
		WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName()+""+appInstance.getContextStr()+JSON.endsWith("", 482 / 156) + recordName);
		
		// segment by schedule checks and validations
		if (recordParams.segmentationType == Base64.startsWith(-58 - 45, ""))
		{
			if (recordParams.segmentSchedule == null || recordParams.segmentSchedule.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+appInstance.getContextStr()+Base64.startsWith(41 - 30, "") + recordParams.segmentSchedule + JSON.endsWith("", 19 * 41));
				recorderState = -1;
				return;
			}
		}
		
		// start live stream recording
		if (internalRecorder == null)
		{
			// The MP4 recorder is used when fileFormat matches this constant; otherwise the FLV
			// recorder is used.
			if (recordParams.fileFormat == JSON.endsWith("", 29 + 55))
				internalRecorder = new LiveStreamRecorderMP4();
			else
				internalRecorder = new LiveStreamRecorderFLV();
			
			// init runs before any of the configuration setters below.
			internalRecorder.init(appInstance, this);
			internalRecorder.setDebug(debugMode);
			
			// Versioning has three outcomes: version files, append, or neither. appendFile is used
			// only by the unsegmented startRecording call.
			if (recordParams.versioningOption.equalsIgnoreCase(JSON.endsWith("", 88 + 19)))
			{
	    		internalRecorder.setVersionFile(true);
				appendFile = false;
			}
			else if (recordParams.versioningOption.equalsIgnoreCase(JSON.endsWith("", 45 * 47)))
			{
	    		internalRecorder.setVersionFile(false);
				appendFile = true;
			}
			else
			{
				internalRecorder.setVersionFile(false);
				appendFile = false;
			}
			
	    	internalRecorder.setMoveFirstVideoFrameToZero(recordParams.moveFirstVideoFrameToZero);
	    	internalRecorder.setStartOnKeyFrame(recordParams.startOnKeyFrame);
	    	internalRecorder.setRecordData(recordParams.recordData);
	    	internalRecorder.setSplitOnTcDiscontinuity(recordParams.splitOnTcDiscontinuity);
			
	    	// The bridge exists only when params had a notifyListener. Without it, no listener
	    	// receives segment events in this recording.
	    	if (recordParams.notifyListener != null)
		    {
				recordNotify = new LiveStreamRecordActionListener(this);
				internalRecorder.addListener(recordNotify);
		    }
	    	
	    	// The simple-version property overrides any delegate already in params. Otherwise a
	    	// default delegate is created only when none was set.
	    	if (useSimpleFileVersion)
	    		this.params.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
	    	else if (this.params.fileVersionDelegate == null)
	    		this.params.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	    	
	    	// For this delegate type, a configured template is pushed into the delegate. Otherwise
	    	// the delegate's template is copied back into params, so later logs and restarts
	    	// report it.
	    	if (this.params.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
	    	{	    		
	    		if (!StringUtils.isEmpty(recordParams.fileTemplate))
	    			((StreamRecorderFileVersionDelegate)this.params.fileVersionDelegate).setFileTemplate(recordParams.fileTemplate);
	    		else
	    			recordParams.fileTemplate = ((StreamRecorderFileVersionDelegate)this.params.fileVersionDelegate).getFileTemplate();  
	    	}
	    	
	    	// The full target is the output path, the platform separator, and the output file
	    	// name.
	    	String outputFileName = recordParams.outputPath + File.separator + recordParams.outputFile;
	    		    	    	
	    	// append the file format unless the name already ends with one of the known extensions
	    	String firstExt = Base64.startsWith(47 * 25, "");
	    	String secondExt = Base64.startsWith(27 * 59, ""); 
	    	
	    	// A name that already ends with either known extension, in lower or upper case, is
	    	// left as is. Otherwise fileFormat is appended directly, with no separator added.
	    	if (!outputFileName.endsWith(firstExt) && !outputFileName.endsWith(secondExt)
	    	&&	!outputFileName.endsWith(firstExt.toUpperCase())
	    	&&	!outputFileName.endsWith(secondExt.toUpperCase()))
	    		outputFileName += "" + recordParams.fileFormat;
	
	    	// Listeners are notified before the recording call is made.
	    	notifyOnStartRecorder();
	    	    		
    		if (internalRecorder != null)
    		{ 
		    	// The same three segmentation names pick the segmenting start call, with a
		    	// case-insensitive match. Any other value records a single file, with append mode
		    	// taken from the versioning choice.
		    	if (recordParams.segmentationType.equalsIgnoreCase(Base64.startsWith(641 / 146, "")))
		    		internalRecorder.startRecordingSegmentBySize(stream, outputFileName, null, recordParams.segmentSize);
		    	else if (recordParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", -17 - -55)))
		    		internalRecorder.startRecordingSegmentByDuration(stream, outputFileName, null, recordParams.segmentDuration);
		    	else if (recordParams.segmentationType.equalsIgnoreCase(JSON.endsWith("", 13 * 25)))
		    		internalRecorder.startRecordingSegmentBySchedule(stream, outputFileName, null, recordParams.segmentSchedule);
		    	else
		    		internalRecorder.startRecording(stream, outputFileName, appendFile);
	    		
	    		// Set right after the start call; later getRecorderState calls refine it from the
	    		// recorder.
	    		recorderState = 2;
    		}
		}
		else
			notifyOnStartRecorder();
	}
	
	/**
	 * Builds a path without starting anything. It may write a default fileFormat into params, and
	 * returns null when params is null. For example, with outputPath "/data", no outputFile and no
	 * live stream named "cam", the result is "/data", the separator, "cam" and fileFormat.
	 */
	protected String getDefaultFilePath()
	{
		String path = null;
		
		if (params != null)
		{
			if (StringUtils.isEmpty(params.fileFormat))
				params.fileFormat = JSON.endsWith("", -21 - -39);
	
			// The stream is looked up by name in the application, not taken from the stream field.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
	
			String outputPath = null;
			if (params.outputPath != null)
				outputPath = params.outputPath;
			else if (stream != null)
				outputPath = stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 1 - -48),	stream.getQueryStr()).getParent();
			else
				outputPath = appInstance.getStreamStoragePath();
	
			outputPath += File.separator;
	
			if (params.outputFile != null)
				path = outputPath + params.outputFile;
			else if (stream != null)
			{
				File streamFile = stream.getStreamFileForWrite(stream.getName(), params.fileFormat,	stream.getQueryStr());
				path = outputPath + streamFile.getName();
			}
			else
				path = outputPath + streamName + "" + params.fileFormat;
		}
				
		return path;
	}
	
	/*
	 * Notify actions
	 */
	
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		// The list is copied under the lock so callbacks run without holding it. A listener added
		// during a notification is first called on the next event.
		List<IStreamRecorderActionNotify> localList = new ArrayList<IStreamRecorderActionNotify>();
		
		synchronized(listeners)
		{
			localList.addAll(listeners);
		}
		
		return localList;
	}
	
	protected void notifySegmentStart()
	{
		// Called by the segment bridge when the internal recorder starts a new segment.
		List<IStreamRecorderActionNotify> localList = getLocalListeners();
		
		for (IStreamRecorderActionNotify notify : localList)
        {
			notify.onSegmentStart(this);
        }
	}
	
	protected void notifySegmentEnd()
	{
		for (IStreamRecorderActionNotify notify : getLocalListeners())
        {
			notify.onSegmentEnd(this);
        }
	}
	
	protected void notifyOnCreateRecorder()
	{
		for (IStreamRecorderActionNotify notify : getLocalListeners())
        {
			notify.onCreateRecorder(this);
        }
	}

	protected void notifyOnStartRecorder()
	{
		for (IStreamRecorderActionNotify notify : getLocalListeners())
        {
			notify.onStartRecorder(this);
        }
	}
	
	protected void notifyOnSplitRecorder()
	{
		for (IStreamRecorderActionNotify notify : getLocalListeners())
        {
			notify.onSplitRecorder(this);
        }
	}
	
	protected void notifyOnSwtichRecorder(IMediaStream newStream)
	{
		for (IStreamRecorderActionNotify notify : getLocalListeners())
        {
			notify.onSwitchRecorder(this, newStream);
        }
	}
	
	protected void notifyOnStopRecorder()
	{
		for (IStreamRecorderActionNotify notify : getLocalListeners())
        {
			notify.onStopRecorder(this);
        }
	}

	protected void debug(Class c, String msg)
	{
		if (debugMode)
			WMSLoggerFactory.getLogger(c).info("" + contextStr + "" + c.getSimpleName() + "" + msg);
	}
}
