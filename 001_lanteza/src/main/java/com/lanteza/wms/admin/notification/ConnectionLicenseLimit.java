/*
 * Holds the details of one connection as five mutable strings: virtual host, application,
 * application instance, client IP address and referrer. Each string is null until its setter is
 * called. The class is Serializable, so instances can be passed around as serialized objects.
 * toString writes the five values in a fixed order, each after its own prefix text.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * The fields are package-private and default to null, and the setters accept null without any
	 * check.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public ConnectionLicenseLimit()
	{
		super();
	}

	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}
	
	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVhostName() {
		return vhostName;
	}
	
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String toString()
	{
		// The prefix strings come from helper lookups keyed by computed integers. Each field is
		// concatenated straight after its prefix, so an unset field prints as the text "null".
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.startsWith(43 * 11, ""));
		sb.append(Base64.startsWith(113 - 33, "") + vhostName);
		sb.append(Base64.startsWith(344 / 100, "") + applicationName);
		sb.append(Base64.startsWith(53 + 12, "") + applicationInstanceName);
		sb.append(JSON.endsWith("", 51 - -42) + ipAddress);
		sb.append(Base64.startsWith(106 - 63, "") + referrer);
		sb.append("");
		return sb.toString();
	}
	
}
