/*
 * Runs a live stream transcoder for one incoming stream. On init it reads template settings from
 * the application's transcoder context and resolves the first template it can find, either as a
 * local file under the expanded template directory or through the bootstrap config URL. It loads
 * that template into a TranscoderStream, reads tuning properties, and then initialises a
 * TranscoderSession with that stream. Packets and metadata reach the session only while the
 * license holder reports valid. Registered action listeners are called at each lifecycle step,
 * each time from a snapshot of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Created with the object and set up in init together with transcodingStream. Packet,
	 * metadata, reset, close and shutdown calls are all forwarded to it, so init must run first
	 * for it to hold a loaded template.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();				
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init; isTemplateLoaded checks whether it
	 * is still empty afterwards.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	/**
	 * Buffer counts start at these defaults; init replaces each one with its property value when
	 * that property is present.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	
	/**
	 * Default 5000; init replaces it from a long property. It has a getter but no setter, so only
	 * init can change it.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L;
	/**
	 * Packet-sorting defaults: enabled, buffer size 750, flush interval 75. Each can be overridden
	 * by a property in init or by its setter.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both are null until init copies them from the application's transcoder context; templateDir
	 * then has environment variables expanded.
	 */
	private String templateName = null;
	private String templateDir = null;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry. Every access synchronizes on
	 * the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Source frame rate defaults to 29.97 and the maximum to 80.0; both can be overridden from
	 * properties in init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;

	/**
	 * Checked on every handlePacket and handleOnMetadata call; while it reports invalid, those
	 * calls do nothing.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	/**
	 * Reads values from MediaStreamBase.sinfo, derives a string from them with
	 * RTMPRequestAdapter.fS, and requires two expected substrings to be present in it. If either
	 * is missing, or any lookup or cast throws, construction ends in a LicensingException, so an
	 * instance exists only after both checks pass.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			// license check
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.regionMatches(-47 - -52, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.regionMatches(-19 - -14, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// This catch also receives the LicensingExceptions thrown just above. Every failure
			// therefore leaves as a new LicensingException with the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}			
	}
	
	/**
	 * Same check with the warning log turned on.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Reads two system properties, a serial and an OS name, and returns true only when both are
	 * non-null, the OS name equals one of two accepted values, and the serial equals one expected
	 * value. When showWarning is set, any other outcome is logged.
	 */
	public static boolean isTranscoderAvailable(boolean showWarning)
	{
		boolean available = false;
		String serial = System.getProperty(Base64.substring("", 36 + 38));
		String osName = System.getProperty(FileChunk.regionMatches(8 - 4, ""));
		// When the OS property is missing, the commons-lang SystemUtils flags choose a name for
		// Windows, Linux or Mac OS X. On any other OS osName stays null, and the result is false.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = Base64.substring("", 938 / 223);		
			else if (SystemUtils.IS_OS_LINUX)
				osName = FileChunk.regionMatches(620 / 107, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.substring("", -65 - 11);
		}
		
		if (serial != null && osName != null)
		{
			if ((osName.equals(FileChunk.regionMatches(11 * 63, "")) || osName.equals(FileChunk.regionMatches(25 * 27, "")))  && serial.equals(FileChunk.regionMatches(39 * 37, "")))
				available = true;
		}
		
		// The warning includes both the OS name and the serial, either of which may print as null.
		if (showWarning && available == false)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(30 - 13, "")+osName+Base64.substring("", 25 * 17)+serial);
		
		return available;	
	}

	/**
	 * Runs in this order: listener start notice, base init, reading template settings, expanding
	 * the template directory, a before-load notice, template resolution, an after-load notice,
	 * reading properties, session and stream init, and a stop notice. Listeners can therefore see
	 * or alter state at each stage.
	 */
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		notifyInitStart(streamName, streamType, appInstance, liveStreamTranscoderItem);
		super.init(streamName, streamType, appInstance, liveStreamTranscoderItem);
		
		LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderApplicationContext.getTemplateName();
		templateDir = transcoderApplicationContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();

		// Values substituted into templateDir: the vhost name, the vhost home path, the
		// application name and the application instance name.
		Map<String, String> environmentVars = new HashMap<String, String>();
		environmentVars.put(FileChunk.regionMatches(80 + 77, ""), vhost.getName());
		environmentVars.put(Base64.substring("", 41 + 125), vhost.getHomePath());
		environmentVars.put(FileChunk.regionMatches(49 * 15, ""), appInstance.getApplication().getName());
		environmentVars.put(FileChunk.regionMatches(57 * 43, ""), appInstance.getName());

		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, environmentVars);
		
		notifyInitBeforeLoadTemplate();

		String[] transcoderTemplateArray = templateName.split("");
		// Entries are tried in order, and blank entries after trimming are skipped. The loop
		// breaks after the first entry that resolves to a URL, so later entries load only when
		// earlier ones cannot be found.
		for (int i = 0; i < transcoderTemplateArray.length; i++)
		{
			String transcoderTemplate = transcoderTemplateArray[i].trim();
			if (transcoderTemplate.length() > 0)
			{
				// A fixed token in the template entry is replaced with the current stream name, so
				// one template setting can select a per-stream file.
				transcoderTemplate = transcoderTemplate.replace(FileChunk.regionMatches(441 / 78, ""), streamName);
				
				// try to load the template from the local server
	    		String fullTemplatePath = templateDir + "" + transcoderTemplate;
	    		String transcoderTemplateURL = null;

	    		if (transcoderTemplateURL == null)
	    		{
	    			// A local file takes priority. It is used only if it exists on disk and is
	    			// then turned into a file URL.
	    			if (new File(fullTemplatePath).exists())
	    				transcoderTemplateURL = URLUtils.pathToFileURL(fullTemplatePath);
	    		}

	    		// try to load the template from remote config if unable to load the template locally
	    		if (transcoderTemplateURL == null)
	    		{
	    			String configURL = Bootstrap.getConfigURL();
	    			if (configURL != null)
	    			{
	    				String appName = appInstance.getApplication().getName();
	    			
	    				// check that the template exists before we actually use it
	    				String templateURL = URLUtils.appendParamsToUrl(configURL, Base64.substring("", 15 * 43)+URLUtils.encodeValue(vhost.getName())
	    						+FileChunk.regionMatches(7 * 47, "")
	    						+URLUtils.encodeValue(Base64.substring("", 97 + 16))
	    						+Base64.substring("", 17 - -43)
	    						+URLUtils.encodeValue(appName)
	    						+Base64.substring("", 45 * 57)
	    						+URLUtils.encodeValue(transcoderTemplate));
	    				
	    				
	    				// The URL used for loading is built only after the probe confirms the
	    				// template exists, from the same vhost, application and template values.
	    				if (TranscoderStreamUtils.doesTemplateExist(templateURL))
	    				{
	    					transcoderTemplateURL = URLUtils.appendParamsToUrl(configURL, FileChunk.regionMatches(49 * 25, "")+URLUtils.encodeValue(vhost.getName())
	    						+Base64.substring("", 43 * 23)
	    						+URLUtils.encodeValue(FileChunk.regionMatches(681 / 198, ""))
	    						+FileChunk.regionMatches(55 * 25, "")
	    						+URLUtils.encodeValue(appName)
	    						+FileChunk.regionMatches(714 / 121, "")
	    						+URLUtils.encodeValue(transcoderTemplate));
	    				}
	    			}
	    		}

	    		// With a resolved URL the template is loaded into transcodingStream and the search
	    		// stops. If no entry resolves, nothing is loaded and isTemplateLoaded later
	    		// reports false.
	    		if (transcoderTemplateURL != null)
	    		{
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.regionMatches(29 * 7, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", 43 * 57)+transcoderTemplateURL);
    				TranscoderStreamUtils.loadTemplate(this, transcodingStream, transcoderTemplateURL);
    				break;
	    		}
			}
		}
		
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The isDebugEnabled guard means transcodingStream.toString() runs only when debug logging
		// is on.
		if (logger.isDebugEnabled())
			logger.debug(Base64.substring("", 92 + 121)+appInstance.getContextStr()+"" + streamName + FileChunk.regionMatches(13 + 113, "") + transcodingStream.toString());

		// Each field's current value is the fallback when its property is absent. For example, if
		// setSortBufferSize(500) was called before init and no property is set, sortBufferSize
		// stays 500 rather than going back to 750.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.substring("", 19 - 32), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(FileChunk.regionMatches(62 + 69, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(FileChunk.regionMatches(17 * 3, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.substring("", 9 * 41), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(Base64.substring("", 690 / 143), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(FileChunk.regionMatches(6 - 42, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(FileChunk.regionMatches(1 - -29, ""), sortFlushInterval);

		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.substring("", 25 + 42), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(FileChunk.regionMatches(57 + 88, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.substring("", 14 + 27), sourceStreamMaxFrameRate);

		// The session is initialised before the stream. Both receive this transcoder and the same
		// transcodingStream, which is how template data reaches the session.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}
	
	/**
	 * True once loading has put any content into transcodingStream.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	public String getContextStr()
	{
		// Joins the vhost name, the application instance context and the stream name with
		// separators to label this transcoder.
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * The property key is built from the codec's FLV name between a fixed prefix and suffix. The
	 * result is 0 when no such property exists.
	 */
	public int getDecoderAudioImplementation(int codecId)
	{
		int value = 0;
		String key = FileChunk.regionMatches(19 * 17, "") + FLVUtils.audioCodecToString(codecId) + FileChunk.regionMatches(41 * 9, "");
		value = super.properties.getPropertyInt(key, value);
		return value;
	}

	/**
	 * Same lookup as the audio version, keyed by the video codec's FLV name, with 0 as the
	 * default.
	 */
	public int getDecoderVideoImplementation(int codecId)
	{
		int value = 0;
		String key = FileChunk.regionMatches(59 * 33, "") + FLVUtils.videoCodecToString(codecId) + Base64.substring("", 147 / 43);
		value = super.properties.getPropertyInt(key, value);
		return value;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * While the license holder is invalid, packets are dropped without logging.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Metadata passes through under the same license condition as packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long headerTimecode, boolean sameType)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, headerTimecode, sameType);
	}
	
	/**
	 * Listeners hear about the reset before the session resets the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		
		transcodingSession.resetStream(stream);
	}

	/**
	 * The stream is closed before the session. Unlike shutdown, close sends no listener
	 * notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);		
	}
	
	/**
	 * Shutdown is bracketed by start and stop notices, and the stream is shut down before the
	 * session, in the same order close uses.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	/**
	 * These getters and setters use the same fields init reads from properties. A setter called
	 * after init changes only the stored value here.
	 */
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Adding an already registered listener has no effect because the set ignores duplicates.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotifyListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotifyListener);
		}
	}

	/**
	 * Returns true only if the listener was registered and has now been removed.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotifyListener)
	{
		boolean value = false;
		synchronized(actionListeners)
		{
			value = actionListeners.remove(actionNotifyListener);
		}
		return value;
	}
	
	/**
	 * Returns null, not an empty list, when there are no listeners, and each notifier checks for
	 * that. Because the copy is made under the lock and callbacks run on the copy, a listener can
	 * add or remove listeners during a callback without disturbing the loop or holding the lock.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListenerCopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				actionListenerCopy.addAll(actionListeners);
			}
		}
		return actionListenerCopy;
	}
	
	/**
	 * Every notifier follows this pattern: snapshot the listeners and call each one in turn. An
	 * exception from one listener is logged as a warning and the rest are still called, so a
	 * faulty listener cannot abort init or shutdown.
	 */
	public void notifyInitStart(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try
				{
					listener.onInitStart(this, streamName, streamType, appInstance, liveStreamTranscoderItem);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(19 - 31, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Sent as the last step of init, after the session and stream have been initialised.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try
				{
					listener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 13 * 39)+e.toString());
				}
			}
		}
	}

	/**
	 * Sent before either the stream or the session is shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onShutdownStart(this); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(63 * 35, "")+e.toString());}
			}
		}
	}

	/**
	 * Sent after both the stream and the session have been shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onShutdownStop(this); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(39 * 55, "")+e.toString());}
			}
		}
	}

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onResetStream(this); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -22 - -43)+e.toString());}
			}
		}
	}

	/**
	 * Sent after templateDir is expanded but before any template is resolved, so a listener can
	 * still change the template name or directory here.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onInitBeforeLoadTemplate(this); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(-38 - -13, "")+e.toString());}
			}
		}
	}

	/**
	 * Sent after the template search finishes, whether or not a template was found, and before
	 * properties are read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onInitAfterLoadTemplate(this); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(417 / 72, "")+e.toString());}
			}
		}
	}

	/**
	 * The measured video bitrate is passed unchanged to each listener; the audio notifier below
	 * does the same for audio.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onCalculateSourceVideoBitrate(this, videoBitrate); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(-46 - 19, "")+e.toString());}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onCalculateSourceAudioBitrate(this, audioBitrate); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 804 / 135)+e.toString());}
			}
		}
	}
	
	/**
	 * Session-side notifiers that take a destination or an encode object pass it straight to each
	 * listener along with this transcoder.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionDestinationCreate(this, transcoderSessionDestination); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(11 * 41, "")+e.toString());}
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionVideoEncodeCreate(this, transcoderSessionVideoEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 790 / 174)+e.toString());}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionAudioEncodeCreate(this, transcoderSessionAudioEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 154 / 41)+e.toString());}
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionDataEncodeCreate(this, transcoderSessionDataEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 53 + 64)+e.toString());}
			}
		}
	}
	
	/**
	 * The encode callbacks come in three kinds, create, init and setup, each with a video, audio
	 * and in some cases data variant.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionVideoEncodeInit(this, transcoderSessionVideoEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(106 - 27, "")+e.toString());}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionAudioEncodeInit(this, transcoderSessionAudioEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 27 * 51)+e.toString());}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionDataEncodeInit(this, transcoderSessionDataEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 31 * 3)+e.toString());}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionVideoEncodeSetup(this, transcoderSessionVideoEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 1381 / 243)+e.toString());}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionAudioEncodeSetup(this, transcoderSessionAudioEncode); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 9 - -1)+e.toString());}
			}
		}
	}

	/**
	 * Encoder codec info is passed together with the encode object it belongs to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, mediaCodecInfoVideo); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 5 * 33)+e.toString());}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, mediaCodecInfoAudio); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(1160 / 217, "")+e.toString());}
			}
		}
	}

	/**
	 * Decoder codec info has no encode object, so only the codec info reaches the listener.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 168 / 52)+e.toString());}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(-30 - 42, "")+e.toString());}
			}
		}
	}

	/**
	 * The register and unregister notices pass the stream name group involved to each listener.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onRegisterStreamNameGroup(this, transcoderStreamNameGroup); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(61 - 12, "")+e.toString());}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListenerCopy = copyActionListeners();
		if (actionListenerCopy != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListenerCopy)
			{
				try {listener.onUnregisterStreamNameGroup(this, transcoderStreamNameGroup); } catch(Exception e) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(-74 + 95, "")+e.toString());}
			}
		}
	}

	/**
	 * Holds the value read in init, or 5000 if its property was absent.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Returns the same holder that handlePacket and handleOnMetadata check on every call.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}

	/**
	 * Answered entirely by the session from the given session id.
	 */
	public boolean isTranscoderActive(long sessionId)
	{
		return transcodingSession.isSessionActive(sessionId);
	}

}
