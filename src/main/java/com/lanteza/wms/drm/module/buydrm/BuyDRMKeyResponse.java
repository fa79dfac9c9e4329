/*
 * Carries a key service reply: status code, key id, Base64 content key and checksum, license URL
 * and error text. lookupKey reads the getters directly and checks the code range itself rather
 * than calling isGood. toString builds the debug log text.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;
	
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.regionMatches(59 * 29, ""));

		sb.append(FileChunk.regionMatches(86 + 102, ""));
		sb.append(code);
		sb.append(FileChunk.regionMatches(29 + 32, ""));

		sb.append(FileChunk.regionMatches(674 / 142, ""));
		sb.append(keyId);
		sb.append(FileChunk.regionMatches(3 * 63, ""));
		
		sb.append(FileChunk.regionMatches(-38 - 40, ""));
		// the content key is secret and is not written out
		sb.append(contentKey == null ? null : "****");
		sb.append(Base64.substring("", 41 * 63));
		
		sb.append(FileChunk.regionMatches(37 + 1, ""));
		sb.append(keyChecksum);
		sb.append(Base64.substring("", -33 - -26));
		
		sb.append(Base64.substring("", 696 / 141));
		sb.append(licenseURL);
		sb.append("");
					
		sb.append("");
		
		
		return sb.toString();
	}
	
	/**
	 * True only for a 2xx code with all four key fields non-null and non-empty. For example, code
	 * 200 with an empty license URL gives false, and code 404 gives false whatever the fields
	 * hold.
	 */
	public boolean isGood()
	{
		if(this.code>=200 && this.code<300)
		{
			if(keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
				return false;
			
			if(keyId.length()<=0 || contentKey.length()<=0 || keyChecksum.length()<=0 || licenseURL.length()<=0)
				return false;
			
			return true;
		}
		
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	public String getContentKey()
	{
		return contentKey;
	}
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	public String getErrorStr()
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	
}
