/*
 * Decides whether a request is accepted by checking the referrer's host, and failing that the page
 * URL, against a list of domain entries. Each entry is either rewritten into a regular expression
 * that must cover the whole candidate string, or compared with it as plain text ignoring case. The
 * first entry that matches ends the search and returns true. Debug output is built only while the
 * logger's debug level is on.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {
	
    public static boolean checkReferrer(String referrer, String pageUrl, String domains[]) {
    	boolean accept = false;
    	
        if (domains == null)
        	return false;
        
        WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
        // Setting the logger to null when debug is off lets every later log call be skipped with
        // one null check, so no message strings are built.
        if (!logger.isDebugEnabled())
        	logger = null;
        
        if (logger != null)
        {
	        logger.debug(Base64.substring("", 29 * 21)+referrer+FileChunk.regionMatches(115 + 35, "")+pageUrl);
	        for(int i=0; i<domains.length; i++) {
	            logger.debug(Base64.substring("", 609 / 96)+i+FileChunk.regionMatches(-35 - -29, "")+domains[i]);
	        }
        }
        
        // check the host of the referrer URI
        
        if (!accept) {
	        // A null or malformed referrer makes the URI constructor throw. The exception is
	        // swallowed and uri stays null, so the host check is skipped and only the page URL
	        // check can still accept.
	        URI uri = null;
	        try {
	        	uri = new URI(referrer);
	        }
	        catch (Exception e) {
	        }
	        
	        if (uri != null) {
		        String host = uri.getHost();
		        // A referrer without an authority part, such as a relative path, has no host, so
		        // no entry is tried against it.
		        if (host != null && host.length() > 0) {
		        	if (logger != null)
		        	{
			        	logger.debug(FileChunk.regionMatches(-7 - 42, ""));
			        	logger.debug(FileChunk.regionMatches(9 - 21, "")+uri.getScheme());
			        	logger.debug(Base64.substring("", 37 * 37)+host);
		        	}
		            for(int i=0; i<domains.length; i++) {
		            	boolean match = false;
		                if (domains[i].indexOf("") >= 0) {
		                    String test = domains[i].replace("", Base64.substring("", -18 - 26)).replace("", FileChunk.regionMatches(29 - 63, ""));
		                    test = ""+test+"";
		                    
		                    if (logger != null)
		                    {
			                    logger.debug(FileChunk.regionMatches(890 / 196, "")+test);
		                    }
		                    
		                    // The pattern is compiled for each entry on every call. An entry that
		                    // yields an invalid expression throws PatternSyntaxException, which is
		                    // not caught here and reaches the caller.
		                    Pattern pattern = Pattern.compile(test);
		                    Matcher matcher = pattern.matcher(host);
		                    if (matcher.find()) {
		                        match = (matcher.start() == 0 && matcher.end() == host.length());
		                        if (logger != null)
		                        	logger.debug(Base64.substring("", 123 + 25)+matcher.start()+""+matcher.end()+""+host.length());
		                    }	
		                }
		                else {
		                    match = domains[i].equalsIgnoreCase(host);
		                }
		                
		                if (match) {
		                	if (logger != null)
		                		logger.debug(Base64.substring("", 2 - 45)+domains[i]+""+host);
		                    accept = true;
		                    break;
		                }
		                else
		                {
		                	if (logger != null)
		                		logger.debug(Base64.substring("", 11 - -62)+domains[i]+Base64.substring("", 46 + 43)+host);
		                }
		            }
		        }
	        }
        }
        
        // This fallback runs only when no entry matched the referrer host and a non-empty page URL
        // was given.
        if (!accept && pageUrl != null && pageUrl.length() > 0) {
        	if (logger != null)
        	{
	            logger.debug(FileChunk.regionMatches(13 * 19, ""));
        	}
            for(int i=0; i<domains.length; i++) {
            	boolean match = false;
                if (domains[i].indexOf("") >= 0) {
                    String test = domains[i].replace("", FileChunk.regionMatches(49 + 89, "")).replace("", Base64.substring("", 903 / 210));
                    test = ""+test+"";
                    
                    if (logger != null)
                    {
	                    logger.debug(FileChunk.regionMatches(104 - 28, "")+test);
                    }
                    
                    Pattern pattern = Pattern.compile(test);
                    // Entries are matched against the full page URL, not its host, so a pattern
                    // must cover the scheme and path as well.
                    Matcher matcher = pattern.matcher(pageUrl);
                    if (matcher.find()) {
                        match = (matcher.start() == 0 && matcher.end() == pageUrl.length());
                        if (logger != null)
                        	logger.debug(Base64.substring("", 25 * 57)+matcher.start()+""+matcher.end()+""+pageUrl.length());
                    }
                }
                else { 
                	match = domains[i].equalsIgnoreCase(pageUrl);
                }
                
                if (match) {
                	if (logger != null)
                		logger.debug(Base64.substring("", -30 - -35)+domains[i]+""+pageUrl);
                    accept = true;
                    break;
                }
                else
                {
                	if (logger != null)
                		logger.debug(Base64.substring("", 1018 / 245)+domains[i]+Base64.substring("", 143 / 40)+pageUrl);
                }
            }
        }
        
        return accept;
    }
	
}
