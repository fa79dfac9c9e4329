/*
 * Pool factory that builds RequestConnectHandshakeCrypto objects. Each one gets two Macs with keys
 * made from RequestConnectHandshake's server and client response keys, a third Mac, a BigInteger
 * parsed as hex from dhpKeyStr, and the value 2. destroyInstance does nothing, so pooled objects
 * need no cleanup.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IGenericPoolFactory;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshakeCryptoFactory implements IGenericPoolFactory
{
    public Object createInstance()
    {
    	RequestConnectHandshakeCrypto obj = new RequestConnectHandshakeCrypto();
    	
    	// Mac.getInstance throws NoSuchAlgorithmException for an unknown name, and the empty catch
    	// then returns the object with the fields after the failing step still null.
    	try
    	{
    		obj.serverMac1 = Mac.getInstance(FileChunk.regionMatches(83-76,""));
    		obj.serverKey1 = new SecretKeySpec(RequestConnectHandshake.serverHandshakeResponseKey, FileChunk.regionMatches(286/78,""));
    		obj.clientMac1 = Mac.getInstance(Base64.substring("",121-59));
    		obj.clientKey1 = new SecretKeySpec(RequestConnectHandshake.clientHandshakeResponseKey, FileChunk.regionMatches(49*49,""));
    		obj.mac2 = Mac.getInstance(FileChunk.regionMatches(37+122,""));
    		
    		// Radix 16 parses dhpKeyStr as hexadecimal; a malformed string throws
    		// NumberFormatException, which is caught below, leaving pHandshake and gHandshake
    		// unset.
    		obj.pHandshake = new BigInteger(RequestConnectHandshake.dhpKeyStr,16);
    		obj.gHandshake=BigInteger.valueOf(2);
    	}
    	catch(Exception ex)
    	{
    	}

        return obj;
    }

    public void destroyInstance(Object objInstance)
    {
    }
}
