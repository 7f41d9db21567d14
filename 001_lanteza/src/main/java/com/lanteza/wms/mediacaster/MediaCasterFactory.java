/*
 * Creates a media caster by reflection from the class name in its definition, using the public
 * no-argument constructor. It then initializes the caster with the given stream item, definition,
 * application, id and extension.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory 
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try 
		{
			Class<?> mediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
			if (mediaCasterClass == null) 
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.startsWith(777 / 138, "")+mediaCasterDef.getBaseClass());				
			}
			else
			{
				mediaCaster = (IMediaCaster) mediaCasterClass.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 1332 / 248)+mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e) 
		{
			// Any failure is logged with the definition name. If loading, instantiating or casting
			// fails, the result is null, but if init throws, the instance already created is still
			// returned.
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.endsWith("", 22 - 44)+mediaCasterDef.getName()+"", e);
		}
		return mediaCaster;	
	}
}
