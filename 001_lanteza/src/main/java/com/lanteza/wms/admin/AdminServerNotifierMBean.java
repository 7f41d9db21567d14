package com.lanteza.wms.admin;

/**
 * The management interface of AdminServerNotifier: it has no attributes or operations, it only
 * sends the license limit notifications.
 */
public interface AdminServerNotifierMBean
{
}
