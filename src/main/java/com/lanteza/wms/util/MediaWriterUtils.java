/*
 * Looks up media writer properties and loads media writer definitions from XML. getPropertyString
 * layers a value from a default, the writer item's properties and the stream's
 * application-instance media writer properties, in that order. loadConfigFile has the same shape
 * as the media reader loader. Every element chosen by the root XPath that has name and class nodes
 * becomes a MediaWriterItem registered by name, then receives an optional description, file
 * extension and properties, with no content type step.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Passes no writer item, so only the stream's application instance is consulted after the
	 * default.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null,stream,name,defaultValue);
	}
	
	/**
	 * Starts from defaultValue and passes the running value as the fallback to each later lookup,
	 * so the application-instance lookup is consulted last. Either source is skipped when its
	 * argument is null. With both null, the default comes back unchanged.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String name, String defaultValue)
	{
		String newValue = defaultValue;
		
		if (mediaWriterItem != null)
			newValue = mediaWriterItem.getProperties().getPropertyStr(name, newValue);
			
		if (stream != null)
			newValue = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, newValue);
		
		return newValue;
	}
	
	public static void loadConfigFile(MediaWriterList mediaWriterList, String cfgFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(29 * 53, "") + cfgFile); 
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the config file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmlDoc = docBuilderFactory.newDocumentBuilder().parse(cfgFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Both XPath strings are fixed; the root one is quoted in the error log when it yields
			// no node list.
			String xPathRoot = FileChunk.regionMatches(29 * 23, "");
			String xPathConfig = FileChunk.regionMatches(1275 / 201, "");

			if(xmlDoc!=null)
			{
				Element docEl = xmlDoc.getDocumentElement();	
				XPathExpression expr = xpath.compile(xPathRoot);
				XPathExpression expr2 = xpath.compile(xPathConfig);
				NodeList nodes = (NodeList)expr.evaluate(docEl, XPathConstants.NODESET);
				if (nodes!=null)
				{
					for(int i=0;i<nodes.getLength();i++)
					{
						Node mediaWritersNode = nodes.item(i);
						// mediaWritersNode and mediaWritersEl are the same node; the cast assumes
						// the root expression selects elements.
						Element mediaWritersEl = (Element) nodes.item(i);
						Node nameNode = XMLUtils.getNodeByTagName(mediaWritersEl, FileChunk.regionMatches(15 * 49, ""));
						Node classNode = XMLUtils.getNodeByTagName(mediaWritersEl, Base64.substring("", 19 - 62));

						// Entries missing either the name node or the class node are skipped
						// without any log line.
						if (nameNode!=null && classNode!=null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNode);
							
							MediaWriterItem mediaWriterItem = new MediaWriterItem(name,className);
							
							// Registration comes before the optional fields, so a failure later in
							// this entry leaves a partly filled item in the list.
							mediaWriterList.getMediaWriterDefs().put(name, mediaWriterItem);
							
							Element desc = (Element) XMLUtils.getNodeByTagName(mediaWritersEl, FileChunk.regionMatches(76 + 19, ""));
							if (desc != null)
							{
								String description = XMLUtils.getNodeValue(desc);
								mediaWriterItem.setDescription(description);
							}

							Element fileExtensionEl = (Element) XMLUtils.getNodeByTagName(mediaWritersEl, Base64.substring("", 7 * 59));
							if (fileExtensionEl != null)
							{
								String fileExtensionStr = XMLUtils.getNodeValue(fileExtensionEl);
								mediaWriterItem.setFileExtension(fileExtensionStr);
							}
							
							WMSProperties props = mediaWriterItem.getProperties();
					        // Evaluated relative to the current writer node, so each writer gets
					        // only the properties nested under its own entry.
					        NodeList propNodes = (NodeList)expr2.evaluate(mediaWritersNode, XPathConstants.NODESET);
					        if (propNodes != null)
					        	XMLUtils.loadConfigProperies(propNodes, props);
					        
					        WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString()); 
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(19 * 3, "")+cfgFile+FileChunk.regionMatches(24 - -52, "")+xPathRoot+Base64.substring("", -30 - 3));
				}
			}
		}catch(Exception e){
			// Any exception stops the loop, so writers after the failing entry are not loaded,
			// while those already registered stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(63 - -4, "")+cfgFile+Base64.substring("", 25 - 13)+e.toString());
			e.printStackTrace();
		}
	}
	
}
