/*
 * A plain record filled field by field by the code that performs the request; isGoodKey holds the
 * only logic.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server to one request: HTTP status, key bytes and the key's location.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public VerimatrixKeyResponse()
	{
	}

	/**
	 * @return true when the server answered with success and a whole AES-128 key
	 */
	public boolean isGoodKey()
	{
		// The key must be exactly CUPERTINO_KEYLENGTH bytes long; a 301, a 404 or a null key all
		// fail.
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
