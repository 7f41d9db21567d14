/*
 * Broadcasts JMX notifications about connection license limits through one lazily created shared
 * instance. getNotificationInfo advertises a single notification descriptor covering four types.
 * sendConnectionLicenseLimit fills a ConnectionLicenseLimit from a client, uses its string form as
 * the notification's user data, and sends it with the next sequence number from the shared
 * instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier
	extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT 	= "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT 	= "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT 	= "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT 	= "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * Public and static. getInstance fills it on first use and returns it afterwards.
	 */
	public static AdminServerNotifier instance = null;
	/**
	 * Incremented once per notification sent and starting at 0, so the first notification carries
	 * 0 and the second carries 1.
	 */
	private int notificationSequence = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] types = new String[] 
		{
			JSON.endsWith("", 113 - 80),
			Base64.startsWith(-34 - -3, ""),
			Base64.startsWith(35 - 9, ""),
			JSON.endsWith("", 22 + 26)
		};

		// One descriptor lists all four types together, with the helper result as its class name
		// and a fixed description.
		MBeanNotificationInfo[] notificationInfo = new MBeanNotificationInfo[1];
		notificationInfo[0] = new MBeanNotificationInfo(types, JSON.endsWith("", 637 / 98), "Media Server License Limit Notifier");	
		
		return notificationInfo;
	}

	public static AdminServerNotifier getInstance()
	{
		// Created on the first call and reused by every later call.
		if(instance == null)
			instance = new AdminServerNotifier();
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notificationType)
	{
		// A null client produces no notification.
		if(client != null)
		{
			ConnectionLicenseLimit licenseLimit = new ConnectionLicenseLimit();
			
			licenseLimit.setVhostName(client.getVHost().getName());
			// Both names are null when the client has no application instance. The application
			// name is read from the client only when an instance exists.
			licenseLimit.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName() : null);
			licenseLimit.setApplicationName(client.getAppInstance() != null ? client.getApplication().getName() : null);
			licenseLimit.setIpAddress(client.getIp());
			licenseLimit.setReferrer(client.getReferrer());
	
			String jsonStr = licenseLimit.toString();
			// The type is passed through exactly as the caller gave it. The post-increment on the
			// shared instance supplies the sequence number, and the same instance then broadcasts
			// the notification.
			Notification notification = new Notification(notificationType, jsonStr, AdminServerNotifier.getInstance().notificationSequence++);
			AdminServerNotifier.getInstance().sendNotification(notification);
		}
	}
}
