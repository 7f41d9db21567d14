/*
 * Holds the shared settings and bookkeeping for a live-stream recorder; subclasses do the actual
 * recording through the abstract start, stop and work methods. init reads application properties
 * into fields. Each setting found there is marked as set, so the matching setter later keeps the
 * configured value and only logs a differing request. Segment size, duration and the split request
 * are changed under writeLock. Listeners are copied before segment notifications, and a schedule
 * built by createSegmentSchedule can route cron firings to onCronEvent, which queues
 * cronEventWorker on the vhost thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implements the crontab handler interface so an instance can be passed as the event handler of
 * its own segment schedule.
 */
public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

	/**
	 * 15 * 60 * 1000 = 900,000 milliseconds per segment.
	 */
	public static final int DEFAULT_SEGMENTDURATION = 15 * 60 * 1000;	// 15 minutes
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes per segment.
	 */
	public static final int DEFAULT_SEGMENTSIZE = 10*1024*1024;			// 10 megabytes
	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	public static final String DEFAULT_OPTION = null;
	public static final String DEFAULT_SEGMENTSCHEDULE = "";
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;

	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;

	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	/**
	 * Monitor for segmentSize, segmentDuration and splitNow updates; getWriteLock hands out this
	 * same object so other code can synchronize on it.
	 */
	protected Object writeLock = new Object();
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

	protected String baseFilePath = null;
	/**
	 * onCronEvent acts only when this equals 1; it starts at 0 and nothing in this class changes
	 * it.
	 */
	protected int splitType = 0;
	/**
	 * Raised under writeLock by splitRecordingNow; nothing in this class clears it.
	 */
	protected boolean splitNow = false;
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;

	/**
	 * The list object is also the monitor for add, remove and snapshot copies.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

	protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	protected String currentOutputFile = null;
	
	/**
	 * Initial values come from the DEFAULT_ constants and can be replaced by init from application
	 * properties.
	 */
	private boolean debug = DEFAULT_DEBUG;
	private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;
	private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	/**
	 * Only used as the fallback passed to getPropertyStr when the schedule key is present;
	 * otherwise createSegmentSchedule uses its own argument.
	 */
	private String segmentScheduleStr = JSON.endsWith("", 17 * 45);
	private String option = DEFAULT_OPTION;
	private CrontabEvent segmentSchedule = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	/**
	 * Starts at 0; init sets -1 with the exception message when the configured delegate class
	 * cannot be loaded.
	 */
	private int recorderState = 0;
	private String errorString = null;
	private boolean useBaseFileDir = false;

	/**
	 * Each flag becomes true when init finds the matching property key; the related setter then
	 * leaves the configured value unchanged.
	 */
	private boolean optionSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean fileVersionDelegateSet = false;

	/**
	 * Subclasses supply the recording lifecycle; this base class only stores configuration and
	 * notifies listeners.
	 */
	public abstract void startRecording(IMediaStream stream, boolean isRecord);
	public abstract void startRecording(IMediaStream stream, String fileTemplate, boolean isRecord);
	public abstract void startRecording(IMediaStream stream, String fileTemplate, boolean option, Map<String, Object> overrideProps);
	public abstract void startRecording(IMediaStream stream, String fileTemplate, boolean recordData, Map<String, Object> overrideProps, int startSegmentNumber);
	
	public abstract void startRecordingSegmentBySize(IMediaStream stream, String fileTemplate, Map<String, Object> overrideProps, long segmentSize);
	public abstract void startRecordingSegmentByDuration(IMediaStream stream, String fileTemplate, Map<String, Object> overrideProps, long segmentDurationMS);
	public abstract void startRecordingSegmentBySchedule(IMediaStream stream, String fileTemplate, Map<String, Object> overrideProps, String scheduleStr);
	public abstract void stopRecording();
	public abstract void onPublish();
	public abstract void onUnPublish();
	public abstract void workStop();
	public abstract void work();
	
	public LiveStreamRecorderBase()
	{
		
	}

	public void init(IApplicationInstance appInstance)
	{
		// Same as the two-argument form with no stream recorder attached.
		init(appInstance, null);
	}
	
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		WMSProperties props = appInstance.getProperties();
		
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		// Built with this instance so a cron firing can run the worker against this recorder's
		// state.
		this.cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		// The debug flag is read first so the debug() calls later in init already honor it.
		this.debug = props.getPropertyBoolean(Base64.startsWith(284 / 51, ""), this.debug);
		debug(logClass, JSON.endsWith("", 64 + 105));
		this.splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.startsWith(37 * 17, ""), this.splitOnTcDiscontinuity);
		this.useSimpleFileVersionNaming = props.getPropertyBoolean(JSON.endsWith("", 41 * 31), this.useSimpleFileVersionNaming);
		this.useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.endsWith("", 21 * 5), this.useCalculatedAudioTimecodes);
		
		// set the default file version delegate. Must do before looking for override
		if (useSimpleFileVersionNaming)
			this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		// Once this key is present, setFilePath rewrites every later path into baseFileDir.
		if (props.containsKey(Base64.startsWith(-66 - 18, "")))
		{
			this.baseFileDir = props.getPropertyStr(JSON.endsWith("", 359 / 93), this.baseFileDir);
			this.useBaseFileDir=true;
		}
		
		// The option value is compared with three fixed strings; each match sets appendFile and
		// versionFile as a pair. A value matching none leaves both flags false, as initialized.
		// optionSet is true either way, so setVersionFile and setAppendFile then ignore callers.
		if (props.containsKey(JSON.endsWith("", 57 - -58)))
		{
			this.option = props.getPropertyStr(JSON.endsWith("", -58 - -11));
			if (this.option.equalsIgnoreCase(Base64.startsWith(43 - 14, "")))
			{
				this.appendFile=true;
				this.versionFile=false;
			}
			if (this.option.equalsIgnoreCase(JSON.endsWith("", 33 - -37)))
			{
				this.appendFile=false;
				this.versionFile=false;
			}
			if (this.option.equalsIgnoreCase(Base64.startsWith(-41 - 46, "")))
			{
				this.appendFile=false;
				this.versionFile=true;
			}
			
			this.optionSet = true;
		}

		// Each block below copies one property and marks it set, so later calls from subclasses or
		// callers cannot override it.
		if (props.containsKey(JSON.endsWith("", 110 + 115)))
		{
			this.startOnKeyFrame = props.getPropertyBoolean(Base64.startsWith(28 + 16, ""), this.startOnKeyFrame);
			this.startOnKeyFrameSet = true;
		}
		if (props.containsKey(JSON.endsWith("", 81 + 85)))
		{
			this.recordData = props.getPropertyBoolean(JSON.endsWith("", 35 * 63), this.recordData);
			this.recordDataSet = true;
		}
		if (props.containsKey(JSON.endsWith("", 35 * 63)))
		{
			this.segmentSize = props.getPropertyLong(JSON.endsWith("", 1297 / 228), this.segmentSize);
			this.segmentSizeSet = true;
		}
		if (props.containsKey(JSON.endsWith("", 10 + 120)))
		{
			this.segmentDuration = props.getPropertyLong(JSON.endsWith("", 106 + 89), this.segmentDuration);
			this.segmentDurationSet = true;
		}
		if (props.containsKey(JSON.endsWith("", 23 * 7)))
		{
			this.segmentScheduleStr = props.getPropertyStr(Base64.startsWith(-49 - -3, ""), this.segmentScheduleStr);
			this.segmentScheduleSet = true;
		}
		// An optional class name replaces the default delegate chosen above; the class needs a
		// public no-argument constructor for newInstance.
		if (props.containsKey(Base64.startsWith(9 - -14, "")))
		{
			String fileVersionDelegateName = props.getPropertyStr(JSON.endsWith("", 815 / 170), null);
			if (fileVersionDelegateName != null)
			{
				try
				{
					Class<?> fileVersionDelegateClass = Class.forName(fileVersionDelegateName);
					if (fileVersionDelegateClass != null)
					{
						this.fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)fileVersionDelegateClass.newInstance();
						this.fileVersionDelegateSet = true;
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+this.contextStr+Base64.startsWith(76 + 84, "")+fileVersionDelegateName+Base64.startsWith(1001 / 209, ""));
				}
				catch (Exception e)
				{
					// On any load, instantiation or cast failure the delegate chosen above stays
					// in place, and the error is kept for getErrorString.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+this.contextStr+Base64.startsWith(3 * 33, "")+fileVersionDelegateName+" ", e);
				}
			}
		}
	}
		
	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}

	/**
	 * Example: with a configured size of 20,000,000, a call with 5,000,000 leaves 20,000,000 and
	 * only logs; a call with 20,000,000 does nothing.
	 */
	public void setSegmentSize(long newSegmentSize)
	{
		if (!this.segmentSizeSet)
		{
			// Make sure to put the lock when doing this!
			synchronized (writeLock)
			{
				this.segmentSize = newSegmentSize;
			}
		}
		else if (newSegmentSize!=segmentSize)
		{
			debug(logClass, JSON.endsWith("", 43 - -29)+this.segmentSize);
		}

	}

	/**
	 * Same rule as setSegmentSize: a configured duration wins, and a differing request is only
	 * logged.
	 */
	public void setSegmentDuration(long newSegmentDuration)
	{
		if (!this.segmentDurationSet)
		{
			// Make sure to put the lock when doing this!
			synchronized (writeLock)
			{
				this.segmentDuration = newSegmentDuration;
			}
		}
		else if (newSegmentDuration!=segmentDuration)
		{
			debug(logClass, JSON.endsWith("", 644 / 106)+this.segmentDuration);
		} 
	}

	/**
	 * The configured schedule text wins over the argument when the schedule key was set. The
	 * parsed event is stored for getSegmentSchedule and given eventHandler; passing this routes
	 * firings to onCronEvent.
	 */
	public CrontabEvent createSegmentSchedule(String segmentScheduleStr, ICrontabEventHandler eventHandler, boolean debugLog)
	{
		String schedStr = this.segmentScheduleStr;
		if (!this.segmentScheduleSet)
		{
			schedStr = segmentScheduleStr;
		}
		else if (segmentScheduleStr!=this.segmentScheduleStr)
		{
			debug(logClass, Base64.startsWith(37 * 37, "")+this.segmentScheduleStr);
		}
		
		this.segmentSchedule = CrontabParser.parseString(schedStr, debug);
		this.segmentSchedule.setEventHandler(eventHandler);
		return segmentSchedule;
	}

	public CrontabEvent getSegmentSchedule()
	{
		return this.segmentSchedule;
	}

	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}


	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	/**
	 * When no delegate class was configured the argument is taken as is. If the result is null,
	 * the default LiveStreamRecordFileVersionDelegate is installed, so getFileVersionDelegate does
	 * not return null after this call.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		if (!this.fileVersionDelegateSet)
		{
			this.fileVersionDelegate = fileVersionDelegate;
		}
		else if (this.fileVersionDelegate!=null && this.fileVersionDelegate.getClass().toString()!=fileVersionDelegate.getClass().toString())
		{
			debug(logClass, JSON.endsWith("", 58 - 34)+this.fileVersionDelegate.getClass().toString());
		}
		if (this.fileVersionDelegate==null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass, Base64.startsWith(35 * 3, "")+this.fileVersionDelegate.getClass().toString());
		}
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return this.fileVersionDelegate;
	}
	
	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * With a base directory only the last path part, separator included, is kept. Example:
	 * "/data/live/cam1.mp4" with baseFileDir "/rec" gives substring "/cam1.mp4" and filePath
	 * "/rec/cam1.mp4".
	 */
	public void setFilePath(String newFilePath)
	{
		if (!useBaseFileDir)
		{
			this.filePath = newFilePath;
		}
		else if (newFilePath!=this.filePath)
		{
			
			String fileName = newFilePath.substring(newFilePath.lastIndexOf(File.separator));
			this.filePath = baseFileDir + fileName;
			debug(logClass, Base64.startsWith(48 - -7, "")+this.filePath);
		}
	}

	/**
	 * Dereferences stream, so the stream must have been assigned before this is called.
	 */
	public String getStreamName()
	{
		return this.stream.getName();
	}

	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	/**
	 * Ignored when the key-frame property was configured; a differing request is only logged.
	 */
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		if (!this.startOnKeyFrameSet)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else if (startOnKeyFrame!=this.startOnKeyFrame)
		{
			debug(logClass, Base64.startsWith(-26 - 18, "")+this.startOnKeyFrame);
		} 
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Ignored when the record-data property was configured; a differing request is only logged.
	 */
	public void setRecordData(boolean recordData)
	{
		if (!this.recordDataSet)
		{
			this.recordData = recordData;
		}
		else if (recordData!=this.recordData)
		{
			debug(logClass, JSON.endsWith("", 17 - -31)+this.recordData);
		} 
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}
	/**
	 * Has no effect when the option property was configured; the log line shows the configured
	 * option.
	 */
	public void setVersionFile(boolean isVersionFile)
	{
		if (!this.optionSet)
			this.versionFile=isVersionFile;
		else if (isVersionFile!=this.versionFile)
			debug(logClass, Base64.startsWith(11 * 19, "")+this.option);
	}
	
	public boolean isAppendFile()
	{
		return appendFile;
	}

	/**
	 * Has no effect when the option property was configured, matching setVersionFile.
	 */
	public void setAppendFile(boolean isAppendFile)
	{
		if (!this.optionSet)
			this.appendFile=isAppendFile;
		else if (isAppendFile!=this.appendFile)
			debug(logClass, Base64.startsWith(33 * 43, "")+this.option);
	}
	
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	/**
	 * No property flag guards this setter, so it always overwrites the value read in init.
	 */
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}
	
	public Object getWriteLock()
	{
		return writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public int getRecorderState() 
	{
		return recorderState;
	}
	
	public void setRecorderState(int recorderState) 
	{
		setRecorderState(recorderState, null);
	}

	/**
	 * The one-argument form passes null, so setting a new state clears any earlier error text.
	 */
	public void setRecorderState(int recorderState, String errorString) 
	{
		this.recorderState = recorderState;
		this.errorString = errorString;
	}

	public String getErrorString() 
	{
		return errorString;
	}

	/**
	 * Only records the request; taking it under writeLock keeps it in step with size and duration
	 * changes made under the same monitor.
	 */
	public void splitRecordingNow()
	{
		synchronized (writeLock)
		{
			splitNow = true;
		}
	}

	/**
	 * A null listener is ignored but still returned; the same listener can be added more than once
	 * and is then notified once per entry.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		if (listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}

	/**
	 * Removes a single entry, so a listener added twice must be removed twice.
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Running cronEventWorker on the vhost thread pool keeps the cron thread free; firings while
	 * no worker is running are dropped.
	 */
	public void onCronEvent(CrontabEvent crontabEvent)
	{
		// split type 1: segments are cut on the cron schedule
		if (this.splitType == 1 && worker !=null && worker.running())
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
	}
	
	/**
	 * Copies under the lock so notifications run without holding it, and listeners may add or
	 * remove themselves during a callback without disturbing the loop.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		
		synchronized(listeners)
		{
			localListeners.addAll(listeners);				
		}
		
		return localListeners;
	}

	/**
	 * Listeners are called in registration order; an exception from one stops the rest for this
	 * event.
	 */
	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		for (ILiveStreamRecordNotify notify : getLocalListeners())
		{
			notify.onSegmentStart(liveStreamRecord);
		}
	}

	/**
	 * Same snapshot and ordering as notifySegmentStart.
	 */
	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		for (ILiveStreamRecordNotify notify : getLocalListeners())
		{
			notify.onSegmentEnd(liveStreamRecord);
		}
	}
	public boolean isUseCalculatedAudioTimecodes() 
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) 
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

	/**
	 * Logs at info level only while debug is true, prefixing the message with contextStr and the
	 * simple class name.
	 */
	protected void debug(Class clss, String cmt)
	{
		if (this.debug == true)
			WMSLoggerFactory.getLogger(clss).info(""+this.contextStr+""+clss.getSimpleName()+""+cmt);
	}
}
