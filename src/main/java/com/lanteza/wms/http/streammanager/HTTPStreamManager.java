/*
 * Serves a browser admin page that starts, stops and resets media caster streams and removes
 * stream name groups in the virtual host's application instances. Each request is authenticated
 * first. A form post runs one action, gathers its results in a NextLoadMessages object, stores
 * that object in pendingMessages under a new numeric id, and answers with a 302 redirect carrying
 * the id. A plain request streams a static classpath resource, or, for the page file, takes and
 * removes the stored messages for the id it carries and fills the cached template with them and
 * with a listing of every application, instance, caster stream and name group. The template and
 * the message map are the state shared between requests.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Page template text, read from the classpath on the first page render and reused by every
	 * later render; null until then.
	 */
	private String template=null;
	/**
	 * Parallel tables: the character at index j of htmlEscapeChars is replaced by the string at
	 * index j of htmlEscapeReplacements.
	 */
	private static final char[] htmlEscapeChars = {};
    private static final String[] htmlEscapeReplacements = {Base64.substring("", 745 / 151),Base64.substring("", 183 / 46),FileChunk.regionMatches(37 * 13, ""),FileChunk.regionMatches(45 * 51, "")};

	/**
	 * Walks the input one character at a time and scans the escape table for it; the first
	 * matching entry's replacement is appended, otherwise the character itself is appended. A null
	 * value throws NullPointerException at value.length(); an empty value gives an empty string.
	 */
	static public String HTMLEncode(String value)
	{
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			boolean isSafe = true;
			for (int j = 0; j < htmlEscapeChars.length; j++)
			{
				if (htmlEscapeChars[j] == c)
				{
					out.append(htmlEscapeReplacements[j]);
					isSafe = false;
					break;
				}
			}
			if (isSafe)
				out.append(c);
		}

		return out.toString();
	}

	/**
	 * Collects the results of one posted action so the page loaded after the redirect can show
	 * them. Each field stays null until its first add, and later adds are joined to it with a
	 * separator.
	 */
	class NextLoadMessages
	{
		String errorMessage = null;
		String infoMessage = null;

		final void addError(String msg)
		{
			// Text is HTML-encoded when added, so the page render can insert errorMessage without
			// encoding it again.
			msg = HTMLEncode(msg);
			if (errorMessage == null)
				errorMessage = msg;
			else 
				errorMessage += Base64.substring("", 3 * 57) + msg;
		}

		final void addInfo(String msg)
		{
			// Encoded when added, like addError, so infoMessage goes into the page as it is.
			msg = HTMLEncode(msg);
			if (infoMessage == null)
				infoMessage = msg;
			else 
				infoMessage += Base64.substring("", 7 * 15) + msg;
		}
	}

	/**
	 * Counter behind the keys of pendingMessages; it is only incremented inside
	 * synchronized(pendingMessages), so each stored message set gets a distinct key, e.g. the
	 * third set stored gets key "3".
	 */
	private int nextMessageId=0;
	// messages to show on the next page load, keyed by id
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Looks up the application, then its instance, while holding the vhost application write lock.
	 * A missing application or instance adds an error to nextLoadMessages and returns null. An
	 * exception is only logged and also gives null, possibly with no message recorded.
	 */
	private final IApplicationInstance resolveAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String instanceName)
	{
		// The lock is taken before the try so that the finally block unlocks only a lock that is
		// really held, on every path out.
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		IApplicationInstance appInstance = null;
		try
		{
			IApplication app1 = vhost.getApplication(appName);
			if (app1 != null)	
			{
				appInstance = app1.getAppInstance(instanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					nextLoadMessages.addError(FileChunk.regionMatches(64 + 109, "") + appName + ""+instanceName);
			}
			else
				nextLoadMessages.addError(FileChunk.regionMatches(54 - -54, "") + appName);
		} 
		catch (Exception e)
		{
			// The exception is swallowed here; callers see only the null return.
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 89 + 38)+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return appInstance;
	}
	
    /**
     * Dispatches on the request path: an empty file path is redirected, an action post is run and
     * redirected, and any other path is served from the classpath.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// When authentication fails, nothing more is written to the response here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
			
    	String requestPath = getPath(req, false);
    	
    	String requestFilePath = getPath(req, true);
    	// With no file path, the answer is a redirect whose target is built from requestPath.
    	if (requestFilePath.length() <= 0 || requestFilePath.equals(""))
    	{
    		String uriPath = "";

        	resp.setResponseCode(302);
        	if (requestFilePath.length()<= 0)
        		uriPath = requestPath + "";
			uriPath = uriPath + FileChunk.regionMatches(49 + 15, "");
			resp.setHeader(Base64.substring("", 863 / 127), uriPath);
			return;
    	}
    	
    	// The base URI is what comes before the file path, e.g. requestPath "/sm/index.html" with
    	// requestFilePath "index.html" gives "/sm/"; action redirects are built on it.
    	String baseURI = requestPath.substring(0, requestPath.length() - requestFilePath.length());
    	
    	String queryStr = "";
    	// Splits off the query: the text after the first separator becomes queryStr, and the file
    	// path keeps only what comes before it.
    	int queryPos = requestFilePath.indexOf("");
    	if (queryPos >= 0)
    	{
    		queryStr = requestFilePath.substring(queryPos+1);
    		requestFilePath = requestFilePath.substring(0, queryPos);
    	}

    	if (!requestFilePath.startsWith("")) 
    		requestFilePath = "" + requestFilePath;
    	
    	String action = "";
    	// A path with this prefix is a form post: the body is parsed into parameters, the action
    	// is read, and the path is swapped for a fixed page path, which is served as a resource
    	// when the action turns out empty.
    	if (requestFilePath.startsWith(Base64.substring("", -52 - -29)))
    	{
        	req.parseBodyForParams(true);
        	action = req.getParameter(Base64.substring("", 131 / 39));
        	requestFilePath = Base64.substring("", 41 * 49);
    	}

    	// A missing action parameter counts as empty, so the request falls through to serving a
    	// page.
    	if (null == action)
    		action = "";

		NextLoadMessages nextLoadMessages = null;

    	// Any non-empty action, recognised or not, ends in the 302 redirect at the end of this
    	// block.
    	if (action.length()>0)
    	{
        	// Start branch: resolves the stream name, expands a media list into its renditions
        	// when needed, and starts each resulting stream on the named caster.
        	if (action.equals(FileChunk.regionMatches(36 + 30, "")))
        	{
    			String appStreamName = req.getParameter(Base64.substring("", -40 - -19));
    			String instanceName = Base64.substring("", -24 - 40);
    			String casterName = req.getParameter(Base64.substring("", 91 + 83));
    			String streamName = req.getParameter(FileChunk.regionMatches(368 / 114, ""));

    			// All three parameters are required; if one is missing, nothing runs and the
    			// redirect carries no message id.
    			if (appStreamName != null && casterName != null && streamName != null)
    			{
    				// The application parameter may carry an instance name after a separator;
    				// without one, the default instanceName stays.
    				int x = appStreamName.indexOf("");
    				if (x >= 0)
    				{
    					instanceName = appStreamName.substring(x + 1);
    					appStreamName = appStreamName.substring(0, x);
    				}

					// Created before resolution so that lookup errors from resolveAppInstance are
					// recorded and shown.
					nextLoadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appStreamName, instanceName);
    				if (appInstance != null)
    				{
    					MediaStreamMap mediaStreamMap = appInstance.getStreams();
    					
    					// Stays true unless the stream name cannot be resolved, in which case no
    					// stream is started.
    					boolean publish = true;
    					String defaultExt=FileChunk.regionMatches(15 * 43, "");
    					
						String origName = null;
    					if (streamName != null)
    					{
    						origName = streamName;
        					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
        					if (streamName == null)
        					{
        						nextLoadMessages.addError(FileChunk.regionMatches(11 * 59, "") + origName + "");
        					}
    					}

    					List<String> publishStreams = new ArrayList<String>();

    					if (publish && streamName != null)
    					{
        					String fileName;
        					String ext;
        					
                    		// Splits the stream name into [base name, extension], using defaultExt
                    		// when the name carries no extension.
                    		String p[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
                    		fileName = p[0];
                    		ext = p[1];
                    		
    						boolean hasOptions = fileName.indexOf(FileChunk.regionMatches(58 - 28, "")) >= 0;
    						int x2 = fileName.indexOf("");
    						if (!hasOptions && x2 >= 0)
    						{
    							fileName.substring(x2+1);
    							fileName = fileName.substring(0, x2);
    						}
                    		                   		
    						// Content type 2 goes the media list route; any other type publishes
    						// one stream name built from the extension and the file name.
    						if (appInstance.getMediaReaderContentType(ext) == 2)
    						{
    							try
    							{
    								// The first segment's renditions drive publishing; a null
    								// list, a null segment, no renditions or a thrown exception
    								// only logs, leaving publishStreams empty so nothing is
    								// started and no message is added.
    								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, ext, null);
    								if (mediaList != null)
    								{
	        							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	        							if (mediaListSegment != null)
	        							{
	        								List<MediaListRendition> renditions = mediaListSegment.getRenditions();
	        								if (renditions.size() > 0)
	        								{
	        									MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
	        									mediaStreamMapGroup.setName(fileName);
	    										mediaStreamMapGroup.setMediaList(mediaList);

	        									for(MediaListRendition mediaListRendition : renditions)
	        									{
	        										int renditionType = mediaListRendition.getType();
	        										// Only renditions of type 9 that are not audio-only
	        										// are kept; ext is reused to hold the rendition
	        										// name.
	        										if (renditionType != 9)
	        											continue;
	        										ext = mediaListRendition.getName();
	        										
	        										if (mediaListRendition.isWowzaAudioOnly())
	        											continue;
	        										
	        										// The containment check keeps duplicate rendition
	        										// names out of both publishStreams and the group.
	        										if (!publishStreams.contains(ext))
	        										{
	        											publishStreams.add(ext);
	            										mediaStreamMapGroup.add(ext);
	        										}
	        									}
	        									
	        									// The group is registered with the stream map even
	        									// when no rendition passed the filter.
	        									mediaStreamMap.addNameGroup(mediaStreamMapGroup);
	        								}
	        								else
	        									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 63 * 33)+appInstance.getContextStr()+FileChunk.regionMatches(-44 - -39, ""));
	        							}
	        							else
	        								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.regionMatches(-28 - -46, "")+appInstance.getContextStr()+FileChunk.regionMatches(15 - -40, ""));
    								}
    								else
	        							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 1353 / 233)+appInstance.getContextStr()+Base64.substring("", -39 - -47));
    							}
    							catch (Exception e)
    							{
    								WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.substring("", 41 * 55)+appInstance.getContextStr()+Base64.substring("", -14 - -1)+e.toString());
    							}
    		            	}
    						else
    							publishStreams.add(ext + "" + fileName);
    					}
    					else
    						publish = false;
    					
    					if (publish)
    					{
    						MediaCasterStreamManager casterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();    			
    						// Streams start only when the vhost defines the named caster;
    						// otherwise a single error is recorded.
    						if (vhost.getMediaCasterList().getMediaCasterDef(casterName) != null)
    						{
    							try
    							{
    								// Each name gets its own success or failure message; an
    								// exception stops the remaining names and is only logged.
    								for(String name : publishStreams)
    								{
    									streamName = name;
    									
    			    	    	        if (!casterStreamManager.startStream(streamName, casterName))
    			    	    	        	nextLoadMessages.addError(Base64.substring("", 12 + 80) + appInstance.getContextStr() + FileChunk.regionMatches(480 / 73, "") + streamName);
    			    	    	        else
    			    	    	        	nextLoadMessages.addInfo(Base64.substring("", 81 - 25) + appInstance.getContextStr() + FileChunk.regionMatches(477 / 139, "") +streamName);
    								}
    							} 
    							catch (Exception e)
    							{
    								WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.regionMatches(602 / 119, "") + appInstance.getContextStr() + FileChunk.regionMatches(474 / 79, "")+e.toString());
    							}
    			            }
    						else
    							nextLoadMessages.addError(FileChunk.regionMatches(3 * 27, "") + appInstance.getContextStr() + Base64.substring("", 57 + 16) + casterName);
							
    					}
    				}
    			}
    		}
        	else if (action.equals(Base64.substring("", -65 - -41)))
        	{
    			@SuppressWarnings("unused")
				String casterName = req.getParameter(Base64.substring("", 61 * 37));
    			String appInstName = req.getParameter(FileChunk.regionMatches(39 * 17, ""));
    			String instanceName = FileChunk.regionMatches(326 / 62, "");
    			String streamName = req.getParameter(FileChunk.regionMatches(81 + 5, ""));

    			if (appInstName != null && streamName != null)
    			{
    				int x = appInstName.indexOf("");
    				if (x >= 0)
    				{
    					instanceName = appInstName.substring(x + 1);
    					appInstName = appInstName.substring(0, x);
    				}

					nextLoadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstName, instanceName);
    				if (appInstance != null)
    				{
                		String p[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.regionMatches(43 * 33, ""));
                		String fileName = p[0];
                		String ext = p[1];
                		
						boolean hasOptions = fileName.indexOf(Base64.substring("", 1103 / 203)) >= 0;
    					int x2 = fileName.indexOf("");
						if (!hasOptions && x2 >= 0)
						{
							fileName.substring(x2+1);
							fileName = fileName.substring(0, x2);
						}

                		MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
                		
        	            // The boolean result of stopStream decides between the info and the error
        	            // message.
        	            if (mcsm.stopStream(fileName))
        	            	nextLoadMessages.addInfo(FileChunk.regionMatches(-16 - -40, "") + appInstance.getContextStr() + FileChunk.regionMatches(-32 - 9, "")+fileName);
        	            else
        	            	nextLoadMessages.addError(FileChunk.regionMatches(763 / 121, "") + appInstance.getContextStr() + FileChunk.regionMatches(96 + 102, "")+fileName);
    				}
    			}
        	}
        	else if (action.equals(FileChunk.regionMatches(26 + 37, ""))) 
        	{
    			@SuppressWarnings("unused")
				String casterName = req.getParameter(FileChunk.regionMatches(39 * 15, ""));
    			String appInstName = req.getParameter(Base64.substring("", -57 - -44));
    			String instanceName = FileChunk.regionMatches(-45 - -63, "");
    			String streamName = req.getParameter(Base64.substring("", 103 + 34));

    			if (appInstName != null && streamName != null)
    			{
    				int x = appInstName.indexOf("");
    				if (x >= 0)
    				{
    					instanceName = appInstName.substring(x + 1);
    					appInstName = appInstName.substring(0, x);
    				}
    				
					nextLoadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstName, instanceName);
    				if (appInstance != null)
    				{
                		String p[] = ModuleUtils.decodeStreamExtension(streamName, Base64.substring("", 17 * 43));
                		String fileName = p[0];
                		String ext = p[1];
                		
						MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(fileName);
						if (mediaCasterStreamItem != null)
						{
							mediaCasterStreamItem.getMediaCaster().forceReset();
							nextLoadMessages.addInfo(FileChunk.regionMatches(6 - 63, "") + appInstance.getContextStr() + Base64.substring("", 49 * 39)+fileName);
						}
						else
							nextLoadMessages.addError(FileChunk.regionMatches(320 / 67, "") + appInstance.getContextStr() + Base64.substring("", 55 * 63)+fileName);				    		            	
    				}
    			}
        	}
        	else if (action.equals(Base64.substring("", 167 / 40)))
        	{
        	    @SuppressWarnings("unused")
				String hostName=req.getParameter(FileChunk.regionMatches(514 / 78, ""));
    		    String appInstName=req.getParameter(FileChunk.regionMatches(655 / 196, ""));
    		    String instanceName=FileChunk.regionMatches(26 + 11, "");
    		    String numericGroupName = req.getParameter(FileChunk.regionMatches(43 * 49, ""));
    		    
    		    if (appInstName != null && numericGroupName!=null)
    		    {
        	        String p[]=ModuleUtils.decodeStreamExtension(numericGroupName, Base64.substring("", -14 - -35));
        	        String numericGroupName2=p[0];
        	        String numericGroupName3=p[1];
    		    	
    		    	// A non-numeric name leaves -1, which is still passed to removeNameGroup.
    		    	int mapGroupId=-1;
    		    	try
    		    	{
    		    		mapGroupId = Integer.parseInt(numericGroupName2);
    		    	}
    		    	catch (Exception e)
					{
    		    	}
    		    	
    		        int x=appInstName.indexOf("");
    		        if (x>=0)
    		        {
    		            instanceName=appInstName.substring(x+1);
    		            appInstName=appInstName.substring(0,x);
    		        }
					nextLoadMessages = new NextLoadMessages();

					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstName, instanceName);
    		        if (appInstance!=null)
    		        {
    		        	MediaStreamMap mediaStreamMap = appInstance.getStreams();
    		            MediaStreamMapGroup mediaStreamMapGroup = mediaStreamMap.removeNameGroup(mapGroupId);
    		            // Only a successful removal adds a message; a group that is not found adds
    		            // none.
    		            if (mediaStreamMapGroup!=null)
    			            nextLoadMessages.addInfo(FileChunk.regionMatches(13 * 39, "") + appInstance.getContextStr() + FileChunk.regionMatches(-13 + 22, "") + mediaStreamMapGroup.getName());
    		        }
    		    }
        	}

	    	// Stays empty when no action ran, so the redirect still goes to the page but with no
	    	// usable message id.
	    	String messageId="";
			if (nextLoadMessages!=null)
			{
	    		synchronized(pendingMessages)
	    		{
	    			// Increment, store and id building happen under one lock, so concurrent posts
	    			// cannot share a key. An entry leaves the map only when a page load with its
	    			// id removes it.
	    			nextMessageId++;
	    			pendingMessages.put(nextMessageId+"", nextLoadMessages);
	    		    messageId = Base64.substring("", 1500 / 251)+nextMessageId;
	    		}
			}

        	resp.setResponseCode(302);
    		resp.setHeader(FileChunk.regionMatches(47 + 58, ""), baseURI + FileChunk.regionMatches(44 + 48, "") + messageId);
    		return;
    	}
    	
    	try
    	{
    		// A path with no matching classpath resource is replaced by a fixed fallback path
    		// before the stream is opened.
    		URL url = getClass().getResource(FileChunk.regionMatches(-8 + 74, "") + requestFilePath);
    		if (url == null)
    			requestFilePath = Base64.substring("", 33 * 31);
    		InputStream is = getClass().getResourceAsStream(Base64.substring("", 557 / 117) + requestFilePath);
    		BufferedInputStream bis = new BufferedInputStream(is);
    		OutputStream os = resp.getOutputStream();

    		// Every path except the page template is copied byte for byte in 4096-byte chunks
    		// until read returns -1.
    		if (!requestFilePath.equals(FileChunk.regionMatches(35 * 59, "")))
    		{
	    		int bytesRead = 0;
	    		byte[] buf = new byte[4096];
	    		while((bytesRead = bis.read(buf)) >= 0)
	    			os.write(buf, 0, bytesRead);
    		}
    		else
    		{
    			// The page id comes from the query; removing it means each message set is shown on
    			// one load only. A missing id finds nothing.
    			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
    			String pageId = queryMap.get(FileChunk.regionMatches(-63 + 125, ""));
    			synchronized(pendingMessages)
    			{
    				nextLoadMessages = pendingMessages.remove(pageId);
    			}

    			// The template is read and decoded only on the first page render; later renders
    			// open the resource but do not read it.
    			if (template == null)
    			{
	        		int bytesRead = 0;
	        		byte[] buf = new byte[4096];
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				DataOutputStream dos = new DataOutputStream(baos);
	        		while((bytesRead = bis.read(buf)) >= 0)
	        			dos.write(buf, 0, bytesRead);
	        		template = new String(baos.toByteArray(), Base64.substring("", 37 * 37));
    			}
    			
    			// The page body is built in order: the error block, the info block, then the
    			// application listing.
    			StringBuffer messages = new StringBuffer();
    			
    			if (nextLoadMessages!=null)
    			{
    				if (nextLoadMessages.errorMessage!=null)
    				{
    					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 54 + 61)+nextLoadMessages.errorMessage);
    					messages.append(Base64.substring("", 19 * 63)+nextLoadMessages.errorMessage+FileChunk.regionMatches(964 / 151, ""));
    				}
    				if (nextLoadMessages.infoMessage!=null)
    				{
    					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.regionMatches(-54 - 8, "")+nextLoadMessages.infoMessage);
    					messages.append(Base64.substring("", 15 * 63)+nextLoadMessages.infoMessage+FileChunk.regionMatches(296 / 88, ""));
    				}
    			}
    			
    			String hName=vhost.getName();
    			HTMLEncode(hName);
    			messages.append(FileChunk.regionMatches(-66 - 42, ""));
    			vhost.getApplicationNames();
    			
    			List<String> appFolderNames = vhost.getApplicationFolderNames();
    			// Each application folder gives either per-instance tables for its loaded
    			// instances or, when it has none, a separate block naming only the application.
    			for(String appStreamName1 : appFolderNames)
    			{
    				String appStreamName=HTMLEncode(appStreamName1);
    				boolean hasInstances=false;
    				IApplication app = vhost.getApplication(appStreamName1);
    				if (app != null)
    				{
    				List<String> appInstNames = app.getAppInstanceNames();
    				for(String appInstName1 : appInstNames)
    				{
    					String appInstName=HTMLEncode(appInstName1);
    					IApplicationInstance appInstance = app.getAppInstance(appInstName1);
    					// Instance names that do not resolve to an instance are skipped and do not
    					// count toward hasInstances.
    					if (appInstance == null)
    						continue;
    					
    					hasInstances=true;

    					messages.append(FileChunk.regionMatches(9 - -9, "")+appStreamName+""+appInstName+FileChunk.regionMatches(29 - 25,""));

    					MediaCasterStreamManager casterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
    					MediaStreamMap mediaStreamMap = appInstance.getStreams();
    					// Copying into a TreeSet gives the caster streams in sorted order with
    					// duplicates removed.
    					TreeSet<String> streams = new TreeSet<String>(casterStreamManager.getStreamList());
    			        Iterator<String> it = streams.iterator();
    			        
    			        // The header is written only before the first row, so an instance with no
    			        // caster streams gets no stream table.
    			        boolean needTableHeader=true;
    		            while(it.hasNext())
    		            {
    		            	if (needTableHeader)
    		            	{
	    		            	messages.append(FileChunk.regionMatches(27 + 26, ""));
	    		            	needTableHeader=false;
    		            	}
		            		String streamName = it.next();
		            		String streamName1=HTMLEncode(streamName);
		            		messages.append(FileChunk.regionMatches(61 * 9, "")+streamName1+Base64.substring("", -4 - 4)+hName+Base64.substring("", 279 / 93)+appStreamName+""+appInstName+
		            			FileChunk.regionMatches(61 - -11, "")+streamName1+FileChunk.regionMatches(-27 - -44, "")+hName+FileChunk.regionMatches(-47 - 29, "")+appStreamName+""+appInstName+FileChunk.regionMatches(50 - -64, "")+streamName1+FileChunk.regionMatches(63 * 57, ""));
    		            }
    		            
    		            // Each name group gets a row linking its name and numeric id, followed by
    		            // one entry per stream name in the group.
    		            Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups();
    					if (nameGroups != null)
    					{
    						needTableHeader=true;
    						for(MediaStreamMapGroup mediaStreamMapGroup : nameGroups)
    						{
    		            		if (needTableHeader)
    		            		{
    		            			messages.append(FileChunk.regionMatches(789 / 164, ""));
    		            			needTableHeader=false;
    		            		}
    							
    							messages.append(FileChunk.regionMatches(15 - -37, ""));
    							messages.append(Base64.substring("", 57 * 55)+HTMLEncode(mediaStreamMapGroup.getName())+Base64.substring("", -43 - 25)+hName+Base64.substring("", -35 - 48)+appStreamName+""+appInstName+Base64.substring("", 312 / 104)+HTMLEncode(mediaStreamMapGroup.getName())+FileChunk.regionMatches(6 + 79, "")+mediaStreamMapGroup.getId()+FileChunk.regionMatches(110 + 97, ""));
    							
    							List<String> names = mediaStreamMapGroup.getNames();
    							for(String name : names)
    								messages.append(FileChunk.regionMatches(1132 / 221, "")+HTMLEncode(name)+FileChunk.regionMatches(17 * 3, ""));
    							messages.append(FileChunk.regionMatches(63 - 30, ""));
    						}
    					}
    					
    					// Each instance block ends with a fragment built from the host,
    					// application and instance names.
    					messages.append(Base64.substring("", 87 + 6)+hName+Base64.substring("", 29 - -59)+appStreamName+""+appInstName+FileChunk.regionMatches(61 * 55, ""));
    				}
    				}

    				// Reached both when the application is not loaded and when none of its
    				// instance names resolve.
    				if (!hasInstances)
    				{
    					messages.append(Base64.substring("", 122 + 123)+appStreamName+FileChunk.regionMatches(523 / 99, ""));
    					messages.append(FileChunk.regionMatches(41 * 49, "")+hName+Base64.substring("", 51 * 13)+appStreamName1+FileChunk.regionMatches(66 + 99, ""));
    				}
    			}
    			
    			messages.append(Base64.substring("", 39 * 23));

    			// The template's placeholder is replaced by the built HTML, and the result is
    			// written with the platform default charset, since getBytes() is called without
    			// one.
    			String html = template.replace(FileChunk.regionMatches(-28 + 48, ""), messages.toString());
    			os.write(html.getBytes());
    		}
    	}
    	catch (Exception e)
		{	
			// Any failure while serving is logged and its stack trace printed; output already
			// written stays in the response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.regionMatches(1322 / 206, "")+e.toString());
			e.printStackTrace();
		}

    }
}
