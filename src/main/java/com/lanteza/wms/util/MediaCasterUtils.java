/*
 * Resolves alias files for stream names and loads media caster definitions from XML into a virtual
 * host. The three handle*AliasFile methods share one pattern. When the name ends in a given
 * suffix, they open that file under the application's stream storage path and use isInsideFolder
 * to confirm it stays inside that folder. They then return the first qualifying line in place of
 * the name, and otherwise fall back to the name they were given. loadConfigFile parses a document,
 * applies processor count and host-port settings to the host's MediaCasterSettings, then calls
 * loadMediaCasterList, which builds each entry through loadMediaCaster and stores it by name.
 * Exceptions are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Reports whether file lies at or below basePath after both are turned into canonical paths,
	 * which resolves . and .. segments and symbolic links. The separator is appended to the base
	 * before the prefix test so that a sibling folder sharing the start of the name is rejected.
	 * With base /media/content, /media/content2/a.mp4 fails because it does not start with
	 * /media/content/, while /media/content/a.mp4 passes. Canonicalisation can throw IOException,
	 * which callers let reach their own catch.
	 */
	private static boolean isInsideFolder(String basePath, File file) throws IOException
	{
		String base = new File(basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Replaces streamName with the contents of an alias file when its lower-cased name ends in the
	 * suffix this method checks. It returns the original name when the suffix does not match, the
	 * file is missing or lies outside the stream storage folder, no line qualifies, or an
	 * exception occurs; only the last two cases are logged.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		boolean isValidPath = true;
		
		BufferedReader streamBrdr = null;
		try
		{
			// Lower-casing the name makes the test case-insensitive, which only works if the
			// suffix it is compared against is itself lower case.
			if (streamName.toLowerCase().endsWith(Base64.substring("", 3 + 71)))
			{
				String streamFullPath = appInstance.getStreamStoragePath() + "" + streamName;
				File streamFile = new File(streamFullPath);
				
				// From here the name counts as unresolved until a qualifying line is found. A
				// missing file or one outside the folder logs nothing, because the warning below
				// sits inside the existence check.
				isValidPath = false;
				// The containment check runs on canonical paths, so a stream name whose ..
				// segments climb out of the storage folder is not opened.
				if (streamFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), streamFile))
				{
					streamBrdr = new BufferedReader(new FileReader(streamFile));

					String line = null;
					// Only the first qualifying trimmed line is used; the loop stops there and
					// later lines are ignored.
					while( (line = streamBrdr.readLine()) != null )
					{
						line = line.trim();
						if (!line.startsWith("") && line.length()!=0)
						{
							newStreamName = line;
							isValidPath = true;
							break;
						}
					}
					// Closing and nulling the reader on the normal path leaves the cleanup block
					// after the catch with nothing to do. That block only closes a reader left
					// open when reading threw.
					streamBrdr.close();
					streamBrdr = null;
					
					// Reached when the file exists but no line qualified, which includes an empty
					// file.
					if (isValidPath == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn((FileChunk.regionMatches(-22 - -27, "")+streamName+FileChunk.regionMatches(75 + 36, "")+streamFullPath));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error((FileChunk.regionMatches(-56 - 44, "")+streamName+Base64.substring("", 61 * 21)+e.toString()));
		}
		// A close failure is logged and swallowed, so it never changes the name returned.
		if (streamBrdr!=null)
		{
			try
			{
				streamBrdr.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error((Base64.substring("", -50 - 59)+streamName+Base64.substring("", -58 - -25)+e.toString()));
			}
			streamBrdr = null;
		}
		return newStreamName;
	}

	/**
	 * Same flow as handleStreamAliasFile, differing only in the suffix it matches and the texts it
	 * logs. A change to one of the three alias methods normally needs mirroring in the other two.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		boolean isValidPath = true;
		
		BufferedReader streamBrdr = null;
		try
		{
			if (streamName.toLowerCase().endsWith(FileChunk.regionMatches(17 * 29, "")))
			{
				String streamFullPath = appInstance.getStreamStoragePath() + "" + streamName;
				File streamFile = new File(streamFullPath);
				
				isValidPath = false;
				if (streamFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), streamFile))
				{
					streamBrdr = new BufferedReader(new FileReader(streamFile));

					String line = null;
					while( (line = streamBrdr.readLine()) != null )
					{
						line = line.trim();
						if (!line.startsWith("") && line.length()!=0)
						{
							newStreamName = line;
							isValidPath = true;
							break;
						}
					}
					streamBrdr.close();
					streamBrdr = null;
					
					if (isValidPath == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn((Base64.substring("", 33 * 11)+streamName+Base64.substring("", 7 * 15)+streamFullPath));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error((Base64.substring("", 1108 / 160)+streamName+Base64.substring("", 118 + 58)+e.toString()));
		}
		if (streamBrdr!=null)
		{
			try
			{
				streamBrdr.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error((FileChunk.regionMatches(587 / 87, "")+streamName+FileChunk.regionMatches(17 - 8, "")+e.toString()));
			}
			streamBrdr = null;
		}
		return newStreamName;
	}

	/**
	 * Third copy of the alias flow with its own suffix; it behaves like handleStreamAliasFile on
	 * missing, outside or empty files.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		boolean isValidPath = true;
		
		BufferedReader streamBrdr = null;
		try
		{
			if (streamName.toLowerCase().endsWith(FileChunk.regionMatches(55 * 23, "")))
			{
				String streamFullPath = appInstance.getStreamStoragePath() + "" + streamName;
				File streamFile = new File(streamFullPath);
				
				isValidPath = false;
				if (streamFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), streamFile))
				{
					streamBrdr = new BufferedReader(new FileReader(streamFile));

					String line = null;
					while( (line = streamBrdr.readLine()) != null )
					{
						line = line.trim();
						if (!line.startsWith("") && line.length()!=0)
						{
							newStreamName = line;
							isValidPath = true;
							break;
						}
					}
					streamBrdr.close();
					streamBrdr = null;
					
					if (isValidPath == false)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn((FileChunk.regionMatches(708 / 164, "")+streamName+Base64.substring("", 35 - 5)+streamFullPath));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error((Base64.substring("", 43 - 59)+streamName+Base64.substring("", 2 - 1)+e.toString()));
		}
		if (streamBrdr!=null)
		{
			try
			{
				streamBrdr.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error((FileChunk.regionMatches(97 - 28, "")+streamName+FileChunk.regionMatches(-66 - 13, "")+e.toString()));
			}
			streamBrdr = null;
		}
		return newStreamName;
	}

	/**
	 * Builds one MediaCasterItem from a single element. It returns null when any of the nodes held
	 * in nameNode, hostNode or portNode is absent, or when an exception escapes. Timeout and
	 * keep-alive are optional. A value that Integer.parseInt rejects, such as "30s", is logged,
	 * and the item keeps whatever value it had before the setter.
	 */
	public static MediaCasterItem loadMediaCaster(Element el)
	{
		MediaCasterItem mc = null;
		
		try
		{
			Element mediaCasterEl = el;
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterEl, FileChunk.regionMatches(55 * 29, ""));
			Node hostNode = XMLUtils.getNodeByTagName(mediaCasterEl, Base64.substring("", 17 * 35));
			Node portNode = XMLUtils.getNodeByTagName(mediaCasterEl, Base64.substring("", 779 / 252));
			Node timeoutNode = XMLUtils.getNodeByTagName(mediaCasterEl, Base64.substring("", 59 * 39));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediaCasterEl, Base64.substring("", 871 / 174));
			// The property XPath is compiled before the required-node check, so a compile failure
			// jumps to the outer catch and the method returns null even for a complete entry.
			XPathExpression expr2 = XMLUtils.newXPathFactory().newXPath().compile(Base64.substring("", 634 / 186));
		
			if (nameNode!=null && hostNode!=null && portNode!=null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String host = XMLUtils.getNodeValue(hostNode);
				String port = XMLUtils.getNodeValue(portNode);
				
				// The port is passed on as text; nothing here checks that it is numeric.
				mc = new MediaCasterItem(name,host,port);
				
				if (timeoutNode!=null)
				{
					String timeoutStr = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						mc.setConnectionTimeout(Integer.parseInt(timeoutStr));
					}catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(336 / 69, "")+e.toString());
					}
				}

				if (keepAliveNode!=null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						mc.setKeepAliveTime(Integer.parseInt(keepAliveStr));
					}catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(28 - 1, "")+e.toString());
					}
				}

				// The description is optional; the cast assumes getNodeByTagName yields an element
				// whenever it finds a node.
				Element desc = (Element) XMLUtils.getNodeByTagName(mediaCasterEl, Base64.substring("", 126 - 68));
				if (desc != null)
					mc.setDescription(XMLUtils.getNodeValue(desc));

				WMSProperties props = mc.getProperties();
				
		        // Evaluated relative to this element, so each media caster receives only the
		        // properties nested under its own entry.
		        NodeList propNodes = (NodeList)expr2.evaluate(mediaCasterEl, XPathConstants.NODESET);
		        if (propNodes != null)
		        	XMLUtils.loadConfigProperies(propNodes, props);
		        
		        WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mc.toString()); 
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 684 / 217));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 2 + 16)+e.toString());
			e.printStackTrace();
		}
		
		return mc;
	}
	
	/**
	 * Evaluates xPathExpr against el and stores every match in the host's media caster definitions
	 * under the item's name. Each match is cast to Element, so the expression must select elements
	 * only. An exception is logged and ends the loop, so matches after the failing one are not
	 * loaded.
	 */
	public static void loadMediaCasterList(Element el, String xPathExpr, IVHost vhost)
	{
		try
		{
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();

	        XPathExpression expr = xpath.compile(xPathExpr);
			NodeList nodes = (NodeList)expr.evaluate(el, XPathConstants.NODESET);
			
			if (nodes!=null)
			{
				for(int i=0;i<nodes.getLength();i++)
				{
					Element mediaCasterEl = (Element) nodes.item(i);
					MediaCasterItem mc = loadMediaCaster(mediaCasterEl);
					vhost.getMediaCasterList().getMediaCasterDefs().put(mc.getName(), mc);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(45 * 9, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads cfgFile and applies it to the virtual host in a fixed order: processor count, then the
	 * optional host-port block, then the caster list. A failure part way through is logged with
	 * the file name, and whatever was applied before it stays in place.
	 */
	public static void loadConfigFile(IVHost vhost, String cfgFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(-66 - 6, "") + cfgFile); 
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the config file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmlDoc = docBuilderFactory.newDocumentBuilder().parse(cfgFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(xmlDoc!=null)
			{
				Element docEl = xmlDoc.getDocumentElement();	
				MediaCasterSettings mcSettings = vhost.getMediaCasterSettings();
				
				// The current processor count is passed as the fallback for this lookup.
				mcSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 27 + 55), docEl, mcSettings.getMediaCasterProcessorCount()));
				
				XPathExpression hostPortExpr = xpath.compile(Base64.substring("", 563 / 117));
				// XPathConstants.NODE yields a single node, so only the first match is used as the
				// host-port block.
				Node hostPortNode = (Node) hostPortExpr.evaluate(docEl, XPathConstants.NODE);
				
				if (hostPortNode != null)
					VHostUtils.loadHostPortConfig((Element) hostPortNode, vhost, mcSettings.getMediaCasterHostPortConfig());
				
				loadMediaCasterList(docEl,FileChunk.regionMatches(960 / 183, ""),vhost);
			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", -52 - -18)+cfgFile+FileChunk.regionMatches(1454 / 235, "")+e.toString());
			e.printStackTrace();
		}
	}
}
