/*
 * Loads and applies per-application settings, and also runs a console prompt used at startup. gs
 * checks that the server home exists, then reads console lines until Server.decodeSS accepts one,
 * and saves that line to a file under server home. loadConfigFile parses an application XML file
 * and copies its values into an IApplicationInstance, calling loadModules and loadAccessControl
 * partway through. Both loaders only change the instance they are given. isGood is a standalone
 * check on MediaStreamBase.sinfo.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * Returns true when MediaStreamBase.sinfo holds a non-null entry for its lookup key; nothing
	 * else is checked.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * Before prompting, gs checks the server home, a system property and whether the target file
	 * is writable, and exits the process if any check fails. It then loops until Server.decodeSS
	 * accepts a line and writes that line to the target file. The message argument is printed
	 * before the first prompt and is then replaced by each rejected line, so the user sees their
	 * last input again.
	 */
	public static void gs(String message)
	{
		// Holds the last line read; the write step only writes when this is non-empty.
		String ss = "";
		
    	// A null server home, or one that does not exist on disk, is logged and ends the process
    	// with status 0, so callers never continue past these cases.
    	String path = Bootstrap.getServerHome(2);
    	if (path == null)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.substring("", 17 * 25)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+FileChunk.regionMatches(505 / 121, "")); 
    		System.exit(0);
    	}
    	else 
    	{
    		File serverHomeFile = new File(path);
    		if (!serverHomeFile.exists())
    		{
	    		WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(664 / 197, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.substring("", 22 - -33)); 
	    		System.exit(0);
    		}
    	}
    	
		// server home + directory + file name
		String targetPath = path+File.separatorChar+Base64.substring("", 722 / 213)+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		// The name of the last path part comes from ModuleConnect.getN(0) via
		// RTMPRequestAdapter.fN; the same file is checked for writability here and written after
		// the prompt loop.
		File targetFile = new File(targetPath);
		
		try
		{
			boolean mustExit = false;
			// When this system property equals the expected value, a message goes to stdout and
			// the log, and the process exits before any prompt is shown.
			String property = System.getProperty(FileChunk.regionMatches(80 + 32, ""));
			if (property != null && property.equals(FileChunk.regionMatches(391 / 58, "")))
				mustExit = true;
			
			if (mustExit)
			{
				System.out.println(FileChunk.regionMatches(-30 - 7, ""));
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(127 - 43, ""));
				System.exit(0);
			}
			
			// Only an existing file that cannot be written stops startup here. A missing file
			// passes, because PrintWriter creates it in the write step.
			if (targetFile.exists() && !targetFile.canWrite())
			{
				System.out.println(Base64.substring("", 54 - 58));
				System.out.println(Base64.substring("", 1073 / 213)+targetFile.getPath());
				System.out.println(Base64.substring("", 15 * 11));
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(48 - 26, ""));
				System.exit(0);
			}
			
			// prompt on the console until Server.decodeSS accepts the input
			while (true)
			{
				InputStreamReader inputStreamReader = new InputStreamReader( System.in );
				BufferedReader stdin = new BufferedReader(inputStreamReader);
				
				// On the first pass this echoes the caller's message; on later passes it echoes
				// the line just rejected. Nothing is echoed when the value is empty.
				if (message.length() > 0)
					System.out.println(Base64.substring("", 29 + 41)+message);
				
				System.out.println(Base64.substring("", -16 - 18));
				System.out.println(FileChunk.regionMatches(-60 - -38, ""));
				
				// At end of input readLine returns null, and ss.length() then throws
				// NullPointerException. The catch below logs it, and the write step fails on the
				// same null, so the process prints, sleeps and exits.
				ss = stdin.readLine();
	
				// Lines shorter than 35 characters are never passed to Server.decodeSS. For
				// example, a 20-character line just becomes the next echoed message and the prompt
				// repeats.
				if (ss.length() >= 35)
					if (Server.decodeSS(ss))
						break;
	
				message = ss; 
			}
		}
		catch (Exception e)
		{
			// Any exception in the checks or the loop is only logged; execution falls through to
			// the write step with whatever ss holds at that point.
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 3 * 11)+e.toString());
		}
		
		try
		{
			// After a successful break, ss holds the accepted line. If an exception ended the loop
			// after a line was read, that line is written too. PrintWriter(File) truncates any
			// existing content.
			if (ss.length() > 0)
			{
				PrintWriter out = new PrintWriter(targetFile);
				out.println(ss);
				out.close();
			}
		}
		catch (Exception e)
		{
			// A write failure prints three lines, including the target path, to stdout. It then
			// pauses ten seconds, logs and exits with status 0.
			System.out.println(FileChunk.regionMatches(3 * 49, ""));
			System.out.println(FileChunk.regionMatches(51 * 41, "")+targetFile.getPath());
			System.out.println(FileChunk.regionMatches(120 - 52, ""));
			
			try { Thread.sleep(10000); } catch(Exception e2) {}
			
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 17 - -7));
			System.exit(0);
		}
		
		return;
	}

	/**
	 * Reads module definitions from the root and registers each one on the application. Elements
	 * missing a name or class child are skipped without logging. An exception stops processing of
	 * the remaining modules, but modules already added stay registered and listed.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element rootNode)
	{
		try
		{
			XPath xpathGetValue = XMLUtils.newXPathFactory().newXPath();
			String modulesXPath = Base64.substring("", -23 - 38);
			// Evaluating with NODESET yields a NodeList. The else branch logs the XPath expression
			// only when the result is null.
			NodeList moduleNodes = (NodeList)xpathGetValue.compile(modulesXPath).evaluate(rootNode, XPathConstants.NODESET);
			if (moduleNodes != null)
			{
				for (int i=0; i<moduleNodes.getLength(); i++)
				{
					// The cast assumes each matched node is an element; any other node type throws
					// ClassCastException, which the outer catch logs.
					Element moduleNode = (Element)moduleNodes.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(moduleNode, Base64.substring("", -65 - -54));
					Node classNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.regionMatches(31 * 63, ""));
					Node descNode = XMLUtils.getNodeByTagName(moduleNode, Base64.substring("", 53 * 49));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.regionMatches(35 * 53, ""));
					
					// Fetched again on each pass, but it is the same list each time; names put on
					// earlier passes are visible to the collision check below.
					ModuleList moduleList = appInstance.getModuleList();
					
					if (nameNode != null && classNode != null)
					{
						String modName = XMLUtils.getNodeValue(nameNode);
						String modClassName = XMLUtils.getNodeValue(classNode);
						String modDesc = null;
						if (descNode != null)
							modDesc = XMLUtils.getNodeValue(descNode);
						String modComponent = null;
						if (componentNode != null)
							modComponent = XMLUtils.getNodeValue(componentNode);

						// avoid collisions
						if (moduleList.exists(modName))
						{
							// Builds candidate names from modName and a counter x = 1, 2, 3, ...
							// and takes the first one ModuleList.exists rejects. For example, if
							// the names built with 1 and 2 are already taken, the one built with 3
							// is used. The loop has no upper bound.
							for(int x=1; ; x++)
							{
								String newModName = modName+("")+x+("");
								if (!moduleList.exists(newModName))
								{
									modName = newModName;
									break;
								}
							}
						}
						
						// Stays null for component modules, because the result of
						// addComponentModuleToApp is not kept; the ModuleItem then records a null
						// instance.
						Object instance = null;
						
						if (modComponent == null)
							 instance = ModuleUtils.addModuleToApp(appInstance, modName, modClassName);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, modComponent, modName, modClassName);
						
						ModuleItem moduleItem = new ModuleItem(modName, modClassName);
						if (modDesc != null)
							moduleItem.setDescription(modDesc);
						if (modComponent != null)
							moduleItem.setComponent(modComponent);
						moduleItem.setInstance(instance);
						
						// The key is the final, de-duplicated name, so an earlier module with the
						// same configured name is not replaced.
						moduleList.put(modName, moduleItem); 	
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.substring("", 14 + 46)+modulesXPath+FileChunk.regionMatches(577 / 136, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.regionMatches(15 * 47, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the single node at the given XPath and copies up to six child-tag values into the
	 * shared-object and stream access settings. Each setter runs only when its tag returns
	 * non-null, so absent tags leave earlier values in place. If no node matches, nothing changes
	 * and nothing is logged.
	 */
	private static void loadAccessControl(IApplicationInstance appInstance, Element rootNode, String path)
	{
		try
		{
			XPath xpathGetValue = XMLUtils.newXPathFactory().newXPath();
			String checkPath = path;
			Node accessNode = (Node)xpathGetValue.compile(checkPath).evaluate(rootNode, XPathConstants.NODE);
			if (accessNode != null)
			{
				// A match that is not an element makes this cast throw; the catch logs it and no
				// permissions are applied.
				Element rootElement = (Element)accessNode;
				
				String perm = XMLUtils.getNodeValueByTagName(rootElement, Base64.substring("", 117 - 95));
				if (perm != null)
					appInstance.setSharedObjectReadAccess(perm);

				perm = XMLUtils.getNodeValueByTagName(rootElement, FileChunk.regionMatches(-49 - -6, ""));
				if (perm != null)
					appInstance.setSharedObjectWriteAccess(perm);
				
				perm = XMLUtils.getNodeValueByTagName(rootElement, FileChunk.regionMatches(118 + 113, ""));
				if (perm != null)
					appInstance.setStreamReadAccess(perm);

				perm = XMLUtils.getNodeValueByTagName(rootElement, Base64.substring("", 53 - 27));
				if (perm != null)
					appInstance.setStreamWriteAccess(perm);

				perm = XMLUtils.getNodeValueByTagName(rootElement, FileChunk.regionMatches(400 / 61, ""));
				if (perm != null)
					appInstance.setStreamAudioSampleAccess(perm);

				perm = XMLUtils.getNodeValueByTagName(rootElement, Base64.substring("", 1675 / 254));
				if (perm != null)
					appInstance.setStreamVideoSampleAccess(perm);

				// The debug check uses the logger from getLogger(null), while the messages go to
				// the class logger. The values printed are the ones in effect after this call,
				// including any that were left unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 3 * 27)+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 1682 / 250)+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(25 * 41, "")+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 109 - 87)+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 11 * 25)+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 95 + 67)+appInstance.getStreamVideoSampleAccess());
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.regionMatches(566 / 87, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file and then applies settings in a fixed order: property groups, modules, access
	 * control, scalar settings, RTP transport, authentication, ports, allowed domains, transcoder
	 * and DVR. Later steps can override earlier ones. The first exception ends the whole load, and
	 * settings applied before it stay in effect.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFilePath)
    {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(13 - -37, "")+configFilePath);
    	try
    	{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature name. The outer catch then logs it, and none of the file is applied.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so the path must resolve
			// as one.
			Document configDoc = builder.parse(configFilePath);
			XPath xpathGetValue = XMLUtils.newXPathFactory().newXPath();
			if (configDoc != null)
			{
				Element rootElement = configDoc.getDocumentElement();
				
				// Each call fills one of the instance's property containers from its own section,
				// in the order listed.
				XMLUtils.loadConfigProperies(rootElement, FileChunk.regionMatches(28 + 110, "") , appInstance.getProperties());
				XMLUtils.loadConfigProperies(rootElement, FileChunk.regionMatches(55 * 61, "") , appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(rootElement, Base64.substring("", 14 + 52) , appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootElement, Base64.substring("", 456 / 101) , appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootElement, Base64.substring("", 3 * 25) , appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootElement, FileChunk.regionMatches(19 * 13, "") , appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(rootElement, FileChunk.regionMatches(-33 - 63, "") , appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootElement, FileChunk.regionMatches(26 + 96, "") , appInstance.getHTTPStreamerProperties());
				
				// load all of the modules
				loadModules(appInstance, rootElement);
				
				loadAccessControl(appInstance, rootElement, Base64.substring("", 23 * 15));

				// Each getter passes the instance's current value as the fallback argument, so
				// what is set here comes from the file or from that fallback.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpathGetValue, Base64.substring("", -29 - -52) , rootElement, appInstance.getClientIdleFrequency()));
				
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 637 / 124) , rootElement, appInstance.getStreamType()));

				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(102 + 84, "") , rootElement, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(335 / 52, "") , rootElement, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(4 + 9, "") , rootElement, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpathGetValue, FileChunk.regionMatches(149 / 40, "") , rootElement, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 43 * 41) , rootElement, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 118 + 51) , rootElement, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 1077 / 156) , rootElement, appInstance.getRsoStorageDir()));

				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpathGetValue, FileChunk.regionMatches(375 / 86, "") , rootElement, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpathGetValue, FileChunk.regionMatches(3 * 53, "") , rootElement, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpathGetValue, Base64.substring("", 44 + 23) , rootElement, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpathGetValue, Base64.substring("", 45 + 85) , rootElement, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpathGetValue, Base64.substring("", -9 - -34) , rootElement, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt (xpathGetValue, FileChunk.regionMatches(1154 / 201, "") , rootElement, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt (xpathGetValue, FileChunk.regionMatches(7 * 27, "") , rootElement, appInstance.getMaximumSetBufferTime()));

				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 782 / 136) , rootElement, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 44 + 78) , rootElement, appInstance.getRepeaterQueryString()));
				
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpathGetValue, Base64.substring("", 59 + 76) , rootElement, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpathGetValue, FileChunk.regionMatches(806 / 167, "") , rootElement, appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpathGetValue, FileChunk.regionMatches(377 / 56, "") , rootElement, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpathGetValue, FileChunk.regionMatches(805 / 170, "") , rootElement, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 28 - -38) , rootElement, appInstance.getRTSPBindIpAddress()));
				
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(89 + 76, "") , rootElement, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(41 - 32, "") , rootElement, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 61 * 47) , rootElement, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(1090 / 191, "") , rootElement, appInstance.getRTSPOriginAddressType()));

				// The fallback is null, so an absent element leaves the transport mode untouched.
				String transportMode = XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 35 * 57) , rootElement, null);
				if (transportMode != null)
				{
					// map the configured prefix to a transport mode id
					String tmp = transportMode.toLowerCase();
					// Branches are tested in order and the first prefix match wins: mode 2 first,
					// then 1, then 3. Any other value only logs a warning with the config path and
					// keeps the current mode.
					if (tmp.startsWith(FileChunk.regionMatches(21 * 17, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (tmp.startsWith(Base64.substring("", 516 / 170)) || tmp.startsWith(FileChunk.regionMatches(13 * 13, "")) )
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (tmp.startsWith(Base64.substring("", 19 + 47)) || tmp.startsWith(FileChunk.regionMatches(71 - 56, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.regionMatches(115 + 118, "")+configFilePath+FileChunk.regionMatches(15 - 14, "")+tmp);
				}
				
				// One value sets both the publish and play methods. The publish-only and play-only
				// values read further down run later and override it.
				String authMethod = XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 2 + 84) , rootElement);
				if (authMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
				}
				
				String rtpIncomingPorts = Base64.substring("", 533 / 87);

				Node rtpPortsNode = (Node)xpathGetValue.compile(rtpIncomingPorts).evaluate(rootElement, XPathConstants.NODE);
				// With no incoming-ports element at all, every port is allowed. When the element
				// exists, only the entries listed in it are added.
				if (rtpPortsNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String portsToUse = XMLUtils.getXMLPropertyStr(xpathGetValue, rtpIncomingPorts , rootElement, null);
					if (portsToUse != null)
					{
						portsToUse = portsToUse.replace("" , "");
						// Each entry is trimmed and empty entries are skipped. The rest are
						// treated as either a start/end range or a single port.
						String portList[] = portsToUse.split(Base64.substring("", -53 - 9));
						for(int i=0; i<portList.length; i++)
						{
							String port = portList[i].trim();
							if (port.length() > 0)
							{
								if (port.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									int sti = port.indexOf("");
									if (sti >= 0)
									{
										String tmpSt = port.substring(0, sti).trim();
										String tmpEn = port.substring(sti+1).trim();
										int
											st = -1,
											en = -1;
											
										// Any parse failure leaves a bound at -1, and the test
										// below then drops the entry without logging.
										try { st = Integer.parseInt(tmpSt); } catch (Exception e) { st = -1; };
										try { en = Integer.parseInt(tmpEn); } catch (Exception e) { en = -1; };
										
										if (st >= 0 && en >= 0)
										{
											appInstance.addRTPIncomingDatagramPortRange(st, en);
										}
									}
									else
									{
										int port2 = -1;
 
										// A single number becomes a one-port range; for example,
										// 6970 is added as (6970, 6970). Non-numeric or negative
										// entries are dropped silently.
										try { port2 = Integer.parseInt(port); } catch (Exception e) { port2 = -1; };
										
										if (port2 >= 0)
										{
											appInstance.addRTPIncomingDatagramPortRange(port2, port2);
										}
									}
								}
							}
						}
					}
				}
				
				// These specific publish and play values override the shared method set above when
				// present.
				authMethod = XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", -15 - 34) , rootElement);
				if (authMethod != null)
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
				
				authMethod = XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(11 + 71, "") , rootElement);
				if (authMethod != null)
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
				
				// The configured name is converted to an id by RTPStream.avSyncNameToId before it
				// is stored.
				String avSyncMethod = XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(22 - 56, "") , rootElement);
				if (avSyncMethod != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncMethod));
				
				String allowDomains = XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 45 * 63) , rootElement, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 25 * 59)+allowDomains);
					if (allowDomains.trim().length() > 0)
					{
						boolean addToSecurityAllow = true;
						
						// A non-blank domain list is applied only if this system property is
						// absent, or if its trimmed, lowercased value equals one of two accepted
						// values. Otherwise the list is ignored, and a warning names the config
						// file and the list.
						String propValue = System.getProperty(FileChunk.regionMatches(31 * 25, ""));
						if (propValue != null)
						{
							propValue = propValue.trim();
							if (!propValue.toLowerCase().equals(Base64.substring("", -29 - -9)) && !propValue.toLowerCase().equals(FileChunk.regionMatches(-3 - 23, "")))
								addToSecurityAllow = false;
						}						
						
						if (addToSecurityAllow)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.substring("", 5 - -26)+configFilePath+FileChunk.regionMatches(108 / 32, "")+allowDomains);
					}
				}

				// The transcoder context is updated in place; each field keeps its current value
				// as the fallback.
				LiveStreamTranscoderApplicationContext lstAppCtx = appInstance.getTranscoderApplicationContext();
				lstAppCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(-27 - -45, "") , rootElement, lstAppCtx.getTemplateName()));
				lstAppCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(25 * 37, "") , rootElement, lstAppCtx.getProfileDir()));
				lstAppCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 29 * 27) , rootElement, lstAppCtx.getTemplateDir()));
			
				XMLUtils.loadConfigProperies(rootElement,Base64.substring("", 57 * 59) , appInstance.getTranscoderProperties());
				// If this element is present, an error naming the config file is logged, but
				// loading continues.
				if (XMLUtils.getXMLPropertyExists(xpathGetValue, FileChunk.regionMatches(-31 - 14, "") , rootElement))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.substring("", 772 / 216)+configFilePath+Base64.substring("", 297 / 44)+configFilePath+(""));
				}
				
				// DVR settings are split between the instance (the recorder list) and the
				// DvrApplicationContext (the rest), each using its current value as the fallback.
				DvrApplicationContext appCtx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 755 / 229) , rootElement, appInstance.getDvrRecorderList()));
				appCtx.setStoreName(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 83 + 57) , rootElement, appCtx.getStoreName()));
				appCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(16 + 125, "") , rootElement, appCtx.getStorageDir()));
				appCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpathGetValue, FileChunk.regionMatches(123 - 74, "") , rootElement, appCtx.getArchiveStrategy()));
				appCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xpathGetValue, Base64.substring("", -51 - 18) , rootElement, appCtx.getWindowDuration()));
				appCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpathGetValue, Base64.substring("", 795 / 114) , rootElement, appCtx.getRepeaterChunkOriginUrl()));
				
				XMLUtils.loadConfigProperies(rootElement,FileChunk.regionMatches(166 / 35, "") , appInstance.getDvrProperties());
			}
    	}
    	catch (Exception e)
    	{
			// The log entry includes the config path and the exception; any settings already
			// applied are not rolled back.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.substring("", -4 + 8)+configFilePath+FileChunk.regionMatches(-61 - 2, "")+e.toString());
			e.printStackTrace();
    	}
    }
}
