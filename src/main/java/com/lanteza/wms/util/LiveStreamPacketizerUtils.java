/*
 * Loads live stream packetizer definitions from an XML configuration file into a virtual host's
 * packetizer definition map. loadConfigFile parses the file and passes its root element with a
 * fixed XPath expression to loadLiveStreamPacketizerList, which turns each matching element into a
 * LiveStreamPacketizerItem through loadLiveStreamPacketizerItem and stores it under its name. An
 * item carries a name and base class, an optional description, a repeater flag, repeater player
 * and receiver class names, and a property set read from nested nodes. Failures are logged, not
 * rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Returns null when the name or base class tag is missing or any step throws; each optional
	 * setting is applied only when its tag yields a value.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element root)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Element liveStreamPacketizerEl = root;

			Node nameNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEl, Base64.substring("", 25 * 57));
			Node descriptionNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEl, Base64.substring("", 281 / 89));
			Node baseClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEl, FileChunk.regionMatches(448 / 69, ""));
			Node repeaterNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEl, FileChunk.regionMatches(34 - 46, ""));
			Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEl, Base64.substring("", 107 - 53));
			Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerEl, Base64.substring("", 3 * 33));
			XPath path = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = path.compile(Base64.substring("", 5 * 53));

			// Both required values feed the constructor; when either is missing an error is logged
			// and the method returns null.
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(liveRepeaterPlayerClassNode);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(liveRepeaterReceiverClassNode);

				liveStreamPacketizerItem = new LiveStreamPacketizerItem(name, baseClass);

				if (liveRepeaterPlayerClass != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				if (liveRepeaterReceiverClass != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				// The repeater flag is derived from the lower-cased tag text, so letter case in
				// the file does not change the result.
				if (repeater != null)
					liveStreamPacketizerItem.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				if (description != null)
					liveStreamPacketizerItem.setDescription(description);

				WMSProperties props = liveStreamPacketizerItem.getProperties();
				// The precompiled expression is evaluated relative to this packetizer element, so
				// only its own nested property nodes are copied into the item's WMSProperties.
				NodeList propNodes = (NodeList) expr.evaluate(liveStreamPacketizerEl, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamPacketizerItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", 9 * 49));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.substring("", -12 - -57) + e.toString());
			e.printStackTrace();
		}

		return liveStreamPacketizerItem;
	}

	/**
	 * Applies the caller's XPath to root and registers each loaded item under its name. Every
	 * match is expected to yield an item: a null item makes getName throw, the outer catch logs
	 * it, and elements after it are not loaded while earlier entries stay in the map.
	 */
	public static void loadLiveStreamPacketizerList(Element root, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPath path = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = path.compile(xpathExpr);
			NodeList liveStreamPacketizersEl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);

			if (liveStreamPacketizersEl != null)
			{
				for (int i = 0; i < liveStreamPacketizersEl.getLength(); i++)
				{
					// The cast expects element matches only; any other node type ends the loop
					// through the outer catch.
					Element liveStreamPacketizerEl = (Element) liveStreamPacketizersEl.item(i);
					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(liveStreamPacketizerEl);
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.regionMatches(-65 - -36, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for one file: parses it and, when a document results, loads its packetizer list;
	 * any failure is logged with the file path.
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
			// DocumentBuilder.parse(String) treats filePath as a URI reference.
			Document doc = builder.parse(filePath);
			XPath path = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
				loadLiveStreamPacketizerList(doc.getDocumentElement(), Base64.substring("", -44 - 32), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.regionMatches(699 / 110, "") + filePath + FileChunk.regionMatches(57 - -48, "") + e.toString());
			e.printStackTrace();
		}
	}
}
