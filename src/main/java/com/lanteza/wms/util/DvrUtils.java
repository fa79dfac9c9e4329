/*
 * Reads DVR recorder and DVR store definitions from an XML file into a virtual host.
 * loadConfigFile parses the file, then calls loadDvrRecorderList and loadDVRStoreList in that
 * order, each with its own XPath taken from a looked-up string. Those methods select one element
 * per definition, build it through loadDvrRecorderItem or loadDvrStoreItem, and put it in the
 * host's map keyed by name. Each item loader reads tagged child elements plus properties selected
 * by a further XPath.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DvrUtils {
  /**
   * CLASS is the logger category for every log line in this class.
   */
  public static final Class<DvrUtils> CLASS = DvrUtils.class;
  public static final String CLASSNAME = "";
  
	/**
	 * Only the name child is required; the description is set only when its value is non-null. The
	 * method returns null when the name child is missing or anything throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element recNode) {
		DvrStoreItem dvrstore = null;
    try {
			Node nameNode = XMLUtils.getNodeByTagName(recNode, FileChunk.regionMatches(730 / 236, ""));
			Node descNode = XMLUtils.getNodeByTagName(recNode, FileChunk.regionMatches(57 + 91, ""));
			XPathExpression xpathStreamProperties = null;
			String xpathValue = "";
			xpathValue = Base64.substring("", 15 * 47);
      // The property XPath is compiled on every call, before the name check, so a bad expression
      // makes even a skipped element return null through the catch.
      xpathStreamProperties = XMLUtils.newXPathFactory().newXPath().compile(xpathValue);

			if (nameNode != null) {
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				dvrstore = new DvrStoreItem(name);
				if (description != null) {
					dvrstore.setDescription(description);
				}
				WMSProperties props = dvrstore.getProperties();
				// The property expression is evaluated with recNode as its context node.
				NodeList propList = (NodeList)xpathStreamProperties.evaluate(recNode, XPathConstants.NODESET);
				if (propList != null) {
				    XMLUtils.loadConfigProperies(propList,props);
				}
        WMSLoggerFactory.getLogger(CLASS).debug(dvrstore.toString());
			}
			else {
	      WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(329 / 49, ""));
			}
		}

		catch (Exception e) {
      WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 18 + 73) + e.toString());
			e.printStackTrace();
		}
		return dvrstore;
	}
  
  /**
   * Unlike the store loader, this one requires both the name and the template-file child, and the
   * template-file value goes to the constructor along with the name.
   */
  public static DvrRecorderItem loadDvrRecorderItem(Element recNode) {
    DvrRecorderItem recItem = null;
    try {
      Node nameNode = XMLUtils.getNodeByTagName(recNode, FileChunk.regionMatches(19 * 31, ""));
      Node descNode = XMLUtils.getNodeByTagName(recNode, Base64.substring("", 17 * 25));
      Node templateFileNode = XMLUtils.getNodeByTagName(recNode, Base64.substring("", 72 + 110));
      XPathExpression xpathStreamProperties = null;
      String xpathValue = "";

      xpathValue = FileChunk.regionMatches(43 + 30, "");
      xpathStreamProperties = XMLUtils.newXPathFactory().newXPath().compile(xpathValue);
      
      if (nameNode != null && templateFileNode != null) {
        String name = XMLUtils.getNodeValue(nameNode);
        String description = XMLUtils.getNodeValue(descNode);
        String templateFile = XMLUtils.getNodeValue(templateFileNode);
        recItem = new DvrRecorderItem(name, templateFile);
        if(description != null) {
          recItem.setDescription(description);
        }
        WMSProperties props = recItem.getProperties();
        NodeList propList = (NodeList)xpathStreamProperties.evaluate(recNode, XPathConstants.NODESET);
        if (propList != null) {
            XMLUtils.loadConfigProperies(propList,props);
        }
        WMSLoggerFactory.getLogger(CLASS).debug(recItem.toString());
      }
      else {
        WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 195 / 65));
      }
    }
        
    catch (Exception e) {
      WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 869 / 144) + e.toString());
      e.printStackTrace();
    }
    return recItem;
  }
  
	public static void loadDvrRecorderList(Element xmlRootNode, String xpathValue, IVHost vhost) {
    try {
      XPath xpath = XMLUtils.newXPathFactory().newXPath();
      XPathExpression xpathStreamRecorder = xpath.compile(xpathValue);
      
      NodeList nodeList = (NodeList)xpathStreamRecorder.evaluate(xmlRootNode, XPathConstants.NODESET);
      if (nodeList != null) {
          // Items are stored by name, so a later definition with the same name replaces an earlier
          // one. A null item makes getName throw; the catch then logs the error, and the remaining
          // elements are not loaded.
          for(int i=0; i < nodeList.getLength(); i++) {
              DvrRecorderItem recItem = loadDvrRecorderItem((Element)nodeList.item(i));
              vhost.getDvrRecorderList().getDvrRecorderDefs().put(recItem.getName(), recItem);
          }
      }
    }
    catch(Exception e) {
      WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 230 / 47) + e.toString());
      e.printStackTrace();
    }
  }
	
	public static void loadDVRStoreList(Element xmlRootNode, String xpathValue, IVHost vhost) {
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathStreamRecorder = xpath.compile(xpathValue);

			NodeList nodeList = (NodeList)xpathStreamRecorder.evaluate(xmlRootNode, XPathConstants.NODESET);
			if (nodeList != null) {
				// This loop works like the recorder loop: a repeated name replaces the earlier
				// store, and a null item ends the loop through the catch.
				for(int i=0; i < nodeList.getLength(); i++) {
					DvrStoreItem recStoreItem = loadDvrStoreItem((Element)nodeList.item(i));
					vhost.getDvrStoreList().getDvrStoreDefs().put(recStoreItem.getName(), recStoreItem);
				}
			}
		}
		catch(Exception e) {
      WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(64 - 7, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFilename) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// external entities resolve to empty input so the parser never fetches them
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document xmlDoc = builder.parse(configFilename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathValue = "";
			if (xmlDoc != null) {
				Element xmlRootNode = xmlDoc.getDocumentElement();
				// Recorders load before stores. Each list method catches its own errors, so a
				// failure in the recorder list does not stop the store list.
				xpathValue = FileChunk.regionMatches(51 * 3, "");
				loadDvrRecorderList(xmlRootNode, xpathValue, vhost);
				xpathValue = Base64.substring("", 40 + 112);
				loadDVRStoreList(xmlRootNode, xpathValue, vhost);
			}
		}
		catch (Exception e) {
      // In practice this catch sees only parser or builder failures, since both list loaders
      // handle their own exceptions.
      WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(11 * 19, "") + configFilename + FileChunk.regionMatches(31 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}

}
