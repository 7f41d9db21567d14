/*
 * Plain holder of the transcoder settings of one application instance. The three strings start as
 * empty strings rather than null, and the setters store whatever they are given, null included.
 * The application instance is fixed at construction.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

// the live transcoder settings of an application instance: its template name(s), template folder and profile folder
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
