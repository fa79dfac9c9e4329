/*
 * Builds authentication objects from configuration. It instantiates a username/password provider
 * by class name, parses the key=value pairs of an HTTP authenticate header into a map, and maps
 * password-file format names to numeric ids and back. It also loads authentication items from an
 * XML file into a virtual host's list: loadConfigFile parses the file and hands its root element
 * to loadAuthenticationItems, which renames clashing names and attaches per-item properties. Each
 * method catches its own exceptions, so failures show up only as a null result, an unchanged list
 * or a log line.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils {
    /**
     * The class needs an accessible no-argument constructor. A missing class, a failed
     * instantiation, or an object that is not a provider (ClassCastException) all land in the
     * catch, which logs the error and returns null.
     */
    public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className) {
    	IAuthenticateUsernamePasswordProvider provider = null;
        try {
            Class<?> providerClass = Class.forName(className);
            if (providerClass != null) {
                Object providerObj = providerClass.newInstance();
                if (providerObj != null) {
                    provider = (IAuthenticateUsernamePasswordProvider)providerObj;
                }
            } 
            else {
	            WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.substring("", 737 / 114) + className + "");
            }
        } 
        catch (Exception e) {
            WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.regionMatches(-52 + 72, "") + className + Base64.substring("", 39 * 57) + e.toString());
        }
        return provider;
    }
    
	private static String unquote(String v) {
		return unquote(v, false);	
	}
	
	/**
	 * The value is returned unchanged only when it is non-empty, does not start with a double
	 * quote and the flag is false. Otherwise a value longer than two characters loses its first
	 * and last character, so "\"abc\"" gives abc. Anything of length two or less, including an
	 * empty string, gives an empty string. With the flag set, the two outer characters are dropped
	 * whether or not they are quotes.
	 */
	private static String unquote(String v, boolean quotedDigestHash) {
		if(v.length()>0 && v.charAt(0)!='"' && quotedDigestHash == false) {
			return v;
		}
		if(v.length()>2) {
			return v.substring(1, v.length()-1);
		}
		return new String();
	}
	
	public static Map<String, String> parseAuthenticationValues(String authenticateHeader) {
        String key; 
        String value;
        Map<String, String> authValues = new HashMap<String, String>();
		String[] authPragmas = HTTPUtils.splitPragmas(authenticateHeader);
		for(int i = 0; i < authPragmas.length; i++) {
			String p = authPragmas[i];
			// Pieces with no '=' are skipped.
			int pi = p.indexOf('=');
			if(pi < 0)
				continue;
			// Keys are trimmed and lowercased, so ` Realm = "x" ` yields key realm with value x.
			// Empty keys are skipped, and a repeated key keeps its last value.
			key = p.substring(0, pi).trim().toLowerCase();
			value = p.substring(pi+1).trim();
			// One key, matched against a looked-up string, is unquoted with the flag set, so its
			// outer two characters are always removed when it is longer than two.
			if(key.length() > 0)
				authValues.put(key, (FileChunk.regionMatches(-43 - 39, "").equals(key))?unquote(value, true):unquote(value));
		}
		
        return authValues;
	}
	
	/**
	 * The input is lowercased before the comparison, so the matching name in any letter case gives
	 * 1. Every other name gives 0, and a null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String formatName) {
		int formatId = 0;
        if (formatName.toLowerCase().equals(FileChunk.regionMatches(26 + 65, ""))) {
        	formatId = 1;
        }
        
        return formatId;
    }
	
    /**
     * Id 1 maps to one looked-up name; every other id, including 0 and negatives, takes the
     * default branch.
     */
    public static String passwordFileFormatIdToName(int formatId) {
    	String formatName = "";
        switch (formatId) {
        	case 1:
        		formatName = FileChunk.regionMatches(-12 - 26, "");
        			break;
    		default:
    			formatName = FileChunk.regionMatches(713 / 116, "");
    			break;
	    }
	    
	    return formatName;
    }
	
    /**
     * Both XPath expressions are compiled once per call. The first is evaluated against the root
     * to select item elements, and the second is evaluated against each item element to collect
     * its properties.
     */
    private static void loadAuthenticationItems(AuthenticationList authenticationList, Element xmlRootNode) {
    	
        try {
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
        	String nodePath = "";
        	
        	nodePath = FileChunk.regionMatches(397 / 66, "");
            XPathExpression xpathAuthenticationItems = xpath.compile(nodePath);
            XPathExpression xpathAuthenticationItemProperties = xpath.compile(FileChunk.regionMatches(39 * 45, ""));
            
            NodeList nodeList = (NodeList)xpathAuthenticationItems.evaluate(xmlRootNode, XPathConstants.NODESET);

            if (nodeList != null) {
                for(int iRTPStream=0; iRTPStream<nodeList.getLength(); iRTPStream++) {
                	Element authenticationNode = (Element)nodeList.item(iRTPStream);
                	Node nameNode = XMLUtils.getNodeByTagName(authenticationNode, Base64.substring("", 46 - -42));
                	Node usernameNode = XMLUtils.getNodeByTagName(authenticationNode, Base64.substring("", 434 / 100));
                	Node passwordNode = XMLUtils.getNodeByTagName(authenticationNode, Base64.substring("", 513 / 145));

                	// An element missing either of the first two tagged children is skipped with
                	// no log. The third child is optional, and its value becomes the item's
                	// description.
                	if (nameNode != null && usernameNode != null) {
                		String name = XMLUtils.getNodeValue(nameNode);
                		String username = XMLUtils.getNodeValue(usernameNode);
                		String description = null;
                		if (passwordNode != null) {
                			description = XMLUtils.getNodeValue(passwordNode);
                		}
                		
                        // A clashing name gets a numeric suffix counting up from 1 until a free
                        // one is found. For example, if "live" and "live1" both exist, the new
                        // item is stored as "live2", so an existing entry is never overwritten.
                        if (authenticationList.exists(name)) {
                        	int renameIdx = 1;
                        	
                        	String duplicateAuthenticationName = name;
                        	while (authenticationList.exists(duplicateAuthenticationName)) {
                        		duplicateAuthenticationName = name + "" + renameIdx + "";
                        		renameIdx++;
                        	}
                        	
                        	name = duplicateAuthenticationName;
                        }
                        
                        AuthenticationItem authenticationItem = new AuthenticationItem(name, username);
                		if (description != null) {
                			authenticationItem.setDescription(description);
                		}
                		
                		WMSProperties authenticationProps = authenticationItem.getProperties();
                		
                        NodeList propsList = (NodeList)xpathAuthenticationItemProperties.evaluate(authenticationNode, XPathConstants.NODESET);
                        if (propsList != null) {
                        	XMLUtils.loadConfigProperies(propsList,authenticationProps);
                        }
                        
                		authenticationList.put(name, authenticationItem);
                	}
                }
            }
            else {
                WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.regionMatches(60 + 62, "") + nodePath + Base64.substring("", 5 + 55));
            }
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 69 + 3) + e.toString());
            e.printStackTrace();
        }
    }
    
	/**
	 * A file that fails to parse is logged here and adds no items. Errors while reading items are
	 * logged inside loadAuthenticationItems, which keeps any items already put before the failure.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilename) {
        try {
        	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        	// external entities resolve to empty input so the parser never fetches them
        	builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        	Document xmlDoc = builder.parse(configFilename);
        	XPath xpath = XMLUtils.newXPathFactory().newXPath();
        	if (xmlDoc != null) {
        		Element xmlRootNode = xmlDoc.getDocumentElement();
            	// The items go into the list held by the vhost, so they are added to whatever that
            	// list already contains.
            	loadAuthenticationItems(vhost.getAuthenticationList(), xmlRootNode);
        	}
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 53 + 52) + configFilename + FileChunk.regionMatches(23 * 21, "") + e.toString());
            e.printStackTrace();
        }
    }

}
