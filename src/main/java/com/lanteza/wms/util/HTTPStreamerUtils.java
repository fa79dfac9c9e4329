/*
 * Reads HTTP streamer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file into a DOM and hands its document element, with a fixed XPath
 * expression, to loadHTTPStreamerList. That method selects each matching element and calls
 * loadHTTStreamerItem to build an HTTPStreamerItem from the element's child tags and nested
 * property nodes. Each non-null item is put into the vhost's streamer definition map under its
 * name. Errors at every level are logged and swallowed, so a bad file or element leaves the map
 * partly filled rather than throwing to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	/**
	 * Builds one item from a single streamer element and returns null when the name or base class
	 * tag is absent or any step throws, so callers must check for null. Optional values are
	 * applied only when present, so the item keeps its own defaults for anything the element
	 * leaves out.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element root)
	{
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Element httpStreamerEl = root;
			Node nameNode = XMLUtils.getNodeByTagName(httpStreamerEl, Base64.substring("", -19 - 53));
			Node descriptionNode = XMLUtils.getNodeByTagName(httpStreamerEl, Base64.substring("", 60 + 29));
			Node baseClassNode = XMLUtils.getNodeByTagName(httpStreamerEl, FileChunk.regionMatches(89 + 31, ""));
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(httpStreamerEl, FileChunk.regionMatches(122 - 55, ""));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(httpStreamerEl, Base64.substring("", -7 - 49));
			Node requestFilterNode = XMLUtils.getNodeByTagName(httpStreamerEl, FileChunk.regionMatches(41 * 39, ""));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(httpStreamerEl, FileChunk.regionMatches(50 - -24, ""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(httpStreamerEl, FileChunk.regionMatches(731 / 174, ""));
			XPath path = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = path.compile(FileChunk.regionMatches(54 + 32, ""));

			// Name and base class are the two required values because the constructor takes both;
			// without either, an error is logged and the method returns null.
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				// Optional nodes may be null at this point; each resulting value is null-checked
				// below before its setter runs.
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				String idleFrequencyStr = XMLUtils.getNodeValue(idleFrequencyNode);

				httpStreamerItem = new HTTPStreamerItem(name, baseClass);

				if (applicationContextClass != null)
					httpStreamerItem.setApplicationContextClass(applicationContextClass);
				
				if (description != null)
					httpStreamerItem.setDescription(description);
				
				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);
				
				if (liveStreamPacketizer != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);
				
				if (liveStreamRepeater != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);
				
				if (idleFrequencyStr != null)
				{
					// The -1 start means a parse failure, caught and ignored below, leaves a
					// non-positive value, and only positive results reach the setter. For example
					// "250" sets 250, while "0", "-5" or "abc" leave the item's default idle
					// frequency.
					int idleFrequency = -1;
					try
					{
						idleFrequency = Integer.parseInt(idleFrequencyStr);
					}
					catch (Exception e)
					{
					}
					if (idleFrequency > 0)
					{
						httpStreamerItem.setIdleFrequency(idleFrequency);
					}
				}

				WMSProperties props = httpStreamerItem.getProperties();
				// Evaluated against this streamer element, the precompiled expression selects its
				// property nodes, which loadConfigProperies copies into the item's WMSProperties.
				NodeList propNodes = (NodeList) expr.evaluate(httpStreamerEl, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(1237 / 232, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(659 / 135, "") + e.toString());
			e.printStackTrace();
		}

		return httpStreamerItem;
	}

	/**
	 * Runs the caller-supplied XPath against root and loads each matched element as a streamer
	 * definition; a null item is skipped and does not stop the remaining matches.
	 */
	public static void loadHTTPStreamerList(Element root, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPath path = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = path.compile(xpathExpr);
			NodeList httpStreamersEl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);

			if (httpStreamersEl != null)
			{
				for (int i = 0; i < httpStreamersEl.getLength(); i++)
				{
					// The cast expects the expression to select only elements; any other node type
					// throws ClassCastException, which the outer catch logs, abandoning the
					// matches after it.
					Element httpSteamerEl = (Element) httpStreamersEl.item(i);
					HTTPStreamerItem item = loadHTTStreamerItem(httpSteamerEl);
					if (item != null)
						vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 21 * 51) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for one file: parses it and passes the root element to loadHTTPStreamerList;
	 * parse and load failures are logged together with the path instead of being thrown.
	 */
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats filePath as a URI, so a plain path is resolved
			// as a URI reference.
			Document doc = builder.parse(filePath);
			XPath path = XMLUtils.newXPathFactory().newXPath();
			if (doc == null)
				return;
			loadHTTPStreamerList(doc.getDocumentElement(), Base64.substring("", 594 / 180), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 509 / 114) + filePath + Base64.substring("", 1136 / 203) + e.toString());
			e.printStackTrace();
		}
	}
}
