package com.lanteza.wms.client;

import java.util.Date;

/**
 * Licence-counter counterpart of IConnectionNotify: accept, reject with an int reason, and
 * disconnect with whether the holder had been accepted.
 */
public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date time, long stamp);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int reason, Date time, long stamp);
	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean wasAccepted, Date time, long stamp);
}
