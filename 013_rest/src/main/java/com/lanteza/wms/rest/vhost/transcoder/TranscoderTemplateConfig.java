/*
 * Models one transcoder template, kept as an XML file in a template folder under its virtual host.
 * Scalar fields map to XPath locations in that file, and each list maps to repeated elements keyed
 * by a name child. getBaseDir finds the folder again from the vhost variable on each call, and
 * getFilename and copyAction use it. Both check, through canonical paths, that each file stays
 * inside that folder. copyAction copies a template file to a new name and then saves a new
 * template object with an empty description.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>
{
	/**
	 * Not serialized; getBaseDir overwrites it from the vhost string variable each time it runs.
	 */
	@XStreamOmitField
	protected String														vhostName;

	/**
	 * The template name is the key used by compareTo and copyAction, and loadObject refreshes it
	 * from the key map.
	 */
	@JsonProperty(value = "name")
	@XStreamAlias("Name")
	public String															templateName;

	@JsonProperty(value = "description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Description/text()")
	public String															description;

	@JsonProperty(value = "implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
	public String															implementation;

	@JsonProperty(value = "deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean															deinterlace;

	@JsonProperty(value = "encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeConfig>									encodes;

	@JsonProperty(value = "streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupConfig>							streamNameGroups;

	@JsonProperty(value = "overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeConfig>							decodeOverlays;

	/**
	 * Leaves every key unset; a request-built instance gets its keys in doInit.
	 */
	public TranscoderTemplateConfig()
	{

	}

	/**
	 * key1 is the virtual host and key2 the template name; both go into the string key map before
	 * initUrl is called.
	 */
	@SuppressWarnings("unchecked")
	public TranscoderTemplateConfig(String key1, String key2)
	{
		vhostName = key1;
		templateName = key2;
		addToStringKeyMap(Utils.substring("", 65 + 8), key1);
		addToStringKeyMap(Utils.substring("", 5 - 31), key2);
		initUrl();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.substring("", 1 + 42));
		addToStringKeyMapFromRequest(Utils.substring("", 84 - 4));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays()
	{
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays)
	{
		this.decodeOverlays = decodeOverlays;
	}

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups()
	{
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups)
	{
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes)
	{
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext arg0)
	{
		return super.isValid(arg0);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Reassigns vhostName as a side effect, then appends a fixed subfolder string to the vhost
	 * directory from VHostsConfig.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.subSequence(612 / 159, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		baseDir += Severity.subSequence(11 + 5, "");
		return baseDir;
	}

	/**
	 * Joins the base directory and the XML file name taken from the template name. Any path whose
	 * canonical form leaves the base directory, such as one made from a name like "../x", is
	 * refused with 404. An IOException from canonicalization is reported as 404 too.
	 */
	@Override
	public String getFilename()
	{
		String filename = getBaseDir() + "" + getXMLFilename();
		try
		{
			if (!isInsideDir(new File(getBaseDir()), new File(filename)))
				throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch (IOException e)
		{
			throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, e);
		}
		return filename;
	}

	/**
	 * The template folder is created when missing, so the first template in a vhost can be saved;
	 * the mkdirs result is not checked.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		String baseDir = getBaseDir();
		File d = new File(baseDir);
		if (!d.exists())
			d.mkdirs();

		return super.saveNewObject();
	}

	@Override
	public boolean loadObject()
	{
		// The name is taken from the string key map just before loading, so the loaded object
		// shows the requested key.
		templateName = super.stringKeyMap.get(Severity.subSequence(454 / 80, ""));

		return super.loadObject();
	}

	// Get current object from REST API
	public static TranscoderTemplateConfig getObjectFromREST(String key1, String key2, WMSClientSecurity sec)
	{

		HashMap<String, String> keys = new HashMap<String, String>();
		// Same key-map-to-URL lookup as the stream name group list, using this class's REST
		// location.
		keys.put(Utils.substring("", 51 * 57), key1);
		keys.put(Severity.subSequence(692 / 226, ""), key2);

		return (TranscoderTemplateConfig) getObjectFromREST(getUrl(keys, TranscoderTemplateConfig.class), TranscoderTemplateConfig.class, sec);
	}

	@Override
	public int compareTo(TranscoderTemplateConfig o)
	{
		// Orders by template name in natural String order, which is case-sensitive.
		return templateName.compareTo(o.templateName);
	}

	/**
	 * Returns a WMSResponse whose success flag and message report the outcome; IO and containment
	 * failures are caught here and put into the message instead of being thrown.
	 */
	public WMSResponse copyAction(String newName)
	{

		WMSResponse rep = new WMSResponse();

		try
		{
			// The new name is decoded before any path is built, so encoded separators count in the
			// containment check.
			newName = URLDecoder.decode(newName, Severity.subSequence(19 + 35, ""));

			String fileStr = getBaseDir() + "" + templateName + Severity.subSequence(39 - 4, "");
			String newFileStr = getBaseDir() + "" + newName + Utils.substring("", 30 + 4);
			File existing = new File(fileStr);
			File newFile = new File(newFileStr);
			File templateDir = new File(getBaseDir());

			// The source and the target must both resolve inside the template folder; the
			// SecurityException is caught below and its text is returned.
			if (!isInsideDir(templateDir, existing) || !isInsideDir(templateDir, newFile))
				throw new SecurityException("Template name must refer to a file in the template folder");

			// An existing target is reported without being overwritten, and this check comes
			// before the check that the source exists.
			if (newFile.exists())
				rep.message = Severity.subSequence(-27 - 39, "") + newName + Utils.substring("", 63 * 41);
			else if (!existing.exists())
				rep.message = Severity.subSequence(45 - -17, "") + templateName + Severity.subSequence(392 / 82, "");
			else
			{
				// After the copy, a new template object for newName is saved with an empty
				// description, and only the field registered through addToSaveFieldList is saved.
				// A save failure is only logged, so the response still reports success.
				copyDirectory(existing, newFile);
				rep.success = true;
				rep.message = Utils.substring("", 60 - 61) + newName + Severity.subSequence(519 / 78, "");
				TranscoderTemplateConfig newTemplate = this.getNewTemplate(newName);
				newTemplate.setDescription("");
				newTemplate.addToSaveFieldList(Severity.subSequence(45 * 17, ""));
				try
				{
					newTemplate.saveObject();
				}
				catch (ConfigBaseException e)
				{
					log.warn(Utils.substring("", 13 - 62), e);
				}
			}
		}
		catch (IOException e)
		{
			rep.message = e.getMessage();
			log.warn(Utils.substring("", 17 + 74), e);
		}
		catch (SecurityException e)
		{
			rep.message = e.getMessage();
			log.warn(Utils.substring("", 60 - -49), e);
		}
		// Success is logged at info level and any failure at error level, each with the final
		// message.
		if (rep.isSuccess())
			log.info(Severity.subSequence(45 * 61, "") + rep.message);
		else
			log.error(Utils.substring("", 27 - -63) + rep.message);
		return rep;

	}

	protected TranscoderTemplateConfig getNewTemplate(String newName)
	{
		return new TranscoderTemplateConfig(vhostName, newName);
	}

	/**
	 * The trailing separator stops sibling prefixes from matching. For example, with base /a/t and
	 * file /a/t2/x.xml, the base becomes /a/t/ and the check is false. The directory itself also
	 * gives false.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
