/*
 * Shared groundwork for RTP de-packetizers. Subclasses call its helpers from their packet handlers
 * to strip RTP padding, skip header extensions, check each packet's source address and SSRC, and
 * set a track's publish codec ids once. Properties are merged in through setProperties before
 * init, because init reads the RTCP-missing interval from them and caches whether debug logging is
 * on. The RTP and RTCP checks each do their own first-call setup, but both compare against the one
 * rtpSsrc field, so whichever packet is checked first fixes the expected SSRC.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{	
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	// -1 means no SSRC has been recorded yet; the first checked packet, RTP or RTCP, sets it.
	private long rtpSsrc = -1;
	private boolean rtpSsrcMismatchWarned = false;
	private boolean rtcpSsrcMismatchWarned = false;
	protected boolean debugLog = false;

	// Track settings are read only on the first check; after that the enabled flag and the
	// expected remote host stay fixed for the life of this instance.
	private boolean firstRTPSSRCCheck = true;
	private boolean checkRTPSSRCEnabled = true;
	private String rtpRemoteHostAddress = null;

	private boolean firstRTCPSSRCCheck = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteHostAddress = null;

	// Milliseconds between missing-RTCP warnings; init may override it from properties, and zero
	// or less turns the warning off.
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

    protected boolean setVideoCodecId = false;
    protected boolean setAudioCodecId = false;

    protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
    
	protected int removeRTPPadding(byte[] rtpPacket, int offset, int length)
	{
		int len = length;
		// the padding bit is only read when there is packet data
		if (len > 0 && (((rtpPacket[offset+0])>>5)&1) == 1)
        {
        	// Bit 5 of the first byte is the RTP padding flag, and the last byte holds the padding
        	// count: a 172-byte packet ending in 4 leaves 168 bytes, while a count larger than the
        	// packet clamps the length to 0.
        	len = len - (rtpPacket[offset+length-1]&0x0ff);
        	if (len < 0)
        		len = 0;        	
        }
		return len;
	}

	// Only the first call sets the track's codec id; later calls, even with another id, are
	// ignored for the life of this instance.
	protected void setVideoCodecId(RTPTrack videoTrack, int videoCodecId)
	{
		if (!setVideoCodecId)
		{
			videoTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}	    	
	}

	// Same once-only rule as setVideoCodecId, applied to the audio codec id.
	protected void setAudioCodecId(RTPTrack audioTrack, int audioCodecId)
	{
		if (!setAudioCodecId)
		{
			audioTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}	    	
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties object rather than replacing it.
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Must run after setProperties, as the factory orders it, or a configured interval is not
		// picked up.
		rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.regionMatches(-15 - 19, ""), rtcpMissingWarningTime);
		initDebugLog();
	}

	protected void initDebugLog()
	{
		// Cached once here, so a later change to the log level does not alter this instance's
		// debug output.
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	public void checkRTCPMissingWarning()
	{
		// The first call only starts the clock. With the default 6000 ms, a call 7000 ms after the
		// mark logs a warning and restarts the clock, so the warning repeats at most once per
		// interval.
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis(); 
		}
		else if (rtcpMissingWarningTime > 0)
		{
			long elapsedTime = System.currentTimeMillis() - lastRTCPCheckTime;
			if (elapsedTime > rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.regionMatches(127 + 88, ""));
				lastRTCPCheckTime = System.currentTimeMillis(); 
			}
		}

	}

	public boolean checkRTPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] bytes, int readOffset, int readCount)
	{
		if (firstRTPSSRCCheck)
		{
			checkRTPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				// A non-Inet address leaves the expected host null, which turns the address check
				// off.
				if (socketAddress != null && socketAddress instanceof InetSocketAddress)
					rtpRemoteHostAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			firstRTPSSRCCheck = false;
		}

		boolean ipAddressGood = true;
		if (rtpRemoteHostAddress != null && socketAddress != null && socketAddress instanceof InetSocketAddress)
		{
			String remoteAddrCheck = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			ipAddressGood = remoteAddrCheck.equals(rtpRemoteHostAddress);
			
			if (!ipAddressGood)
			{
				if (!rtpSsrcMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 102 + 114) + ((InetSocketAddress)socketAddress).getAddress().getHostAddress() + "" + rtpRemoteHostAddress);
					rtpSsrcMismatchWarned = true;
				}    			
			}
		}
		
		boolean ssrcGood = true;
		if (checkRTPSSRCEnabled)
		{
			ssrcGood = false;
			// The SSRC sits at bytes 8 to 11 of the fixed RTP header.
			long ssrcCheck = BufferUtils.byteArrayToLong(bytes, readOffset+8, 4);
		
			// The first packet to reach here fixes the expected SSRC; every later packet must
			// match it.
			if (rtpSsrc == -1)
			{
				rtpSsrc = ssrcCheck;
				ssrcGood = true;
			}
			else if (ssrcCheck == rtpSsrc)
			{
				ssrcGood = true;
			}
			
			if (!ssrcGood)
			{
				// Warned only once per instance; later mismatches are still rejected but not
				// logged.
				if (!rtpSsrcMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 92 - 61) + Long.toHexString(rtpSsrc) + "" + Long.toHexString(ssrcCheck));
					rtpSsrcMismatchWarned = true;
				}
			}
		}

		// Both checks must pass; a disabled check counts as passed.
		return ipAddressGood && ssrcGood;
	}

	public boolean checkRTCPSSRC(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] bytes, int readOffset, int readCount)
	{
		if (firstRTCPSSRCCheck)
		{
			checkRTCPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (socketAddress != null && socketAddress instanceof InetSocketAddress)
					rtcpRemoteHostAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			firstRTCPSSRCCheck = false;
		}

		boolean ipAddressGood = true;
		if (rtcpRemoteHostAddress != null && socketAddress != null && socketAddress instanceof InetSocketAddress)
		{
			String remoteAddrCheck = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			ipAddressGood = remoteAddrCheck.equals(rtcpRemoteHostAddress);
			
			if (!ipAddressGood)
			{
				if (!rtpSsrcMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 31 * 31) + ((InetSocketAddress)socketAddress).getAddress().getHostAddress() + "" + rtpRemoteHostAddress);
					rtpSsrcMismatchWarned = true;
				}    			
			}
		}

		boolean ssrcGood = true;
		if (checkRTCPSSRCEnabled)
		{
			ssrcGood = false;
			// In an RTCP packet the sender SSRC is at bytes 4 to 7, and it is compared against the
			// same rtpSsrc that the RTP check uses.
			long ssrcCheck = BufferUtils.byteArrayToLong(bytes, readOffset+4, 4);
		
			if (rtpSsrc == -1)
			{
				rtpSsrc = ssrcCheck;
				ssrcGood = true;
			}
			else if (ssrcCheck == rtpSsrc)
			{
				ssrcGood = true;
			}
			
			if (!ssrcGood)
			{
				if (!rtcpSsrcMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 35 * 47) + Long.toHexString(rtpSsrc) + "" + Long.toHexString(ssrcCheck));
					rtcpSsrcMismatchWarned = true;
				}
			}
		}

		return ipAddressGood && ssrcGood;
	}

	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		// Nothing is registered when the stream has no application instance or the handler
		// property is absent.
		IApplicationInstance appInstance = rtpTrack.getStream().getAppInstance();
		if (appInstance != null)
		{
			String handlerName = properties.getPropertyStr(FileChunk.regionMatches(27 * 27, ""));
			if (handlerName != null)
			{
				try
				{
					Class handlerClass = Class.forName(handlerName);
					if (handlerClass != null)
					{
						// The configured class needs a public no-argument constructor and must
						// implement IRTCPEventNotify; otherwise the exception is logged and no
						// listener is added.
						IRTCPEventNotify handlerInst = (IRTCPEventNotify)handlerClass.newInstance();
						if (handlerInst != null)
						{
							handlerInst.setTimecodeProvider(timecodeProvider);
							// Registered on the handler passed in, which need not be this object's
							// rtcpHandler field.
							rtcpHandler.addEventListener(handlerInst);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.regionMatches(146 / 43, "") + handlerName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.regionMatches(19 + 28, "") + handlerName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.regionMatches(33 * 37, "") + e.toString());
				}
			}
		}			
	}

	public int skipRTPExtensions(byte[] rtpPacket, int offset, int packetLen, int readOffset)
	{
        int pos = readOffset;
        // Bit 4 of the first byte is the RTP extension flag.
        int x = (((rtpPacket[offset+0])>>4)&1);
        if (x == 1) 
        {
        	// Bytes 2-3 of the extension header give its length in 32-bit words, not counting the
        	// 4-byte header itself: from readOffset 12 with a length of 2, pos becomes 12 +
        	// (2+1)*4 = 24.
        	pos += (((rtpPacket[offset+pos+2]&0x0ff)<<8) + (rtpPacket[offset+pos+3]&0x0ff) + 1) << 2;
        	// An extension that would reach or pass the packet end is ignored, and the original
        	// offset is returned.
        	if (pos >= packetLen)
        		pos = readOffset;        	
        }
		return pos;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return receiverReportHandler;
	}

}
