/*
 * Builds the server side of an encrypted RTMP handshake. generateServerHandshake reads the
 * client's Diffie-Hellman public key from the client handshake, at an offset derived from that
 * handshake's own bytes. It writes a freshly generated server public key into the outgoing buffer
 * at a similarly derived offset and computes the shared secret. initRtmpEncryption then keys an
 * inbound and an outbound cipher from HMACs of the two public keys under that secret and installs
 * them on the Client. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @class RTMPTransportSecureHandshakeProvider
 * 
 * Default secure Handshake provider
 *
 */
public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider {

	/**
	 * Sums the unsigned bytes at base+1532..1535 and maps the sum into 772..1403; for example,
	 * bytes 1, 2, 3, 4 sum to 10, giving offset 782. A 128-byte key at the highest offset ends at
	 * 1531, just before the summed bytes.
	 */
	private static int calcKeyOffset(byte bytes[], int base)
	{
		int sum = 0;
		for (int i = 1532; i <= 1535; i++)
		{
			sum += (bytes[base+i] & 0xFF );
		}
		int offset = sum % 632;
		offset += 772;
		return offset;
	}

	/**
	 * Uses the same scheme on bytes base+768..771, giving a range of 8..639; a sum of 640 yields
	 * 640 % 632 + 8 = 16.
	 */
	private static int calcDigestOffset(byte bytes[], int base)
	{
		int sum = 0;
		for (int i = 768; i <= 771; i++)
		{
			sum += (bytes[base+i] & 0xFF );
		}
	
		int offset = sum % 632;
		offset += 8;
		return offset;
	}

	/**
	 * Returns the MAC of input under key, or null after logging if any step throws.
	 */
	private static byte[] computeHmac(byte input[], byte key[])
	{
		byte[] result = null;
		try
		{
			Mac mac = Mac.getInstance(FileChunk.regionMatches(835/140,""));
			mac.init(new SecretKeySpec(key, Base64.substring("",33*43)));
			mac.update(input);
			result = mac.doFinal();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.substring("",771/170)+e.toString());
		}
		return result;
	}

	/**
	 * The inbound cipher is keyed from the HMAC of publicKeyIn and the outbound one from
	 * publicKeyOut, each using the first 16 bytes. The caller passes the server key as publicKeyIn
	 * and the client key as publicKeyOut.
	 */
	private static void initRtmpEncryption(Client client, byte publicKeyOut[], byte publicKeyIn[], byte sharedSecretsKey[])
	{
		try
		{
			byte[] input = computeHmac(publicKeyIn, sharedSecretsKey);
			IRTMPEncrypt rtmpEncryptIn = new RC4();
			rtmpEncryptIn.setKey(input, 0, 16);
			client.setRTMPEncryptHandlerIn(rtmpEncryptIn);
		
			input = computeHmac(publicKeyOut, sharedSecretsKey);
			IRTMPEncrypt rtmpEncryptOut = new RC4();
			rtmpEncryptOut.setKey(input, 0, 16);
			// Runs the outbound cipher over 1536 zero bytes before installing it; the output is
			// discarded and only the cipher object is kept.
			byte[] dataOut = new byte[ 1536 ];
			
			rtmpEncryptOut.encrypt(dataOut, 0, dataOut.length);
			client.setRTMPEncryptHandlerOut(rtmpEncryptOut);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.substring("",58-26)+e.toString());
		}
	}

	public RTMPTransportSecureHandshakeProvider()
	{
	
	}
	
	/**
	 * Returns the requested type unchanged.
	 */
	public byte getServerHandshakeType(byte handshakeType)
	{
		return handshakeType;
	}

	/**
	 * clientVer is the index in handshake where the client's block starts. A cryptMode of zero or
	 * less locates the client key with the digest-offset formula; otherwise the key-offset formula
	 * is used. Bytes 1532..1535 of bytes must already be filled, because they decide where the
	 * server key is written.
	 */
	public void generateServerHandshake(byte[] bytes, Client client, byte[] handshake, int clientVer, int cryptMode)
	{
		try
		{
			int serverOff = calcKeyOffset(bytes, 0);
			int clientOff = cryptMode <= 0 ? calcDigestOffset(handshake, clientVer) : calcKeyOffset(handshake, clientVer);

			DHPublicKey publicKey = null;
			byte[] publicKeyBytes = null;
			KeyPairGenerator keyGen = null;
			KeyPair keyPair = null;
	      
			// 1023 is the private value length in bits.
			DHParameterSpec dhParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake,RequestConnectHandshake.gHandshake,1023);
		  
			keyGen = KeyPairGenerator.getInstance(Base64.substring("",305/44));
			keyGen.initialize(dhParamSpec);
			keyPair = keyGen.genKeyPair();
		  
			publicKey = (DHPublicKey)keyPair.getPublic();
			publicKeyBytes = BufferUtils.decodeHexString(publicKey.getY().toString(16));
	      
			if(publicKeyBytes != null)
			{
				// pad with leading zeros to 128 bytes
				if(publicKeyBytes.length < 128)
				{
					byte[] ptmp =  publicKeyBytes;
					publicKeyBytes = new byte[128];
					System.arraycopy(ptmp, 0, publicKeyBytes, 128 - ptmp.length, ptmp.length);
				}

				// copy our public key to output buffer
				System.arraycopy(publicKeyBytes, 0, bytes, serverOff, publicKeyBytes.length);
				// skip leading zero bytes of the client's public key
				int zer = 0;
				while(handshake[clientVer+clientOff+zer] == 0x00)
					zer++;
	            
				// For example, two leading zeros give a 126-byte array, which is parsed as an
				// unsigned hex number for the key spec.
				byte[] clientPublicKeyBytes = new byte[128-zer];
				System.arraycopy(handshake, clientVer+clientOff+zer, clientPublicKeyBytes, 0, clientPublicKeyBytes.length);
				
				DHPublicKeySpec clientPublicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientPublicKeyBytes), 16), RequestConnectHandshake.pHandshake,RequestConnectHandshake.gHandshake);
				KeyFactory keyFactory = KeyFactory.getInstance(FileChunk.regionMatches(109+78,""));
				DHPublicKey keyAgreePublicKey = (DHPublicKey)keyFactory.generatePublic(clientPublicKeySpec);
				KeyAgreement keyAgreement = KeyAgreement.getInstance(FileChunk.regionMatches(3*41,""));
				keyAgreement.init(keyPair.getPrivate());
				keyAgreement.doPhase(keyAgreePublicKey, true);
	            
				byte[] sharedSecretsKeyBytes = keyAgreement.generateSecret();
				
				// Restores all 128 bytes, zeros included, so the HMAC runs over the key exactly as
				// it sits in the handshake.
				if(clientPublicKeyBytes.length != 128)
				{
					clientPublicKeyBytes = new byte[128];
					System.arraycopy(handshake, clientVer+clientOff, clientPublicKeyBytes, 0, clientPublicKeyBytes.length);
				}
				initRtmpEncryption(client, clientPublicKeyBytes, publicKeyBytes, sharedSecretsKeyBytes);
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, so the client may be left without one or both cipher
			// handlers.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.substring("",788/196)+e.toString());
		}
	}
}
