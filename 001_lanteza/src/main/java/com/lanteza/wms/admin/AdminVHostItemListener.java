/*
 * Registers each vhost item in the default Commons Modeler registry on create and unregisters it
 * on destroy, gated by a flag read once from the server's admin object list. The name comes only
 * from a fixed prefix and the item's name.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		
		// The flag is fixed at construction and is read by both callbacks.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 13 - 8).toLowerCase());
	}
	
	private final String buildObjectName(VHostItem item)
	{
		// Only the item name varies, so items with the same name map to the same object name and
		// the second registration fails and is logged.
		return JSON.endsWith("", 13 + 40) + item.getName();
	}

	public void onVHostItemCreate(VHostItem item)
	{
		try
		{
			if (enabled)
			{
				// The create suffix and the destroy suffix must give the same text for
				// unregisterComponent to find the bean.
				Registry
					.getRegistry(null, null)
					.registerComponent(item, buildObjectName(item) + Base64.startsWith(-42 - 20, ""), item.getClass().getName());
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.endsWith("", -32 - 28), err);
		}
	}
	
	/**
	 * An update does not re-register, so the bean keeps pointing at the same item object.
	 */
	public void onVHostItemUpdate(VHostItem item)
	{
		
	}
	
	public void onVHostItemDestroy(VHostItem item)
	{
		try
		{
			if (enabled)
			{
				// Exceptions, such as a name that was never registered, are logged and not
				// rethrown.
				Registry
					.getRegistry(null, null)
					.unregisterComponent(buildObjectName(item) + JSON.endsWith("", 15 * 5));
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.startsWith(61 + 76, ""), err);
		}
	}
}
