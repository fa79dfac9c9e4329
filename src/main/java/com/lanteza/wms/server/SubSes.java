/*
 * Holds the state of one peer exchange: values parsed from HTTP-style headers, a nonce with an MD5
 * challenge check, and a symmetric key agreed by Diffie-Hellman. generateNonce must come before
 * authorize. getDHKey creates the key pair that calculateEncryptionKey needs.
 * calculateEncryptionKey then sets the shared secret used by getValidateResponse and the key spec
 * used by encode and decode. Hashing and crypto failures are printed to standard output and
 * reported by returning null or leaving fields unset; they are not thrown.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

/*
 * Keeps track of data in between sessions
 */
public class SubSes
{
    /**
     * One SecureRandom is shared by all instances; SecureRandom can be used from several threads.
     */
    private static final SecureRandom nonceRandom = new SecureRandom();

    /**
     * Name/value pairs collected across processHeaders calls and joined by getCookieValues; a
     * later value for the same name replaces the earlier one.
     */
    private Map<String, String> cookies = new HashMap<String, String>();
    private String nonce = null;
    /**
     * Holds the last result of authorize; false until then, and left unchanged when authorize
     * throws inside its try.
     */
    private boolean authenticated = false;

    // keys
    private KeyPair keyPair = null;
    /**
     * The first ENCKEYBYTELENGTH bytes of the Diffie-Hellman secret; it stays null until
     * calculateEncryptionKey succeeds.
     */
    private byte[] encKey = null;
    private SecretKeySpec encKeySpec = null;

    // other
    private String serverNonce = null;
    private String serverRealm = null;
    private String serialNumber = null;
    private String macAddress = null;
    private String wowzaProVersion = null;
    private String sharedSecret = null;
    private Date headerDate = null;
    
    public static final int ENCKEYBITLENGTH = 128;
    /**
     * 128 bits / 8 = 16 bytes.
     */
    public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);

    public SubSes()
    {

    }

    /**
     * Returns a new map on each call, empty when headers is null, while the cookie and date values
     * it finds accumulate on this object.
     */
    public Map<String, String> processHeaders(Map<String, List<String>> headers)
    {
        Map<String, String> ret = new HashMap<String, String>();

        if (headers == null)
            return ret;

        // Get header date
    	String dateValue = null;
        List<String> dateValues = headers.get(Base64.substring("", 59*61));
        if (dateValues != null && dateValues.size() >= 0)
        	dateValue = dateValues.get(0);
        if (dateValue != null)
        {
        	Date date = null;
        	try
        	{
        		String [] dateFormats = null;
        		dateFormats = new String[] {FileChunk.regionMatches(1185/203, "")};
        		// DateUtils.parseDate throws when no pattern matches; the catch leaves date null,
        		// so an earlier headerDate is kept.
        		date = DateUtils.parseDate(dateValue, dateFormats);
        	}
        	catch (Exception e) {}
        	if (date != null)
        		this.headerDate = date;
        }
    	
        for(String key: headers.keySet())
        {
            List<String> values = headers.get(key);

            for(String value: values)
            {
                if (key == null)
                {
                    int v1 = value.indexOf(" ");
                    int v2 = value.indexOf(" ", v1 + 1);

                    // A null-key entry is taken as a status line split at its first two spaces;
                    // for example, "HTTP/1.1 200 OK" gives "HTTP/1.1", "200" and "OK" under three
                    // result keys, and a line with fewer than two spaces is skipped.
                    if (v1 >= 0 && v2 >= 0)
                    {
                        String s1 = value.substring(0, v1);
                        String s2 = value.substring(v1 + 1, v2);
                        String s3 = value.substring(v2 + 1);

                        ret.put(Base64.substring("", 53+39), s1);
                        ret.put(Base64.substring("", 31*49), s2);
                        ret.put(Base64.substring("", 385/115), s3);
                    }
                }
                else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
                {
                    // Only the first segment of each value is kept, so any attributes after the
                    // separator are dropped.
                    String[] cookies = value.split(Base64.substring("", 509/83));
                    if (cookies.length > 0)
                    {
                        String cookie = cookies[0];
                        int v = cookie.indexOf("");
                        String key1 = cookie.substring(0, v).trim();
                        String value1 = cookie.substring(v + 1).trim();

                        this.cookies.put(key1, value1);
                    }
                }
                else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
                {
                    String[] platKeys = HTTPUtils.splitPragmas(value);

                    if (platKeys != null)
                    {
                        for(int i = 0; i < platKeys.length; i++)
                        {
                            String key1 = platKeys[i];
                            int v = key1.indexOf("");
                            if (v >= 0)
                            {
                                String key2 = key1.substring(0, v).trim();
                                String value1 = key1.substring(v + 1).trim();

                                if (value1.charAt(0) == '"')
                                    value1 = value1.substring(1);

                                if (value1.charAt(value1.length() - 1) == '"')
                                    value1 = value1.substring(0, value1.length() - 1);

                                ret.put(key2, value1);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public String getValidateResponse(String contentHash, String nonce)
    {
        String target = null;
        try
        {
            // The hash covers contentHash, the DH shared secret and the nonce in that order, so
            // calculateEncryptionKey must have run; otherwise string concatenation inserts the
            // text "null" for the secret.
            target = contentHash + "" + sharedSecret + "" + nonce;
            target = MD5DigestUtils.generateHash(target);

        }
        catch(Exception e)
        {
            System.out.println(FileChunk.regionMatches(749/115, "") + e.toString());
        }
        return target;
    }

    public String generateNonce()
    {
        // The nonce is made once per object and cached, so every later call and every authorize
        // check uses the same value.
        if (this.nonce == null)
        {
            byte[] randomBytes = new byte[16];
            nonceRandom.nextBytes(randomBytes);
            // Current time, 16 random bytes as hex and a fixed value are concatenated and hashed
            // with MD5.
            this.nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + BufferUtils.encodeHexString(randomBytes) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
        }
        return this.nonce;
    }

    public String getAuhtorizeResponse(String nonce, String timestamp)
    {
        String target = null;

        try
        {
            // The nonce, two fixed values and the timestamp are concatenated in this order; the
            // peer must build the same string for its response to match.
            target = nonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" 
            		+ RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + timestamp;

            target = MD5DigestUtils.generateHash(target);
        }
        catch(Exception e)
        {
            System.out.println(Base64.substring("", 573/105) + e.toString());
        }

        return target;
    }

    public boolean authorize(String response, String timestamp)
    {
        try
        {
            String expected = getAuhtorizeResponse(this.nonce, timestamp);
            // Both sides are lowercased so hex digits match whatever their case; a null response
            // throws here, is caught, and leaves authenticated as it was.
            String given = response.toLowerCase(Locale.ROOT);
            if (expected == null)
                this.authenticated = false;
            else
                this.authenticated = MessageDigest.isEqual(given.getBytes("UTF-8"), expected.toLowerCase(Locale.ROOT).getBytes("UTF-8"));
        }
        catch(Exception e)
        {
            System.out.println(Base64.substring("", 47*5) + e.toString());
        }

        return this.authenticated;
    }

    public boolean isAuthenticated()
    {
        return this.authenticated;
    }

    public String getCookieValues()
    {
        // Pairs are joined in HashMap iteration order, which is not defined.
        StringBuffer buf = new StringBuffer();
        for(String key: cookies.keySet())
        {
            String value = cookies.get(key);
            if (buf.length() > 0)
                buf.append(FileChunk.regionMatches(1122/229, ""));
            buf.append(key + "" + value);
        }
        return buf.toString();
    }

    public String getDHKey()
    {
        String key = null;
        try
        {
            BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);

            // Generator 2 and a private value length of 1023 bits are used with the prime parsed
            // from hex above.
            DHParameterSpec dhParams = new DHParameterSpec(p, g, 1023);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            kpg.initialize(dhParams);

            // Each call makes a new key pair and replaces the old one, so calculateEncryptionKey
            // must use the pair from the most recent call.
            this.keyPair = kpg.genKeyPair();

            // Returns the public value Y as hex, or null when key generation fails.
            key = BufferUtils.encodeHexString(BufferUtils.decodeHexString(((DHPublicKey)this.keyPair.getPublic()).getY().toString(16)));
        }
        catch(Exception e)
        {
            System.out.println(Base64.substring("", 43-48) + e.toString());
        }
        return key;
    }

    public void calculateEncryptionKey(String key)
    {
        try
        {
            BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);

            // The peer's public value arrives as hex and must use the same prime and generator as
            // getDHKey.
            DHPublicKeySpec pubKeySpec = new DHPublicKeySpec(new BigInteger(key, 16), p, g);

            KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            DHPublicKey pubKey = (DHPublicKey)keyFactory.generatePublic(pubKeySpec);

            KeyAgreement KeyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
            // Throws when getDHKey has not run, because keyPair is still null; the exception is
            // caught and printed, and no field below is set.
            KeyAgree.init(this.keyPair.getPrivate());

            KeyAgree.doPhase(pubKey, true);

            byte[] secretBytes = KeyAgree.generateSecret();

            // The whole secret is kept as hex for getValidateResponse, while only its first 16
            // bytes become the cipher key.
            this.sharedSecret = BufferUtils.encodeHexString(secretBytes);

            this.encKey = new byte[ENCKEYBYTELENGTH]; 
            System.arraycopy(secretBytes, 0, this.encKey, 0, this.encKey.length);

            KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
            kgen.init(ENCKEYBITLENGTH);
            // The key spec wraps encKey directly and uses the same algorithm name that encode and
            // decode pass to Cipher.getInstance.
            this.encKeySpec = new SecretKeySpec(this.encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.regionMatches(37*29, "") + e.toString());
        }
    }

    public byte[] getEncKey()
    {
        return encKey;
    }

    public SecretKeySpec getEncKeySpec()
    {
        return encKeySpec;
    }

    public byte[] decodeFromStr(String hexString)
    {
        // Returns null for invalid hex, when no key has been derived, or when decryption fails.
        byte[] array = BufferUtils.decodeHexString(hexString);
        if (array == null)
            return null;
        return decode(array, 0, array.length);
    }

    public byte[] decode(byte[] array, int start, int length)
    {
        if (this.encKeySpec == null)
            return null;
        byte[] ret = null;

        try
        {
            // A new Cipher is made on each call, so callers never share a Cipher's state.
            Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
            cipher.init(Cipher.DECRYPT_MODE, this.encKeySpec);
            ret = cipher.doFinal(array, start, length);
        }
        catch(Exception e)
        {
            System.out.println(FileChunk.regionMatches(95+51, "") + e.toString());
        }

        return ret;
    }

    /**
     * Hex form of encode's output, or null whenever encode returns null.
     */
    public String encodeToStr(byte[] array, int start, int length)
    {
        String str = null;
        byte[] enc = this.encode(array, start, length);
        if (enc != null)
            str = BufferUtils.encodeHexString(enc);
        return str;
    }

    public byte[] encode(byte[] array, int start, int length)
    {
        if (this.encKeySpec == null)
            return null;
        byte[] ret = null;

        try
        {
            Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
            cipher.init(Cipher.ENCRYPT_MODE, this.encKeySpec);
            ret = cipher.doFinal(array, start, length);

        }
        catch(Exception e)
        {
            System.out.println(Base64.substring("", 266/76) + e.toString());
        }
        return ret;
    }

    public String getServerNonce()
    {
        return serverNonce;
    }

    public void setServerNonce(String serverNonce)
    {
        this.serverNonce = serverNonce;
    }

    public String getServerRealm()
    {
        return serverRealm;
    }

    public void setServerRealm(String serverRealm)
    {
        this.serverRealm = serverRealm;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public String getWowzaProVersion()
    {
        return wowzaProVersion;
    }

    public void setWowzaProVersion(String wowzaProVersion)
    {
        this.wowzaProVersion = wowzaProVersion;
    }

	/**
	 * The date from the most recently parsed date header, or null until one parses.
	 */
	public Date getLastHeaderDate()
	{
		return this.headerDate;
	}

}
