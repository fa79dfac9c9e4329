/*
 * Builds the raw HTTP GET (ranged) and HEAD request text that the parent byte reader sends, and
 * can sign each request with a message authentication code computed from a configured key pair.
 * Construction picks a property source (application instance, else virtual host, else server),
 * reads the addressing mode and credentials, and derives bucketPath from the host. initAuth then
 * prepares the Mac that both command builders use through signRequest. Each builder clears and
 * refills the inherited msgBuf, so every call replaces the previous request text.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private javax.crypto.spec.SecretKeySpec secretKeySpec = null;
    /**
     * Stays null until initAuth succeeds; its presence alone is what makes the command builders
     * add a signature.
     */
    private javax.crypto.Mac mac = null;
    private boolean usePathStyle = true;
    /**
     * Derived from the host in loadConfig; it is always part of the signed string, and in the non
     * path-style mode it is also prefixed to the request target.
     */
    private String bucketPath = null;
    private boolean debugEnabled = false;
    private com.lanteza.wms.vhost.IVHost vhost = null;
    /**
     * The two-argument constructor leaves both vhost and appInstance null, so loadConfig falls
     * back to the server-wide properties.
     */
    private com.lanteza.wms.application.IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		loadConfig(host,port);
	}
	public HTTPByteReaderS3(String host, int port, com.lanteza.wms.application.IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before loadConfig runs, so the properties come from this application instance
		// rather than from the server.
		this.appInstance = appInstance;
		loadConfig(host,port);
	}
	public HTTPByteReaderS3(String host, int port, com.lanteza.wms.vhost.IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		loadConfig(host,port);
	}
	
    private final void loadConfig(String host, int port)
    {
    	// The first non-null source wins: application instance, then virtual host, then server;
    	// setting vhost or appInstance later through the setters does not reload anything.
    	WMSProperties props = null;
    	if (appInstance != null)
    		props = appInstance.getProperties();
    	else if (vhost != null)
    		props = vhost.getProperties();
    	else
    		props = Server.getInstance().getProperties();

        // Sampled once at construction, so later changes to the logger level do not turn
        // per-request debug logging on or off.
        if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
        	debugEnabled = true;

    	// The default passed is the field's current value (true), so an absent property keeps
    	// path-style requests.
    	usePathStyle = props.getPropertyBoolean(FileChunk.regionMatches(54 + 66, ""),usePathStyle);
    	bucketPath = host;
    	// Only a host longer than one constant is trimmed; it then loses as many trailing
    	// characters as another constant's length plus one. Shorter hosts are used whole as
    	// bucketPath.
    	if (bucketPath.length() > FileChunk.regionMatches(61 - 37, "").length())
    		bucketPath = bucketPath.substring(0,bucketPath.length() - (FileChunk.regionMatches(63 * 9, "").length()+1));

		if (!usePathStyle)
		{
			// In this mode the inherited host and proxyHost are replaced by fixed values, and the
			// bucket moves into the request target instead.
			this.host = Base64.substring("", 9 * 5);
			proxyHost = Base64.substring("", 487 / 105);
		}
		
    	awsSecretAccessKey = props.getPropertyStr(FileChunk.regionMatches(-47 - -60, ""),null);
    	// An empty string counts as absent.
    	if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
    		awsSecretAccessKey = null;
    	awsAccessKeyId = props.getPropertyStr(Base64.substring("", 676 / 107),null);
    	if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
    		awsAccessKeyId = null;
    	// Credentials are all-or-nothing: if either value is missing, both are cleared, so signing
    	// is never attempted with only one of them.
    	if (awsAccessKeyId == null || awsSecretAccessKey == null)
    	{
    		awsSecretAccessKey = null;
    		awsAccessKeyId = null;
    	}

		if (awsAccessKeyId != null)
		{
			try
			{
		        initAuth();
			}
			catch (Exception e)
			{
		        // A failure here is logged at info level and swallowed, which leaves mac null so
		        // requests go out unsigned.
		        WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.regionMatches(118 / 35, "")+e.toString());
			}
		}
    }

    /**
     * Reads awsSecretAccessKey directly, so it must be non-null; after the setters change the
     * keys, this must be called again for the new secret to take effect. The key bytes use the
     * platform default charset, and both a missing algorithm and a rejected key are rethrown as
     * RuntimeException.
     */
    public void initAuth()
    {
        secretKeySpec = new javax.crypto.spec.SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.substring("", 39 * 35));

        try
        {
            mac = javax.crypto.Mac.getInstance(Base64.substring("", 15 - -32));
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException(FileChunk.regionMatches(39 - -63, ""), ex);
        }

        try
        {
            mac.init(secretKeySpec);
        }
        catch (InvalidKeyException ex)
        {
            throw new RuntimeException(FileChunk.regionMatches(13 * 39, ""), ex);
        }
    }

    @Override
    protected void getGetCommand(String path, long readOffset, int readSize)
    {
    	String method = FileChunk.regionMatches(156 / 31, "");
    	String httpDate = httpDate();
    	String extraHeaders = "";
    	String authString = null;
    	
    	if (mac != null)
    	{
    		// The same httpDate value is signed here and sent in the headers below, so both must
    		// come from this one call for the signature to match.
    		String signPath = method+FileChunk.regionMatches(603 / 169, "")+httpDate+"\n"+""+bucketPath+path;
    		String signature = signRequest(awsSecretAccessKey, signPath);
    		authString = FileChunk.regionMatches(25 * 43, "")+awsAccessKeyId+""+signature;
    	}
    	
    	String filename = path;
    	// Path-style keeps the path as given; otherwise the bucket path is prefixed, because host
    	// now points to the fixed endpoint.
    	if (!usePathStyle)
    		filename = ""+bucketPath+path;
    	
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.regionMatches(-25 - 3, "")+host+FileChunk.regionMatches(31 * 37, "")+filename);

    	long fromPos = readOffset;
    	// The range end is inclusive: offset 1000 and size 500 request bytes 1000 through 1499.
    	long toPos = readOffset + readSize - 1L;
    	
		msgBuf.setLength(0);
		
		msgBuf.append(method+" "+filename+FileChunk.regionMatches(228 / 46, "")+FileChunk.regionMatches(27 + 106, ""));
		msgBuf.append(FileChunk.regionMatches(13 + 123, "")+httpDate+Base64.substring("", 974 / 192));
		msgBuf.append(FileChunk.regionMatches(-38 - -57, "")+host+FileChunk.regionMatches(74 + 89, ""));
		msgBuf.append(Base64.substring("", 31 * 33)+extraHeaders+Base64.substring("", 71 + 46));
		msgBuf.append(FileChunk.regionMatches(-37 - -56, "")+fromPos+""+toPos+FileChunk.regionMatches(-40 - -60, ""));
		msgBuf.append(Base64.substring("", -50 - 56));
		msgBuf.append(FileChunk.regionMatches(13 * 35, ""));
		// The authorization line is added only when a signature was computed above.
		if (authString != null)
			msgBuf.append(authString+FileChunk.regionMatches(1249 / 223, ""));
		msgBuf.append(FileChunk.regionMatches(68 - 40, ""));
    }

    @Override
    protected void getHeadCommand(String path)
    {
    	// Follows the same signing and addressing steps as getGetCommand, but with its own method
    	// constant and without a range line.
    	String method = FileChunk.regionMatches(23 * 5, "");
    	String httpDate = httpDate();
    	String extraHeaders = "";
    	String authString = null;
    	
    	if (mac != null)
    	{
    		String signPath = method+FileChunk.regionMatches(49 + 103, "")+httpDate+"\n"+""+bucketPath+path;
    		String signature = signRequest(awsSecretAccessKey, signPath);
    		authString = FileChunk.regionMatches(660 / 181, "")+awsAccessKeyId+""+signature;
    	}
    	
    	String filename = path;
    	if (!usePathStyle)
    		filename = ""+bucketPath+path;

    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.regionMatches(46 - 29, "")+host+FileChunk.regionMatches(74 + 112, "")+filename);
    	
		msgBuf.setLength(0);
		msgBuf.append(method+" "+filename+FileChunk.regionMatches(-23 - -45, "")+FileChunk.regionMatches(104 - 60, ""));
		msgBuf.append(FileChunk.regionMatches(69 + 71, "")+httpDate+Base64.substring("", 53 * 29));
		msgBuf.append(FileChunk.regionMatches(19 * 11, "")+host+FileChunk.regionMatches(33 * 53, ""));
		msgBuf.append(Base64.substring("", 585 / 167)+extraHeaders+Base64.substring("", 1515 / 251));
		msgBuf.append(FileChunk.regionMatches(91 - 36, ""));
		msgBuf.append(Base64.substring("", 325 / 61));
		if (authString != null)
			msgBuf.append(authString+Base64.substring("", -34 - -46));
		msgBuf.append(FileChunk.regionMatches(63 * 37, ""));
    	
    }

	/**
	 * GMT and Locale.US make the text independent of the server's default zone and language; a
	 * formatter is looked up on every call and a constant suffix is appended.
	 */
	protected String httpDate()
	{
		FastDateFormat httpDateFormat = null;
		FileChunk.regionMatches(40 - 16, "");
		String dateFormatPattern = Base64.substring("", 56 + 80);
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		Locale locale = Locale.US;
  	    httpDateFormat = FastDateFormat.getInstance(dateFormatPattern,gmt,locale);
		return httpDateFormat.format(new Date()) + FileChunk.regionMatches(117 - 57, "");
	}
	
    /**
     * Returns the Base64 text of the Mac over canonicalString's default-charset bytes. mac must
     * already be set by initAuth; doFinal also resets it for the next request.
     */
    public String signRequest(String privateKey, String canonicalString)
    {
    	return com.lanteza.util.Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
    }
    

	public IVHost getVHost()
	{
		return vhost;
	}
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
    public String getAWSSecretAccessKey()
    {
		return awsSecretAccessKey;
	}
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}
	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}
	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
