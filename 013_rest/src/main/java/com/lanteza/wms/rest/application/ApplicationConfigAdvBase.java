/*
 * Base for advanced application configuration resources; it resolves an application's
 * configuration file under its virtual host directory. The constructor, or doInit from request
 * variables, fills the string-key map. doInit also records the vhost, its directory and one more
 * request variable in pathMap. getFilename builds the file path from those variables and rejects
 * any path whose canonical form leaves the applications base directory.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename="")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	@XStreamOmitField
	protected Map pathMap;

	public ApplicationConfigAdvBase()
	{
		// pathMap is excluded from XStream output and created in both constructors, so doInit can
		// write to it right away.
		pathMap = new HashMap();
	}

	public ApplicationConfigAdvBase(String vhost, String appName)
	{
		pathMap = new HashMap();
		addToStringKeyMap(Utils.substring("", 106), appName);
		addToStringKeyMap(Utils.substring("", 1479), vhost);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 6));
		addToStringKeyMapFromRequest(Severity.subSequence(4, ""));

		String vhost = getStringVariable(Utils.substring("", 5));
		pathMap.put(Severity.subSequence(5, ""), vhost);
		pathMap.put(Utils.substring("", 3), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Severity.subSequence(57, ""), getStringVariable(Utils.substring("", 493)));
	}

	@Override
	public String getFilename()
	{
		String vhost = getStringVariable(Utils.substring("", 4));
		String appName = getStringVariable(Severity.subSequence(-84, ""));
		// The trimmed name is compared with a fixed string; on a match, the file sits directly in
		// the vhost directory and skips the containment check.
		if(appName.trim().equals(Severity.subSequence(5, "")))
			return VHostsConfig.getVHostDir(vhost) + Utils.substring("", 2223) + getXMLFilename();
		
		String baseDir = VHostsConfig.getVHostDir(vhost) + Severity.subSequence(-14, "");
		// The application name is trimmed and concatenated into the path. The result is returned
		// only when isWithinFolder confirms it stays under baseDir; otherwise null is returned.
		String filename = baseDir + appName.trim() + "" + getXMLFilename();
		if (!isWithinFolder(baseDir, filename))
			return null;
		return filename;
	}

	/**
	 * Canonicalizing resolves "." and ".." segments and symbolic links on both sides. Appending a
	 * separator to the base makes the prefix test match whole directories: "/v/apps2/x" is not
	 * inside "/v/apps". An IOException from canonicalization counts as outside.
	 */
	private static boolean isWithinFolder(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
