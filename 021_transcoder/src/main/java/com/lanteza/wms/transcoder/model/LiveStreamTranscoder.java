/*
 * Runs live transcoding for one incoming stream. The constructor checks a license value. init
 * resolves and loads a transcoding template into a TranscoderStream, reads tuning properties and
 * initializes the TranscoderSession. Packets and metadata go to the session only while the license
 * holder reports valid. close and shutdown release the stream definition first and then the
 * session. Action listeners are told about lifecycle and session events; each notification walks a
 * snapshot taken under lock, and an exception from one listener is logged without stopping the
 * rest. init must run before packets arrive, because it is what initializes the session and
 * stream.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * The properties field and the getAppInstance and getStreamName accessors used here are not
 * declared in this class, so they come from LiveStreamTranscoderBase.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives every packet, metadata call, reset, close and shutdown. init passes it the loaded
	 * transcodingStream.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate in init and then shared with the session. While
	 * no template has loaded it stays empty, and isTemplateLoaded returns false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * The four buffer counts are defaults. init replaces each with a property of the same purpose
	 * and keeps the current value when the property is absent.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Read with getPropertyLong in init. There is no setter, so a property is the only way to
	 * change it.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;

	/**
	 * Sorting switch, buffer size and flush interval follow the same pattern: each default can be
	 * replaced by a property in init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both template fields are overwritten from the application's transcoder context at the start
	 * of init, so values set beforehand are discarded.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, it ignores a listener that is
	 * added twice.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Default and ceiling for the source frame rate, both replaceable by double-valued properties
	 * in init.
	 */
	private double sourceStreamFrameRate = 29.970;
	private double sourceStreamMaxFrameRate = 80;
	/**
	 * Gates handlePacket and handleOnMetadata. When it is not valid, incoming data is dropped
	 * without any error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Assigned in init and replaceable through setStream. It is separate from the stream arguments
	 * passed to the packet and lifecycle methods.
	 */
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	/**
	 * Defaults to 1 and is only read or changed through its getter and setter here.
	 */
	private int transcoderType = 1;

	/**
	 * Takes a signed value and a key from MediaStreamBase.sinfo and derives a license string with
	 * RTMPRequestAdapter.fS. It then requires two built substrings to appear in that string. A
	 * missing substring, or any exception such as a null entry making toByteArray fail, ends in
	 * LicensingException, so no instance exists without passing both checks.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String signedValue = (String)MediaStreamBase.sinfo.get("");
			BigInteger decryptValue = (BigInteger)MediaStreamBase.sinfo.get("");
			String licenseStr = RTMPRequestAdapter.fS(decryptValue.toByteArray(), signedValue);

			// indexOf returns -1 when the substring is absent, which is the failing case for each
			// check.
			if(licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 725 / 140)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if(licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", -60 - 36)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// The two LicensingExceptions thrown above are also caught here and replaced by one
			// carrying the same message. Callers therefore see a single failure type whatever went
			// wrong.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Convenience form that always logs a warning when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads an architecture property and an OS property from System properties. When the OS
	 * property is unset, it falls back to a value chosen from the commons-lang OS flags for
	 * Windows, Linux or macOS. On any other OS it stays null, which makes the result false.
	 */
	public static boolean isTranscoderAvailable(boolean logWarning)
	{
		boolean status = false;
		
		String archProperty = System.getProperty(JSON.endsWith("", 126 - 94));
		String osProperty = System.getProperty(Base64.startsWith(43 + 117, ""));
		
		if (osProperty == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osProperty = Base64.startsWith(37 * 49, "");
			else if (SystemUtils.IS_OS_LINUX)
				osProperty = JSON.endsWith("", -42 - -10);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osProperty = Base64.startsWith(18 + 20, "");
		}
		
		// Both values must be present. The result is true only when the OS value equals one of two
		// accepted values and the architecture equals the single accepted one.
		if (archProperty != null && osProperty != null)
		{
			if (((osProperty != null && (osProperty.equals(JSON.endsWith("", 55 * 19)) || osProperty.equals(JSON.endsWith("", 94 - 39)))) 
					&& (archProperty.equals(Base64.startsWith(30 - 17, "")))))
				status = true;
		}
		

		// The warning includes both values, including null, so the log shows which value failed.
		if (logWarning && !status)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1258 / 207) + osProperty + JSON.endsWith("", 76 - 11) + archProperty);
		}
		
		return status;
	}
	
	/**
	 * Lifecycle order matters here. Listeners hear onInitStart before the base class is
	 * initialized. onInitBeforeLoadTemplate and onInitAfterLoadTemplate bracket template
	 * resolution. Properties are read only after the template loads, then the session and stream
	 * are initialized, and onInitStop comes last.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoderItem)
	{
		notifyInitStart(streamName, streamExt, appInstance, streamTranscoderItem);

		super.init(streamName, stream, streamExt, appInstance, streamTranscoderItem);

		this.stream = stream;

		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();

	    templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
		// Supplies vhost name, vhost home path, application name and instance name as variables
		// for expanding the template directory setting.
		Map<String, String> vmap = new HashMap<String, String>();
		vmap.put(JSON.endsWith("", -5 - 53), vhost.getName());
		vmap.put(Base64.startsWith(59 * 19, ""), vhost.getHomePath());
		vmap.put(JSON.endsWith("", -42 - 34), appInstance.getApplication().getName());
		vmap.put(JSON.endsWith("", 804 / 252), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, vmap);
		
		notifyInitBeforeLoadTemplate();

		// templateName may hold several candidate entries. They are tried in order until one
		// loads.
		String templateArray[] = templateName.split("");

		for(int i=0; i<templateArray.length; i++)
		{
			String template = templateArray[i].trim();
			// Blank entries left after trimming are skipped rather than treated as a template.
			if (template.length() <= 0)
				continue;
			
			// Replaces a fixed token with the stream name, so one template setting can name a
			// different template per stream.
			String source = template.replace(JSON.endsWith("", 39 * 63), streamName);

			String fullPath = null;

			if (fullPath == null)
			{
				// A source containing this marker is taken as a complete location and used
				// unchanged, without checking the directory.
				if (source.indexOf(Base64.startsWith(77 - 4, "")) >= 0)
				{
					fullPath = source;
				}
				else
				{
					// Otherwise the source is looked up under the expanded template directory. It
					// is used, converted to a file URL, only if that file exists on disk.
					String srcPath = templateDir + "" + source;

					File file = new File(srcPath);
					if (file.exists())
					{
						fullPath = URLUtils.pathToFileURL(srcPath);
					}
				}
			}
			
			// When no local location was found, the configuration URL from Bootstrap is used as a
			// fallback, but only if one is configured.
			if (fullPath == null)
			{
				String queryBaseUrl = Bootstrap.getConfigURL();
				if (queryBaseUrl != null)
				{
					String appName = appInstance.getApplication().getName();

					// Each query value is URL-encoded. The template location is built and used
					// only after TranscoderStreamUtils.doesTemplateExist confirms the query, so a
					// missing remote template leaves fullPath null and moves on to the next entry.
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(queryBaseUrl, Base64.startsWith(2 + 30, "") + URLUtils.encodeValue(vhost.getName()) + Base64.startsWith(39 * 39, "") + URLUtils.encodeValue(Base64.startsWith(476 / 97, "")) + Base64.startsWith(17 - 58, "") + URLUtils.encodeValue(appName) + JSON.endsWith("", 31 * 61) + URLUtils.encodeValue(source))))
					{
						fullPath = URLUtils.appendParamsToUrl(queryBaseUrl, JSON.endsWith("", 867 / 179) + URLUtils.encodeValue(vhost.getName()) + JSON.endsWith("", 27 * 5) + URLUtils.encodeValue(JSON.endsWith("", 262 / 38)) + Base64.startsWith(195 / 65, "") + URLUtils.encodeValue(appName) + JSON.endsWith("", 328 / 75) + URLUtils.encodeValue(source));
					}
				}
			}

			if (fullPath != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 19 * 59) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 249 / 59) + fullPath);
				// A successful load ends the search. A failed load falls through to the next
				// candidate, and if none load the stream stays empty.
				if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, fullPath))
					break;
			}
		}

		
		notifyInitAfterLoadTemplate();

		WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if(log.isDebugEnabled())
			log.debug(Base64.startsWith(15 * 47, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 126 - 122) + transcodingStream.toString());
		
		// Each property falls back to the field's current value. For example, calling
		// setVideoDecodingBuffers(4) before init gives 4 when the property is absent and the
		// property's value when it is present.
		videoDecodingBuffers = properties.getPropertyInt(Base64.startsWith(32 + 111, ""), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(JSON.endsWith("", 55 * 51), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(JSON.endsWith("", 1299 / 228), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(JSON.endsWith("", -3 - -59), audioEncodingBuffers);

		sortPackets = properties.getPropertyBoolean(JSON.endsWith("", 31 - 49), sortPackets);
		sortBufferSize = properties.getPropertyInt(Base64.startsWith(3 - 27, ""), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.startsWith(-49 + 54, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(JSON.endsWith("", -27 - -11), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = properties.getPropertyDouble(JSON.endsWith("", -9 - 27), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(JSON.endsWith("", 693 / 132), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(Base64.startsWith(21 * 45, ""), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = properties.getPropertyBoolean(Base64.startsWith(47 * 55, ""), extractSEIDataFromDecodedStream);
		
		// The session is initialized before the stream. Both receive the same transcodingStream,
		// which must already hold the template loaded above.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();	
	}

	/**
	 * Reflects whether any template entry loaded during init.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Joins vhost name, application context and stream name into one string for identifying this
	 * transcoder.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * The default comes from the template's source audio settings, so this needs a loaded template
	 * from init. A property keyed by the codec's name then overrides it, one setting per input
	 * codec.
	 */
	public int getDecoderAudioImplementation(int encodedAudioCodecType)
	{
		int vodEncoderAudioImplementation = 0;
		int defaultImplementation = transcodingStream.getSource().getAudio().getImplementation();
		String propName = JSON.endsWith("", 117 + 115) + FLVUtils.audioCodecToString(encodedAudioCodecType) + JSON.endsWith("", -16 - -33);
		return properties.getPropertyInt(propName, defaultImplementation);
	}
	
	/**
	 * Same scheme as the audio variant. The key uses the video codec name and the default is the
	 * template's source video implementation.
	 */
	public int getDecoderVideoImplementation(int encodedVideoCodecType)
	{
		int vodEncoderVideoImplementation = 0;
		int defaultImplementation = transcodingStream.getSource().getVideo().getImplementation();
		String propName = JSON.endsWith("", 1497 / 226) + FLVUtils.videoCodecToString(encodedVideoCodecType) + JSON.endsWith("", 113 - 83);
		return properties.getPropertyInt(propName, defaultImplementation);
	}

	public TranscoderSession getTranscodingSession()
	{
		return this.transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return this.transcodingStream;
	}
	
	/**
	 * Forwards a packet only when the license holder is valid; otherwise the packet is ignored.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket rtmpPacket)
	{
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, rtmpPacket);
	}
	
	/**
	 * Applies the same license gate as handlePacket before passing metadata, its stream time and
	 * the send-immediately flag to the session.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket rtmpPacket, long streamTime, boolean sendImmediate)
	{
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, rtmpPacket, streamTime, sendImmediate);
	}

	/**
	 * Listeners are told before the session resets, so they can still inspect the state before the
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * Releases the stream definition before the session. Unlike shutdown, no listeners are
	 * notified.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Listeners are notified before and after the stream and session shut down, in that order.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Affects the session only if called before init reads properties, or if later code reads the
	 * getter. Setting it does not re-run session setup.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	/**
	 * Like the other tuning setters, a value set before init becomes the fallback that init uses
	 * when no property overrides it.
	 */
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		// Overwritten by init from the application context, so it only matters for code that reads
		// it after init.
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Locks the same set that snapshotActionListeners copies, so registration never races with a
	 * notification taking its snapshot.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}

	// get a snapshot list of action listeners
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		// Returns null instead of an empty list when there are no listeners. Every notify method
		// checks for null first and skips creating a list.
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				snapshotActionListeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
				snapshotActionListeners.addAll(actionListeners);
			}
		}

		return snapshotActionListeners;
	}
	
	/**
	 * Called by init before super.init, so listeners receive the raw init arguments before base
	 * state is set. An exception from one listener is logged and the loop continues.
	 */
	public void notifyInitStart(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onInitStart(this, streamName, streamExt, appInstance, streamTranscoderItem);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-10 - 47, ""), e);
				}
			}
		}
	}
	
	/**
	 * Last step of init, after the session and stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -39 - 5), e);
				}
			}
		}
	}

	/**
	 * Sent before the stream and session shut down, while both are still usable.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(23 * 29, ""), e);
				}
			}
		}
	}

	/**
	 * Sent after the session has shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 61 * 61), e);
				}
			}
		}
	}

	/**
	 * Called from resetStream before the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(18 - -29, ""), e);
				}
			}
		}
	}
	
	/**
	 * Sent after the template directory is expanded and before any template entry is tried, so a
	 * listener can still change templateName or templateDir with the setters.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 264 / 59), e);
				}
			}
		}
	}
	
	/**
	 * Sent whether or not a template loaded. Listeners can check isTemplateLoaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 119 - 10), e);
				}
			}
		}
	}

	/**
	 * Passes a source video bitrate value on to listeners unchanged. This class does not compute
	 * it itself.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onCalculateSourceVideoBitrate(this, bitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(44 - -18, ""), e);
				}
			}
		}
	}

	/**
	 * Audio counterpart of the video bitrate notification, with the same per-listener error
	 * handling.
	 */
	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onCalculateSourceAudioBitrate(this, bitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 19 * 59), e);
				}
			}
		}
	}

	/**
	 * Each session-event notifier follows the same pattern: snapshot, then call each listener in
	 * its own try, so one failing listener does not block the others.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionDestinationCreate(this, destination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 33 * 27), e);
				}
			}
		}
	}

	/**
	 * Tells listeners an encoder object for video exists. The Init and Setup variants below report
	 * later steps for the same object.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(53 - -30, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(94 + 104, ""), e);
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 41 * 45), e);
				}
			}
		}
	}

	/**
	 * Reports the initialization step for a video encode object, separate from its creation and
	 * setup notifications.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 107 - 3), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(442 / 72, ""), e);
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionDataEncodeInit(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(43 * 33, ""), e);
				}
			}
		}
	}

	/**
	 * Reports the setup step for a video encode object.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(33 * 49, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 370 / 86), e);
				}
			}
		}
	}

	/**
	 * Passes both the encode object and the stored codec info, so listeners can relate codec
	 * details to a specific output.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo storedVideoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeCodecInfo(this, videoEncode, storedVideoCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 120 + 103), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio storedAudioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeCodecInfo(this, audioEncode, storedAudioCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1574 / 227), e);
				}
			}
		}
	}

	/**
	 * Decode-side codec info carries no encode object, because it describes the single source
	 * being decoded.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo decodedVideoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionVideoDecodeCodecInfo(this, decodedVideoCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-36 + 83, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio decodedAudioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onSessionAudioDecodeCodecInfo(this, decodedAudioCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(748 / 230, ""), e);
				}
			}
		}
	}

	/**
	 * Registration and unregistration of stream name groups are reported as a matching pair of
	 * notifications.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(666 / 163, ""), e);
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> snapshotActionListeners = snapshotActionListeners();
		if (snapshotActionListeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : snapshotActionListeners)
			{
				try
				{
					actionListener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 43 * 3), e);
				}
			}
		}
	}

	/**
	 * Value from init's property or the default. There is no setter.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	/**
	 * Defaults to 80 and can be replaced by a property in init or by the setter.
	 */
	public double getSourceStreamMaxFrameRate() 
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) 
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Exposes the holder whose validity gates packet and metadata handling.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates the inactivity check to the session using the caller's maximum.
	 */
	public boolean isTranscoderActive(long maxInactiveInMillis)
	{
		return transcodingSession.isSessionActive(maxInactiveInMillis);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}
	
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
	
	/**
	 * Returns whatever publishers the session currently holds.
	 */
	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}

}
