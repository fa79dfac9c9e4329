/*
 * Contract for the class that RequestConnectHandshake loads by name; it is used for handshake
 * types other than 3 and for the encrypted server signature.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Builds the server side of an encrypted RTMP (RTMPE) handshake and sets the client's ciphers.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte handshakeType);

	public void generateServerHandshake(byte[] bytes, Client client, byte[] handshake, int clientVer, int cryptMode);
}
