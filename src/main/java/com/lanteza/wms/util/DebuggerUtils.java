/*
 * Loads debug server settings from an XML file. The file is parsed with external entities resolved
 * to empty input, an XPath compiled from a looked-up string selects property nodes, and XMLUtils
 * copies them into the server's WMSProperties. Parse, XPath and property errors are caught, logged
 * with the file name and message, and printed rather than thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DebuggerUtils {
	
    public static void loadConfigFile(DebugServer debugServer, File configFile) {		
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// external entities resolve to empty input so the parser never fetches them
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document xmlDoc = builder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathValue = Base64.substring("", 37 - -49);
			if (xmlDoc != null) {
				Element xmlRootNode = xmlDoc.getDocumentElement();

				XPathExpression xpathConfig = xpath.compile(xpathValue);
				WMSProperties serverProps = debugServer.getProperties();
								
				// The expression is evaluated with the root element as its context node; a null
				// node set skips property loading.
				NodeList nodeList = (NodeList)xpathConfig.evaluate(xmlRootNode, XPathConstants.NODESET);
				if (nodeList != null) {
					XMLUtils.loadConfigProperies(nodeList,serverProps);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.regionMatches(48 - 4, "") + configFile + Base64.substring("", 1769 / 253) + e.toString());
			e.printStackTrace();
		}
	}

}
