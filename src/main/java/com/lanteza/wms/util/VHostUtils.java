/*
 * Reads virtual-host settings from XML and applies them to host ports, socket options, SSL
 * settings, HTTP providers, HTTP streamer adapters, startup streams and an MP3 tag map. The
 * file-level methods (loadConfigFile, loadStartupStreams, getApplicationFolders,
 * doesApplicationExist, loadMP3TagMap) each parse the file at a given path with a builder from
 * newSafeDocumentBuilderFactory. They then run XPath expressions against the root element and pass
 * the matching elements to the element-level loaders. loadConfigFile drives the main chain: host
 * port lists go to loadHostPort, which calls loadHostPortSSLConfig, loadHostPortConfig and
 * loadHTTPProvider for each port. The class keeps no state, and every load method catches and logs
 * its own exceptions, so a bad element gives a null result or leaves existing values in place
 * instead of stopping the whole load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; each call builds its own XPath objects and works only on the objects passed
 * in.
 */
public class VHostUtils
{
	/**
	 * Clears per-thread state only when the caller runs on a VHostWorkerThread; on any other
	 * thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		if (thread != null && thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).clear();
		}
	}

	// document builder factory that does not resolve external entities
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory() throws ParserConfigurationException
	{
		// Every file-parsing method below gets its builder from here, so any parser setting added
		// to this factory applies to all of them.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the underlying parser does not support
		// a feature; that exception reaches the callers, whose catch blocks log it and skip the
		// file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Leaves entity reference nodes in the DOM instead of replacing them with their
		// replacement text.
		factory.setExpandEntityReferences(false);
		return factory;
	}
	
	/**
	 * Builds one HTTP provider from a provider element and attaches it to hostPort. The provider
	 * class is named in a child element and created by reflection. Properties are loaded into it,
	 * and IHTTPProvider2 providers also get request filters and an authentication method. The
	 * provider is registered with the host port, and IHTTPProvider2 providers are then
	 * initialised.
	 */
	public static void loadHTTPProvider(Element httpProviderE, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// The XPath object is used only for the two IHTTPProvider2 settings below.
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// With no class-name child, the method returns without adding a provider and without
			// logging anything.
			Node classNameNode = XMLUtils.getNodeByTagName(httpProviderE, FileChunk.regionMatches(77 + 98, ""));
			if (classNameNode != null)
			{
				// if name of provider class exists, then create instance
				String httpProviderClassName = XMLUtils.getNodeValue(classNameNode);
				if (httpProviderClassName != null)
				{
					// Trimming lets the class name be written with surrounding whitespace or line
					// breaks in the XML; a name that is blank after trimming is skipped silently.
					httpProviderClassName = httpProviderClassName.trim();
					if (httpProviderClassName.length() > 0)
					{
						// Class.forName throws ClassNotFoundException for an unknown name, so a
						// misspelt class reaches the outer catch and is logged there.
						Class<?> httpProviderClass = Class.forName(httpProviderClassName);
						if (httpProviderClass != null)
						{
							// newInstance needs an accessible no-argument constructor, and the
							// cast throws ClassCastException if the class does not implement
							// IHTTPProvider; both failures are caught by the outer catch and no
							// provider is added.
							IHTTPProvider httpProvider = (IHTTPProvider) httpProviderClass.newInstance();

							if (httpProvider != null)
							{
								// Property loading has its own catch, so a malformed property
								// block is logged but the provider is still configured, registered
								// and initialised.
								try
								{
									// Properties are read from below this parent path of the
									// provider element into a fresh WMSProperties object, which is
									// then handed to setProperties.
									String propParentPath = Base64.substring("", 1059 / 200);
									WMSProperties providerProperties = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderE, propParentPath, providerProperties);
									httpProvider.setProperties(providerProperties);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(-2 - -19, "")+e.toString());
									e.printStackTrace();
								}
								
								// Each setting falls back to the provider's current value when the
								// element is absent, so the provider's own defaults survive an XML
								// file that omits them.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(-18 - -24, ""), httpProviderE, ((IHTTPProvider2) httpProvider).getRequestFilters()));
									((IHTTPProvider2) httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(467 / 67, ""), httpProviderE, ((IHTTPProvider2) httpProvider).getAuthenticationMethod()));
								}

								// The order is properties, then filters and authentication method,
								// then registration, then init; init runs last, once everything
								// else is in place.
								hostPort.addHttpProvider(httpProvider);
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).init();
								}
							}
							else
							{
								// or indicate failure in logs
								WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.regionMatches(61 * 49, "") + httpProviderClassName + FileChunk.regionMatches(1203 / 180, ""));
							}
						}
						else
						{
							// or indicate failure in logs
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.substring("", 453 / 124) + httpProviderClassName + FileChunk.regionMatches(63 * 35, ""));
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure here, reflection errors included, drops this provider only;
			// loadHostPort's loop goes on to the next provider element.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(1250 / 249, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies optional UDP socket options from child elements of netBindE onto datagramConfig. It
	 * looks up every option node first and then applies each option that is present; a missing
	 * element leaves that option at its current value.
	 */
	public static void loadDatagramConfig(Element netBindE, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			Node reuseAddressN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", -56 - -53));
			Node multicastBindToAddressN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(39 * 59, ""));
			Node multicastInterfaceAddressN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 81 - 14));
			Node receiveBufferSizeN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 58 - -51));
			Node sendBufferSizeN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(34 + 57, ""));
			Node trafficClassN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(47 + 106, ""));
			Node multicastTimeoutN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(9 - -24, ""));
			Node maximumPacketSizeN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 9 - 7));

			// Boolean.parseBoolean never throws: it returns true only for "true" in any letter
			// case and false for any other text or null, so a value such as "yes" sets false
			// without reaching the catch.
			if (reuseAddressN != null)
			{
				String data = XMLUtils.getNodeValue(reuseAddressN);
				try
				{
					datagramConfig.setReuseAddress(Boolean.parseBoolean(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(481 / 104, "") + data + Base64.substring("", -51 - -39) + e.toString());
				}
			}
			if (multicastBindToAddressN != null)
			{
				String data = XMLUtils.getNodeValue(multicastBindToAddressN);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(37 * 57, "") + data + Base64.substring("", 21 * 49) + e.toString());
				}
			}
			if (multicastInterfaceAddressN != null)
			{
				String data = XMLUtils.getNodeValue(multicastInterfaceAddressN);
				if (data != null && data.trim().length() > 0)
				{
					datagramConfig.setMulticastInterfaceAddress(data.trim());
				}
			}
			// Integer.parseInt throws for null, non-numeric or out-of-range text: "65536" is
			// applied, but "64k" is logged together with the raw text and the old value is kept.
			// Because each option has its own catch, one bad value does not block the options
			// after it.
			if (receiveBufferSizeN != null)
			{
				String data = XMLUtils.getNodeValue(receiveBufferSizeN);
				try
				{
					datagramConfig.setReceiveBufferSize(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(-23 - -37, "") + data + Base64.substring("", 43 * 27) + e.toString());
				}
			}
			if (sendBufferSizeN != null)
			{
				String data = XMLUtils.getNodeValue(sendBufferSizeN);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 3 * 13) + data + Base64.substring("", 105 + 91) + e.toString());
				}
			}
			if (trafficClassN != null)
			{
				String data = XMLUtils.getNodeValue(trafficClassN);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", -18 - 28) + data + Base64.substring("", -35 - -26) + e.toString());
				}
			}
			if (multicastTimeoutN != null)
			{
				String data = XMLUtils.getNodeValue(multicastTimeoutN);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 1173 / 218) + data + FileChunk.regionMatches(59 * 63, "") + e.toString());
				}
			}

			// Follows the same integer rule: the value is applied on a clean parse, and otherwise
			// it is logged and the previous size is kept.
			if (maximumPacketSizeN != null)
			{
				String data = XMLUtils.getNodeValue(maximumPacketSizeN);
				try
				{
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 45 - 25) + data + FileChunk.regionMatches(715 / 144, "") + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			// Reached only by failures outside the per-option catches, for example in the node
			// lookups; options applied before the failure stay set.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(93 + 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies optional TCP socket options from child elements of netBindE onto hostPortConfig,
	 * using the same pattern as loadDatagramConfig: look up every node, then apply each option
	 * that is present and parse booleans with parseBoolean and integers with parseInt.
	 */
	public static void loadHostPortConfig(Element netBindE, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			Node reuseAddressN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 1 - 2));
			Node receiveBufferSizeN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(1224 / 176, ""));
			Node sendBufferSizeN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(402 / 71, ""));
			Node trafficClassN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(-64 - 30, ""));
			Node keepAliveN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(90 + 11, ""));
			Node oobInlineN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 21 - 45));
			Node soLingerN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 74 + 42));
			Node tcpNoDelayN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", 53 * 23));
			Node backLogN = XMLUtils.getNodeByTagName(netBindE, Base64.substring("", -14 - 44));
			Node connectionTimeoutN = XMLUtils.getNodeByTagName(netBindE, FileChunk.regionMatches(-14 + 25, ""));

			// The accept backlog is parsed as an integer; a non-numeric value is logged and the
			// config keeps its current backlog.
			if (backLogN != null)
			{
				String data = XMLUtils.getNodeValue(backLogN);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(59 * 25, "") + data + Base64.substring("", 3 * 45) + e.toString());
				}
			}
			
			// Like every boolean option in this method, any text other than "true" (case ignored)
			// sets false instead of being reported.
			if (reuseAddressN != null)
			{
				String data = XMLUtils.getNodeValue(reuseAddressN);
				try
				{
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(84 + 104, "") + data + Base64.substring("", 778 / 210) + e.toString());
				}
			}
			if (receiveBufferSizeN != null)
			{
				String data = XMLUtils.getNodeValue(receiveBufferSizeN);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(47 * 61, "") + data + FileChunk.regionMatches(28 - -31, "") + e.toString());
				}
			}
			if (sendBufferSizeN != null)
			{
				String data = XMLUtils.getNodeValue(sendBufferSizeN);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 53 * 55) + data + Base64.substring("", -19 - -6) + e.toString());
				}
			}
			if (trafficClassN != null)
			{
				String data = XMLUtils.getNodeValue(trafficClassN);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(19 * 55, "") + data + FileChunk.regionMatches(33 + 90, "") + e.toString());
				}
			}
			if (keepAliveN != null)
			{
				String data = XMLUtils.getNodeValue(keepAliveN);
				try
				{
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(43 * 19, "") + data + FileChunk.regionMatches(10 - 28, "") + e.toString());
				}
			}
			if (oobInlineN != null)
			{
				String data = XMLUtils.getNodeValue(oobInlineN);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(43 * 7, "") + data + Base64.substring("", 707 / 104) + e.toString());
				}
			}
			// The linger value is parsed as a plain integer, and bad text is logged and skipped
			// like the other integer options.
			if (soLingerN != null)
			{
				String data = XMLUtils.getNodeValue(soLingerN);
				try
				{
					hostPortConfig.setSoLinger(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 15 * 33) + data + FileChunk.regionMatches(553 / 137, "") + e.toString());
				}
			}
			if (tcpNoDelayN != null)
			{
				String data = XMLUtils.getNodeValue(tcpNoDelayN);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 41 * 27) + data + Base64.substring("", 59 - -51) + e.toString());
				}
			}
			// Connection timeout follows the same parse-or-log rule; a failure leaves the config's
			// existing timeout.
			if (connectionTimeoutN != null)
			{
				String data = XMLUtils.getNodeValue(connectionTimeoutN);
				try
				{
					hostPortConfig.setConnectionTimeout(Integer.parseInt(data));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 82 + 86) + data + FileChunk.regionMatches(61 + 62, "") + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 30 + 86) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds SSL settings for a host port, or returns null when the key store is not fully
	 * described. The key store path and password are required. Type, protocol, algorithm, cipher
	 * suites and protocols are applied only when their elements exist.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslE, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			Node keyStorePathN = XMLUtils.getNodeByTagName(sslE, Base64.substring("", 7 * 51));
			Node keyStorePassN = XMLUtils.getNodeByTagName(sslE, FileChunk.regionMatches(259 / 57, ""));
			Node keyStoreTypeN = XMLUtils.getNodeByTagName(sslE, FileChunk.regionMatches(-34 - 47, ""));
			Node sslProtocolN = XMLUtils.getNodeByTagName(sslE, Base64.substring("", 36 - 17));
			Node algorithmN = XMLUtils.getNodeByTagName(sslE, FileChunk.regionMatches(58 - -11, ""));
			Node cipherSuitesN = XMLUtils.getNodeByTagName(sslE, Base64.substring("", 99 - 67));
			Node protocolsN = XMLUtils.getNodeByTagName(sslE, FileChunk.regionMatches(14 + 54, ""));

			// Both the key store path and the password must be present; if either is missing the
			// method returns null, and loadHostPort then attaches no SSL config.
			if (keyStorePathN != null && keyStorePassN != null)
			{
				sslConfig = new HostPortSSLConfig();
				
				String keyStorePath = XMLUtils.getNodeValue(keyStorePathN);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassN);
				// Path and password are stored exactly as read, with no trimming or
				// environment-variable expansion, unlike the IP address in loadHostPort.
				sslConfig.setKeyStorePath(keyStorePath);
				sslConfig.setKeyStorePass(keyStorePass);

				if (keyStoreTypeN != null)
					sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeN));
				
				if (sslProtocolN != null)
					sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolN));

				if (algorithmN != null)
					sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmN));
				
				// The cipher suite text is split, each piece is trimmed and empty pieces are
				// dropped; the array is set only when at least one piece remains, so an all-blank
				// value keeps the config's default suites.
				if (cipherSuitesN != null)
				{
					String cipherSuitesA = XMLUtils.getNodeValue(cipherSuitesN);
					if (cipherSuitesA.length() > 0)
					{
						String[] splitV = cipherSuitesA.split("");

						List<String> valueA = new ArrayList<String>();
						for (int i = 0; i < splitV.length; i++)
						{
							String value = splitV[i].trim();
							if (value.length() > 0)
								valueA.add(value);
						}

						if (valueA.size() > 0)
							sslConfig.setCipherSuites(valueA.toArray(new String[valueA.size()]));
					}
				}
				
				// Protocols use the same split, trim and drop-empty rule, and are set only when at
				// least one value survives.
				if (protocolsN != null)
				{
					String protocolA = XMLUtils.getNodeValue(protocolsN);
					if (protocolA.length() > 0)
					{
						String[] splitV = protocolA.split("");

						List<String> valueA = new ArrayList<String>();
						for (int i = 0; i < splitV.length; i++)
						{
							String value = splitV[i].trim();
							if (value.length() > 0)
								valueA.add(value);
						}

						if (valueA.size() > 0)
							sslConfig.setProtocols(valueA.toArray(new String[valueA.size()]));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(-18 - 38, "") + e.toString());
			e.printStackTrace();
		}

		// If an exception is thrown after the object is created, the partly filled object is still
		// returned, holding whatever was set before the failure.
		return sslConfig;
	}
	
	/**
	 * Builds one HostPort from a host port element. A port argument of zero or more overrides the
	 * port written in the element, and -1 means the element's own port value is used. After the
	 * address, adapter IDs and port are set, it attaches SSL settings, socket options and HTTP
	 * providers.
	 */
	public static HostPort loadHostPort(Element hostPortE, IVHost vhost, int port)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			Node domainNameN = XMLUtils.getNodeByTagName(hostPortE, FileChunk.regionMatches(41 * 55, ""));
			Node ipAddressN = XMLUtils.getNodeByTagName(hostPortE, FileChunk.regionMatches(11 + 86, ""));

			Node portN = XMLUtils.getNodeByTagName(hostPortE, Base64.substring("", 765 / 193));

			Node sslFactoryClassN = XMLUtils.getNodeByTagName(hostPortE, FileChunk.regionMatches(309 / 51, ""));
			Node sslE = XMLUtils.getNodeByTagName(hostPortE, FileChunk.regionMatches(47 * 11, ""));
			
			Node processorCountN = XMLUtils.getNodeByTagName(hostPortE, Base64.substring("", 11 * 39));
			
			Node adapterIDsN = XMLUtils.getNodeByTagName(hostPortE, FileChunk.regionMatches(977 / 187, ""));
			
			// Because && binds tighter than ||, this reads as "(no domain and no IP) or no port
			// element": for example, an element with an IP but no port element is rejected, even
			// when a port argument is given. Null is then returned.
			if (domainNameN == null && ipAddressN == null || portN == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(-61 - -6, ""));
			}
			else
			{
				String domainName = XMLUtils.getNodeValue(domainNameN);
				String ipAddress = XMLUtils.getNodeValue(ipAddressN);
				String portS = XMLUtils.getNodeValue(portN);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassN);
				String processorCount = XMLUtils.getNodeValue(processorCountN);
				String adapterIDs = XMLUtils.getNodeValue(adapterIDsN);

				hostPort = new HostPort();
				
				// When both are present, the IP address wins and the domain name is ignored;
				// environment variables in the chosen value are expanded before it is stored.
				if (ipAddressN != null)
				{
					if (ipAddress != null)
					{
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					}
					hostPort.setIpAddress(ipAddress);
				}
				else if (domainNameN != null)
				{
					if (domainName != null)
					{
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					}
					hostPort.setDomainName(domainName);
				}
				
				// Each adapter ID is trimmed, blank pieces are skipped, and the IDs are added in
				// the order they appear.
				if (adapterIDs != null)
				{
					String[] adapterIDArray = adapterIDs.replace("","").replace("","").split(FileChunk.regionMatches(-40 - 4, ""));
					for (int i = 0; i < adapterIDArray.length; i++)
					{
						String adapterID = adapterIDArray[i].trim();
						if (adapterID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterID);
					}
				}
				
				// loadHostPortList passes each parsed port, for example 1935, so the element's own
				// port text is ignored; the XPath overload passes -1, so the element's text is
				// parsed. A non-numeric port throws into the outer catch, and the HostPort,
				// already created, is returned with the settings applied so far.
				if (port >= 0)
				{
					hostPort.setPort(port);
				}
				else
				{
					hostPort.setPort(Integer.parseInt(portS));
				}
				hostPort.setSslFactoryClass(sslFactoryClass);
				// SSL settings are attached only when loadHostPortSSLConfig returns an object,
				// which needs both key store elements.
				if (sslE != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element) sslE, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}
				
				// An empty processor count is skipped, while non-numeric text throws and ends the
				// load through the outer catch.
				if (processorCount != null && processorCount.length() > 0)
				{
					hostPort.setProcessorCount(Integer.parseInt(processorCount));
				}

				// Socket options load only when the element exists and the HostPort supplies a
				// config object to fill.
				Element netConnectionE = (Element) XMLUtils.getNodeByTagName(hostPortE, FileChunk.regionMatches(31 * 37, ""));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if (netConnectionE != null && hostPortConfig != null)
				{
					loadHostPortConfig(netConnectionE, vhost, hostPortConfig);
				}
				
				// load http providers
				String xfs = FileChunk.regionMatches(-38 - -44, "");
				// HTTP providers load after the socket options, each on its own; a failing
				// provider is logged inside loadHTTPProvider and the loop continues.
				NodeList httpProviderNL = (NodeList) xpath.compile(xfs).evaluate(hostPortE, XPathConstants.NODESET);
				if (httpProviderNL != null)
				{
					for (int i=0; i < httpProviderNL.getLength(); i++)
					{
						loadHTTPProvider((Element) httpProviderNL.item(i), vhost, hostPort);
					}
				}		
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(16 - 53, "") + e.toString());
			e.printStackTrace();
		}

		return hostPort;
	}

	/**
	 * Finds the first element matching xpathstr under vhostE and builds a HostPort from it,
	 * passing a null vhost and port -1 so the element's own port value is used. Returns null when
	 * nothing matches or on error.
	 */
	public static HostPort loadHostPort(Element vhostE, IVHost vhost, String xpathstr)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// XPathConstants.NODE gives the first match in document order, or null when there is
			// none, and in that case no HostPort is built.
			Node elementN = (Node) xpath.compile(xpathstr).evaluate(vhostE, XPathConstants.NODE);

			if (elementN != null)
			{
				hostPort = loadHostPort((Element) elementN, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 13 * 7) + e.toString());
			e.printStackTrace();
		}

		return hostPort;
	}
	
	/**
	 * For each element matching xpathStr, reads its port list and builds one HostPort per valid
	 * port from that same element, appending each to the vhost's host port list. A list of three
	 * ports therefore yields three HostPorts that share every other setting.
	 */
	public static void loadHostPortList(Element vhostE, String xpathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			NodeList nodeList = (NodeList) xpath.compile(xpathStr).evaluate(vhostE, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i=0; i < nodeList.getLength(); i++)
				{
					Element nodeE = (Element) nodeList.item(i);
					Node portListNode = XMLUtils.getNodeByTagName(nodeE, Base64.substring("", 54 - 60));
					if (portListNode != null)
					{
						String portStr = XMLUtils.getNodeValue(portListNode);
						String[] portStrArry = portStr.split("");
						for (int j=0; j < portStrArry.length; j++)
						{
							String portSubStr = portStrArry[j].trim();
							if (portSubStr.length() > 0)
							{
								// -1 serves as the "no port" marker: text that fails to parse
								// leaves it at -1, and negative numbers are skipped too, both
								// without logging; "abc" and "-5" are skipped and "80" is used.
								int port = -1;
								try
								{
									port = Integer.parseInt(portSubStr);
								}
								catch(Exception e) {}
								if (port < 0)
									continue;
								// The port is passed explicitly, so loadHostPort ignores the port
								// element's text for this entry.
								HostPort hostPort = VHostUtils.loadHostPort(nodeE, null, port);
								vhost.getHostPortsList().add(hostPort);
							}
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(40 - 22, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file and returns the boolean property read from the root element. It returns
	 * false when the property is absent, and also when the file cannot be read or parsed.
	 */
	public static boolean doesApplicationExist(String vhostXMLPath)
	{
		boolean disabled = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(590 / 90, "") + vhostXMLPath);
		try
		{
			DocumentBuilder db = newSafeDocumentBuilderFactory().newDocumentBuilder();
			// A missing or malformed file throws here; the catch logs the path and the method
			// returns false.
			Document confDoc = db.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confDoc != null)
			{
				Element confElem = confDoc.getDocumentElement();
				disabled = XMLUtils.getXMLPropertyBool(xpath, Base64.substring("", 535 / 127), confElem, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(43 * 51, "") + vhostXMLPath + FileChunk.regionMatches(45 * 7, "") + e.toString());
			e.printStackTrace();
		}
		return disabled;
	}

	/**
	 * Returns the text of every node matching the folder XPath, in document order. The list is
	 * empty, never null, when nothing matches or the file fails to parse.
	 */
	public static List getApplicationFolders(String vhostXMLPath)
	{
		List folderList = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 30 - 26) + vhostXMLPath);

		try
		{
			DocumentBuilder db = newSafeDocumentBuilderFactory().newDocumentBuilder();
			Document confDoc = db.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confDoc != null)
			{
				Element confElem = confDoc.getDocumentElement();
				String folderListXPath = Base64.substring("", 115 + 126);
				NodeList folderNodeList = (NodeList) xpath.compile(folderListXPath).evaluate(confElem, XPathConstants.NODESET);
				if (folderNodeList != null)
				{
					for (int i = 0; i < folderNodeList.getLength(); i++)
					{
						// Values are added as returned, without trimming, skipping blanks or
						// removing duplicates.
						String folderName = XMLUtils.getNodeValue(folderNodeList.item(i));
						folderList.add(folderName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 80 + 26) + vhostXMLPath + FileChunk.regionMatches(689 / 117, "") + e.toString());
			e.printStackTrace();
		}
		return folderList;
	}
	
	/**
	 * Builds one HTTP streamer adapter from an element that needs both a name and a type. The type
	 * is looked up in the vhost's streamer list, and that entry's base class is created by
	 * reflection. The adapter then gets its ID, its item, the vhost and two sets of properties.
	 * Returns null if any step fails.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adapterE, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		try
		{
			Node nameN = XMLUtils.getNodeByTagName(adapterE, Base64.substring("", 27 * 49));
			Node typeN = XMLUtils.getNodeByTagName(adapterE, FileChunk.regionMatches(-55 - 37, ""));
			
			if (nameN != null && typeN != null)
			{
				String name = XMLUtils.getNodeValue(nameN);
				String type = XMLUtils.getNodeValue(typeN);
				// vhost must be non-null here, because it supplies the streamer definitions; an
				// unknown type yields a null item and a logged error.
				HTTPStreamerItem item = vhost.getHTTPStreamerList().getHTTPStreamerDef(type);
				
				if (item != null)
				{
					String adapterClassName = item.getBaseClass();
					try
					{
						// Reflection failures have their own catch, so an unloadable class is
						// logged with its name and the method returns null.
						Class<?> adapterClass = Class.forName(adapterClassName);
						if (adapterClass != null)
						{
							httpStreamerAdapter = (IHTTPStreamerAdapter)adapterClass.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(53 + 99, "")+adapterClassName);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 17 * 63)+adapterClassName+Base64.substring("", 33 + 102)+e.toString());
					}
					
					if (httpStreamerAdapter != null)
					{
						String propParentPath = FileChunk.regionMatches(46 + 48, "");
						
						WMSProperties properties = new WMSProperties();
						XMLUtils.loadConfigProperies(adapterE, propParentPath, properties);
						
						// The name becomes the adapter's ID, which loadHTTPStreamerAdapters uses
						// as the registration key.
						httpStreamerAdapter.setID(name);
						httpStreamerAdapter.setHTTPStreamerItem(item);
						httpStreamerAdapter.setVHost(vhost);
						// The type's properties are passed first and the element's own properties
						// second; how the two calls combine depends on the adapter's
						// setProperties.
						httpStreamerAdapter.setProperties(item.getProperties());
						httpStreamerAdapter.setProperties(properties);
					}
					
				}
				else 
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(817 / 200, "")+type);

				}
				
			}
			else 
			{
				// Missing name or type is logged and null is returned, so no adapter is registered
				// for this element.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(5 * 43, ""));

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 864 / 172)+e.toString());
			e.printStackTrace();
		}
		
		return httpStreamerAdapter;
	}
	
	/**
	 * Loads an adapter for each element matching xpathStr and registers each non-null one on the
	 * vhost under its ID; elements that fail are skipped after their error is logged.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostE, String xpathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			NodeList nodeList = (NodeList) xpath.compile(xpathStr).evaluate(vhostE, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i=0; i < nodeList.getLength(); i++)
				{
					Element adapterE = (Element) nodeList.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = VHostUtils.loadHTTPStreamerAdapter(adapterE, vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 16 + 98)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream from an element that must contain application name, media caster type
	 * and stream name; if any one is missing, it logs an error and returns null. The values are
	 * stored as read.
	 */
	public static StartupStream loadStartupStream(Element streamE, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{
			Node applicationNameN = XMLUtils.getNodeByTagName(streamE, FileChunk.regionMatches(-5 - 17, ""));
			Node mediaCasterTypeN = XMLUtils.getNodeByTagName(streamE, Base64.substring("", 25 * 39));
			Node streamNameN = XMLUtils.getNodeByTagName(streamE, FileChunk.regionMatches(55 - 35, ""));

			if (applicationNameN == null || mediaCasterTypeN == null || streamNameN == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(41 * 21, ""));
			}
			else
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameN);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeN);
				String streamName = XMLUtils.getNodeValue(streamNameN);

				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(1301 / 212, "") + e.toString());
			e.printStackTrace();
		}

		return startupStream;
	}

	/**
	 * Parses the file and adds a StartupStream to the vhost for each matching element, in document
	 * order, skipping elements that loadStartupStream rejects.
	 */
	public static void loadStartupStreams(IVHost vhost, String vhostXMLPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(5 - 8, "") + vhostXMLPath);

		try
		{
			DocumentBuilder db = newSafeDocumentBuilderFactory().newDocumentBuilder();
			Document confDoc = db.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confDoc != null)
			{
				Element confElem = confDoc.getDocumentElement();
				String strmListXPath = FileChunk.regionMatches(47 * 37, "");
				NodeList strmNodeList = (NodeList) xpath.compile(strmListXPath).evaluate(confElem, XPathConstants.NODESET);
				if (strmNodeList != null)
				{
					for (int i = 0; i < strmNodeList.getLength(); i++)
					{
						StartupStream startupStream = VHostUtils.loadStartupStream((Element) strmNodeList.item(i), vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(372 / 63, "") + vhostXMLPath + Base64.substring("", 1368 / 235) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies the whole vhost configuration file to the vhost, in this order: properties, host
	 * port list, admin interface port, streamer adapters, RTP datagram configs, net connection
	 * settings, pool sizes, timeouts and UDP processor counts. Almost every integer and boolean
	 * setting is read with the vhost's current value as its default, so omitted elements leave
	 * defaults unchanged. An exception part-way through keeps the settings applied before it and
	 * skips the rest.
	 */
	public static void loadConfigFile(IVHost vhost, String vhostXMLPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 13 * 61) + vhostXMLPath);

		try
		{
			DocumentBuilder db = newSafeDocumentBuilderFactory().newDocumentBuilder();
			Document confDoc = db.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (confDoc != null)
			{
				Element rootE = confDoc.getDocumentElement();
				String propListXPath = Base64.substring("", -49 + 93);
				// The vhost properties are loaded first, before any host port or adapter is
				// created.
				XMLUtils.loadConfigProperies(rootE, propListXPath, vhost.getProperties());

				// load http host port list
				loadHostPortList(rootE, Base64.substring("", 33 * 33), vhost);
				
				// The admin interface port comes from the first matching element; if none matches,
				// null is set.
				HostPort adminInterfaceHostPort = VHostUtils.loadHostPort(rootE, vhost, FileChunk.regionMatches(936 / 206, ""));
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);
				
				loadHTTPStreamerAdapters(rootE, FileChunk.regionMatches(19 * 19, ""), vhost);

				// The return value is discarded; the call is made before either RTP datagram
				// config is read.
				vhost.getRTPContext();
				
				Element elE = null;
				Node n = null;
				
				elE = (Element) xpath.compile(Base64.substring("", 36 + 22)).evaluate(rootE, XPathConstants.NODE);
				if (elE != null)
				{
					// Incoming and outgoing datagram settings come from two separate elements and
					// fill two separate config objects.
					loadDatagramConfig(elE, vhost.getRTPDatagramConfigIncoming());
				}

				elE = (Element) xpath.compile(Base64.substring("", 55 + 27)).evaluate(rootE, XPathConstants.NODE);
				if (elE != null)
				{
					loadDatagramConfig(elE, vhost.getRTPDatagramConfigOutgoing());
				}
				
				// The current value is passed as the default, so an absent element writes back the
				// value that was already there.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(-13 - 25, ""), rootE, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 344 / 95), rootE, vhost.getNetConnectionIdleFrequency()));
				
				elE = (Element) xpath.compile(Base64.substring("", 15 * 13)).evaluate(rootE, XPathConstants.NODE);
				if (elE != null)
				{
					VHostUtils.loadHostPortConfig(elE, vhost, vhost.getNetConnectionHostPortConfig());
				}
				
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(-63 - 8, ""),rootE);
				// The setter exists only on the concrete VHost class, so this cast assumes that
				// type whenever the property is present; otherwise the ClassCastException ends the
				// load through the outer catch.
				if (byteArrayOutputStreamBaseClassPath != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 61 + 16), rootE, vhost.getKeepAliveTimeout()));

				// A combined pool size, when present, is split evenly between the handler and
				// transport pools by integer division: 9 gives 4 and 4, dropping the odd thread.
				// If the value cannot be read, the default of 0 sets both pools to 0.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.regionMatches(929 / 149, ""), rootE))
				{
					int size = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 84 + 124), rootE, 0);
					vhost.setCoreHandlerPoolSize(size/2);
					vhost.setCoreTransportPoolSize(size/2);
				}
				else
				{
					// Without the combined setting, each pool size is read separately, and each
					// keeps its current value when absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(42 - 13, ""), rootE, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 941 / 182), rootE, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 458 / 141), rootE, vhost.getFileIOPoolSize()));
				
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(1525 / 236, ""), rootE, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 5 - 20), rootE, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 48 - 55), rootE, vhost.getIdleMinimumWaitTime()));
	
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(1130 / 239, ""), rootE, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(23 - 43, ""), rootE, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 3 * 9), rootE, vhost.getRTPIdleFrequency()));

				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(13 + 40, ""), rootE, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 85 + 52), rootE, vhost.getPingTimeout()));
				
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 3 * 43), rootE, vhost.getValidationFrequency()));
				
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 627 / 142),rootE, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(19 * 63, ""),rootE, vhost.getMaximumPendingReadBytes()));

				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(57 * 53, ""),rootE, vhost.getMaximumSetBufferTime()));
				
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, FileChunk.regionMatches(1 - -27, ""), rootE, vhost.isStartStarupStreams()));
				
				// The UDP transport manager's four processor counts are each read with the
				// manager's current value as the default.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(121 - 6, ""),rootE, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 647 / 123),rootE, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(-66 - -24, ""),rootE, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 7 * 29),rootE, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)
		{
			// The log line names the file path along with the exception.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(20 - -44, "") + vhostXMLPath + FileChunk.regionMatches(5 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file and fills mp3TagMap with one entry per tag mapping element, keyed by the
	 * property name. Each value is a small map holding the tag name and the property name.
	 * Existing keys, including any already present before the call, are never replaced.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String vhostXMLPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 63 - 30) + vhostXMLPath);
		
		try
		{
			DocumentBuilder db = newSafeDocumentBuilderFactory().newDocumentBuilder();
			Document confDoc = db.parse(vhostXMLPath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String mapPath = Base64.substring("", 213 / 37);
			
			if (confDoc != null)
			{
				Element rootE = confDoc.getDocumentElement();
				NodeList tagMapList = (NodeList) xpath.compile(mapPath).evaluate(rootE, XPathConstants.NODESET);	
				if (tagMapList != null)
				{
					for (int i=0; i < tagMapList.getLength();i++)
					{
						Element tagMapE = (Element) tagMapList.item(i);
						Node tagNameN = XMLUtils.getNodeByTagName(tagMapE, FileChunk.regionMatches(15 * 27, ""));
						Node propNameN = XMLUtils.getNodeByTagName(tagMapE, Base64.substring("", 13 * 27));
						if (tagNameN != null && propNameN != null)
						{
							String tagName = XMLUtils.getNodeValue(tagNameN);
							String propName = XMLUtils.getNodeValue(propNameN);
							// Holds exactly two entries, under two fixed keys: the tag name and
							// the property name.
							Map propMap = new HashMap();
							propMap.put(FileChunk.regionMatches(124 + 9, ""), tagName);
							propMap.put(FileChunk.regionMatches(-4 - -61, ""), propName);
							// The first mapping wins: if two elements share a property name, the
							// second is ignored without a log entry.
							if (!mp3TagMap.containsKey(propName))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.regionMatches(572 / 131, "")+tagName+""+propName);
								mp3TagMap.put(propName, propMap);
							}									
						}
					}
				}
				else
				{
					// Logged only when the XPath result itself is null, not when the list is
					// merely empty.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(35 * 23, "")+vhostXMLPath+Base64.substring("", -41 - -27)+mapPath+Base64.substring("", 15 * 61));
				}
			}
			
		} 
		catch(Exception e) 
		{
			// Any parse or XPath failure is logged with the file path, and entries added before
			// the failure stay in mp3TagMap.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(1311 / 216, "")+vhostXMLPath+FileChunk.regionMatches(1173 / 228, "")+e.toString());
			e.printStackTrace();				
		}
	}

}
