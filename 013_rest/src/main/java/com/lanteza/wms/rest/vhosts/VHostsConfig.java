/*
 * Reads the virtual host entries of VHosts.xml as keyed items and turns them into the listing
 * returned for GET on the vhosts REST location. loadObject first loads the entries, then rebuilds
 * the listing from them. The static helpers build and load a new object, or a single entry, each
 * time they are called.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// The virtual hosts of VHosts.xml: their listing, and the configuration folder of each.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VHosts")
@WMSConfig(restLocation = "/v1/{server}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
public class VHostsConfig extends ConfigBase
{
	/**
	 * Only this listing is serialized: JSON auto-detection is off, and the raw entries are left
	 * out of the XML.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	/**
	 * Each VHost under /Root/VHosts is one entry, and its Name text is given to it as the variable
	 * vhost.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath = "/Root/VHosts", keyxpath = "/VHost/Name", keyName = "vhost")
	protected List<VHostInVHosts> vhostEntries;

	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	@Override
	public boolean loadObject()
	{
		boolean loaded = super.loadObject();
		// Clearing first keeps a repeated load from doubling the listing; a failed load leaves the
		// listing empty.
		vhosts.clear();
		if (loaded && vhostEntries != null)
		{
			for (VHostInVHosts entry : vhostEntries)
			{
				String name = entry.getStringVariable("vhost");
				// For a host named vh1, the entry's link is restURI followed by /vh1.
				vhosts.add(new VHostShortObject(name, this.restURI + "/" + name));
			}
		}
		return loaded;
	}

	public static String getVHostDir(String vhostName)
	{
		VHostInVHosts vhost = new VHostInVHosts(vhostName);
		vhost.loadObject();
		// Environment variables in ConfigDir are expanded; a host with no ConfigDir value gives
		// null.
		return vhost.configDir == null ? null : SystemUtils.expandEnvironmentVariables(vhost.configDir);
	}

	public static void initApplicationInfoCache()
	{
		VHostsConfig vhostsConfig = new VHostsConfig();
		if (vhostsConfig.loadObject())
		{
			// Each listed host name is passed on so that its applications' information can be
			// cached; nothing happens if the file fails to load.
			for (VHostShortObject vhost : vhostsConfig.getVhosts2())
				ApplicationsConfig.initApplicationInfoCache(vhost.getId());
		}
	}

	public static VHostsConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (VHostsConfig)getObjectFromREST(getUrl(VHostsConfig.class), VHostsConfig.class, security);
	}

	// one entry of VHosts.xml
	@JsonAutoDetect(JsonMethod.NONE)
	@WMSConfig(xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhost}']/Name/text()")
		protected String name;

		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhost}']/ConfigDir/text()")
		protected String configDir;

		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhost}']/ConnectionLimit/text()")
		protected int connectionLimit;

		public VHostInVHosts()
		{
		}

		/**
		 * Storing the name under the key vhost makes the {vhost} placeholders in the XPaths select
		 * this host's entry.
		 */
		public VHostInVHosts(String name)
		{
			this.name = name;
			addToStringKeyMap("vhost", name);
		}
	}
}
