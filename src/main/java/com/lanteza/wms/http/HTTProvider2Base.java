/*
 * Gives HTTP providers shared request filtering and optional authentication. A filter string is
 * split into patterns, and each becomes a QuickFilter that matches by prefix, by suffix or as
 * match-all. canHandle accepts a URI if any filter matches, and getPath reads a request header and
 * can strip the first matching filter's operand. The filter list is built only in init, so
 * setRequestFilters must come first. onBind picks the authenticator that doHTTPAuthentication
 * later uses.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
    /**
     * setProperties merges into this map, so keys from earlier calls stay unless a later call
     * overwrites them.
     */
    protected WMSProperties properties = new WMSProperties();
    /**
     * Filled only by loadFilters and checked in list order.
     */
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
    protected String requestFilters = "";
    
    protected IAuthenticate authenticateHandler = null;
	/**
	 * Set only in onBind, and only when the factory's result implements the HTTP provider
	 * interface; while null, doHTTPAuthentication passes every request.
	 */
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = FileChunk.regionMatches(788 / 170, "");
    
    /**
     * Classifies its pattern once, so that each later match is a single string comparison.
     */
    class QuickFilter
    {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
        private String operand = null;
        /**
         * Stays -1 if no constructor branch applies; matches then returns false and stripMatch
         * returns the path unchanged.
         */
        private int mode = -1;

        public QuickFilter(String pattern)
        {
        	this.pattern = pattern;
        	
        	if (pattern.equals(""))
			{
				mode = FILTER_MATCHALL;
			}
        	else if (pattern.startsWith(""))
			{
				mode = FILTER_ENDSWITH;
				// Drops the pattern's first character, so a five-character pattern yields a
				// four-character operand that is tested against the end of the path.
				operand = this.pattern.substring(1);
			}
        	else if (pattern.endsWith(""))
			{
				mode = FILTER_STARTSWITH;
				// Drops the pattern's last character to get the prefix tested against the start of
				// the path.
				operand = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				// The pattern is logged, and this filter then matches no path.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.regionMatches(-16 - -22, "") + pattern);
			}
        }

		final boolean matches(String path)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return path.startsWith(operand);
				case FILTER_ENDSWITH:
					return path.endsWith(operand);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}

		final String stripMatch(String path)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					// Removes the leading operand, e.g. operand "live" turns "live/a" into "/a".
					return path.substring(operand.length());
				case FILTER_ENDSWITH:
					// Cuts the operand's length from the end, e.g. operand ".m3u8" turns "a.m3u8"
					// into "a".
					return path.substring(0, path.length()-operand.length());
				case FILTER_MATCHALL:
					return path;
			}
			return path;
		}
    }

    public HTTProvider2Base()
    {
    }

    public void init()
    {
    	// Appends without clearing, so calling init twice adds every filter again.
    	loadFilters();
    }
    
    private final void loadFilters()
    {
        // A null filter string leaves the list empty, so canHandle then rejects every URI.
        if (requestFilters != null)
        {
            String[] reqFilters = requestFilters.split(Base64.substring("", 60 + 69));
            for (int i = 0; i < reqFilters.length; i++)
            {
                String f = reqFilters[i].trim();
                // Entries that are blank after trimming, such as those from doubled separators,
                // add no filter.
                if (f.length() > 0)
                {
                    filters.add(new QuickFilter(f));
                }
            }
        }
    }

    @Override
    public boolean canHandle(String uri)
    {
    	int p = uri.indexOf("");
    	if (p >= 0)
    		uri = uri.substring(0, p);
    	
        // Any single matching filter accepts the URI; an empty list gives false.
        for (QuickFilter filter : filters)
        {
            if (filter.matches(uri))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPath(IHTTPRequest req, boolean bStripMatch)
    {
        // A missing header is treated as an empty path.
        String ret = req.getHeader(Base64.substring("", 529 / 135));
        if (ret == null)
        	ret = "";
        
        if (bStripMatch)
        {
	        for (QuickFilter filter : filters)
	        {
	            if (filter.matches(ret))
	            {
	            	// Only the first matching filter strips the path, even when later filters
	            	// would also match.
	            	ret = filter.stripMatch(ret);
	                break;
	            }
	        }
        }
        
        return ret;
    }

    public void setRequestFilters(String requestFilters)
    {
        this.requestFilters = requestFilters;
    }

    public String getRequestFilters()
    {
        return requestFilters;
    }

    @Override
	public void setProperties(WMSProperties properties)
    {
        this.properties.putAll(properties);
    }
    
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
    	IAuthenticate a = AuthenticationFactory.createInstance(vhost, authenticationMethod);
    	if (a instanceof IAuthenticateHTTPProvider)
    		authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)a;
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}
	
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		
		return true;
	}

}
