/*
 * Holds the outcome of a key request: the HTTP status code and four strings read from the XML
 * response. The strings stay null when the request fails, the status is not 2xx or the body is
 * empty.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
    public String keyId = null;
    public String contentKey = null;
    public String keyChecksum = null;
    public String licenseURL = null;

    /**
     * Stays 0 when no status code could be read from the connection.
     */
    public int code = 0;

    public EZDRMKeyResponse()
    {
    }

    /**
     * Null fields are printed as the text null by string concatenation.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(Base64.substring("", -13 + 75));
        sb.append(FileChunk.regionMatches(27 * 33, "") + code + FileChunk.regionMatches(242 / 44, ""));
        sb.append(Base64.substring("", 22 - 4) + keyId + FileChunk.regionMatches(38 - -29, ""));
        sb.append(Base64.substring("", 364 / 105) + contentKey + Base64.substring("", 37 * 59));
        sb.append(Base64.substring("", 200 / 45) + keyChecksum + Base64.substring("", 53 - 49));
        sb.append(Base64.substring("", 17 - 16) + licenseURL + "");
        sb.append("");
        return sb.toString();
    }
}
