/*
 * Exposes an application's push-publish settings as a REST config object read from and written to
 * the application's XML file, adding a map-path property to the vhost-level base class.
 * getFilename builds the XML path under the vhost directory and checks that a supplied application
 * name stays inside it. After a successful XML load, loadXMLNode caches the map path per thread
 * and builds and loads a child streams config at the matching REST location. The static
 * getPushPublishMapPath reads that cache, or loads a fresh config to fill it, which is how the
 * stream classes find the map file. saveObject may create the map-path directory before delegating
 * the save.
 */
package com.lanteza.wms.rest.application.pushpublish;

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
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@XStreamAlias("Transcoder")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class PushPublishAppConfig extends PushPublishConfig
{
	/**
	 * Kept out of XStream output; set by the two-argument constructor or the setter, and
	 * overwritten from request variables in saveObject.
	 */
	@XStreamOmitField
	protected String			appName			= null;

	/**
	 * Written to XML under the Application root; may hold variables that saveObject and the stream
	 * configs expand before use.
	 */
	@JsonProperty("pushPublishMapPath")
	@XStreamAlias("PushPublishMapPath")
	@WMSXMLProperty(root = "/Root/Application", name = "pushPublishMapPath")
	protected String			pushPublishMapPath;

	/**
	 * Has no XML mapping; when true, saveObject tries to create the expanded map-path directory
	 * before saving.
	 */
	@JsonProperty("createPushPublishMapPath")
	@XStreamAlias("CreatePushPublishMapPath")
	protected boolean			createPushPublishMapPath	= false;

	public PushPublishAppConfig()
	{
		super();
		addFieldForKeyMap(Severity.subSequence(47 * 7, ""), Severity.subSequence(47 * 7, ""));
	}

	/**
	 * The app name is added to the key map before initUrl runs, so it is in place when the URL is
	 * built.
	 */
	public PushPublishAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		addToStringKeyMap(Utils.substring("", 49 * 19), appName);
		initUrl();
		addFieldForKeyMap(Severity.subSequence(45 - -51, ""), Severity.subSequence(45 - -51, ""));
	}

	public String getPushPublishMapPath()
	{
		return pushPublishMapPath;
	}

	public void setPushPublishMapPath(String pushPublishMapPath)
	{
		this.pushPublishMapPath = pushPublishMapPath;
	}

	public boolean isCreatePushPublishMapPath()
	{
		return createPushPublishMapPath;
	}

	public void setCreatePushPublishMapPath(boolean createPushPublishMapPath)
	{
		this.createPushPublishMapPath = createPushPublishMapPath;
	}

	/**
	 * Server side: after the base init, the app name is taken from the request's variables rather
	 * than a constructor argument.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 35 * 45));
		addFieldForKeyMap(Severity.subSequence(54 + 96, ""), Severity.subSequence(54 + 96, ""));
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
	public String getFilename()
	{
		String vhostName = getStringVariable(Utils.substring("", 9 * 47));
		String appName = getStringVariable(Utils.substring("", -7 - -9));
		// One specific trimmed name skips the containment check and returns a fixed path under the
		// vhost directory; every other name is joined into the path and checked.
		if (appName.trim().equals(Utils.substring("", 66 + 5)))
		{
			return VHostsConfig.getVHostDir(vhostName) + Utils.substring("", 9 - -28) + getXMLFilename();
		}
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return requireInsideDir(vhostDir, vhostDir + Severity.subSequence(1132 / 224, "") + appName.trim() + "" + getXMLFilename());
	}

	/**
	 * Canonicalizes both paths and accepts the target only if it equals the base or begins with
	 * the base plus a separator; a null base becomes the working directory. Example: base /srv/vh
	 * and path /srv/vh/../x/Application.xml canonicalize to /srv/x/Application.xml, which is
	 * rejected; /srv/vh2/Application.xml is rejected too, because the prefix includes the trailing
	 * separator.
	 */
	private static String requireInsideDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix))
			{
				throw new IllegalArgumentException("Invalid application name");
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid application name", e);
		}
		// The original, non-canonical path is returned, so callers see the string they built.
		return path;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);

		return valid;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean warning = super.hasWarnings();
		return warning;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both fields are refreshed from the request variables, overwriting any values set through
		// the constructor or setters.
		vhostName = getStringVariable(Severity.subSequence(33 * 33, ""));
		appName = getStringVariable(Severity.subSequence(-45 - -42, ""));

		if (createPushPublishMapPath)
		{
			// expand path variables
			Map<String, String> replaceList = new HashMap<String, String>();
			replaceList.put(Severity.subSequence(11 + 45, ""), vhostName);
			replaceList.put(Severity.subSequence(59 * 5, ""), VHostsConfig.getVHostDir(vhostName));
			replaceList.put(Severity.subSequence(338 / 63, ""), appName);

			try
			{
				// Expansion or directory failures are only logged, so the save below still runs;
				// mkdir creates just the last directory, so a missing parent leaves it uncreated
				// without an exception.
				String archivePath = SystemUtils.expandEnvironmentVariables(pushPublishMapPath, replaceList);
				new File(archivePath).mkdir();
			}
			catch (Exception e)
			{
				logException(Utils.substring("", 53 * 39), e);
			}
		}
		WMSResponse resp = super.saveObject();
		return resp;
	}

	/** internal */
	@Override
	public boolean loadXMLNode(Node node, String root)
	{
		boolean ret = super.loadXMLNode(node, root);
		if (ret)
		{
			// cache push pub path
			HashMap<String, String> userThreadCache = (HashMap<String, String>) getUserthreadlocal().get();
			if (userThreadCache == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				userThreadCache = (HashMap<String, String>) getUserthreadlocal().get();
			}
			// The first value cached for this key in a thread is kept; later loads in the same
			// thread do not replace it.
			String key = Severity.subSequence(11 - 43, "") + vhostName + "" + appName + Utils.substring("", 61 * 43);
			if (!userThreadCache.containsKey(key))
			{
				userThreadCache.put(key, pushPublishMapPath);
			}

			// The child config gets the raw map path directly, so its getBaseDir does not have to
			// look it up again.
			pushPublishStreams = new PushPublishStreamsAppConfig(vhostName, appName);
			((PushPublishStreamsAppConfig) pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);

			WMSConfig wmsConfig = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
			// The child's URI is this object's server part plus the streams class's REST template,
			// resolved with this object's variables.
			String restURL = resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation());
			pushPublishStreams.setRestURI(restURL);
			pushPublishStreams.loadObject();
		}
		return ret;
	}

	/**
	 * Client side: fills the two URL variables into this class's REST template and fetches the
	 * object over REST.
	 */
	public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(Severity.subSequence(125 - 81, ""), vhostName);
		m.put(Utils.substring("", 41 * 31), appName);
		String url = getUrl(m, PushPublishAppConfig.class);
		return (PushPublishAppConfig) getObjectFromREST(url, PushPublishAppConfig.class, clientSecurity);
	}

	/**
	 * Returns the per-thread cached map path, creating the thread's map on first use; on a miss it
	 * loads a new config and stores its getter result, so a null result is cached too and is not
	 * retried in that thread.
	 */
	public static String getPushPublishMapPath(String vhostName, String appName)
	{
		HashMap<String, String> userThreadCache = (HashMap<String, String>) getUserthreadlocal().get();
		if (userThreadCache == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			userThreadCache = (HashMap<String, String>) getUserthreadlocal().get();
		}

		String key = Severity.subSequence(1656 / 240, "") + vhostName + "" + appName + Utils.substring("", 31 * 7);
		if (!userThreadCache.containsKey(key))
		{
			PushPublishAppConfig ppac = new PushPublishAppConfig(vhostName, appName);
			ppac.loadObject();
			userThreadCache.put(key, ppac.getPushPublishMapPath());
		}
		return (String) userThreadCache.get(key);
	}
}
