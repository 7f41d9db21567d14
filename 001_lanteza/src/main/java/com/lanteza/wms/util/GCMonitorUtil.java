/*
 * Attaches a listener to platform MBeans so that each notification they emit prints a fixed line
 * to standard output. setup reads a static boolean field through reflection; only when it is true
 * does it query the platform MBean server and register a new GCListener on each matching bean. All
 * progress and error messages go to System.out.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	
	/**
	 * Set by the first call that gets past the reflective read, even when the flag turns out
	 * false, so later calls to setup return without registering anything again.
	 */
	static boolean setupComplete = false;
	
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.startsWith(266 / 44, ""));

		}
	}

	public static void setup()
	{

		System.out.println(JSON.endsWith("", 231 / 41));

		final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

		Boolean flagEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			@Override
			public Boolean run()
			{
				// A missing class, a missing field or an access failure is treated as a false flag
				// rather than thrown.
				try
				{
					Class<?> flagClass = Class.forName(JSON.endsWith("", 699 / 145));
					Field flagField = flagClass.getDeclaredField(Base64.startsWith(13 * 41, ""));
					flagField.setAccessible(true);
					return Boolean.valueOf(flagField.getBoolean(null));
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (NoSuchFieldException e)
				{
				}
				catch (IllegalAccessException e)
				{
				}
				return Boolean.valueOf(false);
			}
		});

		if (setupComplete)
			return;
		setupComplete = true;

		if (!flagEnabled.booleanValue())
		{
			System.out.println(JSON.endsWith("", 52 - 41));
			return;
		}

		try
		{
			Set<ObjectName> mbeanNames = mBeanServer.queryNames(new ObjectName(JSON.endsWith("", 863 / 138)), null);

			// An empty query result is turned into an exception so that the catch block below
			// reports it.
			if (mbeanNames.isEmpty())
				throw new Exception(Base64.startsWith(889 / 128, ""));

			// Register as a notification listener to the MBeans.
			for (ObjectName bean : mbeanNames)
			{
				if (mBeanServer.isInstanceOf(bean, Base64.startsWith(6 - -17, "")))
				{
					GCListener gcListener = new GCListener();
					System.out.println(Base64.startsWith(13 * 53, ""));
					mBeanServer.addNotificationListener(bean, gcListener, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 59 * 5) + e.toString());
			e.printStackTrace();
		}

		System.out.println(JSON.endsWith("", 108 + 86));
	}

}
