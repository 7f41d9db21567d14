/*
 * Builds a REST/XML snapshot of one application instance by walking the live vhost, application
 * and instance objects. loadObject reads the vhost, application and instance names from request
 * variables and resets four lists. It then fills incoming streams from the media-caster stream
 * manager and from non-play streams, and outgoing streams from play streams. It fills stream
 * groups from the stream map's name groups and recorders from the vhost's record manager, then
 * sorts every list. The argument constructor prepares key maps and URL for client-side use, doInit
 * does the same from the request on the server side, and startAction starts the instance and
 * reports the result as a WMSResponse.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.livestreamrecord.RecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}",
	restVerbs = "GET,PUT",
	xmlFilename = "Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;

	/**
	 * Stays null until loadObject or deserialization fills it, and the lookup methods below
	 * iterate it without a null check, so they need it set first.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<RecorderConfig> recorders = null;

	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	/**
	 * Registers one key field with an empty value but, unlike the argument constructor, stores no
	 * instance name and does not call initUrl.
	 */
	public InstanceConfig()
	{
		this.addFieldForKeyMap(Severity.subSequence(209/45, ""), "");
	}

	/**
	 * The key field and the instance name go into the key maps first, and initUrl runs last, after
	 * both are filled.
	 */
	public InstanceConfig(String vhost, String appName, String instanceName)
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.addFieldForKeyMap(Severity.subSequence(1335/236, ""), "");
		this.addToStringKeyMap(Severity.subSequence(37+22, ""), instanceName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base setup, the key value is taken from the request attributes rather than
		// from a constructor argument.
		addToStringKeyMapFromRequest(Severity.subSequence(61- -17, ""));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}

	public List<RecorderConfig> getRecorders()
	{
		return recorders;
	}
	
	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}
	
	/**
	 * Linear scan that returns the first stream whose name matches exactly (case-sensitive), or
	 * null when none does.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig stream = null;
		for (IncomingStreamConfig incomingStream : incomingStreams)
		{
			if (incomingStream.getStreamName().equals(streamName))
			{
				stream = incomingStream;
				break;
			}
		}
		return stream;
	}
	
	/**
	 * Despite its name, this searches the outgoing streams, with the same first-match,
	 * case-sensitive, null-if-absent rules.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig stream = null;
		for (OutgoingStreamConfig outgoingStream : outgoingStreams)
		{
			if (outgoingStream.getStreamName().equals(streamName))
			{
				stream = outgoingStream;
				break;
			}
		}
		return stream;
	}
	
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig group = null;
		for (StreamGroupConfig streamGroup : streamGroups)
		{
			// Compares the group's groupName field directly, so a group with a null name throws
			// here.
			if (streamGroup.groupName.equals(groupName))
			{
				group = streamGroup;
				break;
			}
		}
		return group;
	}


	@Override
	public boolean loadObject()
	{
		boolean success = false;

		// Request variables override whatever the constructor stored, so the values used below are
		// the ones from the current request.
		this.vhost = this.getStringVariable(Severity.subSequence(93-71, ""));
		this.appName = this.getStringVariable(Severity.subSequence(388/61, ""));
		this.instanceName = this.getStringVariable(Severity.subSequence(-56-12, ""));
		
		// The lists are replaced before the lookup, so they are empty rather than null even when
		// loadObject returns false.
		this.incomingStreams = new ArrayList<IncomingStreamConfig>();
		this.outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		this.streamGroups = new ArrayList<StreamGroupConfig>();
		this.recorders = new ArrayList<RecorderConfig>();

		try
		{
			// If this class lookup fails, the catch below logs it, the lists stay empty and the
			// method returns false.
			Class.forName(Severity.subSequence(96+38, ""));
			
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(this.appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						
						// The TreeSet copy gives the caster names in sorted order without
						// duplicates and a quick contains check for the loop below.
						SortedSet<String> lmediaCasterStreamManager = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
						
						for(String mediaCasterName:lmediaCasterStreamManager)
						{
							IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(this.vhost, this.appName,this.instanceName,mediaCasterName);
							// A caster stream is kept only when its own loadObject succeeds.
							if (incomingStreamConfig.loadObject())
								this.incomingStreams.add(incomingStreamConfig);
						}

						MediaStreamMap streamTable = appInstance.getStreams();
						if (streamTable != null)
						{
							for (IMediaStream stream : streamTable.getStreams())
							{
								if (stream.isPlay())
								{
									// Play streams count as outgoing, and the result of loadObject
									// is ignored, so each one is added regardless.
									OutgoingStreamConfig outgoingStreamConfig = new OutgoingStreamConfig(this.vhost, this.appName,this.instanceName,stream.getName());
									outgoingStreamConfig.loadObject();
									outgoingStreams.add(outgoingStreamConfig);
								}
								else {
									// Names already taken from the media-caster manager are
									// skipped, so such a stream appears only once in
									// incomingStreams.
									if (lmediaCasterStreamManager.contains(stream.getName()))
										continue;
									IncomingStreamConfig incomingStreamConfig = new IncomingStreamConfig(this.vhost, this.appName,this.instanceName,stream.getName());
									if (incomingStreamConfig.loadObject())
										this.incomingStreams.add(incomingStreamConfig);
								}
							}
							
							Set<MediaStreamMapGroup> streamGroupTable = streamTable.getNameGroups();
							if (streamGroupTable != null)
							{
								for (MediaStreamMapGroup streamGroup : streamGroupTable)
								{
									StreamGroupConfig streamGroupConfig = new StreamGroupConfig(this.vhost, this.appName,this.instanceName,streamGroup.getName());
									streamGroupConfig.loadObject(streamGroup);
									streamGroups.add(streamGroupConfig);
								}
							}
							
							// The map is raw, and its keys are cast to String, so a non-String key
							// would raise a ClassCastException here.
							Map providers = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streamTable.getPublishStreamNames();
							if (providers != null)
							{
								for (Map.Entry pentry : (Set<Map.Entry>) providers.entrySet())
								{
									String name = (String) pentry.getKey();
									RecorderConfig recorderConfig = new RecorderConfig(this.vhost,this.appName,this.instanceName,name);
									recorderConfig.loadObject(pentry.getValue());
									recorders.add(recorderConfig);
								}
							}
						}
						// Sorting relies on each config class's compareTo, for example
						// OutgoingStreamConfig orders case-insensitively by stream name.
						Collections.sort(this.incomingStreams);
						Collections.sort(this.outgoingStreams);
						Collections.sort(this.streamGroups);
						Collections.sort(this.recorders);
						// Reached only when vhost, application and instance were all found, and a
						// null stream map still counts as success, leaving only caster streams.
						success = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e) { logException(Utils.substring("", 16+75), e); }

		return success;
	}

	/**
	 * If this instance's name equals one fixed string, it sorts before any other; otherwise the
	 * order is case-insensitive by name, so "b" against "A" gives a positive value and "A" comes
	 * first.
	 */
	@Override
	public int compareTo(InstanceConfig o)
	{
		if (instanceName.equals(Utils.substring("", 25+66)))
			return -1;
		
		return instanceName.compareToIgnoreCase(o.instanceName);
	}

	/**
	 * Fills a two-entry variable table, resolves this class's REST URL template from it and
	 * fetches and casts the remote object.
	 */
	public static InstanceConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> varsTable = new HashMap<String, String>();
		varsTable.put(Severity.subSequence(800/228, ""), vhost);
		varsTable.put(Severity.subSequence(43*15, ""), appName);

		String url = getUrl(varsTable, InstanceConfig.class);
		return (InstanceConfig) ConfigBase.getObjectFromREST(url, InstanceConfig.class, clientSecurity);
	}

	public WMSResponse startAction(String action)
	{
		WMSResponse response = new WMSResponse();
		
		try
		{
			// A failing class lookup lands in the ClassNotFoundException handler, which logs and
			// sets a fixed message with success left false.
			Class.forName(Utils.substring("", -8-47));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				vhost.startApplicationInstance(this.appName, this.instanceName);
				response.success = true;
				// The success message joins the application and instance names between fixed text.
				response.message = Severity.subSequence(1293/226, "") + this.appName + "" + this.instanceName + Utils.substring("", -61- -24);
			}
			else
			{
				// A missing vhost leaves success false with a fixed message and nothing started.
				response.message = Severity.subSequence(54-25, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			ConfigBase.log.error(Utils.substring("", -12-46), e);
			response.message = Severity.subSequence(51*55, "");
		}
		catch (Exception e)
		{
			ConfigBase.log.error(Utils.substring("", 53*39), e);
			// Any other failure copies the exception's own message into the response, which may be
			// null.
			response.message = e.getMessage();
		}

		// Only successful starts are logged at info level, and failures were already logged as
		// errors above.
		if (response.isSuccess())
			ConfigBase.log.info(Utils.substring("", 751/162) + response.message);
		
		return response;
	}

	
}
