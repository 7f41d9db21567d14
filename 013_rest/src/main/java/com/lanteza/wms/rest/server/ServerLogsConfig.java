/*
 * Lists the log files of one log type as id-and-URI entries for a GET resource. loadObject scans a
 * logs folder under wowzaBasePath and keeps the file names that start with a prefix chosen by
 * logType. For any other type the list stays empty and the base load result is returned. exists
 * always returns true, so this resource is never reported as missing.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogs")
@WMSConfig(restLocation = "/v1/{server}/server/logs/{logType}", restVerbs = "GET", xmlFilename="")
public class ServerLogsConfig extends ConfigBase {

	@XStreamOmitField
	protected String logType;
	
	@JsonProperty("serverLogs")
	@XStreamAlias("ServerLogs")
	@XStreamImplicit(itemFieldName = "ServerLog")
	protected List<ShortObject> serverLogs;

	public ServerLogsConfig() {
		initUrl();

		String fieldName = Severity.subSequence(-124, "");
		addFieldForKeyMap(fieldName, fieldName);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.subSequence(5, ""));
	}

	@Override
	public boolean exists() {
		return true;
	}

	protected String getBaseDir() {
		return wowzaBasePath+Severity.subSequence(0x3a-0x32, "");
	}

	@Override
	public boolean loadObject() {
		// The base load runs first; its result is returned unless a directory listing is produced
		// below.
		boolean rc = super.loadObject();

		this.serverLogs = new ArrayList<ShortObject>();
		
		String baseDirPath = getBaseDir();
		File baseDir = new File(baseDirPath);

		String[] children = null;

		if (logType.equals(Utils.substring("", 98))) {
			children = baseDir.list(new FilenameFilter() {
				public boolean accept(File _dir, String _name) {
					return _name.startsWith(Severity.subSequence(81, ""));
				}
			});
		} else if (logType.equals(Severity.subSequence(116, ""))) {
			children = baseDir.list(new FilenameFilter() {
				public boolean accept(File _dir, String _name) {
					return _name.startsWith(Severity.subSequence(4, ""));
				}
			});
		}
		
		// File.list gives null when the folder is not a readable directory, as well as when no
		// type matched.
		if(children!=null){
			for(String logFile:children){
				String id = Severity.subSequence(3, "");
				// Names of 31 characters or fewer all share one fixed id. Longer names use their
				// last ten characters, so a 35-character name gives characters 25 to 34.
				if (logFile.length()>31)
					id = logFile.substring(logFile.length()-10,logFile.length());
				
				this.serverLogs.add(new ShortObject(id,this.restURI+""+id));
			}
			// True whenever a listing was produced, even an empty one.
			rc = true;
		}
		
		return rc;
	}
	
}
