/*
 * Static helpers that talk to a DRM key server over HTTP or HTTPS to ping it and to delete,
 * request and create key files for a vendor id and content code. Each API method builds a URL from
 * a scheme prefix chosen by useSSL, then the server, port and path pieces. It hands that URL to
 * httpRequest with a read cap of 1<<20 bytes and copies the status code into a
 * VerimatrixKeyResponse. Key requests also copy the body and a location. The two static flags are
 * shared by all callers, and failures are logged rather than thrown, so callers must check the
 * returned code.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
    /////////////////////////////////////////////////////
    // Verimatrix Parameters
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD 	= "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP			= "";
	public static final String VERIMATRIX_REQ_HTTPS			= "";
	
	/**
	 * Process-wide switch read by every API method; when true, each call logs its URL and the
	 * status code at info level.
	 */
	public static boolean						debugLog		= false;
	/**
	 * Read only by vermatrixKeyFileRequest; when true, the location sent by the server is replaced
	 * by one built from the caller's own server and port.
	 */
	public static boolean						useBackdoorURL	= false;
	
	/**
	 * Prints each header name and then each of its values to standard output; a name whose value
	 * list is null is printed with no values under it. The map itself must not be null.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext())
		{
			String headerName = it.next();
			System.out.println(Base64.substring("", 786/164) + headerName);
			List<String> headerValue = headers.get(headerName);
			if (headerValue == null)
				continue;
			Iterator<String> it2 = headerValue.iterator();
			while (it2.hasNext())
			{
				String value = it2.next();
				System.out.println(FileChunk.regionMatches(-47 - -26, "") + value);
			}
		}
	}
	
    //////////////////////////////////////////////////////////////
    //  Verimatrix API
	public static VerimatrixKeyResponse vermatrixPingServer(String urlServer, int urlPort, int connectionTimeout, boolean useSSL)
	{
		// Returned even if an exception occurs, in which case it carries no code from the server.
		VerimatrixKeyResponse osmfResponse = new VerimatrixKeyResponse();

		try
		{
			String url = (useSSL ? FileChunk.regionMatches(-55 - 37, "")  : Base64.substring("", 361/102));
			url += urlServer + "" + urlPort + "";

			// Only the status code is used here, so the 1,048,576-byte cap just bounds how much of
			// any body is read and discarded.
			HTTPInternalResponse response = httpRequest(url, FileChunk.regionMatches(31 * 3, ""), connectionTimeout, null, null, 1<<20);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.substring("", 60-23) + url + Base64.substring("", 396/73) + response.code);

			osmfResponse.code = response.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 84+15) + e.toString());
		}

		return osmfResponse;
	}
	
	/**
	 * Targets one key file by vendor id and content code; only the status code comes back to the
	 * caller.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String urlServer, int urlPort, int connectionTimeout, boolean useSSL, long vendorId, String contentCode)
	{
		VerimatrixKeyResponse osmfResponse = new VerimatrixKeyResponse();

		try
		{
			String url = (useSSL ? FileChunk.regionMatches(9+84, "")  : FileChunk.regionMatches(21*29, ""));
			// contentCode is concatenated with no URL encoding, so it must already be valid in a
			// URL path or query.
			url += urlServer + "" + urlPort + Base64.substring("", 47-32) + vendorId + FileChunk.regionMatches(41-3, "") + contentCode;

			HTTPInternalResponse response = httpRequest(url, Base64.substring("", 47-12), connectionTimeout, null, null, 1 << 20);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.regionMatches(41 *49, "")  + url
						+ FileChunk.regionMatches(13 * 27, "") + response.code);

			osmfResponse.code = response.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 123-51) + e.toString());
		}

		return osmfResponse;
	}
	
    /**
     * Fetches a key file: the body bytes become key, and the first value of a location header, if
     * one is present, becomes locationBase, with vendor id, content code and key type appended to
     * form location.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileRequest(String urlServer, int urlPort, int connectionTimeout, boolean useSSL, long vendorId, String contentCode, long keyType)
	{
		VerimatrixKeyResponse osmfResponse = new VerimatrixKeyResponse();

		try
		{
			String url = (useSSL ? Base64.substring("", 39+106) : Base64.substring("", 21*25));
			url += urlServer + "" + urlPort + FileChunk.regionMatches(31*59, "") + vendorId
						+ FileChunk.regionMatches(5*5, "") + contentCode + FileChunk.regionMatches(19+11, "")
						+ keyType;

			HTTPInternalResponse response = httpRequest(url, Base64.substring("", -40-45), connectionTimeout, null, null, 1 << 20);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.substring("", 43*57) + url
						+ FileChunk.regionMatches(33+73, "") + response.code);

			osmfResponse.code = response.code;
			osmfResponse.key = response.key;
			// Up to three header names are tried in order and the first present wins; headers is
			// never null because httpRequest initialises it, even when the request fails.
			List<String> locations = response.headers.get(FileChunk.regionMatches(15*17, "") );
			if(locations == null)
				locations =  response.headers.get(Base64.substring("", 792/130));
			if(locations == null)
				locations =  response.headers.get(Base64.substring("", 3*37));
			// An empty list is treated like a missing header, leaving locationBase and location
			// unset.
			if(locations != null && locations.size() > 0)
			{
				osmfResponse.locationBase = locations.get(0);
				
				if(useBackdoorURL)
				{
					// Overrides the server-sent base with one built from the caller's server and
					// port; the same suffix is still appended below.
					osmfResponse.locationBase = (useSSL ? FileChunk.regionMatches(47-50, "")  : Base64.substring("", 49-31));
					osmfResponse.locationBase += urlServer + "" + urlPort + FileChunk.regionMatches(1092/219, "");
				}
				
				osmfResponse.location = osmfResponse.locationBase + FileChunk.regionMatches(67-36, "")  + vendorId + FileChunk.regionMatches(24-50, "") + contentCode
						+ Base64.substring("", 113-77) + keyType;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 918/172) + e.toString());
		}

		return osmfResponse;
	}
    
    /**
     * keySupport is appended to the URL only when it is greater than zero; zero or a negative
     * value leaves that part out.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileCreate(String urlServer, int urlPort, int connectionTimeout, boolean useSSL, long vendorId, String contentCode, long keySupport)
	{
		VerimatrixKeyResponse osmfResponse = new VerimatrixKeyResponse();

		try
		{
			String url = (useSSL ? Base64.substring("", 34-56) : Base64.substring("", 24-(-6)));
			url += urlServer + "" + urlPort + Base64.substring("", 51*3) + vendorId + FileChunk.regionMatches(217/50, "") + contentCode + (keySupport > 0 ? FileChunk.regionMatches(106-58, "")  + keySupport : "");

			// A non-null body makes httpRequest open the output stream and write to it, unlike the
			// other calls, which pass null.
			HTTPInternalResponse response = httpRequest(url, FileChunk.regionMatches(26-(-39), ""), connectionTimeout, "", null, 1 << 20);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.substring("", 23-19) + url
						+ FileChunk.regionMatches(51 * 15, "") + response.code);

			osmfResponse.code = response.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.regionMatches(436/89, "") + e.toString());
		}

		return osmfResponse;
	}
	
    //////////////////////////////////////////////////////////////
    //  Internal Functions
	   
    static class HTTPInternalResponse
    {
    	/**
    	 * Stays 0 if the request never reaches the point where the status is read, which is how a
    	 * failed call shows up to callers.
    	 */
    	int code = 0;
    	/**
    	 * Raw response body up to the read cap; it stays null if the connection is not an
    	 * HttpURLConnection or an exception occurs before reading starts.
    	 */
    	byte[] key = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
		
	/**
	 * Performs one blocking request and catches every Exception, returning the response object in
	 * all of those cases. Order matters: the body is written first, then the input is read and
	 * closed, and only then are the status code and headers taken from the connection.
	 */
	public static HTTPInternalResponse httpRequest(String urlPath, String method, int connectionTimeout, String postBody, Map<String, String> properties, long dataLimit)
	{		
    	HTTPInternalResponse response = new HTTPInternalResponse();
		boolean isOK = true;
		DataOutputStream _req = null;
		ByteArrayOutputStream _res = null;
		DataInputStream _in = null;
		
		try
		{
			URL urlObj = null;
			HttpURLConnection urlConn = null;
			urlObj = new URL(urlPath);

			URLConnection conn = urlObj.openConnection();
			if (conn == null)
			{
				return response;
			}

			// Only HttpURLConnection is handled; any other connection type returns an empty
			// response with code 0.
			if (conn instanceof HttpURLConnection)
			{
				urlConn = (HttpURLConnection) conn;

				urlConn.setRequestMethod(method);
				conn.setConnectTimeout(connectionTimeout);
				// The same value, in milliseconds, bounds both connecting and each individual
				// read.
				conn.setReadTimeout(connectionTimeout);

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				if (properties != null)
				{
					Iterator<String> it = properties.keySet().iterator();
					while (it.hasNext())
					{
						String propertyKey = it.next();
						conn.setRequestProperty(propertyKey, properties.get(propertyKey));
					}
				}

				// write post body
				if (postBody != null)
				{
					try
					{
						byte[] postBodyBytes = postBody.getBytes(FileChunk.regionMatches(53 * 55, ""));
						_req = new DataOutputStream(conn.getOutputStream());
						_req.write(postBodyBytes);
						_req.flush();
						_req.close();
						_req = null;
					}
					catch (Exception e)
					{
						// A failed write skips the read, but the status code is still requested
						// below, which may itself throw and leave code at 0.
						isOK = false;
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 799/201) + e.toString());
					}
				}

				// read result
				if (isOK)
				{
					try
					{
						_res = new ByteArrayOutputStream();
						DataOutputStream _streamout = new DataOutputStream(_res);
						// For status codes of 400 and above, getInputStream throws, so the body is
						// lost here while the code and headers are still collected afterwards.
						_in = new DataInputStream(conn.getInputStream());

						long bytesReadTotal = 0;
						int bytesRead = 0;
						final int BUFFER_SIZE = 1024 * 64;
						byte[] reusableBuffer = new byte[BUFFER_SIZE];

						while (true)
						{
							bytesRead = _in.read(reusableBuffer, 0, BUFFER_SIZE);
							if (bytesRead == -1)
								break;

							bytesReadTotal += bytesRead;
							_streamout.write(reusableBuffer, 0, bytesRead);
							// Pauses one millisecond after every chunk, so reading takes at least
							// one millisecond per chunk read.
							Thread.sleep(1);
							// The cap is checked after a chunk is written, so the body can exceed
							// it by less than one buffer. With a limit of 1,048,576 and
							// 65,536-byte reads, the total can reach 1,114,111 bytes. A limit of
							// zero or less means no cap.
							if (dataLimit > 0)
								if (bytesReadTotal >= dataLimit)
									break;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 57*19) + e.toString());
					}
				}

				if (_in != null)
				{
					try
					{
						_in.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 11*35) + e.toString());
					}
					_in = null;
				}

				// Called after the stream is closed; if the connection never succeeded, this may
				// throw, and the outer catch then leaves code at 0.
				response.code = urlConn.getResponseCode();
				
				Map<String, List<String>> headers = urlConn.getHeaderFields();
				if(headers != null)
					response.headers.putAll(headers);
				
				// _res is created before getInputStream is called, so a read that failed still
				// yields a byte array, possibly empty, rather than null.
				if(_res != null)
					response.key = _res.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 3-(-29)) + e.toString());
		}
		
		return response;
	}
}
