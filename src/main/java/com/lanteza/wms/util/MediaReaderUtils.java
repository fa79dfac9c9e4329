/*
 * Loads media reader definitions from an XML configuration file into a MediaReaderList. Each
 * element selected by the root XPath that has both a name node and a class node becomes a
 * MediaReaderItem registered under its name. The item then gets an optional description, file
 * extension and content type, plus any properties found by the second XPath relative to that
 * element. Entries lacking either node are skipped without a log line, and an exception is logged
 * with the file name and stops further loading.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList mediaReaderList, String cfgFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(362 / 80, "") + cfgFile); 
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the config file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmlDoc = docBuilderFactory.newDocumentBuilder().parse(cfgFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// Both XPath strings are fixed here; the root one is also quoted in the error log when
			// it yields no node list.
			String xPathRoot = FileChunk.regionMatches(91 + 41, "");
			String xPathConfig = FileChunk.regionMatches(86 - 30, "");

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
						Node mediaReadersNode = nodes.item(i);
						// mediaReadersNode and mediaReadersEl refer to the same node; the cast
						// assumes the root expression selects elements.
						Element mediaReadersEl = (Element) nodes.item(i);
						Node nameNode = XMLUtils.getNodeByTagName(mediaReadersEl, Base64.substring("", 10 - -51));
						Node classNode = XMLUtils.getNodeByTagName(mediaReadersEl, Base64.substring("", 40 - 3));

						if (nameNode!=null && classNode!=null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNode);
							
							MediaReaderItem mediaReaderItem = new MediaReaderItem(name,className);
							
							// The item is registered before its optional fields are filled in. If
							// a later step throws, the list still holds it with only name and
							// class set.
							mediaReaderList.getMediaReaderDefs().put(name, mediaReaderItem);
							
							Element desc = (Element) XMLUtils.getNodeByTagName(mediaReadersEl, FileChunk.regionMatches(662 / 105, ""));
							if (desc != null)
							{
								String description = XMLUtils.getNodeValue(desc);
								mediaReaderItem.setDescription(description);
							}

							Element fileExtensionEl = (Element) XMLUtils.getNodeByTagName(mediaReadersEl, Base64.substring("", 401 / 115));
							if (fileExtensionEl != null)
							{
								String fileExtensionStr = XMLUtils.getNodeValue(fileExtensionEl);
								mediaReaderItem.setFileExtension(fileExtensionStr);
							}
							
							Element contentTypeEl = (Element) XMLUtils.getNodeByTagName(mediaReadersEl, FileChunk.regionMatches(-59 - 36, ""));
							if (contentTypeEl != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(contentTypeEl);
								
								// Content type defaults to 1 and becomes 2 only when the text
								// matches one fixed value, ignoring case. Any other text, such as
								// a misspelling, silently yields 1. Without the element,
								// setContentType is not called at all.
								int contentType = 1;
								if (contentTypeStr.equalsIgnoreCase(Base64.substring("", 104 + 50)))
									contentType = 2;
								
								mediaReaderItem.setContentType(contentType);
							}

							WMSProperties props = mediaReaderItem.getProperties();
					        // Evaluated relative to this reader's node, so properties from one
					        // reader are not loaded into another.
					        NodeList propNodes = (NodeList)expr2.evaluate(mediaReadersNode, XPathConstants.NODESET);
					        if (propNodes != null)
					        	XMLUtils.loadConfigProperies(propNodes, props);
					        
					        WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString()); 
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(22 - 3, "")+cfgFile+FileChunk.regionMatches(19 + 35, "")+xPathRoot+FileChunk.regionMatches(34 + 61, ""));
				}
			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 125 + 21)+cfgFile+FileChunk.regionMatches(31 + 35, "")+e.toString());
			e.printStackTrace();
		}
	}
}
