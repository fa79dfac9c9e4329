/*
 * Loads live stream transcoder definitions, plus a global limit on concurrent transcodes, from an
 * XML configuration file into a virtual host's LiveStreamTranscoderList. loadConfigFile parses the
 * file and passes the root element with a fixed XPath expression to loadLiveStreamTranscoderList.
 * That method first updates the list's concurrency limit, then builds a LiveStreamTranscoderItem
 * for each matching element through loadLiveStreamTranscoderItem and stores it under its name.
 * Each item holds a name, base class, optional description and nested properties. Errors are
 * logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Returns null when the name or base class tag is missing or any step throws; otherwise
	 * returns an item with its description and properties filled from the element.
	 */
	public static	LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element root)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;

		try
		{
			Element liveStreamTranscoderEl = root;

			Node nameNode = XMLUtils.getNodeByTagName(liveStreamTranscoderEl, FileChunk.regionMatches(854 / 185, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(liveStreamTranscoderEl, FileChunk.regionMatches(63 * 35, ""));
			Node baseClassNode = XMLUtils.getNodeByTagName(liveStreamTranscoderEl, Base64.substring("", -49 - 61));
			XMLUtils.getNodeByTagName(liveStreamTranscoderEl, FileChunk.regionMatches(33 + 100, ""));
			XMLUtils.getNodeByTagName(liveStreamTranscoderEl, Base64.substring("", 1345 / 200));
			XPath path = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = path.compile(FileChunk.regionMatches(45 * 39, ""));

			// Name and base class are required by the constructor; when either is absent an error
			// is logged and null is returned.
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, baseClass);

				if (description != null)
					liveStreamTranscoderItem.setDescription(description);

				WMSProperties props = liveStreamTranscoderItem.getProperties();
				// Property nodes are selected relative to this transcoder element and copied into
				// the item's WMSProperties.
				NodeList propNodes = (NodeList) expr.evaluate(liveStreamTranscoderEl, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(65 + 3, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.regionMatches(487 / 108, "") + e.toString());
			e.printStackTrace();
		}

		return liveStreamTranscoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element root, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPath path = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = path.compile(xpathExpr);
			LiveStreamTranscoderList list = vhost.getLiveStreamTranscoderList();
			
			// The limit is read from root through XMLUtils.getXMLPropertyInt, which is given the
			// list's current limit, and the result is stored before any transcoder element is
			// processed, so it takes effect even if a later element fails.
			int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(path, FileChunk.regionMatches(115 + 86, ""), root, list.getMaximumConcurrentTranscodes());
			list.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);
			
			NodeList liveStreamTranscodersEl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);

			if (liveStreamTranscodersEl != null)
			{
				for (int i = 0; i < liveStreamTranscodersEl.getLength(); i++)
				{
					Element liveStreamTranscoderEl = (Element) liveStreamTranscodersEl.item(i);
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, liveStreamTranscoderEl);
					// Each match is expected to yield an item; a null item makes getName throw,
					// which the outer catch logs, so later elements are skipped while earlier
					// entries and the limit remain set.
					list.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 52 - -32) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for one file: parses it and, when a document results, loads the transcoder list;
	 * failures are logged with the file path.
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
				loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.regionMatches(126 + 46, ""), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 3 + 37) + filePath + FileChunk.regionMatches(53 * 29, "") + e.toString());
			e.printStackTrace();
		}
	}
}
