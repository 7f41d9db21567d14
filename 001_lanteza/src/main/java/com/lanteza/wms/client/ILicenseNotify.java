/*
 * The license counterpart of the connection callbacks: accept, reject with a reason code, and
 * disconnect with whether the use was granted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long stamp);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long stamp);
	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean isConnectionGranted, Date date, long stamp);
}
