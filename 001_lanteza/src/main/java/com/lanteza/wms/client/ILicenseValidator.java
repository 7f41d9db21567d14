/*
 * Decides whether a LicenseCounter may grant the licensed use in a holder.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] obfuscationKey);
}
