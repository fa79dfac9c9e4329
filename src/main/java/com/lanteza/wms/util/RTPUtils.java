/*
 * Helper routines for the RTP layer: rewriting an outgoing session description for a destination,
 * reading a range header, starting and stopping a server-side pull of an RTP feed into an
 * application, writing codec configuration packets into a media stream, loading depacketizer
 * definitions from an XML config into an RTPContext, and parsing a session description into an
 * RTPStream with its tracks. All methods are static and keep no state of their own. Shared state
 * lives in the passed RTPContext, its session list and each vhost's idle workers. startRTPPull
 * registers an idle handler with the vhost and stopRTPPull removes it, so the two are called as a
 * pair. Most methods catch exceptions, log them and return a partial or default result rather than
 * throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{

	/**
	 * Rewrites a session description for a destination. Each non-empty trimmed line is copied,
	 * except that lines with one prefix are dropped. Lines with a second prefix get their port
	 * replaced and are followed by a newly built connection line naming the destination host for
	 * that kind of line. Video uses the stream port when the destination is a single stream,
	 * otherwise the video port. Returns null for null input. On any exception the input comes back
	 * unchanged, because sdp is only reassigned after the whole buffer is built.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		try
		{
			if (sdp != null)
			{
				String[] sdpLinesIn = sdp.split(FileChunk.regionMatches(62-61, ""));
				StringBuffer sdpLinesOutBuffer = new StringBuffer();
				
				int videoPort = destination.isStream()?destination.getStreamPort():destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				
				boolean isMulticast = destination.isMulticast();
				// Holds a pending connection line built from the latest rewritten line. It is
				// written right after that line and then cleared, so each pending line is emitted
				// once.
				String connLineLast = null;

				for (int i = 0; i < sdpLinesIn.length; i++)
				{
					String line = sdpLinesIn[i].trim();
					// Blank lines are skipped entirely, so the output never contains empty lines.
					if (line.length() > 0)
					{
						boolean addLine = true;
						
						if (line.startsWith(FileChunk.regionMatches(61*11, "")))
						{
							// Lines with this prefix are left out of the output.
							addLine = false;
						}
						else if (line.startsWith(Base64.substring("", 13*43)))
						{
							// Lines that also carry this third prefix are treated as audio and get
							// the audio port and audio host. All other lines of this kind use the
							// video values.
							boolean isAudio = line.startsWith(Base64.substring("", 49+60));
							int port = isAudio?audioPort:videoPort;
							
							// The replacement drops the three characters starting at the marker
							// and puts the port between single spaces. For example, a port of 5000
							// gives "... 5000 ...", and the rest of the line after those three
							// characters is kept.
							int portIndex = line.indexOf(FileChunk.regionMatches(51*47, ""));
							if (portIndex >= 0)
								line = line.substring(0, portIndex) + " " + port + " " + line.substring(portIndex+3);
							// For multicast the destination TTL is appended straight after the
							// host. For unicast nothing is appended.
							if (isAudio)
								connLineLast = FileChunk.regionMatches(142/47, "") + destination.getHostType() + " " + destination.getAudioHost() + (isMulticast?""+destination.getTTL():"");
							else
								connLineLast = FileChunk.regionMatches(15*25, "") + destination.getHostType() + " " + destination.getVideoHost() + (isMulticast?""+destination.getTTL():"");
						}
			
						if (addLine)
						{
							sdpLinesOutBuffer.append(line + FileChunk.regionMatches(64-19, ""));
							
							// Appended after the current line, so the connection line directly
							// follows the line that produced it.
							if (connLineLast != null)
							{
								sdpLinesOutBuffer.append(connLineLast + Base64.substring("", 3*33));
								connLineLast = null;
							}
						}
					}
				}
				
				sdp = sdpLinesOutBuffer.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.regionMatches(-61-32, "")+e.toString());
		}
		
		return sdp;
	}
	
	// converts a range header to an array holding the begin and end values (-1 where a value is missing)
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		// Both slots start at -1, so a missing, malformed or unparsable value is reported as -1.
		// For example, a header with only a begin value of 12.5 yields {12.5, -1}.
		double rangeArray[] = new double[2];
		
		rangeArray[0] = -1.0;
		rangeArray[1] = -1.0;

		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(Base64.substring("", 123+31)))
			{
				rangeHeader = rangeHeader.substring(4).trim();

				String beginValue = rangeHeader;
				String endValue = null;
				
				int index = rangeHeader.indexOf("");
				
				if (index >= 0)
				{
					endValue = rangeHeader.substring(index+1).trim();
					beginValue = rangeHeader.substring(0, index).trim();
					
					// An empty end part is treated as missing, so the end slot stays -1.
					if (endValue.length() <= 0)
						endValue = null;
				}
				
				// When the begin value starts with this prefix, both slots are left at -1, even if
				// an end value is present.
				if (!beginValue.startsWith(Base64.substring("", 41+22)))
				{
					// Parse errors are swallowed, so a bad number leaves its slot at -1 instead of
					// failing the call.
					try{ rangeArray[0] = Double.parseDouble(beginValue); } catch(Exception e) { }
					
					if (endValue != null)
					{
						try{ rangeArray[1] = Double.parseDouble(endValue); } catch(Exception e) { }
					}
				}
			}
			else
			{
				// A header without the expected prefix is logged as a warning and yields {-1, -1}.
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.substring("", 13*53)+rangeHeader);
			}
		}

		return rangeArray;
	}
	
	/**
	 * Tears down a pull started by startRTPPull. The session's idle handler is unregistered from
	 * the vhost's idle workers before the session is shut down, so the workers no longer hold the
	 * handler of a closed session. Nothing is done when the push session has no RTPSession or the
	 * session has no application instance. Failures are logged as warnings.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPushSession)
	{
		try
		{
			RTPSession rtpSession = rtpPushSession.getRTPSession();
			
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
					RTPIdleHandler rtpIdleHandler = rtpSession.getIdleHandler();
					if (rtpIdleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);
					
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					if (rtpSession != null)
					{
						rtpSession.shutdown(rtpStatus);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.regionMatches(23*33, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes -1 as the second port and keeps the given wrapping flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean isRTPWrapped)	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, isRTPWrapped);
	}
	
	/**
	 * Passes -1 as the second port and requests RTP-wrapped transport.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port)	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}
	
	/**
	 * Requests RTP-wrapped transport.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, int port2)	{
		return startRTPPull(appInstance, streamName, isStream, host, port, port2, true);
	}
	
	/**
	 * Builds an RTPDestination from the separate arguments. For a single stream, only port is
	 * used, as the stream port. Otherwise port is the audio port and port2 the video port, so the
	 * overloads that pass -1 leave the video port at -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, int port2, boolean isRTPWrapped)
	{
		RTPDestination rtpDestination = new RTPDestination();
		
		rtpDestination.setHost(host);
		
		if (isStream)
			rtpDestination.setStreamPort(port);
		else
		{
			rtpDestination.setAudioPort(port);
			rtpDestination.setVideoPort(port2);
		}
		
		rtpDestination.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, streamName, rtpDestination);
	}
	
	/**
	 * Creates and starts a pull session for streamName towards the given destination. A new
	 * RTPSession is added to the vhost's session list first. Then an RTPStream in mode 1 is
	 * described and created if needed, each track is set up with its port pair and played, and
	 * finally an idle handler is registered with the vhost. The result wraps the session and the
	 * describe output. It is non-null whenever the RTPSession was constructed, even if a later
	 * step threw, and null only when the failure came before that.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession rtpPushSession = null;

		int streamPort = rtpDestination.getStreamPort();
		int audioPort = rtpDestination.getAudioPort();
		int videoPort = rtpDestination.getVideoPort();
		
		String host = rtpDestination.getHost();
		String audioHost = rtpDestination.getAudioHost();
		String videoHost = rtpDestination.getVideoHost();
		
		// portType, passed to describe, is 1 for a single-stream destination and -1 otherwise.
		int portType = rtpDestination.isStream()?1:-1; 
		
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		
		int ttl = rtpDestination.getTTL();

		// Host fallback: a missing top-level host takes the video host, then the audio host.
		// Afterwards a missing audio or video host inherits the resolved host. For example, host
		// null, videoHost "A" and audioHost null give "A" for all three.
		if (host == null)
			host = videoHost;
		
		if (host == null)
			host = audioHost;
		
		if (audioHost == null)
			audioHost = host;
		
		if (videoHost == null)
			videoHost = host;

		RTPSession rtpSession = null;
		String streamDescribe = null;

		try
		{
			IVHost vhost = appInstance.getVHost();

			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
	        // The session joins the context's session list before the stream is built, so it stays
	        // registered even if a later step throws.
	        String sessionId = rtpSessions.getNextSessionId();
	        rtpSession = new RTPSession(sessionId);
	        rtpSessions.addSession(rtpSession);

	        String sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	        RTPStream rtpStream = new RTPStream(rtpContext, sessionName);
	        rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
	        rtpSession.addRTSPStream(rtpStream);
	        
	        rtpSession.setAppInstance(appInstance);
	        rtpStream.setAppName(appInstance.getApplication().getName());
	        rtpStream.setAppInstanceName(appInstance.getName());
	        
			// get stream name and extension
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.substring("", 1365/199));
			
			String streamNameBase = streamNameParts[0];
			String streamExt = streamNameParts[1];
			
			rtpStream.setStreamName(streamNameBase);
			rtpStream.setStreamNameLogging(streamNameBase);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

	        rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus status = new RTPRequestStatus();

 			rtpSession.setDescribe(true);

			// describe runs before the stream is created. Its result is returned as the SDP data
			// even when later setup fails.
			streamDescribe = rtpStream.describe(rtpSession, portType, status);
			
			// createStream is tried only when describe did not already produce a stream. All setup
			// below is skipped if neither yields one.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);
			
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();

				String protocol = (streamTrack != null?Base64.substring("", 771/141):FileChunk.regionMatches(16-44, "")) + "";
				String cast = (isMulticast?Base64.substring("", 40-1):FileChunk.regionMatches(93+118, "")) + "";
				
				// The setup control string joins a transport part, chosen by whether a single
				// stream track exists, with a part chosen by multicast versus unicast.
				String control = protocol + cast;
				
				if (streamTrack != null)
				{
					// Each setup request names the port and the one above it. For example, stream
					// port 10000 gives 10000 and 10001.
					streamTrack.setup(status, control + Base64.substring("", -33-1) +  streamPort + ""+ (streamPort+1));
					streamTrack.setRTPWrapped(isRTPWrapped);

					// For multicast, the outgoing host and both the RTP and RTCP TTLs are set on
					// the track after setup. Unicast leaves them as setup made them.
					if (isMulticast)
					{
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);							
					}
				}
				else
				{
					// Without a single stream track, video and audio are set up separately on
					// their own ports and hosts, each only if the stream has that track.
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack!=null)
					{					
						videoTrack.setup(status, control +  FileChunk.regionMatches(50+91, "") +  videoPort + ""+ (videoPort+1));
						videoTrack.setRTPWrapped(isRTPWrapped);

						if (isMulticast)
						{
							videoTrack.setOutHost(videoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}

					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack!=null)
					{
						audioTrack.setup(status, control +  FileChunk.regionMatches(601/155, "") +  audioPort + ""+ (audioPort+1));
						audioTrack.setRTPWrapped(isRTPWrapped);

						if (isMulticast)
						{
							audioTrack.setOutHost(audioHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}					
				}
				
				// Every track is played before the stream itself is played.
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					rtpStream.getTrack(trackName).play(status,false);
				}
				
				rtpStream.play(status);					
				
				rtpStream.getMetadataPacket();

				// The idle handler is registered last and only for a stream that exists.
				// stopRTPPull removes it again.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.substring("", 9*15)+e.toString());
			e.printStackTrace();
		}

		// The session is wrapped whenever it exists, even after an exception, so the caller still
		// gets a handle it can pass to stopRTPPull.
		if (rtpSession != null)
		{
			rtpPushSession = new RTPPushPublishSession();
			rtpPushSession.setRTPSession(rtpSession);
			rtpPushSession.setSDPData(streamDescribe);
		}

		return rtpPushSession;
	}

	/**
	 * Writes one codec configuration packet into the track's media stream: a small header followed
	 * by data, stamped with delta. It goes out as an audio packet for audio tracks and as a video
	 * packet otherwise. Nothing is written when the RTP stream has no media stream, and exceptions
	 * are logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int codecId, long delta, byte[] data)
	
	{
		try
		{
			byte[] header = null; 

			if (rtpTrack.isAudio())
			{
				header = new byte[2];
				
				int ftype_codecid = codecId;
				// The audio header byte packs codecId into the upper four bits and sets the lower
				// four to 12+2+1 = 15. For example, codecId 10 gives 0xA0|0x0F = 0xAF. The second
				// byte is 0.
				int atype_samplerate = (3 << 2);
				int atype_bits = (1 << 1);
				int atype_stereo = (1 << 0);
				
				header[0] = (byte)(ftype_codecid << 4  | atype_samplerate | atype_bits | atype_stereo);
				header[1] = (byte)0;
			}
			else
			{
				header = new byte[5];
				
				// The video header byte sets bit 4 and ors in codecId, so codecId 7 gives 0x17.
				// The next four bytes are zero.
				int ftype_codecid = 0x10 | codecId;

				header[0] = (byte)(ftype_codecid);
				header[1] = (byte)0;
				header[2] = (byte)0;
				header[3] = (byte)0;
				header[4] = (byte)0;
			}

			// The declared size must equal everything added afterwards, which is the header plus
			// the payload.
			int packetSize =  data.length + header.length;

			
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if(stream != null)
			{
				if(rtpTrack.isAudio())
				{
					// The order is timecode, size, start of packet, then header and payload.
					stream.setAudioTC(delta, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(header,0,header.length);					
					stream.addAudioData(data,0,data.length);
				}
				else
				{
					stream.setVideoTC(delta, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(header,0,header.length);					
					stream.addVideoData(data,0,data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.regionMatches(27*57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Works the same as the overload above but with fixed header bytes: 0xAF for audio and 0x17
	 * for video. These equal what that overload builds for codec ids 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long delta, byte[] data)
	{
		try
		{
			byte[] header = null; 
			
			if (rtpTrack.isAudio())
			{
				header = new byte[2];
				header[0] = (byte)0xAF;
				header[1] = (byte)0;
			}
			else
			{
				header = new byte[5];
				header[0] = (byte)0x17;
				header[1] = (byte)0;
				header[2] = (byte)0;
				header[3] = (byte)0;
				header[4] = (byte)0;
			}

			int packetSize =  data.length + header.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if(stream != null)
			{
				if(rtpTrack.isAudio())
				{
					stream.setAudioTC(delta, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(header,0,header.length);					
					stream.addAudioData(data,0,data.length);
				}
				else
				{
					stream.setVideoTC(delta, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(header,0,header.length);					
					stream.addVideoData(data,0,data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.substring("", 7*19)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads each element matched by the list XPath under modulesNode: its name, class and optional
	 * description, plus properties from two XPath node lists. It then creates the depacketizer
	 * through RTPDePacketizerFactory and adds it to the context's list under a unique name.
	 * Entries lacking a name or class are skipped. Entries whose factory returns null are not
	 * added.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element modulesNode)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String xPathStringList = Base64.substring("", -23 - -37);
			// The three XPath expressions are compiled once and reused for every node.
			XPathExpression xPathList = xPath.compile(xPathStringList);
			
			XPathExpression xPathConfigProperties = xPath.compile(Base64.substring("", 26-3));
			XPathExpression xPathProperties = xPath.compile(Base64.substring("", 47+45));

			NodeList dePacketizerList = (NodeList)xPathList.evaluate(modulesNode, XPathConstants.NODESET);

			if (dePacketizerList != null)
			{
				for (int index = 0; index < dePacketizerList.getLength(); index++)
				{
					Element dePacketizerNode = (Element)dePacketizerList.item(index);
					
					Node nameNode = XMLUtils.getNodeByTagName(dePacketizerNode, FileChunk.regionMatches(50+101, ""));
					Node classNode = XMLUtils.getNodeByTagName(dePacketizerNode, FileChunk.regionMatches(208/66, ""));
					Node descNode = XMLUtils.getNodeByTagName(dePacketizerNode, Base64.substring("", 7*5));
					
					RTPDePacketizerList dePacketizers = rtpContext.getDePacketizerList();
					if (nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						
						String description = null;
						if (descNode!=null)
							description = XMLUtils.getNodeValue(descNode);
						
						// A duplicate name gets the first free numeric suffix. For example, if "x"
						// and "x1" exist, the new entry becomes "x2".
						if (dePacketizers.exists(name))
						{
							int index2 = 1;
							while(true)
							{
								String tmpName = name+""+index2+"";
								if (!dePacketizers.exists(tmpName))
								{
									name = tmpName;
									break;
								}
								index2++;
							}
						}
						
						RTPDePacketizerItem dePacketizer = new RTPDePacketizerItem(name, className);
						if (description != null)
							dePacketizer.setDescription(description);

						// Plain properties load first and the config-properties list second, both
						// into the same property set.
						WMSProperties dePacketizerProps = dePacketizer.getProperties();
						NodeList propertyNodeList = (NodeList)xPathProperties.evaluate(dePacketizerNode, XPathConstants.NODESET);
						if (propertyNodeList != null)
							XMLUtils.loadConfigProperies(propertyNodeList, dePacketizerProps);
						NodeList configProperyNodeList = (NodeList)xPathConfigProperties.evaluate(dePacketizerNode, XPathConstants.NODESET);
						if (configProperyNodeList != null)
							XMLUtils.loadConfigProperies(configProperyNodeList, dePacketizerProps);

						// The instance is stored on the item even when null, but only items with a
						// non-null instance are put into the list.
						IRTPDePacketizer dePacketizerInstance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizer);
						dePacketizer.setInstance(dePacketizerInstance);
						
						if (dePacketizerInstance != null)
						{	
							dePacketizers.put(name, dePacketizer);
							
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizer.toString());
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.regionMatches(982/161, "")+xPathStringList+FileChunk.regionMatches(63+17, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 8 - -9)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses configFile as an XML document and hands its root element to loadDePacketizers.
	 * configFile goes to DocumentBuilder.parse(String), which treats it as a URI. Parse or load
	 * errors are logged with the file name, and nothing is added.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String configFile)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the configuration parse
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document configDoc = docBuilder.parse(configFile);

			@SuppressWarnings("unused")
			XPath xPath =  XMLUtils.newXPathFactory().newXPath();

			if (configDoc != null)
				loadDePacketizers(rtpContext, configDoc.getDocumentElement());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.regionMatches(8+118, "")+configFile+FileChunk.regionMatches(60-37, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a session description text into a new RTPStream. Lines are read in order, and a line
	 * with the track-start prefix closes the current track and opens a new one. Other lines update
	 * the current track when one is open. Many kinds of line are applied to the stream only before
	 * the first track. A stream is returned even for input without tracks, and number parse errors
	 * are ignored, so those fields keep their defaults.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String streamInfo)
	{
		RTPStream stream = new RTPStream(rtpContext, streamName);
		
		// Debug logging is decided once. The logger is set to null when debug is off, so no
		// message is built for each line.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack track = null;
		String trackAnnounceData = "";
		
		// Set by a session-level connection line with a positive TTL, and applied to every track
		// opened after that line.
		int defaultTTL = -1;
		
		// Line endings are normalised to \n before splitting, so every separator style yields the
		// same lines.
		streamInfo = streamInfo.replace(FileChunk.regionMatches(45*5, ""), "\n").replace("\r", "\n");
		String[] streamInfoLines = streamInfo.split("\n");
		
		for (int i = 0; i < streamInfoLines.length; i++)
		{
			String line = streamInfoLines[i].trim();
			
			if (logger != null)	logger.debug(FileChunk.regionMatches(41+119, "")+line);
			
			if (line.startsWith(Base64.substring("", 15*23)))
			{
				// Closing the previous track stores its collected lines and replaces a default
				// track id with one for video or audio. The track is then added to the stream.
				if (track != null)
				{
					track.setAnnounceData(trackAnnounceData);
					
					if (track.getTrackId().equals(FileChunk.regionMatches(122+19, "")))
					{
						if (track.isVideo())
							track.setTrackId(FileChunk.regionMatches(127-47, ""));
						if (track.isAudio())
							track.setTrackId(Base64.substring("", 76+103));
					}
					
					stream.addTrack(track);
					// The buffer is reset only when a track is closed, so the first track's
					// announce data also holds every line before it. Each track's data starts with
					// its own opening line, because lines are appended at the end of the loop.
					trackAnnounceData = "";
				}
				
				track = new RTPTrack(Base64.substring("", -55-29));
				track.setStream(stream);
				
				if (defaultTTL>0)
				{
					track.setRTPTTL(defaultTTL);
					track.setRTCPTTL(defaultTTL);
				}
				
				String[] mParts = line.substring(2).split(FileChunk.regionMatches(43*45, ""));

				// The first field picks the track type: 8 or 9 for two prefixes. A third prefix
				// only turns RTCP off and leaves the type unchanged.
				String trackTypeString = mParts[0].trim().toLowerCase();
				if (trackTypeString.startsWith(Base64.substring("", 108-23)))
					track.setTrackType(8);
				else if (trackTypeString.startsWith(FileChunk.regionMatches(20+48, "")))
					track.setTrackType(9);
				else if (trackTypeString.startsWith(FileChunk.regionMatches(962/220, "")))
					track.setRTCP(false);

				// A positive port in the second field becomes the RTP input port, and the next
				// port becomes the RTCP port, e.g. 5004 and 5005.
				if (mParts.length > 1)
				{
					try
					{
						int inPort = Integer.parseInt(mParts[1].split("")[0]);
						if (inPort>0)
						{
							track.setRTPInPortNum(inPort);
							track.setRTCPInPortNum(inPort+1);
						}
					}
					catch(Exception e) {}
				}
				
				// A numeric, non-negative fourth field is stored as the map type, which the audio
				// default check at the end reads.
				if (mParts.length > 3)
				{
					int mMapType = -1;
					try { mMapType = Integer.parseInt(mParts[3].trim()); } catch(Exception e) {}
					
					if (mMapType >= 0)
						track.setMMapType(mMapType);
				}
			}
			else if (line.startsWith(Base64.substring("", 669/212)))
			{
				String languageName = null;
				
				int languageTagIndex = line.indexOf("");
				if (languageTagIndex >= 0)
				{
					languageName = line.substring(languageTagIndex+1).trim();
				}
				
				if (languageName != null)
				{
					stream.setMPEGTSAudioLanguage(languageName);
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(221/47, "")) ||
					 line.startsWith(FileChunk.regionMatches(586/126, "")) ||
					 line.startsWith(Base64.substring("", 539/98)))
			{
				// These three prefixes share one parser. The value is read as decimal, or as hex
				// when it starts with a two-character prefix. A non-negative result becomes the
				// video PID, the audio PID or the program id.
				int codecID = -1;
				
				int codecIDTag = line.indexOf("");
				if (codecIDTag >= 0)
				{
					String tmp = line.substring(codecIDTag+1).trim();
					
					int radix = 10;
					
					if (tmp.startsWith(FileChunk.regionMatches(61*13, "")))
					{
						radix = 16;
						tmp = tmp.substring(2);
					}
					
					try { codecID = Integer.parseInt(tmp, radix); } catch(Exception e) {}
				}
				
				if (codecID >= 0)
				{
					if (line.startsWith(FileChunk.regionMatches(79+41, "")))
						stream.setMPEGTSVideoPID(codecID);
					else if (line.startsWith(FileChunk.regionMatches(8+16, "")))
						stream.setMPEGTSAudioPID(codecID);
					else if (line.startsWith(FileChunk.regionMatches(17*29, "")))
						stream.setMPEGTSProgramID(codecID);
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(13*23,"")))
			{
				// Map lines are ignored before any track. The first space-separated part becomes
				// the map type, or -1 if it is not numeric. The last part is split into sample
				// type, timescale and, for audio tracks only, channel count.
				if (track != null)
				{
					int tagIndex = line.indexOf("");
					if (tagIndex >= 0)
						line = line.substring(tagIndex+1);
									
					String[] rtpMapParts = line.split(" ");
					if (rtpMapParts.length > 0)
					{				
						int mapType = -1;
		    			try { mapType = Integer.parseInt(rtpMapParts[0].trim()); } catch(Exception e) {}
		    			track.setRTPMapType(mapType);
					}
					
					if (rtpMapParts.length > 1)
					{
						String[] trackInfoParts = rtpMapParts[rtpMapParts.length-1].trim().split(Base64.substring("", 7+62));
						if (trackInfoParts.length > 0)
						{
							track.addTrackInfo(Base64.substring("", 101+76), trackInfoParts[0]);
							track.setSampleType(trackInfoParts[0]);
							// A sample type with this prefix also turns RTCP off for the track.
							if (trackInfoParts[0].startsWith(FileChunk.regionMatches(520/76, "")))
								track.setRTCP(false);
						}
						
						if (trackInfoParts.length > 1)
						{
							track.addTrackInfo(FileChunk.regionMatches(1444/216, ""), trackInfoParts[1]);

							try { track.setTimescale(Integer.parseInt(trackInfoParts[1])); } catch (Exception e){}
						}

						if (track.isAudio())
						{
							if (trackInfoParts.length > 2)
							{
								track.addTrackInfo(FileChunk.regionMatches(299/76, ""), trackInfoParts[2]);
								
								try { track.setChannelCount(Integer.parseInt(trackInfoParts[2])); } catch (Exception e){}
							}
						}
					}
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(17*61,"")))
			{
				if (track != null)
				{
					int index = line.indexOf(" ");
					if (index >= 0)
					{
						// Format parameters after the first space are split into attributes. Each
						// one with a separator is stored with a lowercased name, and empty ones
						// are skipped.
						String[] fmtpArgs = line.substring(index+1).trim().split(FileChunk.regionMatches(1074/157, ""));
						for(int z=0; z<fmtpArgs.length; z++)
						{
							String attr = fmtpArgs[z].trim();
							if (attr.length() == 0)
								continue;
							index = attr.indexOf("");
							if (index >= 0)
							{
								String name = attr.substring(0, index).trim().toLowerCase();
								String value = attr.substring(index+1).trim();
								
								track.addTrackInfo(name, value);
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 5*29)))
			{
				if (track != null)
				{
					int mIndex = line.indexOf("");
					if (mIndex >= 0)
						track.setTrackId(line.substring(mIndex+1));
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(27+59, "")))
			{
				if (track != null)
				{
					int colonIndex = line.indexOf("");
					if (colonIndex >= 0)
					{
						String clipRect = line.substring(colonIndex+1).trim();
						track.addTrackInfo(FileChunk.regionMatches(419/100, ""), clipRect);
					}
				}						
			}
			else if (line.startsWith(FileChunk.regionMatches(39-27, "")))
			{
				if (track != null)
				{
					int colonIndex = line.indexOf("");
					if (colonIndex >= 0)
					{
						String frameSize = line.substring(colonIndex+1).trim();
						// The size comes from the second part of the value, which is split again
						// into width and height. If the height fails to parse, the width already
						// set stays.
						String[] frameSizeParts = frameSize.split(FileChunk.regionMatches(60 - -6, ""));
						if (frameSizeParts.length >= 2)
						{
							String[] sizeParts = frameSizeParts[1].split(FileChunk.regionMatches(119-4, ""));
							if (sizeParts.length >= 2)
							{
								try
								{
									track.setFrameWidth(Integer.parseInt(sizeParts[0]));
									track.setFrameHeight(Integer.parseInt(sizeParts[1]));
								}
								catch(Exception e) {}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 549/149)))
			{
				// This value fills the upper 32 bits and keeps the current lower 32. For example,
				// a lower half of 5 with value 3 gives 0x0000000300000005. A parse failure writes
				// 0 into the upper half.
				long ssrcID0 = 0;
				int colonIndex = line.indexOf("");
				if (colonIndex >= 0)
				{
					String tmp = line.substring(colonIndex+1).trim();

					String[] ssrcIDParts = tmp.split(FileChunk.regionMatches(13*51, ""));
					if (ssrcIDParts.length > 0)
					{
						int radix = 10;
						if (ssrcIDParts[0].startsWith(FileChunk.regionMatches(42+83, "")))
						{
							radix = 16;
							ssrcIDParts[0] = ssrcIDParts[0].substring(2);
						}
						
						try{ ssrcID0 = Long.parseLong(ssrcIDParts[0], radix); }catch(Exception e){}
										
						// upper 32 bits of the SSRC
						if (track != null)
							track.setSSRC((track.getSSRC()&0x00000000FFFFFFFFL) + (ssrcID0<<32));
					}
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(514/112, "")))
			{
				// Keeps the upper 32 bits and adds the parsed value as the lower half. For
				// example, an upper half of 1 with value 2 gives 0x0000000100000002.
				long ssrcID1 = 0;
				int colonIndex = line.indexOf("");
				if (colonIndex >= 0)
				{
					String tmp = line.substring(colonIndex+1).trim();

					String[] ssrcIDParts = tmp.split(FileChunk.regionMatches(21-58, ""));
					if (ssrcIDParts.length > 0)
					{
						int radix = 10;
						if (ssrcIDParts[0].startsWith(Base64.substring("", 81-29)))
						{
							radix = 16;
							ssrcIDParts[0] = ssrcIDParts[0].substring(2);
						}
						
						try{ ssrcID1 = Long.parseLong(ssrcIDParts[0], radix); }catch(Exception e){}

						// lower 32 bits of the SSRC
						if (track != null)
							track.setSSRC((track.getSSRC()&0xFFFFFFFF00000000L) + ssrcID1);
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 11*49)))
			{
				// This form sets the whole SSRC at once, replacing both halves.
				long ssrcIDALL = 0;
				int colonIndex = line.indexOf("");
				if (colonIndex >= 0)
				{
					String tmp = line.substring(colonIndex+1).trim();
					
					String[] ssrcIDParts = tmp.split(FileChunk.regionMatches(778/242, ""));
					if (ssrcIDParts.length > 0)
					{
						int radix = 10;
						
						if (ssrcIDParts[0].startsWith(FileChunk.regionMatches(-57-56, "")))
						{
							radix = 16;
							ssrcIDParts[0] = ssrcIDParts[0].substring(2);
						}
						
						try{ ssrcIDALL = Long.parseLong(ssrcIDParts[0], radix); }catch(Exception e){}

						if (track != null)
							track.setSSRC(ssrcIDALL);
					}
				}
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(-56-55, "")))
			{
				// This and the following branches guarded by track == null store session-level
				// values as stream info only before the first track. Once a track is open, such
				// lines are only kept in the announce data unless a later branch matches them.
				String streamTitle = line.substring(2).trim();
				if (streamTitle.length() > 0)
					stream.addStreamInfo(Base64.substring("", 585/162), streamTitle);
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(47-52, "")))
			{
				String streamOrigin = line.substring(2).trim();
				if (streamOrigin.length() > 0)
				{
					stream.addStreamInfo(FileChunk.regionMatches(196/49, ""), streamOrigin);
					
					// The origin value is split into fields. Field 1 is the session id and field 2
					// the version, each -1 if not numeric, and field 5 is the session address.
					String[] originParts = streamOrigin.split(Base64.substring("", 40+79));
					if (originParts.length > 1)
					{
						long sessionID = -1;
						try{ sessionID = Long.parseLong(originParts[1]);	}catch(Exception e) {}
						stream.setStreamSessionId(sessionID);
					}
					if (originParts.length > 2)
					{
						long sessionVersion = -1;
						try{ sessionVersion = Long.parseLong(originParts[2]);	}catch(Exception e) {}
						stream.setStreamSessionVersion(sessionVersion);
					}
					if (originParts.length > 5)
					{
						stream.setStreamSessionIp(originParts[5]);
					}
				}
			}
			else if (track == null && line.startsWith(Base64.substring("", 159/33)))
			{
				String streamURL = line.substring(2).trim();
				if (streamURL.length() > 0)
				{
					stream.addStreamInfo(FileChunk.regionMatches(11*51, ""), streamURL);
				}
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(-47-(-48), "")))
			{
				String streamEmail = line.substring(2).trim();
				if (streamEmail.length() > 0)
				{
					stream.addStreamInfo(Base64.substring("", -62-(-48)), streamEmail);
				}
			}
			else if (track == null && line.startsWith(Base64.substring("", -39-9)))
			{
				String streamPhone = line.substring(2).trim();
				if (streamPhone.length() > 0)
				{
					stream.addStreamInfo(Base64.substring("", 39-17), streamPhone);
				}
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(47*39, "")))
			{
				String streamKey = line.substring(2).trim();
				if (streamKey.length() > 0)
				{
					stream.addStreamInfo(Base64.substring("", 55*43), streamKey);
				}
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(51*17, "")))
			{
				String streamInterval = line.substring(2).trim();
				if (streamInterval.length() > 0)
				{
					stream.addStreamInfo(Base64.substring("", 61-62), streamInterval);
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(39-44, "")))
			{
				// At session level, a connection line sets the stream host and the default TTL for
				// later tracks. Inside a track it sets that track's host and TTLs and is stored as
				// track info. The third field is the address, optionally followed by a TTL after a
				// separator, and only a positive TTL is used.
				String streamConnection = line.substring(2).trim();

				if (track == null)
				{
					if (streamConnection.length() > 0)
					{
						stream.addStreamInfo(FileChunk.regionMatches(51*57, ""), streamConnection);

						String[] cLineParts = streamConnection.split(Base64.substring("", 55*27));
						if (cLineParts.length >= 3)
						{
							String ipAddress = cLineParts[2].trim();
							int ttlIndex = ipAddress.indexOf("");
							String ttlString = null;
							if (ttlIndex >= 0)
							{
								ttlString = ipAddress.substring(ttlIndex+1);
								ipAddress = ipAddress.substring(0, ttlIndex);
							}
							
							if (ttlString != null)
							{
								int ttl = -1;
								try{ttl = Integer.parseInt(ttlString);}catch(Exception e) {}
								if (ttl > 0)
								{
									defaultTTL = ttl;
								}
							}
							
							stream.setHost(ipAddress);
						}
					}
				}
				else
				{
					String[] cLineParts = streamConnection.split(FileChunk.regionMatches(240/66, ""));
					if (cLineParts.length >= 3)
					{
						String ipAddress = cLineParts[2].trim();

						int ttlIndex = ipAddress.indexOf("");
						String ttlString = null;
						if (ttlIndex >= 0)
						{
							ttlString = ipAddress.substring(ttlIndex+1);
							ipAddress = ipAddress.substring(0, ttlIndex);
						}
						
						if (ttlString != null)
						{
							int ttl = -1;
							try{ttl = Integer.parseInt(ttlString);}catch(Exception e) {}
							if (ttl > 0)
							{
								track.setRTPTTL(ttl);
								track.setRTCPTTL(ttl);
							}
						}
						
						track.setHost(ipAddress);
					}
					
					if (streamConnection.length() > 0)
						track.addTrackInfo(FileChunk.regionMatches(51+118, ""), streamConnection);
				}
			}
			else if (line.startsWith(Base64.substring("", 1037/213)))
			{
				if (track != null)
				{
					int index = line.indexOf("");
					if (index >= 0)
						line = line.substring(index+1).trim();
					
					// The value is shifted left by 10, i.e. multiplied by 1024, so 64 becomes
					// 65536.
					try{ track.setBitrate(Integer.parseInt(line)<<10); }catch(Exception e) {}
				}
			}
			else if (line.startsWith(Base64.substring("", -60-34)))
			{
				String streamTimezone = line.substring(2).trim();
				if (streamTimezone.length() > 0)
				{
					// The value goes to the stream before the first track, and to the current
					// track after that.
					if (track == null)
						stream.addStreamInfo(FileChunk.regionMatches(7*41, ""), streamTimezone);
					else
						track.addTrackInfo(Base64.substring("", 23*37), streamTimezone);
				}
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(-1-21, "")))
			{
				String streamSession = line.substring(2).trim();
				if (streamSession.length() > 0)
					stream.addStreamInfo(Base64.substring("", 9*19), streamSession);
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(303/90, "")))
			{
				String streamRepeat = line.substring(2).trim();
				if (streamRepeat.length() > 0)
					stream.addStreamInfo(Base64.substring("", 2-(-18)), streamRepeat);
			}
			else if (track == null && line.startsWith(FileChunk.regionMatches(1131/185, "")))
			{
				String streamVersion = line.substring(2).trim();
				if (streamVersion.length() > 0)
				{
					stream.addStreamInfo(FileChunk.regionMatches(980/226, ""), streamVersion);
				}
			}
			else if (line.startsWith(FileChunk.regionMatches(29*17, "")))
			{
				if (track != null)
				{
					String rangeTrackInfo = line.substring(2).trim();
					int colonIndex = rangeTrackInfo.indexOf("");
										
					if (colonIndex >= 0)
					{
						// When the first parameter ends with the given suffix, the track is marked
						// interleaved. A later parameter with the port prefix supplies the RTP and
						// RTCP input ports as two numbers, e.g. 0 and 1.
						String[] rangeParams = rangeTrackInfo.substring(colonIndex+1).trim().split(FileChunk.regionMatches(23*9, ""));
						if (rangeParams[0].endsWith(FileChunk.regionMatches(43*45, "")))
						{
												
							track.setInterleaved(true);
							for (int c=1; c<rangeParams.length; c++)
							{
								String param = rangeParams[c].trim();
								
								if (param.startsWith(Base64.substring("", -55-(-6))))
								{
									int portIndex = param.indexOf("");
									
									if (portIndex >= 0)
									{
										String portStr = param.substring(portIndex+1);
										int index0 = portStr.indexOf("");
										if (index0 > 0)
										{
											try
											{
												int port0 = Integer.parseInt(portStr.substring(0, index0));
												int port1 = Integer.parseInt(portStr.substring(index0+1));
												
												track.setRTPInPortNum(port0);
												track.setRTCPInPortNum(port1);
											}
											catch(Exception e) {}
										}
										else
										{
											try
											{
												track.setRTPInPortNum(Integer.parseInt(portStr.substring(0, index0)));
											}
											catch(Exception e) {}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 52-(-23))))
			{
				// For generic attributes, the text before the separator is the name and the rest
				// is the value, and without a separator the value is null. They go to the current
				// track or, before the first track, to the stream's attributes.
				String trackInfo = line.substring(2).trim();
				if (trackInfo.length() != 0)
				{
					int index = trackInfo.indexOf("");
					String name,value = null;
					if (index >= 0)
					{
						name = trackInfo.substring(0, index).trim();
						value = trackInfo.substring(index+1).trim();
					}
					else
						name = trackInfo;
					
					if (track != null)
						track.addTrackInfo(name, value);
					else
						stream.addStreamAttribute(name, value);
				}
			}
			
			// Every line, matched or not, is appended to the running announce data.
			trackAnnounceData += line + "\n";
		}
			
		// The last open track is closed the same way as when a new one starts.
		if (track != null)
		{
			track.setAnnounceData(trackAnnounceData);
			
			if (track.getTrackId().equals(Base64.substring("", 399/61)))
			{
				if (track.isVideo())
					track.setTrackId(Base64.substring("", 1200/218));
	
				if (track.isAudio())
					track.setTrackId(Base64.substring("", -49-9));
			}

			stream.addTrack(track);
		}

		RTPTrack audioTrack = stream.getAudioTrack();
		if (audioTrack != null)
		{
			int mMapType = audioTrack.getMMapType();

			int trackType = audioTrack.getTrackType();
			String audioSampleType = audioTrack.getTrackInfo(Base64.substring("", 12+6));
			
			// fill in defaults when the audio track has map type 0 and no sample type
			if (trackType == 8 && mMapType == 0 && audioSampleType == null)
			{
				// Three track info entries are added with empty values, alongside the fixed sample
				// type, timescale 8000 and one channel.
				audioTrack.addTrackInfo(Base64.substring("", 61*43), "");
				audioTrack.addTrackInfo(Base64.substring("", 60+26), "");
				audioTrack.addTrackInfo(Base64.substring("", -61-(-43)), "");
				audioTrack.setSampleType(FileChunk.regionMatches(63*15, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);				
			}
		}

		// Runs after all tracks are added, so codec configuration is taken from the complete track
		// info.
		stream.extractCodecConfigFromTrackInfo();

		return stream;
	}
	
	/**
	 * Wraps the configuration record in a 5-byte prefix: a first byte of 1<<4|7 = 0x17, then four
	 * zero bytes. A 31-byte record gives a 36-byte packet.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] profileData)
	{
		byte[] configBuffer = formatH264CodecConfig(sps, ppsList, profileData);
		
		byte[] data = null;
		
		if (configBuffer != null)
		{
			data = new byte[5+(configBuffer.length)];
			int typeID = 1<<4 | 7;
			data[0] = (byte)typeID;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			
			System.arraycopy(configBuffer, 0, data, 5, configBuffer.length); 
		}
			
		return data;
	}
	
	/**
	 * Builds a configuration record from one SPS and a list of PPS units. The record holds a
	 * version byte of 1, three profile bytes and two fixed bytes. Then come the SPS with a 16-bit
	 * big-endian length, a PPS count byte, and each PPS with its own 16-bit length. sps and
	 * ppsList must not be null.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileData)
	{  
		// The size is 8 header bytes, the SPS, one count byte, and 2 plus the length for each PPS.
		// A 10-byte SPS and two 4-byte PPS give 8+10+1+6+6 = 31.
		int len = 8 + sps.length + 1;  
		for (byte[] pps : ppsList)
			len += 2 + pps.length;  

		byte[] config = null;
		
		config = new byte[len];  
	
		config[0] = 0x01;  

		boolean foundProfile = false;
		// profile bytes come from profileData when given, else from the sps
		if (profileData!=null && profileData.length >= 3)
		{
	    	config[1] = profileData[0];  
			config[2] = profileData[1];  
    		config[3] = profileData[2];
    		foundProfile = true;
		}
		
    	// Without profileData of at least three bytes, the three SPS bytes after its first are
    	// copied, so sps must then hold at least four bytes.
    	if (!foundProfile)
    	{
        	config[1] = sps[1];  
        	config[2] = sps[2];  
        	config[3] = sps[3];
    	}


        config[4] = (byte)0xFF;
        // one sps
        config[5] = (byte)0xE1;
	
		// output sps size  
		config[6] = (byte)((sps.length >> 8) & 0xFF);  
		// Lengths are written high byte first and limited to 16 bits. For example, 300 is written
		// as 0x01, 0x2C.
		config[7] = (byte)((sps.length) & 0xFF);  
	
		// output sps itself  
		System.arraycopy(sps, 0, config, 8, sps.length);
		
		// output pps count  
		config[8+sps.length] = (byte)(ppsList.size() & 0xFF);
		
		// PPS entries start right after the count byte. index advances by 2 plus the length per
		// entry and ends exactly at len.
		int index = 9+sps.length ;
		Iterator<byte[]> iter = ppsList.iterator();

		while(iter.hasNext())
		{
			byte[] pps = iter.next();

			config[index+0] = (byte)((pps.length >> 8) & 0xFF);  
			config[index+1] = (byte)((pps.length) & 0xFF);  

			// output pps itself  
			System.arraycopy(pps, 0, config, index+2, pps.length);
	
			index += 2+pps.length;
		}
		
		return config;
	}
}
