/*
 * Lists the push-publish profiles of a vhost from PushPublishProfiles.xml. The base loader fills
 * profiles2 with one PushPublishProfileConfig per PushPublishProfile node, keyed by its Name.
 * loadObject then turns each into a ShortObject holding the name and a child URL. Only that short
 * list is written to JSON, and PushPublishProfileConfig.exists relies on it to check for a name.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Profiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles",
	restVerbs = "GET,POST",
	xmlFilename = "PushPublishProfiles.xml")
public class PushPublishProfilesConfig extends ConfigBase
{
	@XStreamOmitField
	private String vhostName;

	@JsonProperty("profiles")
	@XStreamImplicit(itemFieldName = "Profiles")
	private List<ShortObject> profiles = new ArrayList<ShortObject>();

	@XStreamOmitField
	@WMSXMLList(xpath = "/Root/PushPublishProfiles", keyxpath = "/PushPublishProfile/Name", keyName = "profileName")
	protected List<PushPublishProfileConfig> profiles2;

	public PushPublishProfilesConfig()
	{
		addFieldForKeyMap(Severity.subSequence(121 - 67, ""), "vhostName");
		useLocalResourceIfAvailable = true;
	}

	public PushPublishProfilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.substring("pogz~", 89 + 45), vhostName);
		initUrl();
		useLocalResourceIfAvailable = true;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getProfiles()
	{
		return profiles;
	}

	public void setProfiles(List<ShortObject> profiles)
	{
		this.profiles = profiles;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Reads the vhost key from the incoming request after the base init.
		addToStringKeyMapFromRequest(Severity.subSequence(-22 - 2, ">!%88"));
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// Refreshes vhostName from the resolved variable after the base load.
		vhostName = getStringVariable(Severity.subSequence(728 / 218,
			"uljus"));
		// Entries are appended to the existing list, so each call adds one per profile. For
		// example, restURI ".../profiles" and profile "p1" give the URL ".../profiles/p1".
		for (PushPublishProfileConfig config : profiles2)
		{
			profiles
				.add(new ShortObject(config.getProfileName(), restURI + "/"
					+ config.getProfileName()));
		}

		// Returns true whatever super.loadObject reported.
		return true;
	}

	public static PushPublishProfilesConfig getObjectFromREST(String vhostName,
			WMSClientSecurity security)
	{
		// Expands this class's restLocation with the vhost name under a single key, then fetches
		// and casts the result.
		return (PushPublishProfilesConfig) getObjectFromREST(
			getUrl(Utils.substring("", 112 + 70),
				vhostName,
				PushPublishProfilesConfig.class),
			PushPublishProfilesConfig.class, security);
	}
}
