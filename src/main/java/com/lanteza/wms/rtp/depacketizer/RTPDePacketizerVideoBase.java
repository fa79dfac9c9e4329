/*
 * Holds the send path shared by video depacketizers. sendPacket writes a reassembled RTPPacket
 * only when RTCP time sync is ready for its timecode, converting that timecode with rtcpHandler.
 * Codec 7 packets also need codec config. When isCodecConfig reports none, the config is built
 * from SPS and PPS found in the packet and stored on the track. A codec 7 packet is not written
 * until that config exists. The isFirstPacket flag makes the first codec 7 write also write
 * getCodecConfig bytes ahead of the packet. The two hooks report no config here, so subclasses
 * override them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{	
	/**
	 * Cleared after the first written packet of any codec, so a config write can happen at most
	 * once per instance.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
		
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
	{
		try
		{
			int timescale = track.getTimescale();
			
			boolean isConfig = this.isCodecConfig(track);

			boolean ready = this.rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			// codec 7 is H.264: build the codec config from the packet's SPS/PPS if missing
			if(packet.getCodec() == 7 && !isConfig)
			{
				RTPPacketCodecConfigInfo ccInfo = packet.getH264CodecConfigInfo(track);
				if(ccInfo != null)
				{
					byte[] levelBytes = track.getProfileLevelIdBytes();
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(ccInfo.sps, ccInfo.ppss, levelBytes));
					isConfig=true;
				}
			}

			// Not being ready only triggers the missing-RTCP warning check; the packet is then
			// skipped by the test below.
			if (!ready && !ready)
				this.checkRTCPMissingWarning();
			
			// Codec 7 packets are dropped while no config is available; other codecs only need
			// time sync.
			if (ready && (packet.getCodec() != 7 || isConfig))
			{
				long adjTime = this.rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (this.isFirstPacket)
				{
					if (packet.getCodec() == 7)
					{
						byte[] config = getCodecConfig(track);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.regionMatches(23 + 123, "") + (config == null?FileChunk.regionMatches(35 - -53, ""):DebugUtils.formatBytes(config)));

						// The base getCodecConfig returns null, so nothing is written unless a
						// subclass supplies bytes.
						if (config != null)
							RTPUtils.writeCodecConfig(track, adjTime, config);
					}

					this.isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);

				// force is passed through unchanged to the packet write.
				packet.write(track, adjTime, force);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.regionMatches(2 - 55, "")+ex.toString());
			ex.printStackTrace();
		}
	}
}
