/*
 * Serves the list of SMIL files for one virtual host and accepts new ones. On a read, loadObject
 * lists the host's directory from getBaseDir, keeps the files that end in the same suffix that
 * getBaseDir appends, and adds a ShortObject for each one, holding its short name and a URI under
 * restURI. POST is handed to a new SMILFileConfig, and its status and any error XML are copied
 * onto this response. Both the constructor and doInit put the host into the string key map, which
 * getBaseDir and setPathMap read back.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value={JsonMethod.NONE})
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/smilfiles", restVerbs="GET,POST", xmlFilename="")
public class SMILFilesConfig extends ConfigBase
{
	// Only the name-taking constructor sets this; getBaseDir and setPathMap read the host from the
	// key map instead.
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected Map pathMap;

	// JSON auto-detection is off, so this annotated field, not the differently named accessors,
	// decides the JSON output. The list starts empty and loadObject only appends to it, so a
	// second load repeats every entry.
	@JsonProperty("smilFiles")
    @XStreamImplicit(itemFieldName="SMILFile")
	private List<ShortObject> smilFiles = new ArrayList<ShortObject>();

	public SMILFilesConfig()
	{	
	}
	
	// The key-map entry is added before initUrl runs, so the URL is built with this host name
	// present.
	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.subSequence(1845, ""), vhostName);
		initUrl();
	}
	
	public List<ShortObject> getSmileFiles() {
		return smilFiles;
	}

	public void setSmileFiles(List<ShortObject> smilFiles) {
		this.smilFiles = smilFiles;
	}

	// The local vhostName hides the field and comes from the key map, so the field's value plays
	// no part here.
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.substring("", 162));
		pathMap= new HashMap();
		pathMap.put(Utils.substring("", 26), vhostName);
		pathMap.put(Utils.substring("", 102), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.subSequence(96, ""), getStringVariable(Severity.subSequence(130, "")));
	}
	
    protected void doInit()
    	throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Utils.substring("", 45));
    }
    
    public boolean isValid(ConstraintValidatorContext arg0)
    {
        return super.isValid(arg0);
    }
    
    public boolean hasWarnings()
    {
        return false;
    }
    
    // The directory path ends in the same string that loadObject's filter requires at the end of
    // each file name.
    protected String getBaseDir()
    {
        String vhostName = getStringVariable(Utils.substring("", -54));
        String vhostDir = VHostsConfig.getVHostDir(vhostName);
        return vhostDir + Utils.substring("", 5);
    }
    
    // File.list returns null when the directory is missing or cannot be read, so nothing is added.
    // The method still returns true. The order of entries follows File.list and is not sorted.
    public boolean loadObject()
    {
        String basedir = getBaseDir();
        File file = new File(basedir);
        String fileList[] = file.list(new FilenameFilter()
        {
            public boolean accept(File directory, String filename)
            {
                return filename.endsWith(Utils.substring("", 5));
            }
        });
        if(fileList != null)
        {
            for(int i = 0; i < fileList.length; i++)
            {
                // drop the five-character file extension
                String shortName = fileList[i].substring(0, fileList[i].length() - 5);
                // With the five-character extension dropped, a 12-character file name gives a
                // 7-character short name, and that name is appended to restURI.
                smilFiles.add(new ShortObject(shortName, restURI + ""+shortName));
            }
        }

        return true;
    }

    // The request body is parsed and handled entirely by a new SMILFileConfig, which gets the
    // current request along with the entity.
    public Representation post(Representation entity)
    {
    	SMILFileConfig smilfile=new SMILFileConfig();
    	Representation rep=smilfile.post(entity,getRequest());
    	setStatus(smilfile.getStatus());
		// The error XML replaces the response entity only when the delegate recorded an exception;
		// otherwise its own representation is returned unchanged.
		if(smilfile.currentException!=null)
			getResponse().setEntity(smilfile.currentException.getXML(), MediaType.APPLICATION_XML);
    	return rep;
    }
    
    // Client-side helper that builds the collection URL from a single key-map entry, set to the
    // host name, and fetches and casts the object over REST.
    public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity securityInfo)
    {
		return (SMILFilesConfig)getObjectFromREST(getUrl(Severity.subSequence(41, ""), vhostName, SMILFilesConfig.class), SMILFilesConfig.class, securityInfo);
    }
    
}
