/*
 * Plain holder whose public fields, all null at first, carry the state of one handshake
 * computation: a server MAC and key, a client MAC and key, a second MAC, and the two BigInteger
 * values of the group.
 */
package com.lanteza.wms.request;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MACs, keys and Diffie-Hellman group of one handshake computation, made by RequestConnectHandshakeCryptoFactory.
 */
public class RequestConnectHandshakeCrypto
{
	public Mac serverMac1 = null;
	public SecretKeySpec serverKey1 = null;
	public Mac clientMac1 = null;
	public SecretKeySpec clientKey1 = null;
	public Mac mac2 = null;
	public BigInteger pHandshake = null;
	public BigInteger gHandshake = null;
}
