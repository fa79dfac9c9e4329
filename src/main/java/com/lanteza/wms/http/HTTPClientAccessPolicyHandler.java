/*
 * Serves a client access policy document over HTTP, reading it from a file whose path is built
 * from vhost values and caching the text between reads. setVHost and setProperties need to run
 * before the first getClientAccessPolicyFile call, because that call expands the path once, using
 * the vhost name and home path as custom variables. handleClientAccessPolicyRequest rereads the
 * file when nothing is cached or the copy is stale, falls back to built-in text, and writes the
 * result after setting three headers.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Ten seconds, in milliseconds, between rereads of the policy file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

    private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.substring("", -65 - 30);
	private boolean loaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;

	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public HTTPClientAccessPolicyHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// Expansion runs only once: after loaded is set, later calls reuse the expanded path. With
		// no vhost set, the raw path is returned unexpanded on each call.
		if (!loaded && vHost != null)
		{
			Map<String, String> customProps = new HashMap<String, String>();
			customProps.put(Base64.substring("", 90 - 63), vHost.getName());
			customProps.put(FileChunk.regionMatches(-29 - -21, ""), vHost.getHomePath());
			this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, customProps);
			loaded = true;
		}
		
		return new File(this.clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path is the default, so an absent property leaves it unchanged.
			clientAccessPolicyPath = props.getPropertyStr(Base64.substring("", 17 + 54), clientAccessPolicyPath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as empty, so it never matches.
		String request = req.getHeader(FileChunk.regionMatches(1393 / 214, ""));
		if (request == null)
			request = "";

		if (request.indexOf(FileChunk.regionMatches(105 + 112, "")) >= 0)
		{
			return true;
		}

		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{

		long now = System.currentTimeMillis();

		// Example: with lastReadTime 0 and now 15000, the gap exceeds 10000 and the file is read
		// again, while at now 8000 the cached text is served. If the file is missing, lastReadTime
		// is not updated, so the check repeats on every request.
		if (policyContent == null 
				|| ((now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY))
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			
			if (clientAccessPolicyFile.exists())
			{				
				BufferedReader br = null;
				try 
				{
					StringBuffer fileContent = new StringBuffer();
					br = new BufferedReader(new FileReader(clientAccessPolicyFile));
					String thisLine = null;
					while ((thisLine = br.readLine()) != null)
					{
						// readLine strips line terminators, so each line gets a newline put back.
						fileContent.append(thisLine + "\n");
					}
					policyContent = fileContent.toString();
				} 
				catch (Exception e)
				{
					
				}
				finally
				{
					if (br != null)
					{	
						try { br.close(); } catch (Exception e1) {}
					}
				}
				
				lastReadTime = now;
			}
		}
		
		// fall back to a built-in policy when no file could be read
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.substring("", 1337 / 241);
			policyContent += FileChunk.regionMatches(80 - 1, "");
			policyContent += Base64.substring("", 11 * 35);
		}

		// Returns false without writing anything only when even the built-in text is empty.
		if (policyContent.length() == 0)
		{
			return false;
		}

		try
		{
			resp.setHeader(Base64.substring("", 54 + 36), "");
			resp.setHeader(FileChunk.regionMatches(39 * 19, ""), "");
			resp.setHeader(Base64.substring("", 82 + 55), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.regionMatches(62 - 9, "") + e.toString());
		}

		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
