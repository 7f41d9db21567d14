/*
 * Represents one source stream in an application's push-publish map, stored in the map file whose
 * path comes from PushPublishAppConfig rather than in an XML file. getFilename returns getBaseDir,
 * which takes the vhost and app names from request variables, gets the raw map path through the
 * per-thread lookup and expands three variables in it. exists loads a PushPublishStreamsAppConfig
 * and looks for this stream's name in its list, and getDeclaredFields limits field reflection to
 * the superclass so this class's own field is left out.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishStreamConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@XStreamAlias("SourceStream")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig
{
	/**
	 * Kept out of XStream output; filled from request variables by getBaseDir and exists.
	 */
	@XStreamOmitField
	protected String		appName	= null;

	public PushPublishStreamAppConfig()
	{
		super();
	}

	/**
	 * The app name is registered before initUrl, matching the order used in PushPublishAppConfig.
	 */
	public PushPublishStreamAppConfig(String vhostName, String appName, String streamName)
	{
		super(vhostName, streamName);
		this.appName = appName;
		addToStringKeyMap(Utils.substring("", 18 - 62), appName);
		initUrl();
		addFieldForKeyMap(Utils.substring("", 113 + 35), Utils.substring("", 113 + 35));
	}

	/**
	 * Server side: adds the app name from the request to the key map after the base class init.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.subSequence(6 - 9, ""));
		addFieldForKeyMap(Severity.subSequence(904 / 166, ""), Severity.subSequence(904 / 166, ""));
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected String getBaseDir()
	{
		// Overwrites both fields on every call, so the path always follows the current request
		// variables and not the constructor arguments.
		vhostName = getStringVariable(Severity.subSequence(-26 - 50, ""));
		appName = getStringVariable(Severity.subSequence(237 / 53, ""));

		String pushpublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);

		// expand path variables
		Map<String, String> replaceList = new HashMap<String, String>();
		replaceList.put(Severity.subSequence(57 * 27, ""), vhostName);
		replaceList.put(Utils.substring("", 27 * 31), VHostsConfig.getVHostDir(vhostName));
		replaceList.put(Utils.substring("", 61 * 39), appName);

		// The map path is stored unexpanded and the three variables are replaced here each time,
		// so the cached value stays usable for any stream of the same application.
		pushpublishMapPath = SystemUtils.expandEnvironmentVariables(pushpublishMapPath, replaceList);
		return pushpublishMapPath;
	}

	@Override
	public String getFilename()
	{
		return getBaseDir();
	}

	/** internal */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field fields[] = null;
		// only the superclass's fields are exposed
		try
		{
			// Uses getClass(), so for an instance of a further subclass this reflects this class's
			// fields instead; on any failure it logs a warning and returns null.
			List<Field> flist = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields = flist.toArray(new Field[flist.size()]);
		}
		catch (Exception e)
		{
			ConfigBase.logWarn(Severity.subSequence(-14 - -24, "") + getQuery(), e);
		}
		return fields;
	}

	/** internal */
	@Override
	protected boolean exists()
	{
		boolean exists = false;

		// Only appName is refreshed here; vhostName keeps its current field value.
		appName = getStringVariable(Severity.subSequence(15 * 47, ""));
		PushPublishStreamsAppConfig ppsac = new PushPublishStreamsAppConfig(vhostName, appName);
		exists = ppsac.loadObject();

		// True only when the streams list loads and some entry's id equals sourceStreamName; the
		// loop keeps scanning after a match.
		if (exists)
		{
			exists = false;
			if (ppsac.getSourceStreams() != null)
			{
				for (ShortObject obj : ppsac.getSourceStreams())
				{
					exists |= obj.getId().equals(sourceStreamName);
				}
			}
		}
		return exists;
	}

	/**
	 * Client side: fills the three URL variables into this class's template and fetches the stream
	 * over REST.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, String sourceStreamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(Utils.substring("", 126 - 1), vhostName);
		m.put(Severity.subSequence(1125 / 211, ""), appName);
		m.put(Severity.subSequence(39 * 63, ""), sourceStreamName);

		String url = getUrl(m, PushPublishStreamAppConfig.class);
		return (PushPublishStreamAppConfig) getObjectFromREST(url, PushPublishStreamAppConfig.class, clientSecurity);
	}
}
