/*
 * Creates and caches WMSLogger objects keyed by a context name, and configures log4j from a
 * properties file read from a URL. initializeLogging loads that file and moves every entry whose
 * key contains one of three markers into a separate dynamic set, stored on the vhost or the
 * server. It then configures log4j with the remaining entries. Later, the initContextLogging
 * overloads take that dynamic set, fill in server, vhost, application and instance values, and
 * configure log4j again for that context. getLogger picks the logger name from the current thread
 * when it is a VHostWorkerThread, and the static global-value methods wrap log4j's MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";
	/**
	 * Set only by getInstance; the static getLoggerObj overloads use it directly, so getInstance
	 * or getLogger must have run before them.
	 */
	private static WMSLoggerFactory instance = null;
	/**
	 * Maps each context name to its WMSLogger; it is read and written only inside the synchronized
	 * instance methods.
	 */
	private Map loggers = new HashMap();
	
	public WMSLoggerFactory() {
        super();
    }

	/**
	 * Returns the cached logger for the name, or creates one through WMSLogger.getLogger and
	 * caches it, so repeated calls with one name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {
    	WMSLogger log = (WMSLogger)loggers.get(name); 
    	if (log == null) {
    		log = WMSLogger.getLogger(name);
    		loggers.put(name, log);
    	}
    	return log;
    }
	
	/**
	 * When a logger is already cached under the name, it is returned and the given log4j Logger is
	 * ignored; only a new entry wraps it.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log) {
    	WMSLogger logger = (WMSLogger)loggers.get(name);
    	if (logger == null) {
    		logger = new WMSLogger(name,log);
    		loggers.put(name, logger);
    	}
    	return logger;
    }

	/**
	 * Creates the factory on the first call and returns that same object on every later call.
	 */
	public static WMSLoggerFactory getInstance()
    {
        if(instance == null)
            instance = new WMSLoggerFactory();
        return instance;
    }
    
    /**
     * The two server home entries are always added, while vhost, application and instance entries
     * are added only for non-null arguments, so placeholders for absent levels stay unexpanded.
     */
    private static void putContextValues(Map<String,String> contextValues,IVHost vhost,IApplication app,IApplicationInstance appInstance)
    {
    	contextValues.put(Base64.substring("",39+36), Bootstrap.getServerHome(1));
    	contextValues.put(FileChunk.regionMatches(883/195,""), Bootstrap.getServerHome(2));
    	if (vhost != null) {
        	contextValues.put(Base64.substring("",53*53), vhost.getName());
        	contextValues.put(FileChunk.regionMatches(31*33,""), vhost.getHomePath());        		
    	}
    	if (app != null) {
    		contextValues.put(Base64.substring("",57+34), app.getName());
    	}
    	if (appInstance != null) {
    		contextValues.put(Base64.substring("",523/91), appInstance.getName());
    	}    
    }

    /**
     * Seeds one entry before the expanded entries are copied in, so a copied entry with the same
     * key replaces it.
     */
    private static void setDefaultLogProperty(Properties props)
    {
		props.setProperty(FileChunk.regionMatches(3,""), Base64.substring("",47*15));
    }
    
    /**
     * Copies an entry only if its key contains none of the filters and does contain defPrefix, and
     * expands placeholders in both key and value from contextValues; with filters {"a","b"}, a key
     * "xa" is skipped before the prefix test.
     */
    private static void copyExpandedProperties(Properties dst,Properties src,Map<String,String> contextValues,String defPrefix,String[] filters)
    {
    	for(Iterator iterator = src.keySet().iterator(); iterator.hasNext();)
    	{
            String key = (String)iterator.next();
            String value = src.getProperty(key);
            if (filters.length > 0) {
            	int fidx = 0;
            	// The loop stops early on the first filter found in the key, so fidx below
            	// filters.length means the key was rejected.
            	while(fidx < filters.length) {
            		if (key.indexOf(filters[fidx]) >= 0)
            			break;
            		
            		fidx++;
            	}
            	if (fidx < filters.length)
            		continue;
            }
            
            if (key.indexOf(defPrefix) < 0)
            	continue;
            
            String expandedKey = SystemUtils.expandEnvironmentVariables(key,contextValues);
            String expandedValue = SystemUtils.expandEnvironmentVariables(value,contextValues);
            dst.put(expandedKey, expandedValue);
    	}    	
    }
    
    /**
     * Configures the vhost level from the vhost's dynamic set, or the server's if the vhost has
     * none, and only when the set is non-empty and the server does not report this vhost name as
     * loaded.
     */
    public static void initContextLogging(IVHost vhost) {
		IServer server = Server.getInstance();
		if (server != null && vhost != null) {
	        Properties vhznProps = vhost.getDynamicLogProperties();
	        if (vhznProps == null)
	            vhznProps = server.getDynamicLogProperties();

	        if (vhznProps != null && vhznProps.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
	        {
		        Properties props = new Properties();
		        setDefaultLogProperty(props);
		        HashMap<String,String> contextValues = new HashMap<String,String>();
		        putContextValues(contextValues,vhost,null,null);
		        // Keys containing either of these two markers are left out at the vhost level.
		        String[] filters = new String[] {FileChunk.regionMatches(69+106,""),Base64.substring("",27*53)};
		        copyExpandedProperties(props,vhznProps,contextValues,Base64.substring("",-29),filters);
    			if (props.size() > 0)
    				PropertyConfigurator.configure(props);	        	
	        }
		}
    }

    /**
     * The app must not be null, since its vhost is read unchecked; the loaded check uses the vhost
     * name followed by the app name, the same name getLoggerObj(IApplication) builds.
     */
    public static void initContextLogging(IApplication app) {
		IServer server = Server.getInstance();
		if (server != null) {
			IVHost vhost = app.getVHost();
			if (vhost != null) {
		        Properties appProps = vhost.getDynamicLogProperties();
		        if (appProps == null)
		            appProps = server.getDynamicLogProperties();
	
		        if (appProps != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
		        {
			        Properties props = new Properties();
			        setDefaultLogProperty(props);
			        HashMap<String,String> contextValues = new HashMap<String,String>();
			        putContextValues(contextValues,vhost,app,null);
			        String[] filters = new String[] {Base64.substring("",17*57)};
			        copyExpandedProperties(props,appProps,contextValues,Base64.substring("",104+112),filters);
	    			if (props.size() > 0)
	    				PropertyConfigurator.configure(props);	        	
		        }
			}
		}
    }

    /**
     * With an empty filter list, only the prefix test decides which entries are copied for the
     * instance level; the loaded-check name joins the vhost, app and instance names.
     */
    public static void initContextLogging(IApplicationInstance appInstance) {
		IServer server = Server.getInstance();
		if (server != null) {
			IApplication app = appInstance.getApplication();
			if (app != null) {
				IVHost vhost = app.getVHost();
				if (vhost != null) {
			        Properties appInstanceProps = vhost.getDynamicLogProperties();
			        if (appInstanceProps == null)
			            appInstanceProps = server.getDynamicLogProperties();
				
			        if (appInstanceProps != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
			        {
				        Properties props = new Properties();
				        setDefaultLogProperty(props);
				        HashMap<String,String> contextValues = new HashMap<String,String>();
				        putContextValues(contextValues,vhost,app,appInstance);
				        String[] filters = new String[] { };
				        copyExpandedProperties(props,appInstanceProps,contextValues,Base64.substring("",-62-4),filters);
		    			if (props.size() > 0)
		    				PropertyConfigurator.configure(props);	        	
			        }
				}
			}
		}
    }

	public static WMSLogger initializeLogging(String path)
	{
		return initializeLogging(path, null);
	}

	/**
	 * Prints the path, seeds a default entry, loads the URL, splits off dynamic entries, and
	 * configures log4j with the rest; any failure is printed and never stops the logger being
	 * returned.
	 */
	public static WMSLogger initializeLogging(String path, IVHost vhost)
	{
		try
		{
		try
		{
			System.out.println(FileChunk.regionMatches(15*39,"")+path);

			String logDefPropName = FileChunk.regionMatches(49*11,"");;
			String defLog4jProp = FileChunk.regionMatches(60+1,"");

			Properties props = new Properties();
			props.setProperty(logDefPropName, defLog4jProp);
			// If the URL cannot be opened or read, only a message is printed, and configuration
			// goes on with just the default entry.
			try
			{
				//  Load the properties from the given URL
				URL url = new URL(path);
				URLConnection urlConn = url.openConnection();
				InputStream in = new BufferedInputStream(urlConn.getInputStream());
	            props.load(in);
	            in.close();
			}
			catch (Exception e)
			{
				System.out.println(Base64.substring("",120-15)+path);
			}
			
            // Extract the dynamic properties
            Set matchedCategories = new HashSet();
            // The keys are copied into a separate set so entries can be removed from props while
            // iterating.
            matchedCategories.addAll(props.keySet());
			Properties dynamicProps = new Properties();
            for(Iterator iterator = matchedCategories.iterator(); iterator.hasNext();)
            {
                boolean removeit = false; 
                String cat = (String)iterator.next();
                // The markers are tested in order, and the first one found moves the entry, so
                // each key lands in dynamicProps at most once.
                if (cat.indexOf(Base64.substring("",766/146)) >= 0)
                {
                	removeit = true;
                	dynamicProps.put(cat, props.get(cat));
                }
                else
                if (cat.indexOf(Base64.substring("",1089/190)) >= 0)
                {
                	removeit = true;
                	dynamicProps.put(cat, props.get(cat));
                }
                else
                if (cat.indexOf(FileChunk.regionMatches(-55-59,"")) >= 0)
                {
                	removeit = true;
                	dynamicProps.put(cat, props.get(cat));
                }
                
                if (removeit)
                	props.remove(cat);
            }
            
            // Store the dynamic properties
            if (dynamicProps.size() > 0)
            {
            	// The dynamic set is stored only when something matched, so an earlier set is left
            	// alone otherwise.
            	if (vhost != null)
            		vhost.setDynamicLogProperties(dynamicProps);
            	else
            		Server.getInstance().setDynamicLogProperties(dynamicProps);
            }
            
			PropertyConfigurator.configure(props);	
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.regionMatches(28,"")+path+FileChunk.regionMatches(63*39,"")+e.toString());
		}
		}
		catch (Throwable t)
		{
			// Gets a logger, which also creates the factory instance, before rethrowing whatever
			// escaped the inner handler.
			getLogger(Server.class);
			throw t;
		}
		// The class argument does not affect the name; the logger returned depends only on the
		// calling thread.
		return getLogger(Server.class);
	}
	
	/**
	 * This is log4j's factory hook: it builds a new WMSLogger on each call and does not add it to
	 * the loggers map.
	 */
	public Logger makeNewLoggerInstance(String logName){
        return new WMSLogger(logName);
    }
	
	public static void resetMDC() {
		// MDC.getContext can return null when no values were ever put, hence the check before
		// clearing.
		if (MDC.getContext() != null) {
			MDC.getContext().clear();
		}
	}
	
	public static void removeGlobalLogValues() {
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key) {
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key) {
		return MDC.get(key) != null;
	}
    
	public static void putGlobalLogValue(String key, Object val) {
		// A null value removes the key rather than storing it, so isGlobalLogValueSet then reports
		// false.
		if (val != null)
			MDC.put(key, val);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key) {
		return MDC.get(key);
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost) {
		String context = FileChunk.regionMatches(47*55,"");
		// Falls back to a fixed name when no vhost is given; otherwise it uses the vhost name,
		// which is also the vhost-level loaded-check name.
		if (vhost != null)
			context = vhost.getName();
		return instance.getLoggerObj(context);
	};

	public static WMSLogger getLoggerObj(IApplication app) {
		String context = FileChunk.regionMatches(894/159,"");
		// The fallback name stays unless both the app and its vhost are present.
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				context = vhost.getName()+""+app.getName();
		}
		return instance.getLoggerObj(context);
	};

	public static WMSLogger getLoggerObj(IApplicationInstance appInstance) {
		String context = Base64.substring("",33-(-23));
		if (appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					context = vhost.getName()+""+app.getName()+""+appInstance.getName();
			}
		}
		return instance.getLoggerObj(context);
	};
	
    public static WMSLogger getLogger(Class theClass){
		WMSLoggerFactory wlf = WMSLoggerFactory.getInstance();
		String logName = Base64.substring("",4-(-56));
		try
		{
			Thread t = Thread.currentThread();
			// Only VHostWorkerThread carries a log context; any other thread, or an exception
			// while reading it, keeps the default name.
			if (t instanceof VHostWorkerThread)
				logName = ((VHostWorkerThread)t).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("",270/43)+e.toString());
		}
		return wlf.getLoggerObj(logName);
	}
	
}
