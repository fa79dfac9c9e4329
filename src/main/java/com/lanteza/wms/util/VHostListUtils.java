/*
 * Reads an XML virtual-host config file into the shared map held by a VHostList, creating or
 * refreshing one VHostItem per selected element. The file is parsed with external entity and
 * external DTD loading turned off. An XPath expression then picks the host elements, and each
 * element's name, config-dir and optional limit child nodes fill in the item. New items are
 * announced through notifyVHostItemCreate and existing ones through notifyVHostItemUpdate. Any
 * exception is logged and swallowed, so the log is the caller's only sign of failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{	
	public static void loadConfigFile(VHostList hostList, String pathToConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 59 * 11) + pathToConfigFile);
		
		try
		{
			// external entities and DTDs are not resolved while reading the config file
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document configFileXML = factory.newDocumentBuilder().parse(pathToConfigFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			// Entries are put into this map directly. It is locked only around the
			// lookup-and-insert below, so reset and the setters run on the item outside that lock.
			Map<String, VHostItem> vHostMap = hostList.getVHostMap();
	
			if(configFileXML != null)
			{
				NodeList vhostList;
	
				Element docElem = configFileXML.getDocumentElement();
	
				vhostList = (NodeList) xpath.compile(FileChunk.regionMatches(49 * 55, "")).evaluate(docElem, XPathConstants.NODESET);
				
				if (vhostList != null)
				{
					for (int i = 0; i < vhostList.getLength(); i++)
					{
						Element vHostItem = (Element) vhostList.item(i);
	
						Node vHostNameNode = XMLUtils.getNodeByTagName(vHostItem, FileChunk.regionMatches(1215 / 196, ""));
						Node configDirNode = XMLUtils.getNodeByTagName(vHostItem, FileChunk.regionMatches(-28 + 38, ""));
						Node clientLimitNode = XMLUtils.getNodeByTagName(vHostItem, FileChunk.regionMatches(80 - 9, ""));
	
						// Elements lacking a name or config-dir node are logged and skipped. A
						// missing limit node is allowed, and then setConnectionLimit is simply not
						// called.
						if (vHostNameNode == null || configDirNode == null)
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.substring("", 69 - 22) + pathToConfigFile + FileChunk.regionMatches(123 - 67, ""));
							continue;
						}
						String vHostName = XMLUtils.getNodeValue(vHostNameNode);
						String configDir = XMLUtils.getNodeValue(configDirNode);
	
						String clientLimitStr = null;
						if (clientLimitNode != null)
							clientLimitStr = XMLUtils.getNodeValue(clientLimitNode);
	
						VHostItem vi = null;
	
						boolean isNew = false;
						synchronized (vHostMap)
						{
							// The lookup is by name, so if a second element in the file has the
							// same name it reuses the item made for the first. The later element's
							// values then win, and it is reported as an update.
							vi = (VHostItem) vHostMap.get(vHostName);
							if (vi == null)
							{
								isNew = true;
								vi = new VHostItem();
								vHostMap.put(vHostName, vi);
							}
						}
	
						if (vi != null)
						{
							// The item is reset before the new values are applied, so the setters
							// below take effect after whatever reset changes.
							vi.reset();
							vi.setVisited(true);
							vi.setName(vHostName);
							if (clientLimitStr != null)
								vi.setConnectionLimit(Integer.parseInt(clientLimitStr));
							// The config dir goes through SystemUtils.expandEnvironmentVariables
							// before it is stored.
							vi.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
	
							if (isNew)
								hostList.notifyVHostItemCreate(vi);
							else
								hostList.notifyVHostItemUpdate(vi);
						}
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vi.toString());
					}
				}
	
			}
		}
		catch (Exception ex)
		{
			// Parse, XPath and number errors all end up here. The path and the exception text are
			// logged, followed by a stack trace.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.substring("", 31 * 25) + pathToConfigFile + FileChunk.regionMatches(-13 - -4, "") + ex.toString());
			ex.printStackTrace();
		}
		
	}
	
}
