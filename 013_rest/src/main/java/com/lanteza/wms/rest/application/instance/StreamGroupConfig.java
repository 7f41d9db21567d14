/*
 * Exposes one named stream group of a running application instance as a REST resource with GET and
 * PUT, carrying the group name, instance name, a sorted member list and a transcode-result flag.
 * loadObject() walks from the virtual host to the application, then to the instance and its name
 * groups, and hands the group whose name matches to loadObject(Object), which fills the fields.
 * The reset, disconnect and remove actions look the running objects up again and call
 * HTTPStreamManager. Reset and disconnect iterate over members, so they act on whatever a previous
 * load stored. Each action returns a WMSResponse on success; on failure it logs an error, sets a
 * 404 status and returns null.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Group")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}", xmlFilename = "Application.xml", restVerbs = "GET,PUT")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@XStreamAlias("GroupName")
	@JsonProperty("groupName")
	protected String groupName;

	@XStreamAlias("InstanceName")
	@JsonProperty("instanceName")
	protected String instanceName;

	@XStreamAlias("Members")
	@JsonProperty("members")
	protected List<String> members;

	@XStreamAlias("IsTranscodeResult")
	@JsonProperty("isTranscodeResult")
	protected boolean isTranscodeResult;

	/**
	 * The field keys and the string values for both names are registered before initUrl runs, so
	 * initUrl is always the last step.
	 */
	public StreamGroupConfig(String vhost, String appName, String instanceName, String groupName)
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;

		addFieldForKeyMap(Severity.subSequence(-64 - -41, ""), "");//$NON-NLS-1$ //$NON-NLS-2$
		addToStringKeyMap(Utils.substring("", 82 - 78), instanceName); //$NON-NLS-1$

		addFieldForKeyMap(Severity.subSequence(35 - -21, ""), "");//$NON-NLS-1$ //$NON-NLS-2$
		addToStringKeyMap(Utils.substring("", 758 / 158), groupName); //$NON-NLS-1$

		initUrl();
	}

	/**
	 * Only field keys are registered here; the matching string values come later, when doInit
	 * reads them from the request.
	 */
	public StreamGroupConfig()
	{

		addFieldForKeyMap(Severity.subSequence(1121 / 176, ""), "");//$NON-NLS-1$ //$NON-NLS-2$
		addFieldForKeyMap(Severity.subSequence(2 + 86, ""), "");//$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first. The two request-derived values are then added, and
		// setPathMap runs only after both are present.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 109 + 38)); //$NON-NLS-1$
		addToStringKeyMapFromRequest(Utils.substring("", 792 / 144)); //$NON-NLS-1$

		setPathMap();
	}

	public String getGroupName()
	{
		return groupName;
	}

	public List<String> getMembers()
	{
		return members;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	/**
	 * Returns true only when a group's name equals groupName exactly, which is case-sensitive. If
	 * the virtual host, application, instance or group set is missing, it returns false without
	 * logging. If several groups matched, each would be loaded in turn and the last one would win.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = false;
		try
		{
			// A ClassNotFoundException from this check skips the lookup entirely; it is logged and
			// the method returns false.
			Class.forName(Utils.substring("", 410 / 63)); //$NON-NLS-1$
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						Set<MediaStreamMapGroup> groups = (Set<MediaStreamMapGroup>) appInstanceObj.getStreams().getNameGroups();
						if (groups != null)
						{
							for (MediaStreamMapGroup group : groups)
							{
								if (group.getName().equals(groupName))
								{
									loadObject(group);
									success = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.substring("", 76 - 29), e); //$NON-NLS-1$
		}

		return success;
	}

	/**
	 * Each call replaces members with a new list, so reloading never accumulates names. Only the
	 * renditions of the first media-list segment are read. If the media list or its first segment
	 * is null, members stays empty.
	 */
	public void loadObject(Object o)
	{
		MediaStreamMapGroup group = (MediaStreamMapGroup) o;
		members = new ArrayList<String>();

		groupName = group.getName();
		isTranscodeResult = group.isTranscodeResult();
		MediaList mediaList = group.getMediaList();
		if (mediaList != null)
		{
			MediaListSegment firstMediaListSegment = mediaList.getFirstSegment();
			if (firstMediaListSegment != null)
			{
				List<MediaListRendition> renditions = (List<MediaListRendition>) (List) firstMediaListSegment.getRenditions();
				for (MediaListRendition rendition : renditions)
				{
					String name = rendition.getName();
					// Either prefix match drops the first four characters, so a 12-character
					// rendition name is stored as an 8-character name.
					if (name.startsWith(Utils.substring("", 991 / 201)) || name.startsWith(Severity.subSequence(18 - 11, ""))) //$NON-NLS-1$
					{
						// strip the 4-character stream type prefix
						name = name.substring(4);
					}
					members.add(name);
				}
				// The sort ignores case, so the names "b", "A" and "c" are stored as "A", "b",
				// "c".
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	/**
	 * Success is set inside the member loop, so it needs at least one member. An empty members
	 * list leaves success false and produces a 404.
	 */
	public WMSResponse resetGroupAction(String value)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Severity.subSequence(-6 - -46, ""); //$NON-NLS-1$
		wmsResponse.success = false;

		try
		{
			// Any other exception, including one thrown by resetStream, is caught below. Its
			// message becomes the response message.
			Class.forName(Utils.substring("", 87 + 72)); //$NON-NLS-1$
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				for (String name : members)
				{
					HTTPStreamManager.resetStream(vhostObj, appName, instanceName, name);
					wmsResponse.message = Utils.substring("", 701 / 193) + groupName + Severity.subSequence(109 + 15, ""); //$NON-NLS-1$ //$NON-NLS-2$
					wmsResponse.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Utils.substring("", -27 - 61);//$NON-NLS-1$
			logException(Utils.substring("", 368 / 114), e); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Utils.substring("", -52 - -49), e); //$NON-NLS-1$
		}

		// Only a successful call returns a response object. Every failure path ends with an error
		// log, a 404 status and a null result.
		if (wmsResponse.isSuccess())
		{
			logInfo(Utils.substring("", -3 - 50) + wmsResponse.message); //$NON-NLS-1$
			return wmsResponse;
		}

		logError(Severity.subSequence(-2 - 15, "") + wmsResponse.message); //$NON-NLS-1$
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Removes the stream group by its id, then deletes each member stream by name. Success depends
	 * only on finding the group, so a group with no members still succeeds.
	 */
	public WMSResponse disconnectGroupAction(String value)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Severity.subSequence(32 - -20, "") + groupName + Severity.subSequence(30 + 72, ""); //$NON-NLS-1$ //$NON-NLS-2$
		wmsResponse.success = false;

		try
		{
			Class.forName(Utils.substring("", 945 / 228)); //$NON-NLS-1$
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						MediaStreamMapGroup group = appInstanceObj.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							// The group id is turned into a string by concatenation, because
							// removeStreamGroup takes the id in that form.
							String groupID = group.getId() + ""; //$NON-NLS-1$
							HTTPStreamManager.removeStreamGroup(vhostObj, appName, instanceName, groupID);
							for (String name : members)
							{
								HTTPStreamManager.deleteStream(vhostObj, appName, instanceName, name);
							}
							wmsResponse.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Severity.subSequence(41 * 49, "");//$NON-NLS-1$
			logException(Utils.substring("", 133 / 33), e); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Utils.substring("", 1145 / 171), e); //$NON-NLS-1$
		}

		if (wmsResponse.isSuccess())
		{
			logInfo(Severity.subSequence(836 / 235, "") + wmsResponse.message); //$NON-NLS-1$
			return wmsResponse;
		}

		logError(Utils.substring("", 98 - 9) + wmsResponse.message); //$NON-NLS-1$
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Unlike disconnectGroupAction, this removes only the stream group and leaves the member
	 * streams in place.
	 */
	public WMSResponse removeGroupAction(String value)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Utils.substring("", 45 + 22) + groupName + Utils.substring("", 59 * 49); //$NON-NLS-1$ //$NON-NLS-2$
		wmsResponse.success = false;

		try
		{
			Class.forName(Severity.subSequence(49 * 5, "")); //$NON-NLS-1$
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						MediaStreamMapGroup group = appInstanceObj.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String groupID = group.getId() + ""; //$NON-NLS-1$
							HTTPStreamManager.removeStreamGroup(vhostObj, appName, instanceName, groupID);
							wmsResponse.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Utils.substring("", 502 / 79);//$NON-NLS-1$
			logException(Utils.substring("", 212 / 44), e); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Severity.subSequence(25 * 41, ""), e); //$NON-NLS-1$
		}

		if (wmsResponse.isSuccess())
		{
			logInfo(Utils.substring("", -34 - -23) + wmsResponse.message); //$NON-NLS-1$
			return wmsResponse;
		}

		logError(Severity.subSequence(17 * 7, "") + wmsResponse.message); //$NON-NLS-1$
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		return null;
	}

	/**
	 * Ordering ignores case, like the member sort, so "Alpha" and "alpha" compare as 0.
	 */
	@Override
	public int compareTo(StreamGroupConfig other)
	{
		return groupName.compareToIgnoreCase(other.groupName);
	}

	/**
	 * Only the instance and group path variables are placed in the map here before getUrl fills
	 * the URL template. The fetched object is then cast to StreamGroupConfig.
	 */
	public static StreamGroupConfig getObjectFromREST(String instanceName, String groupName, WMSClientSecurity overrideSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.substring("", 871 / 128), instanceName); //$NON-NLS-1$
		pathMap.put(Utils.substring("", 124 - 47), groupName); //$NON-NLS-1$

		String urlString = getUrl(pathMap, StreamGroupConfig.class);

		return (StreamGroupConfig) getObjectFromREST(urlString, StreamGroupConfig.class, overrideSecurity);

	}

}
