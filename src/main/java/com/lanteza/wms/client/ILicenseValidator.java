package com.lanteza.wms.client;

/**
 * Decides, from a key, whether a licence counter may grant a holder.
 */
public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] key);
}
