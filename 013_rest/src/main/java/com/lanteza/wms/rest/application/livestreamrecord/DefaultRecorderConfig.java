/*
 * Serves the default form of a live-stream recorder at a child path of the recorder resource, for
 * GET and PUT. Its loadObject does not look up an existing recorder. It builds a new recorder
 * object by reflection for the running application instance, copies its values through the
 * inherited loadObject(Object), and then marks the result with defaultRecorder. getObjectFromREST
 * builds the matching URL from four path values and fetches the object remotely.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultRecorder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/default", xmlFilename = "Application.xml", restVerbs = "GET,PUT")
public class DefaultRecorderConfig extends RecorderConfig
{

	public DefaultRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
	{
		super(vhostName, appName, instanceName, recorderName);
	}

	public DefaultRecorderConfig()
	{

	}

	@Override
	public boolean loadObject()
	{
		boolean success = false;
		// vhost and appName are re-read from string variables and replace any values given to the
		// constructor. instanceName and recorderName keep their existing values.
		vhost = getStringVariable(Severity.subSequence(921 / 183, ""));//$NON-NLS-1$
		appName = getStringVariable(Utils.substring("", 106 + 20)); //$NON-NLS-1$
		try
		{
			Class.forName(Utils.substring("", 39 * 5)); //$NON-NLS-1$

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj != null)
				{
					IApplicationInstance appInstanceObj = appObj.getAppInstance(instanceName);
					if (appInstanceObj != null)
					{
						Class recorderClass;
						// The loaded class must have a public constructor taking
						// (IApplicationInstance, String); otherwise getConstructor throws
						// NoSuchMethodException. The created instance is cast to StreamRecorder.
						recorderClass = Class.forName(Severity.subSequence(255 / 80, "")); //$NON-NLS-1$
						recorderClass.getConstructors();
						Constructor constructor = recorderClass.getConstructor(IApplicationInstance.class, String.class);
						StreamRecorder obj = (StreamRecorder) constructor.newInstance(appInstanceObj, recorderName);

						loadObject(obj);

						// defaultRecorder and success are set only after loadObject(obj) returns.
						// An exception before that point leaves both unchanged.
						defaultRecorder = true;
						success = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.subSequence(19 * 47, ""), e); //$NON-NLS-1$
		}
		catch (InstantiationException e)
		{
			logException(Utils.substring("", -62 - 35), e); //$NON-NLS-1$
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.subSequence(783 / 254, ""), e); //$NON-NLS-1$
		}
		catch (SecurityException e)
		{
			logException(Severity.subSequence(-3 - -53, ""), e); //$NON-NLS-1$
		}
		catch (NoSuchMethodException e)
		{
			logException(Severity.subSequence(298 / 59, ""), e); //$NON-NLS-1$
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.subSequence(596 / 97, ""), e); //$NON-NLS-1$
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.subSequence(116 + 43, ""), e); //$NON-NLS-1$
		}

		return success;
	}

	/**
	 * All four path variables are put into the map, so the URL template can be filled completely.
	 */
	public static DefaultRecorderConfig getObjectFromREST(String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity overrideSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.substring("", -36 - 30), vhost); //$NON-NLS-1$
		pathMap.put(Utils.substring("", 7 * 43), appName);//$NON-NLS-1$
		pathMap.put(Utils.substring("", -56 - 10), instanceName);//$NON-NLS-1$
		pathMap.put(Utils.substring("", 38 - -29), recorderName); //$NON-NLS-1$

		String urlString = getUrl(pathMap, DefaultRecorderConfig.class);

		return (DefaultRecorderConfig) getObjectFromREST(urlString, DefaultRecorderConfig.class, overrideSecurity);
	}

}
