/*
 * getClientHandshakeLocation finds which digest scheme a player's signature uses, and
 * generateServerHandshake answers it. The second generateServerHandshake and the two static
 * signatures supply signatures of the server's own. Every digest goes through hmac, which returns
 * null on failure, and that null is passed on to the caller. The secure provider is looked up once
 * and then kept.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake: the 1536 byte signatures that follow the version byte (C1/S1 and their
 * echoes C2/S2). Signatures of current players carry a digest at a position that their own
 * bytes select (two schemes); the answer to such a signature carries a digest keyed by it. The
 * digests come from the MACs and keys that RequestConnectHandshakeCryptoFactory makes, one set a
 * computation; where it leaves a MAC missing, the handshake stops there. Encrypted connections
 * (version byte 6) add a Diffie-Hellman key exchange, done by the secure handshake provider.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Leaving out the digest leaves 1536 - 32 = 1504 signed bytes.
	 */
	public static final int DIGEST_SIZE = 32;

	/**
	 * Looked up only by name in getSecureProvider, so the class may be absent at run time.
	 */
	private static final String SECURE_PROVIDER = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	// the handshake's public keys of the server side and the player side, each its text followed by the same 32 bytes
	private static final byte[] KEY_TAIL = { (byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4, (byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79, (byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3, (byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };
	public static final byte[] serverHandshakeResponseKey = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	public static final byte[] clientHandshakeResponseKey = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	/**
	 * Digests over signatures are keyed by only the first 36 or 30 bytes, the text parts; the S2
	 * answer uses the whole 68-byte server key.
	 */
	private static final int SERVER_KEY_TEXT_LEN = 36;
	private static final int CLIENT_KEY_TEXT_LEN = 30;

	// 1024 bit MODP group of RFC 2409 (second Oakley group)
	public static final String dhpKeyStr = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
	/**
	 * The prime as a number, and the generator 2, of the Diffie-Hellman exchange.
	 */
	public static final BigInteger pHandshake = new BigInteger(dhpKeyStr, 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	/**
	 * Written into bytes 4-7 of a signature by createSignature.
	 */
	private static final byte[] SERVER_VERSION = { 4, 5, 0, 1 };
	private static final byte[] CLIENT_VERSION = { 10, 0, 32, 18 };

	private static final SecureRandom random = new SecureRandom();

	private static final RequestConnectHandshakeCryptoFactory cryptoFactory = new RequestConnectHandshakeCryptoFactory();

	/** The server's signature (S1) for plain connections: digest by scheme 0; null where the MAC is missing. */
	public static final byte[] clientHandshakeRTMPFMS3 = createSignature(SERVER_VERSION, true);

	/** The signature (C1) that the server sends when it connects to another server as a player; null where the MAC is missing. */
	public static final byte[] clientHandshakeRTMPFLASH10 = createSignature(CLIENT_VERSION, false);

	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	/**
	 * The flag is set before the load is tried, so a failed load is not retried.
	 */
	private static boolean secureProviderLoaded = false;

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static RequestConnectHandshakeCrypto createCrypto()
	{
		return (RequestConnectHandshakeCrypto)cryptoFactory.createInstance();
	}

	/**
	 * Digest over data by mac, keyed by the first keyLen bytes of key (of keySpec where key is
	 * null) in the algorithm of keySpec; null, logged, where the MAC or its key is missing.
	 */
	private static byte[] hmac(Mac mac, SecretKeySpec keySpec, byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		if (mac == null || keySpec == null)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake: no MAC for the handshake digest");
			return null;
		}
		try
		{
			// Uses the first keyLen bytes of the given key. Initialising again on each call clears
			// whatever state the Mac held from earlier.
			mac.init(new SecretKeySpec(key == null ? keySpec.getEncoded() : key, 0, keyLen, keySpec.getAlgorithm()));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: " + e.toString());
		}
		return null;
	}

	/**
	 * Digest over a signature without its own digest bytes, keyed by the text part of the key.
	 */
	private static byte[] signatureDigest(byte[] sig, int base, int digestPos, Mac mac, SecretKeySpec keySpec, int keyLen)
	{
		byte[] msg = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(sig, base, msg, 0, digestPos);
		// For example, digestPos 100 takes bytes 0-99 and then bytes 132-1535, which is 100 + 1404
		// = 1504 bytes.
		System.arraycopy(sig, base + digestPos + DIGEST_SIZE, msg, digestPos, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
		return hmac(mac, keySpec, null, keyLen, msg, 0, msg.length);
	}

	/**
	 * Position of the digest: scheme 0 from bytes 8-11, scheme 1 from bytes 772-775.
	 */
	public static int getDigestOffset(byte[] sig, int base, int scheme)
	{
		int start = scheme == 0 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += sig[base + start + i] & 0xFF;
		// For example, bytes 8-11 of 1, 2, 3, 4 sum to 10, giving offset 22 under scheme 0 and 786
		// under scheme 1. Scheme 0 offsets run from 12 to 739, so the digest ends before byte 772;
		// scheme 1 offsets run from 776 to 1503, so it ends by byte 1535.
		return (sum % 728) + start + 4;
	}

	private static byte[] createSignature(byte[] version, boolean server)
	{
		byte[] sig = new byte[HANDSHAKE_SIZE];
		random.nextBytes(sig);
		// Bytes 0-3 hold the time in seconds big-endian, bytes 4-7 the version, and the rest stays
		// random until the digest is written.
		long time = System.currentTimeMillis() / 1000;
		sig[0] = (byte)(time >> 24);
		sig[1] = (byte)(time >> 16);
		sig[2] = (byte)(time >> 8);
		sig[3] = (byte)time;
		System.arraycopy(version, 0, sig, 4, 4);
		RequestConnectHandshakeCrypto crypto = createCrypto();
		if (server)
			return signSignature(sig, 0, crypto.serverMac1, crypto.serverKey1, SERVER_KEY_TEXT_LEN);
		return signSignature(sig, 0, crypto.clientMac1, crypto.clientKey1, CLIENT_KEY_TEXT_LEN);
	}

	/** The signature with its digest put in; null where the digest can't be made. */
	private static byte[] signSignature(byte[] sig, int scheme, Mac mac, SecretKeySpec keySpec, int keyLen)
	{
		int digestPos = getDigestOffset(sig, 0, scheme);
		byte[] digest = signatureDigest(sig, 0, digestPos, mac, keySpec, keyLen);
		if (digest == null)
			return null;
		// The digest is written into sig itself, and the same array is returned.
		System.arraycopy(digest, 0, sig, digestPos, DIGEST_SIZE);
		return sig;
	}

	private static boolean isValidDigest(byte[] sig, int base, int scheme, RequestConnectHandshakeCrypto crypto)
	{
		int digestPos = getDigestOffset(sig, base, scheme);
		// Always checks with the player key text, since only a player's signature is checked here.
		byte[] digest = signatureDigest(sig, base, digestPos, crypto.clientMac1, crypto.clientKey1, CLIENT_KEY_TEXT_LEN);
		if (digest == null)
			return false;
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != sig[base + digestPos + i])
				return false;
		}
		return true;
	}

	/**
	 * Where the player's digest is: 1 for scheme 0 (digest in the first half), 0 for scheme 1
	 * (digest in the second half), -1 when no digest checks.
	 */
	public static int getClientHandshakeLocation(byte[] data, int base)
	{
		// Input shorter than one signature past base counts as having no digest.
		if (data.length < base + HANDSHAKE_SIZE)
			return -1;
		RequestConnectHandshakeCrypto crypto = createCrypto();
		// Scheme 0 is tried first, so a signature whose digest checks under both schemes reports
		// 1.
		if (isValidDigest(data, base, 0, crypto))
			return 1;
		if (isValidDigest(data, base, 1, crypto))
			return 0;
		return -1;
	}

	private static int locationToScheme(int clientLocation)
	{
		// Maps location 0 back to scheme 1 and any other value to scheme 0.
		return clientLocation == 0 ? 1 : 0;
	}

	/**
	 * The answer to the player's signature (S2): random bytes ending with a digest keyed by the
	 * player's digest, or the signature echoed when it has none; null where the MAC is missing.
	 */
	public static byte[] generateServerHandshake(byte[] data, int base, int clientLocation, boolean encrypted)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		if (clientLocation < 0)
		{
			System.arraycopy(data, base, response, 0, HANDSHAKE_SIZE);
			return response;
		}

		int digestPos = getDigestOffset(data, base, locationToScheme(clientLocation));
		byte[] clientDigest = new byte[DIGEST_SIZE];
		System.arraycopy(data, base + digestPos, clientDigest, 0, DIGEST_SIZE);

		random.nextBytes(response);
		RequestConnectHandshakeCrypto crypto = createCrypto();
		// The first HMAC, keyed by the full 68-byte server key over the player's digest, gives a
		// temporary key. The second HMAC, keyed by that temporary key, signs bytes 0-1503, and its
		// result fills bytes 1504-1535.
		byte[] tempKey = hmac(crypto.serverMac1, crypto.serverKey1, null, serverHandshakeResponseKey.length, clientDigest, 0, DIGEST_SIZE);
		byte[] digest = tempKey == null ? null : hmac(crypto.mac2, crypto.serverKey1, tempKey, tempKey.length, response, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		if (digest == null)
			return null;
		System.arraycopy(digest, 0, response, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	/**
	 * The server's own signature (S1) for an encrypted connection: the provider puts the server's
	 * Diffie-Hellman key in it and sets the client's ciphers, then the digest is added; null where
	 * the MAC is missing.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int base, int clientLocation, boolean encrypted)
	{
		byte[] sig = new byte[HANDSHAKE_SIZE];
		random.nextBytes(sig);
		// Takes the time and version bytes (0-7) from the static server signature; the remaining
		// bytes stay random until the provider and the digest fill them.
		System.arraycopy(clientHandshakeRTMPFMS3, 0, sig, 0, 8);

		IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
		if (provider != null)
			provider.generateServerHandshake(sig, client, data, base, clientLocation);
		else
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake: no secure handshake provider");

		RequestConnectHandshakeCrypto crypto = createCrypto();
		// The signature is still digested when no provider is loaded.
		return signSignature(sig, 0, crypto.serverMac1, crypto.serverKey1, SERVER_KEY_TEXT_LEN);
	}

	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// Type 3 is returned unchanged; without a provider, every other type is echoed back.
		if (clientHandshakeType == 3)
			return 3;
		IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
		if (provider != null)
			return provider.getServerHandshakeType(clientHandshakeType);
		return clientHandshakeType;
	}

	/**
	 * The player side's answer (C2) to the server's signature that follows the version byte at base.
	 */
	public static byte[] generateClientHandshake(byte[] data, int base)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		// The player side answers by echoing the server's signature unchanged.
		System.arraycopy(data, base, response, 0, HANDSHAKE_SIZE);
		return response;
	}

	/**
	 * The secure handshake provider is a plug-in part: it is loaded by name when it is there.
	 */
	public static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			secureProviderLoaded = true;
			try
			{
				// Any failure, including a missing class, is logged once and leaves the provider
				// null.
				secureProvider = (IRTMPTransportSecureHandshakeProvider)Class.forName(SECURE_PROVIDER).newInstance();
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn("RequestConnectHandshake: secure handshake provider not loaded: " + e.toString());
			}
		}
		return secureProvider;
	}
}
