/*
 * Loads the server's XML configuration file and applies its settings to an IServer. These cover
 * pool sizes, the command interface host and port, JMX remote options, admin user agents and
 * interface objects, properties, listener classes and UDP port settings. loadConfigFile parses the
 * file, applies settings in a fixed order, and passes matched elements to
 * loadJMXRemoteConfiguration, loadServerListener and loadVHostListener, which read their own child
 * tags. Errors are logged rather than thrown. Settings applied before a failure stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {
	
	/**
	 * Reads a class name from a child tag of prop, creates the class reflectively through its
	 * no-argument constructor, and registers the instance as a server listener. A missing class, a
	 * class that is not an IServerNotify, or a failing constructor is caught and logged, so the
	 * caller's loop continues with the next listener.
	 */
	public static void loadServerListener(IServer server, Element prop) 
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(prop, Base64.substring("", 53 * 57));
			if (nameNode != null)
			{
				// Trimming strips whitespace and line breaks around the element text, which would
				// otherwise make Class.forName fail to find the class.
				String listenerClassName = XMLUtils.getNodeValue(nameNode).trim();

				try
				{
					Class<?> listenerClass = Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						// A class that does not implement IServerNotify throws ClassCastException
						// here; the inner catch logs it with the class name.
						IServerNotify serverNotify = (IServerNotify)listenerClass.newInstance();
						if (serverNotify != null)
						{
		                	server.addServerListener(serverNotify);
						}
						else
						{
                        	WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.substring("", 694 / 110)+listenerClassName+FileChunk.regionMatches(45 * 51, ""));
						}
					}
					else
					{
                		WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.substring("", 122 + 99)+listenerClassName+Base64.substring("", 28 + 52));
					}
				}
				catch (Exception e)
				{
                	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 7 * 9)+listenerClassName+Base64.substring("", 1019 / 169)+e.toString());
				}
			}
			else
			{
            	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 654 / 94));
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.regionMatches(22 - 3, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like loadServerListener, but the instance must implement IVHostNotify and is
	 * registered through the static VHostSingleton rather than on a server instance.
	 */
	public static void loadVHostListener(Element prop) 
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(prop, Base64.substring("", 709 / 143));
			if (nameNode != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(nameNode).trim();

				try
				{
					Class<?> listenerClass = Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						IVHostNotify serverNotify = (IVHostNotify)listenerClass.newInstance();
						if (serverNotify != null)
						{
							VHostSingleton.addVHostListener(serverNotify);
						}
						else
						{
                        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 35 + 65)+listenerClassName+FileChunk.regionMatches(527 / 95, ""));
						}
					}
					else
					{
                		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 20 - -3)+listenerClassName+FileChunk.regionMatches(-56 - 57, ""));
					}
				}
				catch (Exception e)
				{
	        		WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", -11 - 3)+listenerClassName+FileChunk.regionMatches(47 * 39, "")+e.toString());
				}
			}
			else
			{
                WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 43 * 9));
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 89 - 9)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each setting is applied only when its tag is present, so absent tags leave the values
	 * jmxRemoteConfig already holds. An exception in any step is logged and skips the remaining
	 * settings.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element root) {
		try {
            Node enableNode = XMLUtils.getNodeByTagName(root, FileChunk.regionMatches(98 - 75, ""));
            Node ipAddressNode = XMLUtils.getNodeByTagName(root, Base64.substring("", 565 / 106));
            Node rmiConnPortNode = XMLUtils.getNodeByTagName(root, Base64.substring("", 501 / 104));
            Node rmiRegPortNode = XMLUtils.getNodeByTagName(root, FileChunk.regionMatches(-46 - 34, ""));
            Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(root, Base64.substring("", 25 * 59));
            Node authenticateNode = XMLUtils.getNodeByTagName(root, Base64.substring("", 1266 / 201));
            Node passwordFileNode = XMLUtils.getNodeByTagName(root, Base64.substring("", 51 * 21));
            Node accessFileNode = XMLUtils.getNodeByTagName(root, FileChunk.regionMatches(21 * 37, ""));
			Node sslNode = XMLUtils.getNodeByTagName(root, FileChunk.regionMatches(93 + 79, ""));
			
			if (enableNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(enableNode).toLowerCase();
				// The flag becomes true when the lowercased value contains the expected token, not
				// only when it equals it. Surrounding text or whitespace therefore still enables
				// it.
				jmxRemoteConfig.setEnabled(nodeValue.contains(Base64.substring("", -9 - 51)));
			}
			if (sslNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(sslNode).toLowerCase();
				jmxRemoteConfig.setSSL(nodeValue.contains(FileChunk.regionMatches(29 + 19, "")));
			}
			if (authenticateNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(authenticateNode).toLowerCase();
				jmxRemoteConfig.setAuthenticate(nodeValue.contains(FileChunk.regionMatches(25 * 49, "")));
			}
			if (rmiConnPortNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(rmiConnPortNode);
				// The current port serves as the fallback. A value such as "80a" fails to parse,
				// is logged, and the previous port is written back unchanged.
				int port = jmxRemoteConfig.getRmiConnectionPort();
				try {
					port = Integer.parseInt(nodeValue);
				} catch (Exception e) {
                    WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", -53 - -35)+nodeValue);
				}
				jmxRemoteConfig.setRmiConnectionPort(port);
			}
			if (rmiRegPortNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(rmiRegPortNode);
				int port = jmxRemoteConfig.getRmiRegistryPort();
				try {
					port = Integer.parseInt(nodeValue);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 509 / 119)+nodeValue);
				}
				jmxRemoteConfig.setRmiRegistryPort(port);
			}
			if (passwordFileNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(passwordFileNode);
				// Environment variables in the password and access file paths are expanded before
				// they are stored.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(nodeValue));
			}
			if (accessFileNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(accessFileNode);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(nodeValue));
			}
			if (ipAddressNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(ipAddressNode);
				if (nodeValue != null)
					nodeValue = SystemUtils.expandEnvironmentVariables(nodeValue);
				// The address is stored even when it is empty after expansion. The RMI server host
				// name below, by contrast, is set only when non-empty, so an empty tag keeps the
				// previous host name.
				jmxRemoteConfig.setIpAddress(nodeValue);
			}
			if (rmiServerHostNameNode != null)
			{
				String nodeValue = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (nodeValue != null)
				{
					nodeValue = SystemUtils.expandEnvironmentVariables(nodeValue);
					if (nodeValue.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(nodeValue);
				}
			}
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 31 * 59)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses configFile and applies its sections in order, ending with the UDP settings. Any
	 * uncaught exception stops the rest of the loading. It is logged together with the file name,
	 * and settings applied before the failure are kept.
	 */
	public static void loadConfigFile(IServer server, String configFile)
	{
       WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 7 + 24)+configFile);

        try
        {
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// the configuration needs no external entities or DTDs
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	// setFeature throws ParserConfigurationException if the parser does not support a
        	// feature. The outer catch then logs it, and none of the configuration is loaded.
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // DocumentBuilder.parse(String) treats its argument as a URI, so configFile is
            // resolved as a URI reference.
            Document doc = dbf.newDocumentBuilder().parse(configFile);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            if (doc != null)
            {
            	Element root = doc.getDocumentElement();
        		// get values            	
            	String expr;
            	
            	boolean workerThreadCount = XMLUtils.getXMLPropertyExists(xpath, Base64.substring("", 46 + 120), root);
            	// A combined worker thread count takes precedence over the separate pool settings
            	// and is split evenly with integer division. For example, 9 gives each pool 4. The
            	// default passed is 0, so a value read as the default sets both pools to 0.
            	if (workerThreadCount)
            	{
                	int totalWorkerThreadCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(9 * 3, ""), root, 0);
                	int threadCount = totalWorkerThreadCount/2;
                	server.setCoreHandlerPoolSize(threadCount);
                	server.setCoreTransportPoolSize(threadCount);
            	}
            	else
            	{
	            	expr = Base64.substring("", 57 * 51);
	            	// Each pool's current size is passed as the default, so a missing property
	            	// leaves that size unchanged.
	            	int coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, expr, root, server.getCoreTransportPoolSize());
	            	server.setCoreTransportPoolSize(coreTransportPoolSize);
	            	expr = Base64.substring("", 29 + 59);
	            	int coreHandlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, expr, root, server.getCoreHandlerPoolSize());
	            	server.setCoreHandlerPoolSize(coreHandlerPoolSize);
            	}
            	
            	server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, Base64.substring("", 25 * 39)));
            	
            	expr = Base64.substring("", 41 - -1);
            	Node remoteNode = (Node) xpath.compile(expr).evaluate(root, XPathConstants.NODE);
            	if (remoteNode != null) {
            		Element remoteElem = (Element) remoteNode;
                	// The cast to the concrete Server class throws for any other IServer
                	// implementation. The outer catch then ends loading, and the sections after
                	// this one are skipped.
                	JMXRemoteConfig jmxRemoteConfig = ((Server)server).getJmxRemoteConfig();
            		loadJMXRemoteConfiguration(jmxRemoteConfig, remoteElem);
            	}
            	
            	expr = Base64.substring("", 754 / 240);
            	String adminUserAgentsStr = XMLUtils.getXMLPropertyStr(xpath, expr, root, null);
        		if (adminUserAgentsStr != null)
        		{
        			// The split pieces are stored as they are, without trimming or lowercasing,
        			// unlike the admin interface objects below.
        			String[] adminUserAgents = adminUserAgentsStr.split(FileChunk.regionMatches(23 * 35, ""));
        			server.setUserAgents(adminUserAgents);
        		}
            	
            	expr = Base64.substring("", 550 / 140);
            	String adminInterfaceObjectsStr = XMLUtils.getXMLPropertyStr(xpath, expr, root, null);
        		if (adminInterfaceObjectsStr != null)
        		{
        			String[] arrayStr = adminInterfaceObjectsStr.split(Base64.substring("", 45 * 43));
        			List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
        			// Clearing first means the configured list replaces the existing one rather
        			// than extending it. Pieces are trimmed and lowercased, and empty ones are
        			// dropped; for example, pieces " Foo " and "" leave just "foo".
        			adminInterfaceObjectList.clear();
        			for(int i=0; i<arrayStr.length; i++)
        			{
        				String str = arrayStr[i].trim().toLowerCase();
        				if (str.length() > 0)
        					adminInterfaceObjectList.add(str);
        			}
        		}

        		XMLUtils.loadConfigProperies(root, FileChunk.regionMatches(43 * 59, ""), server.getProperties());
        		
            	expr = Base64.substring("", -39 - 26);
            	// Each node the expression selects is cast to Element, so the expression must
            	// select elements. Each one is then loaded in document order as a server listener.
            	NodeList serverNodes = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
            	if (serverNodes != null)
            	{
            		for(int i=0; i<serverNodes.getLength(); i++)
            		{
            			Element elem = (Element) serverNodes.item(i);
            			loadServerListener(server, elem);
            		}
            	}
            	
            	expr = FileChunk.regionMatches(58 + 81, "");
            	// Each selected element is loaded as a vhost listener; a failure in one listener
            	// is logged inside loadVHostListener and does not stop the others.
            	NodeList vhostNodes = (NodeList) xpath.compile(expr).evaluate(root, XPathConstants.NODESET);
            	if (vhostNodes != null)
            	{
            		for(int i=0; i<vhostNodes.getLength(); i++)
            		{
            			Element elem = (Element) vhostNodes.item(i);
            			loadVHostListener(elem);
            		}
            	}
            	
        		UDPPortManager udpPortManager = server.getUDPPortManager();
            	expr = Base64.substring("", 29 * 63);
        		// Both UDP settings fall back to the port manager's current values when their
        		// properties are absent.
        		int datagramStartingPort = XMLUtils.getXMLPropertyInt(xpath, expr, root, udpPortManager.getDatagramStartingPort());
        		udpPortManager.setDatagramStaringPort(datagramStartingPort);

        		expr = FileChunk.regionMatches(18 + 19, "");
        		boolean datagramPortSharing = XMLUtils.getXMLPropertyBool(xpath, expr, root, udpPortManager.isDatagramPortSharing());
        		udpPortManager.setDatagramPortSharing(datagramPortSharing);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 25 * 53)+configFile+FileChunk.regionMatches(29 * 45, "")+e.toString());
        	e.printStackTrace();
        }
	}
}
