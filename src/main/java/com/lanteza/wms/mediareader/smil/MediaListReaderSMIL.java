/*
 * Reads an XML media-list file through a random-access reader and turns each accepted media
 * element into a rendition inside one segment of a MediaList. init creates the reader and log
 * context, setProperties can change the reader class and the size cap, and open opens the reader
 * and calls readMediaList, all under the shared lock. readMediaList rejects oversize or short
 * reads, parses the bytes with external entities and DTD loading turned off, and fills each
 * rendition from attributes first and nested parameters second. getMediaList returns the same
 * object that every later read resets and refills.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default size cap in bytes (1 MiB), compared against the reader's reported length before any
	 * bytes are read.
	 */
	public static final long MAXFILELENGTH = 1048576;
	
	/**
	 * Created once and reused: readMediaList resets it on every open, so callers holding it see
	 * the new contents.
	 */
	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Only read when init creates the reader, so a value set through setProperties after init has
	 * no effect on the current reader.
	 */
	protected String randomAccessReaderClass=FileChunk.regionMatches(-27 - 41, "");
	/**
	 * Keeps repeated open failures from logging a warning each time; it is cleared again by the
	 * next successful open.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	
	/**
	 * Prefix for log messages, built in init from the application context and the extension.
	 */
	protected String contextStr = "";
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String extension, IHTTPStreamerSession streamerSession)
	{
		super.init(appInstance, stream, basePath, mediaName, extension, streamerSession);
		
		// The reader is created here and nowhere else, so open, close, getPath and readMediaList
		// all need init to have run first.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);		
		contextStr = appInstance.getContextStr() + ""+extension;
		
		mediaList.setName(extension);
	}
	
    public void open(String uri, String mode)
    {
    	synchronized(lock)
    	{
    		// Reopening first closes the current reader, so each open starts from a fresh read of
    		// the file.
    		if (fileStream.isOpen())
    			close();
    		
    		boolean success = false;
    		try
    		{
        		fileStream.open();
    			errorReported=false;
    			success = true;
    		}
    		catch (Exception e)
    		{
    			// Only the first failure in a row is logged; the flag set below stays on until an
    			// open succeeds.
    			if (!errorReported)
    				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.substring("", 106+6) + e.toString(), null, FileChunk.regionMatches(34+30, ""), "", 404, mediaName);
    			errorReported=true;
    		}
    		
    		// The list is parsed only after a successful open; on failure mediaList keeps whatever
    		// it held before.
    		if (success && fileStream != null)
				readMediaList();    		
    	}
    }

    public void close()
    {
    	synchronized(lock)
    	{
        	// Close failures are logged and swallowed, so open can call close without any risk of
        	// it throwing.
        	try
        	{
        		if (fileStream != null)
        			fileStream.close();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.regionMatches(1188/225, "") + contextStr + Base64.substring("", 35*7)+e.toString());
    		}
    	}
    }

    public boolean isOpen()
    {
    	// Before init there is no reader, and that counts as closed.
    	if(fileStream != null)
    		return fileStream.isOpen();
    		
    	return false;
    }
    
    public void setProperties(WMSProperties props)
    {
    	// Both values keep their current settings as defaults when the property is absent.
    	randomAccessReaderClass = props.getPropertyStr(FileChunk.regionMatches(333, ""), randomAccessReaderClass); 
    	maxFileLength = props.getPropertyLong(FileChunk.regionMatches(6+81, ""), maxFileLength);
    }
    
    public String getPath()
    {
    	return fileStream.getPath();
    }
    
	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * The DOM returns an empty string for a missing attribute; mapping that to null lets callers
	 * chain fallbacks with simple null checks.
	 */
	protected String getAttributeCheckEmpty(Element e, String name)
	{
		String ret = e.getAttribute(name);
		if (ret != null && ret.length() <= 0)
			ret = null;
		
		return ret;		
	}
	
	protected Map<String, String> getSMILParams(XPath xpath, Node node)
	{
		// Collects key and value pairs from the nodes that the XPath selects relative to node; an
		// entry is kept only when both attributes are non-empty.
		Map<String, String> params = new HashMap<String, String>();
		try
		{
			XPathExpression paramsExp = xpath.compile(Base64.substring("", 47*5));
			NodeList paramNodes = (NodeList)paramsExp.evaluate(node, XPathConstants.NODESET);
			for(int i=0; i<paramNodes.getLength(); i++)
			{
				Element element = (Element)paramNodes.item(i);
				String key = getAttributeCheckEmpty(element, Base64.substring("", 51+123));
				String value = getAttributeCheckEmpty(element, Base64.substring("", 29*35));
				if (key != null && value != null)
					params.put(key.toLowerCase(), value);
			}
		}
		catch (Exception e) { }
		
		return params;
	}
	
	/**
	 * Converts a clock value to milliseconds, rounded; null gives 0, and any part that fails to
	 * parse counts as 0.
	 */
	protected long parseClockValue(String clockValue)
	{
		long playStart = 0;
		
		if (clockValue == null)
			return 0;
		
		clockValue = clockValue.trim();
		// Suffixed form: the last character is dropped and the rest is read as seconds.
		if (clockValue.toLowerCase().endsWith(""))
		{
			clockValue = clockValue.substring(0, clockValue.length()-1);
			
			double val = 0;
			try
			{
				val = Double.parseDouble(clockValue);
			}
			catch (Exception e) { }
			
			playStart = Math.round(val * 1000.0);
			
		}
		else if (clockValue.indexOf("") >= 0)
		{
			// Separated form: tokens are read from the right as seconds, minutes and hours; for
			// tokens 1, 02 and 03.5 the value is 3.5 + 2*60 + 1*3600 = 3723.5 s, giving 3723500.
			String[] tokens = clockValue.trim().split("");

			double val = 0;
			for (int j = tokens.length - 1; j >= 0; j--)
			{
				String token = tokens[j].trim();
				double t = 0.0;
				try
				{
					t = Double.parseDouble(token);
				}
				catch (Exception e) { }
				val += t;
				// The loop index is also moved inside the body, so each pass reads the seconds,
				// minutes and hours tokens together.
				j--;
				if (j >= 0)
				{
					token = tokens[j].trim();
					t = 0.0;
					try
					{
						t = Double.parseDouble(token);
					}
					catch (Exception e) { }
					val += t * 60.0;
					j--;
					if (j >= 0)
					{
						token = tokens[j].trim();
						t = 0.0;
						try
						{
							t = Double.parseDouble(token);
						}
						catch (Exception e) { }
						val += t * 60.0 * 60.0;
					}
					else
						break;
				}
				else
					break;
			}

			playStart = Math.round(val * 1000.0);
		}
		else
		{
			// Plain form: the whole value is read as seconds, so 2.5 gives 2500.
			double val = 0;
			try
			{
				val = Double.parseDouble(clockValue);
			}
			catch (Exception e) { }
			
			playStart = Math.round(val * 1000.0);
		}
		
		return playStart;
	}
    
    /**
     * Behaves like getAttributeCheckEmpty, giving null for a missing or empty attribute.
     */
    private final String getAttributeOrNull(Element e, String name)
    {
        String attribVal = e.getAttribute(name);
        if (attribVal != null && attribVal.length() <= 0)
            attribVal = null;

        return attribVal;
    }	
	
	@SuppressWarnings("unchecked")
	protected void readMediaList()
	{
		try
		{
			// Reset comes first, so an oversize file, a short read or a parse error leaves an
			// empty list rather than stale renditions.
			mediaList.reset();
			
			long fileLen = fileStream.length();
			// Checked before allocating, so the buffer below never exceeds the configured cap.
			if(fileLen > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.regionMatches(20-36, "") + contextStr + Base64.substring("", 28-26) + fileLen + "" + maxFileLength);
				return;
			}
			
			byte[] data = new byte[(int)fileStream.length()];
			int len = fileStream.read(data, 0, data.length);
			// A single read must return the whole file; a short read aborts without parsing.
			if(len != data.length)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.regionMatches(1037, "") + contextStr + FileChunk.regionMatches(88, "") + len + Base64.substring("", 61-37) + data.length);
				return;
			}
			
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bai);
	   
			// A parser that rejects these features throws, and the outer catch logs it with the
			// list left empty.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(in);
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			String sourcePath = ""; 
			// Each source name is prefixed with the part of mediaName before its last separator; a
			// separator at index 0 is ignored.
			int sep = mediaName.lastIndexOf("");
			if (sep > 0)
				sourcePath = mediaName.substring(0, sep) + "";

			// Created lazily, so a file with no accepted elements adds no segment, and all
			// accepted elements share this one segment.
			MediaListSegment segment = null;

			XPathExpression videoExp = xpath.compile(Base64.substring("", -19 - -60));
			NodeList videoNodes = (NodeList)videoExp.evaluate(doc, XPathConstants.NODESET);
			if (videoNodes != null)
			{
				for(int i=0; i<videoNodes.getLength(); i++)
				{
					Node node = videoNodes.item(i);
					Element element = (Element)node;
					
					String nodeName = element.getNodeName();
					if (nodeName == null)
						continue;
					
					int trackType = 0;
					// Elements whose name matches neither accepted name are skipped; matches get
					// track type 9 or 8.
					if (nodeName.equalsIgnoreCase(Base64.substring("", 841/217)))
						trackType = 9;
					else if (nodeName.equalsIgnoreCase(FileChunk.regionMatches(371/70, "")))
						trackType = 8;
					else
						continue;
										
					String sourceName = element.getAttribute(Base64.substring("", 47-19));
					String sourceExt = FileChunk.regionMatches(-11 - -41, "");

					String streamName = sourcePath + sourceName;
					// An empty combined name is logged and skipped instead of becoming a
					// rendition.
					if (streamName.length() <= 0)
						streamName = null;
		
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.regionMatches(181/44, "") + contextStr + FileChunk.regionMatches(29 * 59, ""));
						continue;
					}
					
					// Values of -1 or 0 mean unset; only positive values are copied onto the
					// rendition later.
					int totalBandwidth = -1;
					int audioBandwidth = -1;
					int videoBandwidth = -1;
					int wowzaAudioOnly = 0;
					String videoCodecId = null;
					String audioCodecId = null;
					int videoWidth = 0;
					int videoHeight = 0;
					long playStart = 0;
					long playDuration = -1;
					
					String token = null;
					
					// check for params and supporting attributes
					
					Map<String, String> params = getSMILParams(xpath, node);
										
					token = getAttributeOrNull(element, FileChunk.regionMatches(-35 - -20, ""));
					if (token != null)
						playStart = parseClockValue(token);
					
					token = getAttributeOrNull(element, FileChunk.regionMatches(-38 - -26, ""));
					if (token != null)
					{
						// One special value leaves the duration open at -1; any other value is
						// parsed as a clock value.
						if (token.equals(Base64.substring("", 84-52)))
							playDuration = -1;
						else
							playDuration = parseClockValue(token);
					}

					// Each bitrate comes from the first of two attributes or a parameter that is
					// present; a value that fails to parse stays -1.
					token = getAttributeOrNull(element, Base64.substring("", 832/163));
					if (token == null)
						token = getAttributeOrNull(element, FileChunk.regionMatches(33 * 43, ""));

					if (token == null)
				    	token = params.get(FileChunk.regionMatches(49 * 57, ""));

				    if (token != null)
				    {
				    	try
				    	{
				    		totalBandwidth = Integer.parseInt(token);
				    	}
				    	catch (Exception e) {}
				    }
					
					token = getAttributeOrNull(element, Base64.substring("", 1395/201));
					if (token == null)
						token = getAttributeOrNull(element, Base64.substring("", 53*53));
					
					if (token == null)
				    	token = params.get(Base64.substring("", 891/178));

				    if (token != null)
				    {
				    	try
				    	{
				    		audioBandwidth = Integer.parseInt(token);
				    	}
				    	catch (Exception e) {}
				    }
					    
					token = getAttributeOrNull(element, Base64.substring("", 434/109));
					if (token == null)
						token = getAttributeOrNull(element, Base64.substring("", 44 - -4));
					
					if (token == null)
				    	token = params.get(Base64.substring("", 29+19));

				    if (token != null)
				    {
				    	try
				    	{
				    		videoBandwidth = Integer.parseInt(token);
				    	}
				    	catch (Exception e) {}
				    }
				    
				    // An element with no positive bitrate of any kind is logged and skipped.
				    if (totalBandwidth <= 0 && audioBandwidth <= 0 && videoBandwidth <= 0)
				    {
				    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.substring("", 84-13) + contextStr + Base64.substring("", 63*25));
				    	continue;
				    }
				    
				    token = getAttributeCheckEmpty(element, FileChunk.regionMatches(11, ""));
				    if (token != null)
				    {
				    	try
				    	{
				    		videoWidth = Integer.parseInt(token);
				    	}
				    	catch (Exception e) {}
				    }

				    token = getAttributeCheckEmpty(element, Base64.substring("", 17+76));
				    if (token != null)
				    {
				    	try
				    	{
				    		videoHeight = Integer.parseInt(token);
				    	}
				    	catch (Exception e) {}
				    }
				    
				    String wowzaAudioOnlyStr = null;
				    if (wowzaAudioOnlyStr == null)
				    	wowzaAudioOnlyStr = getAttributeCheckEmpty(element, FileChunk.regionMatches(-55, ""));
	
				    if (wowzaAudioOnlyStr == null)
				    	wowzaAudioOnlyStr = getAttributeCheckEmpty(element, Base64.substring("", 17-8));

				    if (wowzaAudioOnlyStr == null)
				    	wowzaAudioOnlyStr = params.get(Base64.substring("", -8 - -15));
				    
				    // Tri-state audio-only flag: 0 when absent, 1 when the trimmed, lowercased
				    // value starts with either accepted prefix, and -1 otherwise.
				    if (wowzaAudioOnlyStr != null)
				    {
					    wowzaAudioOnlyStr = wowzaAudioOnlyStr.trim().toLowerCase();
				    	if (wowzaAudioOnlyStr.startsWith("") || wowzaAudioOnlyStr.startsWith(""))
				    		wowzaAudioOnly = 1;
				    	else
				    		wowzaAudioOnly = -1;
				    }
				    
				    // The codec ids use the same order: first attribute, second attribute, then
				    // parameter, with the first non-null value winning.
				    if (audioCodecId == null)
				    	audioCodecId = getAttributeCheckEmpty(element, FileChunk.regionMatches(-56 - 21, ""));

				    if (audioCodecId == null)
				    	audioCodecId = getAttributeCheckEmpty(element, FileChunk.regionMatches(56 + 38, ""));
				    
				    if (audioCodecId == null)
				    	audioCodecId = params.get(FileChunk.regionMatches(408/110, ""));

				    if (videoCodecId == null)
				    	videoCodecId = getAttributeCheckEmpty(element, Base64.substring("", -16-18));

				    if (videoCodecId == null)
				    	videoCodecId = getAttributeCheckEmpty(element, FileChunk.regionMatches(50, ""));

				    if (videoCodecId == null)
				    	videoCodecId = params.get(Base64.substring("", 35 - -26));

				    // split the stream extension prefix from the source name
				    
				    String streamExt = "";
				    String streamExtSrc = streamName;
				    String suffix = "";
	
					// The helper returns the source name and the extension separately; the
					// extension becomes the prefix of the final name.
					String[] extArray = ModuleUtils.decodeStreamExtension(streamExtSrc, sourceExt);
					streamExtSrc = extArray[0];
					streamExt = extArray[1];
					
					boolean hasMarker = (streamExtSrc.indexOf(FileChunk.regionMatches(697/102, "")) >= 0);
					int splitIdx = streamExtSrc.indexOf("");
					// Without the marker, text after the first separator is split off as a suffix
					// and added back after the base name.
					if (!hasMarker && splitIdx >= 0)
					{
						suffix = streamExtSrc.substring(splitIdx + 1);
						streamExtSrc = streamExtSrc.substring(0, splitIdx);
					}
				
					// construct the stream name with extension
					
					String finalStreamName = streamExt + "" + streamExtSrc + (suffix.length() > 0 ? "" + suffix : "");
								
					if (segment == null)
					{
						segment = new MediaListSegment();
						mediaList.addSegment(segment);
					}
					
					MediaListRendition rendition = new MediaListRendition();
					rendition.setName(finalStreamName);
					rendition.setType(trackType);
					rendition.setPlayStart(playStart);
					rendition.setPlayDuration(playDuration);
					
					if (totalBandwidth > 0)
						rendition.setBitrateTotal(totalBandwidth);
					
					if (audioBandwidth > 0)
					rendition.setBitrateAudio(audioBandwidth);
					
					if (videoBandwidth > 0)
						rendition.setBitrateVideo(videoBandwidth);
					
					// The flag is set only when the element gave a value, so an absent one keeps
					// the rendition's own default.
					if (wowzaAudioOnly != 0)
						rendition.setWowzaAudioOnly(wowzaAudioOnly > 0);
					
					if (audioCodecId != null)
						rendition.setAudioCodecId(audioCodecId);
					
					if (videoCodecId != null)
						rendition.setVideoCodecId(videoCodecId);
					
					if (videoWidth > 0)
						rendition.setWidth(videoWidth);
					
					if (videoHeight > 0)
						rendition.setHeight(videoHeight);

					// All parameters, including those already used above, are also copied into the
					// rendition's properties.
					if (params.size() > 0)
						rendition.getProperties(true).putAll(params);
					
					segment.addRendition(rendition);
				}
			}
		}		
        catch(Exception e)
        {
    		// Renditions added before the failure stay in the list, since the segment joins
    		// mediaList before any rendition is added to it.
    		WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.substring("", 33-(-2)) + contextStr + Base64.substring("", 77+5) + e.toString());
        }
	}
}
